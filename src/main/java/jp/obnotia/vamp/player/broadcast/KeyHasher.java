/*
 * Returns 32 hex digits, two per digest byte, from the UTF-8 bytes; a null value is hashed as the
 * text "null".
 */
package jp.obnotia.vamp.player.broadcast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * キャッシュキー用のハッシュ（小文字の16進MD5）
 */
final class KeyHasher {

    private KeyHasher() {
    }

    static String hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking makes each byte unsigned, so -1 prints as "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException err) {
            throw new IllegalStateException(err);
        }
    }
}
