/*
 * Encrypts and decrypts text with AES in CBC mode with PKCS5 padding and carries the ciphertext as
 * Base64. Key and vector strings are turned into bytes with the platform default charset.
 * generateKey makes a random 128-bit key and returns it as upper-case hex through toHex.
 */
package fenvarix;

import android.util.Base64;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {
    /**
     * 加密
     *
     * @param key     密钥
     * @param vector  偏移量
     * @param message 原文
     */
    public static String encrypt(String key, String vector, String message) {
        // Stays null if any step throws, so callers get null instead of an exception. The key must
        // come to 16, 24 or 32 bytes and the vector to exactly 16, or cipher.init fails and lands
        // in the catch.
        String base64Str = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
            IvParameterSpec iv = new IvParameterSpec(vector.getBytes());
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);
            byte[] encrypted = cipher.doFinal(message.getBytes());
            // Base64.DEFAULT breaks long output into lines and ends it with a newline; decrypt
            // decodes with the same flag, which accepts these line breaks.
            base64Str = Base64.encodeToString(encrypted, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return base64Str;
    }

    /**
     * 解密
     */
    public static String decrypt(String key, String vector, String base64Message) {
        // Starts empty, so a bad key, vector, Base64 text or padding yields an empty result rather
        // than null, which differs from encrypt.
        String decrypted = "";
        try {
            byte[] encryptedBytes = Base64.decode(base64Message.getBytes(), Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
            IvParameterSpec iv = new IvParameterSpec(vector.getBytes());
            cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);
            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
            decrypted = new String(decryptedBytes, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decrypted;
    }

    /**
     * 生成随机密钥
     *
     * @return 密钥
     * @throws NoSuchAlgorithmException .
     */
    public static String generateKey() throws NoSuchAlgorithmException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        // 128 bits gives 16 key bytes, which toHex turns into 32 hex characters.
        keyGenerator.init(128);
        SecretKey secretKey = keyGenerator.generateKey();
        byte[] keyByte = secretKey.getEncoded();
        return toHex(keyByte);
    }

    /**
     * 转换16进制
     *
     * @param byteKey 密钥
     * @return 16进制
     */
    public static String toHex(byte[] byteKey) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < byteKey.length; i++) {
            // Masking with 0xFF reads the byte as unsigned: -5 becomes 251 and prints as fb. A
            // value below 16, such as 10, prints as a single digit a and is padded to 0a below, so
            // every byte yields exactly two characters.
            String hex = Integer.toHexString(byteKey[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            sb.append(hex.toUpperCase());
        }
        return sb.toString();
    }
}
