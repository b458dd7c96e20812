/*
 * Defines the SDK's public surface: bit-valued status and lock-reason constants, negative error
 * codes, support-failure reasons and environment values. It also holds a process-wide instance
 * that getInstance lazily creates as the SecurityComImpl subclass. Callers get that instance and
 * call operations whose outcomes arrive through the nested listener interfaces, each with a
 * success callback and a fail callback that carries a Result. Every instance method of the manager
 * here returns a fixed default (0, null, false or NOT_SUPPORT_REASON_UNKNOWN) or does nothing, so
 * real behavior comes only from overrides in the returned instance.
 */
package com.gardevex.securitycomsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.annotation.RequiresPermission;

import com.gardevex.securitycomsdk.bean.DeviceLockInfo;
import com.gardevex.securitycomsdk.bean.LatestApkInfo;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import fenvarix.SecurityComImpl;

/**
 * SDK接口类，定义SDK对外提供的接口
 */
public abstract class SecurityComManager {

    /**
     * SDK当前状态
     */
    public static final int STATUS_ACTIVATED = 0x01;
    /**
     * The four status values are distinct single bits (0x01, 0x02, 0x04, 0x08), so they can be
     * OR-ed into one int and tested with &; for example 0x09 has STATUS_ACTIVATED and
     * STATUS_LOCKED set and STATUS_BASE_APP clear.
     */
    public static final int STATUS_BASE_APP = 0x02;
    public static final int STATUS_NEED_UPGRADE = 0x04;
    public static final int STATUS_LOCKED = 0x08;

    /**
     * SDK锁机状态变化广播
     * 通过[IS_LOCKED]判断当前状态
     * 通过[LOCK_REASON]判断锁机原因
     */
    public static final String ACTION_LOCK_STATUS = "com.securitycom.action.LOCK_STATUS_CHANGE";
    /**
     * The reason key's string is "locked_type", not "lock_reason", so broadcast extras must be
     * read through this constant rather than by spelling the key out.
     */
    public static final String IS_LOCKED = "is_locked";
    public static final String LOCK_REASON = "locked_type";

    /**
     * SDK锁机的原因，原因值可能是多选
     */
    /**@Deprecated 已废弃*/
    @Deprecated
    public static final int LOCK_REASON_OFFLINE = 0x01; // 离线锁机
    /**@Deprecated 已废弃*/
    @Deprecated
    public static final int LOCK_REASON_CERTIFICATE_ERROR = 0x02; // 证书异常锁机
    /**
     * Reasons keep the one-bit pattern, so 0x0C means SIM change plus timeout and (reason &
     * LOCK_REASON_TIMEOUT) != 0 tests a single cause; the deprecated 0x01 and 0x02 bits are still
     * declared, so a new reason reusing them would collide.
     */
    public static final int LOCK_REASON_SIM_CHANGE = 0x04; // 换卡锁机
    public static final int LOCK_REASON_TIMEOUT = 0x08; // 超时锁机
    public static final int LOCK_REASON_SERVER_CONNECTION_FAIL = 0x10; // 连接服务器失败锁机

    /**
     * 返回错误码值
     */
    // 未知错误
    public static final int ERROR_CODE_UNKNOWN = -1;

    // 参数错误
    public static final int ERROR_CODE_BAD_PARAM = -2;

    // 网络不可用
    public static final int ERROR_CODE_NO_NETWORK = -3;

    // 未初始化
    public static final int ERROR_CODE_NO_INITED = -4;

    // 芯片平台不支持
    public static final int ERROR_CODE_NOT_SUPPORT = -5;

    // 激活状态下注册失败
    public static final int ERROR_CODE_REGISTER_FAIL_WHEN_ACTIVE_STATUS = -6;

    // 缺少相应权限
    public static final int ERROR_CODE_NO_PERMISSION = -7;

    // 绑定服务失败
    public static final int ERROR_CODE_BIND_SERVICE_FAIL = -8;

    // appsecret错误
    public static final int ERROR_CODE_BAD_APPSECRET = -9;

    // token错误
    public static final int ERROR_CODE_BAD_TOKEN = -10;

    // 无签名
    public static final int ERROR_CODE_NO_SIGNATURE = -11;

    // 空的devicetag
    public static final int ERROR_CODE_NULL_DEVICETAG = -12;

    // 重复激活
    public static final int ERROR_CODE_REACTIVATE = -13;
    
    // 错误数据同步
    public static final int ERROR_CODE_BAD_STATE_SYNC_DATA = -14;

    // 调用了废弃接口
    public static final int ERROR_CODE_DEPRECATED_API = -15;
    
    // 未签署隐私策略
    public static final int ERROR_CODE_NOT_SIGN_PRIVACY_POLICY = -16;
    
    // 芯片平台不支持
    public static final int ERROR_CODE_NOT_SUPPORT_SDK = -17;
    
    // 服务未授权
    public static final int ERROR_CODE_NOT_AUTHORIZED = -18;

    // 调用了未初始化的接口
    public static final int ERROR_CODE_NOT_SUPPORT_API = -19;

    // 绑定服务异常
    public static final int ERROR_CODE_BINDING_DIED = -20;

    // SecurityCom服务断开连接
    public static final int ERROR_CODE_DISCONNECTED = -21;
    
    // 无更新包
    public static final int ERROR_CODE_NO_UPDATES = -22;

    // 未激活
    public static final int ERROR_CODE_NOT_ACTIVATED = -23;

    /**
     * 不支持的原因
     */
    // 未知错误
    public static final int NOT_SUPPORT_REASON_UNKNOWN = 0;
    // 设备里未安装组件
    public static final int NOT_SUPPORT_REASON_NOT_EXIST = 1;
    // 设备里已安装组件，但组件已被禁用
    public static final int NOT_SUPPORT_REASON_DISABLED = 2;
    // 非系统应用
    public static final int NOT_SUPPORT_REASON_NON_SYSTEM_APP = 4;

    /**
     * getInstance reads this without a lock on its fast path; being volatile, any thread that sees
     * a non-null value also sees the fully constructed object. The field is public, so an outside
     * assignment changes what every later getInstance returns.
     */
    @SuppressLint("StaticFieldLeak")
    // sdk为单例，静态持有实现类实例
    public static volatile SecurityComImpl instance;

    /**
     * @Deprecated 已废弃
     */
    @Deprecated
    public static final int ENV_TEST = 2;

    /**
     * sdk运行的环境
     */
    @IntDef(value = {ENV_PRODUCT, ENV_PRE, ENV_TEST})
    @Retention(RetentionPolicy.SOURCE)
    public @interface EnvType {
    }

    /**
     * Together with the deprecated ENV_TEST (2), 0 and 1 are the only values EnvType admits, and
     * lint flags other ints where that annotation is applied.
     */
    public static final int ENV_PRODUCT = 0; // 生产环境

    public static final int ENV_PRE = 1; // 预生产环境

    /**
     * Value 1 is the option for getLatestApk and the value matched against getSupportedApis; the
     * base getSupportedApis returns 0, which never equals it.
     */
    public static final int API_INSTALL_SELF_UPDATES = 1;

    /**
     * 获得SDK接口类实例对象
     *
     * @return SDK接口类实例对象
     */
    public static SecurityComManager getInstance() {
        // Once the instance exists, it is returned without taking the class lock.
        if (null != instance) {
            return instance;
        }

        synchronized (SecurityComManager.class) {
            // Checked again under the lock because another thread may have created the instance
            // between the first check and acquiring the lock; without this, two SecurityComImpl
            // objects could be built and one silently replaced.
            if (null == instance) {
                instance = new SecurityComImpl();
            }
        }
        return instance;
    }


    /**
     * The permission annotation is checked by lint at call sites, not at run time; the base body
     * never calls the listener, so neither initSuccess nor initFail fires unless overridden.
     */
    @RequiresPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)
    public void init(Context context, String appId, String appSecret, IInitListener listener) {
    }

    public void getStatus(IStatusListener listener) {
    }

    /**
     * @return LOCK_REASON_*
     */
    public int getLockedReason() {
        // The base result 0 has no LOCK_REASON_* bit set, so it reads as no lock reason.
        return 0;
    }

    /**
     * 引导用户下载组件APK
     *
     * @deprecated 不推荐使用
     */
    @Deprecated
    public void launchDownloadComp() {
    }

    /**
     * 下载安装组件APK
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @RequiresPermission(android.Manifest.permission.REQUEST_INSTALL_PACKAGES)
    public void launchDownloadComp(Context context) {
    }

    /**
     * 注册
     */
    @RequiresPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)
    public void register(final IRegisterListener listener) {
    }

    /**
     * 激活
     * @deprecated 已废弃
     */
    @Deprecated
    @RequiresPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)
    public void activate(final IActivateListener listener) {
    }

    /**
     * 同步数据
     */
    @RequiresPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)
    public void syncServerData(ISyncDataListener listener) {
    }

    /**
     * 释放sdk
     */
    public void release() {
    }

    /**
     * 请求权限
     */
    public void requestPermissions(IPermissionRequestListener listener) {
    }

    /**
     * 请求隐私协议
     */
    public void requestPrivacyPolicy(IPrivacyPolicyRequestListener listener) {
    }

    /**
     * 获取 devicetag
     */
    public void getDeviceTag(IDeviceTagListener listener) {
    }

    /**
     * 获取SDK版本
     */
    public String getVersion() {
        // The base getVersion and getSdkVersionName give null, so callers must handle a null
        // version string.
        return null;
    }

    /**
     * 获取SDK版本号
     */
    public int getSdkVersionCode() {
        return 0;
    }

    /**
     * 获取SDK版本名
     */
    public String getSdkVersionName() {
        return null;
    }

    /**
     * 判断设备是否集成SecurityCom系统级SDK
     *
     * @return true：支持SecurityCom；false：不支持SecurityCom
     */
    public boolean isSupportSecurityCom(Context context) {
        return false;
    }

    /**
     * 返回不支持SecurityCom的原因
     * 比如是否未安装/未启用/非系统应用
     * 当前方法应该在isSupportSecurityCom(context)为false时调用
     *
     * @return NOT_SUPPORT_REASON_*
     */
    public int getNotSupportReason(Context context) {
        // The base ignores the Context and reports 0, the unknown reason; the other defined
        // reasons are 1, 2 and 4.
        return NOT_SUPPORT_REASON_UNKNOWN;
    }

    /**
     * 一键注册
     */
    @RequiresPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)
    public void registerEasily(IRegisterListener listener) {
    }

    /**
     * 下载并安装
     */
    @RequiresPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)
    public void downloadAndInstall(IDownloadAndInstallListener listener) {
    }

    /**
     * 获取最新版本的apk信息
     * @param context {@link Context}
     * @param infoListener {@link ILatestApkListener}
     */
    @RequiresPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)
    public void getLatestApk(@NonNull Context context, @NonNull ILatestApkListener infoListener) {
    }

    /**
     * 获取最新版本的apk信息
     * @param context {@link Context}
     * @param option 预留参数，如 {@link #API_INSTALL_SELF_UPDATES} 更新自身
     * @param infoListener {@link ILatestApkListener}
     */
    @RequiresPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)
    public void getLatestApk(@NonNull Context context, int option, @NonNull ILatestApkListener infoListener) {
    }

    /**
     * 获取文件的MD5信息
     * @param file 要计算MD5信息的文件
     * @return 文件的MD5信息
     */
    public String getFileMD5(File file) {
        return null;
    }

    /**
     * 获取设备使用时间授权信息，过期时间和已使用时间
     * @param isBackground 是否在后台同步数据
     * @param listener 回调
     */
    public void getDeviceLockInfo(boolean isBackground, @NonNull IDeviceLockInfoListener listener) {
    }

    /**
     * 查询当前已初始化的接口
     * @param context Context
     * @return 返回的是参数内容，如 {@link #API_INSTALL_SELF_UPDATES}
     */
    public int getSupportedApis(Context context) {
        return 0;
    }

    /**
     * As a non-static inner class, a Result needs an enclosing manager to construct, e.g.
     * manager.new Result(ERROR_CODE_NO_NETWORK, msg).
     */
    public class Result {
        /**
         * The fields are public and mutable, so getCode and getMsg return whatever was last
         * assigned, not necessarily the constructor arguments.
         */
        public int mCode;
        public String mMsg;

        public Result(int code, String msg) {
            mCode = code; mMsg = msg;
        }
        public int getCode() {
            return mCode;
        }
        public String getMsg() {
            return mMsg;
        }
        @Override
        public String toString() {
            // Gives e.g. "Code: -3, msg: null" when the message is null, since string
            // concatenation prints null.
            return "Code: " + mCode + ", msg: " + mMsg;
        }
    }

    /**
     * Every listener method here is abstract, so an implementation must supply both the success
     * and the fail method; fail methods receive a Result.
     */
    public interface IInitListener {
        void initSuccess();
        void initFail(Result errInfo);
    }

    public interface IStatusListener {
        void getStatusSuccess(int status);
        void getStatusFail(Result errInfo);
    }

    public interface IRegisterListener {
        void registerSuccess(String deviceTag);
        void registerFail(Result errInfo);
    }

    public interface IActivateListener {
        void activateSuccess();
        void activateFail(Result errInfo);
    }

    public interface ISyncDataListener {
        void syncDataSuccess();
        void syncDataFail(Result errInfo);
    }

    public interface IPermissionRequestListener {
        void requestSuccess();
        void requestFail(Result errInfo);
    }

    public interface IPrivacyPolicyRequestListener {
        void requestSuccess();
        void requestFail(Result errInfo);
    }

    public interface IDeviceTagListener {
        void getDeviceTagSuccess(String deviceTag);
        void getDeviceTagFail(Result errInfo);
    }

    /**
     * Download and install report separately, so one operation can end in either downloadFail or
     * installFail, and installSuccess comes only after the download stage.
     */
    public interface IDownloadAndInstallListener {
        void downloadProgress(int progress); // 0 - 100
        void downloadFail(Result errInfo);
        void installSuccess();
        void installFail(Result errInfo);
    }

    public interface ILatestApkListener {
        void getLatestApkSuccess(LatestApkInfo info);
        void getLatestApkFail(Result errInfo);
    } 

    public interface IDeviceLockInfoListener {
        void getDeviceLockInfoSuccess(DeviceLockInfo info);
        void getDeviceLockInfoFail(Result errInfo);
    } 
}
