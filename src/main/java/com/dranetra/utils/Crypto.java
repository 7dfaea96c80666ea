package com.dranetra.utils;

import android.util.Base64;

import com.dranetra.logging.LoggerFactory;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's value cipher for event database values and lead uploads: AES/ECB/PKCS5Padding, keyed
 * by the first 16 bytes of the SHA-256 of the key's UTF-8 bytes (so any key length works), text
 * UTF-8, ciphertext as standard Base64 without line breaks. null stays null and "" stays "". The
 * stand-in server uses the same cipher.
 */
public class Crypto {

    private static final String TAG = "Crypto";

    /**
     * 1 when lead values (fields, note, tote bags) are stored and sent encrypted.
     */
    public static final int LEADS_ENCRYPTION = 1;

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Encrypt a text.
     *
     * @param plain - text, may be null
     * @param key   - key of any length
     * @return - Base64 ciphertext; null for null, "" for ""; the text itself when encryption fails
     */
    public static String encrypt(String plain, String key) {
        if (null == plain || plain.isEmpty()) {
            return plain;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, createKey(key));
            return Base64.encodeToString(cipher.doFinal(plain.getBytes(UTF8)), Base64.NO_WRAP);
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).e("encrypt# failed: " + e.getMessage(), e);
            return plain;
        }
    }

    /**
     * Decrypt a text made by encrypt with the same key.
     *
     * @param cipherText - Base64 ciphertext, may be null
     * @param key        - key of any length
     * @return - the plain text; null for null, "" for ""; the text itself when it is not valid
     * ciphertext for this key
     */
    public static String decrypt(String cipherText, String key) {
        if (null == cipherText || cipherText.isEmpty()) {
            return cipherText;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, createKey(key));
            return new String(cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP)), UTF8);
        } catch (Exception e) {
            return cipherText;
        }
    }

    private static SecretKeySpec createKey(String key) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF8));
        byte[] aesKey = new byte[16];
        System.arraycopy(digest, 0, aesKey, 0, aesKey.length);
        return new SecretKeySpec(aesKey, "AES");
    }
}
