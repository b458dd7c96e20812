/*
 * Builds encrypted requests for the latest-APK lookup and reads back their replies.
 * buildRequestInfo picks a host and public key by environment, encrypts a small device JSON with a
 * fresh AES key and IV, and encrypts that key and IV with the public key. The returned RequestInfo
 * carries the key, IV and public key, which parseLatestApkInfo needs to decrypt the reply and
 * check its parts. Both methods log and return null on any failure.
 */
package fenvarix;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.gardevex.securitycomsdk.R;
import com.gardevex.securitycomsdk.SecurityComManager;
import com.gardevex.securitycomsdk.bean.LatestApkInfo;
import com.gardevex.securitycomsdk.bean.RequestApkUrl;
import com.gardevex.securitycomsdk.bean.RequestInfo;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class ApkUpdateApi {

    /**
     * Any env other than ENV_PRE or ENV_TEST falls to the formal host and key. Returns null if AES
     * encryption yields null or any step throws.
     */
    public static RequestInfo buildRequestInfo(@NonNull Context context, int env, String api, long versionCode) {
        int hostResId;
        String pubKey;

        if (env == SecurityComManager.ENV_PRE) { // 预发布
            hostResId = R.string.scorpio_pre_host;
            // Each public key is a fixed prefix, a string resource and a fixed suffix joined in
            // that order. The pre-release branch joins the same parts as the formal one, so the
            // two differ only by host.
            pubKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQ".concat(context.getString(R.string.scorpio_formal_rsa_public))
                    .concat("vT2AKG8IzFbFSG1BvLRYY4AUQKlIuHq53U1+jtj0wghroPxEXqFAquoZ7H7LjN/xyO+F7qLBLsTXzSTZSHYTHL9SIt1LMg8wVn+NT9pjptAtw")
                    .concat("IDAQAB");
        } else if (env == SecurityComManager.ENV_TEST) { // 测试
            hostResId = R.string.scorpio_test_host;
            pubKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQ".concat(context.getString(R.string.scorpio_test_rsa_public))
                    .concat("wtesTAJFbcjyiu5BUg+xt3uavFvy0cZ7xPwKdn6oVDN4BPglH/yCq1Ppm+Tv0YEZo/Y3iLgNUo34JL7RIXMmJ18QJUUvg8fmJMl3u3Pj59Q")
                    .concat("IDAQAB");
        } else { // 正式
            hostResId = R.string.scorpio_formal_host;
            pubKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQ".concat(context.getString(R.string.scorpio_formal_rsa_public))
                    .concat("vT2AKG8IzFbFSG1BvLRYY4AUQKlIuHq53U1+jtj0wghroPxEXqFAquoZ7H7LjN/xyO+F7qLBLsTXzSTZSHYTHL9SIt1LMg8wVn+NT9pjptAtw")
                    .concat("IDAQAB");
        }

        Resources resources = context.getResources();
        String aesKey;
        String aesIvKey;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JSONObject jsonObject = new JSONObject();
        String deviceModel = Build.MODEL;
        String lang = Locale.getDefault().getLanguage();
        try {
            // aes key, iv
            aesKey = AesCrypto.generateKey().substring(0, 16);
            aesIvKey = AesCrypto.generateKey().substring(0, 16);
            // The AES key and IV are each encrypted with the environment's public key, so the
            // server side can recover them.
            String encryptedAesKey = CryptoUtil.encryptWithKey(aesKey, CryptoUtil.loadPublicKey(pubKey));
            String encryptedAesIvKey = CryptoUtil.encryptWithKey(aesIvKey, CryptoUtil.loadPublicKey(pubKey));

            // json
            jsonObject.put("model", deviceModel);
            jsonObject.put("lang", lang);
            jsonObject.put("scVc", versionCode);

            String encryptStr = AesCrypto.encrypt(aesKey, aesIvKey, String.valueOf(jsonObject));
            if (encryptStr == null) {
                SdkLog.error("getRequestInfo fail, encrypt fail");
                return null;
            }
            // The body is laid out as ciphertext@#encryptedKey@#encryptedIv. getBytes uses the
            // platform default charset, which on Android is UTF-8.
            out.write(encryptStr.getBytes());
            out.write("@#".getBytes());
            out.write(encryptedAesKey.getBytes());
            out.write("@#".getBytes());
            out.write(encryptedAesIvKey.getBytes());

        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.error("getRequestInfo exception: " + e.toString());
            return null;
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), out.toByteArray());
        // api is appended directly to the host string, so any path separator must already be in
        // one of the two.
        String url = resources.getString(hostResId) + api;
        return new RequestInfo(url, requestBody, aesKey, aesIvKey, pubKey);
    }

    /**
     * Works only with the RequestInfo returned by buildRequestInfo for the same call. Returns null
     * on failure.
     */
    public static LatestApkInfo parseLatestApkInfo(String response, RequestInfo requestInfo) {
        try {
            // Expects at least three @#-separated parts. With fewer, list[2] throws and the catch
            // returns null; a null response ends the same way.
            String[] list = response.split("@#");
            String json = AesCrypto.decrypt(requestInfo.getAesKey(), requestInfo.getAesIvKey(), list[0]);

            // Part 2 is decrypted with the request's public key and must equal part 1 exactly. The
            // decrypted JSON must also be non-empty before it is parsed.
            String signedText = CryptoUtil.decryptWithKey(list[2], CryptoUtil.loadPublicKey(requestInfo.getPubKey()));
            if (signedText.equals(list[1]) && !TextUtils.isEmpty(json)) {
                RequestApkUrl requestApkUrl = new Gson().fromJson(json, RequestApkUrl.class);
                int errorCode = requestApkUrl.getCode();
                if (errorCode == 200) {
                    RequestApkUrl.DataBean dataBean = requestApkUrl.getData();
                    if (dataBean != null) {
                        String updateUrl = dataBean.getApkUrl();
                        String md5 = dataBean.getApkMd5();
                        String apkSize = dataBean.getApkSize();
                        String versionCode = dataBean.getVersionCode();
                        // Size and version code are parsed by LongParser, so missing or non-digit
                        // values become 0 instead of failing the parse.
                        long apkSizeLong = LongParser.parseLong(apkSize);
                        long versionCodeLong = LongParser.parseLong(versionCode);
                        return new LatestApkInfo(updateUrl, md5, apkSizeLong, versionCodeLong);
                    } else {
                        SdkLog.error("getLatestApk data is null");
                    }
                } else {
                    SdkLog.error("getLatestApk errorCode: " + errorCode);
                }
            } else {
                SdkLog.error("cerfication error");
            }
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.error("getLatestApk exception: " + e.toString());
        }
        return null;
    }
}
