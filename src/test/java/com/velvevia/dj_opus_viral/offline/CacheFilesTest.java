/*
 * Tests how the audio cache service saves its item map to named files in the app's private storage
 * and loads it back. It covers switching between files, merging one file into another, downloads
 * that finish after a switch, and files that can't be read or written. Tests call the service
 * directly or send it start intents. Saving and loading finish asynchronously, so each test waits
 * on counts of the SAVED, LOADED, ERROR and DOWNLOADED broadcasts that setUp begins recording. A
 * cache file line has the tab-separated form key, file name, size, status, which is the form
 * listing writes.
 */
package com.velvevia.dj_opus_viral.offline;

import static com.velvevia.dj_opus_viral.offline.AudioCacheServiceTest.CACHE;
import static com.velvevia.dj_opus_viral.offline.AudioCacheServiceTest.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.velvevia.dj_opus_viral.offline.CacheItem.ItemStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {
    /**
     * These URLs serve only as map keys. No test in this class fetches them, so nothing has to
     * answer at localhost.
     */
    private static final String K1 = "http://localhost/tracks/one.wav";
    private static final String K2 = "http://localhost/tracks/two.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidSystem system;
    private AudioCacheService service;
    private List<Intent> reports;

    @Before
    public void setUp() {
        system = new AndroidSystem();
        // NetworkUtil gets the application context before the service is created.
        NetworkUtil.setContext(app);
        service = system.service(AudioCacheService.class);
        // Recording starts here, before any test code runs, so broadcasts from a test's first
        // switchToFile are not missed.
        reports = system.record(CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED",
                CACHE + "broadcast.ERROR", CACHE + "broadcast.DOWNLOADED");
    }

    /**
     * A null filename matches any FILENAME extra. For example, count("SAVED", "job8") counts only
     * SAVED broadcasts for job8, while count("ERROR", null) counts every ERROR.
     */
    private long count(String what, String filename) {
        return reports.stream().filter(intent -> (CACHE + "broadcast." + what).equals(intent.getAction())
                && (filename == null || filename.equals(intent.getStringExtra(EXTRA + "FILENAME")))).count();
    }

    private Intent cacheAction(String action) {
        return new Intent(CACHE + "action." + action, null, app, AudioCacheService.class);
    }

    /**
     * Writes one DOWNLOADED line with size 3. For example, listing("second", K2) writes K2 +
     * "\tsecond.wav\t3\tDOWNLOADED\n".
     */
    private File listing(String name, String key) throws IOException {
        return system.write(name, key + "\t" + name + ".wav\t3\tDOWNLOADED\n");
    }

    /**
     * Reads a cache file by name from the private files directory, which is where the service
     * saves it.
     */
    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(app.getFileStreamPath(name).toPath()));
    }

    @Test
    public void savesAndLoadsTheCacheMap() throws IOException {
        service.switchToFile("job8");
        // No job8 file exists yet, so the switch reports one ERROR. The test waits for it before
        // changing any items.
        system.await(() -> count("ERROR", null) == 1);
        service.setItemStatus(K1, ItemStatus.DOWNLOADED);
        service.setItemSaved(K1, true);
        // ONLY_IF_CHANGED still saves here because the two setters changed the map after the
        // failed load.
        app.startService(cacheAction("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        system.await(() -> count("SAVED", "job8") == 1);
        assertTrue(read("job8").startsWith(K1 + "\t"));
        // Nothing changed since, so ONLY_IF_CHANGED saves nothing
        service.onStartCommand(cacheAction("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        // No start request is left queued, so the direct ONLY_IF_CHANGED call started nothing
        // further.
        assertNull(shadowOf(app).peekNextStartedService());

        // A new process: a new service instance and no map in memory
        system.stop(AudioCacheService.class);
        // Clearing the registered map for job8 makes the new instance read the file from disk,
        // rather than pass isInCache from memory.
        AudioCacheService.registerMap("job8", null);
        AudioCacheService second = system.service(AudioCacheService.class);
        second.switchToFile("job8");
        system.await(() -> count("LOADED", "job8") == 1);
        assertTrue(second.isInCache(K1));
        // LOAD_CACHE reloads the current file, so LOADED for job8 reaches a count of 2.
        app.startService(cacheAction("LOAD_CACHE"));
        system.await(() -> count("LOADED", "job8") == 2);
        assertEquals(ItemStatus.DOWNLOADED, second.getItem(K1).status);
    }

    @Test
    public void switchSavesTheCurrentFileAndLoadsTheOther() throws IOException {
        // What is recorded before any file is selected is kept in the first one
        service.setItemStatus(K1, ItemStatus.DOWNLOADED);
        service.setItemSaved(K1, true);
        // Items set before any file was selected stay in the map once "first" is chosen.
        service.switchToFile("first");
        assertTrue(service.isInCache(K1));
        // The listing must exist before the switch so that loading "second" finds K2.
        listing("second", K2);
        service.switchToFile("second");
        // One switch both saves "first" and loads "second", and both finish asynchronously, so the
        // wait covers both broadcasts.
        system.await(() -> count("SAVED", "first") == 1 && count("LOADED", "second") == 1);
        assertTrue(service.isInCache(K2));
        // After the switch, only the loaded file's items are in memory.
        assertFalse(service.hasItem(K1));
        assertTrue(read("first").startsWith(K1 + "\t"));
    }

    @Test
    public void mergesAnotherFileAndDeletesIt() throws IOException {
        service.switchToFile("main");
        service.setItemStatus(K1, ItemStatus.DOWNLOADED);
        File other = listing("other", K2);
        // The merge loads "other" into the current map and then deletes the file. K1, set before
        // the merge, survives.
        service.mergeAndDeleteFile("other");
        system.await(() -> count("LOADED", "other") == 1 && !other.exists());
        assertTrue(service.isInCache(K2));
        assertTrue(service.hasItem(K1));

        // A missing file is remembered and not asked for again
        service.mergeAndDeleteFile("gone");
        // The miss is kept in preferences under "notfound_" followed by the file name.
        system.await(() -> app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_gone", false));
        service.mergeAndDeleteFile("gone");
        // The second request for the same missing name starts no service.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        try (TrackServer server = new TrackServer(0)) {
            String url = server.url("song.wav");
            // The gate holds the server's response, so the switch below happens while the download
            // is still running.
            server.gate = new CountDownLatch(1);
            service.switchToFile("before");
            assertTrue(service.downloadFile(url));
            system.await(() -> service.getItem(url).status == ItemStatus.DOWNLOADING);
            service.switchToFile("after");
            server.gate.countDown();
            system.await(() -> count("DOWNLOADED", null) == 1);
            // The finished item is not in the map of "after". It is written to the file of
            // "before": the url, a tab, then the cached file's name.
            assertFalse(service.hasItem(url));
            String line = read("before");
            assertTrue(line, line.startsWith(url + "\t" + new File(service.getFilePath(url)).getName()));
            assertTrue(line, line.contains("\tDOWNLOADED"));
        }
    }

    @Test
    public void aFailedDownloadForAnotherCacheFileIsReleased() throws Exception {
        try (TrackServer server = new TrackServer(0)) {
            String url = server.url("song.wav");
            // A text/html response makes the download fail.
            server.contentType = "text/html";
            service.switchToFile("before");
            assertTrue(service.downloadFile(url));
            service.switchToFile("after");
            // Recording begins after the switch, so only this download's error is counted.
            List<Intent> failed = system.record("com.example.dj_opus_viral.offline.FileDownloader.broadcast.ERROR");
            system.await(() -> !failed.isEmpty());
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // The failed download leaves no notification behind.
            assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            // The URL is no longer pending, so it can be downloaded again
            server.contentType = "audio/wav";
            // The URL is accepted again and this time reaches the cache.
            assertTrue(service.downloadFile(url));
            system.await(() -> service.isInCache(url));
        }
    }

    @Test
    public void unreadableOrUnwritableFilesAreReportedAsErrors() throws IOException {
        // A line not in the tab-separated form fails to load and is reported as ERROR.
        system.write("broken", "not a cache line\n");
        service.switchToFile("broken");
        system.await(() -> count("ERROR", null) == 1);

        // Each failed save frees the name, so the same save can be tried again
        app.startService(cacheAction("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "bad/name"));
        system.await(() -> count("ERROR", null) == 2);
        app.startService(cacheAction("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "bad/name"));
        system.await(() -> count("ERROR", null) == 3);
        // None of the three failures produced a SAVED broadcast.
        assertEquals(0, count("SAVED", null));
    }
}
