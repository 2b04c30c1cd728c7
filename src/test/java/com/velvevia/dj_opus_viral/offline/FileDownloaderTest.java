/*
 * Tests the service's download of a track URL into the cache. It covers the progress notification,
 * the broadcasts, the resulting file and cache line, refusal when offline, cancellation, rejection
 * of HTML responses, and the activity started once a download ends. Each test runs a local
 * TrackServer whose gate and contentType control the response. setUp selects the "downloads" cache
 * file, so finished items are saved under that name.
 */
package com.velvevia.dj_opus_viral.offline;

import static com.velvevia.dj_opus_viral.offline.AudioCacheServiceTest.CACHE;
import static com.velvevia.dj_opus_viral.offline.AudioCacheServiceTest.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.velvevia.dj_opus_viral.offline.CacheItem.ItemStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidSystem system;
    private AudioCacheService service;

    @Before
    public void setUp() {
        system = new AndroidSystem();
        NetworkUtil.setContext(app);
        service = system.service(AudioCacheService.class);
        // With a file selected, a finished download is saved under that name, which the test later
        // checks by reading "downloads".
        service.switchToFile("downloads");
    }

    /**
     * Returns true if any recorded intent has exactly this action.
     */
    private boolean hasAction(List<Intent> intents, String action) {
        return intents.stream().anyMatch(intent -> action.equals(intent.getAction()));
    }

    @Test
    public void downloadsIntoTheCacheWithProgress() throws Exception {
        try (TrackServer server = new TrackServer(0)) {
            String url = server.url("song.wav");
            // Counting the gate down releases the response, so the notification and status can be
            // checked mid-download.
            server.gate = new CountDownLatch(1);
            List<Intent> reports = system.record(CACHE + "broadcast.DOWNLOADING",
                    CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.SAVED", CACHE + "broadcast.ALREADY_IN_CACHE");
            app.startService(new Intent(CACHE + "action.DOWNLOAD", null, app, AudioCacheService.class)
                    .putExtra(EXTRA + "FROM_URI", url));
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Waits while the gate is still closed until the notification's extras show progress
            // 1000 against a maximum equal to the body length.
            system.await(() -> {
                Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) == 1000
                        && shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == server.body.length;
            });
            assertEquals(ItemStatus.DOWNLOADING, service.getItem(url).status);
            server.gate.countDown();

            // Waiting for SAVED alone is enough, because the checks below expect DOWNLOADING and
            // DOWNLOADED to be recorded by then.
            system.await(() -> hasAction(reports, CACHE + "broadcast.SAVED"));
            assertTrue(hasAction(reports, CACHE + "broadcast.DOWNLOADING"));
            assertTrue(hasAction(reports, CACHE + "broadcast.DOWNLOADED"));
            File file = new File(service.getFilePath(url));
            // The cached file must match the served body byte for byte.
            assertArrayEquals(server.body, Files.readAllBytes(file.toPath()));
            assertTrue(service.isInCache(url));
            assertEquals(ItemStatus.DOWNLOADED, service.getItem(url).status);
            assertTrue(Files.readString(app.getFileStreamPath("downloads").toPath()).startsWith(url + "\t"));

            // A URL that is already cached is still accepted (true), but the service only
            // broadcasts ALREADY_IN_CACHE.
            assertTrue(service.downloadFile(url));
            system.await(() -> hasAction(reports, CACHE + "broadcast.ALREADY_IN_CACHE"));
            // A request that queues nothing leaves no notification behind
            assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

            // With no active network, downloadFile returns false, adds no item and shows no
            // notification.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            assertFalse(service.downloadFile(server.url("other.wav")));
            assertFalse(service.hasItem(server.url("other.wav")));
            assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        try (TrackServer server = new TrackServer(0)) {
            String url = server.url("song.wav");
            server.gate = new CountDownLatch(1);
            assertTrue(service.downloadFile(url));
            system.await(() -> service.getItem(url).status == ItemStatus.DOWNLOADING);
            service.cancelDownload(url);
            // Pending work is delivered before the gate opens, so the cancel lands while the
            // download is still running.
            system.deliver();
            server.gate.countDown();
            system.await(() -> service.getItem(url).status == ItemStatus.CANCELLED);
            String path = service.getFilePath(url);
            assertFalse(new File(path).exists());
            // Cancelling leaves neither the final file nor its ".part" file.
            assertFalse(new File(path + ".part").exists());
        }
    }

    @Test
    public void refusesHtmlAndSendsTheAutoplayIntent() throws Exception {
        try (TrackServer server = new TrackServer(0)) {
            String page = server.url("page.html");
            // A content type that carries a charset parameter is still rejected as HTML.
            server.contentType = "text/html; charset=utf-8";
            assertTrue(service.downloadFile(page));
            // The request is accepted, but the item ends in ERROR and no file or ".part" file
            // remains.
            system.await(() -> service.getItem(page).status == ItemStatus.ERROR);
            assertFalse(new File(service.getFilePath(page)).exists());
            assertFalse(new File(service.getFilePath(page) + ".part").exists());

            server.contentType = "audio/wav";
            Intent play = new Intent(app, Audioplayer_1593586829_138ccaa2c9.class);
            PendingIntent autoplay = PendingIntent.getActivity(app, 0, play, PendingIntent.FLAG_IMMUTABLE);
            String url = server.url("song.wav");
            // The pending intent passed here is sent once the file is cached, so it shows up as
            // the next started activity.
            assertTrue(service.startDownload(url, false, true, autoplay));
            system.await(() -> service.isInCache(url));
            Intent started = shadowOf(app).getNextStartedActivity();
            assertNotNull(started);
            assertEquals(play.getComponent(), started.getComponent());
        }
    }
}
