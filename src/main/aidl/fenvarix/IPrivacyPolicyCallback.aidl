package fenvarix;

oneway interface IPrivacyPolicyCallback {
    void requestSuccess();
    void requestFail(int reason, String message);
}
