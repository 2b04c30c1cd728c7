/*
 * Every change goes through obtain, which lists an unknown key as a new empty item, and put, which
 * keeps the entries within size by dropping the oldest and deleting their files. Public methods
 * lock on the map itself, and the listeners sit in volatile fields so any thread can set them.
 * Only saved items survive a write and a later read, and read marks every item it restores as
 * saved.
 */
package com.velvevia.dj_opus_viral.offline;

import android.os.Environment;

import com.velvevia.dj_opus_viral.offline.CacheItem.ItemStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The items of one cache file, keyed by their remote source (usually the URI), oldest first.
 * It holds at most size items: adding one more drops the oldest and deletes its file.
 * It is read from and written to a cache file as plain text, one saved item per line.
 */
public class AudioCacheMap {

    /**
     * Told when the file of a dropped item has been deleted, or could not be.
     */
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * With size 0, put still keeps the key it is adding, so this map never holds more than its
     * latest new key.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final int size;
    /**
     * Insertion order is the oldest-first order that put drops from; putting a key that is already
     * listed keeps its place, which is why merge removes it first.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * The folder the cached files are kept in: the app's folder on the external storage, which
     * Android gives without a Context.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.velvevia.dj_opus_viral.offline/files/audio_cache").getAbsolutePath();
    }

    /**
     * Returns the item for a key, adding a new one (and dropping the oldest ones past size) when
     * it is not listed.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            put(key, item);
        }
        return item;
    }

    /**
     * Walks from the oldest entry, removing others until at most size remain, and skips the key
     * just added so it is never dropped. Example: with size 2 holding a and b, put c removes a
     * only. Files are deleted after the walk; entries without a file name are removed without
     * notice.
     */
    private void put(String key, CacheItem item) {
        items.put(key, item);
        List<String[]> dropped = new ArrayList<>();
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > size && it.hasNext()) {
            Map.Entry<String, CacheItem> oldest = it.next();
            if (oldest.getKey().equals(key)) {
                continue;
            }
            String fileName = oldest.getValue().fileName;
            if (fileName != null && fileName.length() > 0) {
                dropped.add(new String[]{oldest.getKey(), pathOf(fileName)});
            }
            it.remove();
        }
        for (String[] entry : dropped) {
            File file = new File(entry[1]);
            // A file that is already gone counts as deleted.
            boolean success = !file.exists() || file.delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onFileDeleted(entry[0], entry[1], success);
            }
        }
    }

    private String pathOf(String fileName) {
        return getDirectory() + File.separator + fileName;
    }

    public synchronized void setSize(String key, int size) {
        obtain(key).size = size;
    }

    /**
     * Two separate locks: another thread can see the new size before the new status.
     */
    public void setSizeAndStatus(String key, int size, ItemStatus status) {
        setSize(key, size);
        setStatus(key, status);
    }

    public void setStatus(String key, ItemStatus status) {
        synchronized (this) {
            obtain(key).status = status;
        }
        // The field is read once so a concurrent clear cannot turn into a call on null, and the
        // listener runs outside the lock, so it may call back into this map.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setSaved(String key, boolean saved) {
        obtain(key).saved = saved;
    }

    public synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    /**
     * @return The status of a listed item, or null when it is not listed
     */
    public synchronized ItemStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item == null ? null : item.status;
    }

    /**
     * @return A copy of the listed item, or an empty one
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.empty() : item.copy();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * @return True when the item is listed and saved, that is, downloaded into the cache
     */
    public synchronized boolean isInCache(String key) {
        CacheItem item = items.get(key);
        return item != null && item.saved;
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        // Unlisted and unnamed items both give "", which getFilePath tests by its length.
        return item == null || item.fileName == null ? "" : item.fileName;
    }

    /**
     * @return The local path of the item's file, or "" when it has no file name
     */
    public synchronized String getFilePath(String key) {
        String fileName = getFileName(key);
        return fileName.length() > 0 ? pathOf(fileName) : "";
    }

    /**
     * A new local file name for a key: a hash of the key and the last part of its path.
     */
    public String createFileName(String key) {
        // Example: key host/dir/a b.mp3?x=1 becomes a b.mp3?x=1, then a b.mp3, then a_b.mp3,
        // prefixed by the key's hashCode in eight hex digits (negative codes print as two's
        // complement) and an underscore. A key without '/' is used whole, since lastIndexOf gives
        // -1.
        String name = key.substring(key.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return String.format("%08x_%s", key.hashCode(), name);
    }

    /**
     * Adds the items of another map to this one; where both list a key, the other map's item
     * wins.
     */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            // Entries are copied under the other map's lock and applied under this one, so the two
            // locks are never held together and two maps merging into each other cannot deadlock.
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Removing first makes the key the newest entry and lets the other map's item win;
                // put may then drop this map's oldest items and delete their files.
                items.remove(entry.getKey());
                put(entry.getKey(), entry.getValue().copy());
            }
        }
    }

    /**
     * Writes the saved items, one per line: key, file name, size, status, tab separated.
     */
    public synchronized void write(OutputStream out) throws IOException {
        // Flushed, not closed, so the caller's stream stays open for the caller to close.
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Unsaved items are left out, so a later read of the file no longer lists them.
            if (item.saved) {
                writer.write(entry.getKey() + '\t' + item.fileName + '\t' + item.size + '\t'
                        + item.status.name() + '\n');
            }
        }
        writer.flush();
    }

    /**
     * Reads a map written by write().
     * @throws IOException when the stream can't be read or a line is malformed
     */
    public static AudioCacheMap read(InputStream in, int size, DeleteListener deleteListener)
            throws IOException {
        // Lines go through put, so a file with more lines than size keeps the last ones and
        // deletes the earlier ones' files; a repeated key keeps its first position with the later
        // line's values.
        AudioCacheMap map = new AudioCacheMap(size, deleteListener);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.isEmpty()) {
                continue;
            }
            // The -1 limit keeps trailing empty fields: a line ending in a tab right after the
            // size still gives four fields, the last empty, and fails in valueOf. Fewer fields
            // fail on indexing; fields past the fourth are ignored.
            String[] fields = line.split("\t", -1);
            try {
                CacheItem item = CacheItem.empty();
                item.fileName = fields[1];
                item.size = Integer.parseInt(fields[2]);
                item.status = ItemStatus.valueOf(fields[3]);
                item.saved = true;
                map.put(fields[0], item);
            } catch (RuntimeException e) {
                throw new IOException("Malformed cache line: " + line, e);
            }
        }
        return map;
    }
}
