package com.eldevan.semongko;

import android.content.Context;

/**
 * Facts about the device's display.
 */
public final class DisplayHelper {
    /**
     * Only static helpers, so no instance is ever made.
     */
    private DisplayHelper() {
    }

    /** True when the device's smallest width is 600 dp or more. */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The display's width in pixels. */
    public static int getScreenWidth(Context context) {
        // Pixels, not dp, and it follows the current orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
