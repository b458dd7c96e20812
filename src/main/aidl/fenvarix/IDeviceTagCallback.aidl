package fenvarix;

oneway interface IDeviceTagCallback {
    void getDeviceTagSuccess(String deviceTag);
    void getDeviceTagFail(int reason, String message);
}
