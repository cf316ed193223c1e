package com.eldevan.semongko;

/**
 * The callbacks of a track loader: the stream status it loaded, or the text and status of a
 * failed load.
 */
final class TrackLoader {
    private TrackLoader() {
    }

    interface Listener {
        void onTrackLoaded(ShoutcastInfo info);

        /**
         * A failed load passes the text it got and its status instead of a ShoutcastInfo.
         */
        void onLoadFailed(String html, int status);
    }
}
