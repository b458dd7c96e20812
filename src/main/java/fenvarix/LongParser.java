/*
 * Turns a string of decimal digits into a long and returns 0 for null, empty or non-digit text
 * such as "-5" or "1.0".
 */
package fenvarix;

import android.text.TextUtils;

public class LongParser {

    public static long parseLong(String value) {
        if (TextUtils.isEmpty(value) || !TextUtils.isDigitsOnly(value)) {
            return 0;
        }
        long result = 0;
        try {
            result = Long.parseLong(value);
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.error("parseLong bad value: " + value);
        }
        return result;
    }
}
