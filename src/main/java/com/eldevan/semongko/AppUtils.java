package com.eldevan.semongko;

import android.content.Context;

/**
 * The source the screens name in a shared "Listening to" text: the app itself.
 */
final class AppUtils {
    private AppUtils() {
    }

    /** The resource of the app's label. */
    static int getSourceType(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * sourceType is a string resource id, such as getSourceType returns.
     */
    static String getSourceName(Context context, int sourceType) {
        return context.getString(sourceType);
    }
}
