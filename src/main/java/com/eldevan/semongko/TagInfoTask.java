/*
 * Reads title, artist, album, year, album artist and track number from one audio source in
 * doInBackground, and delivers them in onPostExecute to the single callback the constructor
 * received. Subclasses supply setSource and may override close to free the source once the
 * retriever is released. A source the retriever cannot read yields a null result, which each of
 * the three callback kinds receives in its own form.
 */
package com.eldevan.semongko;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an audio file's tags into AudioInfo and hands them to the listener the task was made with;
 * the subclasses give the retriever its source.
 */
abstract class TagInfoTask<P> extends InfoFetchTask<P, AudioInfo> {
    /**
     * Each constructor sets just one of these three, and onPostExecute tries them in this order.
     */
    private InfoFetchListener<AudioInfo> fetchListener;
    private ResultHandler resultHandler;
    private InfoListener infoListener;
    /**
     * Written in doInBackground and read in onPostExecute; only the InfoListener path passes them
     * on.
     */
    private String albumArtist;
    private int trackNumber;

    TagInfoTask(InfoFetchListener<AudioInfo> listener) {
        this.fetchListener = listener;
    }

    TagInfoTask(ResultHandler handler) {
        this.resultHandler = handler;
    }

    TagInfoTask(InfoListener listener) {
        this.infoListener = listener;
    }

    /** Points the retriever at the file. */
    abstract void setSource(MediaMetadataRetriever retriever, P source);

    @Override
    protected AudioInfo doInBackground(P... sources) {
        // A new retriever for each run; the finally releases it whether or not reading worked.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first source is read; any further arguments to execute are ignored.
            setSource(retriever, sources[0]);
            AudioInfo info = new AudioInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            albumArtist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
            trackNumber = parseTrackNumber(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER));
            return info;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                // close runs after release; an IOException from it is dropped, so a result already
                // made is still returned.
                close(sources[0]);
            } catch (IOException e) {
                // nothing is left to release
            }
        }
    }

    /** Closes what the task was handed; nothing by default. */
    void close(P source) throws IOException {
    }

    @Override
    protected void onPostExecute(AudioInfo info) {
        if (fetchListener != null) {
            fetchListener.infoFetched(info);
        } else if (resultHandler != null) {
            // To a ResultHandler a failed read is error code -1.
            if (info == null) {
                resultHandler.onError(-1);
            } else {
                resultHandler.onResult(info);
            }
        } else if (infoListener != null) {
            if (info == null) {
                // To an InfoListener a failed read is all nulls and track 0; the first two
                // arguments are null in both cases.
                infoListener.onInfoCompleted(null, null, null, null, null, null, null, 0);
            } else {
                infoListener.onInfoCompleted(null, null, info.artist, info.album, albumArtist, info.title, info.year, trackNumber);
            }
        }
    }

    /** "3" or "3/12" gives 3; a missing or unreadable number gives 0. */
    private static int parseTrackNumber(String value) {
        try {
            // Keeps the part before any slash, so "07/12" gives 7; text such as "" or "A1" throws
            // and gives 0.
            return value == null ? 0 : Integer.parseInt(value.split("/")[0].trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
