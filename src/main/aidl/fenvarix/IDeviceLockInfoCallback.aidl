package fenvarix;

import com.gardevex.securitycomsdk.bean.DeviceLockInfo;

oneway interface IDeviceLockInfoCallback {
    void getDeviceLockInfoSuccess(in DeviceLockInfo deviceLockInfo);
    void getDeviceLockInfoFail(int reason, String message);
}
