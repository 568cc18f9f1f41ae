package com.teldatix.remixs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, executed with the asset's AssetFileDescriptor, which it
 * closes when done.
 */
public class AssetTrackLoader extends TrackInfoTask<AssetFileDescriptor, LocalTrackInfo> {

    private final LocalTrackInfoCallback callback;

    public AssetTrackLoader(LocalTrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected LocalTrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return LocalTrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // The file could not be read.
            return null;
        } finally {
            LocalTrackInfo.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    @Override
    protected void deliver(LocalTrackInfo result) {
        callback.onInfoComplete(result);
    }
}
