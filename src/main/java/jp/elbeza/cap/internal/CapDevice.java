/*
 * Keeps per-process device identity and install-tracking state in a lazily created singleton: the
 * advertising id (also served as the device unique id), the fingerprint id, the limited-tracking
 * flag and the id of an install request in flight. loadAdvertisingId fills the id on a new
 * background thread by reflection on AdvertisingIdClient, blanks it under limited tracking, and
 * persists changes through CapSharedDataStore. Install status is read lazily from
 * CapSharedDataStore and written there with the server-synced time. CapClientConnector reads the
 * ids from here for its requests.
 */
package jp.elbeza.cap.internal;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.lang.reflect.Method;

import jp.elbeza.cap.internal.misc.CapLogUtil;

public class CapDevice {

    public interface LoadAdvertisingIdListenser {
        public void onComplete(boolean isSuccess);
    }

    private static CapDevice sInstance;

    /**
     * This caches only a true result; once the store reports an install, it is not read again for
     * this instance.
     */
    private boolean mIsInstalled = false;
    /**
     * -1 means no install request is pending; any value of 0 or more counts as in progress.
     */
    private long mInstallEventTrackingRequestId = -1;
    private String fingerprintId = "";
    private boolean mLimitedAdvertisingTracking = false;

    /**
     * This stays empty until loadAdvertisingId succeeds, and is empty again whenever limited
     * tracking is on.
     */
    private String mAdvertisingId = "";

    public static synchronized CapDevice getInstance() {
        if (sInstance == null) {
            sInstance = new CapDevice();
        }
        return sInstance;
    }

    private CapDevice setIsLimitedAdvertisingTracking(boolean isLimited) {
        mLimitedAdvertisingTracking = isLimited;
        return this;
    }

    public void clearInstallEventTrackingRequestId() {
        setInstallEventTrackingRequestId(-1);
    }

    public String getAdvertisingId() {
        return mAdvertisingId;
    }

    /**
     * The unique id is the advertising id, so it is empty before loading and under limited
     * tracking.
     */
    public String getDeviceUniqueId() {
        return getAdvertisingId();
    }

    public String getFingerprintId() {
        return fingerprintId;
    }

    public long getInstallEventTrackingRequestId() {
        return mInstallEventTrackingRequestId;
    }

    public String getLanguage() {
        // Falls back to "en" when the configured language is empty or null, or when reading the
        // config throws.
        String lang = "en";
        try {
            if (!TextUtils.isEmpty(CapClient.getInstance().getConfig().getLang())) {
                lang = CapClient.getInstance().getConfig().getLang();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lang;
    }

    public boolean isInstallEventTracked() {
        if (!mIsInstalled) {
            // A stored value above zero counts as installed; setInstallEventTracked stores the
            // server time there.
            mIsInstalled = CapSharedDataStore.loadInstalled() > 0;
        }
        return mIsInstalled;
    }

    public boolean isInstallEventTrackingInprogress() {
        return (mInstallEventTrackingRequestId >= 0);
    }

    public boolean isLimitedAdvertisingTracking() {
        return mLimitedAdvertisingTracking;
    }

    public void loadAdvertisingId(final Context context, final LoadAdvertisingIdListenser listener) {
        // Each call starts a new thread, and the listener runs on that thread. It reports true
        // only after the flag and id are stored; any reflection failure, such as a missing Play
        // services class, reports false.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                boolean isLimitedAdTrackingEnabled = false;
                String advertisingId = "";
                try {
                    Method advertisingInfoMethod = AdvertisingIdClient.class.getMethod("getAdvertisingIdInfo", Context.class);

                    if (advertisingInfoMethod == null)
                        throw new NullPointerException();

                    // getAdvertisingIdInfo is static, so Method.invoke ignores the receiver
                    // argument and only uses the context.
                    Object advertisingInfo = advertisingInfoMethod.invoke(advertisingInfoMethod, context);

                    if (advertisingInfo == null)
                        throw new NullPointerException();

                    Method getId = advertisingInfo.getClass().getMethod("getId");
                    Method getIsLat = advertisingInfo.getClass().getMethod("isLimitAdTrackingEnabled");

                    if (getId == null || getIsLat == null)
                        throw new NullPointerException();

                    advertisingId = (String) getId.invoke(advertisingInfo);
                    isLimitedAdTrackingEnabled = (boolean) getIsLat.invoke(advertisingInfo);

                    CapDevice.getInstance().setIsLimitedAdvertisingTracking(isLimitedAdTrackingEnabled);
                    // Under limited tracking the id is replaced with an empty string before it is
                    // stored in memory and in the store.
                    if (isLimitedAdTrackingEnabled) {
                        advertisingId = "";
                    }
                    CapDevice.getInstance().setAdvertisingId(advertisingId);
                    // The store is written only when the id differs from the saved UUID.
                    if (!CapSharedDataStore.loadUUID().equals(advertisingId)) {
                        CapSharedDataStore.storeUUID(advertisingId);
                    }

                    if (listener != null) {
                        listener.onComplete(true);
                    }
                } catch (final Exception e) {
                    if (listener != null) {
                        listener.onComplete(false);
                    }
                } finally {
                    // The log runs in finally, so it records the id and flag whatever the outcome.
                    CapLogUtil.debugLog("CapDeviceUtil.loadAdvertisingId called and result advertisingId: " + advertisingId + " isLAT :" + isLimitedAdTrackingEnabled);
                }
            }
        });
        thread.start();
    }

    public CapDevice setAdvertisingId(final String advertisingId) {
        mAdvertisingId = advertisingId;
        return this;
    }

    public CapDevice setFingerprintId(final String id) {
        fingerprintId = id;
        // Setting the fingerprint also persists it, so memory and the store stay in step.
        CapSharedDataStore.storeFingerprintId(id);
        return this;
    }

    public void setInstallEventTracked() {
        try {
            // Only the store is written here; mIsInstalled picks it up on the next
            // isInstallEventTracked call.
            CapSharedDataStore.storeInstalled(CapServerTime.getInstance().getServerTimeMsec());
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public void setInstallEventTrackingRequestId(final long installEventTrackingRequestId) {
        mInstallEventTrackingRequestId = installEventTrackingRequestId;
    }
}
