/*
 * Starts the system package installer on an APK file. The file must exist; it is then exposed
 * through a FileProvider content uri and sent in an ACTION_VIEW intent with the APK mime type.
 * Failures while building or starting the intent are logged and not thrown.
 */
package fenvarix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class ApkInstaller {
    public static void installApkAtPath(String path, Context context) {
        installApk(new File(path), context);
    }

    public static void installApk(File file, Context context) {
        if (!isFileReady(file)) {
            return;
        }
        SdkLog.info("installApp");
        try {
            // Starting an activity from a context that is not an Activity needs
            // FLAG_ACTIVITY_NEW_TASK, so buildInstallIntent adds the flag only in that case.
            boolean newTask = !(context instanceof Activity);
            Intent intent = buildInstallIntent(file, newTask, context);
            context.startActivity(intent);
        } catch (Exception e) {
            SdkLog.error("installApp exception: " + e.toString());
        }
    }

    public static boolean isFileReady(File file) {
        return file != null && file.exists();
    }


    public static Intent buildInstallIntent(File file, boolean newTask, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        // The authority must match a FileProvider declared by the host app with a path that covers
        // the file, or getUriForFile throws; installApk catches and logs that.
        String authority = context.getPackageName() + ".scorpio.sdk.fileprovider";
        String agent = "com.google.android.packageinstaller";
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        uri = FileProvider.getUriForFile(context, authority, file);
        // Besides the read flag on the intent, read access is granted directly to the installer
        // package named above, so it can open the content uri.
        context.grantUriPermission(agent, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        return newTask ? intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) : intent;
    }
}
