package com.solvenix.billing.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Message tokens shared by the app and its web service: a keyed digest (HMAC-SHA256) over a time
 * and one or more texts, written as lower-case hex. PropertyData signs its compact sorted text with
 * time 0; the sync upload signs time, e-mail and password. Plain Java, so the service can use it too.
 */
public class SecurityTokenManager {

    private static final String ALGORITHM = "HmacSHA256";

    private static final byte[] KEY = "MilesforTax.message.token.v1".getBytes(StandardCharsets.UTF_8);

    private SecurityTokenManager() {
    }

    /**
     * True only when sig is the token made over time, id and serial.
     */
    public static boolean verifyDeveloperSignature(long time, String sig, String id, String serial) {
        return createToken(time, id, serial).equals(sig);
    }

    /**
     * Each part is preceded by a newline, so ("ab", "c") and ("a", "bc") give different tokens. A
     * null part is taken as the text "null".
     */
    public static String createToken(long time, String... parts) {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(KEY, ALGORITHM));
            mac.update(String.valueOf(time).getBytes(StandardCharsets.UTF_8));
            for (String part : parts) {
                mac.update((byte) '\n');
                mac.update(String.valueOf(part).getBytes(StandardCharsets.UTF_8));
            }
            byte[] hash = mac.doFinal();
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            // HmacSHA256 is required on every Java and Android platform.
            throw new IllegalStateException(e);
        }
    }
}
