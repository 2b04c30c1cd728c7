/*
 * Runs the same scenarios against two playlist manager services. Each Manager bundles a service's
 * class, action prefix, extra prefix and static accessors, so one scenario body serves both.
 * Scenarios send start intents, then read the recorded broadcasts in order through expect and
 * check the status each manager reports. record must come first in a scenario, because it resets
 * seen and starts recording.
 */
package com.velvevia.dj_opus_viral.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidSystem system;
    /** How many of the recorded broadcasts have been checked. */
    private int seen;

    /** One of the two managers, through its own names. */
    private static final class Manager {
        final Class<? extends Service> type;
        final String prefix;
        final String extra;
        final Function<ContextWrapper, LoadStatus> status;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        /**
         * Builds the manager's own load intent, which carries no MAX_AGE_MILLISECS extra.
         */
        final Function<String, Intent> anyAgeLoad;

        Manager(Class<? extends Service> type, String prefix, String extra, Function<ContextWrapper, LoadStatus> status,
                Supplier<Playlist> current, Consumer<Playlist> setCurrent, Function<String, Intent> anyAgeLoad) {
            this.type = type;
            this.prefix = prefix;
            this.extra = extra;
            this.status = status;
            this.current = current;
            this.setCurrent = setCurrent;
            this.anyAgeLoad = anyAgeLoad;
        }

        /**
         * Each manager reads its extras under its own prefix. CANCEL is sent with a null file
         * name.
         */
        Intent intent(String action, String fileName) {
            return new Intent(prefix + "action." + action, null, RuntimeEnvironment.getApplication(), type)
                    .putExtra(extra + "FILENAME", fileName);
        }
    }

    private final Manager manager138 = new Manager(Audioplayer_1593586829_138ccaa2c9_PlaylistManager.class,
            Audioplayer_1593586829_138ccaa2c9_PlaylistManager.getActionPrefix(),
            "com.velvevia.dj_opus_viral.offline.PlaylistManager.extra.",
            Audioplayer_1593586829_138ccaa2c9_PlaylistManager::readStatus,
            Audioplayer_1593586829_138ccaa2c9_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1593586829_138ccaa2c9_PlaylistManager::setCurrentPlaylist,
            name -> Audioplayer_1593586829_138ccaa2c9_PlaylistManager.newLoadIntent(app, name));
    private final Manager managerD2da = new Manager(Audioplayer_1593586827_d2da440117_PlaylistManager.class,
            Audioplayer_1593586827_d2da440117_PlaylistManager.getActionPrefix(),
            "com.example.dj_opus_viral.offline.PlaylistManager.extra.",
            Audioplayer_1593586827_d2da440117_PlaylistManager::readStatus,
            Audioplayer_1593586827_d2da440117_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1593586827_d2da440117_PlaylistManager::setCurrentPlaylist,
            name -> Audioplayer_1593586827_d2da440117_PlaylistManager.createLoadIntent(app, name));

    @Before
    public void setUp() {
        system = new AndroidSystem();
    }

    private List<Intent> record(Manager m) {
        seen = 0;
        return system.record(m.prefix + "broadcast.PLAYLIST_EXPANDED", m.prefix + "broadcast.PLAYLIST_SAVED",
                m.prefix + "broadcast.PLAYLIST_LOADED", m.prefix + "broadcast.PLAYLIST_NOT_LOADED",
                m.prefix + "broadcast.ERROR");
    }

    /** Waits for the next broadcast and checks its action and, unless null, the status. */
    private void expect(List<Intent> reports, Manager m, String broadcast, LoadStatus status) {
        // The index is taken before waiting, so each call checks the next broadcast in order. For
        // example, after EXPANDED and SAVED, the third call reads index 2.
        int index = seen++;
        system.await(() -> reports.size() > index);
        assertEquals(m.prefix + "broadcast." + broadcast, reports.get(index).getAction());
        if (status != null) {
            assertEquals(status, m.status.apply(app));
        }
    }

    private void expandsSavesAndLoads(Manager m) {
        List<Intent> reports = record(m);
        Playlist seed = new Playlist();
        seed.id = "dj";
        seed.name = "DJ";
        seed.repeating = true;
        // The seed is set as current before EXPAND, so its id, name and repeating flag carry into
        // the expanded playlist.
        m.setCurrent.accept(seed);
        app.startService(m.intent("EXPAND", "list")
                .putExtra(m.extra + "FILES_RES_ID", R.array.track_files)
                .putExtra(m.extra + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(m.extra + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(m.extra + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(m.extra + "SAVE_AFTER_EXPANDING", true));
        // No status is checked for EXPANDED; the status is only checked after the save that
        // follows.
        expect(reports, m, "PLAYLIST_EXPANDED", null);
        expect(reports, m, "PLAYLIST_SAVED", LoadStatus.SAVED);
        Playlist expanded = m.current.get();
        assertEquals("dj", expanded.id);
        assertEquals(3, expanded.tracks.size());
        assertEquals("Peak Time", expanded.tracks.get(1).title);

        // Clearing the current playlist means the checked playlist can only come from the file.
        m.setCurrent.accept(null);
        app.startService(m.intent("LOAD", "list"));
        expect(reports, m, "PLAYLIST_LOADED", LoadStatus.FRESH);
        Playlist loaded = m.current.get();
        assertEquals("DJ", loaded.name);
        assertTrue(loaded.repeating);
        assertEquals("http://localhost:8765/tracks/closing.wav", loaded.tracks.get(2).file);
        assertEquals("The set at full energy", loaded.tracks.get(1).description);

        // Saving under a new name writes the file "copy".
        app.startService(m.intent("SAVE", "copy"));
        expect(reports, m, "PLAYLIST_SAVED", LoadStatus.SAVED);
        assertTrue(app.getFileStreamPath("copy").exists());
    }

    private void followsTheLoadAndSaveRules(Manager m) throws InterruptedException {
        List<Intent> reports = record(m);
        app.startService(m.intent("LOAD", "missing"));
        expect(reports, m, "PLAYLIST_NOT_LOADED", LoadStatus.NOT_FOUND);

        Playlist playlist = new Playlist();
        playlist.id = "old";
        m.setCurrent.accept(playlist);
        // An empty file name fails with ERROR_SAVING.
        app.startService(m.intent("SAVE", ""));
        expect(reports, m, "ERROR", LoadStatus.ERROR_SAVING);
        app.startService(m.intent("SAVE", "old"));
        expect(reports, m, "PLAYLIST_SAVED", LoadStatus.SAVED);

        // Sleeping 20 ms makes the saved file older than the 10 ms limit below, so that load
        // reports STALE.
        Thread.sleep(20);
        app.startService(m.intent("LOAD", "old").putExtra(m.extra + "MAX_AGE_MILLISECS", 10L));
        expect(reports, m, "PLAYLIST_NOT_LOADED", LoadStatus.STALE);
        // Without an age limit, the same file loads as FRESH.
        app.startService(m.anyAgeLoad.apply("old"));
        expect(reports, m, "PLAYLIST_LOADED", LoadStatus.FRESH);

        // A CANCEL sent before the LOAD makes that load end in CANCELLED_LOADING.
        app.startService(m.intent("CANCEL", null));
        app.startService(m.intent("LOAD", "old"));
        expect(reports, m, "ERROR", LoadStatus.CANCELLED_LOADING);
    }

    @Test
    public void manager138ExpandsSavesAndLoads() {
        expandsSavesAndLoads(manager138);
    }

    @Test
    public void managerD2daExpandsSavesAndLoads() {
        expandsSavesAndLoads(managerD2da);
    }

    @Test
    public void manager138FollowsTheLoadAndSaveRules() throws InterruptedException {
        followsTheLoadAndSaveRules(manager138);
    }

    @Test
    public void managerD2daFollowsTheLoadAndSaveRules() throws InterruptedException {
        followsTheLoadAndSaveRules(managerD2da);
    }
}
