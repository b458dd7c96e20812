package fenvarix;

/**
 * Callback of {@link ISecurityService}; the service answers through the methods of
 * {@link IDownloadApkCallback}.
 */
public abstract class DownloadApkCallback extends IDownloadApkCallback.Stub {
}
