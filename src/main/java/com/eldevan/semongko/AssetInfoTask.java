package com.eldevan.semongko;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file shipped in the app's assets; the parameter is its descriptor,
 * which the task closes.
 */
class AssetInfoTask extends TagInfoTask<AssetFileDescriptor> {
    AssetInfoTask(InfoFetchListener<AudioInfo> listener) {
        super(listener);
    }

    AssetInfoTask(ResultHandler handler) {
        super(handler);
    }

    AssetInfoTask(InfoListener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) {
        // An asset's descriptor can point into the package file, so the offset and length pick out
        // this file's bytes.
        retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
    }

    @Override
    void close(AssetFileDescriptor asset) throws IOException {
        asset.close();
    }
}
