/*
 * Implements every SDK listener and appends one string per callback, so tests can compare exact
 * sequences. Failure callbacks record only the error code. Success callbacks that carry an object
 * keep it in a field and record the callback name.
 */
package com.gardevex.securitycomsdk;

import com.gardevex.securitycomsdk.SecurityComManager.Result;
import com.gardevex.securitycomsdk.bean.DeviceLockInfo;
import com.gardevex.securitycomsdk.bean.LatestApkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records what the SDK hands each listener, as "method" or "method value". */
public class Recorder implements SecurityComManager.IInitListener, SecurityComManager.IStatusListener,
        SecurityComManager.IRegisterListener, SecurityComManager.IActivateListener,
        SecurityComManager.ISyncDataListener, SecurityComManager.IPermissionRequestListener,
        SecurityComManager.IPrivacyPolicyRequestListener, SecurityComManager.IDeviceTagListener,
        SecurityComManager.IDownloadAndInstallListener, SecurityComManager.IDeviceLockInfoListener,
        SecurityComManager.ILatestApkListener {
    /**
     * A copy-on-write list lets a test iterate and check the events while callbacks append from
     * other threads.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public DeviceLockInfo lockInfo;
    /**
     * Each holds the object from the latest success callback of its kind.
     */
    public LatestApkInfo latestApk;

    /** the events so far, then forgets them */
    public List<String> take() {
        List<String> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    public void initSuccess() { events.add("initSuccess"); }
    public void initFail(Result errInfo) { events.add("initFail " + errInfo.getCode()); }
    /**
     * Records the status as the raw int, so tests compare the whole bit mask at once.
     */
    public void getStatusSuccess(int status) { events.add("status " + status); }
    public void getStatusFail(Result errInfo) { events.add("getStatusFail " + errInfo.getCode()); }
    public void registerSuccess(String deviceTag) { events.add("registerSuccess " + deviceTag); }
    public void registerFail(Result errInfo) { events.add("registerFail " + errInfo.getCode()); }
    public void activateSuccess() { events.add("activateSuccess"); }
    public void activateFail(Result errInfo) { events.add("activateFail " + errInfo.getCode()); }
    public void syncDataSuccess() { events.add("syncDataSuccess"); }
    public void syncDataFail(Result errInfo) { events.add("syncDataFail " + errInfo.getCode()); }
    /**
     * The permission and privacy-policy listeners share these two methods, so both record the same
     * strings.
     */
    public void requestSuccess() { events.add("requestSuccess"); }
    public void requestFail(Result errInfo) { events.add("requestFail " + errInfo.getCode()); }
    public void getDeviceTagSuccess(String deviceTag) { events.add("deviceTag " + deviceTag); }
    public void getDeviceTagFail(Result errInfo) { events.add("getDeviceTagFail " + errInfo.getCode()); }
    public void downloadProgress(int progress) { events.add("progress " + progress); }
    public void downloadFail(Result errInfo) { events.add("downloadFail " + errInfo.getCode()); }
    public void installSuccess() { events.add("installSuccess"); }
    public void installFail(Result errInfo) { events.add("installFail " + errInfo.getCode()); }
    public void getDeviceLockInfoFail(Result errInfo) { events.add("getDeviceLockInfoFail " + errInfo.getCode()); }

    /**
     * The info is stored before the event is added, so a test that waits for the event finds
     * lockInfo already set.
     */
    public void getDeviceLockInfoSuccess(DeviceLockInfo info) {
        lockInfo = info;
        events.add("deviceLockInfo");
    }

    public void getLatestApkFail(Result errInfo) { events.add("getLatestApkFail " + errInfo.getCode()); }

    /**
     * Set before the event for the same reason, since tests read latestApk as soon as "latestApk"
     * appears.
     */
    public void getLatestApkSuccess(LatestApkInfo info) {
        latestApk = info;
        events.add("latestApk");
    }
}
