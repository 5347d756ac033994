package jp.elbeza.cap.internal.security;

import android.util.Base64;
import android.util.Pair;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 with a 16 character key. The salted form is Base64(salt) + ":" + Base64(AES-CBC with the
 * random salt as IV); the older unsalted form is Base64(AES-ECB) without a ":".
 */
public class CapAes128CryptUtil {

    private static final String SALT_SEPARATOR = ":";
    private static final SecureRandom sRandom = new SecureRandom();

    public static String encryptAes128Salted(String key, String plainText) throws Exception {
        byte[] salt = new byte[16];
        sRandom.nextBytes(salt);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(salt));
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(salt, Base64.NO_WRAP) + SALT_SEPARATOR + Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /**
     * Throws when the text is in neither form or the key does not fit.
     * @return the plain text, and whether the text was salted
     */
    public static Pair<String, Boolean> decryptAes128Salted(String key, String encryptedText) throws Exception {
        int separator = encryptedText.indexOf(SALT_SEPARATOR);
        boolean salted = separator >= 0;
        Cipher cipher;
        byte[] encrypted;
        if (salted) {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] salt = Base64.decode(encryptedText.substring(0, separator), Base64.NO_WRAP);
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(salt));
            encrypted = Base64.decode(encryptedText.substring(separator + 1), Base64.NO_WRAP);
        } else {
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key));
            encrypted = Base64.decode(encryptedText, Base64.NO_WRAP);
        }
        return new Pair<String, Boolean>(new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8), salted);
    }

    private static SecretKeySpec secretKey(String key) {
        return new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
    }
}
