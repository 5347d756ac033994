/*
 * Turns GET and POST calls into request contexts, runs each on an AsyncTask with
 * HttpURLConnection, and reports the outcome to a response listener on the main thread. POST
 * parameters are wrapped as JSON under a single command key. When a key order is given, they are
 * also hashed with the app's secure key and AES-encrypted first. Depending on the option's process
 * mode, a request either runs at once or goes through the shared CapRequestQueue, where only one
 * active request runs and others wait. After a queued request finishes, a non-200 status or a
 * retry-target error code in the body sends it back to the waiting queue and wakes the scheduled
 * executor.
 */
package jp.elbeza.cap.internal.network;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import jp.elbeza.cap.internal.CapClient;
import jp.elbeza.cap.internal.CapDefineKeys;
import jp.elbeza.cap.internal.CapServerTime;
import jp.elbeza.cap.internal.misc.CapJsonUtil;
import jp.elbeza.cap.internal.misc.CapLogUtil;
import jp.elbeza.cap.internal.security.CapAes128CryptUtil;
import jp.elbeza.cap.internal.security.CapCryptUtil;

public class CapHttpUtil {
	public static final String sDefaultCharset = "UTF-8";
	public static final String sDefaultMimeType = "application/json";
	/**
	 * Request ids come from this process-wide counter whenever the option carries no id of its
	 * own; generateRequestId draws from the same counter, so ids from both sources do not repeat.
	 */
	private static AtomicLong sRequestId = new AtomicLong(0);
	
	/**
	 * Lazily created by the synchronized getInstance, so all callers share one instance.
	 */
	private static CapHttpUtil sInstance = null;
	
	public void requestGet(String url, CapHttpResponseListener listener) {
		requestGet(CapRequestOption.build(), url, listener);
	}
	
	public void requestPost(String url, Map<String, Object> postdata, CapHttpResponseListener listener) {
		requestPost(CapRequestOption.build(), url, postdata, listener);
	}
	
	/******
	 * 通信機能部分における汎用APIを定義
	 * @param option
	 * @param url
	 * @param listener
	 ******/
	public void requestGet(CapRequestOption option, String url, final CapHttpResponseListener listener) {
		CapLogUtil.debugLog("CapHttpUtil.requestGet called with url:"+url);
		
		try {
			CapRequestContext ctx = new CapRequestContext();
			// ctx is assigned before this chain runs, so the timeout fallbacks below read the
			// context's own defaults; an option timeout of 0 or less keeps that default.
			ctx.setUrl(url)
				.setCreateTime(CapServerTime.getInstance().getServerTimeMsec())
				.setRequestOption(option)
				.setRequestId((option.getRequestId()>=0) ? option.getRequestId() : sRequestId.getAndIncrement())
				.setWebRpcRequestId(option.getWebRpcRequestId())
				.setRequestMethod(CapDefineKeys.HttpMethod.GET)
				.setConnectTimeoutMSec((option.getConnectTimeoutMSec()>0)?option.getConnectTimeoutMSec():ctx.getConnectTimeoutMSec())
				.setReadTimeoutMSec((option.getReadTimeoutMSec()>0)?option.getReadTimeoutMSec():ctx.getReadTimeoutMSec())
				.setResponseListener(new CapHttpResponseListener() {
					@Override
					public void onSuccess(int statusCode, String responseData) {
						listener.onSuccess(statusCode, responseData);
					}
					
					@Override
					public void onFail(int ecode) {
						listener.onFail(ecode);
					}
				});
			
			doPostProcessAfterRequested(ctx);
		}
		catch(Exception e) {
			// A failure while building the context is only printed; the listener is never called
			// in that case.
			e.printStackTrace();
		}
	}

	public void requestPost(CapRequestOption option, String url, Map<String, Object> postdata, CapHttpResponseListener listener) {
		requestPost(option, url, postdata, null, listener);
	}
	
	public void requestPost(String url, Map<String, Object> postdata, Collection<String> keyOrder , CapHttpResponseListener listener) {
		requestPost(CapRequestOption.build(), url, postdata, keyOrder, listener);
	}
	
	/******
	 * keyOrderが指定された場合は暗号化したパラメータで送信する
	 ******/
	public void requestPost(final CapRequestOption option, final String url, Map<String, Object> postdata, final Collection<String> keyOrder, final CapHttpResponseListener listener) {
		
		try {
			 // A non-null keyOrder selects the hashed and encrypted form; otherwise the map is
			 // only turned into JSON.
			 final Map<String, Object> reqData = (keyOrder!=null) ? 
					 getSecuredCommandParamater(postdata, keyOrder) :
					 getPlainCommandParamater(postdata);
			 
			 // Logging has its own try so a failure to stringify the raw data cannot stop the
			 // request from being sent.
			 try {
					 if (CapClient.getInstance().getConfig().isDebug())
					CapLogUtil.debugLog("CapHttpUtil.requestPost called with url: " + url  + ", included request with secure:"+(keyOrder!=null) + ", data: " + CapJsonUtil.stringify(postdata));

			 }
			 catch (Exception e) {
				 e.printStackTrace();
			 }
			 
			CapRequestContext ctx = new CapRequestContext();
			ctx.setUrl(url)
				.setCreateTime(CapServerTime.getInstance().getServerTimeMsec())
				.setRequestRawOrder(keyOrder)
				.setRequestRawParameter(postdata)
				.setRequestOption(option)
				.setRequestId((option.getRequestId()>=0) ? option.getRequestId() : sRequestId.getAndIncrement())
				.setWebRpcRequestId(option.getWebRpcRequestId())
				.setRequestMethod(CapDefineKeys.HttpMethod.POST)
				.setRequestPostData(reqData)
				.setConnectTimeoutMSec((option.getConnectTimeoutMSec()>0)?option.getConnectTimeoutMSec():ctx.getConnectTimeoutMSec())
				.setReadTimeoutMSec((option.getReadTimeoutMSec()>0)?option.getReadTimeoutMSec():ctx.getReadTimeoutMSec())
				.setResponseListener(new CapHttpResponseListener() {
					@Override
					public void onSuccess(int statusCode, String responseData) {
		
						CapLogUtil.debugLog("CapHttpUtil.requestPost response recevied with url: "+url+" and onSuccess received with statusCode:"+statusCode + ", responseData:" + responseData);
						// POST callers may pass a null listener; results are then only logged.
						if(null != listener){
							listener.onSuccess(statusCode, responseData);
						}
					}
					
					@Override
					public void onFail(int ecode) {
						CapLogUtil.debugLog("CapHttpUtil.requestPost response recevied with  url: "+url+" and onFail received with statusCode:"+ecode);
						if(null != listener){
							listener.onFail(ecode);
						}
					}
				});
			
			doPostProcessAfterRequested(ctx);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void requestPost(CapRequestContext ctx, final CapHttpResponseListener listener) {
		CapLogUtil.debugLog("CapHttpUtil.requestPost called with url: " + ctx.getUrl());
		
		try {
			 // Re-encodes the body from the stored raw parameters, bumps the retry count and
			 // dispatches again. Results go to the listener already stored in ctx.
			 final Map<String, Object> reqData = (ctx.getRequestRawOrder()!=null) ? 
					 getSecuredCommandParamater(ctx.getRequestRawParameter(), ctx.getRequestRawOrder()) :
					 getPlainCommandParamater(ctx.getRequestRawParameter());
				
			ctx.setRequestPostData(reqData);
			ctx.setRetryCount(ctx.getRetryCount() + 1);
			doPostProcessAfterRequested(ctx);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	/****
	 * https通信のデフォルトSSLSocketFactoryを、端末標準の証明書検証を行うものに設定する
	 */
	private static void disableHttpsVerify() {
		
		CapLogUtil.debugLog("CapHttpUtil.disableHttpsVerify called");
		try {
			// Passing null key and trust managers makes the TLS context use the platform defaults,
			// so certificates are checked as usual; the socket factory then applies to
			// HttpsURLConnections opened afterwards.
			SSLContext context = SSLContext.getInstance("TLS");
			// 標準のTrustManagerで証明書を検証する
			context.init(null, null, new SecureRandom());
			
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	

	/****
	 * キューを使う場合は実行中のリクエストがあれば待機キューに積み、なければ即時実行する
	 ****/
	private void doPostProcessAfterRequested(CapRequestContext ctx) {
		try {
			final CapRequestOption.PROCESS_MODE mode = ctx.getRequestOption().getProcessMode();

			// runOnceImmediately skips both queues and executes directly. Any other mode waits if
			// a request is active, or else registers itself as the active one before running.
			if (mode != CapRequestOption.PROCESS_MODE.runOnceImmediately) {
				if(CapRequestQueue.getInstance().isActiveRunning()) {
					ctx.setStatus(CapRequestContext.STATUS.Waiting);
					CapRequestQueue.getInstance().push(ctx, CapRequestQueue.QUEUE_TYPE.WaitingType);
					CapLogUtil.debugLog("CapHttpUtil.doPostProcessAfterRequested pushed queue and run next time with url: "+ctx.getUrl());
					// Returning here leaves the request parked; it is not executed until the queue
					// machinery picks it up later.
					return;
				}
				else {
					ctx.setStatus(CapRequestContext.STATUS.Processing);
					CapRequestQueue.getInstance().push(ctx, CapRequestQueue.QUEUE_TYPE.ActiveType);
					CapLogUtil.debugLog("CapHttpUtil.doPostProcessAfterRequested run immediately with url: "+ctx.getUrl());
				}
			}
			
			// A new task is created for every dispatch because an AsyncTask instance can be
			// executed only once.
			HttpOperationTask operation = new HttpOperationTask();
			operation.execute(ctx);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static String getDefaultUserAgent() {
		final String language = Locale.getDefault().getLanguage();
		final String country = Locale.getDefault().getCountry();
		
		final String model = Build.MODEL;
		final String androidVersion = "Android " + Build.VERSION.RELEASE;
		
        // Slash-separated client tag, OS release, locale and device model; language "en" with
        // country "US" gives "en_US", and an empty country gives "en_".
        return "CapSDK/1.1.0/1010/" + androidVersion + "/" + language+"_"+country + "/" + model;
	}
	
	/**
	 * Concatenates the secure key with the values of the ordered keys that exist in data, in
	 * keyOrders order, then takes the MD5. For key "k", order [a, b] and data {a=1}, this hashes
	 * "k1". A present key with a null value appends "null". If an exception occurs, whatever was
	 * appended so far is hashed.
	 */
	private String getHashedSecureValue(String secureKey, Collection<String> keyOrders, Map<String, Object> data) {
		StringBuilder sb = new StringBuilder();
		try {
			sb.append(secureKey);
			
			for(String key : keyOrders) {
				if (data.containsKey(key)==false)
					continue;
				
				sb.append(data.get(key));
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return CapCryptUtil.MD5(sb.toString());
	}
	
	public static synchronized CapHttpUtil getInstance() {
		if(null == sInstance) {
			sInstance = new CapHttpUtil();
		}
		return sInstance;
	}

	/**
	 * Returns a one-entry map holding the whole parameter map as JSON under the command key; if
	 * stringifying fails, the map is empty and an empty body is sent.
	 */
	private Map<String, Object> getPlainCommandParamater(Map<String, Object> param) {
		
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			String json = CapJsonUtil.stringify(param);
			
			result.put(CapDefineKeys.ProtocolKey.CMD, json);
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Builds an application/x-www-form-urlencoded body, URL-encoding each key and value in UTF-8
	 * and joining pairs with "&" in the map's iteration order. For example, {cmd={"a":1}} becomes
	 * cmd=%7B%22a%22%3A1%7D.
	 */
	private static String getQuery(Map<String, Object> params) throws UnsupportedEncodingException
	{
	    StringBuilder result = new StringBuilder();
	    boolean first = true;

	    Set<String> keys = params.keySet();
	    for(String key : keys)
	    {
	        if (first)
	            first = false;
	        else
	            result.append("&");

	        Object value = params.get(key);

	        result.append(URLEncoder.encode(key, sDefaultCharset));
	        result.append("=");
	        result.append(URLEncoder.encode(String.valueOf(value), sDefaultCharset));
	    }

	    return result.toString();
	}
	
	private Map<String, Object> getSecuredCommandParamater(Map<String, Object> param, Collection<String> keyOrders) {
		
		// The result is filled only as the last step, so any failure in hashing or encryption
		// yields an empty map.
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			int appid = CapClient.getInstance().getConfig().getAppid();
			String secureKey = CapClient.getInstance().getConfig().getSecureKey();
			
			Map<String, Object> json = new HashMap<String, Object>();
			json.putAll(param);
			// The digest is lowercased so the hex form sent is always lower case, whatever case
			// the hash helper returns.
			json.put(CapDefineKeys.ProtocolKey.SECURE, getHashedSecureValue(secureKey, keyOrders, param).toLowerCase());
			
			CapLogUtil.debugLog("CaHttpUtil.getSecuredCommandParameter called SECURE: "+json.get(CapDefineKeys.ProtocolKey.SECURE) );

			Map<String, Object> body = new HashMap<String, Object>();
			body.put(CapDefineKeys.ProtocolKey.APPID, appid);
			// Only the app id travels in clear; the parameters and their hash are encrypted
			// together with the secure key.
			body.put(CapDefineKeys.ProtocolKey.BODY, CapAes128CryptUtil.encryptAes128Salted(secureKey, CapJsonUtil.stringify(json)));
			
			result.put(CapDefineKeys.ProtocolKey.CMD, CapJsonUtil.stringify(body));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/*****
	 * 通番のリクエストIDを発行する
	 */
	public long generateRequestId() {
		return sRequestId.getAndIncrement();
	}

	public static class HttpOperationTask extends AsyncTask <CapRequestContext, Void, String	> {
		/**
		 * Set in doInBackground and read in onPostExecute, so one task handles exactly one
		 * context.
		 */
		private CapRequestContext mRequestContext = null;
	
		@Override
		protected String doInBackground(CapRequestContext... ctx) {

			HttpURLConnection con = null;
			InputStream is = null;
			// Stays -1 if the request fails before a status is read; onPostExecute then treats it
			// as a failure and passes -1 to onFail.
			int responseCode = -1;
			StringBuilder response = new StringBuilder();
			

			mRequestContext = ctx[0];
			CapLogUtil.debugLog("CapHttpUtil.doInBackground called");
			
			try {
				URL url = new URL(mRequestContext.getUrl());
				con = (HttpURLConnection) url.openConnection();
			
				//set timeout
				if (mRequestContext.getConnectTimeoutMSec() > 0) {
					con.setConnectTimeout(mRequestContext.getConnectTimeoutMSec());
				}
				if (mRequestContext.getReadTimeoutMSec() > 0) {
					con.setReadTimeout(mRequestContext.getReadTimeoutMSec());
				}
				
				// set headers
				con.setRequestProperty("Accept", sDefaultMimeType);
				con.setRequestProperty("Accept-Charset",  sDefaultCharset);
				// setRequestMethod only accepts upper-case method names, so the stored method is
				// normalised first.
				con.setRequestMethod(mRequestContext.getRequestMethod().toUpperCase());
				con.setRequestProperty("User-Agent", getDefaultUserAgent());
				con.setDoInput(true);
				// Output is enabled only for POST; a GET with doOutput set would be sent as a POST
				// by HttpURLConnection.
				con.setDoOutput(CapDefineKeys.HttpMethod.POST.equalsIgnoreCase(mRequestContext.getRequestMethod()));
				
				// set postdata
				if (CapDefineKeys.HttpMethod.POST.equalsIgnoreCase(mRequestContext.getRequestMethod()) &&
					mRequestContext.getRequestPostData() != null) {
					// Opening the output stream already connects, so the later connect() call has
					// no further effect for POST.
					OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream(),  sDefaultCharset);
				
					String data = getQuery(mRequestContext.getRequestPostData());
					wr.write(data);
					wr.flush();
					wr.close();
				}
				
				CapLogUtil.debugLog("CapHttpUtil.doInBackground connect with connTimeout: "+con.getConnectTimeout()+", readTimeout: "+con.getReadTimeout());
				con.connect();
				
				responseCode = con.getResponseCode();
			
				CapLogUtil.debugLog("CapHttpUtil.doInBackground done with responseStatusCode: "+responseCode);
				mRequestContext.setResponseStatus(responseCode);
	
				// Only 200 reads the body; any other code, including other 2xx codes, records the
				// status with no data and counts as a failure later.
				if (responseCode == HttpURLConnection.HTTP_OK) {	
					is = con.getInputStream();
					String enc = con.getContentEncoding();
					// Falls back to UTF-8 when the response has no content-encoding header.
					String currentCharsetName = (!TextUtils.isEmpty(enc)) ? enc : sDefaultCharset;
					
					InputStreamReader reader = new InputStreamReader(is, currentCharsetName);
					BufferedReader bufferedReader = new BufferedReader(reader);
					
					String line;
					// readLine drops line terminators, so "a\nb" is stored as "ab".
					while ((line = bufferedReader.readLine()) != null) {
						response.append(line);
					}
					bufferedReader.close();
					reader.close();
					is.close();
					
					mRequestContext.setResponseData(response.toString());
				}

			}
			catch(NullPointerException e) {
				e.printStackTrace();
			}
			catch(MalformedURLException e) {
				e.printStackTrace();
			}
			catch(ProtocolException e) {
				e.printStackTrace();
			}
			catch(IOException e) {
				e.printStackTrace();
			}
			finally {
				if (con != null) {
					con.disconnect();
				}
			}
			// The return value is not used; onPostExecute reads the outcome from the context
			// instead.
			return "done";
		}
	
		/*********
		 * http通信をした結果、Done扱いにするかどうかの判断もここでやる
		 *********/
		@Override
		protected void onPostExecute(final String dummy) {
			if (mRequestContext == null)
				return;
			
			final boolean useQueue = isUsingQueue();
			// Success is decided by the HTTP status alone, so a 200 whose body holds a
			// retry-target error code still reaches onSuccess.
			final boolean doneStatus = mRequestContext.getResponseStatus() == HttpURLConnection.HTTP_OK;

			try {
				// Done is set first and is overwritten with Waiting below when the request is
				// queued again.
				mRequestContext.setStatus(CapRequestContext.STATUS.Done);
				if (doneStatus) {
					// A 200 resets the shared retry counter even when the body later triggers a
					// requeue.
					CapRequestScheduledExecutor.getInstance().setRequestRetryCount(0);
				}
				
				if (useQueue) {
					// The finished request leaves the active queue before any requeue, so the next
					// request can become active.
					CapRequestQueue.getInstance().remove(mRequestContext, CapRequestQueue.QUEUE_TYPE.ActiveType);

					// On failure the request is moved to the waiting queue, the retry count is
					// raised and the executor is asked to run what is pending.
					if(!doneStatus || CapRequestContext.containsRetryTargetResponseEcode(mRequestContext.getUrl(),mRequestContext.getResponseData())){
						mRequestContext.setStatus(CapRequestContext.STATUS.Waiting);
						CapRequestQueue.getInstance().push(mRequestContext, CapRequestQueue.QUEUE_TYPE.WaitingType);
						CapRequestScheduledExecutor.getInstance().increaseRequestRetryCount();
						CapRequestScheduledExecutor.getInstance().checkAndRun();
						CapLogUtil.debugLog("CapHttpUtil.onPostExecute fail returned and pushed queue with url: " + mRequestContext.getUrl());

					}
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			finally	{
				// Running in finally means the listener is told about the outcome even when queue
				// handling throws, and also for each attempt that is sent back for retry.
				if (mRequestContext.getResponseListener() != null) {
					if (doneStatus) {
						mRequestContext.getResponseListener().onSuccess(mRequestContext.getResponseStatus(), mRequestContext.getResponseData());
					}
					else {
						mRequestContext.getResponseListener().onFail(mRequestContext.getResponseStatus());
					}
				}
			}
		}
	
		/******
		 * @return FIFOで回すかどうか
		 */
		private boolean isUsingQueue() {
			CapRequestOption opt = mRequestContext.getRequestOption();
			// The option's process mode decides whether the queue was used, matching the choice
			// made in doPostProcessAfterRequested.
			return CapRequestOption.isProcessModeUsingQueue(opt.getProcessMode());
		}
	}
}
