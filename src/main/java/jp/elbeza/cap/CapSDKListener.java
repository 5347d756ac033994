package jp.elbeza.cap;

/**
 * Callbacks of CapSDK, handed in by the app.
 */
public interface CapSDKListener {

    /**
     * @param initialized true when initialization succeeded, otherwise false.
     */
    void onInitialized(boolean initialized);

    /**
     * @param log A log line of the SDK.
     */
    void onLogged(String log);
}
