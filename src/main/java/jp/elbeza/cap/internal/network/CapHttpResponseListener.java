package jp.elbeza.cap.internal.network;

/**
 * Result callback of CapHttpUtil requests.
 */
public interface CapHttpResponseListener {

	/**
	 * @param statusCode HTTP status code (200)
	 * @param responseData response body
	 */
	public void onSuccess(int statusCode, String responseData);

	/**
	 * @param ecode HTTP status code, or -1 when no response was had
	 */
	public void onFail(int ecode);
}
