/*
 * Checks AudioCacheService and AudioCacheMap against a fresh AndroidSystem per test: item setters
 * and their status broadcasts, the DELETE action, eviction of the oldest items when the map is
 * full, and how maps merge, write and read. Broadcasts and background loads are awaited through
 * the system rather than assumed to have happened.
 */
package com.velvevia.dj_opus_viral.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.velvevia.dj_opus_viral.offline.CacheItem.ItemStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String EXTRA = "com.example.dj_opus_viral.offline.extra.";
    static final String CACHE = "com.example.dj_opus_viral.offline.AudioCache.";
    private static final String KEY = "http://localhost/tracks/song.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidSystem system;
    private AudioCacheService service;

    @Before
    public void setUp() {
        // Each test gets clean static state and a created service; the emulated network counts as
        // connected until a test clears it.
        system = new AndroidSystem();
        NetworkUtil.setContext(app);
        service = system.service(AudioCacheService.class);
    }

    /** Selects a cache file listing the given items (key, file name) and waits for it to load. */
    private void selectCacheFile(String name, String... keysAndFiles) throws IOException {
        // Each pair becomes a tab-separated line of key, file name, size 3 and DOWNLOADED, so
        // every listed item is already cached.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < keysAndFiles.length; i += 2) {
            text.append(keysAndFiles[i]).append('\t').append(keysAndFiles[i + 1]).append("\t3\tDOWNLOADED\n");
        }
        system.write(name, text.toString());
        service.switchToFile(name);
        // switchToFile loads in the background, so this waits until the first key shows up.
        system.await(() -> service.isInCache(keysAndFiles[0]));
    }

    @Test
    public void queriesAndSetsItems() {
        List<Intent> changes = system.record(CACHE + "broadcast.STATUS_CHANGE");
        // QUEUED is not cached, so the item exists but isInCache is false.
        service.setItemSizeAndStatus(KEY, 2048, ItemStatus.QUEUED);
        assertTrue(service.hasItem(KEY));
        assertFalse(service.isInCache(KEY));
        assertEquals(2048, service.getItem(KEY).size);

        service.setItemSize(KEY, 4096);
        service.setItemStatus(KEY, ItemStatus.DOWNLOADED);
        service.setItemSaved(KEY, true);
        CacheItem item = service.getItem(KEY);
        assertEquals(4096, item.size);
        assertEquals(ItemStatus.DOWNLOADED, item.status);
        // DOWNLOADED makes the item count as cached.
        assertTrue(service.isInCache(KEY));
        // An item with no file name gives an empty path.
        assertEquals("", service.getFilePath(KEY));
        assertTrue(new File(service.getCacheDirectory()).isAbsolute());

        assertFalse(service.hasItem("http://localhost/other.wav"));
        // An unknown key still gives a READY item to read.
        assertEquals(ItemStatus.READY, service.getItem("http://localhost/other.wav").status);

        // Status broadcasts arrive through the main looper, in the order the statuses were set.
        system.await(() -> changes.size() == 2);
        assertEquals(KEY, changes.get(0).getStringExtra(EXTRA + "FILE"));
        assertEquals("QUEUED", changes.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("DOWNLOADED", changes.get(1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheItemReady() throws IOException {
        File file = system.write(service.getCacheDirectory() + "/song.wav", "tone");
        selectCacheFile("job6", KEY, "song.wav");
        // The path is the cache directory joined with the listed file name.
        assertEquals(file.getPath(), service.getFilePath(KEY));
        assertEquals("song.wav", service.getFileName(KEY));

        List<Intent> deleted = system.record(CACHE + "broadcast.DELETED");
        app.startService(new Intent(CACHE + "action.DELETE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", KEY));
        system.await(() -> !deleted.isEmpty());
        // The DELETED reply names the removed file's path.
        assertEquals(file.getPath(), deleted.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertTrue(service.hasItem(KEY));
        assertFalse(service.isInCache(KEY));
        // The item is kept and reset to READY, so it can be downloaded again.
        assertEquals(ItemStatus.READY, service.getItem(KEY).status);

        // Without a connection the file could not be fetched again, so nothing is deleted
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        service.setItemSaved(KEY, true);
        assertFalse(service.deleteItem(KEY));
    }

    @Test
    public void aFullMapDropsItsOldestItemsAndTheirFiles() throws IOException {
        String dir = service.getCacheDirectory();
        File oldFile = system.write(dir + "/old.wav", "tone");
        File stuck = system.write(dir + "/stuck/inner", "a folder that can't be deleted").getParentFile();
        selectCacheFile("job13", "http://localhost/old.wav", "old.wav", "http://localhost/stuck", "stuck");
        List<Intent> reports = system.record(CACHE + "broadcast.DELETED", CACHE + "broadcast.ERROR");

        // The map already holds two items; adding defaultCacheSize()-1 more puts it one over, so
        // the oldest, old.wav, is dropped along with its file.
        for (int i = 0; i < AudioCacheService.defaultCacheSize() - 1; i++) {
            service.setItemStatus("http://localhost/new" + i, ItemStatus.READY);
        }
        assertFalse(service.hasItem("http://localhost/old.wav"));
        assertTrue(service.hasItem("http://localhost/stuck"));
        assertFalse(oldFile.exists());
        // One more item drops stuck, whose non-empty folder can't be deleted, so an ERROR
        // broadcast naming its path follows the DELETED one.
        service.setItemStatus("http://localhost/last", ItemStatus.READY);
        assertFalse(service.hasItem("http://localhost/stuck"));

        system.await(() -> reports.size() == 2);
        assertEquals(CACHE + "broadcast.DELETED", reports.get(0).getAction());
        assertEquals("http://localhost/old.wav", reports.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(CACHE + "broadcast.ERROR", reports.get(1).getAction());
        assertEquals("http://localhost/stuck", reports.get(1).getStringExtra(EXTRA + "FILE"));
        assertTrue(reports.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains(stuck.getPath()));
    }

    @Test
    public void mapMergesWithPriorityAndWritesOnlySavedItems() throws IOException {
        // Both maps hold up to 10 items and are given null as their second argument.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFileName("a", "old-a");
        map.setSaved("a", true);
        map.setStatus("b", ItemStatus.QUEUED);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setFileName("a", "new-a");
        other.setSaved("a", true);
        // The merged-in entry for a wins, while b, held only by map, is kept.
        map.merge(other);
        assertEquals("new-a", map.getFileName("a"));
        assertTrue(map.hasItem("b"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.write(out);
        AudioCacheMap read = AudioCacheMap.read(new ByteArrayInputStream(out.toByteArray()), 10, null);
        assertTrue(read.isInCache("a"));
        assertEquals("new-a", read.getFileName("a"));
        // b was never saved, so write left it out.
        assertFalse(read.hasItem("b"));
        try {
            // A size that is not a number makes read throw IOException.
            AudioCacheMap.read(new ByteArrayInputStream("a\tfile\tbig\tREADY\n".getBytes()), 10, null);
            throw new AssertionError("A malformed line was read");
        } catch (IOException expected) {
        }
    }
}
