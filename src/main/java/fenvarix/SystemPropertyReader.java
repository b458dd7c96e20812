/*
 * Reads an Android system property by calling the hidden SystemProperties.get through reflection.
 */
package fenvarix;

public class SystemPropertyReader {

    /**
     * @return the Android system property, "" when unset or unreadable
     */
    public static String getProperty(String key) {
        try {
            Object value = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class).invoke(null, key);
            // A null result becomes "", so callers get a string on every path, including the
            // exception path below.
            return value == null ? "" : (String) value;
        } catch (Exception e) {
            SdkLog.warn("getProperty " + key + " exception: " + e);
            return "";
        }
    }
}
