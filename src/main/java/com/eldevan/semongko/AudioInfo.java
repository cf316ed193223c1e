package com.eldevan.semongko;

/**
 * The tags of one audio file, as its metadata gives them; a missing tag is null.
 */
class AudioInfo {
    String title;
    String artist;
    String album;
    /**
     * The year stays text, exactly as the metadata has it.
     */
    String year;
}
