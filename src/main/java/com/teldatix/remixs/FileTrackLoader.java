package com.teldatix.remixs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;
import java.util.Locale;

/**
 * Reads the tags of an audio file, executed with a file path or an http(s) URL.
 */
public class FileTrackLoader extends TrackInfoTask<String, LocalTrackInfo> {

    private final LocalTrackInfoCallback callback;

    public FileTrackLoader(LocalTrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected LocalTrackInfo doInBackground(String... params) {
        String path = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String lower = path.toLowerCase(Locale.US);
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                // A URL is read over the network, with no extra request headers.
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            return LocalTrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // The file could not be read.
            return null;
        } finally {
            LocalTrackInfo.release(retriever);
        }
    }

    @Override
    protected void deliver(LocalTrackInfo result) {
        callback.onInfoComplete(result);
    }
}
