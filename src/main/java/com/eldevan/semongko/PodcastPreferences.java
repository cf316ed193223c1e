package com.eldevan.semongko;

import android.content.Context;

/**
 * The app's podcast settings; streaming is the only player there is.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        // Every caller gets STREAM, and the context is never read.
        return PlayerType.STREAM;
    }
}
