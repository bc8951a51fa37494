/*
 * Gives two ways to get a 32-character lowercase hex MD5 digest of a string. md5 encodes with the
 * platform default charset and returns "" on any failure. md5Utf8 encodes as UTF-8 and rethrows
 * failures as RuntimeException. The two agree only when the default charset encodes the input the
 * same way UTF-8 does.
 */
package com.weldenex.util;

import java.security.MessageDigest;

public class Md5Utils {

    public static String md5(String string) {
        byte[] hash;
        try {
            // Algorithm names passed to MessageDigest.getInstance are matched case-insensitively,
            // so "md5" resolves the same as "MD5".
            hash = MessageDigest.getInstance("md5").digest(string.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            // Pads single-digit bytes: 0x0a becomes "a" from toHexString, so a "0" is added first
            // to give "0a".
            if ((b & 0xFF) < 0x10) hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }

    public static String md5Utf8(String source) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte bytes[] = md5.digest(source.getBytes("utf-8"));
            return Md5Utils.toHex(bytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
        StringBuilder ret = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // >> sign-extends negative bytes, and the 0x0f mask removes those bits. For 0xAB
            // (-85), -85 >> 4 = -6 (0xFFFFFFFA), masked to 10, giving 'a', and the low nibble
            // gives 'b'.
            ret.append(HEX_DIGITS[(bytes[i] >> 4) & 0x0f]);
            ret.append(HEX_DIGITS[bytes[i] & 0x0f]);
        }
        return ret.toString();
    }
}
