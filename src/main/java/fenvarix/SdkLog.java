/*
 * Sends info, warning and error messages to the Android log under one fixed tag, SecurityComSDK,
 * so all SDK output can be filtered together.
 */
package fenvarix;

import android.util.Log;

public class SdkLog {

    public static void info(String msg) {
        Log.i("SecurityComSDK", msg);
    }

    public static void warn(String msg) {
        Log.w("SecurityComSDK", msg);
    }

    public static void error(String msg) {
        Log.e("SecurityComSDK", msg);
    }
}
