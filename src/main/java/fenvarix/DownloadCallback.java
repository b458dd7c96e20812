/*
 * Listener handed to HttpRequestManager for one APK download. It mirrors progress on the dialog's
 * bar and checks the finished file's MD5. A match installs the file and dismisses the dialog; a
 * mismatch deletes the file and restarts the download through the dialog. On failure it resets the
 * bar and may post a network-error toast.
 */
package fenvarix;

import android.os.Handler;

import com.gardevex.securitycomsdk.bean.DownloadState;

import java.io.File;

public class DownloadCallback implements HttpRequestManager.DownloadListener {
    public final String md5;
    public final File file;
    public final String url;
    public final long size;
    public final DownloadDialog dialog;

    public DownloadCallback(DownloadDialog dialog, String md5, File file, String url, long size) {
        this.dialog = dialog;
        this.md5 = md5;
        this.file = file;
        this.url = url;
        this.size = size;
    }

    @Override
    public void downloadProgress(int progress) {
        SdkLog.info("downloadProgress progress: " + progress + "%");
        dialog.progressBar.setDownloadProgress(progress);
    }

    @Override
    public void onDownloadSuccess() {
        SdkLog.info("downloadSuccess");
        String fileMd5 = FileHasher.computeFileMd5(file);
        // A mismatch means the stored bytes are bad. Deleting the file and calling downloadApk
        // starts again from zero. If the delete fails, nothing is retried, so the same bad file is
        // not fetched in a loop.
        if (!md5.equals(fileMd5)) {
            if (file.delete()) {
                dialog.downloadApk(url, md5, size);
            } else {
                SdkLog.error("delete bad download file fail, do nothing");
            }
        } else {
            dialog.progressBar.setDownloadProgress(100);
            ApkInstaller.installApkAtPath(file.getAbsolutePath(), dialog.context);
            dialog.dismiss();
        }
    }

    @Override
    public void onDownloadFail(int type) {
        SdkLog.info("downloadFail type: " + type);
        dialog.progressBar.setDownloadState(DownloadState.IDLE);
        // Type 1 is what HttpRequestManager reports for a cancelled call, so a stopped download
        // shows no toast.
        if (type != 1) {
            // This callback runs on an OkHttp thread, so the toast goes through the dialog's
            // handler. That handler stays null until initViews has run.
            Handler handler = dialog.handler;
            if (handler != null) {
                handler.post(new NetErrorToast(this));
            }
        }
    }
}
