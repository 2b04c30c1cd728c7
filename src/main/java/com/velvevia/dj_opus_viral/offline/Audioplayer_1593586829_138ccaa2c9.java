/*
 * onCreate registers for playlist broadcasts, starts and binds the cache service and asks the
 * PlaylistManager to load the playlist file; the receiver then shows that playlist or, when none
 * was loaded, has it expanded and shown. A tap starts a TrackLookup whose listener plays the
 * result; a long press reads the cached file's tags on a worker thread. The info fields and
 * infoReady are shared between the info callbacks, which fill them on the main thread, and
 * onCreateDialog, which builds dialog 2 from them.
 */
package com.velvevia.dj_opus_viral.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player: shows the playlist in a grid, plays a tapped track from the audio cache (which
 * downloads it first when needed) and shows a long-pressed track's info.
 */
public class Audioplayer_1593586829_138ccaa2c9 extends Activity {
    /**
     * Serves as the playlist's id, its file name and the file loaded at start, so the playlist
     * saved after expanding is the one loaded on later starts.
     */
    static final String PLAYLIST_FILE = "playlist";
    /**
     * Selected in AudioCacheService each time the service connects.
     */
    static final String CACHE_FILE = "audio_cache";
    private static final String PLAYLIST_EXTRA = "com.velvevia.dj_opus_viral.offline.PlaylistManager.extra.";
    private static final int GRID_COLUMNS = 2;

    /** What the last lookup reported as trouble; shown when it finds no file. */
    String lookupMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /** True once every info field holds the info of the track dialog 2 shows. */
    boolean infoReady;

    AudioCacheService cacheService;
    private final TrackAdapter adapter = new TrackAdapter();
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();
    private final CacheConnection cacheConnection = new CacheConnection();
    /**
     * Holds bindService's result, so unbindService runs only for an accepted binding, and only
     * once.
     */
    private boolean bound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is passed, which outlives this activity.
        NetworkUtil.setContext(getApplicationContext());
        setContentView(R.layout.activity_audioplayer);
        RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, GRID_COLUMNS));
        trackList.setAdapter(adapter);

        // Registered before the load is started below, so its first broadcast cannot arrive
        // unheard.
        IntentFilter filter = new IntentFilter(Audioplayer_1593586829_138ccaa2c9_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1593586829_138ccaa2c9_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1593586829_138ccaa2c9_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        // Broadcasts that carry CATEGORY_DEFAULT match only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // Started as well as bound, so the service keeps running after this activity unbinds.
        startService(new Intent("com.example.dj_opus_viral.offline.AudioCache.action.START", null,
                this, AudioCacheService.class));
        bound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(Audioplayer_1593586829_138ccaa2c9_PlaylistManager.newLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops playlist broadcasts from reaching a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (bound) {
            unbindService(cacheConnection);
            bound = false;
        }
        super.onDestroy();
    }

    /**
     * Seeds the playlist and has the PlaylistManager fill it from the app's string arrays and
     * save it.
     */
    private void expandPlaylist() {
        Playlist seed = new Playlist();
        seed.id = PLAYLIST_FILE;
        seed.name = getString(R.string.playlist_name);
        seed.fileName = PLAYLIST_FILE;
        // The seed becomes the current playlist before the expand request, since an expansion
        // keeps the settings of the playlist it replaces.
        Audioplayer_1593586829_138ccaa2c9_PlaylistManager.setCurrentPlaylist(seed);
        Intent expand = new Intent(Audioplayer_1593586829_138ccaa2c9_PlaylistManager.ACTION_PREFIX + "EXPAND",
                null, this, Audioplayer_1593586829_138ccaa2c9_PlaylistManager.class);
        expand.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.track_files);
        expand.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.track_titles);
        expand.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        expand.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
        expand.putExtra(Audioplayer_1593586829_138ccaa2c9_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // Saving writes PLAYLIST_FILE, the same file onCreate asks to load.
        expand.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    private void showPlaylist(Playlist playlist) {
        // The adapter keeps the playlist's own list, not a copy; a null playlist shows an empty
        // grid.
        adapter.tracks = playlist == null ? new ArrayList<>() : playlist.tracks;
        adapter.notifyDataSetChanged();
    }

    void playTrack(AudioItem item) {
        // Cleared so that a message from an earlier lookup is not shown for this one.
        lookupMessage = null;
        new TrackLookup(this, cacheService, item, new LookupListener(this, item)).start();
    }

    /**
     * Shows dialog 3 while the tags of the track's cached file are read off the main thread, then
     * dialog 2 with the track's info.
     */
    void showTrackInfo(AudioItem item) {
        showDialog(3);
        // A null path gives info without tags; runOnUiThread runs it at once, since a long press
        // arrives on the main thread.
        final String path = TrackLookup.cachedPath(cacheService, item);
        if (path == null) {
            runOnUiThread(new InfoWithoutTags(this, item));
            return;
        }
        final TrackInfoCallback callback = new InfoFromTags(this, item);
        new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // setDataSource throws IllegalArgumentException for a path it can't read, caught
                // below as a RuntimeException.
                retriever.setDataSource(path);
                // extractMetadata gives null for a tag the file lacks; fillEmptyInfoFields later
                // turns those into "".
                TrackInfo info = new TrackInfo(
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                // The callback runs on the main thread, where the dialogs and the info fields are
                // touched.
                runOnUiThread(() -> callback.onTrackInfo(info));
            } catch (RuntimeException e) {
                // Inside this lambda, this is the activity.
                runOnUiThread(new InfoFailed(this));
            } finally {
                try {
                    // Errors from release are ignored so they cannot replace the result already
                    // posted.
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }).start();
    }

    /**
     * Plays the file a lookup found for the item, or shows what the lookup reported.
     */
    static void playLookupResult(Audioplayer_1593586829_138ccaa2c9 activity, AudioItem item, TrackResult result) {
        // Example: a lookup that reported NO_CONNECTION and returns no path shows that message;
        // one with no path and neither status shows nothing. A failed play replaces any message
        // with unable_to_play_track.
        if (result != null && result.path != null) {
            try {
                AudioService.play(result.path);
                // The title changes only after play has succeeded.
                activity.setTitle(item.title);
                return;
            } catch (IOException | RuntimeException e) {
                activity.lookupMessage = activity.getString(R.string.unable_to_play_track);
            }
        }
        if (activity.lookupMessage != null) {
            Toast.makeText(activity, activity.lookupMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fills the info fields left without a value (a tag the file does not hold) with "".
     */
    static void fillEmptyInfoFields(Audioplayer_1593586829_138ccaa2c9 activity) {
        if (activity.infoTitle == null) activity.infoTitle = "";
        if (activity.infoArtist == null) activity.infoArtist = "";
        if (activity.infoAlbum == null) activity.infoAlbum = "";
        if (activity.infoGenre == null) activity.infoGenre = "";
        if (activity.infoComment == null) activity.infoComment = "";
        if (activity.infoDescription == null) activity.infoDescription = "";
    }

    /**
     * Marks the info fields as being replaced.
     */
    static void clearInfoReady(Audioplayer_1593586829_138ccaa2c9 activity) {
        activity.infoReady = false;
    }

    /**
     * Drops dialog 2, so that the next showDialog(2) builds it from the current info fields.
     */
    static void removeInfoDialog(Audioplayer_1593586829_138ccaa2c9 activity) {
        activity.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 can't be cancelled; it goes away only through removeDialog(3) in the info
        // callbacks.
        if (id == 3) {
            return new AlertDialog.Builder(this)
                    .setMessage(R.string.reading_track_info)
                    .setCancelable(false)
                    .create();
        }
        // Without infoReady, id 2 falls through to the default, which builds no dialog.
        if (id == 2 && infoReady) {
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(getString(R.string.track_info, infoArtist, infoAlbum, infoGenre,
                            infoComment, infoDescription))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Ties a lookup's callbacks to this activity and the track the lookup was started for, so a
     * result always plays the item of its own lookup.
     */
    static final class LookupListener implements TrackLookup.Listener {
        final Audioplayer_1593586829_138ccaa2c9 owner;
        final AudioItem item;

        LookupListener(Audioplayer_1593586829_138ccaa2c9 activity, AudioItem audioItem) {
            this.owner = activity;
            this.item = audioItem;
        }

        @Override
        public final void onResult(TrackResult result) {
            // Forwards the result together with the item this lookup was started for.
            playLookupResult(this.owner, this.item, result);
        }

        @Override
        public final void onStatus(String message, int code) {
            // Only DOWNLOAD_FAILED and NO_CONNECTION update lookupMessage. Every other status is
            // ignored.
            if ((code == TrackLookup.DOWNLOAD_FAILED) || (code == TrackLookup.NO_CONNECTION))
                this.owner.lookupMessage = message;
        }
    }

    /**
     * A null info leaves artist, album and genre empty; the comment is always empty.
     */
    static final class InfoFromTags implements TrackInfoCallback {
        final AudioItem item;
        final Audioplayer_1593586829_138ccaa2c9 owner;

        InfoFromTags(Audioplayer_1593586829_138ccaa2c9 activity, AudioItem audioItem) {
            this.owner = activity;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
            this.owner.removeDialog(3);
            clearInfoReady(this.owner);
            this.owner.infoTitle = this.item.title;
            if (info != null) {
                this.owner.infoArtist = info.artist;
                this.owner.infoAlbum = info.album;
                this.owner.infoGenre = info.genre;
            } else {
                this.owner.infoArtist = "";
                this.owner.infoAlbum = "";
                this.owner.infoGenre = "";
            }
            this.owner.infoComment = "";
            this.owner.infoDescription = this.item.description;
            fillEmptyInfoFields(this.owner);
            // infoReady is set only after every info field has been assigned.
            this.owner.infoReady = true;
            // Without this, showDialog(2) would reuse the dialog built for the previous track.
            removeInfoDialog(this.owner);
            this.owner.showDialog(2);
        }
    }

    /**
     * Used when cachedPath gives null: the same fields as InfoFromTags, with every tag empty.
     */
    static final class InfoWithoutTags implements Runnable {
        final Audioplayer_1593586829_138ccaa2c9 owner;
        final AudioItem item;

        InfoWithoutTags(Audioplayer_1593586829_138ccaa2c9 activity, AudioItem audioItem) {
            owner = activity;
            item = audioItem;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            clearInfoReady(owner);
            // Dialog 2 is rebuilt only at showDialog(2) below, after infoReady is true, so
            // removing it before the fields are set has the same effect as removing it after.
            removeInfoDialog(owner);
            owner.infoTitle = item.title;
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
            owner.infoComment = "";
            owner.infoDescription = item.description;
            fillEmptyInfoFields(owner);
            owner.infoReady = true;
            owner.showDialog(2);
        }
    }

    /**
     * Hides dialog 3 and leaves the info fields and dialog 2 as they were.
     */
    static final class InfoFailed implements Runnable {
        final Audioplayer_1593586829_138ccaa2c9 owner;

        InfoFailed(Audioplayer_1593586829_138ccaa2c9 activity) {
            this.owner = activity;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(3);
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the playlist once loaded or expanded; expands it when none could be loaded.
     */
    final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both show the PlaylistManager's current playlist, not anything
            // in the intent; NOT_LOADED leads to an expansion whose EXPANDED broadcast then shows
            // the seeded playlist.
            if (Audioplayer_1593586829_138ccaa2c9_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist(Audioplayer_1593586829_138ccaa2c9_PlaylistManager.getCurrentPlaylist());
            }
        }
    }

    /**
     * Keeps the bound AudioCacheService and selects the app's cache file in it.
     */
    final class CacheConnection implements ServiceConnection {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Unchecked because the binder's type argument is erased; a binder that is not a
            // ServiceBinder throws ClassCastException here.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Runs on every connection, so a reconnected service is pointed at the app's file
            // again.
            cacheService.switchToFile(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Until the service reconnects, TrackLookup and cachedPath receive null.
            cacheService = null;
        }
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(View view) {
            super(view);
            // The views are looked up once per holder and reused on every bind.
            title = view.findViewById(R.id.track_title);
            description = view.findViewById(R.id.track_description);
        }
    }

    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        List<AudioItem> tracks = new ArrayList<>();

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            holder.description.setText(item.description);
            // Listeners are set again on every bind, so a recycled view acts on the item now at
            // its position.
            holder.itemView.setOnClickListener(v -> playTrack(item));
            holder.itemView.setOnLongClickListener(v -> {
                showTrackInfo(item);
                // Returning true consumes the long press, so the tap listener does not fire as
                // well.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
