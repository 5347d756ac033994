/*
 * Builds the server time response from a parsed body map. The common fields come from
 * CapServerResponse.build and are copied across, then the service list, maintenance flag, web url
 * and both reset intervals are read. A null body, or the error-type builder, gives only the common
 * fields and defaults.
 */
package jp.elbeza.cap.internal.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.elbeza.cap.internal.CapDefineKeys;

/**
 * Parsed server time response: the common fields plus the service state.
 */
public class CapServerTimeResponse extends CapServerResponse {

	private List<String> mServiceList = new ArrayList<String>();
	private boolean mMaintenance = false;
	private String mWeburl = "";
	private long mResetIntervalMSec = 0;
	private long mResetIntervalMSecSandbox = 0;

	public static CapServerTimeResponse build(ERROR_TYPE errorType) {
		// The cast picks the map overload rather than this one, so a null body gives defaults
		// before the error type is set.
		CapServerTimeResponse res = CapServerTimeResponse.build((Map<String, Object>) null);
		res.setCapErrorType(errorType);
		return res;
	}

	/**
	 * Values missing from the response or of another type keep their defaults.
	 */
	@SuppressWarnings("unchecked")
	public static CapServerTimeResponse build(Map<String, Object> responseBody) {
		CapServerResponse common = CapServerResponse.build(responseBody);
		CapServerTimeResponse res = new CapServerTimeResponse();
		// These are copied because the common build returns a plain CapServerResponse, not this
		// subclass.
		res.setIsSuccess(common.isSuccess()).setTxid(common.getTxid()).setServertime(common.getServertime()).setEcode(common.getEcode());
		if (responseBody == null) {
			return res;
		}
		try {
			Object serviceList = getResponseValue(CapDefineKeys.ProtocolKey.SERVICELIST, responseBody, null);
			if (serviceList instanceof List) {
				res.mServiceList = (List<String>) serviceList;
			}
			// Only a Boolean true sets maintenance; a string "true" or the number 1 leaves it
			// false.
			res.mMaintenance = Boolean.TRUE.equals(getResponseValue(CapDefineKeys.ProtocolKey.MAINTENANCE, responseBody, false));
			Object weburl = getResponseValue(CapDefineKeys.ProtocolKey.WEBURL, responseBody, "");
			if (weburl instanceof String) {
				res.mWeburl = (String) weburl;
			}
			// Any Number is accepted: an Integer 86400000 stays 86400000 and a Double 1500.7
			// becomes 1500. A missing or non-numeric value gives 0.
			res.mResetIntervalMSec = toLong(getResponseValue(CapDefineKeys.ProtocolKey.RESETINTERVAL, responseBody, 0));
			res.mResetIntervalMSecSandbox = toLong(getResponseValue(CapDefineKeys.ProtocolKey.RESETINTERVALSANDBOX, responseBody, 0));
		} catch (Exception e) {
			// Fields set before the failure keep their values, the rest keep their defaults, and
			// the response is still returned.
			e.printStackTrace();
		}
		return res;
	}

	private static long toLong(Object value) {
		return (value instanceof Number) ? ((Number) value).longValue() : 0;
	}

	public List<String> getServiceList() {
		return mServiceList;
	}

	public boolean isMaintenance() {
		return mMaintenance;
	}

	public String getWeburl() {
		return mWeburl;
	}

	/**
	 * @param isSandbox true for the sandbox interval, false for the production one
	 * @return the reset interval in milliseconds, 0 when the server gave none
	 */
	public long getResetIntervalMilisecond(boolean isSandbox) {
		return isSandbox ? mResetIntervalMSecSandbox : mResetIntervalMSec;
	}
}
