/*
 * Reads the current display width in pixels from the context's display metrics.
 */
package utils;

import android.content.Context;

public final class ScreenUtils {
    // The display width in pixels.
    public static int getWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
