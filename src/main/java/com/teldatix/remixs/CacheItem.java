package com.teldatix.remixs;

/**
 * One entry of the download cache: the cached file's name, its status, whether it is pinned
 * (downloaded: a pinned item is never evicted), its size and the saved playback position.
 */
public class CacheItem {

    public enum CacheStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem();

    public String fileName = "";
    public CacheStatus status = CacheStatus.NONE;
    public boolean downloaded;
    public int size;
    /** Saved playback position, in milliseconds. */
    public int position;

    /**
     * The one shared item that stands for "no entry".
     */
    static CacheItem empty() {
        return EMPTY;
    }
}
