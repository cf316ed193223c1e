package com.eldevan.semongko;

/**
 * The status of a Shoutcast stream server, as its status page (7.html) gives it: one line of
 * comma-separated values, "current listeners, online, peak, maximum, unique listeners, bitrate,
 * song title".
 */
class ShoutcastInfo {
    /**
     * Every count is 0 and the title is empty.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String nowPlaying = "";

    /** The shared value that stands for "no status"; callers compare it with ==. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** Parses a status page; null when there is none or it does not hold the six numbers. */
    static ShoutcastInfo getShoutcastInfoFromHtml(String html) {
        if (html == null) {
            return null;
        }
        // Tags are stripped first, and the limit of 7 keeps commas inside the title:
        // "3,1,10,100,5,128,A, B" gives the title "A, B".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            // Any field that is not a plain integer makes the whole status null.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // With exactly six fields the title stays empty, never null.
        if (fields.length == 7) {
            info.nowPlaying = fields[6].trim();
        }
        return info;
    }

    /** The title of the song being played; empty when the server names none. */
    String getNowPlaying() {
        return nowPlaying;
    }
}
