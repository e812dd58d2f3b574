package com.solvenix.billing.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible text encryption for device ids, web-page ids and server PINs: AES-128/CBC with a fixed
 * key and IV, so the same text always gives the same code. The output is Base64 wrapped at 76
 * characters with '\n' (callers strip the newlines); decryptText takes it wrapped or not.
 */
public class AccessCodeEncryption {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private static final String PASSPHRASE = "MilesforTax.access.code.v1";

    private AccessCodeEncryption() {
    }

    public static String encryptText(String text) throws GeneralSecurityException {
        byte[] encrypted = createCipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }

    public static String decryptText(String code) throws GeneralSecurityException {
        byte[] encrypted = Base64.decode(code, Base64.DEFAULT);
        return new String(createCipher(Cipher.DECRYPT_MODE).doFinal(encrypted), StandardCharsets.UTF_8);
    }

    /**
     * Key and IV are the two halves of the SHA-256 of the passphrase.
     */
    private static Cipher createCipher(int mode) throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(PASSPHRASE.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(Arrays.copyOfRange(hash, 0, 16), "AES"),
                new IvParameterSpec(Arrays.copyOfRange(hash, 16, 32)));
        return cipher;
    }
}
