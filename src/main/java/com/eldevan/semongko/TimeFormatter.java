package com.eldevan.semongko;

import java.util.Locale;

/**
 * Formats a track position for the player's time displays.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * "m:ss" below an hour, "h:mm:ss" from an hour on; an unknown (negative) time is "0:00".
     */
    static String format(int ms) {
        // Rounds down to whole seconds: 59,999 ms gives "0:59", and 3,600,000 ms gives "1:00:00".
        int seconds = Math.max(ms, 0) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
