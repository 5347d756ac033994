/*
 * Hex MD5 digest helper; CapConfig.getOTPSecret relies on its lowercase output.
 */
package jp.elbeza.cap.internal.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class CapCryptUtil {

    /**
     * @return the MD5 digest of the UTF-8 text as 32 lowercase hex digits
     */
    public static String MD5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            StringBuilder builder = new StringBuilder();
            for (byte b : digest.digest(text.getBytes(StandardCharsets.UTF_8))) {
                // & 0xff drops the sign, so byte -1 gives "ff"; %02x pads 10 to "0a", which keeps
                // 32 digits.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
