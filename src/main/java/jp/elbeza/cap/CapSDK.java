package jp.elbeza.cap;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import jp.elbeza.cap.internal.CapClient;
import jp.elbeza.cap.internal.CapDevice;
import jp.elbeza.cap.internal.CapSharedDataStore;
import jp.elbeza.cap.internal.misc.CapLogUtil;
import jp.elbeza.cap.internal.network.CapRequestQueue;

/**
 * Entry point of the CapSDK public interface.<br />
 */
public class CapSDK
{
    /**
     * Default content id
     */
    public static final String DEFAULT_CONTENT_ID = "ELBEZA_APP_WALL";

    /**
     * Action type for daily quests.
     */
    public static final String QUEST_ACTION_TYPE_DAILY = "D";

    /**
     * Action type for tasks.
     */
    public static final String QUEST_ACTION_TYPE_TASK = "T";

    /**
     * Response code when Content view was dismissed successfully.
     */
    public static final int CONTENTVIEW_RESPONSECODE_SUCCESS = 0;

    /**
     * Response code when Content view was cancelled.
     */
    public static final int CONTENTVIEW_RESPONSECODE_CANCELLED = -3;

    /**
     * Response code when loading the Content view failed.
     */
    public static final int CONTENTVIEW_RESPONSECODE_LOADFAIL = -2;

    /**
     * Response code when opening the Content view failed.
     */
    public static final int CONTENTVIEW_RESPONSECODE_INITFAIL = -1;

    /**
     * Status code when a link was opened.
     */
    public static final int CONTENTVIEW_STATUSCODE_LINKOPENED = 1;

    /**
     * Checks whether the default content view can be opened.
     *
     * @return true when it can be opened, otherwise false.
     */
    public static boolean canOpenContentView()
    {
        // An empty id resolves to DEFAULT_CONTENT_ID in the overload.
        return CapSDK.canOpenContentView("");
    }

    /**
     * Checks whether a content view can be opened.
     *
     * @param contentId Content ID to check.
     * @return true when it can be opened, otherwise false.
     */
    public static boolean canOpenContentView(String contentId)
    {
        CapLogUtil.debugLog("CapSDK.canOpenContentView called with contentId:" + contentId);
        boolean available = false;
        try
        {
            // Throwing jumps to the catch, so available stays false. Any exception from the client
            // or device also yields false.
            if (!CapClient.getInstance().isInitialized())
            {
                CapLogUtil.debugLog("CapSDK.canOpenContentView called but init check error!");
                throw new Exception();
            }
            else if (!CapClient.getInstance().isAvailableService())
            {
                CapLogUtil.debugLog("CapSDK.canOpenContentView called but sevice not available!");
                throw new Exception();
            }
            else if (TextUtils.isEmpty(CapDevice.getInstance().getDeviceUniqueId()) 
                    && TextUtils.isEmpty(CapDevice.getInstance().getFingerprintId()))
            {
                CapLogUtil.debugLog("CapSDK.canOpenContentView called but uuid and fprint both are null error.");
                throw new Exception();
            }

            // A null or empty content id falls back to DEFAULT_CONTENT_ID.
            String targetId = TextUtils.isEmpty(contentId) ? DEFAULT_CONTENT_ID : contentId;
            available = CapClient.getInstance().canOpenContentView(targetId);
        }
        catch (Exception err)
        {
        }
        finally
        {
            // This runs on every path, so the final result is always logged.
            CapLogUtil.debugLog("CapSDK.canOpenContentView called returned with contentId:" + contentId
                    + " and returned " + available);
        }
        return available;
    }

    /**
     * Dismisses Content view if exists.
     */
    public static void dismissContentView()
    {
        // With null, the activity stored by setActivity or an earlier call is used.
        CapSDK.dismissContentView(null);
    }

    /**
     * Dismisses Content view if exists.
     *
     * @param activity Activity that called this method
     */
    public static void dismissContentView(Activity activity)
    {
        CapLogUtil.debugLog("CapSDK.dismissContentView called with activity :" + activity);
        try
        {
            if (!CapClient.getInstance().isInitialized())
            {
                CapLogUtil.debugLog("CapSDK.dismissContentView called but init check error!");
                throw new Exception();
            }
            else if (!CapClient.getInstance().isAvailableService())
            {
                CapLogUtil.debugLog("CapSDK.dismissContentView called but sevice not available!");
                throw new Exception();
            }
            else if (activity == null && CapClient.getInstance().getActivity() == null)
            {
                CapLogUtil.debugLog("CapSDK.dismissContentView called but activity is null");
                throw new Exception();
            }

            // A given activity replaces the stored one, so later calls made without an activity
            // use it.
            if (activity != null)
            {
                CapClient.getInstance().setActivity(activity);
            }

            // This always acts on the stored activity, which is now either the one passed in or
            // the earlier one.
            CapClient.getInstance().dismissContentView(CapClient.getInstance().getActivity());
        }
        catch (Exception err)
        {
        }
    }

    /**
     * Initializes CapSDK.<br />
     *
     * @param activity Activity that called this method
     * @param config CapSDK configuration object
     */
    public static void initialize(Activity activity, CapConfig config)
    {
        CapSDK.initialize(activity, config, null);
    }

    /**
     * Initializes CapSDK.<br />
     *
     * @param appId Application ID
     */
    public static void initialize(String appId)
    {
        CapSDK.initialize(appId, null);
    }

    /**
     * Initializes CapSDK.<br />
     *
     * @param activity Activity that called this method
     * @param config CapSDK configuration instance
     * @param listener CapSDKListener instance
     */
    public static void initialize(final Activity activity, final CapConfig config, final CapSDKListener listener)
    {
        CapLogUtil.infoLog("CapSDK for Android version 1.1.0(1010), aes security patched.");
        // config is dereferenced before the try, so it must not be null.
        CapLogUtil.debugLog("CapSDK.initialize called with appid: " + config.getAppid() 
                + ", debug:" + config.isDebug() + ", sandbox:" + config.isSandbox());
        try
        {
            // A repeated call is reported to the listener as a failure, not silently ignored.
            if (CapClient.getInstance().isInitialized())
            {
                CapLogUtil.debugLog("CapSDK.initialize called but init check error!");
                throw new Exception();
            }

            // Client initialization waits until advertising id loading completes and runs whether
            // or not it succeeded. So isInitialized() can still be false right after this method
            // returns.
            CapDevice.getInstance().loadAdvertisingId(
                    activity == null ? CapClient.getInstance().getActivity() : activity, 
                    new CapDevice.LoadAdvertisingIdListenser()
            {
                @Override
                public void onComplete(boolean success)
                {
                    try
                    {
                        // This receives the original activity argument, which may be null, not the
                        // fallback used for loading the advertising id. A failure here is reported
                        // to the listener.
                        CapClient.getInstance().initialize(activity, config, listener);
                    }
                    catch (Exception ex)
                    {
                        if (listener != null)
                        {
                            listener.onInitialized(false);
                        }
                    }
                }
            });
        }
        catch (Exception err)
        {
            if (listener != null)
            {
                listener.onInitialized(false);
            }

            try
            {
                // The native callback fires only for a C++ module config. If no config is stored
                // yet, the exception is caught and printed here.
                if (CapClient.getInstance().getConfig().isCppModule())
                {
                    CapSDK.nativeInitializeOnIntialized(false);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Initializes CapSDK.<br />
     *
     * @param appId Application ID
     * @param listener CapSDKListener instance
     */
    public static void initialize(String appId, CapSDKListener listener)
    {
        // A config built from the app id alone; the activity is taken from the client when loading
        // the advertising id.
        CapConfig config = CapConfig.build(appId);
        CapSDK.initialize(null, config, listener);
    }

    /**
     * Checks whether device supports tracking advertisement ID.
     *
     * @return true when tracking available, otherwise false.
     */
    public static boolean isAdSupportEnabled()
    {
        boolean supportedAds = false;
        try
        {
            // Limited ad tracking means ads are not supported. Any failure leaves the result
            // false.
            supportedAds = !CapDevice.getInstance().isLimitedAdvertisingTracking();
            CapLogUtil.debugLog("CapSDK.isAdSupportEnabled callend and supportedAds:" + supportedAds);
        }
        catch (Exception err)
        {
        }
        return supportedAds;
    }

    /**
     * Checks whether CapSDK has already initialized.
     *
     * @return true when has already initialized, otherwise false.
     */
    public static boolean isInitialized()
    {
        try
        {
            // Any exception while checking counts as not initialized.
            return CapClient.getInstance().isInitialized();
        }
        catch (Exception err)
        {
            return false;
        }
    }

    /**
     * Blind method to load shared library
     */
    public static void loadSharedLibrary()
    {
        try
        {
            // A missing library is ignored here; the failure only appears when a native method is
            // later called.
            System.loadLibrary("capsdk");
        }
        catch (UnsatisfiedLinkError e)
        {
        }
    }

    /**
     * Loads the web fingerprint ID.
     */
    public static void loadWebFingerPrintId()
    {
        CapSDK.loadWebFingerPrintId(null);
    }

    /**
     * Loads the web fingerprint ID.
     *
     * @param activity Activity that called this method
     */
    public static void loadWebFingerPrintId(Activity activity)
    {
        CapLogUtil.debugLog("CapSDK.loadFingerprintId called");
        try
        {
            if (activity == null && CapClient.getInstance().getActivity() == null)
            {
                CapLogUtil.debugLog("CapSDK.loadWebFingerPrintId called but activity is null");
                throw new Exception();
            }
            else if (!TextUtils.isEmpty(CapDevice.getInstance().getFingerprintId()))
            {
                CapLogUtil.debugLog("CapSDK.loadWebFingerPrintId called and found saved fingerprint: " + CapDevice.getInstance().getFingerprintId());
                throw new Exception();
            }

            CapClient.getInstance().loadWebFingerPrintId(activity);
        }
        catch (Exception err)
        {
        }
    }

    /**
     * These native methods bind by JNI name to this package, class and method name, so renaming
     * any of them breaks the link. Calling them before the capsdk library is loaded throws
     * UnsatisfiedLinkError.
     */
    public static native void nativeContentViewOnContentDismissed(String contentId, int responseCode);
    public static native void nativeContentViewOnContentStatusChanged(String contentId, int statusCode);
    public static native void nativeInitializeOnIntialized(boolean inited);
    public static native void nativeInitializeOnLogged(String userId);
    public static native void nativeSetActivity(Context activity);

    /**
     * Call this method when application enters background state.
     */
    public static void onApplicationDidEnterBackground()
    {
        CapLogUtil.debugLog("CapSDK.onApplicationDidEnterBackground called");
        try
        {
            CapClient.getInstance().onApplicationDidEnterBackground();
        }
        catch (Exception err)
        {
        }
    }

    public static void onApplicationWillEnterForeground()
    {
        CapLogUtil.debugLog("CapSDK.onApplicationWillEnterForeground called");
        try
        {
            CapClient.getInstance().onApplicationWillEnterForeground();
        }
        catch (Exception err)
        {
        }
    }

    public static void performAction(String action, String actionType)
    {
        // Amount defaults to 1.
        CapSDK.performAction(action, actionType, 1);
    }

    /**
     * Execute the quest action borned from user activity.
     *
     * @param action Action string to start quest execution.
     * @param actionType Action type of this action.
     * @param amount Amount of this action.
     */
    public static void performAction(String action, String actionType, int amount)
    {
        CapLogUtil.debugLog("CapSDK.performAction called with action:" + action + ", actionType:" + actionType);
        try
        {
            // Quest actions need a non-empty user id but do not check isInitialized.
            if (TextUtils.isEmpty(CapClient.getInstance().getUserId()))
            {
                CapLogUtil.debugLog("CapSDK.performAction called but init check error! (userid is null)");
                throw new Exception();
            }
            else if (!CapClient.getInstance().isAvailableService())
            {
                CapLogUtil.debugLog("CapSDK.performAction called but sevice not available!");
                throw new Exception();
            }

            // The trailing empty string is passed as is to the client.
            CapClient.getInstance().checkAndDoQuestAction(action, actionType, amount, "");
        }
        catch (Exception err)
        {
        }
    }

    /**
     * Sends the UUID of the user and device.
     */
    public static void sendUserAndDeviceInfo()
    {
        CapLogUtil.debugLog("CapSDK.sendUserAndDeviceInfo called");
        try
        {
            // Both initialization and a non-empty user id are required before the UUID is sent.
            if (!CapClient.getInstance().isInitialized() || TextUtils.isEmpty(CapClient.getInstance().getUserId()))
            {
                CapLogUtil.debugLog("CapSDK.sendUserAndDeviceInfo called but init check error!");
                throw new Exception();
            }
            else if (!CapClient.getInstance().isAvailableService())
            {
                CapLogUtil.debugLog("CapSDK.sendUserAndDeviceInfo called but sevice not available!");
                throw new Exception();
            }

            CapClient.getInstance().sendUUID();
        }
        catch (Exception err)
        {
        }
    }

    /**
     * Set activity of currently running Activity.
     *
     * @param activity Activity that called this method
     */
    public static void setActivity(Activity activity)
    {
        CapSDK.setActivity(activity, false);
    }

    /**
     * Set activity of currently running Activity.
     *
     * @param activity Activity that called this method
     * @param keepObject true to also pass the activity to the native module, false otherwise
     */
    public static void setActivity(final Activity activity, boolean keepObject)
    {
        CapLogUtil.debugLog("CapSDK.setActivity called");
        try
        {
            // The activity is stored even when keepObject is false. With keepObject true a null
            // activity throws here and is swallowed, so the native side is not updated.
            CapClient.getInstance().setActivity(activity);
            if (keepObject)
            {
                // The native hand-off is posted to the UI thread of that activity.
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        CapSDK.nativeSetActivity(activity);
                    }
                });
            }
        }
        catch (Exception err)
        {
        }
    }

    /**
     * Set assigned user id to use application.
     *
     * @param userId User ID to be applied.
     */
    public static void setUserId(String userId)
    {
        CapLogUtil.debugLog("CapSDK.setUserId called with userId:" + userId);
        try
        {
            // Setting the current id again does nothing; nothing is stored or sent.
            if (CapClient.getInstance().getUserId().equals(userId))
            {
                throw new Exception();
            }
            else if (!TextUtils.isEmpty(CapClient.getInstance().getUserId()))
            {
                // Clear user specific cache before initiate
                // to protect data from changed user id on app side.
                CapSharedDataStore.clearUserCaches();
                CapClient.getInstance().setQuestActionData(CapSharedDataStore.loadQuestActionData());
                CapRequestQueue.getInstance().removeAllWaitingQueue();
            }

            // The id is stored even when the SDK is not initialized, the service is unavailable or
            // the id is empty. Only the sendUUID call below is skipped in those cases.
            CapClient.getInstance().setUserId(userId);
            CapSharedDataStore.storeUser(userId);

            if (!CapClient.getInstance().isInitialized() || TextUtils.isEmpty(userId))
            {
                CapLogUtil.debugLog("CapSDK.setUserId called but init check error!");
                throw new Exception();
            }
            else if (!CapClient.getInstance().isAvailableService())
            {
                CapLogUtil.debugLog("CapSDK.setUserId called but sevice not available!");
                throw new Exception();
            }

            CapClient.getInstance().sendUUID();
        }
        catch (Exception err)
        {
        }
    }

    /**
     * Opens Content view without a listener.
     *
     * @param contentId Content ID to open.
     */
    public static void showContentView(String contentId)
    {
        CapSDK.showContentView(contentId, null);
    }

    public static void showContentView(CapSDKContentViewListener listener)
    {
        CapSDK.showContentView(null, DEFAULT_CONTENT_ID, true, listener);
    }

    public static void showContentView(Activity activity, CapSDKContentViewListener listener)
    {
        CapSDK.showContentView(activity, DEFAULT_CONTENT_ID, true, listener);
    }

    /**
     * Opens Content view.
     * To dismiss content view properly, call
     * {@link CapSDK#dismissContentView dismissContentView} when you need to remove it.
     *
     * @param contentId Content ID to open.
     * @param listener CapSDKContentViewListener instance.
     */
    public static void showContentView(String contentId, CapSDKContentViewListener listener)
    {
        CapSDK.showContentView(null, contentId, true, listener);
    }

    /**
     * Opens Content view.
     * To dismiss content view properly, call
     * {@link CapSDK#dismissContentView dismissContentView} when you need to remove it.
     *
     * @param activity Activity that called this method
     * @param contentId Content ID to open.
     * @param enableStartupProgressBar true to show a progress bar while the content view loads.
     * @param listener CapSDKContentViewListener instance.
     */
    public static void showContentView(Activity activity,
            String contentId, boolean enableStartupProgressBar,
            CapSDKContentViewListener listener)
    {
        CapLogUtil.debugLog("CapSDK.showContentView called with contentId: " + contentId
                + ", activity :" + activity);
        try
        {
            if (!CapClient.getInstance().isInitialized())
            {
                CapLogUtil.debugLog("CapSDK.showContentView called but init check error!");
                throw new Exception();
            }
            else if (!CapClient.getInstance().isAvailableService())
            {
                CapLogUtil.debugLog("CapSDK.showContentView called but sevice not available!");
                throw new Exception();
            }

            // Same default mapping as canOpenContentView.
            String targetId = TextUtils.isEmpty(contentId) ? DEFAULT_CONTENT_ID : contentId;
            // Content availability is checked before the activity, so an unavailable content id
            // fails even when an activity is given.
            if (!CapClient.getInstance().canOpenContentView(targetId))
            {
                CapLogUtil.debugLog("CapSDK.showContentView called but non-available content");
                throw new Exception();
            }
            else if (activity == null && CapClient.getInstance().getActivity() == null)
            {
                CapLogUtil.debugLog("CapSDK.showContentView called but activity is null");
                throw new Exception();
            }

            if (activity != null)
            {
                CapClient.getInstance().setActivity(activity);
            }

            CapClient.getInstance().showContentView(CapClient.getInstance()
                    .getActivity(), targetId, enableStartupProgressBar, listener);
        }
        catch (Exception err)
        {
            // Every guard failure above reaches the listener as a dismissal with
            // CONTENTVIEW_RESPONSECODE_INITFAIL. It reports the contentId as passed, which may be
            // null or empty, not the resolved targetId.
            if (listener != null)
            {
                listener.onContentViewDismissed(contentId, CapSDK.CONTENTVIEW_RESPONSECODE_INITFAIL);
            }
        }
    }
}
