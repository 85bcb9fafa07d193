/*
 * Builds the Api-Token header value. The current time in milliseconds, as decimal text, is
 * encrypted with AES in ECB mode with PKCS5 padding under a fixed 16-byte key, then Base64-encoded
 * without line breaks. Because the plaintext is a clock reading, each call yields a fresh token.
 */
package com.ellefen.idrsdk;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * description: Api-Token 生成工具
 */
final class AESUtil {

    // AES密钥（占位值，需替换为实际配置）
    private static final String API_KEY = "0123456789abcdef";

    /**
     * The current time in milliseconds, AES-encrypted under the SDK's key, Base64.
     */
    static String genAPIToken() {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(API_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            byte[] token = cipher.doFinal(String.valueOf(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(token, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

}
