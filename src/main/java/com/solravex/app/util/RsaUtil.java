/*
 * Encrypts a string with an embedded RSA public key using PKCS#1 v1.5 padding and returns the
 * ciphertext as Base64, or null on any failure. On every call the PEM is stripped to its Base64
 * body, decoded and parsed as an X.509 public key, so nothing is cached between calls.
 */
package com.solravex.app.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/** 登录密码 RSA 公钥加密（PKCS1 填充），返回 Base64 */
public class RsaUtil {

    private static final String PUBLIC_KEY_PEM =
            "-----BEGIN PUBLIC KEY-----\n"
            + "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA8koAbIzVUd0hdYRgfvVV\n"
            + "dfIH7q6EHrVLV3FX+b2PEtDc8EkktgmfXlyd8Exvorpo2nIWntFJ+3zspiQ3okyq\n"
            + "D40dil7OAR4Z62UN45iSr+6MtXlxW/eqplDpeCkD3Q5H0oruiv2KpthU6NBLCuBA\n"
            + "ZPthb+3s8rQcWjBnsWYd/DVph+nAPJS7t2Xbx9yIF09Wbb/COoiFDglAZvJH+d4y\n"
            + "1ikfTYTFZfHasqqCCspLAqwFoBJbkdRX7dSRl5/LZw9K0TH98p5fg1mQWrxbxYiI\n"
            + "YopsYAm21UdRztgcCnH1idfxAiLbRoiSn9262nrAeG+Ewmslhfg96gk0ZdGq0cqW\n"
            + "DQIDAQAB\n"
            + "-----END PUBLIC KEY-----";

    public static String encrypt(String plain) {
        try {
            // Strips both armor lines and all whitespace, including the embedded newlines, leaving
            // only the Base64 of the DER key.
            String key = PUBLIC_KEY_PEM
                    .replace("-----BEGIN PUBLIC KEY-----", "")
                    .replace("-----END PUBLIC KEY-----", "")
                    .replaceAll("\\s", "");
            byte[] der = Base64.decode(key, Base64.DEFAULT);
            PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pub);
            // PKCS#1 padding limits input to the modulus length in bytes minus 11; a longer UTF-8
            // password makes doFinal throw, so the method returns null.
            byte[] out = cipher.doFinal(plain.getBytes("UTF-8"));
            // Base64.DEFAULT wraps output every 76 characters and ends with a newline. trim
            // removes only that trailing newline, so inner line breaks remain and are URL-encoded
            // by ApiClient.post.
            return Base64.encodeToString(out, Base64.DEFAULT).trim();
        } catch (Exception e) {
            // 异常时返回 null，由调用方处理
            return null;
        }
    }
}
