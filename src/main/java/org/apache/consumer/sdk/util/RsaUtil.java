/*
 * Encrypts UTF-8 text with an RSA public key given as Base64 of its X.509 bytes, using PKCS#1 v1.5
 * padding, and returns Base64 ciphertext.
 */
package org.apache.consumer.sdk.util;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA 加密
 */
public class RsaUtil {

    /**
     * 用 Base64 的 X.509 公钥加密，返回 Base64 密文
     */
    public static String encryptByPublicKey(String data, String publicKey) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // PKCS#1 v1.5 padding caps the input at the key length minus 11 bytes, for example 117
        // bytes for a 1024-bit key; longer input makes doFinal throw.
        return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }
}
