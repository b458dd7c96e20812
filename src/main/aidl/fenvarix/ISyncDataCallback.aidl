package fenvarix;

oneway interface ISyncDataCallback {
    void syncDataSuccess();
    void syncDataFail(int reason, String message);
}
