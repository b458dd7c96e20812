/*
 * Formats a byte count with one decimal in B, KB, MB or GB, using steps of 1024; negative counts
 * give an empty string.
 */
package fenvarix;

import android.annotation.SuppressLint;

public class FileSizeFormatter {
    @SuppressLint("DefaultLocale")
    public static String formatSize(long value) {
        if (value < 0) {
            return "";
        } else {
            if (value < 1024L) {
                return String.format("%.1fB", (double) value);
            } else if (value < 1048576L) {
                // For example, 1536 becomes 1.5KB. 1048575 rounds to 1024.0KB because the MB step
                // starts only at 1048576. The default locale picks the decimal separator.
                return String.format("%.1fKB", value / 1024.0D);
            } else {
                return value < 1073741824L ? String.format("%.1fMB", value / 1048576.0D)
                        : String.format("%.1fGB", (double) value / 1073741824L);
            }
        }
    }
}
