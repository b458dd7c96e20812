/*
 * Client side of an SDK that reaches a separate system app over Binder, finds it by a fixed
 * package name, and passes its answers on to listeners in the host app. init checks the host, the
 * server package and the network, then binds the service. ServiceConnector.onServiceConnected then
 * calls requestInit, which stores the session token and the server version that most later calls
 * check before they send their remote request. Remote callbacks and the broadcasts caught by
 * ActionReceiver flow into the notify helpers, which deliver each result on the main thread and
 * record a statistics event through recordEvent. release unbinds, drops the service and
 * unregisters the receivers, so guarded calls then fail as not initialized until init runs again.
 */
package fenvarix;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.gardevex.securitycomsdk.R;
import com.gardevex.securitycomsdk.SecurityComManager;
import com.gardevex.securitycomsdk.bean.DeviceLockInfo;
import com.gardevex.securitycomsdk.bean.LatestApkInfo;
import com.gardevex.securitycomsdk.bean.RequestInfo;

import java.io.File;

import okhttp3.Call;
import okhttp3.Response;

/**
 * All session state lives in public fields. These are shared by the outer class, the inner
 * ServiceConnector and ActionReceiver, and the anonymous remote callbacks. Only the two receiver
 * methods are synchronized.
 */
public class SecurityComImpl extends SecurityComManager {
    /**
     * Set only by requestInit's success callback, after decryption for servers older than 1.0.0.4.
     * When it is empty, most calls fail with ERROR_CODE_NO_INITED. release does not clear it.
     */
    public String token;//token
    /**
     * Binder proxy set in onServiceConnected and cleared by onServiceDisconnected, onBindingDied,
     * release and the creation of a new connector. While it is null, init takes the bind path
     * instead of calling requestInit directly.
     */
    public ISecurityService remoteService; //client service
    /**
     * Created by prepareServiceConnection. A failed bind or release sets it to null, so the next
     * init builds a fresh connector.
     */
    public ServiceConnector serviceConnection;
    /**
     * Stored by init only after its parameter checks pass. It is used for network checks, receiver
     * registration and the package name in stats.
     */
    public Context context;
    /**
     * Set to true just before bindService so that onServiceConnected continues with requestInit.
     * It is set to false after a failed bind, a disconnect or a dead binding; a later
     * onServiceConnected then releases the session instead of initializing it.
     */
    public boolean bound;
    /**
     * appId and appSecret are stored by init and sent with the remote calls. sdkServerVersion is
     * the server's dotted version string, read after a successful init. VersionUtil compares it to
     * gate registerEasily, getDeviceTag and getDeviceLockInfo.
     */
    public String appId, appSecret, sdkServerVersion;

    /**
     * One receiver per broadcast kind (permission, privacy policy, install), registered on first
     * use. Later requests reuse it by replacing its listeners, and release unregisters it.
     */
    public ActionReceiver permissionReceiver, privacyPolicyReceiver, installReceiver;

    // 打点
    public String deviceTag;
    /**
     * Server package as accepted by getServerPackage. It is refreshed by init, by getSupportedApis
     * and, when still null, by getLatestApk. It is read for the version-range checks and for the
     * version name sent with stats.
     */
    public PackageInfo serverPackageInfo;
    /**
     * The host app's own version, read at the start of init and sent with each stats event. If the
     * lookup fails, the name stays null and the code stays 0.
     */
    public String hostVersionName;
    public long hostVersionCode;

    /**
     * The modes understood by isInstallSupported; download-and-install is the only one.
     */
    public enum InstallMode {
        DOWNLOAD_AND_INSTALL
    }

    /**
     * Checks run in a fixed order and stop at the first failure: parameters, then a valid server
     * package, then a supported server version code, then network. Each failure goes to initFail
     * with its own code. If a service from an earlier init is still connected, requestInit runs on
     * it at once; otherwise bindRemoteService starts binding and requestInit follows from
     * onServiceConnected.
     */
    @Override
    public void init(Context context, String appId, String appSecret, IInitListener listener) {
        // The host version is read before the parameter check, so stats sent by a failing init
        // still carry it when the context is non-null.
        if (context != null) {
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            try {
                PackageInfo myPackageInfo = packageManager.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
                // Uses the same helper as for the server package, so from API 28 on this is the
                // long version code.
                hostVersionCode = getServerVersionCode(myPackageInfo);
                hostVersionName = myPackageInfo.versionName;
            } catch (PackageManager.NameNotFoundException exception) {
                exception.printStackTrace();
                SdkLog.warn("Get host app version code fail");
            }
        }

        // A null context was skipped above, so it is caught here together with an empty appId or
        // appSecret as ERROR_CODE_BAD_PARAM.
        if (context == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSecret)) {
            SdkLog.error("init fail, context, appId or appSecret is null");
            notifyInitFail(listener, ERROR_CODE_BAD_PARAM, describeError(ERROR_CODE_BAD_PARAM));
            return;
        }

        this.context = context;
        // Caches the accepted package for the later checks in registerEasily, downloadAndInstall,
        // getLatestApk and the stats bundle. A missing, disabled or non-system package yields null
        // here.
        serverPackageInfo = getServerPackage(context);
        if (serverPackageInfo == null) {
            SdkLog.error("init fail, has no securitycom");
            notifyInitFail(listener, ERROR_CODE_NOT_SUPPORT, describeError(ERROR_CODE_NOT_SUPPORT));
            return;
        }

        // A server version code between 1000 and 1051, or below 20, stops init with
        // ERROR_CODE_NOT_SUPPORT_SDK.
        if (!isSupportedVersion(serverPackageInfo)) {
            SdkLog.error("init fail, not support sdk");
            notifyInitFail(listener, ERROR_CODE_NOT_SUPPORT_SDK, describeError(ERROR_CODE_NOT_SUPPORT_SDK));
            return;
        }

        if (!NetworkUtil.isNetworkConnected(context)) {
            SdkLog.error("init fail, no network");
            notifyInitFail(listener, ERROR_CODE_NO_NETWORK, describeError(ERROR_CODE_NO_NETWORK));
            return;
        }

        // Stored only after every check has passed, so a failed init leaves the earlier values in
        // place.
        this.appId = appId;
        this.appSecret = appSecret;
        // Must run before binding: it either creates the ServiceConnection that bindRemoteService
        // hands to bindService or points an existing one at this listener. Creating a new one also
        // sets remoteService to null, which forces the bind path below.
        prepareServiceConnection(listener);

        if (remoteService == null) {
            bindRemoteService(context, listener);
        } else {
            requestInit(listener);
        }
    }

    /**
     * Numeric form of the SDK version. The same number and its dotted string are repeated as
     * literals in each remote call, and the string also goes into each stats event.
     */
    @Override
    public int getSdkVersionCode() {
        return 10405;
    }

    @Override
    public String getSdkVersionName() {
        return "1.0.4.5";
    }

    /**
     * True only when the server package is installed, enabled, and a system or updated system app.
     * Its version code is not checked here, unlike in init.
     */
    @Override
    public boolean isSupportSecurityCom(Context context) {
        return (getServerPackage(context) != null);
    }

    /**
     * Returns a bit mask of reasons: 1 when the server package is missing, 2 when it is disabled,
     * 4 when it is neither a system nor an updated system app. An installed package that is both
     * disabled and a plain user app gives 2 + 4 = 6. A usable package gives 0, and so does a null
     * context.
     */
    @Override
    public int getNotSupportReason(Context context) {
        if (context == null) {
            SdkLog.error("getNotSupportReason fail, context is null");
            return 0;
        }

        int returnVal = 0;
        PackageInfo pkgInfo = getServerPackageInfo(context);
        if (pkgInfo == null) {
            SdkLog.warn("getServerPkgInfo fail, no server pkg");
            returnVal += 1;
        } else {
            // Reached only when the package exists, so bit 1 never combines with bits 2 or 4.
            if (!pkgInfo.applicationInfo.enabled) {
                SdkLog.warn("getServerPkgInfo server pkg is not enabled");
                recordEvent(StatsReporter.StatsEvent.SDK_DISABLED, 1, "flags:" + pkgInfo.applicationInfo.flags);
                returnVal += 2;
            }

            if ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
                SdkLog.warn("getServerPkgInfo server pkg is not a system app");
                returnVal += 4;
            }
        }

        return returnVal;
    }

    /**
     * Requires a bound service, a token and an appId, then a network. The status arrives
     * asynchronously through StatusCallback and is handed to notifyStatusSuccess or
     * notifyStatusFail. A RemoteException thrown by the call itself becomes ERROR_CODE_UNKNOWN.
     */
    @Override
    public void getStatus(final IStatusListener listener) {
        if (remoteService == null || TextUtils.isEmpty(token) || TextUtils.isEmpty(appId)) {
            SdkLog.error("Can't get status, mService or mToken or mAppId is null");
            notifyStatusFail(listener, ERROR_CODE_NO_INITED, describeError(ERROR_CODE_NO_INITED));
            return;
        }

        if (!NetworkUtil.isNetworkConnected(context)) {
            SdkLog.error("Can't getStatus, no network");
            notifyStatusFail(listener, ERROR_CODE_NO_NETWORK, describeError(ERROR_CODE_NO_NETWORK));
            return;
        }

        try {
            remoteService.getStatus(appId, token, 10405, "1.0.4.5", new StatusCallback() {
                @Override
                public void getStatusSuccess(int status) {
                    SdkLog.info("getStatusSuccess status: " + status);
                    notifyStatusSuccess(listener, status);
                }

                @Override
                public void getStatusFail(int reason, String str) {
                    SdkLog.error("getStatusFail reason: " + reason);
                    notifyStatusFail(listener, reason, str);
                }
            });
        } catch (RemoteException exception) {
            SdkLog.error("getStatus fail, exception: " + exception.toString());
            notifyStatusFail(listener, ERROR_CODE_UNKNOWN, describeError(ERROR_CODE_UNKNOWN));
            exception.printStackTrace();
        }
    }

    /**
     * Synchronous remote query with no listener. It returns 0 when not initialized and when the
     * call throws, and passes any server value, including negative ones, back unchanged. The stats
     * detail records -4 for not initialized, -1 for a RemoteException and -5 for a negative server
     * reason.
     */
    @Override
    public int getLockedReason() {
        if (remoteService == null || TextUtils.isEmpty(token)) {
            SdkLog.error("Can't get LockedReason, mService or mToken is null");
            recordEvent(StatsReporter.StatsEvent.SDK_GET_LOCK_REASON, 1, "-4");
            return 0;
        }

        try {
            int reason = remoteService.getLockedReason(10405, "1.0.4.5");
            // A reason of zero or more is logged as success with the reason itself as detail, so a
            // server answer of 3 is recorded as "3".
            if (reason >= 0) {
                recordEvent(StatsReporter.StatsEvent.SDK_GET_LOCK_REASON, 0, "" + reason);
            } else {
                recordEvent(StatsReporter.StatsEvent.SDK_GET_LOCK_REASON, 1, "-5");
            }
            return reason;
        } catch (RemoteException exception) {
            SdkLog.error("getLockedReason fail, exception: " + exception.toString());
            recordEvent(StatsReporter.StatsEvent.SDK_GET_LOCK_REASON, 1, "-1");
            exception.printStackTrace();
        }

        return 0;
    }

    /**
     * Relies on the context stored by init, so it does nothing but log and record -4 until init
     * has accepted its parameters. It shows a DownloadDialog built for the server's version code
     * and records success as soon as the dialog is shown.
     */
    @Override
    public void launchDownloadComp() {
        if (context == null) {
            SdkLog.error("Can't launch download component, mContext is null, need init again");
            recordEvent(StatsReporter.StatsEvent.SDK_DOWNLOAD_COMP, 1, "-4");
            return;
        }

        PackageInfo pkgInfo = getServerPackage(context);
        if (pkgInfo == null) {
            SdkLog.error("Can't launch download component, not support securitycom");
            recordEvent(StatsReporter.StatsEvent.SDK_DOWNLOAD_COMP, 1, "-5");
            return;
        }

        // The package is looked up again instead of reading serverPackageInfo, so a package
        // disabled since init is caught here and recorded as -5.
        BaseCenterDialog dialog = DownloadDialog.getInstance(context, getServerVersionCode(pkgInfo));
        dialog.show();
        recordEvent(StatsReporter.StatsEvent.SDK_DOWNLOAD_COMP, 0, "1");
    }

    /**
     * Same steps as the no-argument form but with a context supplied by the caller, so it works
     * without a prior init.
     */
    @Override
    public void launchDownloadComp(Context context) {
        if (context == null) {
            SdkLog.error("Can't launch download component, context is null, need init again");
            recordEvent(StatsReporter.StatsEvent.SDK_DOWNLOAD_COMP, 1, "-4");
            return;
        }

        PackageInfo pkgInfo = getServerPackage(context);
        if (pkgInfo == null) {
            SdkLog.error("Can't launch download component, not support securitycom");
            recordEvent(StatsReporter.StatsEvent.SDK_DOWNLOAD_COMP, 1, "-5");
            return;
        }

        BaseCenterDialog dialog = DownloadDialog.getInstance(context, getServerVersionCode(pkgInfo));
        dialog.show();
        recordEvent(StatsReporter.StatsEvent.SDK_DOWNLOAD_COMP, 0, "1");
    }

    @Override
    public void registerEasily(IRegisterListener listener) {
        if (remoteService == null || context == null || TextUtils.isEmpty(token) || TextUtils.isEmpty(appId)) {
            SdkLog.error("Can't register, need init again");
            notifyRegisterFail(listener, ERROR_CODE_NO_INITED, describeError(ERROR_CODE_NO_INITED), false);
            return;
        }

        if (!NetworkUtil.isNetworkConnected(context)) {
            SdkLog.error("Can't register, no network");
            notifyRegisterFail(listener, ERROR_CODE_NO_NETWORK, describeError(ERROR_CODE_NO_NETWORK), false);
            return;
        }

        // serverPackageInfo comes from init. A null one gives version code 0 and so counts as too
        // low.
        if (isVersionTooLow(serverPackageInfo)) {
            notifyRegisterFail(listener, ERROR_CODE_NOT_SUPPORT_API, describeError(ERROR_CODE_NOT_SUPPORT_API), false);
            return;
        }

        if (VersionUtil.compare(sdkServerVersion, "1.0.0.9") < 0) {
            SdkLog.info("Can't call registerEasily, the api is not supported in SDK Server version: " + sdkServerVersion);
            requestPrivacyPolicy(new PrivacyPolicyFallback(this, listener));
            return;
        }

        try {
            remoteService.registerEasily(appId, token, 10405, "1.0.4.5", new RegisterCallback() {
                @Override
                public void registerSuccess(String deviceTag) {
                    SdkLog.info("registerSuccess");
                    // Cached so that later stats events carry the device tag.
                    setDeviceTag(deviceTag);
                    notifyRegisterSuccess(listener, deviceTag, false);
                }

                @Override
                public void registerFail(int reason, String str) {
                    SdkLog.warn("registerFail reason: " + reason);
                    notifyRegisterFail(listener, reason, str, false);
                }
            });
        } catch (RemoteException exception) {
            SdkLog.error("register fail, exception: " + exception.toString());
            notifyRegisterFail(listener, ERROR_CODE_UNKNOWN, describeError(ERROR_CODE_UNKNOWN), false);
            exception.printStackTrace();
        }
    }

    /**
     * Registers without the version gates of registerEasily. On success, the returned device tag
     * is cached for stats and passed on. The true flag makes stats record SDK_REGISTER.
     */
    @Override
    public void register(final IRegisterListener listener) {
        if (remoteService == null || context == null || TextUtils.isEmpty(token) || TextUtils.isEmpty(appId)) {
            SdkLog.error("Can't register, need init again");
            notifyRegisterFail(listener, ERROR_CODE_NO_INITED, describeError(ERROR_CODE_NO_INITED), true);
            return;
        }

        if (!NetworkUtil.isNetworkConnected(context)) {
            SdkLog.error("Can't register, no network");
            notifyRegisterFail(listener, ERROR_CODE_NO_NETWORK, describeError(ERROR_CODE_NO_NETWORK), true);
            return;
        }

        try {
            remoteService.register(appId, token, 10405, "1.0.4.5", new RegisterCallback() {
                @Override
                public void registerSuccess(String deviceTag) {
                    SdkLog.info("registerSuccess");
                    setDeviceTag(deviceTag);
                    notifyRegisterSuccess(listener, deviceTag, true);
                }

                @Override
                public void registerFail(int reason, String str) {
                    SdkLog.warn("registerFail reason: " + reason);
                    notifyRegisterFail(listener, reason, str, true);
                }
            });
        } catch (RemoteException exception) {
            SdkLog.error("register fail, exception: " + exception.toString());
            notifyRegisterFail(listener, ERROR_CODE_UNKNOWN, describeError(ERROR_CODE_UNKNOWN), true);
            exception.printStackTrace();
        }
    }

    /**
     * Same guards as register: a session first, then a network. The result comes only through
     * ActivateCallback.
     */
    @Override
    public void activate(final IActivateListener listener) {
        if (remoteService == null || context == null || TextUtils.isEmpty(token) || TextUtils.isEmpty(appId)) {
            SdkLog.error("Can't activate, need init again");
            notifyActivateFail(listener, ERROR_CODE_NO_INITED, describeError(ERROR_CODE_NO_INITED));
            return;
        }

        if (!NetworkUtil.isNetworkConnected(context)) {
            SdkLog.error("Can't activate, no network");
            notifyActivateFail(listener, ERROR_CODE_NO_NETWORK, describeError(ERROR_CODE_NO_NETWORK));
            return;
        }

        try {
            remoteService.activate(appId, token, 10405, "1.0.4.5", new ActivateCallback() {
                @Override
                public void activateSuccess() {
                    SdkLog.info("activateSuccess");
                    notifyActivateSuccess(listener);
                }

                @Override
                public void activateFail(int reason, String str) {
                    SdkLog.warn("activateFail reason: " + reason);
                    notifyActivateFail(listener, reason, str);
                }
            });
        } catch (RemoteException exception) {
            SdkLog.warn("activateFail exception: " + exception.toString());
            notifyActivateFail(listener, ERROR_CODE_UNKNOWN, describeError(ERROR_CODE_UNKNOWN));
            exception.printStackTrace();
        }
    }

    /**
     * Same guards as register. The callback carries no data, only success or a server reason code
     * that is passed on to the listener unchanged.
     */
    @Override
    public void syncServerData(final ISyncDataListener listener) {
        if (remoteService == null || context == null || TextUtils.isEmpty(token) || TextUtils.isEmpty(appId)) {
            SdkLog.error("Can't syncServerData, need init again");
            notifySyncDataFail(listener, ERROR_CODE_NO_INITED, describeError(ERROR_CODE_NO_INITED));
            return;
        }

        if (!NetworkUtil.isNetworkConnected(context)) {
            SdkLog.error("Can't syncServerData, no network");
            notifySyncDataFail(listener, ERROR_CODE_NO_NETWORK, describeError(ERROR_CODE_NO_NETWORK));
            return;
        }

        try {
            remoteService.syncServerData(appId, token, 10405, "1.0.4.5", new SyncDataCallback() {
                @Override
                public void syncDataSuccess() {
                    notifySyncDataSuccess(listener);
                }

                @Override
                public void syncDataFail(int reason, String str) {
                    SdkLog.warn("syncDataFail reason: " + reason);
                    notifySyncDataFail(listener, reason, str);
                }
            });
        } catch (RemoteException exception) {
            SdkLog.warn("syncDataFail exception: " + exception.toString());
            notifySyncDataFail(listener, ERROR_CODE_UNKNOWN, describeError(ERROR_CODE_UNKNOWN));
            exception.printStackTrace();
        }
    }

    /**
     * Tears down in this order: unbind, drop references, unregister receivers, record. token,
     * appId and appSecret stay set, but with remoteService null the guarded methods report
     * ERROR_CODE_NO_INITED. requestInit's failure paths and onServiceConnected, when bound is
     * false, also call it.
     */
    @Override
    public void release() {
        SdkLog.info("release");
        // unbindService throws when the connection is not bound, for example after a failed bind.
        // The catch lets the rest of release still run.
        try {
            if (context != null && serviceConnection != null) {
                context.unbindService(serviceConnection);
            }
        } catch (Exception exception) {
            SdkLog.error("release exception: " + exception.toString());
        }


        // A null connection makes the next prepareServiceConnection build a new one. A null
        // service makes the next init bind again instead of reusing a dead proxy.
        serviceConnection = null;
        remoteService = null;

        if (context != null) {
            // The ids match registerReceiver: 1 permission, 2 privacy policy, 3 install. Each one
            // is skipped if its receiver is already null.
            unregisterReceiver(context.getApplicationContext(), 1);
            unregisterReceiver(context.getApplicationContext(), 2);
            unregisterReceiver(context.getApplicationContext(), 3);
        }

        recordEvent(StatsReporter.StatsEvent.SDK_RELEASE, 0, "");
    }

    /**
     * The result can arrive either through PermissionCallback or as a broadcast caught by
     * permissionReceiver. Both notify the same listener, so the receiver is registered, or pointed
     * at this listener, before the remote call starts. A missing or false RESULT in the broadcast
     * is reported as ERROR_CODE_NO_PERMISSION.
     */
    @Override
    public void requestPermissions(final IPermissionRequestListener listener) {
        if (remoteService == null) {
            SdkLog.error("Can't requestPermissions, need init again");
            notifyPermissionFail(listener, ERROR_CODE_NO_INITED, describeError(ERROR_CODE_NO_INITED));
            return;
        }

        try {
            if (permissionReceiver == null) {
                // If registerReceiver returns null, the field stays null and the next request
                // tries to register again.
                permissionReceiver = registerReceiver(context.getApplicationContext(), 1, listener);
            } else {
                // setListeners overwrites all three slots, so the other two become null. The
                // receiver is registered only for the permission action, so they are not needed.
                permissionReceiver.setListeners(listener, null, null);
            }

            remoteService.requestPermissions(10405, "1.0.4.5", new PermissionCallback() {
                @Override
                public void requestSuccess() {
                    notifyPermissionSuccess(listener);
                }

                @Override
                public void requestFail(int reason, String str) {
                    notifyPermissionFail(listener, reason, str);
                }
            });
        } catch (RemoteException exception) {
            notifyPermissionFail(listener, ERROR_CODE_UNKNOWN, describeError(ERROR_CODE_UNKNOWN));
            exception.printStackTrace();
        }
    }

    /**
     * Mirrors requestPermissions for the privacy policy: receiver id 2 and the privacy policy
     * broadcast action. A broadcast with a missing or false RESULT is reported as
     * ERROR_CODE_NOT_SIGN_PRIVACY_POLICY. registerEasily also reaches this method on older
     * servers.
     */
    @Override
    public void requestPrivacyPolicy(final IPrivacyPolicyRequestListener listener) {
        if (remoteService == null) {
            SdkLog.error("Can't requestPrivacyPolicy, need init again");
            notifyPrivacyPolicyFail(listener, ERROR_CODE_NO_INITED, describeError(ERROR_CODE_NO_INITED));
            return;
        }

        try {
            if (privacyPolicyReceiver == null) {
                privacyPolicyReceiver = registerReceiver(context.getApplicationContext(), 2, listener);
            } else {
                privacyPolicyReceiver.setListeners(null, listener, null);
            }

            remoteService.requestPrivacyPolicy(10405, "1.0.4.5", new PrivacyPolicyCallback() {
                @Override
                public void requestSuccess() {
                    notifyPrivacyPolicySuccess(listener);
                }

                @Override
                public void requestFail(int reason, String str) {
                    notifyPrivacyPolicyFail(listener, reason, str);
                }
            });
        } catch (RemoteException exception) {
            notifyPrivacyPolicyFail(listener, ERROR_CODE_UNKNOWN, describeError(ERROR_CODE_UNKNOWN));
            exception.printStackTrace();
        }
    }

    @Override
    public void getDeviceTag(IDeviceTagListener listener) {
        if (remoteService == null) {
            SdkLog.error("Can't getDeviceTag, need init again");
            notifyDeviceTagFail(listener, ERROR_CODE_NO_INITED, describeError(ERROR_CODE_NO_INITED));
            return;
        }

        if (VersionUtil.compare(sdkServerVersion, "1.0.0.4") < 0) {
            SdkLog.error("Can't call getDeviceTag, the api is not supported in SDK Server version: " + sdkServerVersion);
            notifyDeviceTagFail(listener, ERROR_CODE_NOT_SUPPORT_API, describeError(ERROR_CODE_NOT_SUPPORT_API));
            return;
        }

        try {
            remoteService.getDeviceTag(appId, token, 10405, "1.0.4.5", new DeviceTagCallback() {
                @Override
                public void getDeviceTagSuccess(String tag) {
                    notifyDeviceTagSuccess(listener, tag);
                }

                @Override
                public void getDeviceTagFail(int reason, String message) {
                    notifyDeviceTagFail(listener, reason, message);
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
            notifyDeviceTagFail(listener, ERROR_CODE_UNKNOWN, describeError(ERROR_CODE_UNKNOWN));
        }
    }

    /**
     * Returns the server's version string synchronously, or null when not bound or when the call
     * throws. It does not update sdkServerVersion; only requestInit sets that.
     */
    @Override
    public String getVersion() {
        String version;
        if (remoteService == null) {
            SdkLog.error("Can't getVersion, need init again");
            recordEvent(StatsReporter.StatsEvent.SDK_VERSION, 1, "-4");
            return null;
        }

        try {
            version = remoteService.getVersion(10405, "1.0.4.5");
            recordEvent(StatsReporter.StatsEvent.SDK_VERSION, 0, "");
        } catch (RemoteException exception) {
            recordEvent(StatsReporter.StatsEvent.SDK_VERSION, 1, "-1");
            exception.printStackTrace();
            SdkLog.error("Can't getVersion, exception:" + exception.toString());
            return null;
        }

        return version;
    }

    /**
     * Returns a flag set whose only possible flag is API_INSTALL_SELF_UPDATES. The flag is set
     * when the server version code is between 50 and 999 and the server package holds the
     * self-update install permission. It overwrites serverPackageInfo as a side effect and works
     * without init.
     */
    @Override
    public int getSupportedApis(Context context) {
        int supportApis = 0;
        if (context == null) {
            SdkLog.error("getSupportedApis fail, context is null");
            return supportApis;
        }

        serverPackageInfo = getServerPackage(context);

        if (isInstallSupported(context, serverPackageInfo, InstallMode.DOWNLOAD_AND_INSTALL)) {
            supportApis = API_INSTALL_SELF_UPDATES;
        }

        return supportApis;
    }

    /**
     * Download and install report through different paths. Download progress and download failure
     * come from DownloadApkCallback with apply 0. The install outcome arrives as an install
     * broadcast on installReceiver and is mapped with apply 1 to installSuccess or installFail.
     * The support check uses the serverPackageInfo cached by init, or by a later getSupportedApis.
     */
    @Override
    public void downloadAndInstall(IDownloadAndInstallListener listener) {
        if (remoteService == null || context == null || TextUtils.isEmpty(token) || TextUtils.isEmpty(appId)) {
            SdkLog.error("Can't downloadAndInstall, need init again");
            notifyDownloadFail(0, listener, ERROR_CODE_NO_INITED, describeError(ERROR_CODE_NO_INITED));
            return;
        }

        // Uses the same rule as getSupportedApis: version code 50 to 999 plus the permission. For
        // example, a server at 1100 fails here even with the permission.
        if (!isInstallSupported(context, serverPackageInfo, InstallMode.DOWNLOAD_AND_INSTALL)) {
            SdkLog.error("Can't call downloadAndInstall, not support");
            notifyDownloadFail(0, listener, ERROR_CODE_NOT_SUPPORT_API, describeError(ERROR_CODE_NOT_SUPPORT_API));
            return;
        }

        if (!NetworkUtil.isNetworkConnected(context)) {
            SdkLog.error("Can't downloadAndInstall, no network");
            notifyDownloadFail(0, listener, ERROR_CODE_NO_NETWORK, describeError(ERROR_CODE_NO_NETWORK));
            return;
        }

        try {
            // Registered before downloadApk is called, so a broadcast sent once the download
            // completes has a receiver.
            if (installReceiver == null) {
                installReceiver = registerReceiver(context.getApplicationContext(), 3, listener);
            } else {
                installReceiver.setListeners(null, null, listener);
            }

            // Progress values go straight to the listener. A value of 100 is also what makes
            // notifyDownloadProgress record the download as a success.
            remoteService.downloadApk(appId, token, 10405, "1.0.4.5", new DownloadApkCallback() {
                @Override
                public void downloadProgress(int progress) {
                    notifyDownloadProgress(0, listener, progress);
                }

                @Override
                public void downloadFail(int reason, String str) {
                    notifyDownloadFail(0, listener, reason, str);
                }
            });
        } catch (RemoteException exception) {
            SdkLog.error("downloadAndInstall fail, exception: " + exception.toString());
            exception.printStackTrace();
            notifyDownloadFail(0, listener, ERROR_CODE_UNKNOWN, describeError(ERROR_CODE_UNKNOWN));
        }
    }

    /**
     * Delegates with type 0.
     */
    @Override
    public void getLatestApk(@NonNull Context context, @NonNull ILatestApkListener listener) {
        getLatestApk(context, 0, listener);
    }

    /**
     * Runs over HTTP through HttpRequestManager, not through the bound service, so it needs no
     * init: only a network and a valid server package, looked up here if none is cached yet. The
     * request is built from an API path in the resources and the server version code.
     * ApkUpdateApi.parseLatestApkInfo parses the JSON answer against the same RequestInfo.
     */
    @Override
    public void getLatestApk(@NonNull Context context, @Api int type, @NonNull ILatestApkListener listener) {
        if (!NetworkUtil.isNetworkConnected(context)) {
            SdkLog.error("Can't getLatestApk, no network");
            notifyLatestApkFail(listener, ERROR_CODE_NO_NETWORK, describeError(ERROR_CODE_NO_NETWORK));
            return;
        }

        if (serverPackageInfo == null) {
            serverPackageInfo = getServerPackage(context);
            if (serverPackageInfo == null) {
                notifyLatestApkFail(listener, ERROR_CODE_NOT_SUPPORT, describeError(ERROR_CODE_NOT_SUPPORT));
                return;
            }
        }

        final RequestInfo requestInfo = ApkUpdateApi.buildRequestInfo(context, type, context.getString(R.string.scorpio_api_get_latest_apk), getServerVersionCode(serverPackageInfo));
        if (requestInfo == null) {
            SdkLog.error("Can't getLatestApk, getRequestInfo fail");
            notifyLatestApkFail(listener, ERROR_CODE_UNKNOWN, describeError(ERROR_CODE_UNKNOWN));
            return;
        }

        HttpRequestManager manager = HttpRequestManager.getInstance();
        // The response callback is set on the shared manager before post is called, and it holds
        // the listener passed to this call.
        manager.setResponseCallback(new HttpRequestManager.ResponseCallback() {
            @Override
            public void onFailure(Call call, Exception e) {
                SdkLog.error("getLatestApk fail exception: " + e.toString());
                notifyLatestApkFail(listener, ERROR_CODE_NO_NETWORK, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                String jsonData;
                // Reading the body can throw, including on a null body. Either way the listener
                // gets ERROR_CODE_UNKNOWN with the exception text.
                try {
                    jsonData = response.body().string();
                } catch (Exception exception) {
                    exception.printStackTrace();
                    SdkLog.error("getLatestApk getSuccess exception: " + exception.toString());
                    notifyLatestApkFail(listener, ERROR_CODE_UNKNOWN, exception.toString());
                    return;
                }

                if (jsonData == null) {
                    SdkLog.error("getLatestApk getSuccess result is null");
                    notifyLatestApkFail(listener, ERROR_CODE_UNKNOWN, "NoData");
                    return;
                }

                LatestApkInfo apkInfo = ApkUpdateApi.parseLatestApkInfo(jsonData, requestInfo);
                SdkLog.info("getLatestApk success, apkInfo: " + apkInfo);
                // A null parse result is reported as ERROR_CODE_UNKNOWN with the standard message
                // rather than the raw body.
                if (apkInfo != null) {
                    notifyLatestApkSuccess(listener, apkInfo);
                } else {
                    notifyLatestApkFail(listener, ERROR_CODE_UNKNOWN, describeError(ERROR_CODE_UNKNOWN));
                }
            }
        });

        manager.post(requestInfo.getUrl(), requestInfo.getRequestBody());
    }

    /**
     * Delegates to FileHasher and uses no session state.
     */
    @Override
    public String getFileMD5(File file) {
        return FileHasher.computeFileMd5(file);
    }

    @Override
    public void getDeviceLockInfo(boolean isQueryServer, @NonNull final IDeviceLockInfoListener listener) {
        if (remoteService == null) {
            SdkLog.error("Can't getDeviceLockInfo, need init again");
            notifyDeviceLockInfoFail(listener, ERROR_CODE_NO_INITED, describeError(ERROR_CODE_NO_INITED));
            return;
        }

        if (VersionUtil.compare(sdkServerVersion, "1.1.2.1") < 0) {
            SdkLog.error("Can't call getDeviceLockInfo, the api is not supported in SDK Server version: " + sdkServerVersion);
            notifyDeviceLockInfoFail(listener, ERROR_CODE_NOT_SUPPORT_API, describeError(ERROR_CODE_NOT_SUPPORT_API));
            return;
        }

        try {
            remoteService.getDeviceLockInfo(appId, token, 10405, "1.0.4.5", new DeviceLockInfoCallback() {
                @Override
                public void getDeviceLockInfoSuccess(DeviceLockInfo deviceLockInfo) {
                    notifyDeviceLockInfoSuccess(listener, deviceLockInfo);
                }

                @Override
                public void getDeviceLockInfoFail(int reason, String message) {
                    notifyDeviceLockInfoFail(listener, reason, message);
                }
            }, isQueryServer);
        } catch (RemoteException e) {
            e.printStackTrace();
            notifyDeviceLockInfoFail(listener, ERROR_CODE_UNKNOWN, describeError(ERROR_CODE_UNKNOWN));
        }
    }

    /**
     * Second half of init, run directly or from onServiceConnected. It sends appId, appSecret and
     * the host package name. Each failure after the remote call is made calls release before
     * notifying, so a failed init leaves no binding or receivers behind.
     */
    public final void requestInit(final IInitListener listener) {
        if (remoteService == null) {
            SdkLog.error("init fail, mService is null");
            notifyInitFail(listener, ERROR_CODE_BIND_SERVICE_FAIL, describeError(ERROR_CODE_BIND_SERVICE_FAIL));
            return;
        }

        try {
            remoteService.init(appId, appSecret, context.getPackageName(), 10405, "1.0.4.5", new InitCallback() {
                @Override
                public void initSuccess(String token) {
                    // The server version is read first because it decides below whether the token
                    // needs decrypting. If this call throws, sdkServerVersion keeps its earlier
                    // value.
                    try {
                        sdkServerVersion = remoteService.getVersion(10405, "1.0.4.5");
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    // An empty token from the server ends init as ERROR_CODE_BAD_TOKEN, before any
                    // decryption is tried.
                    if (TextUtils.isEmpty(token)) {
                        release();
                        SdkLog.error("bad token");
                        notifyInitFail(listener, ERROR_CODE_BAD_TOKEN, describeError(ERROR_CODE_BAD_TOKEN));
                        return;
                    }

                    // Older servers return the token encrypted with the app secret
                    if (VersionUtil.compare(sdkServerVersion, "1.0.0.4") < 0) {
                        // The key is derived from appSecret. A throw here, or an empty result
                        // checked below, ends as ERROR_CODE_BAD_APPSECRET with the session
                        // released.
                        try {
                            SecurityComImpl.this.token = CryptoUtil.decrypt(token, CryptoUtil.deriveKey(appSecret));
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            SdkLog.error("bad appSecret");
                            release();
                            notifyInitFail(listener, ERROR_CODE_BAD_APPSECRET, describeError(ERROR_CODE_BAD_APPSECRET));
                            return;
                        }
                    } else {
                        // Newer servers hand out the token in plain form, and it is stored
                        // unchanged.
                        SecurityComImpl.this.token = token;
                    }

                    // Tests the stored field, which for older servers holds the decrypted value
                    // rather than the raw argument.
                    if (!TextUtils.isEmpty(SecurityComImpl.this.token)) {
                        SdkLog.info("init success");
                        notifyInitSuccess(listener);
                    } else {
                        release();
                        SdkLog.error("bad appSecret");
                        notifyInitFail(listener, ERROR_CODE_BAD_APPSECRET, describeError(ERROR_CODE_BAD_APPSECRET));
                    }
                }

                @Override
                public void initFail(int reason, String str) {
                    // A server-side refusal is passed on with the server's own reason code and
                    // message.
                    release();
                    SdkLog.error("init fail, reason: " + reason);
                    notifyInitFail(listener, reason, str);
                }
            });
        } catch (RemoteException exception) {
            SdkLog.error("init fail, exception: " + exception.toString());
            release();
            notifyInitFail(listener, ERROR_CODE_UNKNOWN, describeError(ERROR_CODE_UNKNOWN));
        }
    }

    /**
     * Creating a new connector also sets remoteService to null, which makes init take the bind
     * path. Reusing an existing one only changes its listener, so later connection events reach
     * the most recent init caller.
     */
    public final void prepareServiceConnection(IInitListener listener) {
        if (serviceConnection == null) {
            serviceConnection = new ServiceConnector(listener);
            remoteService = null;
        } else {
            serviceConnection.setListener(listener);
        }
    }

    /**
     * Binds by action and fixed package with BIND_AUTO_CREATE. A false return from bindService, or
     * an exception, resets bound, drops the connector and reports ERROR_CODE_BIND_SERVICE_FAIL.
     */
    public final void bindRemoteService(Context context, IInitListener listener) {
        if (context == null || serviceConnection == null) {
            SdkLog.error("Can't bind service, context or mServiceConnection is null");
            notifyInitFail(listener, ERROR_CODE_BAD_PARAM, describeError(ERROR_CODE_BAD_PARAM));
            return;
        }

        Intent intent = new Intent("com.securitycom.action.SERVICE_API");
        intent.setPackage("com.gardevex.securitycom");

        try {
            // Set before bindService because onServiceConnected reads it, and that callback may
            // arrive before the next line checks the result.
            bound = true;
            boolean result = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            if (!result) {
                SdkLog.warn("bindService fail, please try it again");
                bound = false;
                serviceConnection = null;
                notifyInitFail(listener, ERROR_CODE_BIND_SERVICE_FAIL, describeError(ERROR_CODE_BIND_SERVICE_FAIL));
            }
        } catch (Exception exception) {
            SdkLog.warn("bindService fail, please try it again");
            bound = false;
            serviceConnection = null;
            notifyInitFail(listener, ERROR_CODE_BIND_SERVICE_FAIL, describeError(ERROR_CODE_BIND_SERVICE_FAIL));
            exception.printStackTrace();
        }
    }

    /**
     * Turns Android's connection callbacks into init results. It keeps the init listener so that a
     * connection loss can be reported through initFail.
     */
    public class ServiceConnector implements ServiceConnection {
        public IInitListener initListener;

        public ServiceConnector(IInitListener listener) {
            setListener(listener);
        }

        public void setListener(IInitListener listener) {
            initListener = listener;
        }

        /**
         * When bound is true, a connect continues init with requestInit. When a disconnect or dead
         * binding has cleared bound, a later connect releases the session instead, so a reconnect
         * by the system does not start init again.
         */
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder ibinder) {
            SdkLog.info("onServiceConnected componentName: " + componentName);
            remoteService = ISecurityService.Stub.asInterface(ibinder);
            if (bound) {
                requestInit(initListener);
            } else {
                release();
            }
        }

        /**
         * Reported through initFail even when init has already succeeded, since the init listener
         * is the only one held here. With remoteService null, later calls fail as not initialized.
         */
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            SdkLog.info("onServiceDisconnected componentName: " + componentName);
            bound = false;
            remoteService = null;
            notifyInitFail(initListener, ERROR_CODE_DISCONNECTED, describeError(ERROR_CODE_DISCONNECTED));
        }

        /**
         * Handled like a disconnect but with ERROR_CODE_BINDING_DIED. The connector stays set, so
         * release can still unbind it.
         */
        @Override
        public void onBindingDied(ComponentName componentName) {
            SdkLog.warn("onBindingDied componentName: " + componentName);
            bound = false;
            remoteService = null;
            notifyInitFail(initListener, ERROR_CODE_BINDING_DIED, describeError(ERROR_CODE_BINDING_DIED));
        }
    }

    /**
     * Maps an error code to a short English message for the listener. A code with no case comes
     * back as its number in text, so -99 would give "-99".
     */
    public final String describeError(int errorId) {
        String str;
        switch(errorId) {
            case ERROR_CODE_UNKNOWN:
                str = "Unknown";
                break;
            case ERROR_CODE_BAD_PARAM:
                str = "Bad param";
                break;
            case ERROR_CODE_NO_NETWORK:
                str = "No network";
                break;
            case ERROR_CODE_NO_INITED:
                str = "Not initialized";
                break;
            case ERROR_CODE_NOT_AUTHORIZED:
                str = "Not authorized";
                break;
            case ERROR_CODE_BAD_TOKEN:
                str = "Bad token";
                break;
            case ERROR_CODE_BAD_APPSECRET:
                str = "Bad appSecret";
                break;
            case ERROR_CODE_BIND_SERVICE_FAIL:
                str = "Bind service fail";
                break;
            case ERROR_CODE_DISCONNECTED:
                str = "disconnected";
                break;
            case ERROR_CODE_BINDING_DIED:
                str = "Binding_died";
                break;
            case ERROR_CODE_NOT_SUPPORT:
                str = "Not support";
                break;
            case ERROR_CODE_NOT_SUPPORT_SDK:
                str = "Not support sdk";
                break;
            case ERROR_CODE_NOT_SUPPORT_API:
                str = "Not support api";
                break;
            case ERROR_CODE_DEPRECATED_API:
                str = "Deprecated API";
                break;
            case ERROR_CODE_NO_PERMISSION:
                str = "No permission";
                break;
            case ERROR_CODE_NULL_DEVICETAG:
                str = "No deviceTag, need register again";
                break;
            case ERROR_CODE_BAD_STATE_SYNC_DATA:
                str = "Bad state, can't sync data";
                break;
            case ERROR_CODE_REGISTER_FAIL_WHEN_ACTIVE_STATUS:
                str = "Can't register on active status";
                break;
            case ERROR_CODE_REACTIVATE:
                str = "Has been activated, can't reactivate";
                break;
            case ERROR_CODE_NOT_SIGN_PRIVACY_POLICY:
                str = "Not sign privacy policy";
                break;
            case ERROR_CODE_NO_UPDATES:
                str = "No updates";
                break;
            case ERROR_CODE_NO_SIGNATURE:
                str = "No signature";
                break;
            case ERROR_CODE_NOT_ACTIVATED:
                str = "Not activated";
                break;
            default:
                str = errorId + "";
                break;
        }

        return str;
    }

    /**
     * Compares the current thread with the main looper's thread. Each notify helper uses it to
     * choose between a direct call and a post.
     */
    public final boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * Pattern shared by the notify helpers below. On the main thread the listener is called
     * directly; otherwise a Runnable is posted to MainHandler, so listeners get their callbacks on
     * the main thread. Then a stats event is recorded with result 1 and the error code as detail.
     * A null listener skips only the call, not the stats.
     */
    public final void notifyInitFail(final IInitListener listener, final int errorId, final String errorStr) {
        if (listener != null) {
            if (isMainThread()) {
                listener.initFail(new Result(errorId, errorStr));
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.initFail(new Result(errorId, errorStr));
                    }
                });
            }
        }

        recordEvent(StatsReporter.StatsEvent.SDK_INIT, 1, "" + errorId);
    }

    /**
     * Success counterpart: the event is recorded with result 0 and an empty detail.
     */
    public final void notifyInitSuccess(final IInitListener listener) {
        if (listener != null) {
            if (isMainThread()) {
                listener.initSuccess();
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.initSuccess();
                    }
                });
            }
        }

        recordEvent(StatsReporter.StatsEvent.SDK_INIT, 0, "");
    }

    public final void notifyStatusFail(final IStatusListener listener, final int errorId, final String errorStr) {
        if (listener != null) {
            if (isMainThread()) {
                listener.getStatusFail(new Result(errorId, errorStr));
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.getStatusFail(new Result(errorId, errorStr));
                    }
                });
            }
        }

        recordEvent(StatsReporter.StatsEvent.SDK_GET_STATUS, 1, "" + errorId);
    }

    /**
     * The status value itself goes into the stats detail, so stats show which status the server
     * returned.
     */
    public final void notifyStatusSuccess(IStatusListener listener, final int status) {
        if (listener != null) {
            if (isMainThread()) {
                listener.getStatusSuccess(status);
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.getStatusSuccess(status);
                    }
                });
            }
        }

        recordEvent(StatsReporter.StatsEvent.SDK_GET_STATUS, 0, "" + status);
    }

    /**
     * Also reached from ActionReceiver with ERROR_CODE_NO_PERMISSION when a permission broadcast
     * has a false or missing RESULT.
     */
    public final void notifyPermissionFail(final IPermissionRequestListener listener, final int errorId, final String errorStr) {
        if (listener != null) {
            if (isMainThread()) {
                listener.requestFail(new Result(errorId, errorStr));
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.requestFail(new Result(errorId, errorStr));
                    }
                });
            }
        }

        recordEvent(StatsReporter.StatsEvent.SDK_REQUEST_PERMISSION, 1, "" + errorId);
    }

    public final void notifyPermissionSuccess(final IPermissionRequestListener listener) {
        if (listener != null) {
            if (isMainThread()) {
                listener.requestSuccess();
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.requestSuccess();
                    }
                });
            }
        }

        recordEvent(StatsReporter.StatsEvent.SDK_REQUEST_PERMISSION, 0, "");
    }

    /**
     * Also reached from ActionReceiver with ERROR_CODE_NOT_SIGN_PRIVACY_POLICY when a privacy
     * policy broadcast has a false or missing RESULT.
     */
    public final void notifyPrivacyPolicyFail(final IPrivacyPolicyRequestListener listener, final int errorId, final String errorStr) {
        if (listener != null) {
            if (isMainThread()) {
                listener.requestFail(new Result(errorId, errorStr));
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.requestFail(new Result(errorId, errorStr));
                    }
                });
            }
        }

        recordEvent(StatsReporter.StatsEvent.SDK_REQUEST_PRIVACY_POLICY, 1, "" + errorId);
    }

    public final void notifyPrivacyPolicySuccess(final IPrivacyPolicyRequestListener listener) {
        if (listener != null) {
            if (isMainThread()) {
                listener.requestSuccess();
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.requestSuccess();
                    }
                });
            }
        }

        recordEvent(StatsReporter.StatsEvent.SDK_REQUEST_PRIVACY_POLICY, 0, "");
    }

    /**
     * isRegister selects the stats event: true for register, false for registerEasily.
     */
    public final void notifyRegisterFail(final IRegisterListener listener, final int errorId, final String errorStr, final boolean isRegister) {
        if (listener != null) {
            if (isMainThread()) {
                listener.registerFail(new Result(errorId, errorStr));
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.registerFail(new Result(errorId, errorStr));
                    }
                });
            }
        }

        StatsReporter.StatsEvent statsEvent = StatsReporter.StatsEvent.SDK_REGISTER;
        if (!isRegister) {
            statsEvent = StatsReporter.StatsEvent.SDK_REGISTER_EASILY;
        }

        recordEvent(statsEvent, 1, "" + errorId);
    }

    public final void notifyRegisterSuccess(final IRegisterListener listener, final String deviceTag, final boolean isRegister) {
        if (listener != null) {
            if (isMainThread()) {
                listener.registerSuccess(deviceTag);
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.registerSuccess(deviceTag);
                    }
                });
            }
        }

        StatsReporter.StatsEvent statsEvent = StatsReporter.StatsEvent.SDK_REGISTER;
        if (!isRegister) {
            statsEvent = StatsReporter.StatsEvent.SDK_REGISTER_EASILY;
        }

        recordEvent(statsEvent, 0, "");
    }

    /**
     * Unlike the other notify pairs, the activation helpers record no stats event.
     */
    public final void notifyActivateFail(final IActivateListener listener, final int errorId, final String errorStr) {
        if (listener != null) {
            if (isMainThread()) {
                listener.activateFail(new Result(errorId, errorStr));
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.activateFail(new Result(errorId, errorStr));
                    }
                });
            }
        }
    }

    public final void notifyActivateSuccess(final IActivateListener listener) {
        if (listener != null) {
            if (isMainThread()) {
                listener.activateSuccess();
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.activateSuccess();
                    }
                });
            }
        }
    }

    /**
     * Used both for local guard failures and for the server's own reasons, which share the same
     * SDK_SYNC_SERVER_DATA event.
     */
    public final void notifySyncDataFail(final ISyncDataListener listener, final int errorId, final String errorStr) {
        if (listener != null) {
            if (isMainThread()) {
                listener.syncDataFail(new Result(errorId, errorStr));
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.syncDataFail(new Result(errorId, errorStr));
                    }
                });
            }
        }

        recordEvent(StatsReporter.StatsEvent.SDK_SYNC_SERVER_DATA, 1, "" + errorId);
    }

    public final void notifySyncDataSuccess(final ISyncDataListener listener) {
        if (listener != null) {
            if (isMainThread()) {
                listener.syncDataSuccess();
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.syncDataSuccess();
                    }
                });
            }
        }

        recordEvent(StatsReporter.StatsEvent.SDK_SYNC_SERVER_DATA, 0, "");
    }

    /**
     * The server's reason for a failed tag query is passed through with its message unchanged.
     */
    public final void notifyDeviceTagFail(final IDeviceTagListener listener, final int errorId, final String errorStr) {
        if (listener != null) {
            if (isMainThread()) {
                listener.getDeviceTagFail(new Result(errorId, errorStr));
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.getDeviceTagFail(new Result(errorId, errorStr));
                    }
                });
            }
        }

        recordEvent(StatsReporter.StatsEvent.SDK_GET_DEVICE_TAG, 1, "" + errorId);
    }

    public final void notifyDeviceTagSuccess(final IDeviceTagListener listener, final String tag) {
        if (listener != null) {
            if (isMainThread()) {
                listener.getDeviceTagSuccess(tag);
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.getDeviceTagSuccess(tag);
                    }
                });
            }
        }

        recordEvent(StatsReporter.StatsEvent.SDK_GET_DEVICE_TAG, 0, "");
    }

    // apply: 0 = download, 1 = install
    public final void notifyDownloadFail(final @Apply int apply, final IDownloadAndInstallListener listener, final int errorId, final String errorStr) {
        // apply 0 calls downloadFail and apply 1 calls installFail. Any other value calls neither,
        // but the failure event is still recorded.
        if (listener != null) {
            if (isMainThread()) {
                if (apply == 0) {
                    listener.downloadFail(new Result(errorId, errorStr));
                } else if (apply == 1) {
                    listener.installFail(new Result(errorId, errorStr));
                }
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (apply == 0) {
                            listener.downloadFail(new Result(errorId, errorStr));
                        } else if (apply == 1) {
                            listener.installFail(new Result(errorId, errorStr));
                        }
                    }
                });
            }
        }

        recordEvent(StatsReporter.StatsEvent.SDK_DOWNLOAD_AND_INSTALL, 1, "" + errorId);
    }

    /**
     * Also serves as the install success signal: apply 1 calls installSuccess and ignores
     * progress. The success event is recorded only when the download reaches 100 or the install
     * succeeds. A download at 40 records nothing, and a full flow records two successes, one at
     * 100 and one for the install.
     */
    public final void notifyDownloadProgress(final @Apply int apply, final IDownloadAndInstallListener listener, final int progress) {
        if (listener != null) {
            if (isMainThread()) {
                if (apply == 0) {
                    listener.downloadProgress(progress);
                } else if (apply == 1) {
                    listener.installSuccess();
                }
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (apply == 0) {
                            listener.downloadProgress(progress);
                        } else if (apply == 1) {
                            listener.installSuccess();
                        }
                    }
                });
            }
        }

        if ((apply == 0 && progress == 100) || apply == 1) {
            recordEvent(StatsReporter.StatsEvent.SDK_DOWNLOAD_AND_INSTALL, 0, "");
        }
    }

    /**
     * Covers HTTP failures, body read and parse failures, and local precondition failures from
     * getLatestApk alike.
     */
    public final void notifyLatestApkFail(final ILatestApkListener listener, final int errorId, final String errorStr) {
        if (listener != null) {
            if (isMainThread()) {
                listener.getLatestApkFail(new Result(errorId, errorStr));
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.getLatestApkFail(new Result(errorId, errorStr));
                    }
                });
            }
        }

        recordEvent(StatsReporter.StatsEvent.SDK_GET_LATEST_APK, 1, "" + errorId);
    }

    public final void notifyLatestApkSuccess(final ILatestApkListener listener, final LatestApkInfo apkInfo) {
        if (listener != null) {
            if (isMainThread()) {
                listener.getLatestApkSuccess(apkInfo);
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.getLatestApkSuccess(apkInfo);
                    }
                });
            }
        }

        recordEvent(StatsReporter.StatsEvent.SDK_GET_LATEST_APK, 0, "");
    }

    /**
     * The server's own failure reason is passed on with its message, next to the local not
     * initialized and unsupported codes.
     */
    public final void notifyDeviceLockInfoFail(final IDeviceLockInfoListener listener, final int errorId, final String errorStr) {
        if (listener != null) {
            if (isMainThread()) {
                listener.getDeviceLockInfoFail(new Result(errorId, errorStr));
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.getDeviceLockInfoFail(new Result(errorId, errorStr));
                    }
                });
            }
        }

        recordEvent(StatsReporter.StatsEvent.SDK_GET_DEVICE_LOCK_INFO, 1, "" + errorId);
    }

    public final void notifyDeviceLockInfoSuccess(final IDeviceLockInfoListener listener, final DeviceLockInfo deviceLockInfo) {
        if (listener != null) {
            if (isMainThread()) {
                listener.getDeviceLockInfoSuccess(deviceLockInfo);
            } else {
                MainHandler.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.getDeviceLockInfoSuccess(deviceLockInfo);
                    }
                });
            }
        }

        recordEvent(StatsReporter.StatsEvent.SDK_GET_DEVICE_LOCK_INFO, 0, "");
    }

    // actionId: 1 = permission request, 2 = privacy policy, 3 = install
    public final synchronized ActionReceiver registerReceiver(Context appContext, int actionId, Object listener) {
        // Returns null for a null context or listener and for an unknown id, which leaves the
        // caller's field null so the next request tries again. The cast follows actionId, so a
        // listener of the wrong type for its id throws ClassCastException.
        if (appContext == null || listener == null) {
            SdkLog.warn("registerBroadcastReceiver fail, appContext: " + appContext + ", listener: " + listener);
            return null;
        }

        ActionReceiver receiver;
        IntentFilter filter;
        // A null permission lets any sender deliver the broadcast. Only the install action
        // requires the sender to hold a permission.
        String permission = null;
        if (actionId == 1) {
            receiver = new ActionReceiver((IPermissionRequestListener) listener, null, null);
            filter = new IntentFilter("com.securitycom.REQ_PERM");
        } else if (actionId == 2) {
            receiver = new ActionReceiver(null, (IPrivacyPolicyRequestListener) listener, null);
            filter = new IntentFilter("com.securitycom.PRIVACY_POLICY");
        } else if (actionId == 3) {
            receiver = new ActionReceiver(null, null, (IDownloadAndInstallListener) listener);
            filter = new IntentFilter("com.securitycom.action.INSTALL_SELF_UPDATES");
            // only the SecurityCom app, which may install its own updates, reports them
            permission = "android.permission.INSTALL_SELF_UPDATES";
        } else {
            SdkLog.warn("registerBroadcastReceiver fail, bad type: " + actionId);
            return null;
        }

        // exported: the answers come from the SecurityCom app
        ContextCompat.registerReceiver(appContext, receiver, filter, permission, null, ContextCompat.RECEIVER_EXPORTED);
        return receiver;
    }

    /**
     * Synchronized with registerReceiver. The field is set to null after unregistering so that the
     * next request registers again. Unknown ids and receivers that are already null do nothing.
     */
    public final synchronized void unregisterReceiver(Context appContext, int actionId) {
        if (appContext == null) {
            SdkLog.warn("unRegisterReceiver fail, appContext is null");
            return;
        }

        if (actionId == 1) {
            if (permissionReceiver != null) {
                appContext.unregisterReceiver(permissionReceiver);
                permissionReceiver = null;
            }
        } else if (actionId == 2) {
            if (privacyPolicyReceiver != null) {
                appContext.unregisterReceiver(privacyPolicyReceiver);
                privacyPolicyReceiver = null;
            }
        } else if (actionId == 3) {
            if (installReceiver != null) {
                appContext.unregisterReceiver(installReceiver);
                installReceiver = null;
            }
        }
    }

    /**
     * One class serves all three actions. The action string decides which listener is called, and
     * the notify helpers ignore a null listener, so a broadcast for a slot left empty does
     * nothing.
     */
    public class ActionReceiver extends BroadcastReceiver {
        public IPermissionRequestListener permissionListener;
        public IPrivacyPolicyRequestListener privacyListener;
        public IDownloadAndInstallListener installListener;

        public ActionReceiver(IPermissionRequestListener requestListener, IPrivacyPolicyRequestListener signListener, IDownloadAndInstallListener installListener) {
            setListeners(requestListener, signListener, installListener);
        }

        /**
         * Replaces all three listeners at once; callers pass null for the slots they do not use.
         */
        public void setListeners(IPermissionRequestListener requestListener, IPrivacyPolicyRequestListener signListener, IDownloadAndInstallListener downloadAndInstallListener) {
            permissionListener = requestListener;
            privacyListener = signListener;
            installListener = downloadAndInstallListener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            // An unknown action leaves all three flags false and falls into the RESULT branch,
            // where no listener is called.
            String action = intent.getAction();
            boolean isRequestPermission = false;
            boolean isSignPrivacyPolicy = false;
            boolean isInstallSelfUpdates = false;
            if ("com.securitycom.action.INSTALL_SELF_UPDATES".equals(action)) {
                isInstallSelfUpdates = true;
            } else if ("com.securitycom.REQ_PERM".equals(action)) {
                isRequestPermission = true;
            } else if ("com.securitycom.PRIVACY_POLICY".equals(action)) {
                isSignPrivacyPolicy = true;
            }

            if (isInstallSelfUpdates) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // PackageInstaller's status value is passed on as the error code, together
                    // with its message, rather than one of this SDK's own codes.
                    int reason = bundle.getInt(PackageInstaller.EXTRA_STATUS);
                    String message = bundle.getString(PackageInstaller.EXTRA_STATUS_MESSAGE);
                    SdkLog.info("action: " + action + ", status: " + reason + ", message: " + message);
                    if (reason == PackageInstaller.STATUS_SUCCESS) {
                        notifyDownloadProgress(1, installListener, 0);
                    } else if (reason != PackageInstaller.STATUS_PENDING_USER_ACTION) {
                        // pending user action is no result: that comes in a later broadcast
                        notifyDownloadFail(1, installListener, reason, message);
                    }
                }
            } else {
                // A missing RESULT extra reads as false and is reported as a failure.
                boolean result = intent.getBooleanExtra("RESULT", false);
                SdkLog.info("receiver result: " + result);
                if (result) {
                    if (isRequestPermission) {
                        notifyPermissionSuccess(permissionListener);
                    }

                    if (isSignPrivacyPolicy) {
                        notifyPrivacyPolicySuccess(privacyListener);
                    }
                } else {
                    if (isRequestPermission) {
                        notifyPermissionFail(permissionListener, ERROR_CODE_NO_PERMISSION, describeError(ERROR_CODE_NO_PERMISSION));
                    }

                    if (isSignPrivacyPolicy) {
                        notifyPrivacyPolicyFail(privacyListener, ERROR_CODE_NOT_SIGN_PRIVACY_POLICY, describeError(ERROR_CODE_NOT_SIGN_PRIVACY_POLICY));
                    }
                }
            }
        }
    }

    /**
     * Builds a stats bundle from the current session state and sends it through StatsReporter;
     * below API 17 nothing is recorded. Values not known yet are sent as "unknown", except
     * host_ver, which may be null. Any exception from the reporter is logged and swallowed, so
     * recording stats does not break the calling method.
     */
    public final void recordEvent(final StatsReporter.StatsEvent event, final int result, final String detailResult) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            SdkLog.warn("Not support athena");
            return;
        }

        Bundle info = new Bundle();
        info.putLong("tm", System.currentTimeMillis());
        // Reads fields that init may not have set yet, which is why each has a fallback; events
        // from a failed init still carry the SDK version and the time.
        info.putString("vc", serverPackageInfo != null ? serverPackageInfo.versionName : "unknown");
        info.putString("sdk_server_ver", sdkServerVersion != null ? sdkServerVersion : "unknown");
        info.putString("vc_sdk", "1.0.4.5");
        info.putString("appname", context != null ? context.getPackageName() : "unknown");
        info.putString("host_ver", hostVersionName);
        info.putLong("host_vc", hostVersionCode);
        info.putString("devicetag", deviceTag != null ? deviceTag : "unknown");
        info.putInt("result", result);
        info.putString("detail_result", detailResult);
        try {
            StatsReporter.report(event, info);
        } catch (Exception exception) {
            SdkLog.warn("Athena exception: " + exception.toString());
        }
    }

    /**
     * Set only by the register callbacks and cached for stats.
     */
    public final void setDeviceTag(String deviceTag) {
        this.deviceTag = deviceTag;
    }

    /**
     * Raw lookup of the server package, with no enabled or system checks; returns null when the
     * package is absent. getNotSupportReason uses it to tell why a package is rejected.
     */
    public final PackageInfo getServerPackageInfo(Context context) {
        if (context == null) {
            SdkLog.error("getServerPkgInfo fail, context is null");
            return null;
        }

        PackageManager packageManager = context.getApplicationContext().getPackageManager();

        PackageInfo pkgInfo = null;
        try {
            pkgInfo = packageManager.getPackageInfo("com.gardevex.securitycom", PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            SdkLog.warn("getServerPkgInfo fail, exception: " + e.toString());
        }

        return pkgInfo;
    }

    /**
     * Accepts the package only if it is installed, enabled, and flagged FLAG_SYSTEM or
     * FLAG_UPDATED_SYSTEM_APP. A user-installed copy with neither flag returns null. A disabled
     * copy also returns null and is recorded as SDK_DISABLED.
     */
    public final PackageInfo getServerPackage(Context context) {
        if (context == null) {
            SdkLog.error("getServerPkg fail, context is null");
            return null;
        }

        PackageInfo pkgInfo = getServerPackageInfo(context);
        if (pkgInfo == null) {
            SdkLog.warn("getServerPkg fail, server pkg is null");
            return null;
        }


        if (!pkgInfo.applicationInfo.enabled) {
            SdkLog.warn("getServerPkg fail, server pkg is not enabled");
            recordEvent(StatsReporter.StatsEvent.SDK_DISABLED, 1, "flags:" + pkgInfo.applicationInfo.flags);
            return null;
        }

        // Example: flags with only FLAG_UPDATED_SYSTEM_APP set pass, because only both bits being
        // clear rejects the package.
        if ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
            SdkLog.warn("getServerPkg fail, server pkg is not a system app");
            return null;
        }

        return pkgInfo;
    }

    /**
     * Accepts version codes 20 to 999 and 1052 upward. For example, 500 passes, 1040 fails, 1052
     * passes and 19 fails. A null package reads as 0 and fails.
     */
    public final boolean isSupportedVersion(PackageInfo packageInfo) {
        long versionCode = getServerVersionCode(packageInfo);
        return (versionCode >= 20L && versionCode < 1000L) || (versionCode >= 1052L);
    }

    /**
     * A code below 1000 counts as too low for registerEasily, even though codes 20 to 999 pass
     * isSupportedVersion.
     */
    public final boolean isVersionTooLow(PackageInfo pkgInfo) {
        return getServerVersionCode(pkgInfo) < 1000L;
    }

    /**
     * From API 28 on, it uses the long version code, whose upper 32 bits hold versionCodeMajor;
     * earlier versions use the int versionCode. A null package gives 0, which reads as too old in
     * every range check here.
     */
    public final long getServerVersionCode(@Nullable PackageInfo pkgInfo) {
        if (pkgInfo == null) {
            SdkLog.error("getServerPkgVersionCode fail, pkgInfo is null");
            return 0;
        }

        long versionCode;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            versionCode = pkgInfo.getLongVersionCode();
        } else {
            versionCode = pkgInfo.versionCode;
        }

        return versionCode;
    }

    /**
     * Needs a version code from 50 to 999 and the self-update install permission granted to the
     * server package. For example, 800 with the permission passes, 800 without it fails, and 1100
     * fails either way.
     */
    public final boolean isInstallSupported(Context context, PackageInfo pkgInfo, final InstallMode installMode) {
        long version = getServerVersionCode(pkgInfo);
        switch (installMode) {
            case DOWNLOAD_AND_INSTALL:
                return (version >= 50L && version < 1000L)
                        && hasPermission(context, "android.permission.INSTALL_SELF_UPDATES");

            default:
                return false;
        }
    }

    /**
     * Checks the named permission for the server package, not for the host app. Any throwable
     * counts as not granted.
     */
    public final boolean hasPermission(Context context, String permName) {
        PackageManager pm = context.getApplicationContext().getPackageManager();
        try {
            return (pm.checkPermission(permName, "com.gardevex.securitycom") == PackageManager.PERMISSION_GRANTED);
        } catch (Throwable e) {
            SdkLog.warn("hasPermission permName: " + permName + ", exception: " + e);
        }

        return false;
    }
}
