/*
 * Shows web content for a content id in a transparent dialog that fills the visible window, and
 * reports how it closed through CapClient. The constructor collects init values (skipped for the
 * fingerprint id), makes the context the owner activity when it is an Activity, and builds the
 * WebView and window in initViews. Callers then call loadUrl or loadHtml. NestedWebViewClient
 * shows and hides a progress panel, marks the page loaded and pushes init values into the page,
 * and routes special URLs. mLastResponseCode is reported when dismiss first runs, guarded by
 * mIsDismissed.
 */
package jp.elbeza.cap.internal.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import jp.elbeza.cap.CapSDK;
import jp.elbeza.cap.internal.CapClient;
import jp.elbeza.cap.internal.CapDefineKeys;
import jp.elbeza.cap.internal.misc.CapJsonUtil;
import jp.elbeza.cap.internal.misc.CapLogUtil;

/**
 * Popup画面
 */
public class CapWebViewDialog extends Dialog {

	/**
	 * Used for the progress panel's WindowManager and for starting external activities;
	 * shouldOverrideUrlLoading casts it to Activity for store links.
	 */
	private Context mContext;
	/**
	 * Makes dismiss run its notification only once, since the back key, the close URL, load errors
	 * and initViews failure can all call it.
	 */
	private boolean mIsDismissed = false;

	private WebView mWebView;
	private String mContentId;
    private final boolean mUseWebCache = false;
	/**
	 * Compared with failingUrl in onReceivedError; only loadUrl sets it, so content given to
	 * loadHtml leaves it empty and a load error does not close the dialog.
	 */
	public String mRequestedUrl = "";

	/**
	 * Non-null while the panel is added to the window manager; showLoading skips when it is set,
	 * and hideLoading clears it.
	 */
	private ProgressBar mProgressBar = null;
	private boolean mUseStartupProgressBar = true;

	/**
	 * Set by the first onPageFinished and never reset; until then, the back key cancels the
	 * dialog.
	 */
	private boolean mIsLoaded = false;
	/**
	 * Stays success unless back is pressed before load (cancelled) or the requested URL fails
	 * (load fail).
	 */
	private int mLastResponseCode = CapSDK.CONTENTVIEW_RESPONSECODE_SUCCESS;
	
	/**
	 * Filled once in the constructor and sent into the page on every init-value push; empty for
	 * the fingerprint id.
	 */
	private Map<String,Object> mInitValueInfo = new HashMap<String, Object>();
	/**
	 * Content id that turns off init values and link-opened reports and routes dismissal to
	 * onFingerPrintViewDismissed.
	 */
	public static String FINGERPRINT_CONTENT_ID = "SDKINTERNAL-FINGERPRINT-GETTER";

	public CapWebViewDialog(Context context, String contentId, boolean startupProgressBar) {
		super(context);
		
		mContentId = contentId;
		mUseStartupProgressBar = startupProgressBar;
		if(FINGERPRINT_CONTENT_ID.equals(mContentId) == false){
			mInitValueInfo.clear();
			mInitValueInfo.putAll(CapWebViewHelper.generateWebInitValue(context.getApplicationContext()));
		}
		
		mContext = context;

		// Owner activity matters: showLoading, hideLoading and callJsSetInitValue post through
		// getOwnerActivity().runOnUiThread and do nothing without it, so a non-Activity context
		// gets no panel and no init values.
		if(context instanceof Activity) {
			setOwnerActivity((Activity)context);
		}

		initViews(context);
		
		WebSettings  settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);

		WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		if(windowManager == null) {
			return;
		}
		
		Display display = windowManager.getDefaultDisplay(); 
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
	}
	
	/**
	 * Base URL is null, and mRequestedUrl is left as it was.
	 */
	public void loadHtml(String html){
		mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);	// html直接読み込み
	}
	
	/**
	 * Recorded before loading so onReceivedError can tell the main page failing from a failing
	 * subresource.
	 */
	public void loadUrl(String url){
		mRequestedUrl = url;
		mWebView.loadUrl(url);
	}

	/**
	 * Called after every page finish, always with request id 0.
	 */
	public void loadJS(){
		if(FINGERPRINT_CONTENT_ID.equals(mContentId)) {
			return;
		}

		if(mWebView != null){
			callJsSetInitValue(0);	// 引数はなしにしておく・・
		}
	}

	@Override
	public void onBackPressed() {
		// 終了
		dismiss();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Before the first page finishes, back closes as cancelled; afterwards it walks WebView
		// history, and with no history it falls to super, which reaches onBackPressed and
		// dismisses with the current code.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(mIsLoaded == false) {
				// 失敗状態にして終了
				mLastResponseCode = CapSDK.CONTENTVIEW_RESPONSECODE_CANCELLED;
				dismiss();
				return true;
			}
			if(mWebView.canGoBack()){
				mWebView.goBack();	// 戻る処理を有効化
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	// 解放通知
	@Override
	public void dismiss() {
		// 複数回開放決定いないように
		if(mIsDismissed == true){
			return;
		}
		// Set before notifying, so a dismiss re-entered from a CapClient callback returns at once.
		mIsDismissed = true;

		CapLogUtil.debugLog("CapWebViewDialog.dismiss called.");

		try {
			// 解放通知
			if(FINGERPRINT_CONTENT_ID.equals(mContentId)) {
				CapClient.getInstance().onFingerPrintViewDismissed(mContentId);
			} else {
				// Exceptions from the listener are printed so the window still closes.
				CapClient.getInstance().onContentViewDismissed(mContentId, mLastResponseCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		hideLoading();
		super.dismiss();
	}

	// 完了通知(外部リンク表示）
	public void notifyStatusChangedWithLinkOpened() {
		CapLogUtil.debugLog("CapWebViewDialog.notifyStatusChangedWithLinkOpened called.");

		try {
			// 状態変更通知
			if(FINGERPRINT_CONTENT_ID.equals(mContentId) == false) {
				CapClient.getInstance().onContentViewStatusChanged(mContentId, CapSDK.CONTENTVIEW_STATUSCODE_LINKOPENED);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// This calls super.dismiss() directly, so mIsDismissed stays false here; status 1 is
		// reported first, and the dismissal follows when the dialog fragment tears down.
		super.dismiss();
	}

    // 最初に画面を形成(WebViewクライアント設定）
    private void initViews(Context context){
		try {
			// タイトルバーなし
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			// コンテンツ領域を作成
			LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			// ルート領域のマージンを取る
			layoutParam.setMargins(0, 0, 0, 0);	

			if(getWindow() != null) {
				// 背景を無効化
				WindowManager.LayoutParams lp = getWindow().getAttributes();

				if(lp != null) {
					// No dimming, together with the transparent backgrounds below, lets the
					// activity show through wherever the page is transparent.
					lp.dimAmount = 0f;
					lp.gravity = Gravity.CENTER;
					getWindow().setAttributes(lp);
				}

				Rect activityFrame = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(activityFrame);

				// Sized from the decor view's visible frame at construction time, so a 1080x2000
				// visible frame gives a 1080x2000 window.
				getWindow().setLayout(activityFrame.width(), activityFrame.height());
				
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);

				getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
				getWindow().getDecorView().setPadding(0, 0, 0, 0);
				getWindow().getDecorView().setLayoutParams(layoutParam);
				getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);

				// 一応状態のログ
				CapLogUtil.debugLog("CapWebViewDialog create called. width: " + activityFrame.width() + ", height: " + activityFrame.height());

			}

			// Taps outside do not close it; only back, the close URL, errors or external links do.
			setCanceledOnTouchOutside(false);
			
		    //ルート領域（ここにWebViewが表示される）
			mWebView = new WebView(context);
	        mWebView.setLayoutParams(layoutParam);
	        mWebView.setBackgroundColor(Color.TRANSPARENT);
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                    return super.onJsAlert(view, url, message, result);
                }
            });
			mWebView.setWebViewClient(new NestedWebViewClient());
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            fixNewAndroidAPIforAjax(mWebView);
			setContentView(mWebView, layoutParam);
			
		} catch (Exception e) {
			e.printStackTrace();
			
			// 落ちてそのまま進まないようにさせる。
			dismiss();
		}
	}
	
	public void checkHistoryButton() {
	}

	@TargetApi(16)
    private void fixNewAndroidAPIforAjax(WebView webView) {
        try {
            WebSettings s = webView.getSettings();
            // Together with setAllowFileAccessFromFileURLs(false) in the constructor, file pages
            // cannot read other files or origins.
            s.setAllowUniversalAccessFromFileURLs(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	@TargetApi(19)
	private void fixNewAndroidAPIforEvaluateJs(WebView webView, String js) {
		try {
			// The script's return value is ignored.
			webView.evaluateJavascript(js, new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String s) {

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@TargetApi(19)
	private void fixNewAndroidAPIforJs(WebView webView) {
		try {
			WebView.setWebContentsDebuggingEnabled(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Map to JSON to URL-encoded text, so quotes cannot break the single-quoted JS argument;
	 * URLEncoder turns spaces into "+" and a literal "+" into %2B, so the replace only rewrites
	 * spaces, e.g. {"a":"x y"} becomes %7B%22a%22%3A%22x%20y%22%7D. If encoding fails an empty
	 * string is sent.
	 */
	private void callJsSetInitValue(final long reqId){
        // 初期値取得を行い、コンテンツ表示
        String json = "";
        try {
        	String preStr = CapJsonUtil.stringify(mInitValueInfo);
            json = URLEncoder.encode(preStr, "UTF-8");
            json = json.replaceAll("\\+","%20");					// 空白対策
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

		CapLogUtil.debugLog("CapWebViewDialog callJsSetInitValued json: " + json);
        // The page is called only when it defines onSetInitValue, so pages without it are
        // unaffected.
        final String script = "javascript:if(typeof onSetInitValue == \'function\') { onSetInitValue(" + reqId + ",\'" + json + "\') }";
        if(getOwnerActivity() != null) {
            getOwnerActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fixNewAndroidAPIforEvaluateJs(mWebView, script);
                }
            });
        }
    }

	// Webのヒストリ
	public WebView getWebView() {
		return mWebView;
	}

	/**
	 * Reads the request id from the query parameter named by CapDefineKeys.ProtocolKey.REQID; a
	 * value of 42 yields onSetInitValue(42, ...), and a missing or non-numeric value leaves 0.
	 */
	private void doCallSetInitValue(String url){
		// URIからreqidを取得
		Uri uri = null;
		long reqid = 0;
		try {
			uri = Uri.parse(url);
			if(uri != null){
				String id = uri.getQueryParameter(CapDefineKeys.ProtocolKey.REQID);
				if(id != null){
					reqid = Long.valueOf(id);
				}
			}
		} catch (Exception e) {}
		
		// WebViewがまだ存在するか
		if(mWebView != null){
			// 初期値セットを行う
			callJsSetInitValue(reqid);
		}
	}

	// Loadingを表示
	private void showLoading() {
		// The spinner is added as a separate panel window over the dialog rather than into its
		// layout, posted to the UI thread.
		if(mUseStartupProgressBar == false) {
			return;
		}
		if(getOwnerActivity() != null) {
			getOwnerActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if(mProgressBar != null) {
							return;
						}
						if(getWindow() == null) {
							return;
						}
						ViewManager windowManager = (WindowManager)mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
						if(windowManager == null) {
							return;
						}
						mProgressBar = new ProgressBar(mContext);
						mProgressBar.setIndeterminate(true);
						mProgressBar.setBackgroundColor(Color.BLACK);

						// ダイアログの上にサブウィンドウとして表示
						WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
						lp.gravity = Gravity.CENTER;
						lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
						// A panel window needs the dialog's window token; before the decor view is
						// attached the token is null and addView throws, which is caught.
						lp.token = getWindow().getDecorView().getWindowToken();
						// Not focusable, so key and touch input keep going to the WebView.
						lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
						lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
						lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
						windowManager.addView(mProgressBar, lp);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	// Loadingを非表示
	private void hideLoading() {
		if(mUseStartupProgressBar == false) {
			return;
		}
		if(getOwnerActivity() != null) {
			getOwnerActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if(mProgressBar != null) {
							ViewManager windowManager = (WindowManager)mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
							if(windowManager != null) {
								windowManager.removeView(mProgressBar);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Cleared even if removal throws, so a later showLoading can add a fresh
						// panel.
						mProgressBar = null;
					}
				}
			});
		}
	}
	
	/**
	 * ネストされたWebViewClient
	 */
	private class NestedWebViewClient extends WebViewClient {

		@SuppressLint("NewApi")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				WebResourceRequest request) {
			// The request variant goes through the string variant first, falling back to the
			// default when it returns null.
			WebResourceResponse response = shouldInterceptRequest(view, request.getUrl().toString());
			return response != null ? response : super.shouldInterceptRequest(view, request);
		}
		
		@Override
		public void doUpdateVisitedHistory(WebView view, String url,
				boolean isReload) {
			checkHistoryButton();
			super.doUpdateVisitedHistory(view, url, isReload);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Loadingを非表示
			hideLoading();
			
			// Set on every page finish, after the panel is hidden, so the back key switches to
			// history navigation.
			mIsLoaded = true;

			checkHistoryButton();
			loadJS();

			super.onPageFinished(view, url);
		}
		   
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Loadingを表示
			showLoading();

			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
			hideLoading();
			
			// オリジナルのRequestがエラーになった場合は閉じる
			if(failingUrl.equals(mRequestedUrl)){
				mLastResponseCode = CapSDK.CONTENTVIEW_RESPONSECODE_LOADFAIL;
				dismiss();
			}
			
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		
		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			super.onScaleChanged(view, oldScale, newScale);
		}

		/**
		 * Checks run in order and each match returns true, so the WebView does not load that URL;
		 * store links and URLs containing openInNewBrowser=true go to an external activity and
		 * report link-opened.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// playストアにとぶ場合外部ブラウザを起動する
			if( url.startsWith("https://play.google.com") || url.contains("openInNewBrowser=true")){
				view.stopLoading();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				((Activity)mContext).startActivity(intent);
				notifyStatusChangedWithLinkOpened();
				
				return true;
			}
			

			// 初期値セットの呼び出し
			if( url.startsWith(CapDefineKeys.CAP_URLCHEME + "func/initvalue") ){
				//見つかったら初期値をセットする
				try{
					doCallSetInitValue(url);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}

			// Fingerprint呼び出し
			if(CapWebViewHelper.handleFingerPrintFunctionCall(view, url) == true){
				return true;
			}
			
			// capタグをここで処理する
			if( url.startsWith(CapDefineKeys.CAP_URLCHEME + "close") ){
				// 自分の画面を閉じる
				dismiss();
				return true;
			}
			if( CapWebViewHelper.handleWebFunctionCall(view, url) ){
				return true;
			}
			//global cap layer opened
			if( CapWebViewHelper.handleWebViewIntentCallback(view, url) ) {
				notifyStatusChangedWithLinkOpened();
				return true;
			}

			if(url.startsWith("mailto:") == true) {
				view.stopLoading();
				Intent intent = null;
				try {
					// mailto: is opened through an intent. With URI_INTENT_SCHEME a link that is not
					// intent: becomes the data of a view intent, whatever fragment it carries.
					intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				if(intent != null) {
					mContext.startActivity(intent);
				}
				return true;
			}

			// Anything unmatched loads in the WebView as usual.
			return super.shouldOverrideUrlLoading(view, url);
		}
		
	}
}
