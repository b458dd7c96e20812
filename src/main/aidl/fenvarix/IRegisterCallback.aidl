package fenvarix;

oneway interface IRegisterCallback {
    void registerSuccess(String deviceTag);
    void registerFail(int reason, String message);
}
