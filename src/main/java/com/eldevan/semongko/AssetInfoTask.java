package com.eldevan.semongko;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file shipped in the app's assets; the parameter is its descriptor,
 * which the task closes.
 */
class AssetInfoTask extends InfoFetchTask<AssetFileDescriptor, AudioInfo> {
    private InfoFetchListener<AudioInfo> fetchListener;
    private ResultHandler resultHandler;
    private InfoListener infoListener;
    private String albumArtist;
    private int trackNumber;

    AssetInfoTask(InfoFetchListener<AudioInfo> listener) {
        this.fetchListener = listener;
    }

    AssetInfoTask(ResultHandler handler) {
        this.resultHandler = handler;
    }

    AssetInfoTask(InfoListener listener) {
        this.infoListener = listener;
    }

    @Override
    protected AudioInfo doInBackground(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        AssetFileDescriptor asset = descriptors[0];
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            AudioInfo tags = new AudioInfo();
            tags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            albumArtist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
            trackNumber = parseTrackNumber(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER));
            return tags;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                asset.close();
            } catch (IOException e) {
                // nothing is left to release
            }
        }
    }

    @Override
    protected void onPostExecute(AudioInfo tags) {
        if (infoListener != null) {
            if (tags != null) {
                infoListener.onInfoCompleted(null, null, tags.artist, tags.album, albumArtist, tags.title, tags.year, trackNumber);
            } else {
                infoListener.onInfoCompleted(null, null, null, null, null, null, null, 0);
            }
        } else if (resultHandler != null) {
            if (tags != null) {
                resultHandler.onResult(tags);
            } else {
                resultHandler.onError(-1);
            }
        } else if (fetchListener != null) {
            fetchListener.infoFetched(tags);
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
