package jp.elbeza.cap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import jp.elbeza.cap.internal.CapClient;
import jp.elbeza.cap.internal.CapDevice;
import jp.elbeza.cap.internal.CapServerTime;
import jp.elbeza.cap.internal.network.CapRequestQueue;
import jp.elbeza.cap.internal.network.CapRequestScheduledExecutor;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import stubs.CapServerStandIn;

/**
 * What the tests and the host example share: the app's config against the stand-in server, a
 * listener that records its calls, waiting while the main looper runs, and a new start of the app.
 * The SDK tests extend it for a fresh SDK, stand-in server and activity each.
 */
public abstract class SdkHarness {

    public static final String APP_ID = "12";
    public static final String SECURE_KEY = "0123456789abcdef";

    protected CapServerStandIn server;
    protected Activity activity;
    protected CapConfig config;
    protected Recorder recorder;

    @Before
    public void startApp() throws Exception {
        forget();
        server = CapServerStandIn.start(SECURE_KEY);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        config = config(server);
        recorder = new Recorder();
    }

    @After
    public void stopApp() {
        waitForRequests();
        server.stop();
    }

    /**
     * Records every call of the SDK's listeners.
     */
    public static class Recorder implements CapSDKListener, CapSDKContentViewListener {
        public final List<Boolean> initialized = new CopyOnWriteArrayList<Boolean>();
        public final List<String> logs = new CopyOnWriteArrayList<String>();
        public final List<String> contentViewCalls = new CopyOnWriteArrayList<String>();

        @Override
        public void onInitialized(boolean result) {
            initialized.add(result);
        }

        @Override
        public void onLogged(String log) {
            logs.add(log);
        }

        @Override
        public void onContentViewDismissed(String contentId, int responseCode) {
            contentViewCalls.add("dismissed " + contentId + " " + responseCode);
        }

        @Override
        public void onContentViewStatusChanged(String contentId, int statusCode) {
            contentViewCalls.add("status " + contentId + " " + statusCode);
        }
    }

    /**
     * Points the hosts at the stand-in, sets the secure key and builds the app's config with debug on.
     */
    public static CapConfig config(CapServerStandIn server) {
        CapConfig.sCapServerProductionHost = server.host();
        CapConfig.sCapServerSandboxHost = server.host();
        CapConfig.sCapSecureKey = SECURE_KEY;
        return CapConfig.build(APP_ID).setDebug(true);
    }

    /**
     * Calls setActivity and initialize, as the app does, and waits for the listener's answer.
     */
    public static boolean initialize(Activity activity, CapConfig config, Recorder recorder) {
        final int before = recorder.initialized.size();
        CapSDK.setActivity(activity);
        CapSDK.initialize(activity, config, recorder);
        waitUntil(() -> recorder.initialized.size() > before);
        waitForRequests();
        return recorder.initialized.get(before);
    }

    /**
     * Runs the main looper until the condition holds; background threads run meanwhile.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until no queued request runs and the request scheduler has stopped.
     */
    public static void waitForRequests() {
        waitUntil(() -> !CapRequestQueue.getInstance().isActiveRunning() && !CapRequestScheduledExecutor.getInstance().isRunning());
    }

    /**
     * Lets the requests under way finish, then starts the app anew.
     */
    public static void newStart() throws Exception {
        waitForRequests();
        forget();
    }

    /**
     * Forgets what the SDK holds in memory, as a new start of the app does; stored data stays.
     */
    public static void forget() throws Exception {
        set(CapClient.class, "sInstance", null);
        set(CapClient.class, "sLastForegroundCalledTimeMSec", 0L);
        set(CapClient.class, "sLastBackgroundCalledTimeMSec", 0L);
        set(CapDevice.class, "sInstance", null);
        set(CapServerTime.class, "sInstance", null);
        set(CapRequestQueue.class, "sInstance", null);
        set(CapRequestScheduledExecutor.class, "sInstance", null);
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
