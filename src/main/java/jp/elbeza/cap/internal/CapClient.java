/*
 * Coordinates the SDK as one shared instance: it drives initialization through a server-time
 * request, shows and tracks the content web view dialog and the fingerprint dialog, keeps
 * quest-action records and stores them through CapSharedDataStore, and reacts to app foreground
 * and background events. initialize must run first. It sets the status to Initializing, restores
 * stored device and user data, and calls tryInitialize. A successful server-time response then
 * moves the status to Initialzed. The install and UUID senders return early unless isInitialized
 * and isAvailableService both hold. Results go to the CapSDKListener and, when the config marks a
 * C++ module, to native callbacks posted on the UI thread of the stored activity.
 */
package jp.elbeza.cap.internal;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.elbeza.cap.CapConfig;
import jp.elbeza.cap.CapSDK;
import jp.elbeza.cap.CapSDKContentViewListener;
import jp.elbeza.cap.CapSDKListener;
import jp.elbeza.cap.internal.misc.CapLogUtil;
import jp.elbeza.cap.internal.misc.CapTimeUtil;
import jp.elbeza.cap.internal.network.CapRequestScheduledExecutor;
import jp.elbeza.cap.internal.network.CapServerResponse;
import jp.elbeza.cap.internal.network.CapServerTimeResponse;
import jp.elbeza.cap.internal.quest.CapQuestAction;
import jp.elbeza.cap.internal.view.CapWebViewDialog;
import jp.elbeza.cap.internal.view.CapWebViewDialogFragment;
import jp.elbeza.cap.internal.view.CapWebViewHelper;

/**
 * Holds all mutable SDK state in instance fields, so every caller must reach it through
 * getInstance to see the same activity, config, status and quest data.
 */
public class CapClient {

    private static CapClient sInstance = null;
    /**
     * Server time in milliseconds when the last foreground request batch ran. Its initial value of
     * 0 lets the first foreground check pass, because any real server time minus 0 is larger than
     * 30000.
     */
    private static long sLastForegroundCalledTimeMSec = 0;
    /**
     * Server time in milliseconds of the last onApplicationDidEnterBackground call that passed the
     * initialization and service checks.
     */
    private static long sLastBackgroundCalledTimeMSec = 0;

    private Activity mActivity = null;
    /**
     * Moves NotInitialized -> Initializing in initialize, then Initializing -> Requesting in
     * tryInitialize, then Requesting -> Initialzed on success or back to Initializing on failure.
     * It returns to NotInitialized only when initialize throws.
     */
    private INIT_STATUS mInitStatus = INIT_STATUS.NotInitialized;
    private CapSDKListener mCapSDKListener = null;
    private CapSDKContentViewListener mCapSDKContentViewListener = null;
    private CapConfig mConfig = new CapConfig();
    private CapWebViewDialog mFingerPrintView = null;
    private CapWebViewDialog mContentView = null;
    private CapServiceStatus mServiceStatus = new CapServiceStatus();
    /**
     * Keyed by action name. initialize replaces this map with the stored one, and
     * checkAndDoQuestAction writes the whole map back to storage after a record is created or a
     * daily action is sent.
     */
    private Map<String, CapQuestAction> mQuestActionData = new HashMap<>();
    private String mUserId = "";
    /**
     * Maps a content id to whether its view may open. In this class only CapSDK.DEFAULT_CONTENT_ID
     * is written, from the maintenance flag of a successful server-time response.
     */
    private Map<String, Boolean> mContentViewEnableMap = new HashMap<>();

    /**
     * content view enabled status start
     */
    private void setContentViewEnabled(String contentId, boolean enabled) {
        // A later put for the same id overwrites the earlier value, so the latest server response
        // wins.
        mContentViewEnableMap.put(contentId, enabled);
    }

    public boolean canOpenContentView(String contentId) {
        // An id never recorded returns false, so a content view counts as closed until a
        // successful server-time response enables it. Values are stored from a primitive boolean,
        // so the unboxing in get never meets null.
        if (mContentViewEnableMap.containsKey(contentId)) {
            return mContentViewEnableMap.get(contentId);
        }
        return false;
    }
    /**
     * content view enabled status end
     */

    /**
     * for singleton instance start
     */
    public synchronized static CapClient getInstance() {
        // Created lazily on first use. The method is synchronized, so concurrent first calls still
        // share a single instance.
        if (sInstance == null) {
            sInstance = new CapClient();
        }
        return sInstance;
    }
    /**
     * for singleton instance end
     */

    /**
     * for content view and quest action start
     */

    /**
     * @param: Activity:activity
     * @param: String:contentId
     * @param: CapSDKContentViewListener: listener for open and close action
     */
    public void showContentView(final Activity activity, final String contentId, final CapSDKContentViewListener listener) {
        // Delegates with the startup progress bar turned on.
        this.showContentView(activity, contentId, true, listener);
    }

    public void showContentView(final Activity activity, final String contentId, final boolean enableStartupProgressBar, final CapSDKContentViewListener listener) {
        // Stored before the UI work is posted, and it replaces any earlier listener. Status and
        // dismissal callbacks for every content view go to the most recent caller's listener.
        mCapSDKContentViewListener = listener;

        // Fragment transactions and WebView calls must run on the activity's UI thread, so all of
        // the display work is posted there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The URL is resolved at display time through getCapContentViewUrl and may be
                    // an empty string when no URL source is set.
                    String url = getCapContentViewUrl();
                    if (mContentView != null) {
                        mContentView = null;
                    }

                    FragmentManager fm = activity.getFragmentManager();
                    CapWebViewDialogFragment fragment = new CapWebViewDialogFragment();
                    Bundle bundle = new Bundle();
                    // The fragment reads contentId and the progress-bar flag from this arguments
                    // bundle.
                    bundle.putString("contentId", contentId);
                    bundle.putBoolean("useStartupProgressBar", enableStartupProgressBar);
                    fragment.setArguments(bundle);
                    fragment.show(fm, "cap web view");
                    // Runs the show transaction immediately, so the fragment has its dialog before
                    // getDialog is read on the next line.
                    fm.executePendingTransactions();
                    // The cast requires the fragment's dialog to be a CapWebViewDialog. A failing
                    // cast or a null dialog ends up in the catch below.
                    mContentView = (CapWebViewDialog)fragment.getDialog();
                    int appid = getConfig().getAppid();
                    // The final URL is the base URL plus a suffix the helper builds from the
                    // activity, the configured appid and the base URL itself.
                    String targetUrl = url + CapWebViewHelper.getDefaultUrlSuffix(activity, appid, url);
                    CapLogUtil.debugLog("CapClient.showContentView will be loaded with contentId:" + contentId + ", url:" + targetUrl);
                    mContentView.loadUrl(targetUrl);

                } catch (Exception e) {
                    // Any failure is only printed, so the caller's listener gets no callback for a
                    // view that did not open.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Clears the current view, notifies the Java listener synchronously, and for a C++ module also
     * forwards the same contentId and code to native code.
     */
    public void onContentViewStatusChanged(final String contentId, final int statusCode) {
        CapLogUtil.debugLog("CapClient.onContentViewStatusChanged called with contentId: " + contentId + ", responseCode: " + statusCode);

        // Once cleared, dismissContentView and the lifecycle hooks no longer reach the dialog that
        // reported this status.
        mContentView = null;

        if (mCapSDKContentViewListener != null) {
            mCapSDKContentViewListener.onContentViewStatusChanged(contentId, statusCode);
        }

        try {
            if (getConfig().isCppModule()) {
                if (null != mActivity) {
                    // The native call is posted to the activity stored by initialize, not to the
                    // one passed to showContentView. It is skipped when no activity is stored.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CapSDK.nativeContentViewOnContentStatusChanged(contentId, statusCode);
                        }
                    });
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Follows the same order as onContentViewStatusChanged: clear the reference, notify the Java
     * listener, then post the native callback for a C++ module.
     */
    public void onContentViewDismissed(final String contentId, final int responseCode) {
        CapLogUtil.debugLog("CapClient.onContentViewDismissed called with contentId: " + contentId + ", responseCode: " + responseCode);

        mContentView = null;

        if (mCapSDKContentViewListener != null) {
            mCapSDKContentViewListener.onContentViewDismissed(contentId, responseCode);
        }

        try {
            if (getConfig().isCppModule()) {
                if (null != mActivity) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CapSDK.nativeContentViewOnContentDismissed(contentId, responseCode);
                        }
                    });
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void dismissContentView(Activity activity) {
        // Does nothing when no view is current. Dismissal happens on the UI thread, and errors are
        // only printed.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mContentView != null) {
                        mContentView.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Counts one occurrence of a quest action and sends it to the server when its rule is met. A
     * DAILY record is dropped and rebuilt once its update time falls past the reset interval. A
     * DAILY record sends once, when its count reaches actionValue, and skips after that. A TASK
     * record sends only on the call that creates it. The map is persisted only when a record was
     * created or a DAILY action was sent.
     */
    public void checkAndDoQuestAction(String actionName, String actionType, int actionValue, String txid) {
        CapLogUtil.debugLog("CapClient.checkAndDoQuestAction called with action: " + actionName + ", actionType :" + actionType + ", actionCompleteCount :" + actionValue);
        // Locks on the same monitor as the status accessors. This also keeps concurrent calls from
        // interleaving their read, modify and write steps on the HashMap.
        synchronized (this) {

            try {
                // The server clock stamps the action, so the local record and the sent action
                // carry the same time.
                long actionTime = CapServerTime.getInstance().getServerTimeMsec();
                CapQuestAction questAction = getQuestActionData().get(actionName);
                boolean update = false;
                // When true, a fresh record is built below. That happens when no record existed or
                // when an expired DAILY record was just removed.
                boolean registed = false;

                if(questAction != null) {

                    long dayTimeMSec = questAction.getUpdateTime();
                    // The interval comes from storage during initialize, or from the latest
                    // server-time response when that response gave a positive value.
                    long intervalMSec = getServiceStatus().getResetIntervalMSec();

                    // The labeled block lets each failed condition break out early. Only a DAILY
                    // record whose date has expired reaches the removal.
                    APILifeCycle: {

                        if(!CapSDK.QUEST_ACTION_TYPE_DAILY.equals(questAction.getActionType())) {
                            break APILifeCycle;
                        }

                        // Compares the current server time with the record's update time, using
                        // the reset interval, through CapTimeUtil.
                        boolean dateExpired = CapTimeUtil.isOlderThanJapaneseByIntervalTime(CapServerTime.getInstance().getServerTimeMsec(), dayTimeMSec, intervalMSec);
                        if(!dateExpired) {
                            break APILifeCycle;
                        }

                        /* Daily
                        　日本時間の日付が変更していたらデータを無視
                        */
                        getQuestActionData().remove(actionName);
                        registed = true;
                        CapLogUtil.debugLog("CapClient.checkAndDoQuestAction DAILY type expired data removed with action: " + actionName);
                    }

                } else {
                    registed = true;
                }

                if(registed) {
                    // new data insert
                    questAction = CapQuestAction.build(actionName, actionType, actionValue, actionTime, txid);
                    getQuestActionData().put(actionName, questAction);
                    update = true;
                }

                // The stored record's type, not the actionType argument, chooses the branch. For
                // an existing record the two can differ.
                if (CapSDK.QUEST_ACTION_TYPE_DAILY.equals(questAction.getActionType())) {
                    // Once the count has reached actionValue, every later call skips until expiry
                    // removes the record. For example, a count of 3 against an actionValue of 3
                    // skips.
                    if(questAction.getActionCount() >= actionValue) {
                        CapLogUtil.debugLog("CapClient.checkAndDoQuestAction DAILY action count exceed and skip actionCount:" + questAction.getActionCount());
                    } else if (questAction.increaseActionCount() == actionValue) {

                        /* 
                        ローカルで保持しているActionデータにもサーバーと同じ時間をactionTimeをセットする
                        */
                        questAction.setUpdateTime(actionTime);
                        // Sends the update time that was just set to actionTime. That same value
                        // feeds the next expiry check.
                        sendAction(actionName, actionType, questAction.getUpdateTime(), txid);
                        update = true;
                    }
                } else if (CapSDK.QUEST_ACTION_TYPE_TASK.equals(questAction.getActionType())) {
                    // Task is accomplished once
                    questAction.setActionCount(1);
                    if (registed) {
                        // Uses the action time of the record just built from this call's
                        // actionTime.
                        sendAction(actionName, actionType, questAction.getActionTime(), txid);
                    } else {
                        CapLogUtil.debugLog("CapClient.checkAndDoQuestAction TASK type already fired with action: " + actionName);
                    }
                }

                // A DAILY increment on an existing record that does not reach actionValue leaves
                // update false. That count is written only when a later call persists the map.
                if(update) {

                    CapLogUtil.debugLog("CapClient.checkAndDoQuestAction storeQuestActionData Begin");
                    CapSharedDataStore.storeQuestActionData(getQuestActionData());
                    CapLogUtil.debugLog("CapClient.checkAndDoQuestAction storeQuestActionData Done");
                }

            } catch (Exception e) {
                // An exception here is only printed. If it is thrown before the store step,
                // nothing from this call is persisted.
                e.printStackTrace();
            }
        }
    }
    /**
     * for content view and quest action end
     */

    /**
     * for web fingerprint start
     */
    public void loadWebFingerPrintId(Activity activity) {

        // A null argument falls back to the activity stored by initialize. Without either, no
        // dialog is created.
        if(activity == null) {
            activity = getActivity();
        }

        if (activity == null) {
            return;
        }

        final Activity targetActivity = activity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String contentId = CapWebViewDialog.FINGERPRINT_CONTENT_ID;
                if (mFingerPrintView != null) {
                    mFingerPrintView = null;
                }
                // Replaces any earlier reference with a new dialog for the fingerprint content id,
                // then loads the helper's HTML into it.
                mFingerPrintView = new CapWebViewDialog(targetActivity, contentId, false);
                String html = CapWebViewHelper.getFingerPrintGetterHtml();
                CapLogUtil.debugLog("CapClient.loadWebFingerprint will be loaded with contentId:" + contentId);
                mFingerPrintView.loadHtml(html);
            }
        });
    }

    /**
     * Always clears the fingerprint dialog reference. Only the fingerprint content id also logs
     * the id that CapDevice now holds.
     */
    public void onFingerPrintViewDismissed(String contentId) {
        CapLogUtil.debugLog("CapClient.onFingerPrintViewDismissed called with contentId: " + contentId);
        mFingerPrintView = null;
        if (CapWebViewDialog.FINGERPRINT_CONTENT_ID.equals(contentId)) {
            try {
                // printing log only
                CapLogUtil.debugLog("CapClient.onFingerPrintViewDismissed called and got with contentId: " + CapWebViewDialog.FINGERPRINT_CONTENT_ID + ", fpid:" + CapDevice.getInstance().getFingerprintId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * for web fingerprint end
     */


    /**
     * for life cycle handle start
     */
    public void onApplicationWillEnterForeground() {
        try {
            // Before initialization this hook only retries tryInitialize. That call does nothing
            // unless the status is Initializing, so a pending request or a NotInitialized state is
            // left as it is.
            if (!isInitialized()) {
                // if not initialized, retry to call
                tryInitialize();
                return;
            }

            if (!isAvailableService()) {
                CapLogUtil.debugLog("CapClient.onApplicationWillEnterForeground called but sevice not available!");
                return;
            }

            if (mContentView != null) {
                // Lets the page in the current content view react to the app returning to the
                // foreground.
                CapWebViewHelper.callOnApplicationWillEnterForeground(mContentView.getWebView());
            }

            long nowMsec = CapServerTime.getInstance().getServerTimeMsec();

            // run the requests at most once every 30 seconds
            if (nowMsec - sLastForegroundCalledTimeMSec > 30000) {
                // Runs at most once per 30000 ms of server time. For example, a last run at 100000
                // and a call at 125000 gives 25000 and skips, while a call at 131000 gives 31000
                // and runs.
                try {
                    checkAndSendInstalled();
                    sendUUID();

                    // Refreshes the server clock and service status without a listener, so the
                    // initialization status stays unchanged.
                    requestServerTime(null);
                    CapRequestScheduledExecutor.getInstance().checkAndRun();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Set in finally, so a batch that throws still starts a new 30-second window.
                    sLastForegroundCalledTimeMSec = nowMsec;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the foreground hook, this is not throttled and does not try to initialize. It only
     * informs the page and records the time.
     */
    public void onApplicationDidEnterBackground() {

        try {
            if (!isInitialized()) {
                return;
            }

            if (!isAvailableService()) {
                CapLogUtil.debugLog("CapClient.onApplicationDidEnterBackground called but sevice not available!");
                return;
            }

            if (mContentView != null) {
                CapWebViewHelper.callOnApplicationDidEnterBackground(mContentView.getWebView());
            }
            sLastBackgroundCalledTimeMSec = CapServerTime.getInstance().getServerTimeMsec();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * for life cycle handle end
     */


    /**
     * for initialize start
     */
    public void initialize(Activity activity, CapConfig config, CapSDKListener listener) {

        // runs only when not initialized yet and the status is NotInitialized
        if (!isInitialized() && mInitStatus == INIT_STATUS.NotInitialized) {

            // Only a call that finds the status NotInitialized proceeds. A call made while
            // Initializing, Requesting or Initialzed is ignored.
            try {
                // The status is set first, so a re-entrant or concurrent call is turned away by
                // the check above.
                setInitStatus(INIT_STATUS.Initializing);

                // A null activity keeps any earlier one. If none exists, isInitialized stays false
                // even after the server responds.
                if (null != activity) {
                    this.setActivity(activity);
                }

                // The caller's config replaces the default. A null config makes the next getConfig
                // call throw, which leads to the reset in the catch.
                this.mConfig = config;
                this.mCapSDKListener = listener;

                CapSharedDataStore.checkFirstStartupAndCleanCaches(activity);

                if (getConfig().isDebug()) {
                    CapLogUtil.debugLog("CapClient.initialize called with config: " + getConfig().toJson());
                }

                // When no advertising id is known, the stored UUID is used in its place.
                if (TextUtils.isEmpty(CapDevice.getInstance().getAdvertisingId())) {

                    // use the stored uuid if the advertising id is not fetched
                    String uuid = CapSharedDataStore.loadUUID();
                    CapDevice.getInstance().setAdvertisingId(uuid);
                }

                // set fingerprintID
                String fpid = CapSharedDataStore.loadFingerprintId();
                if (!TextUtils.isEmpty(fpid)) {
                    CapDevice.getInstance().setFingerprintId(fpid);
                }

                // set reset interval
                long resetInterval = CapSharedDataStore.loadResetIntervalMSecs();
                // A stored interval of 0 or less is ignored, so the service status keeps its own
                // default.
                if (resetInterval > 0) {
                    getServiceStatus().setResetIntervalMSec(resetInterval);
                }

                this.setUserId(CapSharedDataStore.loadUser());

                // The stored map becomes the live quest map, replacing the empty default.
                this.setQuestActionData(CapSharedDataStore.loadQuestActionData());

                // try to request server time
                tryInitialize();

            } catch (Exception e) {
                // Resetting to NotInitialized lets a later initialize call start over. The
                // listener is notified before the fields below are cleared.
                setInitStatus(INIT_STATUS.NotInitialized);
                e.printStackTrace();
                try {
                    final boolean initialized = isInitialized();
                    if (null != mCapSDKListener) {
                        mCapSDKListener.onInitialized(initialized);
                    }

                    if (getConfig().isCppModule()) {
                        if (null != mActivity) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    CapSDK.nativeInitializeOnIntialized(initialized);
                                }
                            });
                        }
                    }

                    // True unless another thread changed the status after the reset. The activity,
                    // config and listener then return to their defaults.
                    if (!isInitialized()) {
                        mActivity = null;
                        mConfig = new CapConfig();
                        mCapSDKListener = null;
                    }
                } catch (Exception e1) {
                    // do nothing
                }
            }
        }
    }

    /**
     * States in the order the initialization flow uses them. Requesting marks a server-time
     * request in flight.
     */
    public enum INIT_STATUS {NotInitialized, Initialzed, Initializing, Requesting}

    /**
     * Acts only from Initializing, and moves to Requesting first, so overlapping calls issue a
     * single request. Success moves to Initialzed. Failure returns to Initializing, so the next
     * foreground event can retry.
     */
    public void tryInitialize() {
        // request server time if initialize has not been done yet
        /**
         * on failure the status goes back to Initializing, so a later call can try again.
         */
        if (!isInitialized() && INIT_STATUS.Initializing == mInitStatus) {
            setInitStatus(INIT_STATUS.Requesting);
            requestServerTime(new CapClient.ServerResponseListener() {
                @Override
                public void onSuccess(Object params) {

                    // Set before the senders below run, because they return early unless
                    // isInitialized is true.
                    setInitStatus(INIT_STATUS.Initialzed);

                    // action and install are able to delivery only in service available.
                    if (isAvailableService()) {
                        checkAndSendInstalled();
                        sendUUID();
                        // set request loop time as call init time
                        try {
                            // Starts the 30-second foreground window now, so a foreground event
                            // right after initialization does not repeat this batch.
                            sLastForegroundCalledTimeMSec = CapServerTime.getInstance().getServerTimeMsec();
                            // flush
                            CapRequestScheduledExecutor.getInstance().checkAndRun();
                        } catch (Exception e) {
                        }
                    }

                    try {
                        //call initialized
                        final boolean initialized = isInitialized();
                        if (null != mCapSDKListener) {
                            mCapSDKListener.onInitialized(initialized);
                        }

                        if (getConfig().isCppModule()) {
                            if (null != mActivity) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        CapSDK.nativeInitializeOnIntialized(initialized);
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFail(Object params) {
                    // Going back to Initializing, not NotInitialized, lets tryInitialize retry
                    // without another initialize call.
                    setInitStatus(INIT_STATUS.Initializing);
                    final boolean initialized = isInitialized();
                    if (null != mCapSDKListener) {
                        mCapSDKListener.onInitialized(initialized);
                    }

                    if (getConfig().isCppModule()) {
                        if (null != mActivity) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    CapSDK.nativeInitializeOnIntialized(initialized);
                                }
                            });
                        }
                    }
                }
            });
        }
    }
    /**
     * for initialize end
     */

    /**
     * for call http request start
     */
    public static interface ServerResponseListener {
        /**
         * Every call in this class passes null to both methods.
         */
        void onSuccess(Object params);

        void onFail(Object params);
    }

    /**
     * After a successful response it updates the server clock, the service list, the maintenance
     * flag, the web URL, the reset interval and the default content id's enabled state. The
     * listener is called in finally according to response.isSuccess, even when that processing
     * threw.
     */
    public void requestServerTime(final ServerResponseListener listener) {
        try {
            CapClientConnector.getInstance().requestServerTime(new CapClientConnector.ServerTimeResponseListener() {
                @Override
                public void onComplete(CapServerTimeResponse response) {

                    try {
                        if (response.isSuccess()) {
                            CapServerTime.getInstance().updateServerTime(response.getServertime());

                            getServiceStatus().setServiceList(response.getServiceList());
                            getServiceStatus().setMainenance(response.isMaintenance());
                            getServiceStatus().setContentViewUrl(response.getWeburl());

                            // The sandbox flag chooses which interval the response supplies. A
                            // value of 0 or less keeps the current interval and is not stored.
                            long resetIntervalMSec = response.getResetIntervalMilisecond(getInstance().getConfig().isSandbox());
                            if (resetIntervalMSec > 0) {
                                getServiceStatus().setResetIntervalMSec(resetIntervalMSec);
                                CapSharedDataStore.storeResetIntervalMSecs(resetIntervalMSec);
                            }

                            // Maintenance closes the default content view, and its absence opens
                            // it.
                            setContentViewEnabled(CapSDK.DEFAULT_CONTENT_ID, !response.isMaintenance());

                            CapLogUtil.debugLog("CapClient.requestServerTime contentId: " + CapSDK.DEFAULT_CONTENT_ID + ", enabled: " + !response.isMaintenance() + ", resetIntervalMSec: " + getServiceStatus().getResetIntervalMSec());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();

                    } finally {
                        if (listener != null) {
                            if (response.isSuccess()) {
                                listener.onSuccess(null);
                            } else {
                                listener.onFail(null);
                            }
                        }
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();

            // A synchronous failure to start the request is reported as onFail.
            if (listener != null) {
                listener.onFail(null);
            }
        }
    }

    /**
     * Sends the install event only when the device has not yet recorded it as tracked, so repeated
     * foreground events cause no duplicate after a success.
     */
    public void checkAndSendInstalled() {
        CapLogUtil.debugLog("CapClient.checkAndSendInstalled called.");
        if (!isInitialized()) {
            return;
        }

        if (!isAvailableService()) {
            return;
        }

        try {
            if (CapDevice.getInstance().isInstallEventTracked()) {
                return;
            }

            // getInstance returns this same singleton.
            getInstance().sendInstallEvent(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendInstallEvent(final ServerResponseListener listener) {
        CapLogUtil.debugLog("CapClient.sendInstallEvent called.");

        if (!isInitialized()) {
            return;
        }

        if (!isAvailableService()) {
            return;
        }


        try {

            // skip
            if (CapDevice.getInstance().isInstallEventTrackingInprogress()) {
                // The in-progress state comes from the request id stored below, so a second call
                // before completion returns here.
                CapLogUtil.debugLog("CapClient.sendInstallEvent called but in progress found.");
                return;
            }

            // The connector returns a request id right away. The completion clears that id first,
            // so a failed send can be retried, and a success marks the device as tracked.
            long requestId = CapClientConnector.getInstance().sendInstallEvent(new CapClientConnector.ServerResponseListener() {

                @Override
                public void onComplete(CapServerResponse response) {
                    try {
                        CapDevice.getInstance().clearInstallEventTrackingRequestId();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (response.isSuccess()) {
                        try {
                            CapLogUtil.debugLog("CapClient.sendInstallEvent called succeed.");
                            CapDevice.getInstance().setInstallEventTracked();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (listener != null) {
                            listener.onSuccess(null);
                        }
                    } else {
                        if (listener != null) {
                            listener.onFail(null);
                        }
                    }
                }
            });

            // store request id to mark the install event tracking as in progress
            CapDevice.getInstance().setInstallEventTrackingRequestId(requestId);
        } catch (Exception e) {
            e.printStackTrace();

            if (listener != null) {
                listener.onFail(null);
            }
        }
    }

    /**
     * Also requires a non-empty user id, which initialize loads from storage. With none, no UUID
     * is sent.
     */
    public void sendUUID() {
        CapLogUtil.debugLog("CapClient.sendUUID called.");
        if (!isInitialized()) {
            return;
        }

        if (!isAvailableService()) {
            return;
        }

        if (TextUtils.isEmpty(mUserId)) {
            return;
        }

        try {
            String deviceUUID = CapDevice.getInstance().getDeviceUniqueId();
            String fingerPrint = CapDevice.getInstance().getFingerprintId();
            CapClientConnector.getInstance().sendUUID(deviceUUID, fingerPrint);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendAction(String action, String actionType, long actionTime, String txid) {
        CapLogUtil.debugLog("CapClient.sendAction called with action: " + action + ", actionType :" + actionType);
        try {
            // No initialization or service check is made here. The action goes straight to the
            // connector, and errors are only printed.
            CapClientConnector.getInstance().sendAction(action, actionType, actionTime, txid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * for call http request end
     */

    /**
     * set/get start
     */
    public INIT_STATUS getInitStatus() {
        synchronized (this) {
            return mInitStatus;
        }
    }

    public boolean isInitialized() {

        synchronized (this) {
            // Both conditions must hold: a successful server-time response and a stored activity.
            return (mInitStatus == INIT_STATUS.Initialzed && mActivity != null);
        }
    }

    public void setInitStatus(INIT_STATUS initStatus) {

        synchronized (this) {
            this.mInitStatus = initStatus;
        }
    }

    public Activity getActivity() {
        return mActivity;
    }
    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }
    public CapSDKListener getCapSDKListener() {
        return mCapSDKListener;
    }
    public CapSDKContentViewListener getCapSDKContentViewListener() {
        return mCapSDKContentViewListener;
    }
    public CapWebViewDialog getFingerPrintView() {
        return mFingerPrintView;
    }
    public CapWebViewDialog getContentView() {
        return mContentView;
    }

    public CapConfig getConfig() {
        return mConfig;
    }

    public CapServiceStatus getServiceStatus() {
        return mServiceStatus;
    }

    /**
     * Resolves the URL in priority order: the configured URL, then the server-provided URL, then
     * the sandbox default in sandbox mode. In production with neither source set, it returns an
     * empty string.
     */
    public String getCapContentViewUrl() {
        String url = "";

        try {

            // configured url takes priority over the fetched url
            url = getConfig().getContentViewUrl();

            if (TextUtils.isEmpty(url)) {
                url = getServiceStatus().getContentViewUrl();

                if (TextUtils.isEmpty(url) && getInstance().getConfig().isSandbox()) {
                    url = CapConfig.sCapContentSandboxUrl;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return url;
    }

    public String generateTxid() {
        // Each call returns a new random UUID string.
        return UUID.randomUUID().toString();
    }

    public Map<String, CapQuestAction> getQuestActionData() {
        return mQuestActionData;
    }
    public void setQuestActionData(Map<String, CapQuestAction> questActionData) {
        // Stores the given map itself, so later changes by the caller show up in the live quest
        // data.
        this.mQuestActionData = questActionData;
    }

    public String getUserId() {
        return mUserId;
    }
    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    public boolean isAvailableService() {
        // Reflects the service state from the latest successful server-time response.
        return getServiceStatus().isAvailableService();
    }

    public String getEnvironment() {
        // Returns "unknown" before initialization. After that it returns "sandbox" or "production"
        // according to the config.
        if (!isInitialized()) {
            return "unknown";
        }

        String env = "sandbox";
        try {
            if (!getInstance().getConfig().isSandbox()) {
                env = "production";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return env;
    }
    /**
     * set/get end
     */

}
