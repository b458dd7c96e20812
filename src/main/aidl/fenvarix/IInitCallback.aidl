package fenvarix;

oneway interface IInitCallback {
    void initSuccess(String token);
    void initFail(int reason, String message);
}
