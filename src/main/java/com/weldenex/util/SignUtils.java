/*
 * Builds MD5-based signatures. All parameters are joined in order with no separator, the class's
 * fixed key string is appended, and the result is encoded (UTF-8 by default), hashed and
 * hex-encoded. signWithTime appends the current hour as a final parameter, so its signatures
 * change at each hour boundary, and both sides must compute the same hour.
 */
package com.weldenex.util;

import com.weldenex.service.NetworkManager;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Date;

/**
 * 签名算法
 *
 */
public class SignUtils {
    // 以服务器时间（取不到时用本地时间）的小时戳参与签名
    public static String signWithTime(String key, String data) {
        // Local time is always formatted, even when the network time ends up being used.
        String curTime = DateUtils.formatDate(new Date(), "yyyy-MM-dd HH");
        String netTime = NetworkManager.getInstance().formatNetworkTime("yyyy-MM-dd HH");
        String networkTimeWithCurTime = (null != netTime) ? netTime : curTime;

        // Both key and data are passed as ordinary parameters, so sign(key, data, hour)
        // concatenates key + data + hour and then appends the class constant KIT. For example "k",
        // "d", "H" signs "kdH" followed by KIT.
        return sign(key, data, networkTimeWithCurTime);
    }

    /**
     * Kit的KEY
     */
    private final static String KIT = "KESN Kit Framework";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * 签名
     *
     * @param params 要加入签名的数据
     * @return 签名字符串
     */
    public final static String sign(String... params) {
        return signWithCharset(KIT, UTF8, params);
    }

    /**
     * <p>签名</p><P>签名原理:把要加入签名的数据依次拼接在一起，最后把key拼接在尾部，组成需要签名的原始字符串。然后把原始字符串用指定字符集编码，最后做32位的MD5签名</P>
     *
     * @param character 字符集
     * @param params    要加入签名的数据
     * @return 签名字符串
     */
    public final static String signWithCharset(String key, Charset character, String... params) {
        // With no separators, ("ab","c") and ("a","bc") produce the same signature. With no params
        // the data is the key alone.
        String data = joinArray(params) + key;
        String signature = digestHex(data.getBytes(character), "MD5");
        return signature;
    }

    public static <T> String joinArray(T[] array) {
        StringBuffer sb = new StringBuffer();
        for (T item : array) {
            // A null element throws NullPointerException from toString.
            sb.append(item.toString());
        }
        return sb.toString();
    }

    /**
     * <p>获取摘要的16进制表现形式(用的是系统的API)</p>
     *
     * @param input 字节串
     * @param algo  算法名
     * @return 摘要内容
     */
    private static String digestHex(byte[] input, String algo) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algo);
            digest.update(input);
            return toHexString(digest.digest());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns null when the digest cannot be computed, and the stack trace is printed.
        return null;
    }

    /**
     * 字节数组转16进制字符串
     *
     * @param b
     * @return
     */
    private static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0, size = b.length; i < size; i++) {
            // Prefixing "00" and keeping the last two characters pads each byte to two digits:
            // "00a" becomes "0a", and "00ff" stays "ff".
            String plainText = "00" + Integer.toHexString(0xff & b[i]);
            //排除其多个0
            sb.append(plainText.substring(plainText.length() - 2));
        }
        return sb.toString();
    }

}
