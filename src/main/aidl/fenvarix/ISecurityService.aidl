package fenvarix;

import fenvarix.IInitCallback;
import fenvarix.IStatusCallback;
import fenvarix.IRegisterCallback;
import fenvarix.IActivateCallback;
import fenvarix.ISyncDataCallback;
import fenvarix.IPermissionCallback;
import fenvarix.IPrivacyPolicyCallback;
import fenvarix.IDeviceTagCallback;
import fenvarix.IDownloadApkCallback;
import fenvarix.IDeviceLockInfoCallback;

/** The binder interface of the SecurityCom service. */
interface ISecurityService {
    void init(String appId, String appSecret, String packageName, int sdkVersionCode, String sdkVersionName, IInitCallback callback);
    String getVersion(int sdkVersionCode, String sdkVersionName);
    void getStatus(String appId, String token, int sdkVersionCode, String sdkVersionName, IStatusCallback callback);
    int getLockedReason(int sdkVersionCode, String sdkVersionName);
    void register(String appId, String token, int sdkVersionCode, String sdkVersionName, IRegisterCallback callback);
    void registerEasily(String appId, String token, int sdkVersionCode, String sdkVersionName, IRegisterCallback callback);
    void activate(String appId, String token, int sdkVersionCode, String sdkVersionName, IActivateCallback callback);
    void syncServerData(String appId, String token, int sdkVersionCode, String sdkVersionName, ISyncDataCallback callback);
    void requestPermissions(int sdkVersionCode, String sdkVersionName, IPermissionCallback callback);
    void requestPrivacyPolicy(int sdkVersionCode, String sdkVersionName, IPrivacyPolicyCallback callback);
    void getDeviceTag(String appId, String token, int sdkVersionCode, String sdkVersionName, IDeviceTagCallback callback);
    void downloadApk(String appId, String token, int sdkVersionCode, String sdkVersionName, IDownloadApkCallback callback);
    void getDeviceLockInfo(String appId, String token, int sdkVersionCode, String sdkVersionName, IDeviceLockInfoCallback callback, boolean isQueryServer);
}
