/*
 * The save files' encryption: AES/CBC/PKCS5Padding under the SHA-256 of a key, with a random IV
 * before the cipher text, the whole written as Base64 text (no line breaks).
 */
package lib.core.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
    /** The key of the PB files, which get none from the script. */
    private static final String BYTES_KEY = "g_spfactory_pb";

    public static String encrypt(String text, String key) throws GeneralSecurityException {
        return new String(encrypt(text.getBytes(StandardCharsets.UTF_8), key), StandardCharsets.US_ASCII);
    }

    public static byte[] encryptBytes(byte[] data) throws GeneralSecurityException {
        return encrypt(data, BYTES_KEY);
    }

    private static byte[] encrypt(byte[] data, String key) throws GeneralSecurityException {
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(data);
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return Base64.encode(out, Base64.NO_WRAP);
    }
}
