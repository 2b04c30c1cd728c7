/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread. It reports each outcome as a local broadcast and persists a status value to private
 * SharedPreferences, which other components query through the static helpers. onHandleIntent picks
 * a branch from the action suffix: LOAD and SAVE go through loadPlaylist and savePlaylist around
 * Playlist.PlaylistFile, and EXPAND builds a new playlist from four string-array resources with
 * Playlist.PlaylistExpander. The static currentPlaylist is shared state that LOAD and EXPAND
 * replace and that SAVE and EXPAND read. CANCEL is caught in onStartCommand on the main thread,
 * where it sets a volatile flag and cancels the task in flight; the worker checks that flag after
 * loading or expanding.
 */
package com.velvevia.dj_opus_viral.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1593586827_d2da440117_PlaylistManager extends IntentService {
    /**
     * Private preferences file that holds the persisted status; readStatus opens the same file
     * from any ContextWrapper.
     */
    private static final String PREFS_NAME = "com.example.dj_opus_viral.offline.Audioplayer_1593586827_d2da440117.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * 86400000 ms is 24 hours. It is the default max age for a LOAD intent that has no MAX_AGE
     * extra.
     */
    private static final long MAX_AGE_MILLISEC = 86400000l;
    /**
     * Static, so it outlives a single service instance and is what getCurrentPlaylist returns to
     * other components.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * loader, expander and cancelled are set by the worker and read by onStartCommand and
     * onDestroy on the main thread. volatile lets the main thread see the current task. cancelled
     * is only ever set, never cleared, in this class.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Every action is this prefix plus "action.X" and every broadcast is this prefix plus
     * "broadcast.X", so senders and receivers must build names the same way.
     */
    public static String getActionPrefix() {
        return "com.example.dj_opus_viral.offline.Audioplayer_1593586827_d2da440117.PlaylistManager.";
    }

    public Audioplayer_1593586827_d2da440117_PlaylistManager() {
        super("Audioplayer_1593586827_d2da440117_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skipped while status is SAVING, so a loader used for an ongoing save is not marked
        // cancelled when the service is destroyed.
        if (status != LoadStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Updates the in-memory field and the stored copy together. commit() writes synchronously, so
     * readStatus sees the new value once this returns.
     */
    private void setStatus(LoadStatus newStatus) {
        status = newStatus;
        persistStatus(PREF_STATUS, status);
    }

    private void persistStatus(String prefName, LoadStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers learn which phase failed from the STATUS extra, the current status name. Filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.example.dj_opus_viral.offline.PlaylistManager.extra.STATUS",
                status.name());

        if (filename != null)
            intent.putExtra("com.example.dj_opus_viral.offline.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.example.dj_opus_viral.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.dj_opus_viral.offline.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Takes the clock before loading, so age = start time minus the file's timestamp. With maxAge
     * 86400000 and a file saved 25 hours earlier, age is 90000000 > maxAge, so status becomes
     * STALE and null is returned. A maxAge of 0 or less turns the check off. A timestamp in the
     * future (negative age) also counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist p = null;
        loader = new Playlist.PlaylistFile();
        if (loader == null)
            return p;

        try {
            long current_time = System.currentTimeMillis();
            loader.load(this, filename);
            // The success path needs both cancel sources clear and no failure. If the load was
            // cancelled but did not fail, status stays LOADING and null is returned.
            if (!cancelled && !loader.isCancelled() && !loader.hasFailed()) {
                long file_age = current_time - loader.timestamp;
                if (maxAgeMillisec > 0 && (file_age < 0 || file_age > maxAgeMillisec)) {
                    setStatus(LoadStatus.STALE);
                    return p;
                }
                p = loader.getPlaylist(this);
                setStatus(LoadStatus.FRESH);
                // AudioService is told before onHandleIntent replaces currentPlaylist and sends
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(p);
            } else if (loader.hasFailed()) {
                setStatus(LoadStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND, separate from other I/O errors.
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return p;
    }

    /**
     * Null or empty input fails early with ERROR_SAVING. SAVING is set before the loader is
     * created so that onDestroy leaves this save alone.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(LoadStatus.SAVING);
        loader = new Playlist.PlaylistFile(p);
        if (loader == null)
            return;

        try {
            loader.save(this, filename);
            setStatus(LoadStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Enum.valueOf throws on any string that is
     * not a LoadStatus name; persistStatus only ever stores status.name().
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
            status = LoadStatus.valueOf(prefs.getString(PREF_STATUS,
                    LoadStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == LoadStatus.EXPANDING;
    }

    /**
     * These predicates read the persisted value, not the field, so they work from any component
     * without a reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus s = readStatus(context);
        return s == LoadStatus.LOADING || s == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus s = readStatus(context);
        return s == LoadStatus.SAVING || s == LoadStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Sets max age 0, which turns off the staleness check. Intents built without the extra fall
     * back to the 24-hour default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
                Audioplayer_1593586827_d2da440117_PlaylistManager.class);
        intent.putExtra("com.example.dj_opus_viral.offline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.example.dj_opus_viral.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is persisted before the filename is checked, so even a rejected request
                // passes through LOADING.
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra("com.example.dj_opus_viral.offline.PlaylistManager.extra.FILENAME");
                long max_age = intent.getLongExtra("com.example.dj_opus_viral.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", MAX_AGE_MILLISEC);
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, max_age);
                // Cancellation takes priority over any result and is reported as CANCELLED_LOADING
                // through the error broadcast.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // On success currentPlaylist is replaced, and the broadcast carries both the
                // filename and the new playlist's id.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent bIntent = new Intent();
                        bIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        bIntent.putExtra("com.example.dj_opus_viral.offline.PlaylistManager.extra.FILENAME", filename);
                        bIntent.putExtra("com.example.dj_opus_viral.offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(bIntent);
                    }
                    return;
                }
                // The STATUS extra tells receivers why nothing was loaded, for example STALE,
                // NOT_FOUND or ERROR_LOADING.
                Intent bIntent = new Intent();
                bIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bIntent.putExtra("com.example.dj_opus_viral.offline.PlaylistManager.extra.STATUS",
                        status.name());
                bIntent.putExtra("com.example.dj_opus_viral.offline.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(bIntent);

            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                Playlist old_playlist = currentPlaylist;
                // EXPAND builds on the playlist already in memory, so a LOAD must have succeeded
                // first.
                if (old_playlist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // All four resource ids default to 0, which is never a valid resource.
                // getStringArray would then throw, so the intent has to supply all four.
                final int files_res_id
                        = intent.getIntExtra("com.example.dj_opus_viral.offline.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titles_res_id
                        = intent.getIntExtra("com.example.dj_opus_viral.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptions_res_id
                        = intent.getIntExtra("com.example.dj_opus_viral.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int track_types_res_id
                        = intent.getIntExtra("com.example.dj_opus_viral.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.example.dj_opus_viral.offline.PlaylistManager.extra.FILENAME");
                // An empty filename turns the save off. A null filename still passes this test,
                // and savePlaylist then reports ERROR_SAVING.
                boolean save_after_expanding = !"".equals(filename)
                        && intent.getBooleanExtra(
                        "com.example.dj_opus_viral.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist playlist = null;
                // A cancel that arrived before this point reports CANCELLED_EXPANDING and skips
                // building the playlist.
                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, old_playlist.id);
                } else if (old_playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander reuses the old playlist's id and name. The four arrays are
                        // passed together to setTracks, and build() produces the new playlist.
                        expander = new Playlist.PlaylistExpander(old_playlist.id, old_playlist.name);
                        if (expander != null) {
                            String[] filenames = res.getStringArray(files_res_id);
                            String[] titles = res.getStringArray(titles_res_id);
                            String[] descriptions = res.getStringArray(descriptions_res_id);
                            String[] track_types = res.getStringArray(track_types_res_id);
                            // The expanded playlist keeps the old playlist's settings.
                            expander.shuffled = old_playlist.shuffled;
                            expander.repeating = old_playlist.repeating;
                            expander.loadOnStartup = old_playlist.loadOnStartup;
                            expander.fileName = old_playlist.fileName;
                            playlist = expander.setTracks(filenames, titles, descriptions, track_types).build();
                        }
                    }
                }
                // A cancel that came in during the build wins over its result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, old_playlist.id);
                    return;
                }
                if (playlist != null) {
                    setStatus(LoadStatus.EXPANDED);
                    // AudioService receives the expanded playlist, before currentPlaylist is
                    // replaced below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent bIntent = new Intent();
                        bIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        bIntent.putExtra("com.example.dj_opus_viral.offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(bIntent);
                    }
                    // The save comes after the broadcast, so status moves EXPANDED, then SAVING,
                    // then SAVED or ERROR_SAVING.
                    if (save_after_expanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, old_playlist.id);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVE writes whatever currentPlaylist holds. If it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.example.dj_opus_viral.offline.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect while the worker is still busy. stopSelf then stops the service, which leads
            // to onDestroy.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }
        // The superclass queues every intent, CANCEL included, for onHandleIntent, where the
        // CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
