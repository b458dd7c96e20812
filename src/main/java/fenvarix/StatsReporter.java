package fenvarix;

import android.os.Bundle;

/**
 * Stand-in for the analytics service that receives the SDK's events, which these machines lack:
 * it writes each event and its bundle to the log through {@link SdkLog}.
 */
public class StatsReporter {

    public enum StatsEvent {
        SDK_INIT, SDK_GET_STATUS, SDK_GET_LOCK_REASON, SDK_DOWNLOAD_COMP, SDK_REGISTER,
        SDK_REGISTER_EASILY, SDK_SYNC_SERVER_DATA, SDK_RELEASE, SDK_REQUEST_PERMISSION,
        SDK_REQUEST_PRIVACY_POLICY, SDK_GET_DEVICE_TAG, SDK_VERSION, SDK_DISABLED,
        SDK_DOWNLOAD_AND_INSTALL, SDK_GET_LATEST_APK, SDK_GET_DEVICE_LOCK_INFO
    }

    /**
     * Only logs. The bundle appears as its string form, and nothing is sent elsewhere.
     */
    public static void report(StatsEvent event, Bundle info) {
        SdkLog.info("stats " + event + ": " + info);
    }
}
