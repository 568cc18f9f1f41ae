package com.teldatix.remixs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Album, artist and year read from the tags of an audio file; a missing tag is an empty string.
 */
public class LocalTrackInfo {

    private final String album;
    private final String artist;
    private final String year;

    public LocalTrackInfo(String album, String artist, String year) {
        this.album = album != null ? album : "";
        this.artist = artist != null ? artist : "";
        this.year = year != null ? year : "";
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getYear() {
        return year;
    }

    /**
     * Reads the tags of the retriever's data source.
     */
    static LocalTrackInfo read(MediaMetadataRetriever retriever) {
        return new LocalTrackInfo(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    /**
     * Frees the retriever's native resources.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }
}
