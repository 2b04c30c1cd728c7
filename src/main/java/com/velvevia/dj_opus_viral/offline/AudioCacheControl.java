/*
 * Declares the key-based queries and the one deletion a client may make on the audio cache, keyed
 * by track source.
 */
package com.velvevia.dj_opus_viral.offline;

/**
 * What a bound client can ask of the audio cache.
 */
public interface AudioCacheControl {
    String getCacheDirectory();

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isInCache(String key);

    String getFilePath(String key);

    String getFileName(String key);
}
