package com.eldevan.semongko;

/**
 * The settings of the download cache. The app has no screen that changes them, so caching and the
 * automatic download of queued items are always on.
 */
public final class CacheSettings
{
    /**
     * Fixed at true, so a caller's disabled branch never runs.
     */
    public static boolean isCacheEnabled ()
    {
        return true;
    }

    public static boolean isAutoDownloadEnabled ()
    {
        return true;
    }
}
