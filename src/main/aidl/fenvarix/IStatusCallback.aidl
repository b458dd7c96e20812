package fenvarix;

oneway interface IStatusCallback {
    void getStatusSuccess(int status);
    void getStatusFail(int reason, String message);
}
