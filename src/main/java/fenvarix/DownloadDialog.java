/*
 * Dialog that asks the server for the latest APK, then downloads and installs it. initViews calls
 * requestLatestApk. A usable answer with a newer version code leads to downloadApk, which resumes
 * a partial file in the cache directory and wires DownloadCallback and the progress bar's start,
 * stop and install actions to the shared HttpRequestManager. One static instance is kept and
 * cleared on dismiss or detach. Network callbacks arrive off the UI thread, so toasts and
 * loading-bar changes go through the handler made in initViews.
 */
package fenvarix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.gardevex.securitycomsdk.R;
import com.gardevex.securitycomsdk.SecurityComManager;
import com.gardevex.securitycomsdk.bean.DownloadState;
import com.gardevex.securitycomsdk.bean.LatestApkInfo;
import com.gardevex.securitycomsdk.bean.RequestInfo;
import com.gardevex.securitycomsdk.ui.PyDownloadProgressBar;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class DownloadDialog extends BaseCenterDialog {
    /**
     * Shared by getInstance. It is reset to null on dismiss and on detach, so the next call builds
     * a fresh dialog with the new context.
     */
    @SuppressLint("StaticFieldLeak")
    public static DownloadDialog instance;
    /**
     * Created in initViews on the thread that runs onCreate. showMessage and DownloadCallback post
     * UI work to it and skip that work while it is null.
     */
    public Handler handler;
    public PyDownloadProgressBar progressBar;
    public Context context;
    public ProgressBar loadingBar;
    /**
     * Version code of the installed component; the server's version must be strictly greater for a
     * download to start.
     */
    public long currentVersionCode;

    /**
     * Double-checked creation. An existing instance is returned as it is, so a different context
     * or version code is ignored until the instance is cleared.
     */
    public static DownloadDialog getInstance(@NonNull Context context, long currentVersionCode) {
        if (instance == null) {
            synchronized (DownloadDialog.class) {
                if (instance == null) {
                    instance = new DownloadDialog(context, currentVersionCode);
                }
            }
        }
        return instance;
    }

    public DownloadDialog(@NonNull Context context, long versionCode) {
        super(context);
        this.context = context;
        currentVersionCode = versionCode;
    }

    /**
     * Uses the external cache directory when one is available and the internal cache otherwise, so
     * the download path can change with storage availability.
     */
    public static String getDownloadDir(@NonNull Context context) {
        File externalCacheDir = context.getExternalCacheDir();
        if (externalCacheDir == null) {
            return context.getCacheDir() + "/scorpio";
        }
        return externalCacheDir + "/scorpio";
    }

    @Override
    public int getLayoutId() {
        return R.layout.scorpio_dialog_download;
    }

    @Override
    public void initViews() {
        // Overrides the true set by BaseCenterDialog, so touching outside does not close the
        // dialog during a download.
        setCanceledOnTouchOutside(false);
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SdkLog.info("onDismiss");
                instance = null;
            }
        });
        progressBar = findViewById(R.id.download_progressbar);
        loadingBar = findViewById(R.id.loading);
        handler = new Handler();
        // When the bar reports onGetUrl, the whole server query runs again, including the loading
        // bar and the environment choice.
        progressBar.setGetUrlListener(new PyDownloadProgressBar.GetUrlListener() {
            @Override
            public void onGetUrl() {
                requestLatestApk();
            }
        });
        requestLatestApk();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        SdkLog.info("onDetachedFromWindow");
        instance = null;
    }

    /**
     * Prepares the target file and then branches on its current length. A file longer than size is
     * deleted and the download restarted. A file of exactly size is MD5-checked, then either
     * installed or deleted and restarted. A shorter file resumes from its stored bytes. Recursion
     * happens only after a successful delete, so each nested call starts from an empty file.
     */
    public final void downloadApk(final String binUrl, final String md5, final long size) {
        String dirPath = getDownloadDir(context);
        File dir = new File(dirPath);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                SdkLog.error("mkdirs fail, dir: " + dirPath);
                return;
            }
        }
        String[] segments = binUrl.split("/");
        String name = "security.apk";
        if (segments.length > 0) {
            name = segments[segments.length - 1];
        }
        // Empty names, . and .. fall back to the default name. So does any name whose canonical
        // path does not sit directly in dir.
        if (!isDirectChild(dir, name)) {
            SdkLog.warn("invalid file name from url, use default name");
            name = "security.apk";
        }
        final File file = new File(dir, name);
        // An existing file is kept so its bytes can be resumed. If createNewFile returns false or
        // throws, the download stops.
        if (!file.exists()) {
            try {
                if (!file.createNewFile()) {
                    SdkLog.error("createNewFile fail, file: " + file.getAbsolutePath());
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
                SdkLog.error("createNewFile exception, file: " + file.getAbsolutePath());
                return;
            }
        }
        final HttpRequestManager downloader = HttpRequestManager.getInstance();
        // The shared listener is replaced before any branch, so only the newest DownloadCallback
        // receives download events.
        downloader.setDownloadListener(new DownloadCallback(this, md5, file, binUrl, size));
        long currentLength = file.length();
        int compare = Long.compare(currentLength, size);
        if (compare > 0) {
            if (!file.delete()) {
                SdkLog.warn("delete bad file fail, file: " + file.getAbsolutePath());
            } else {
                downloadApk(binUrl, md5, size);
            }
            return;
        }
        if (compare == 0) {
            String fileMd5 = FileHasher.computeFileMd5(file);
            if (md5.equals(fileMd5)) {
                progressBar.setDownloadState(DownloadState.COMPLETED);
                ApkInstaller.installApkAtPath(file.getAbsolutePath(), context);
                dismiss();
            } else {
                if (file.delete()) {
                    SdkLog.error("delete bad file");
                    downloadApk(binUrl, md5, size);
                } else {
                    SdkLog.error("delete bad file fail, do nothing");
                }
            }
            return;
        }
        // The size passed in here has already passed the check in requestLatestApk, which requires
        // it to be above zero, so the division is defined. For example, 3,000,000 stored bytes of
        // 12,000,000 gives 25.
        int progress = (int) (currentLength * 100 / size);
        progressBar.applyProgress(progress);
        // Stop cancels the shared call. Start and install reuse the same URL and file, so a
        // restarted download resumes from what was already written.
        progressBar.setDownloadListener(new PyDownloadProgressBar.DownloadActionListener() {
            @Override
            public void onStart() {
                downloader.download(binUrl, file.getAbsolutePath());
            }

            @Override
            public void onStop() {
                downloader.cancel();
            }

            @Override
            public void onInstall() {
                ApkInstaller.installApkAtPath(file.getAbsolutePath(), context);
                dismiss();
            }
        });
        // Starts at once. HttpRequestManager ignores a second start for the same URL while its
        // call is active.
        progressBar.setDownloadState(DownloadState.RUNNING);
        downloader.download(binUrl, file.getAbsolutePath());
    }

    /**
     * Resolves dir/name canonically and accepts it only when its parent is dir itself. A name that
     * resolves elsewhere, such as through a symbolic link, is rejected, and an IOException counts
     * as a rejection.
     */
    private static boolean isDirectChild(File dir, String name) {
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")) {
            return false;
        }
        try {
            File parent = new File(dir, name).getCanonicalFile().getParentFile();
            return parent != null && parent.equals(dir.getCanonicalFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Shows the loading bar, picks the environment from a system property, builds the request
     * through ApkUpdateApi and posts it through the shared HttpRequestManager. The callback below
     * chooses between downloading, a no-newer-component message and the NULL_URL state.
     */
    public final void requestLatestApk() {
        loadingBar.setVisibility(View.VISIBLE);
        progressBar.setDownloadState(DownloadState.NO_TEXT);
        // Any value other than pre or test selects the production environment.
        String env = SystemPropertyReader.getProperty("debug.securitycomsdk.env");
        int envIndex = SecurityComManager.ENV_PRODUCT;
        if (env.equals("pre")) {
            envIndex = SecurityComManager.ENV_PRE;
        } else if (env.equals("test")) {
            envIndex = SecurityComManager.ENV_TEST;
        }
        final RequestInfo requestInfo = ApkUpdateApi.buildRequestInfo(context, envIndex, context.getString(R.string.scorpio_api_get_latest_apk), currentVersionCode);
        if (requestInfo == null) {
            SdkLog.error("getLatestApk fail requestInfo is null");
            progressBar.setDownloadState(DownloadState.NULL_URL);
            showMessage(false, 0, true);
            return;
        }
        HttpRequestManager requestManager = HttpRequestManager.getInstance();
        // Replacing the shared callback means only the latest request's handler receives the
        // server's answer.
        requestManager.setResponseCallback(new HttpRequestManager.ResponseCallback() {
            @Override
            public void onFailure(Call call, Exception e) {
                String msg = e.toString();
                // A cancelled call, whose message contains Canceled, gets type 1 and hides the
                // loading bar without a toast.
                final int type = msg.contains("Canceled") ? 1 : 0;
                SdkLog.error("getLatestApk fail msg: " + msg + ", type: " + type);
                progressBar.setDownloadState(DownloadState.NULL_URL);
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadingBar.setVisibility(View.GONE);
                            if (type != 1) {
                                Toast.makeText(context, R.string.scorpio_net_error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                String result;
                try {
                    result = response.body().string();
                } catch (Exception e) {
                    SdkLog.error("DownloadDialog getSuccess exception: " + e.toString());
                    progressBar.setDownloadState(DownloadState.NULL_URL);
                    showMessage(false, 0, true);
                    return;
                }
                if (result == null) {
                    SdkLog.error("DownloadDialog getSuccess result is null");
                    progressBar.setDownloadState(DownloadState.NULL_URL);
                    showMessage(false, 0, true);
                    return;
                }
                LatestApkInfo apkInfo = ApkUpdateApi.parseLatestApkInfo(result, requestInfo);
                SdkLog.info("getLatestApk success, apkInfo: " + apkInfo);
                boolean update;
                if (apkInfo != null) {
                    long size = apkInfo.getSize();
                    long versionCode = apkInfo.getVersionCode();
                    // Data counts as usable only with a URL, an MD5, and a size and version code
                    // above zero. For example, size 0 fails the check and shows the server-data
                    // error.
                    boolean goodData = !TextUtils.isEmpty(apkInfo.getUrl()) && !TextUtils.isEmpty(apkInfo.getMd5()) && size > 0 && versionCode > 0;
                    update = currentVersionCode < versionCode;
                    progressBar.setDownloadSize(size);
                    // Always hides the loading bar; the error toast appears only when the data is
                    // bad.
                    showMessage(!goodData, R.string.scorpio_server_data_error, true);
                    if (goodData) {
                        // A server version equal to or below currentVersionCode ends with a toast
                        // and dismissal, without a download.
                        if (update) {
                            downloadApk(apkInfo.getUrl(), apkInfo.getMd5(), size);
                        } else {
                            showMessage(true, R.string.scorpio_no_newer_component, false);
                            dismiss();
                        }
                        return;
                    } else {
                        SdkLog.warn("getLatestApk bad data");
                    }
                }
                // Reached when parsing gives null or the data is bad.
                progressBar.setDownloadState(DownloadState.NULL_URL);
                showMessage(false, 0, true);
            }
        });
        requestManager.post(requestInfo.getUrl(), requestInfo.getRequestBody());
    }

    /**
     * Posts the work to the handler's thread. hideLoading hides the spinner, and a toast appears
     * only when show is true and msg is non-zero. So a call of (false, 0, true) only hides the
     * spinner.
     */
    public final void showMessage(final boolean show, final int msg, final boolean hideLoading) {
        if (handler != null) {
            if (context != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (hideLoading) {
                            loadingBar.setVisibility(View.GONE);
                        }
                        if (show && msg != 0) {
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    }
}
