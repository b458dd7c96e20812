/*
 * Computes a file's MD5 digest by reading it in 1024-byte chunks. The result is Base64 without
 * line breaks, not hex, so the 16-byte digest always comes out as a 24-character string. Returns
 * null for a null input, a path that is not a regular file, or a failed read.
 */
package fenvarix;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

public class FileHasher {

    public static String computeFileMd5(File file) {
        String md5 = null;

        if (file == null) {
            SdkLog.error("getFileMD5 fail, file is null");
            return md5;
        }

        if (!file.isFile()) {
            SdkLog.error("getFileMD5 fail, bad file");
            return md5;
        }

        MessageDigest digest = null;
        FileInputStream in = null;
        byte[] buffer = new byte[1024];
        int len = 0;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.error("getFileMD5 exception: " + e.toString());
            // a partly read file has no hash
            digest = null;
        } finally {
            // The stream is closed whether or not reading failed. A failed close is only logged,
            // so a file that was read fully still gets its hash.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    SdkLog.error("getFileMD5 close exception: " + e.toString());
                }
            }
        }
        if (digest != null) {
            md5 = Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        }
        return md5;
    }
}
