/*
 * Converts dp and sp lengths to pixels with the context's display metrics. The sp conversion also
 * follows the user's font scale.
 */
package fenvarix;

import android.content.Context;
import android.util.TypedValue;

public class DensityUtil {

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static float spToPx(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }
}
