/*
 * Turns a parsed server reply into a small result object holding a success flag, a transaction id,
 * the server time, a server error code, and an error type set through build(ERROR_TYPE). build
 * reads these fields from the map under the RESPONSE key, and anything missing keeps its
 * constructor default. getResponseValue reads a single field the same way. toJsonString writes the
 * four server fields back out as one flat JSON object, not nested under RESPONSE.
 */
package jp.elbeza.cap.internal.network;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import jp.elbeza.cap.internal.CapDefineKeys;
import jp.elbeza.cap.internal.misc.CapJsonUtil;

public class CapServerResponse implements Serializable {

	/**
	 * None is 0 and the other types are negative. fromInteger throws IllegalArgumentException for
	 * any code not listed, for example -1.
	 */
	public enum ERROR_TYPE {

		None(0),
		ServerFail(-2),
		SuccessButExceptionFail(-3),
		UnknownFail(-4);

		private final int value;

		ERROR_TYPE(int value) {
			this.value = value;
		}

		public static ERROR_TYPE fromInteger(int value) {
			for (ERROR_TYPE type : values()) {
				if (type.value == value) {
					return type;
				}
			}
			throw new IllegalArgumentException("ERROR_TYPE " + value);
		}

		public int value() {
			return value;
		}
	}

	private boolean mSuccess;
	private String mTxid;
	private long mServertime;
	private CapErrorCode.SERVER_ERROR_CODE mEcode;
	private ERROR_TYPE mCapErrorType;

	/**
	 * コンストラクタ
	 */
	public CapServerResponse() {
		mSuccess = false;
		// Starts as an empty string, so the txid is never null unless a reply or setTxid supplies
		// null.
		mTxid = "";
		mServertime = 0;
		mEcode = CapErrorCode.SERVER_ERROR_CODE.None;
		mCapErrorType = CapServerResponse.ERROR_TYPE.None;
	}

	/**
	 * クライアントエラー種別から生成
	 * @param errorType
	 * @return
	 */
	public static CapServerResponse build(ERROR_TYPE errorType) {
		// The empty map has no RESPONSE key, so every server field keeps its default and only the
		// error type differs.
		CapServerResponse res = CapServerResponse.build(new HashMap<String, Object>());
		res.setCapErrorType(errorType);
		return res;
	}

	/**
	 * サーバーレスポンスのビルダ
	 * @param responseBody
	 * @return
	 */
	public static CapServerResponse build(Map<String, Object> responseBody) {
		CapServerResponse serverResponse = new CapServerResponse();
		if (responseBody == null) {
			return serverResponse;
		}
		// Fields are read in order: ecode, txid, servertime, success. A failure stops reading at
		// that point, and it is caught and printed. For example, a servertime held as an Integer
		// fails the Long cast, so success keeps false while ecode and txid stay set. A null
		// RESPONSE value fails the same way before any field is read.
		try {
			if (responseBody.containsKey(CapDefineKeys.ProtocolKey.RESPONSE)) {
				Map<String, Object> responseMap = (Map<String, Object>) responseBody.get(CapDefineKeys.ProtocolKey.RESPONSE);
				if (responseMap.containsKey(CapDefineKeys.ProtocolKey.ECODE)) {
					serverResponse.setEcode(CapErrorCode.SERVER_ERROR_CODE.fromInteger((Integer)responseMap.get(CapDefineKeys.ProtocolKey.ECODE)));
				}
				if (responseMap.containsKey(CapDefineKeys.ProtocolKey.TXID)) {
					serverResponse.setTxid((String)responseMap.get(CapDefineKeys.ProtocolKey.TXID));
				}
				if (responseMap.containsKey(CapDefineKeys.ProtocolKey.SERVERTIME)) {
					serverResponse.setServertime((Long)responseMap.get(CapDefineKeys.ProtocolKey.SERVERTIME));
				}
				if (responseMap.containsKey(CapDefineKeys.ProtocolKey.SUCCESS)) {
					serverResponse.setIsSuccess((Boolean)responseMap.get(CapDefineKeys.ProtocolKey.SUCCESS));
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return serverResponse;
	}

	/**
	 * レスポンスから値を取得
	 * key: キー
	 * json: レスポンスJSON
	 * failedValue: 取得失敗時のデフォルト値
	 * @return
	 */
	static public Object getResponseValue(String key, Map<String, Object> json, Object failedValue) {
		// Returns failedValue when json is null, has no RESPONSE entry, or that entry lacks key,
		// or when the entry is not a map. A key that is present with a null value returns null,
		// not failedValue.
		try {
			if (json.containsKey(CapDefineKeys.ProtocolKey.RESPONSE)) {
				Map<String, Object> responseMap = (Map<String, Object>) json.get(CapDefineKeys.ProtocolKey.RESPONSE);
				if (responseMap.containsKey(key)) {
					return responseMap.get(key);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return failedValue;
	}

	/**
	 * クライアントエラー種別を取得
	 * @return
	 */
	public ERROR_TYPE getCapErrorType() {
		return mCapErrorType;
	}

	/**
	 * サーバーエラーコードを取得
	 * @return
	 */
	public CapErrorCode.SERVER_ERROR_CODE getEcode() {
		return mEcode;
	}

	/**
	 * サーバー時刻を取得
	 * @return
	 */
	public long getServertime() {
		return mServertime;
	}

	/**
	 * TXIDを取得
	 * @return
	 */
	public String getTxid() {
		return mTxid;
	}

	/**
	 * サーバーレスポンスが成功かチェック
	 * @return
	 */
	public boolean isSuccess() {
			return mSuccess;
	}

	public CapServerResponse setCapErrorType(ERROR_TYPE newVal) {
			mCapErrorType = newVal;
	 		return this;
	}

	public CapServerResponse setEcode(CapErrorCode.SERVER_ERROR_CODE newVal) {
			mEcode = newVal;
			return this;
	}

	public CapServerResponse setIsSuccess(boolean newVal) {
			mSuccess = newVal;
			return this;
	}

	public CapServerResponse setServertime(long newVal) {
			mServertime = newVal;
			return this;
	}

	public CapServerResponse setTxid(String newVal) {
			mTxid = newVal;
			return this;
	}

	public String toJsonString() {
			try {
	      // ECODE is written as its numeric value(). A null mEcode or a stringify failure is
	      // caught, and "{}" is returned instead.
	      Map<String, Object> serverResponse = new HashMap<String, Object>();
	      serverResponse.put(CapDefineKeys.ProtocolKey.SUCCESS, mSuccess);
	      serverResponse.put(CapDefineKeys.ProtocolKey.ECODE, mEcode.value());
	      serverResponse.put(CapDefineKeys.ProtocolKey.SERVERTIME, mServertime);
	      serverResponse.put(CapDefineKeys.ProtocolKey.TXID, mTxid);
  			return CapJsonUtil.stringify(serverResponse);
			} catch (Exception e){
				e.printStackTrace();
			}
			return "{}";
	}
}
