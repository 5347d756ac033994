/*
 * Tests that SDK events reach the native module, whose test build prints each native call to
 * standard output. Before each test, the module is enabled in the config and System.out is
 * redirected to an in-memory buffer before loadSharedLibrary runs; after each test, standard
 * output is restored. The tests match the expected printed line, polling with waitUntil because
 * the calls come through background threads and the main looper.
 */
package jp.elbeza.cap;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import jp.elbeza.cap.internal.CapClient;
import jp.elbeza.cap.internal.CapDefineKeys;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The game's C++ module is the stand-in stubs/capsdk, which prints each native call.
 */
@RunWith(RobolectricTestRunner.class)
public class CppModuleTest extends SdkHarness {

    /**
     * Collects everything printed while the test runs; the PrintStream auto-flushes, so the text
     * is readable at once.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Before
    public void loadModule() {
        config.setCppModule(true);
        stdout = System.out;
        System.setOut(new PrintStream(printed, true));
        CapSDK.loadSharedLibrary();
    }

    @After
    public void restoreStdout() {
        System.setOut(stdout);
    }

    @Test
    public void theLoadedModuleGetsTheActivity() {
        CapSDK.setActivity(activity, true);
        waitUntil(() -> printed().contains("capsdk: nativeSetActivity(" + activity + ")"));
    }

    @Test
    public void initializeAndItsLogsReachTheModule() throws Exception {
        SdkHarness.initialize(activity, config, recorder);
        // The module receives the initialize result, and the log line carries the environment tag.
        waitUntil(() -> printed().contains("capsdk: nativeInitializeOnIntialized(true)"));
        assertTrue(printed().contains("capsdk: nativeInitializeOnLogged([production] CapClient.checkAndSendInstalled called.)"));
        CapSDK.initialize(activity, config, recorder);
        // A second initialize on an initialized SDK reports false to the module.
        assertTrue(printed().contains("capsdk: nativeInitializeOnIntialized(false)"));

        SdkHarness.newStart();
        printed.reset();
        // The next request to that path gets an HTTP error, so this initialize reports false.
        server.failHttp(CapSDKTest.SERVERTIME, 1);
        SdkHarness.initialize(activity, config, recorder);
        waitUntil(() -> printed().contains("capsdk: nativeInitializeOnIntialized(false)"));
    }

    @Test
    public void contentViewLinksAndClosesReachTheModule() {
        SdkHarness.initialize(activity, config, recorder);
        CapSDK.loadWebFingerPrintId(activity);
        waitUntil(() -> CapClient.getInstance().getFingerPrintView() != null);
        WebView fingerprint = CapClient.getInstance().getFingerPrintView().getWebView();
        shadowOf(fingerprint).getWebViewClient().shouldOverrideUrlLoading(fingerprint, CapDefineKeys.CAP_URLCHEME + "func/fingerprint?fpid=fp-1");

        CapSDK.showContentView(recorder);
        waitUntil(() -> CapClient.getInstance().getContentView() != null);
        WebView page = CapClient.getInstance().getContentView().getWebView();
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://play.google.com/store/apps/details?id=game");
        // The default content id is printed by its value, and opening a store link reports status
        // 1.
        waitUntil(() -> printed().contains("capsdk: nativeContentViewOnContentStatusChanged(ELBEZA_APP_WALL, 1)"));

        CapSDK.showContentView(recorder);
        waitUntil(() -> CapClient.getInstance().getContentView() != null);
        page = CapClient.getInstance().getContentView().getWebView();
        // Clearing the buffer means only output from the close can match.
        printed.reset();
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, CapDefineKeys.CAP_URLCHEME + "close");
        waitUntil(() -> printed().contains("capsdk: nativeContentViewOnContentDismissed(ELBEZA_APP_WALL, 0)"));
    }

    private String printed() {
        return printed.toString();
    }
}
