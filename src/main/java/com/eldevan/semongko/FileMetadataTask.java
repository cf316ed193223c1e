package com.eldevan.semongko;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file, local or remote; the parameter is its path or URL.
 */
class FileMetadataTask extends TagInfoTask<String> {
    FileMetadataTask(InfoFetchListener<AudioInfo> listener) {
        super(listener);
    }

    FileMetadataTask(ResultHandler handler) {
        super(handler);
    }

    FileMetadataTask(InfoListener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String uri) {
        // Only lowercase http: and https: count as remote; any other string goes to the path
        // overload.
        if (uri.startsWith("http:") || uri.startsWith("https:")) {
            // The empty map adds no request headers.
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
    }
}
