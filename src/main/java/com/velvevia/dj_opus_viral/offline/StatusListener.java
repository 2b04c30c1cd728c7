/*
 * Callback that receives an item's key and its new cache status whenever one is set.
 */
package com.velvevia.dj_opus_viral.offline;

/**
 * Told by an AudioCacheMap each time the status of one of its items is set.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.ItemStatus status);
}
