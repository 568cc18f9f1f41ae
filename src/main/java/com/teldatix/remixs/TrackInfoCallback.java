package com.teldatix.remixs;

/**
 * Receives the Shoutcast figures of a live stream from a RemoteTrackLoader.
 */
public interface TrackInfoCallback {

    /**
     * @param info the stream's figures, or null when they could not be read.
     */
    void onInfoComplete(StreamInfo info);
}
