/*
 * Resolves a track to a local file in one of three ways: at once from the cache when its file
 * still exists, at once with null when offline, or by asking AudioCacheService to download it and
 * waiting for its local broadcasts. The receiver is registered only for a download and is
 * unregistered before the single final result.
 */
package com.velvevia.dj_opus_viral.offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Finds the local file of a track: its cached file, or the one AudioCacheService downloads for
 * it. Trouble is reported through onStatus (-1 without a connection, -3 when the download
 * fails); every lookup ends with onResult.
 */
final class TrackLookup {

    interface Listener {
        void onResult(TrackResult result);

        void onStatus(String message, int code);
    }

    static final int NO_CONNECTION = -1;
    static final int DOWNLOAD_FAILED = -3;

    private static final String EXTRA = "com.example.dj_opus_viral.offline.extra.";
    private static final String CACHE = "com.example.dj_opus_viral.offline.AudioCache.";

    private final Context context;
    private final AudioCacheControl cache;
    private final AudioItem item;
    private final Listener listener;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Replies are matched on either extra, since a broadcast may name the track under FILE
            // or under FROM_URI; broadcasts for other tracks are ignored.
            if (!item.file.equals(intent.getStringExtra(EXTRA + "FROM_URI"))
                    && !item.file.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                return;
            }
            String action = intent.getAction();
            if ((CACHE + "broadcast.STATUS_CHANGE").equals(action)) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Only ERROR and CANCELLED end the lookup; other statuses such as QUEUED or
                // DOWNLOADING keep it waiting.
                if (CacheItem.ItemStatus.ERROR.name().equals(status)
                        || CacheItem.ItemStatus.CANCELLED.name().equals(status)) {
                    listener.onStatus(TrackLookup.this.context.getString(R.string.download_failed), DOWNLOAD_FAILED);
                    finish(null);
                }
            } else {
                // DOWNLOADED and ALREADY_IN_CACHE both end the lookup with TO_PATH, which is null
                // if the broadcast lacks it.
                finish(intent.getStringExtra(EXTRA + "TO_PATH"));
            }
        }
    };

    TrackLookup(Context context, AudioCacheControl cache, AudioItem item, Listener listener) {
        this.context = context;
        this.cache = cache;
        this.item = item;
        this.listener = listener;
    }

    /**
     * @return The track's cached file, or null when it has none
     */
    static String cachedPath(AudioCacheControl cache, AudioItem item) {
        // Being listed is not enough: the file must still exist on disk, otherwise the track is
        // fetched again.
        if (cache != null && cache.isInCache(item.file)) {
            String path = cache.getFilePath(item.file);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    void start() {
        String path = cachedPath(cache, item);
        if (path != null) {
            listener.onResult(new TrackResult(path));
            return;
        }
        if (!NetworkUtil.isConnected()) {
            listener.onStatus(context.getString(R.string.no_connection), NO_CONNECTION);
            listener.onResult(new TrackResult(null));
            return;
        }
        IntentFilter filter = new IntentFilter(CACHE + "broadcast.DOWNLOADED");
        filter.addAction(CACHE + "broadcast.ALREADY_IN_CACHE");
        filter.addAction(CACHE + "broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the service starts so that no reply can arrive unheard.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        Intent download = new Intent(CACHE + "action.DOWNLOAD", null, context, AudioCacheService.class);
        download.putExtra(EXTRA + "FROM_URI", item.file);
        context.startService(download);
    }

    private void finish(String path) {
        // Unregistering first stops any later broadcast from producing a second result.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        listener.onResult(new TrackResult(path));
    }
}
