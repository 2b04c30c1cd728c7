/*
 * Drives the player activity under Robolectric. It covers the track grid built from the playlist,
 * playback of a tapped track from the cache through AudioService's player, the message shown when
 * offline, the info dialogs on long press, and the grid's column count for different screen sizes.
 * The grid and the activity's cacheService both arrive asynchronously, so launch waits for three
 * grid children and a non-null cacheService before tests use them. setUp creates the cache service
 * so it exists before any activity starts.
 */
package com.velvevia.dj_opus_viral.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * The playback test opens TrackServer on port 8765 because the playlist's track URLs use that
     * host and port.
     */
    private static final String OPENING = "http://localhost:8765/tracks/opening.wav";
    private static final String PEAK = "http://localhost:8765/tracks/peak.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidSystem system;

    @Before
    public void setUp() {
        system = new AndroidSystem();
        system.service(AudioCacheService.class);
    }

    private Audioplayer_1593586829_138ccaa2c9 launch() {
        Audioplayer_1593586829_138ccaa2c9 activity =
                Robolectric.buildActivity(Audioplayer_1593586829_138ccaa2c9.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.track_list);
        // The playlist resources hold three tracks, so three children mean the grid is filled.
        system.await(() -> grid.getChildCount() == 3 && activity.cacheService != null);
        return activity;
    }

    private View track(Audioplayer_1593586829_138ccaa2c9 activity, int index) {
        return ((RecyclerView) activity.findViewById(R.id.track_list)).getChildAt(index);
    }

    /** The title and message of a managed dialog that shows; "" when there is none. */
    private String dialog(Audioplayer_1593586829_138ccaa2c9 activity, int id) {
        AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(id);
        if (dialog == null) {
            return "";
        }
        // A dialog that exists but is no longer showing fails the test. A dialog with an empty
        // title yields "|" followed by its message.
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
    }

    @Test
    public void showsThePlaylistAndLoadsItOnTheNextStart() {
        Audioplayer_1593586829_138ccaa2c9 activity = launch();
        View peak = track(activity, 1);
        assertEquals("Peak Time", ((android.widget.TextView) peak.findViewById(R.id.track_title)).getText());
        assertEquals("The set at full energy",
                ((android.widget.TextView) peak.findViewById(R.id.track_description)).getText());
        // The playlist must reach SAVED status before the second launch, which loads it from the
        // file.
        system.await(() -> Audioplayer_1593586829_138ccaa2c9_PlaylistManager.readStatus(app) == LoadStatus.SAVED);

        List<Intent> loaded = system.record(Audioplayer_1593586829_138ccaa2c9_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        launch();
        // The second launch loads the saved playlist exactly once.
        assertEquals(1, loaded.size());
    }

    @Test
    public void playsATappedTrackFetchedIntoTheCache() throws IOException {
        // Every media source reports a duration of 1000 ms and no preparation delay, so the player
        // can reach STARTED.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        try (TrackServer server = new TrackServer(8765)) {
            Audioplayer_1593586829_138ccaa2c9 activity = launch();
            track(activity, 1).performClick();
            system.await(() -> AudioService.player != null
                    && shadowOf(AudioService.player).getState() == ShadowMediaPlayer.State.STARTED);
            String path = activity.cacheService.getFilePath(PEAK);
            assertTrue(activity.cacheService.isInCache(PEAK));
            // The player is given the cached file's path, not the URL, and that file holds the
            // whole served body.
            assertEquals(DataSource.toDataSource(path), shadowOf(AudioService.player).getDataSource());
            assertEquals(server.body.length, new File(path).length());
            assertEquals("Peak Time", activity.getTitle());
        }
    }

    @Test
    public void aLookupWithoutAConnectionShowsWhy() {
        Audioplayer_1593586829_138ccaa2c9 activity = launch();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        track(activity, 0).performClick();
        // With no network, the tap sets lookupMessage and shows the same text as a toast without
        // creating a player.
        assertEquals(app.getString(R.string.no_connection), activity.lookupMessage);
        assertEquals(app.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
        assertNull(AudioService.player);
    }

    @Test
    public void showsTheInfoOfALongPressedTrack() throws IOException {
        // Writes the four-byte file where the cache map keeps its files, matching the size 4 in
        // the cache line below.
        File file = system.write(new AudioCacheMap(1, null).getDirectory() + "/opening.wav", "tone");
        system.write(Audioplayer_1593586829_138ccaa2c9.CACHE_FILE, OPENING + "\topening.wav\t4\tDOWNLOADED\n");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "DJ Opus");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Viral");
        Audioplayer_1593586829_138ccaa2c9 activity = launch();
        system.await(() -> activity.cacheService.isInCache(OPENING));

        track(activity, 0).performLongClick();
        // Dialog 3 shows the reading message with an empty title until infoReady is set.
        assertEquals("|" + app.getString(R.string.reading_track_info), dialog(activity, 3));
        system.await(() -> activity.infoReady);
        assertEquals("", dialog(activity, 3));
        // Missing tags stay blank after their labels, and the track's playlist description follows
        // after a blank line.
        assertEquals("Opening|Artist: DJ Opus\nAlbum: Viral\nGenre: \nComment: \n\nWarm-up tone, low and slow",
                dialog(activity, 2));

        // A track without a cached file shows what the playlist knows of it
        track(activity, 1).performLongClick();
        assertEquals("Peak Time|Artist: \nAlbum: \nGenre: \nComment: \n\nThe set at full energy",
                dialog(activity, 2));

        // A file whose tags can't be read
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file.getPath()),
                new IllegalArgumentException("Unreadable"));
        track(activity, 0).performLongClick();
        system.await(() -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", dialog(activity, 3));
    }

    /**
     * Sets the screen qualifiers, builds the activity, gives the grid twice the display width, and
     * returns the span count once the grid is laid out at that width.
     */
    private int gridColumns(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        ActivityController<Audioplayer_1593586829_138ccaa2c9> controller =
                Robolectric.buildActivity(Audioplayer_1593586829_138ccaa2c9.class).create();
        RecyclerView grid = controller.get().findViewById(R.id.track_list);
        int width = DeviceUtils.getDisplayWidth(controller.get());
        // The width is set before start, so the first layout already uses it.
        grid.setLayoutParams(new FrameLayout.LayoutParams(2 * width, ViewGroup.LayoutParams.MATCH_PARENT));
        controller.start().resume().visible();
        system.await(() -> grid.getWidth() == 2 * width && grid.getChildCount() > 0);
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    @Test
    public void onATabletTheGridColumnsFollowItsWidth() {
        // The wide tablet gets four columns and the phone gets two.
        assertEquals(4, gridColumns("sw600dp-w960dp-h600dp"));
        assertEquals(2, gridColumns("sw360dp-w360dp-h640dp"));
    }
}
