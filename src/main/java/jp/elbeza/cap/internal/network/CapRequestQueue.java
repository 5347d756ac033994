/*
 * Keeps requests in two ordered lists, active and waiting, plus two indexes from request id and
 * from web RPC id to the context, all guarded by the instance monitor. push registers a context
 * under its request id (and under its RPC id when that id is 0 or more) and appends it to one
 * list. pop takes from the head of a list, and the remove methods drop the index entries along
 * with the list entry. The waiting list is written to CapSharedDataStore after it changes through
 * push, remove or clear, and it is read back only when getInstance first creates the singleton.
 * pop leaves the index entries in place, so a popped id still blocks a push until a remove method
 * drops it.
 */
package jp.elbeza.cap.internal.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.elbeza.cap.internal.CapSharedDataStore;
import jp.elbeza.cap.internal.misc.CapLogUtil;

public class CapRequestQueue {

	public static enum QUEUE_TYPE {
		ActiveType,
		WaitingType
	}

	private static CapRequestQueue sInstance = null;

	/**
	 * FIFO order: push appends at the tail and pop takes index 0.
	 */
	private List<CapRequestContext> mActiveQueue;
	private List<CapRequestContext> mWaitingQueue;
	/**
	 * Every pushed context is held here under its request id, and push refuses a second context
	 * with an id already present.
	 */
	private Map<Long, CapRequestContext> mRequestIdKeyContextMap;
	/**
	 * Holds only contexts whose web RPC id is 0 or more. A second push with the same RPC id
	 * replaces the earlier entry here.
	 */
	private Map<Long, CapRequestContext> mWebRpcRequestIdKeyContextMap;

	/**
	 * コンストラクタ
	 */
	public CapRequestQueue() {
		mActiveQueue = new ArrayList<CapRequestContext>();
		mWaitingQueue = new ArrayList<CapRequestContext>();
		mRequestIdKeyContextMap = new HashMap<Long, CapRequestContext>();
		mWebRpcRequestIdKeyContextMap = new HashMap<Long, CapRequestContext>();
	}

	/**
	 * RequestContextを指定してリクエストを削除
	 * @param requestContext
	 */
	public boolean remove(CapRequestContext requestContext, QUEUE_TYPE queueType) {
		// Finds the entry by the context's request id, then removes the given object from the
		// chosen list. CapRequestContext does not override equals, so that list match is by
		// identity. Unlike the id overload, this one stores the waiting list even for ActiveType.
		// Returns false when the id is not registered or an exception occurs.
		synchronized(this) {
			try {
				if (mRequestIdKeyContextMap.containsKey(requestContext.getRequestId())) {
					mRequestIdKeyContextMap.remove(requestContext.getRequestId());
					if (requestContext.getWebRpcRequestId() >= 0) {
						mWebRpcRequestIdKeyContextMap.remove(requestContext.getWebRpcRequestId());
					}
					if (queueType == QUEUE_TYPE.WaitingType) {
						mWaitingQueue.remove(requestContext);
					} else if (queueType == QUEUE_TYPE.ActiveType) {
						mActiveQueue.remove(requestContext);
					} else {
						// 未定義のQueueType
					}
					// ウェイティングリクエストをキューに永続化
					storeQueuesToUserDataStore();
					return true;
				} else {
					// リクエスト済みではない（はずはない）
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * requestIdを指定してリクエストを削除
	 * @param requestId
	 */
	public boolean remove(long requestId, QUEUE_TYPE queueType) {
		// The list searched comes from queueType, not from where the context actually sits. With
		// the wrong type, the context stays in its list while both of its ids are freed. Stores
		// the waiting list only for WaitingType.
		synchronized(this) {
			try {
				if (mRequestIdKeyContextMap.containsKey(requestId)) {
					CapRequestContext ctx = mRequestIdKeyContextMap.remove(requestId);
					long webRpcRequestId = ctx.getWebRpcRequestId();
					if (webRpcRequestId >= 0) {
						mWebRpcRequestIdKeyContextMap.remove(webRpcRequestId);
					}
					if (queueType == QUEUE_TYPE.WaitingType) {
						mWaitingQueue.remove(ctx);
						// ウェイティングリクエストをキューに永続化
						storeQueuesToUserDataStore();
					} else if (queueType == QUEUE_TYPE.ActiveType) {
						mActiveQueue.remove(ctx);
					} else {
						// 未定義のQueueType
					}
					return true;
				} else {
					// リクエスト済みではない（はずはない）
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * シングルトンインスタンスを取得
	 * @return
	 */
	public synchronized static CapRequestQueue getInstance() {
		// Created lazily under the class lock. The stored waiting list is loaded only on this
		// first call.
		if(sInstance == null) {
			sInstance = new CapRequestQueue();
			sInstance.loadQueuesFromUserDataStore();
		}
		return sInstance;
	}

	/**
	 * Waitingキューをストレージから復旧
	 */
	private void loadQueuesFromUserDataStore() {
		// Clearing first makes the stored list replace the current contents. Restored contexts are
		// added to neither index, so their ids are free for push and the id-based remove methods
		// cannot find them.
		mWaitingQueue.clear();
		List<CapRequestContext> waitingQueues = CapSharedDataStore.loadRequestWaitingQueues();
		mWaitingQueue.addAll(waitingQueues);
		CapLogUtil.debugLog("CapRequestQueue.loadQueuesToUserDataStore called " + mWaitingQueue.size() + " items loaded.");
	}

	/**
	 * アクティブキュー内にあるリクエスト数を取得
	 * @return
	 */
	public int getActiveQueueCount() {
		synchronized(this) {
			try {
				return mActiveQueue.size();
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
		}
	}

	/**
	 * requestIDから作成時間を取得
	 * @param requestId
	 * @return
	 */
	public long getCreateTime(long requestId) {
		synchronized(this) {
			try {
				if (mRequestIdKeyContextMap.containsKey(requestId)) {
					CapRequestContext ctx = mRequestIdKeyContextMap.get(requestId);
					return ctx.getCreateTime();
				} else {
					// リクエスト済みではない（有り得ない）
					return 0;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
		}
	}

	/**
	 * requestIDからRequestContextを取得
	 * @param requestId
	 * @return
	 */
	public CapRequestContext getRequestContext(long requestId) {
		synchronized(this) {
			return mRequestIdKeyContextMap.get(requestId);
		}
	}

	/**
	 * アクティブリクエストが実行中か
	 * @return
	 */
	public boolean isActiveRunning() {
		return getActiveQueueCount() > 0;
	}

	/**
	 * RequestContextを取り出し
	 * @param queueType
	 * @return
	 */
	public CapRequestContext pop(QUEUE_TYPE queueType) {
		// Returns null for an empty list, or for a queueType that is neither constant (including
		// null, since only == is used). The popped context stays in both indexes.
		synchronized(this) {
			CapRequestContext ret = null;
			if (queueType == QUEUE_TYPE.ActiveType) {
				if (mActiveQueue.size() == 0) {
					return null;
				}
				ret = mActiveQueue.get(0);
				mActiveQueue.remove(0);
			} else if (queueType == QUEUE_TYPE.WaitingType) {
				if (mWaitingQueue.size() == 0) {
					return null;
				}
				ret = mWaitingQueue.get(0);
				mWaitingQueue.remove(0);
			}
			return ret;
		}
	}

	/**
	 * Pushに失敗しても処理は続けるためtry-catchで例外処理する
	 */
	public boolean push(CapRequestContext requestContext, QUEUE_TYPE queueType) {
		synchronized(this) {
			try {
				// A duplicate request id returns false and keeps the earlier context. The default
				// -1 counts as an id here, so once one context without an assigned id is
				// registered, a second one is rejected.
				if (!mRequestIdKeyContextMap.containsKey(requestContext.getRequestId())) {
					// リクエストIDを登録
					mRequestIdKeyContextMap.put(requestContext.getRequestId(), requestContext);
					if (requestContext.getWebRpcRequestId() >= 0) {
						// RPCリクエストIDがある場合は登録
						mWebRpcRequestIdKeyContextMap.put(requestContext.getWebRpcRequestId(), requestContext);
					}
					if (queueType == QUEUE_TYPE.ActiveType) {
						mActiveQueue.add(requestContext);
					} else if (queueType == QUEUE_TYPE.WaitingType) {
						mWaitingQueue.add(requestContext);
						// ウェイティングリクエストをキューに永続化
						storeQueuesToUserDataStore();
					} else {
						// 未定義のQueueType
					}
				} else {
					// 重複キー
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * Waitingキューをすべて削除
	 */
	public void removeAllWaitingQueue() {
		// Frees the ids of the cleared requests and persists the empty list. A request restored from
		// storage is in neither map, so only an entry that holds the same context is removed.
		synchronized(this) {
			try {
				for (CapRequestContext ctx : mWaitingQueue) {
					mRequestIdKeyContextMap.remove(ctx.getRequestId(), ctx);
					mWebRpcRequestIdKeyContextMap.remove(ctx.getWebRpcRequestId(), ctx);
				}
				mWaitingQueue.clear();
				storeQueuesToUserDataStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * webRpcRequestIdを指定してリクエストを削除
	 * @param rpcReqId
	 * @param queueType
	 */
	public void removeByWebRpcRequestId(long rpcReqId, QUEUE_TYPE queueType) {
		synchronized(this) {
			// An unknown RPC id is ignored without any signal to the caller. There is no catch
			// here, so a runtime exception reaches the caller.
			if (mWebRpcRequestIdKeyContextMap.containsKey(rpcReqId)) {
				CapRequestContext ctx = mWebRpcRequestIdKeyContextMap.remove(rpcReqId);
				long requestId = ctx.getRequestId();
				if (requestId >= 0) {
					mRequestIdKeyContextMap.remove(requestId);
				}
				if (queueType == QUEUE_TYPE.WaitingType) {
					mWaitingQueue.remove(ctx);
					// ウェイティングリクエストをキューに永続化
					storeQueuesToUserDataStore();
				} else if (queueType == QUEUE_TYPE.ActiveType) {
					mActiveQueue.remove(ctx);
				} else {
					// 未定義のQueueType
					return;
				}
			} else {
				// リクエスト済みではない（はずはない）
				return;
			}
		}
	}

	/**
	 * Waitingキューをストレージに永続化
	 */
	public void storeQueuesToUserDataStore() {
		// Takes no lock of its own. Every call to it inside this class is made while the instance
		// monitor is held.
		CapSharedDataStore.storeRequestWaitingQueues(mWaitingQueue);
		CapLogUtil.debugLog("CapRequestQueue.storeRequestWaitingQueues called " + mWaitingQueue.size() + " items saved.");
	}
}
