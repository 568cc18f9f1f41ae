package com.teldatix.remixs;

/**
 * Listeners for events of the download cache.
 */
public interface CacheEventListener {

    /**
     * Told when the status of the cache item for key changes.
     */
    interface ItemStatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
