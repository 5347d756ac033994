package jp.elbeza.cap.internal.network;

import java.io.Serializable;

/**
 * How one request is sent. Stored with the waiting queue, so its fields carry the names of its
 * getters for Jackson.
 */
public class CapRequestOption implements Serializable {

	public static enum PROCESS_MODE {
		/**
		 * Sent once, at once, without the queue.
		 */
		runOnceImmediately,
		/**
		 * Sent through the queue and sent again until the server answers.
		 */
		retryUntilDoneAndUsingQueue
	}

	/**
	 * A request id below 0 lets CapHttpUtil generate one.
	 */
	public static final long AUTOGENERATE_REQUESTID = -1;
	/**
	 * A web RPC id below 0 is not indexed by the queue.
	 */
	public static final long UNUSING_WEBRPC_REQUESTID = -1;

	private long requestId = AUTOGENERATE_REQUESTID;
	private long webRpcRequestId = UNUSING_WEBRPC_REQUESTID;
	private PROCESS_MODE processMode = PROCESS_MODE.runOnceImmediately;
	/**
	 * 0 or less never expires.
	 */
	private long expireTimeMSec = 0;
	/**
	 * 0 or less keeps the request context's default.
	 */
	private int connectTimeoutMSec = 0;
	private int readTimeoutMSec = 0;

	public static CapRequestOption build() {
		return new CapRequestOption();
	}

	public static CapRequestOption build(long requestId, long webRpcRequestId, PROCESS_MODE processMode, long expireTimeMSec) {
		CapRequestOption option = new CapRequestOption();
		option.requestId = requestId;
		option.webRpcRequestId = webRpcRequestId;
		option.processMode = processMode;
		option.expireTimeMSec = expireTimeMSec;
		return option;
	}

	public static boolean isProcessModeUsingQueue(PROCESS_MODE mode) {
		return mode == PROCESS_MODE.retryUntilDoneAndUsingQueue;
	}

	public long getRequestId() {
		return requestId;
	}

	public long getWebRpcRequestId() {
		return webRpcRequestId;
	}

	public PROCESS_MODE getProcessMode() {
		return processMode;
	}

	public long getExpireTimeMSec() {
		return expireTimeMSec;
	}

	public int getConnectTimeoutMSec() {
		return connectTimeoutMSec;
	}

	public int getReadTimeoutMSec() {
		return readTimeoutMSec;
	}

	public CapRequestOption setConnectTimeoutMSec(int timeoutMSec) {
		connectTimeoutMSec = timeoutMSec;
		return this;
	}

	public CapRequestOption setReadTimeoutMSec(int timeoutMSec) {
		readTimeoutMSec = timeoutMSec;
		return this;
	}
}
