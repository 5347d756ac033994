/*
 * Builds POST requests to the remote RPC server and turns its JSON replies into response objects
 * delivered through listener callbacks. Most senders start from getCommonParameter, which seeds
 * protocol version, transaction id, server-synced time and app id. The default and web-RPC paths
 * then add an OTP derived from a per-transaction secret, merge caller parameters as strings,
 * compute the parameter order with generateParameterOrder, and hand everything to CapHttpUtil. The
 * action, install and uuid senders only fill protocol keys and delegate to
 * sendSecureRequestAsDefault. Each sender catches its own exceptions instead of throwing.
 */
package jp.elbeza.cap.internal;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.elbeza.cap.CapConfig;
import jp.elbeza.cap.CapSDK;
import jp.elbeza.cap.internal.CapDefineKeys.HttpProtocolScheme;
import jp.elbeza.cap.internal.CapDefineKeys.ProtocolKey;
import jp.elbeza.cap.internal.misc.CapJsonUtil;
import jp.elbeza.cap.internal.misc.CapLogUtil;
import jp.elbeza.cap.internal.misc.CapTimeUtil;
import jp.elbeza.cap.internal.network.CapHttpResponseListener;
import jp.elbeza.cap.internal.network.CapHttpUtil;
import jp.elbeza.cap.internal.network.CapRequestContext;
import jp.elbeza.cap.internal.network.CapRequestOption;
import jp.elbeza.cap.internal.network.CapRequestOption.PROCESS_MODE;
import jp.elbeza.cap.internal.network.CapServerResponse;
import jp.elbeza.cap.internal.network.CapServerResponse.ERROR_TYPE;
import jp.elbeza.cap.internal.network.CapServerTimeResponse;
import jp.elbeza.cap.internal.security.CapAes128CryptUtil;
import jp.elbeza.cap.internal.security.CapOTPUtil;

/**
 * A class to make secure communication with CAP Server.
 */
public class CapClientConnector {

  /**
   * Result callback
   */
  public interface ServerResponseListener {
    /**
     * Notify successful or not to the request.
     * @param response CapServerResponse built from the server json on success, or a failure response.
     */
    public void onComplete(CapServerResponse response);
  }

  /**
   * Receives the outcome of requestServerTime: a response parsed from the reply, or one built from
   * an error type when sending fails, the reply cannot be parsed, or setup throws.
   */
  public interface ServerTimeResponseListener {
    public void onComplete(CapServerTimeResponse response);
  }

  /**
   * Created lazily by getInstance; the class has no other fields, so this one instance keeps no
   * per-request state between calls.
   */
  private static CapClientConnector sInstance;

  /**
   * send secure request to CAP server with default setting.
   * @param requestId Unique identifier for the purpose, also can use CapHttpUtil.getInstance().generateRequestId() to generate unique one.
   * @param processMode Behavior for the request
   * @param path Url or relative path to CAP Server. ex) http://example.com/cap or /example/foobar
   * @param params A set of name and value parameters to execute request
   * @param requestedOrder Order list for parameter names.
   * @param listener Result callback
   */
  public void sendSecureRequestAsDefault(final long requestId, final CapRequestOption.PROCESS_MODE processMode, final String path, final Map<String, Object> params, final Collection<String> requestedOrder,
                                         final ServerResponseListener listener) {
    // This overload always sends the OTP, and the caller's requestId becomes the queue request id
    // unchanged.
    sendSecureRequestAsDefault(requestId, /*use default expire time*/0, processMode, path, params, requestedOrder, true, listener);
  }

  /**
   * The expiry goes into the request option as given, and isNeedOTP only decides whether the OTP
   * key is sent. A null listener means results are dropped.
   */
  public void sendSecureRequestAsDefault(final long requestId, final long expireTimeMSec, final CapRequestOption.PROCESS_MODE processMode, final String path, final Map<String, Object> params, final Collection<String> requestedOrder, final boolean isNeedOTP, 
                                         final ServerResponseListener listener) {
    try {
      final CapClient client = CapClient.getInstance();
      // The same serverTimeMSec feeds the OTP secret, the OTP code and TXTIME, so all three
      // describe one instant rather than the device clock.
      final long serverTimeMSec = CapServerTime.getInstance().getServerTimeMsec();
      final String txid = client.generateTxid();
      final int appid = client.getConfig().getAppid();
      // The OTP is computed even when isNeedOTP is false; it is simply left out of the map then.
      final String otp = CapOTPUtil.generateOTPCode(client.getConfig().getOTPSecret(txid, serverTimeMSec), serverTimeMSec);
      // The protocol version is passed as 1010 here, as in requestServerTime and
      // sendSecureRequestAsWebRpc.
      final Map<String, Object> httpRequestParameter = getCommonParameter(1010, txid, serverTimeMSec, appid);
      if(isNeedOTP) {
        httpRequestParameter.put(ProtocolKey.OTP, otp);
      }
      // Caller values are copied after the common keys, so a caller key equal to SVER, TXID,
      // APPID, TXTIME or OTP overwrites it. Every value goes through String.valueOf, so a null
      // value becomes "null". A null params map throws and ends in the ServerFail path below.
      for(final String key : params.keySet()) {
        httpRequestParameter.put(key, String.valueOf(params.get(key)));
      }

      // The order is computed from the final key set, so USER, OTP and UUID only get their fixed
      // slots when they are actually present.
      final List<String> parameterOrder = generateParameterOrder(httpRequestParameter.keySet(), requestedOrder);

      // The caller's id is the queue id and the web-RPC id is marked unused;
      // sendSecureRequestAsWebRpc swaps these two roles.
      final CapRequestOption option = CapRequestOption.build(requestId, CapRequestOption.UNUSING_WEBRPC_REQUESTID, processMode, expireTimeMSec);
      final String url = getCapRequestUrl(path);
      CapHttpUtil.getInstance().requestPost(option, url, httpRequestParameter, parameterOrder, new CapHttpResponseListener() {
        @Override
        public void onFail(final int errorcode) {
          // The transport error code is not passed on; the listener gets a generic UnknownFail
          // response.
          if(listener != null) {
            listener.onComplete(CapServerResponse.build(ERROR_TYPE.UnknownFail));
          }
        }
  
        @Override
        public void onSuccess(final int statusCode, final String resultString) {
          // Whatever status reaches onSuccess is parsed as JSON. A parse or build exception
          // becomes SuccessButExceptionFail, and the finally block calls the listener in both
          // cases.
          CapServerResponse serverResponse = null;
          try {
            serverResponse = CapServerResponse.build(CapJsonUtil.parse(resultString));
          } catch (final Exception e) {
            e.printStackTrace();
            serverResponse = CapServerResponse.build(ERROR_TYPE.SuccessButExceptionFail);
          } finally {
            if(listener != null) {
              listener.onComplete(serverResponse);
            }
          }
        }
      });
    } catch(final Exception e) {
      // Anything thrown during setup, such as a null params or requestedOrder, is reported as
      // ServerFail instead of propagating.
      if(listener != null) {
        listener.onComplete(CapServerResponse.build(ERROR_TYPE.ServerFail));
      }
    }
  }

  /**
   * Output is SVER, TXID, TXTIME, APPID in that fixed order, then whichever of USER, OTP, UUID
   * appear in parameters, then the rest of requested in its own order. Example: parameters
   * containing USER and OTP with requested [USER, ACTION] gives [SVER, TXID, TXTIME, APPID, USER,
   * OTP, ACTION].
   */
  private List<String> generateParameterOrder(final Collection<String> parameters, final Collection<String> requested) {
    final List<String> forceOrder = Arrays.asList(ProtocolKey.SVER, ProtocolKey.TXID, ProtocolKey.TXTIME, ProtocolKey.APPID);
    final List<String> considerOrder = Arrays.asList(ProtocolKey.USER, ProtocolKey.OTP, ProtocolKey.UUID);

    final List<String> queue = new ArrayList<String>();
    // This runs outside the try, so a null requested throws to the caller, whose catch turns it
    // into a failure response.
    queue.addAll(requested);
    final List<String> order = new ArrayList<String>();
    try {
      order.addAll(forceOrder);
      for(final String consider : considerOrder) {
        if(parameters.contains(consider)) {
          if(!order.contains(consider)) {
            order.add(consider);
          }
          // Only keys present in parameters are pulled from the queue, and List.remove drops just
          // the first occurrence.
          queue.remove(consider);
        }
      }
      order.addAll(queue);
    } catch (final Exception e) {
      e.printStackTrace();
    }
    // The result is a mutable ArrayList, which sendSecureRequestAsWebRpc relies on when it removes
    // entries afterwards.
    return order;
  }

  /**
   * Paths starting with the http or https scheme are used unchanged; anything else is appended to
   * the https host plus "/cap". A null path throws.
   */
  private String getCapRequestUrl(final String path) {
    String url;
    if(path.startsWith(HttpProtocolScheme.HTTP) || path.startsWith(HttpProtocolScheme.HTTPS)) {
      url = path;
    } else {
      url = getCapServerHttpsRpcHost() + path;
    }
    return url;
  }

  /**
   * Values stay typed here (int and long), unlike caller parameters, which the senders stringify.
   */
  private Map<String, Object> getCommonParameter(final int protocolVersion, final String txid, final long time, final int appid) {
    final Map<String, Object> parameter = new HashMap<String, Object>();
    try {
      parameter.put(ProtocolKey.SVER, protocolVersion);
      parameter.put(ProtocolKey.TXID, txid);
      parameter.put(ProtocolKey.APPID, appid);
      parameter.put(ProtocolKey.TXTIME, time);
    } catch (final Exception e) {
      e.printStackTrace();
    }
    return parameter;
  }

  /**
   * Get singleton instance of this class
   * @return instance
   */
  public static synchronized CapClientConnector getInstance() {
    // The method is synchronized on the class, so concurrent first calls still create a single
    // instance.
    if(sInstance == null) {
      sInstance = new CapClientConnector();
    }
    return sInstance;
  }
  
  /**
   * get host to request to CAP server
   * @return production host, or sandbox host when sandbox is configured
   */
  public String getCapServerHost() {
    try {
        // If reading the config throws, control falls through to the sandbox host, so production
        // is returned only when the config reads and isSandbox is false.
        if(!CapClient.getInstance().getConfig().isSandbox()) {
            return CapConfig.sCapServerProductionHost;
          } 
    }catch(Exception e) {
        e.printStackTrace();
    }
    return CapConfig.sCapServerSandboxHost;
  }
  
    public String getCapServerHttpRpcHost(){
        return HttpProtocolScheme.HTTP + getCapServerHost() + "/cap";
    }
    
    /**
     * Both variants append "/cap" to the chosen host; this class's own senders only use the https
     * one.
     */
    public String getCapServerHttpsRpcHost(){
        return HttpProtocolScheme.HTTPS + getCapServerHost() + "/cap";
    }
  
  /**
   * Posts to the servertime path with no OTP and no parameter order, using the simpler requestPost
   * overload; TXTIME still comes from CapServerTime.
   */
  public void requestServerTime(final ServerTimeResponseListener listener) {
    try {
      final long serverTimeMSec = CapServerTime.getInstance().getServerTimeMsec();
      final String txid = CapClient.getInstance().generateTxid();
      final int appid = CapClient.getInstance().getConfig().getAppid();
      final String lang = CapClient.getInstance().getConfig().getLang();

      // opt stays empty if reading device ids or encrypting throws; the empty catch then only
      // causes OPT to be omitted, and the request still goes out.
      String opt = "";
      try {
        String uuid = CapDevice.getInstance().getDeviceUniqueId();
        String fprint = CapDevice.getInstance().getFingerprintId();
        Map<String, Object> opts = new HashMap<String, Object>();
        opts.put(ProtocolKey.UUID, uuid);
        opts.put(ProtocolKey.FPRINT, fprint);
        String jsonOptString = CapJsonUtil.stringify(opts);
        // The UUID and fingerprint travel only inside this encrypted JSON string under the secure
        // key, not as plain parameters.
        opt = CapAes128CryptUtil.encryptAes128Salted(CapClient.getInstance().getConfig().getSecureKey(), jsonOptString) ;
      } catch (Exception e) {
      }

      final Map<String, Object> httpRequestParameter = getCommonParameter(1010, txid, serverTimeMSec, appid);
      httpRequestParameter.put(ProtocolKey.LANG, lang);
        
      if (!TextUtils.isEmpty(opt)) {
          httpRequestParameter.put(ProtocolKey.OPT, opt);
      }

      // This URL is always https on the configured host; no caller path is involved.
      final String url = getCapServerHttpsRpcHost() + "/rpc/client/servertime";

      CapHttpUtil.getInstance().requestPost(url, httpRequestParameter, new CapHttpResponseListener() {
        @Override
        public void onFail(final int errorcode) {
          if(listener != null) {
            listener.onComplete(CapServerTimeResponse.build(ERROR_TYPE.UnknownFail));
          }
        }
        @Override
        public void onSuccess(final int statusCode, final String resultString) {

          CapServerTimeResponse serverResponse = null;
          try {
            serverResponse = CapServerTimeResponse.build(CapJsonUtil.parse(resultString));
          }catch(final Exception e) {
            // Unlike the other senders, a parse failure here is not printed before being turned
            // into SuccessButExceptionFail.
            serverResponse = CapServerTimeResponse.build(ERROR_TYPE.SuccessButExceptionFail);
          } finally {
            if(listener != null) {
              listener.onComplete(serverResponse);
            }
          }
        }
      });
    }catch(final Exception e) {
      if(listener != null) {
        listener.onComplete(CapServerTimeResponse.build(ERROR_TYPE.ServerFail));
      }
    }
  }

  /**
   * Fire-and-forget: the request is queued with retry-until-done and a null listener, so the
   * result is never seen. With USER and UUID present, the order becomes [SVER, TXID, TXTIME,
   * APPID, USER, OTP, UUID, ACTION].
   */
  public void sendAction(final String action, final String actionType, final long atimeMSec, final String option) {
    try {
      final String uniqueID = CapDevice.getInstance().getDeviceUniqueId();
      final String fprint = CapDevice.getInstance().getFingerprintId();
      final Map<String, Object> param = new HashMap<String, Object>();
      param.put(CapDefineKeys.ProtocolKey.USER, CapClient.getInstance().getUserId());
      param.put(CapDefineKeys.ProtocolKey.UUID, uniqueID);
      param.put(CapDefineKeys.ProtocolKey.FPRINT, fprint);
      param.put(CapDefineKeys.ProtocolKey.ATIME, atimeMSec);
      param.put(CapDefineKeys.ProtocolKey.ACTION, action);

      if(option != null) {
        param.put(CapDefineKeys.ProtocolKey.OPTION, option);
      }
      final List<String> order = Arrays.asList(ProtocolKey.USER, ProtocolKey.UUID, ProtocolKey.ACTION);

      final long resetIntervalTimeMSec = CapClient.getInstance().getServiceStatus().getResetIntervalMSec();
      // A daily action expires at the value CapTimeUtil derives from atime and the service reset
      // interval; any other action type expires seven days after atime.
      final long expireTimeMSec = CapSDK.QUEST_ACTION_TYPE_DAILY.equals(actionType)? CapTimeUtil.getLastestTimeSecOfJapaneseIntervalTime(atimeMSec, resetIntervalTimeMSec) : CapTimeUtil.getTimeMSecAddingDay(atimeMSec, 7);

      CapLogUtil.debugLog("CapClientConnector.sendAction with action: " + action + ", expireTime: " + expireTimeMSec + ", actionType: " + actionType + ", resetIntervalTimeMSec: " + resetIntervalTimeMSec);
      sendSecureRequestAsDefault(CapHttpUtil.getInstance().generateRequestId(), expireTimeMSec, PROCESS_MODE.retryUntilDoneAndUsingQueue, "/rpc/client/action", param, order, true, null);
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }

  public long sendInstallEvent(final ServerResponseListener listener) {
    // The method returns -1 when setup throws before a request id is generated; otherwise it
    // returns the id that was queued.
    long installEventTrackingRequestId = -1;
    try {
      final Map<String, Object> param = new HashMap<String, Object>();
      final String uniqueID = CapDevice.getInstance().getDeviceUniqueId();
      final String fprint = CapDevice.getInstance().getFingerprintId();
      param.put(CapDefineKeys.ProtocolKey.UUID, uniqueID);
      param.put(CapDefineKeys.ProtocolKey.FPRINT, fprint);
      final List<String> order = Arrays.asList(ProtocolKey.UUID);

      final long requestId = CapHttpUtil.getInstance().generateRequestId();
      installEventTrackingRequestId = requestId;
      // No OTP is sent here, and with only UUID requested the order is [SVER, TXID, TXTIME, APPID,
      // UUID].
      sendSecureRequestAsDefault(requestId, 0, PROCESS_MODE.retryUntilDoneAndUsingQueue, "/rpc/client/install", param, order, /*isNeedOTP*/false, listener);
    } catch (final Exception e) {
      e.printStackTrace();
    }
    return installEventTrackingRequestId;
  }

  /**
   * On success the listener gets the raw reply text, unparsed, together with the caller's
   * requestId. On failure it gets the JSON of an error response for the same id.
   */
  public void sendSecureRequestAsWebRpc(final long requestId, final String path, final Map<String, Object> params,
                                        final Collection<String> requestedOrder, final Map<String, Object> options,
                                        final WebRpcResponseListener listener) {
    try {
      final CapClient client = CapClient.getInstance();
      final long serverTimeMSec = CapServerTime.getInstance().getServerTimeMsec();
      final String txid = client.generateTxid();
      final int appid = client.getConfig().getAppid();
      final String secret = client.getConfig().getOTPSecret(txid, serverTimeMSec);
      final String userId = client.getUserId();
      final String otp = CapOTPUtil.generateOTPCode(secret, serverTimeMSec);
      final String uuid = CapDevice.getInstance().getDeviceUniqueId();
      final String fprint = CapDevice.getInstance().getFingerprintId();
      final Map<String, Object> httpRequestParameter = getCommonParameter(1010, txid, serverTimeMSec, appid);
      httpRequestParameter.put(ProtocolKey.USER, userId);
      httpRequestParameter.put(ProtocolKey.OTP, otp);
      httpRequestParameter.put(ProtocolKey.UUID, uuid);
      httpRequestParameter.put(ProtocolKey.FPRINT, fprint);

      for(final String key : params.keySet()) {
        httpRequestParameter.put(key, String.valueOf(params.get(key)));
      }

      final List<String> parameterOrder = generateParameterOrder(httpRequestParameter.keySet(), requestedOrder);
      // UUID and FPRINT stay in the request map but are dropped from the order list.
      parameterOrder.remove(ProtocolKey.UUID);
      parameterOrder.remove(ProtocolKey.FPRINT);

      final CapRequestOption option = CapRequestOption.build(CapRequestOption.AUTOGENERATE_REQUESTID, requestId, PROCESS_MODE.runOnceImmediately, 0);
      if(options != null) {
        if(options.containsKey(ProtocolKey.CONNECTTIMEOUTMSEC)) {
          // Timeout values must be Integer; any other type throws ClassCastException, which the
          // outer catch reports as ServerFail.
          option.setConnectTimeoutMSec((Integer) options.get(ProtocolKey.CONNECTTIMEOUTMSEC));
        }
        if(options.containsKey(ProtocolKey.READTIMEOUTMSEC)) {
          option.setReadTimeoutMSec((Integer) options.get(ProtocolKey.READTIMEOUTMSEC));
        }
      }

      final String url = getCapRequestUrl(path);

      CapHttpUtil.getInstance().requestPost(option, url, httpRequestParameter, parameterOrder, new CapHttpResponseListener() {
        @Override
        public void onFail(final int errorcode) {
          if(listener != null) {
            final CapServerResponse failResponse = CapServerResponse.build(ERROR_TYPE.UnknownFail);
            listener.onComplete(requestId, failResponse.toJsonString());
          }
        }

        @Override
        public void onSuccess(final int statusCode, final String resultString) {
          if(listener != null) {
            listener.onComplete(requestId, resultString);
          }
        }
      });
    } catch (final Exception e) {
      if(listener != null) {
        final CapServerResponse failResponse = CapServerResponse.build(ERROR_TYPE.ServerFail);
        listener.onComplete(requestId, failResponse.toJsonString());
      }
    }
  }

  /**
   * Receives the web-RPC id and a JSON string: the server's raw text on success, or a serialized
   * error response.
   */
  public interface WebRpcResponseListener {
    public void onComplete(long requestId, String resultJsonString);
  }

  /**
   * Reuses a prepared context by writing a fresh OTP and TXTIME into its own parameter map before
   * posting. A setup exception is only printed, and the listener is not called then.
   */
  public void sendSecureRequestUsingHttpContext(final CapRequestContext context, final ServerResponseListener listener) {
    try {
      // TXID must already be in the raw parameters as a String, because the OTP secret is derived
      // from it.
      final String txid = (String)context.getRequestRawParameter().get(ProtocolKey.TXID);
      final long serverTimeMSec = CapServerTime.getInstance().getServerTimeMsec();
      final String otp = CapOTPUtil.generateOTPCode(CapClient.getInstance().getConfig().getOTPSecret(txid, serverTimeMSec), serverTimeMSec);
      context.getRequestRawParameter().put(ProtocolKey.OTP, otp);
      context.getRequestRawParameter().put(ProtocolKey.TXTIME, serverTimeMSec);

      CapHttpUtil.getInstance().requestPost(context, new CapHttpResponseListener() {
        @Override
        public void onFail(final int errorcode) {
          if(listener != null) {
            listener.onComplete(CapServerResponse.build(ERROR_TYPE.UnknownFail));
          }
        }
  
        @Override
        public void onSuccess(final int statusCode, final String resultString) {
          CapServerResponse serverResponse = null;
          try {
            serverResponse = CapServerResponse.build(CapJsonUtil.parse(resultString));
          } catch (final Exception e) {
            e.printStackTrace();
            serverResponse = CapServerResponse.build(ERROR_TYPE.SuccessButExceptionFail);
          } finally {
            if(listener != null) {
              listener.onComplete(serverResponse);
            }
          }
        }
      });
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Sends once without queueing and ignores the outcome. The order becomes [SVER, TXID, TXTIME,
   * APPID, USER, OTP, UUID].
   */
  public void sendUUID(final String uuid, final String fprint) {
    try {
      final Map<String, Object> param = new HashMap<String, Object>();
      param.put(CapDefineKeys.ProtocolKey.USER, CapClient.getInstance().getUserId());
      param.put(CapDefineKeys.ProtocolKey.UUID, uuid);
      param.put(CapDefineKeys.ProtocolKey.FPRINT, fprint);
      final List<String> order = Arrays.asList(ProtocolKey.USER, ProtocolKey.UUID);
      sendSecureRequestAsDefault(CapHttpUtil.getInstance().generateRequestId(), PROCESS_MODE.runOnceImmediately, "/rpc/client/uuid", param, order, new ServerResponseListener() {
        @Override
        public void onComplete(final CapServerResponse response) {
          response.isSuccess();
        }
      });
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }
}
