package jp.elbeza.cap;

import java.util.HashMap;
import java.util.Map;

import jp.elbeza.cap.internal.misc.CapJsonUtil;
import jp.elbeza.cap.internal.security.CapCryptUtil;

/**
 * CapSDK configuration handed to CapSDK.initialize by the app.
 */
public class CapConfig {

    /**
     * Hosts of the CAP server ("host" or "host:port", without scheme). The app points them at
     * its server before initialize.
     */
    public static String sCapServerProductionHost = "";
    public static String sCapServerSandboxHost = "";

    /**
     * Content view url used in sandbox when neither the config nor the server gives one.
     */
    public static String sCapContentSandboxUrl = "";

    /**
     * The 16 character AES-128 key that the server shares for this app. The app sets it before
     * initialize; every config, the one that build(appId) makes included, uses it.
     */
    public static String sCapSecureKey = "";

    private int mAppid = 0;
    private boolean mDebug = false;
    private boolean mSandbox = false;
    private boolean mCppModule = false;
    private String mContentViewUrl = "";
    private String mLang = "";

    /**
     * A config with only the app id set. A non-numeric id throws NumberFormatException.
     */
    public static CapConfig build(String appId) {
        return new CapConfig().setAppid(Integer.parseInt(appId));
    }

    public int getAppid() {
        return mAppid;
    }

    public boolean isDebug() {
        return mDebug;
    }

    public boolean isSandbox() {
        return mSandbox;
    }

    public boolean isCppModule() {
        return mCppModule;
    }

    public String getContentViewUrl() {
        return mContentViewUrl;
    }

    public String getLang() {
        return mLang;
    }

    public String getSecureKey() {
        return sCapSecureKey;
    }

    /**
     * The one-time password secret of one request: the server derives the same value from the
     * app's secure key and the TXID and TXTIME that the request carries.
     */
    public String getOTPSecret(String txid, long timeMSec) {
        return CapCryptUtil.MD5(getSecureKey() + txid + timeMSec);
    }

    public CapConfig setAppid(int appid) {
        mAppid = appid;
        return this;
    }

    public CapConfig setDebug(boolean debug) {
        mDebug = debug;
        return this;
    }

    public CapConfig setSandbox(boolean sandbox) {
        mSandbox = sandbox;
        return this;
    }

    public CapConfig setCppModule(boolean cppModule) {
        mCppModule = cppModule;
        return this;
    }

    public CapConfig setContentViewUrl(String url) {
        mContentViewUrl = url;
        return this;
    }

    public CapConfig setLang(String lang) {
        mLang = lang;
        return this;
    }

    /**
     * The settings as JSON for the debug log; the secure key is left out.
     */
    public String toJson() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("appid", mAppid);
        map.put("debug", mDebug);
        map.put("sandbox", mSandbox);
        map.put("cppModule", mCppModule);
        map.put("contentViewUrl", mContentViewUrl);
        map.put("lang", mLang);
        return CapJsonUtil.stringify(map);
    }
}
