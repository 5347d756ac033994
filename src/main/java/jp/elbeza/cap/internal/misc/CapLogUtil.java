/*
 * Writes SDK log lines to the Android log under the tag CapSDK and forwards each line to the SDK
 * listener. debugLog emits only when the client config has debug enabled, while infoLog always
 * emits. Both prefix the message with the client's environment through getDecoratedMessage and
 * then call logSdkLogListener. Exceptions on these paths are caught and dropped or printed rather
 * than passed to the caller.
 */
package jp.elbeza.cap.internal.misc;

import android.util.Log;

import jp.elbeza.cap.CapSDK;
import jp.elbeza.cap.internal.CapClient;

public class CapLogUtil {

    private static String LOG = "CapSDK";

    public static void debugLog(String message) {
        try {
            // If the client or its config is not yet available, the resulting exception is caught
            // below and nothing is logged.
            if (CapClient.getInstance().getConfig().isDebug() == false) {
                return;
            }
            message = getDecoratedMessage(message);

            Log.d(LOG, message);
            logSdkLogListener(message);
        } catch (Exception e) { /* NOP */
        }
    }

    private static String getDecoratedMessage(String message) {
        StringBuilder builder = new StringBuilder();
        try {
            String environment = CapClient.getInstance().getEnvironment();
            // For example, environment "staging" gives "[staging] message", while "unknown" or an
            // empty value adds no prefix.
            if (!"unknown".equals(environment) && !"".equals(environment)) {
                builder.append("[").append(environment).append("] ");
            }
        } catch (Exception e) {
            // Nothing
        } finally {
            // Appending in finally keeps the message even when reading the environment throws.
            builder.append(message);
        }
        return builder.toString();
    }

    public static void infoLog(String message) {
        try {
            message = getDecoratedMessage(message);

            Log.i(LOG, message);
            logSdkLogListener(message);
        } catch (Exception e) { /* NOP */
        }
    }

    private static void logSdkLogListener(final String message) {
        try {
            if (CapClient.getInstance().getCapSDKListener() != null) {
                CapClient.getInstance().getCapSDKListener().onLogged(message);

                // For the C++ module the message also goes to native code, posted to the
                // activity's UI thread. This happens only when a listener is set, because it sits
                // inside the listener check.
                if (CapClient.getInstance().getConfig().isCppModule() && CapClient.getInstance().getActivity() != null) {
                    CapClient.getInstance().getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CapSDK.nativeInitializeOnLogged(message);
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
