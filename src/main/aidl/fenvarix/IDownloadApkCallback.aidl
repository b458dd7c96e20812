package fenvarix;

oneway interface IDownloadApkCallback {
    void downloadProgress(int progress);
    void downloadFail(int reason, String message);
}
