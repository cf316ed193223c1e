package com.eldevan.semongko;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Colours of the app's themes: attribute lookups, and the colours the player controls take
 * against the toolbar.
 */
final class ThemeUtils {
    private static final int LIGHT_CONTROL_COLOR = 0xDFFFFFFF;
    private static final int DARK_CONTROL_COLOR = 0xDE000000;

    private ThemeUtils() {
    }

    /** The colour the context's theme gives the attribute, or 0 when it gives none. */
    static int getThemeColor(Context context, int attr) {
        // The array is recycled right after the read, so it must not be used later.
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** The resource the context's theme gives the attribute, or 0 when it gives none. */
    static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // A literal value written in the theme has no resource, so it gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colorPrimary of the given theme or style. */
    static int getThemePrimaryColor(Context context, int themeResId) {
        TypedArray values = context.obtainStyledAttributes(themeResId, new int[] { R.attr.colorPrimary });
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** A light colour for controls on a dark primary colour, a dark one on a light colour. */
    static int contrastingColor(int primary) {
        // Luminance runs from 0 to 1, and below 0.5 counts as dark.
        return ColorUtils.calculateLuminance(primary) < 0.5 ? LIGHT_CONTROL_COLOR : DARK_CONTROL_COLOR;
    }

    /** Half way between the primary colour and the tint: an indicator that is switched off. */
    static int getIndicatorColor(int primary, int tint) {
        // Every ARGB channel, alpha included, is averaged.
        return ColorUtils.blendARGB(primary, tint, 0.5f);
    }
}
