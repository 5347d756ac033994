/*
 * Tests the SDK's fingerprint page and content view under Robolectric. Each page's navigation is
 * played by calling the dialog's WebViewClient with the URL the page would load. The tests then
 * check what the SDK stores, loads, evaluates as JavaScript and starts as intents, and what
 * reaches the recorder listener. Most tests first run initializeWithFingerprint, because the first
 * test shows that canOpenContentView stays false until a fingerprint id exists. Server answers and
 * dialogs arrive on other threads or through the main looper, so every check polls with waitUntil.
 */
package jp.elbeza.cap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.ServerSocket;
import java.util.Arrays;

import jp.elbeza.cap.internal.CapClient;
import jp.elbeza.cap.internal.CapDefineKeys;
import jp.elbeza.cap.internal.CapDevice;
import jp.elbeza.cap.internal.view.CapWebViewDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.CapServerStandIn;

/**
 * The content page's part is played through the dialog's WebViewClient, since a WebView runs no
 * script here.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentViewTest extends SdkHarness {

    /**
     * The custom scheme that a page navigates to in order to call the SDK; its constant's name is
     * used as it stands.
     */
    static final String SCHEME = CapDefineKeys.CAP_URLCHEME;
    /**
     * The default content id, which the listener reports for each overload that names no content.
     */
    static final String WALL = CapSDK.DEFAULT_CONTENT_ID;

    @Test
    public void theFingerprintPageStoresItsValueOnceAndItSurvivesANewStart() throws Exception {
        SdkHarness.initialize(activity, config, recorder);
        // With the device unique id empty, only a stored fingerprint can make the content view
        // openable.
        assertEquals("", CapDevice.getInstance().getDeviceUniqueId());
        assertFalse("no advertising id and no fingerprint", CapSDK.canOpenContentView());

        CapSDK.loadWebFingerPrintId(activity);
        waitUntil(() -> CapClient.getInstance().getFingerPrintView() != null);
        WebView page = CapClient.getInstance().getFingerPrintView().getWebView();
        // The page is loaded as inline data whose script appends the fingerprint to the scheme
        // URL; the next line plays that navigation with fp-1.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("location.href = '" + SCHEME + "func/fingerprint?fpid='"));
        // True means the SDK consumed the URL; it then stores the id and drops the fingerprint
        // view.
        assertTrue(client(page).shouldOverrideUrlLoading(page, SCHEME + "func/fingerprint?fpid=fp-1"));
        assertNull(CapClient.getInstance().getFingerPrintView());
        assertEquals("fp-1", CapDevice.getInstance().getFingerprintId());
        assertTrue(CapSDK.canOpenContentView());

        // newStart clears only the in-memory singletons, so reading fp-1 again proves the id was
        // kept in storage.
        SdkHarness.newStart();
        SdkHarness.initialize(activity, config, recorder);
        assertEquals("fp-1", CapDevice.getInstance().getFingerprintId());
        assertTrue(CapSDK.canOpenContentView());
        CapSDK.loadWebFingerPrintId(activity);
        // A condition that already holds still idles the main looper once, so a posted load would
        // have run before the null check.
        SdkHarness.waitUntil(() -> true);
        assertNull("not loaded again", CapClient.getInstance().getFingerPrintView());
    }

    @Test
    public void canOpenContentViewNeedsInitNoMaintenanceAndAKnownId() throws Exception {
        assertFalse(CapSDK.canOpenContentView());
        initializeWithFingerprint();
        assertTrue(CapSDK.canOpenContentView(WALL));
        // An unknown content id is refused even on an initialized SDK.
        assertFalse(CapSDK.canOpenContentView("UNKNOWN"));

        SdkHarness.newStart();
        // The servertime answer then carries MAINTENANCE true, so initialize leaves the SDK unable
        // to open the view.
        server.setMaintenance(true);
        SdkHarness.initialize(activity, config, recorder);
        assertFalse(CapSDK.canOpenContentView());
        CapSDK.showContentView(WALL, recorder);
        // Instead of opening, showContentView reports at once through onContentViewDismissed with
        // the init-failure code.
        assertEquals(Arrays.asList("dismissed " + WALL + " " + CapSDK.CONTENTVIEW_RESPONSECODE_INITFAIL), recorder.contentViewCalls);
    }

    @Test
    public void eachShowContentViewOpensThePageThatTheCloseUrlDismisses() throws Exception {
        initializeWithFingerprint();
        // The fifth overload passes an empty content id, and the expected calls show it reported
        // under the default id.
        Runnable[] overloads = {
            () -> CapSDK.showContentView(WALL),
            () -> CapSDK.showContentView(recorder),
            () -> CapSDK.showContentView(activity, recorder),
            () -> CapSDK.showContentView(WALL, recorder),
            () -> CapSDK.showContentView(activity, "", false, recorder),
        };
        for (Runnable overload : overloads) {
            WebView page = open(overload).getWebView();
            // APPID comes from the config, USER and UUID are empty here, and FPRINT is the stored
            // fingerprint.
            assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(server.webUrl() + "?APPID=12&USER=&UUID=&FPRINT=fp-1&LANG=en&ENV=production"));
            assertTrue(client(page).shouldOverrideUrlLoading(page, SCHEME + "close"));
            // Waiting for the dismissal makes the next open return the new dialog rather than the
            // old one.
            waitUntil(() -> CapClient.getInstance().getContentView() == null);
        }
        // Four entries, not five, because the first overload passes no listener; each close
        // reports response code 0.
        assertEquals(Arrays.asList("dismissed " + WALL + " 0", "dismissed " + WALL + " 0", "dismissed " + WALL + " 0", "dismissed " + WALL + " 0"),
                recorder.contentViewCalls);
        assertFalse(CapSDK.canOpenContentView("UNKNOWN"));
        CapSDK.showContentView("UNKNOWN", recorder);
        // Index 4 follows the four dismissals recorded by the loop.
        assertEquals("dismissed UNKNOWN " + CapSDK.CONTENTVIEW_RESPONSECODE_INITFAIL, recorder.contentViewCalls.get(4));
    }

    @Test
    public void theUrlComesFromTheConfigThenTheServerThenTheSandboxSetting() throws Exception {
        initializeWithFingerprint();
        config.setContentViewUrl("https://localhost/page?from=config");
        // The config URL already has a query, so the SDK's parameters follow an ampersand; 35 is
        // the length of that prefix including the ampersand.
        assertEquals("https://localhost/page?from=config&", loadedUrl().substring(0, 35));
        config.setContentViewUrl("");
        // An empty config URL falls back to the WEBURL from the servertime answer.
        assertTrue(loadedUrl().startsWith(server.webUrl() + "?"));

        SdkHarness.newStart();
        server.setWebUrl("");
        // Set before initialize; with the server's URL empty and sandbox on, the sandbox URL is
        // used.
        CapConfig.sCapContentSandboxUrl = "https://localhost/sandbox";
        SdkHarness.initialize(activity, config.setSandbox(true), recorder);
        assertTrue(loadedUrl().startsWith("https://localhost/sandbox?APPID=12"));
    }

    @Test
    public void thePageGetsItsInitValuesAndFailuresReachTheListener() throws Exception {
        initializeWithFingerprint();
        CapSDK.setUserId("kim");
        CapWebViewDialog dialog = open(() -> CapSDK.showContentView(recorder));
        WebView page = dialog.getWebView();
        // Finishing the page makes the SDK evaluate onSetInitValue with request id 0.
        client(page).onPageFinished(page, dialog.mRequestedUrl);
        waitUntil(() -> shadowOf(page).getLastEvaluatedJavascript() != null);
        String script = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(script.contains("onSetInitValue(0,'"));
        // The values are URI-encoded JSON between the opening quote and the closing "')".
        String values = Uri.decode(script.substring(script.indexOf(",'") + 2, script.lastIndexOf("')")));
        // APPID arrives as a number, while USER and FPRINT arrive as strings.
        assertTrue(values, values.contains("\"USER\":\"kim\"") && values.contains("\"FPRINT\":\"fp-1\"") && values.contains("\"APPID\":12"));
        // The page can ask again through the initvalue function, and the answer echoes its reqid
        // 5.
        assertTrue(client(page).shouldOverrideUrlLoading(page, SCHEME + "func/initvalue?reqid=5"));
        waitUntil(() -> shadowOf(page).getLastEvaluatedJavascript().contains("onSetInitValue(5,'"));

        dialog = open(() -> CapSDK.showContentView(recorder));
        // The WebView error code -2 becomes the response code of the dismissal.
        client(dialog.getWebView()).onReceivedError(dialog.getWebView(), -2, "host lookup", dialog.mRequestedUrl);
        dialog = open(() -> CapSDK.showContentView(recorder));
        // The back key dismisses with -3, and dismissContentView dismisses with 0.
        dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        open(() -> CapSDK.showContentView(recorder));
        CapSDK.dismissContentView();
        // The dismissals arrive asynchronously, so the test waits for all three before comparing
        // their order.
        waitUntil(() -> recorder.contentViewCalls.size() == 3);
        assertEquals(Arrays.asList("dismissed " + WALL + " -2", "dismissed " + WALL + " -3", "dismissed " + WALL + " 0"), recorder.contentViewCalls);
    }

    @Test
    public void linksOpenOutsideAndReportStatusOne() throws Exception {
        initializeWithFingerprint();
        // A store link, a page that asks for a new browser, and an intent: URL; each should open
        // outside the dialog.
        String[] links = {
            "https://play.google.com/store/apps/details?id=game",
            "https://localhost/news?openInNewBrowser=true",
            "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;component=com.example.scanner/.Hidden;end",
        };
        for (String link : links) {
            WebView page = open(() -> CapSDK.showContentView(recorder)).getWebView();
            client(page).shouldOverrideUrlLoading(page, link);
            Intent started = shadowOf(activity).getNextStartedActivity();
            // For the intent: URL the started intent carries the package named in it; for the
            // others its data is the link itself.
            assertEquals(link, link.startsWith("intent:") ? "com.example.scanner" : link,
                    link.startsWith("intent:") ? started.getPackage() : started.getDataString());
            // The component named in the intent: URL is not carried into the started intent.
            assertNull("the page names no component", started.getComponent());
            // Opening a link also closes the dialog.
            waitUntil(() -> CapClient.getInstance().getContentView() == null);
        }
        // Each of the three links reports status 1 for the default content.
        assertEquals(3, recorder.contentViewCalls.stream().filter(c -> c.equals("status " + WALL + " 1")).count());

        WebView page = open(() -> CapSDK.showContentView(recorder)).getWebView();
        // A mailto link is consumed and handed to an activity with that URI as its data.
        assertTrue("the page does not load it", client(page).shouldOverrideUrlLoading(page, "mailto:support@localhost"));
        assertEquals(Uri.parse("mailto:support@localhost"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void theWebRpcReachesTheServerAndItsAnswerThePage() throws Exception {
        initializeWithFingerprint();
        CapSDK.setUserId("lee");
        WebView page = open(() -> CapSDK.showContentView(recorder)).getWebView();
        String params = Uri.encode("{\"QUEST\":\"q1\",\"STEP\":2}");
        // A relative path is sent to the server under the /cap prefix, with the page's decoded
        // params.
        assertTrue(client(page).shouldOverrideUrlLoading(page, SCHEME + "func/webrpc?reqid=7&path=/rpc/client/quest&params=" + params));
        waitUntil(() -> !server.received("/cap/rpc/client/quest").isEmpty());
        CapServerStandIn.Request request = server.received("/cap/rpc/client/quest").get(0);
        assertEquals("q1", request.params.get("QUEST"));
        assertEquals("2", request.params.get("STEP"));
        // The SDK adds its own USER to the params the page sent.
        assertEquals("lee", request.params.get("USER"));
        waitUntil(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("onWebRpcResponse(7,'"));
        // The answer returns URI-encoded to onWebRpcResponse with the page's reqid and the
        // request's TXID.
        assertTrue(Uri.decode(shadowOf(page).getLastEvaluatedJavascript()).contains("\"TXID\":\"" + request.params.get("TXID") + "\""));

        int closed;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        client(page).shouldOverrideUrlLoading(page, SCHEME + "func/webrpc?reqid=8&path=" + Uri.encode("http://localhost:" + closed + "/cap/rpc/client/quest"));
        // A failed connection still produces a response for reqid 8, so the page is not left
        // waiting.
        waitUntil(() -> shadowOf(page).getLastEvaluatedJavascript().contains("onWebRpcResponse(8,'"));
    }

    @Test
    public void foregroundAndBackgroundReachTheOpenPage() throws Exception {
        initializeWithFingerprint();
        WebView page = open(() -> CapSDK.showContentView(recorder)).getWebView();
        CapSDK.onApplicationDidEnterBackground();
        // String.valueOf guards against null, since nothing may have been evaluated yet.
        waitUntil(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("onApplicationDidEnterBackground()"));
        CapSDK.onApplicationWillEnterForeground();
        waitUntil(() -> shadowOf(page).getLastEvaluatedJavascript().contains("onApplicationWillEnterForeground()"));
    }

    private void initializeWithFingerprint() {
        SdkHarness.initialize(activity, config, recorder);
        CapSDK.loadWebFingerPrintId(activity);
        waitUntil(() -> CapClient.getInstance().getFingerPrintView() != null);
        WebView page = CapClient.getInstance().getFingerPrintView().getWebView();
        // Plays the fingerprint page's navigation so that fp-1 is stored and the content view can
        // open.
        client(page).shouldOverrideUrlLoading(page, SCHEME + "func/fingerprint?fpid=fp-1");
    }

    /**
     * The dialog is posted through the main looper, so open polls until CapClient holds it.
     */
    private static CapWebViewDialog open(Runnable show) {
        show.run();
        waitUntil(() -> CapClient.getInstance().getContentView() != null);
        return CapClient.getInstance().getContentView();
    }

    private String loadedUrl() {
        WebView page = open(() -> CapSDK.showContentView(recorder)).getWebView();
        String url = shadowOf(page).getLastLoadedUrl();
        // Dismissing and waiting for the close lets the next open wait for a fresh dialog.
        CapSDK.dismissContentView();
        waitUntil(() -> CapClient.getInstance().getContentView() == null);
        return url;
    }

    /**
     * The client the SDK installed on the page, through which the tests play its navigations.
     */
    private static WebViewClient client(WebView page) {
        return shadowOf(page).getWebViewClient();
    }
}
