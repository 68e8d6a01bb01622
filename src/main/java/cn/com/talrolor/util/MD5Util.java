/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the 16-byte digest as 32 lower-case hex
 * digits.
 */
package cn.com.talrolor.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class MD5Util {
    /** Lower-case 32-digit hex MD5 of the UTF-8 bytes of s. */
    public static String getMD5(String s) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] digest = md.digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder(32);
        for (byte b : digest) {
            // Masking the signed byte to 0..255 makes byte -1 print as ff, not a sign-extended
            // value.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
