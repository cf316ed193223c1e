package com.eldevan.semongko;

/**
 * Receives the tags read from an audio file; each one is null (the track number 0) when missing.
 */
interface InfoListener {
    /**
     * The tags are positional Strings, so swapping two compiles without error.
     */
    void onInfoCompleted(ShoutcastInfo info, String nowPlaying, String artist, String album,
                         String albumArtist, String title, String year, int trackNumber);
}
