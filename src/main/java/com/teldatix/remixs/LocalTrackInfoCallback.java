package com.teldatix.remixs;

/**
 * Receives the tags of an audio file from an AssetTrackLoader or FileTrackLoader.
 */
public interface LocalTrackInfoCallback {

    /**
     * @param info the file's tags, or null when the file could not be read.
     */
    void onInfoComplete(LocalTrackInfo info);
}
