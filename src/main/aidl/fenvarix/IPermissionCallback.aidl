package fenvarix;

oneway interface IPermissionCallback {
    void requestSuccess();
    void requestFail(int reason, String message);
}
