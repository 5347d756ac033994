/*
 * Drives a host app end to end on one Robolectric activity and prints what comes back instead of
 * asserting it. `unity` runs first: it points `UnityPlayer.currentActivity` at the activity, lays
 * out an overlay through `NativeTextHandler`, reads the resulting views, measures text and renders
 * it to a PNG. `app` then starts a `CapServerStandIn` server and uses the same activity to drive
 * `CapSDK`: initialize, set a user, send actions, simulate the fingerprint page and open and close
 * the content view. It finishes by listing the listener callbacks and every request the server
 * recorded.
 */
package example;

import static com.elbeza.NativeTextHandlerTest.icon;
import static com.elbeza.NativeTextHandlerTest.items;
import static com.elbeza.NativeTextHandlerTest.layout;
import static com.elbeza.NativeTextHandlerTest.pngOf;
import static com.elbeza.NativeTextHandlerTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.elbeza.InlineIconSpan;
import com.elbeza.NativeTextHandler;
import com.unity3d.player.UnityPlayer;

import java.io.FileOutputStream;
import android.text.Spanned;

import jp.elbeza.cap.CapConfig;
import jp.elbeza.cap.CapSDK;
import jp.elbeza.cap.SdkHarness;
import jp.elbeza.cap.internal.CapClient;
import jp.elbeza.cap.internal.CapDefineKeys;
import jp.elbeza.cap.internal.view.CapWebViewDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.CapServerStandIn;

/**
 * The host's part, played here: Unity's player activity and scripts for the text overlay, the
 * app's calls into CapSDK against the stand-in ad server, and the game's C++ module. Run by the
 * README's start command; it prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        unity(activity);
        app(activity);
    }

    private void unity(Activity activity) throws Exception {
        System.out.println("== Unity text overlay");
        UnityPlayer.currentActivity = activity;
        NativeTextHandler.init();
        // The condition is true from the start, so this call only gives `waitUntil`'s own
        // processing a turn before the overlay is updated.
        SdkHarness.waitUntil(() -> true);

        NativeTextHandler.addInlineIconSetting("coin", pngOf(Color.rgb(255, 200, 0)));
        // Four layouts with ids 1 to 4 are sent, but only ids 2 and 3 get text entries. Text 3
        // also carries one inline icon that refers to the "coin" setting registered just above.
        NativeTextHandler.update("[]",
                items(layout(1, 0, 1, 100, 50, 300, 200), layout(2, 1, 0, 130, 70, 200, 60),
                        layout(3, 0, 0, 10, 400, 400, 80), layout(4, 0, 2, 0, 0, 50, 50)),
                items(text(2, "Inside the mask").put("font_size", 32),
                        text(3, "* 100 coins").put("font_size", 32).put("inline_icon_params", new JSONArray().put(icon("coin", 0)))));
        SdkHarness.waitUntil(() -> true);

        ViewGroup content = activity.findViewById(android.R.id.content);
        // Takes the last child of the content frame as the overlay, so this relies on the
        // handler's view being the most recently added one.
        ViewGroup overlay = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        ViewGroup mask = overlay.findViewById(1);
        // Each text id names a container whose first child is the `TextView`, hence
        // `getChildAt(0)` after the lookup.
        TextView inMask = (TextView) ((ViewGroup) overlay.findViewById(2)).getChildAt(0);
        TextView atRoot = (TextView) ((ViewGroup) overlay.findViewById(3)).getChildAt(0);
        System.out.println("overlay " + overlay.getClass().getSimpleName() + " with " + overlay.getChildCount() + " children");
        System.out.println("mask 1 margins " + margins(mask) + ", text 2 in it: \"" + inMask.getText() + "\" at margins " + margins((View) inMask.getParent()));
        // The cast to `Spanned` relies on text 3 carrying inline icon params. The printed count is
        // the number of `InlineIconSpan`s across the whole text.
        Spanned spanned = (Spanned) atRoot.getText();
        System.out.println("text 3 at the root: \"" + atRoot.getText() + "\", inline icons: " + spanned.getSpans(0, spanned.length(), InlineIconSpan.class).length);

        JSONObject params = text(0, "Hello from the plug-in").put("font_size", 32).put("truncate_height", false).put("backgroundColor", Color.WHITE);
        System.out.println("getDisplayWidth " + NativeTextHandler.getDisplayWidth(params.toString()));
        System.out.println("getDisplayHeight " + NativeTextHandler.getDisplayHeight(params.toString(), 200, 100));
        // Renders the same params as PNG bytes at 400 by 200. `FileOutputStream` throws
        // `FileNotFoundException` if the target directory does not exist.
        byte[] image = NativeTextHandler.createViewImage(params.toString(), 400, 200, -1);
        try (FileOutputStream out = new FileOutputStream("target/example-text.png")) {
            out.write(image);
        }
        System.out.println("createViewImage wrote target/example-text.png, " + image.length + " bytes");
    }

    private void app(Activity activity) throws Exception {
        System.out.println("== App and CapSDK, against the stand-in ad server");
        // The server must be stopped even when a step below throws, hence the try/finally.
        CapServerStandIn server = CapServerStandIn.start(SdkHarness.SECURE_KEY);
        try {
            CapSDK.loadSharedLibrary();
            CapConfig config = SdkHarness.config(server).setCppModule(true);
            SdkHarness.Recorder recorder = new SdkHarness.Recorder();
            CapSDK.setActivity(activity, true);
            System.out.println("initialize: " + SdkHarness.initialize(activity, config, recorder));
            CapSDK.setUserId("player-1");
            // The same daily action is performed twice. `CapSDKTest` shows a daily action reaches
            // the server at most once per interval.
            CapSDK.performAction("login", CapSDK.QUEST_ACTION_TYPE_DAILY);
            CapSDK.performAction("login", CapSDK.QUEST_ACTION_TYPE_DAILY);
            // Waits until at least one action request has arrived, then lets any remaining
            // requests finish.
            SdkHarness.waitUntil(() -> !server.received("/cap/rpc/client/action").isEmpty());
            SdkHarness.waitForRequests();

            CapSDK.loadWebFingerPrintId(activity);
            SdkHarness.waitUntil(() -> CapClient.getInstance().getFingerPrintView() != null);
            WebView fingerprintPage = CapClient.getInstance().getFingerPrintView().getWebView();
            // the page's script would navigate here with the fingerprint it computed
            shadowOf(fingerprintPage).getWebViewClient().shouldOverrideUrlLoading(fingerprintPage, CapDefineKeys.CAP_URLCHEME + "func/fingerprint?fpid=example-fingerprint");
            System.out.println("canOpenContentView: " + CapSDK.canOpenContentView());
            CapSDK.showContentView(recorder);
            SdkHarness.waitUntil(() -> CapClient.getInstance().getContentView() != null);
            CapWebViewDialog contentView = CapClient.getInstance().getContentView();
            WebView page = contentView.getWebView();
            System.out.println("content view loaded " + shadowOf(page).getLastLoadedUrl());
            // Finishing the load of the requested URL is what makes the dialog run its script on
            // the page. The last evaluated script is printed two lines down.
            shadowOf(page).getWebViewClient().onPageFinished(page, contentView.mRequestedUrl);
            SdkHarness.waitUntil(() -> true);
            System.out.println("the page got " + shadowOf(page).getLastEvaluatedJavascript());
            // A navigation to the scheme's close path shuts the dialog, and the recorder's content
            // view calls show when that has happened.
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, CapDefineKeys.CAP_URLCHEME + "close");
            SdkHarness.waitUntil(() -> !recorder.contentViewCalls.isEmpty());

            System.out.println("listener onInitialized: " + recorder.initialized);
            System.out.println("listener content view: " + recorder.contentViewCalls);
            // `get(size - 1)` needs at least one logged line; with none it throws
            // `IndexOutOfBoundsException`.
            System.out.println("listener onLogged: " + recorder.logs.size() + " lines, e.g. " + recorder.logs.get(recorder.logs.size() - 1));
            System.out.println("the stand-in received:");
            for (CapServerStandIn.Request request : server.received()) {
                System.out.println("  " + request);
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Formats a view's left and top margins as "(left,top)". The cast throws `ClassCastException`
     * if the view's layout params are not `MarginLayoutParams`.
     */
    private static String margins(View view) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        return "(" + params.leftMargin + "," + params.topMargin + ")";
    }
}
