package fenvarix;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class CryptoUtil {

    /**
     * @param base64Key base64 of an X.509 encoded RSA public key
     */
    public static PublicKey loadPublicKey(String base64Key) throws Exception {
        // DEFAULT decoding accepts base64 that is split over several lines.
        byte[] encoded = Base64.decode(base64Key, Base64.DEFAULT);
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }

    /**
     * RSA/ECB/PKCS1Padding, base64 of the result
     */
    public static String encryptWithKey(String data, PublicKey key) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // PKCS#1 padding takes 11 bytes, so the UTF-8 data may be at most the key size less 11.
        // For example, a 2048-bit key allows 245 bytes; longer data throws. NO_WRAP keeps the
        // result on one line.
        return Base64.encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    /**
     * Opens base64 data that the server encrypted with its private key.
     */
    public static String decryptWithKey(String base64Data, PublicKey key) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        // Throws when the key does not match or the data was altered.
        return new String(cipher.doFinal(Base64.decode(base64Data, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }

    /**
     * The token key of servers older than 1.0.0.4: the hex MD5 of the app secret, its first half
     * the AES key and its second half the IV.
     */
    public static String deriveKey(String appSecret) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(appSecret.getBytes(StandardCharsets.UTF_8));
        // The digest in hex is split in two by decrypt.
        return AesCrypto.toHex(digest);
    }

    /**
     * Opens a token sent by a server older than 1.0.0.4; "" when the key doesn't fit.
     */
    public static String decrypt(String base64Data, String derivedKey) {
        // derivedKey needs at least 16 characters or substring throws. deriveKey's output gives
        // the 16-character key and the IV from the rest.
        return AesCrypto.decrypt(derivedKey.substring(0, 16), derivedKey.substring(16), base64Data);
    }
}
