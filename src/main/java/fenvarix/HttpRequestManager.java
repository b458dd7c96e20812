/*
 * Shared OkHttp wrapper used by the update dialog. A single instance holds one call at a time,
 * used both for the POST that asks for the latest APK and the GET that downloads it. post hands
 * the raw response to the ResponseCallback. download appends the body to a file after the bytes it
 * already holds and reports through the DownloadListener. The remembered URLs make a repeated
 * start for the same URL a no-op while its call is active, and starting a different request
 * cancels the current call. Callbacks run on OkHttp's threads.
 */
package fenvarix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpRequestManager {
    /**
     * Created lazily by getInstance and never cleared, so listeners and URLs set by one dialog
     * stay until the next dialog replaces them.
     */
    public static HttpRequestManager instance;
    public final OkHttpClient client;
    /**
     * URL of the current download; cleared on success, on failure and after each response, so the
     * same URL can be fetched again.
     */
    public String mGetUrl;
    public ResponseCallback mResponseCallback;
    /**
     * The one call in flight, shared by post and download, so starting either one cancels the
     * other.
     */
    public Call mCall;
    public DownloadListener mDownloadListener;
    /**
     * URL of the pending POST; cleared on response or failure.
     */
    public String mPostUrl;

    public static HttpRequestManager getInstance() {
        if (instance == null) {
            synchronized (HttpRequestManager.class) {
                if (instance == null) {
                    instance = new HttpRequestManager();
                }
            }
        }
        return instance;
    }

    public HttpRequestManager() {
        client = new OkHttpClient();
    }

    /**
     * Clearing mCall after the cancel means a following download of the same URL is not treated as
     * a duplicate.
     */
    public void cancel() {
        if (mCall != null) {
            SdkLog.info("mCall cancel: " + mCall);
            mCall.cancel();
            mCall = null;
        }
    }

    public void post(String url, RequestBody body) {
        SdkLog.info("post enter url: " + url + ", mPostUrl: " + mPostUrl + ", mCall: " + mCall);
        // The same URL while a call is active is ignored, so a second server query does not
        // replace a pending one.
        if (mCall != null && url != null && url.equals(mPostUrl)) {
            SdkLog.warn("post url: " + url + ", mPostUrl: " + mPostUrl);
            return;
        }
        mPostUrl = url;
        Request request = new Request.Builder().post(body).url(url).build();
        // Any other active call, including a running download, is cancelled; its own failure
        // callback reports the cancellation later.
        if (mCall != null) {
            mCall.cancel();
        }
        mCall = client.newCall(request);
        mCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // a newer request may have replaced this one: leave its call and url alone
                if (call == mCall) {
                    mCall = null;
                }
                if (url.equals(mPostUrl)) {
                    mPostUrl = null;
                }
                String msg = e.toString();
                SdkLog.error("post onFailure exception: " + msg);
                if (mResponseCallback != null) {
                    mResponseCallback.onFailure(call, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                SdkLog.info("post onResponse");
                // The response is handed over unread, and the callback reads the body.
                mPostUrl = null;
                if (mResponseCallback != null) {
                    mResponseCallback.onResponse(call, response);
                }
            }
        });
    }

    public void download(String url, final String filePath) {
        SdkLog.info("get enter url: " + url + ", mGetUrl: " + mGetUrl + ", mCall: " + mCall);
        if (url == null) {
            return;
        }
        // The check needs both an active call and the same URL. After cancel() or a finished
        // download, a start for the same URL goes through.
        if (mCall != null && url.equals(mGetUrl)) {
            SdkLog.warn("get url: " + url + ", mGetUrl: " + mGetUrl);
            return;
        }
        mGetUrl = url;
        Request request = new Request.Builder().get().url(url).build();
        if (mCall != null) {
            mCall.cancel();
        }
        mCall = client.newCall(request);
        SdkLog.info("mCall start: " + mCall);
        mCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String msg = e.toString();
                SdkLog.error(mCall + " get onFailure exception: " + msg);

                // a newer request may have replaced this one: leave its call and url alone
                if (call == mCall) {
                    mCall = null;
                }
                if (url.equals(mGetUrl)) {
                    mGetUrl = null;
                }
                // Type 1 marks a cancelled call, whose message contains Canceled; other failures
                // are type 0. DownloadCallback and the dialog show no toast for type 1.
                int type = 0;
                if (msg.contains("Canceled")) {
                    type = 1;
                }
                if (mDownloadListener != null) {
                    mDownloadListener.onDownloadFail(type);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                SdkLog.info("get onResponse, " + mCall);
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    long startPos;
                    long size;
                    ResponseBody body = response.body();
                    if (body == null) {
                        SdkLog.error("onResponse body is null");
                        if (mDownloadListener != null) {
                            mDownloadListener.onDownloadFail(0);
                        }
                        return;
                    }
                    // The request carries no Range header, so the body is the whole file. The
                    // stored prefix is skipped below, and contentLength is compared with the
                    // file's length.
                    size = body.contentLength();
                    is = body.byteStream();
                    if (!response.isSuccessful()) {
                        SdkLog.error("onResponse code: " + response.code());
                        if (mDownloadListener != null) {
                            mDownloadListener.onDownloadFail(0);
                        }
                        return;
                    }

                    File file = new File(filePath);
                    startPos = file.length();
                    // When the file already holds exactly as many bytes as the body, it counts as
                    // complete without reading anything.
                    if (startPos == size) {
                        mGetUrl = null;
                        if (mDownloadListener != null) {
                            mDownloadListener.onDownloadSuccess();
                        }
                        return;
                    }

                    // resume: skip the bytes already stored and append the rest
                    is.skip(startPos);
                    fos = new FileOutputStream(file, true);
                    byte[] buf = new byte[128];
                    int len;
                    while ((len = is.read(buf)) != -1) {
                        startPos += len;
                        fos.write(buf, 0, len);
                        if (mDownloadListener != null) {
                            // Progress is reported after each read of up to 128 bytes. For
                            // example, 6,000,000 of 12,000,000 bytes reports 50.
                            mDownloadListener.downloadProgress((int) (startPos * 100 / size));
                        }
                    }
                    // done: a listener that finds the file bad may fetch the same url again
                    mGetUrl = null;
                    if (mDownloadListener != null) {
                        mDownloadListener.onDownloadSuccess();
                        SdkLog.error("downloadSuccess mCall: " + mCall);
                    }
                } catch (IOException e) {
                    String msg = e.toString();
                    int type = 0;
                    // Read errors are classed by message: a closed socket or CANCEL gives type 1,
                    // a connection abort gives type 2, and anything else gives type 0.
                    if (msg.contains("Socket closed") || msg.contains("CANCEL")) {
                        type = 1;
                    } else if (msg.contains("Software caused connection abort")) {
                        type = 2;
                    }
                    if (mDownloadListener != null) {
                        mDownloadListener.onDownloadFail(type);
                    }
                    SdkLog.error("onResponse exception: " + msg + ", type: " + type);
                    e.printStackTrace();
                } finally {
                    // Flush and close run whether the copy finished or failed, so the bytes
                    // already written stay on disk for the next resume.
                    if (fos != null) {
                        try {
                            fos.flush();
                            fos.close();
                        } catch (IOException e) {
                            String msg = e.toString();
                            SdkLog.error("onResponse fos exception: " + msg);
                            e.printStackTrace();
                        }
                    }
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                        String msg = e.toString();
                        SdkLog.error("onResponse is exception: " + msg);
                        e.printStackTrace();
                    }

                    // Clears the URL after any outcome, unless a download of a different URL has
                    // taken its place.
                    if (url.equals(mGetUrl)) {
                        mGetUrl = null;
                    }
                }
            }
        });
    }

    public void setDownloadListener(DownloadListener listener) {
        mDownloadListener = listener;
    }

    public void setResponseCallback(ResponseCallback callback) {
        mResponseCallback = callback;
    }

    /**
     * Receives the answer to post on an OkHttp thread; a cancelled call arrives through onFailure.
     */
    public interface ResponseCallback {
        void onFailure(Call call, Exception e);

        void onResponse(Call call, Response response);
    }

    /**
     * Progress is a percentage. Success comes once the whole body is stored. Failure carries type
     * 0 for an error, 1 for a cancellation or 2 for a connection abort.
     */
    public interface DownloadListener {
        void downloadProgress(int progress);

        void onDownloadSuccess();

        void onDownloadFail(int type);
    }
}
