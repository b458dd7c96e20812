package fenvarix;

oneway interface IActivateCallback {
    void activateSuccess();
    void activateFail(int reason, String message);
}
