package jp.elbeza.cap;

/**
 * Callbacks of the content view, handed in by the app.
 */
public interface CapSDKContentViewListener {

    /**
     * @param contentId Content ID of the view.
     * @param responseCode One of CapSDK.CONTENTVIEW_RESPONSECODE_*.
     */
    void onContentViewDismissed(String contentId, int responseCode);

    /**
     * @param contentId Content ID of the view.
     * @param statusCode One of CapSDK.CONTENTVIEW_STATUSCODE_*.
     */
    void onContentViewStatusChanged(String contentId, int statusCode);
}
