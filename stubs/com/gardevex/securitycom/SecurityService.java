/*
 * Answers each binder call from its own fields: the known apps and secrets, the token issued at
 * init, the device tag and activation time set by register, the granted usage time, and the
 * answers and update package that tests set directly. Most calls first compare the caller's token
 * with the last one init issued. The permission and privacy-policy requests ignore their callback
 * and reply with a broadcast carrying RESULT. downloadApk reports its install result by a
 * broadcast from its own package, so tests run the looper before reading these results.
 */
package com.gardevex.securitycom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;

import com.gardevex.securitycomsdk.SecurityComManager;
import com.gardevex.securitycomsdk.bean.DeviceLockInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import fenvarix.AesCrypto;
import fenvarix.IActivateCallback;
import fenvarix.IDeviceLockInfoCallback;
import fenvarix.IDeviceTagCallback;
import fenvarix.IDownloadApkCallback;
import fenvarix.IInitCallback;
import fenvarix.IPermissionCallback;
import fenvarix.IPrivacyPolicyCallback;
import fenvarix.IRegisterCallback;
import fenvarix.ISecurityService;
import fenvarix.IStatusCallback;
import fenvarix.ISyncDataCallback;

/**
 * Stand-in for the SecurityCom system app's service, which these machines lack. Its binder does
 * the service's work from its input and its own state: the apps it knows, the device's tag,
 * activation and authorised usage time, the user's answers and a newer package of itself.
 * {@link SecurityComHost} installs it, as a device would, and sets what a device would.
 */
public class SecurityService extends Service {
    /** app id to app secret: the apps it knows */
    public final Map<String, String> apps = new HashMap<>();
    /** the version it reports */
    public String version = "1.1.2.1";
    /** the device's user's answers to requestPermissions and requestPrivacyPolicy */
    public boolean permissionAnswer, privacyPolicyAnswer;
    /** a newer package of itself: its bytes and version code */
    public byte[] updateBytes;
    public long updateVersionCode;

    public String token, deviceTag;
    /** -1 while not activated */
    public long activatedAt = -1;
    public long grantedMillis;

    /** Authorises usage time from the activation on, as a payment would. */
    public void grantTime(long millis) {
        grantedMillis += millis;
    }

    public boolean isActive() {
        return activatedAt >= 0;
    }

    public long availableMillis() {
        return Math.max(0, activatedAt + grantedMillis - System.currentTimeMillis());
    }

    public boolean isLocked() {
        return isActive() && availableMillis() == 0;
    }

    /** Whether the version it reports is lower than the given one, part by part as numbers. */
    public boolean isOlderThan(String other) {
        String[] mine = version.split("\\."), theirs = other.split("\\.");
        for (int i = 0; i < Math.max(mine.length, theirs.length); i++) {
            int a = i < mine.length ? Integer.parseInt(mine[i]) : 0;
            int b = i < theirs.length ? Integer.parseInt(theirs[i]) : 0;
            if (a != b) {
                return a < b;
            }
        }
        return false;
    }

    /** How servers older than 1.0.0.4 send the token: AES under the hex MD5 of the app secret. */
    public static String encryptToken(String token, String appSecret) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(appSecret.getBytes(StandardCharsets.UTF_8));
            String key = String.format("%032X", new BigInteger(1, md5));
            return AesCrypto.encrypt(key.substring(0, 16), key.substring(16), token);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void answer(String action, boolean result) {
        sendBroadcast(new Intent(action).putExtra("RESULT", result));
    }

    /** Installs the downloaded package over itself; a PackageInstaller status. */
    public int install(File apk) throws IOException {
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(apk)) {
            if (in.read(head) != 2 || head[0] != 'P' || head[1] != 'K') {
                return PackageInstaller.STATUS_FAILURE_INVALID;
            }
        }
        installedPackage().setLongVersionCode(updateVersionCode);
        return PackageInstaller.STATUS_SUCCESS;
    }

    /** Sends the installer's status for its own update, from its own package, as a device does. */
    public void reportInstall(int status, String message) {
        try {
            createPackageContext(SecurityComHost.PACKAGE, 0).sendBroadcast(
                    new Intent("com.securitycom.action.INSTALL_SELF_UPDATES")
                            .putExtra(PackageInstaller.EXTRA_STATUS, status)
                            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public PackageInfo installedPackage() {
        return shadowOf(getPackageManager()).getInternalMutablePackageInfo(SecurityComHost.PACKAGE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public final ISecurityService.Stub binder = new ISecurityService.Stub() {
        @Override
        public void init(String appId, String appSecret, String packageName, int sdkVersionCode,
                         String sdkVersionName, IInitCallback callback) throws RemoteException {
            if (!apps.containsKey(appId)) {
                callback.initFail(SecurityComManager.ERROR_CODE_NOT_AUTHORIZED, "Not authorized");
                return;
            }
            if (!apps.get(appId).equals(appSecret)) {
                callback.initFail(SecurityComManager.ERROR_CODE_BAD_APPSECRET, "Bad appSecret");
                return;
            }
            token = UUID.randomUUID().toString();
            callback.initSuccess(isOlderThan("1.0.0.4") ? encryptToken(token, appSecret) : token);
        }

        @Override
        public String getVersion(int sdkVersionCode, String sdkVersionName) {
            return version;
        }

        @Override
        public void getStatus(String appId, String token, int sdkVersionCode, String sdkVersionName,
                              IStatusCallback callback) throws RemoteException {
            if (!token.equals(SecurityService.this.token)) {
                callback.getStatusFail(SecurityComManager.ERROR_CODE_BAD_TOKEN, "Bad token");
                return;
            }
            callback.getStatusSuccess((isActive() ? SecurityComManager.STATUS_ACTIVATED : 0)
                    | (isLocked() ? SecurityComManager.STATUS_LOCKED : 0));
        }

        @Override
        public int getLockedReason(int sdkVersionCode, String sdkVersionName) {
            return isLocked() ? SecurityComManager.LOCK_REASON_TIMEOUT : 0;
        }

        @Override
        public void register(String appId, String token, int sdkVersionCode, String sdkVersionName,
                             IRegisterCallback callback) throws RemoteException {
            if (!token.equals(SecurityService.this.token)) {
                callback.registerFail(SecurityComManager.ERROR_CODE_BAD_TOKEN, "Bad token");
            } else if (isActive()) {
                callback.registerFail(SecurityComManager.ERROR_CODE_REGISTER_FAIL_WHEN_ACTIVE_STATUS, "Active");
            } else {
                deviceTag = UUID.randomUUID().toString();
                activatedAt = System.currentTimeMillis();
                callback.registerSuccess(deviceTag);
            }
        }

        @Override
        public void registerEasily(String appId, String token, int sdkVersionCode, String sdkVersionName,
                                   IRegisterCallback callback) throws RemoteException {
            register(appId, token, sdkVersionCode, sdkVersionName, callback);
        }

        @Override
        public void activate(String appId, String token, int sdkVersionCode, String sdkVersionName,
                             IActivateCallback callback) throws RemoteException {
            if (!token.equals(SecurityService.this.token)) {
                callback.activateFail(SecurityComManager.ERROR_CODE_BAD_TOKEN, "Bad token");
            } else if (isActive()) {
                callback.activateFail(SecurityComManager.ERROR_CODE_REACTIVATE, "Activated");
            } else {
                activatedAt = System.currentTimeMillis();
                callback.activateSuccess();
            }
        }

        @Override
        public void syncServerData(String appId, String token, int sdkVersionCode, String sdkVersionName,
                                   ISyncDataCallback callback) throws RemoteException {
            if (!token.equals(SecurityService.this.token)) {
                callback.syncDataFail(SecurityComManager.ERROR_CODE_BAD_TOKEN, "Bad token");
            } else if (deviceTag == null) {
                callback.syncDataFail(SecurityComManager.ERROR_CODE_BAD_STATE_SYNC_DATA, "Not registered");
            } else {
                callback.syncDataSuccess();
            }
        }

        @Override
        public void requestPermissions(int sdkVersionCode, String sdkVersionName, IPermissionCallback callback) {
            answer("com.securitycom.REQ_PERM", permissionAnswer);
        }

        @Override
        public void requestPrivacyPolicy(int sdkVersionCode, String sdkVersionName, IPrivacyPolicyCallback callback) {
            answer("com.securitycom.PRIVACY_POLICY", privacyPolicyAnswer);
        }

        @Override
        public void getDeviceTag(String appId, String token, int sdkVersionCode, String sdkVersionName,
                                 IDeviceTagCallback callback) throws RemoteException {
            if (!token.equals(SecurityService.this.token)) {
                callback.getDeviceTagFail(SecurityComManager.ERROR_CODE_BAD_TOKEN, "Bad token");
            } else if (deviceTag == null) {
                callback.getDeviceTagFail(SecurityComManager.ERROR_CODE_NULL_DEVICETAG, "Not registered");
            } else {
                callback.getDeviceTagSuccess(deviceTag);
            }
        }

        @Override
        public void downloadApk(String appId, String token, int sdkVersionCode, String sdkVersionName,
                                IDownloadApkCallback callback) throws RemoteException {
            if (!token.equals(SecurityService.this.token)) {
                callback.downloadFail(SecurityComManager.ERROR_CODE_BAD_TOKEN, "Bad token");
                return;
            }
            if (updateBytes == null || updateVersionCode <= installedPackage().getLongVersionCode()) {
                callback.downloadFail(SecurityComManager.ERROR_CODE_NO_UPDATES, "No updates");
                return;
            }
            File apk = new File(getCacheDir(), "securitycom-update.apk");
            int status;
            try {
                try (FileOutputStream out = new FileOutputStream(apk)) {
                    int chunk = Math.max(1, updateBytes.length / 4);
                    for (int done = 0; done < updateBytes.length; ) {
                        int length = Math.min(chunk, updateBytes.length - done);
                        out.write(updateBytes, done, length);
                        done += length;
                        callback.downloadProgress((int) (done * 100L / updateBytes.length));
                    }
                }
                status = install(apk);
            } catch (IOException e) {
                callback.downloadFail(SecurityComManager.ERROR_CODE_UNKNOWN, e.toString());
                return;
            }
            reportInstall(status, status == PackageInstaller.STATUS_SUCCESS ? "Installed" : "Invalid package");
        }

        @Override
        public void getDeviceLockInfo(String appId, String token, int sdkVersionCode, String sdkVersionName,
                                      IDeviceLockInfoCallback callback, boolean isQueryServer) throws RemoteException {
            if (!token.equals(SecurityService.this.token)) {
                callback.getDeviceLockInfoFail(SecurityComManager.ERROR_CODE_BAD_TOKEN, "Bad token");
            } else if (!isActive()) {
                callback.getDeviceLockInfoFail(SecurityComManager.ERROR_CODE_NOT_ACTIVATED, "Not activated");
            } else {
                callback.getDeviceLockInfoSuccess(new DeviceLockInfo(activatedAt + grantedMillis, availableMillis()));
            }
        }
    };
}
