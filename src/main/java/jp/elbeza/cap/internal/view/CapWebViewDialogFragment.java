/*
 * Builds the web content dialog from the fragment arguments "contentId" and
 * "useStartupProgressBar", using the hosting activity as context.
 */
package jp.elbeza.cap.internal.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class CapWebViewDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // コンテンツIDを取得
        String contentId = getArguments().getString("contentId");
        // getBoolean gives false when the argument is absent, so the progress panel is then off.
        boolean useProgressBar = getArguments().getBoolean("useStartupProgressBar");
        return new CapWebViewDialog(getActivity(), contentId, useProgressBar);
    }
}
