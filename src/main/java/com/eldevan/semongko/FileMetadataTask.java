package com.eldevan.semongko;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file, local or remote; the parameter is its path or URL.
 */
class FileMetadataTask extends InfoFetchTask<String, AudioInfo> {
    private InfoFetchListener<AudioInfo> fetchListener;
    private ResultHandler resultHandler;
    private InfoListener infoListener;
    private String albumArtist;
    private int trackNumber;

    FileMetadataTask(InfoFetchListener<AudioInfo> listener) {
        this.fetchListener = listener;
    }

    FileMetadataTask(ResultHandler handler) {
        this.resultHandler = handler;
    }

    FileMetadataTask(InfoListener listener) {
        this.infoListener = listener;
    }

    @Override
    protected AudioInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uris[0].startsWith("http:") || uris[0].startsWith("https:")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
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
            } catch (IOException e) {
                // nothing is left to release
            }
        }
    }

    @Override
    protected void onPostExecute(AudioInfo info) {
        if (fetchListener != null) {
            fetchListener.infoFetched(info);
        } else if (resultHandler != null) {
            if (info == null) {
                resultHandler.onError(-1);
            } else {
                resultHandler.onResult(info);
            }
        } else if (infoListener != null) {
            if (info == null) {
                infoListener.onInfoCompleted(null, null, null, null, null, null, null, 0);
            } else {
                infoListener.onInfoCompleted(null, null, info.artist, info.album, albumArtist, info.title, info.year, trackNumber);
            }
        }
    }

    /** "3" or "3/12" gives 3; a missing or unreadable number gives 0. */
    private static int parseTrackNumber(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.split("/")[0].trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
