/*
 * Holds one cache entry's state in public mutable fields; a fresh item starts as READY with an
 * empty file name, size 0 and not saved.
 */
package com.velvevia.dj_opus_viral.offline;

/**
 * One entry of the audio cache: the local file name, its size, its download status and whether
 * it is kept in the cache file.
 */
public class CacheItem {

    public enum ItemStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String fileName = "";
    public int size;
    public ItemStatus status = ItemStatus.READY;
    public boolean saved;

    /**
     * @return A new item with no file, size 0, READY and not saved
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies field by field, so changing the result never alters the stored item.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.size = size;
        item.status = status;
        item.saved = saved;
        return item;
    }
}
