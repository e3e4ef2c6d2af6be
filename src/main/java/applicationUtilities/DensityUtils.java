/*
 * Converts density-independent pixels to screen pixels.
 */
package applicationUtilities;

import android.content.Context;

public class DensityUtils {

    /**
     * Converts density-independent pixels to whole screen pixels, rounded.
     */
    public static int dpToPx(Context context, int dp) {
        // Example: 10 dp at density 1.5 gives 15, and at density 2.75 gives 27.5, which rounds to
        // 28.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
