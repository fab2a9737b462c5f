/*
 * Produces the stored text form of a password, and calling it twice on the same value gives the
 * same Base64 string.
 */
package com.rennedex;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class EncryptUtil {

    private static final byte[] KEY = "rennedex-backend".getBytes(StandardCharsets.UTF_8);

    /**
     * 密码写入前的编码: UTF-8 字节与固定密钥循环异或, 再转成 Base64 文本
     */
    public static String xOREncode(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            // KEY is 16 bytes, so input byte 16 reuses KEY[0] and byte 17 reuses KEY[1].
            bytes[i] ^= KEY[i % KEY.length];
        }
        return Base64.getEncoder().encodeToString(bytes);
    }

}
