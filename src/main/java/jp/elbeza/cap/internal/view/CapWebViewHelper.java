package jp.elbeza.cap.internal.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.elbeza.cap.internal.CapClient;
import jp.elbeza.cap.internal.CapClientConnector;
import jp.elbeza.cap.internal.CapDefineKeys;
import jp.elbeza.cap.internal.CapDefineKeys.ProtocolKey;
import jp.elbeza.cap.internal.CapDevice;
import jp.elbeza.cap.internal.misc.CapJsonUtil;
import jp.elbeza.cap.internal.misc.CapLogUtil;

/**
 * The content page's side of the SDK: the values handed to the page, and the CAP_URLCHEME calls
 * that the page makes by navigating.
 */
public class CapWebViewHelper {

    /**
     * capsdk://func/fingerprint?fpid=... hands the fingerprint back.
     */
    private static final String FUNC_FINGERPRINT = CapDefineKeys.CAP_URLCHEME + "func/fingerprint";

    /**
     * capsdk://func/webrpc?reqid=...&path=...&params={json}&options={json} sends a request to the
     * CAP server; the answer comes back through the page's onWebRpcResponse(reqid, json).
     */
    private static final String FUNC_WEBRPC = CapDefineKeys.CAP_URLCHEME + "func/webrpc";

    /**
     * The query that tells the page which app, user and device it serves, begun with "?" or "&" as
     * the url needs.
     */
    public static String getDefaultUrlSuffix(Activity activity, int appid, String url) {
        Map<String, Object> values = generateWebInitValue(activity);
        values.put(ProtocolKey.APPID, appid);
        StringBuilder builder = new StringBuilder();
        try {
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                builder.append(builder.length() == 0 ? (url.contains("?") ? "&" : "?") : "&");
                builder.append(entry.getKey()).append("=").append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    /**
     * The values handed to the page's onSetInitValue.
     */
    public static Map<String, Object> generateWebInitValue(Context context) {
        CapClient client = CapClient.getInstance();
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        values.put(ProtocolKey.APPID, client.getConfig().getAppid());
        values.put(ProtocolKey.USER, client.getUserId());
        values.put(ProtocolKey.UUID, CapDevice.getInstance().getDeviceUniqueId());
        values.put(ProtocolKey.FPRINT, CapDevice.getInstance().getFingerprintId());
        values.put(ProtocolKey.LANG, CapDevice.getInstance().getLanguage());
        values.put(ProtocolKey.ENV, client.getEnvironment());
        return values;
    }

    /**
     * A page whose script computes a fingerprint from what the browser reports and hands it back
     * through FUNC_FINGERPRINT.
     */
    public static String getFingerPrintGetterHtml() {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><script>\n"
                + "(function() {\n"
                + "  var n = window.navigator || {}, s = window.screen || {};\n"
                + "  var parts = [n.userAgent, n.language, (n.languages || []).join(','), n.platform,\n"
                + "    n.hardwareConcurrency, n.maxTouchPoints, s.width + 'x' + s.height + 'x' + s.colorDepth,\n"
                + "    window.devicePixelRatio, new Date().getTimezoneOffset()];\n"
                + "  try { parts.push(Intl.DateTimeFormat().resolvedOptions().timeZone); } catch (e) {}\n"
                + "  try {\n"
                + "    var c = document.createElement('canvas'), g = c.getContext('2d');\n"
                + "    g.textBaseline = 'top'; g.font = '14px sans-serif'; g.fillStyle = '#f60'; g.fillRect(0, 0, 80, 20);\n"
                + "    g.fillStyle = '#069'; g.fillText('fingerprint', 2, 2); parts.push(c.toDataURL());\n"
                + "  } catch (e) {}\n"
                + "  function fnv(text, seed) {\n"
                + "    var h = seed >>> 0;\n"
                + "    for (var i = 0; i < text.length; i++) { h ^= text.charCodeAt(i); h = Math.imul(h, 0x01000193) >>> 0; }\n"
                + "    return ('0000000' + h.toString(16)).slice(-8);\n"
                + "  }\n"
                + "  var text = parts.join('|');\n"
                + "  location.href = '" + FUNC_FINGERPRINT + "?" + ProtocolKey.FPID + "=' + fnv(text, 0x811c9dc5) + fnv(text, 0x050c5d1f);\n"
                + "})();\n"
                + "</script></body></html>";
    }

    /**
     * Stores the fingerprint that the page hands back and closes the fingerprint view.
     * @return true when the url was the fingerprint call
     */
    public static boolean handleFingerPrintFunctionCall(WebView view, String url) {
        if (!url.startsWith(FUNC_FINGERPRINT)) {
            return false;
        }
        try {
            String fpid = Uri.parse(url).getQueryParameter(ProtocolKey.FPID);
            CapLogUtil.debugLog("CapWebViewHelper.handleFingerPrintFunctionCall called with fpid: " + fpid);
            if (!TextUtils.isEmpty(fpid)) {
                CapDevice.getInstance().setFingerprintId(fpid);
            }
            CapWebViewDialog fingerPrintView = CapClient.getInstance().getFingerPrintView();
            if (fingerPrintView != null) {
                fingerPrintView.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * The page's web RPC: sends the request and hands the answer back to the page by script.
     * @return true when the url was a web RPC call
     */
    public static boolean handleWebFunctionCall(final WebView view, String url) {
        if (!url.startsWith(FUNC_WEBRPC)) {
            return false;
        }
        try {
            Uri uri = Uri.parse(url);
            long reqid = Long.parseLong(uri.getQueryParameter(ProtocolKey.REQID));
            String paramsJson = uri.getQueryParameter(ProtocolKey.PARAMS);
            String optionsJson = uri.getQueryParameter(ProtocolKey.OPTIONS);
            Map<String, Object> params = TextUtils.isEmpty(paramsJson) ? new HashMap<String, Object>() : CapJsonUtil.parse(paramsJson);
            Map<String, Object> options = TextUtils.isEmpty(optionsJson) ? null : CapJsonUtil.parse(optionsJson);
            CapLogUtil.debugLog("CapWebViewHelper.handleWebFunctionCall called with url: " + url);
            CapClientConnector.getInstance().sendSecureRequestAsWebRpc(reqid, uri.getQueryParameter(ProtocolKey.PATH), params, params.keySet(), options,
                    new CapClientConnector.WebRpcResponseListener() {
                        @Override
                        public void onComplete(long requestId, String resultJsonString) {
                            try {
                                String json = URLEncoder.encode(resultJsonString, "UTF-8").replaceAll("\\+", "%20");
                                callJs(view, "onWebRpcResponse", requestId + ",'" + json + "'");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Opens an Android intent: link outside the SDK, as a browser does: only for an app that
     * takes browsable links, and never for a component or selector that the page names.
     * @return true when the link was opened
     */
    public static boolean handleWebViewIntentCallback(WebView view, String url) {
        if (!url.startsWith("intent:")) {
            return false;
        }
        try {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            view.getContext().startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void callOnApplicationWillEnterForeground(WebView webView) {
        callJs(webView, "onApplicationWillEnterForeground", "");
    }

    public static void callOnApplicationDidEnterBackground(WebView webView) {
        callJs(webView, "onApplicationDidEnterBackground", "");
    }

    /**
     * Calls a function of the page, if it has one, on the UI thread.
     */
    private static void callJs(final WebView view, String function, String arguments) {
        final String script = "javascript:if(typeof " + function + " == 'function') { " + function + "(" + arguments + ") }";
        Activity activity = CapClient.getInstance().getActivity();
        if (view == null || activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.evaluateJavascript(script, null);
            }
        });
    }
}
