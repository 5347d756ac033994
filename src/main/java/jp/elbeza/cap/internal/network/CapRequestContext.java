/*
 * Holds one HTTP request and its outcome as it moves through the request queues: target URL,
 * method, timeouts, post data and raw parameters, two lookup ids, a status, a retry count, and the
 * response status and body. Every setter returns the same instance, so calls can be chained. A
 * static table maps URI suffixes to server error codes. containsRetryTargetResponseEcode checks a
 * response body against that table to tell whether the reply's error code is one listed for retry.
 */
package jp.elbeza.cap.internal.network;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.elbeza.cap.internal.CapDefineKeys;
import jp.elbeza.cap.internal.misc.CapJsonUtil;

public class CapRequestContext implements Serializable {

	/**
	 * The constructor starts every context at Waiting, and nothing in this class moves it on, so
	 * Processing and Done are set only by callers through setStatus.
	 */
	static public enum STATUS {
		Waiting,
        Processing,
        Done
	}

	/**
	 * Keyed by a path suffix, not a full URL, because lookup uses endsWith. A URL that has a query
	 * string after the path therefore does not match.
	 */
	private static Map<String, Set<Integer>> sRetryTargetUriKeyEcodesSet = null;

	/**
	 * -1 marks an id not yet assigned. CapRequestQueue indexes mWebRpcRequestId only when it is 0
	 * or more, but it indexes mRequestId whatever its value.
	 */
	private long mRequestId;
	private long mWebRpcRequestId;
	private Map<String, Object> mRequestPostData;
	private Collection<String> mRequestRawOrder;
	private Map<String, Object> mRequestRawParameter;
	private String mUrl;
	private String mRequestMethod;
	private int mConnectTimeoutMSec;
	private int mReadTimeoutMSec;
	private STATUS mStatus;
	/**
	 * Stays 0 until setCreateTime is called.
	 */
	private long mCreateTime;
	private int mRetryCount;
	/**
	 * Starts as a fresh option object. The scheduler calls getExpireTimeMSec on it without a null
	 * check, so it must not be set to null.
	 */
	private CapRequestOption mRequestOption;
	private int mResponseStatus;
	private String mResponseData;
	private CapHttpResponseListener mResponseListener;

	static {
		// リトライ対象となるURIごとのエラーコード
		Set<Integer> actionRetryEcodes = new HashSet<Integer>();
		actionRetryEcodes.add(6808);
		actionRetryEcodes.add(6811);
		actionRetryEcodes.add(6820);

		sRetryTargetUriKeyEcodesSet = new HashMap<String, Set<Integer>>();
		sRetryTargetUriKeyEcodesSet.put("/rpc/client/action", actionRetryEcodes);
	}

	/**
	 * Defaults are GET, 5000 ms for both connect and read timeouts, Waiting status, and -1 for
	 * both ids.
	 */
	public CapRequestContext() {
		mRequestId = -1;
		mWebRpcRequestId = -1;
		mRequestMethod = CapDefineKeys.HttpMethod.GET;
		mConnectTimeoutMSec = 5000;
		mReadTimeoutMSec = 5000;
		mStatus = STATUS.Waiting;
		mCreateTime = 0;
		mRetryCount = 0;
		mRequestOption = new CapRequestOption();
		mResponseListener = null;
	}

	/**
	 * Returns true only when uri ends with a table key and the ECODE under the RESPONSE key of the
	 * body is in that key's set. For example, a uri ending in /rpc/client/action with ecode 6811
	 * gives true, and ecode 0 gives false. A uri matching no key returns false without parsing the
	 * body.
	 */
	public static boolean containsRetryTargetResponseEcode(String uri, String responseString) {
		boolean ret = false;
		Set<Integer> ecodesSet = null;
		// The first matching key wins. With a single key in the table, HashMap iteration order
		// cannot change the result.
		for (String cmpUriKey : sRetryTargetUriKeyEcodesSet.keySet()) {
			if (uri.endsWith(cmpUriKey)) {
				ecodesSet = sRetryTargetUriKeyEcodesSet.get(cmpUriKey);
				break;
			}
		}

		if (ecodesSet == null) {
			return ret;
		}

		// Parse failures, a null ecode (unboxing) and a non-Integer ecode (cast) are caught and
		// printed, and ret stays false.
		try {
			Map<String, Object> jsonObject = CapJsonUtil.parse(responseString);
			// The fallback of 0 makes a body without the code give 0, which is in no set.
			int ecode = (Integer) CapServerResponse.getResponseValue(CapDefineKeys.ProtocolKey.ECODE, jsonObject, 0);
			ret = ecodesSet.contains(ecode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public int getConnectTimeoutMSec() {
		return mConnectTimeoutMSec;
	}

	public long getCreateTime() {
		return mCreateTime;
	}

	public int getReadTimeoutMSec() {
		return mReadTimeoutMSec;
	}

	public long getRequestId() {
		return mRequestId;
	}

	public String getRequestMethod() {
		return mRequestMethod;
	}

	public CapRequestOption getRequestOption() {
		return mRequestOption;
	}

	public Map<String, Object> getRequestPostData() {
		return mRequestPostData;
	}

	public Collection<String> getRequestRawOrder() {
		return mRequestRawOrder;
	}

	public Map<String, Object> getRequestRawParameter() {
		return mRequestRawParameter;
	}

	public String getResponseData() {
		return mResponseData;
	}

	/**
	 * The listener is not stored with the waiting queue; a context read back has none.
	 */
	@JsonIgnore
	public CapHttpResponseListener getResponseListener() {
		return mResponseListener;
	}

	public int getResponseStatus() {
		return mResponseStatus;
	}

	public int getRetryCount() {
		return mRetryCount;
	}

	public STATUS getStatus() {
		return mStatus;
	}

	public String getUrl() {
		return mUrl;
	}

	public long getWebRpcRequestId() {
		return mWebRpcRequestId;
	}

	public CapRequestContext setConnectTimeoutMSec(int timeoutMSec) {
		mConnectTimeoutMSec = timeoutMSec;
		return this;
	}

	public CapRequestContext setCreateTime(long time) {
		mCreateTime = time;
		return this;
	}

	public CapRequestContext setReadTimeoutMSec(int timeoutMSec) {
		mReadTimeoutMSec = timeoutMSec;
		return this;
	}

	public CapRequestContext setRequestId(long reqId) {
		mRequestId = reqId;
		return this;
	}

	public CapRequestContext setRequestMethod(String method) {
		mRequestMethod = method;
		return this;
	}

	public CapRequestContext setRequestOption(CapRequestOption option) {
		mRequestOption = option;
		return this;
	}

	public CapRequestContext setRequestPostData(Map<String, Object> postData) {
		mRequestPostData = postData;
		return this;
	}

	public CapRequestContext setRequestRawOrder(Collection<String> order) {
		mRequestRawOrder = order;
		return this;
	}

	public CapRequestContext setRequestRawParameter(Map<String, Object> parameter) {
		mRequestRawParameter = parameter;
		return this;
	}

	public CapRequestContext setResponseData(String response) {
		mResponseData = response;
		return this;
	}

	public CapRequestContext setResponseListener(CapHttpResponseListener listener) {
		mResponseListener = listener;
		return this;
	}

	public CapRequestContext setResponseStatus(int status) {
		mResponseStatus = status;
		return this;
	}

	public CapRequestContext setRetryCount(int retryCount) {
		mRetryCount = retryCount;
		return this;
	}

	public CapRequestContext setStatus(STATUS status) {
		mStatus = status;
		return this;
	}

	public CapRequestContext setUrl(String url) {
		mUrl = url;
		return this;
	}

	public CapRequestContext setWebRpcRequestId(long rpcReqId) {
		mWebRpcRequestId = rpcReqId;
		return this;
	}
}
