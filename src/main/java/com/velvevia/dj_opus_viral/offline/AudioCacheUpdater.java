/*
 * Any other action, or a null intent, is dropped without a broadcast. When AudioCacheService has a
 * map registered for the file, that map is changed, so its in-memory copy sees the download too;
 * otherwise the change reaches only the file. Both SAVED and ERROR carry the key.
 */
package com.velvevia.dj_opus_viral.offline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.velvevia.dj_opus_viral.offline.CacheItem.ItemStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for another cache file in that file: SET_DOWNLOADED marks the
 * key downloaded and saved, with the path's file name, and writes the file. It then broadcasts
 * SAVED or ERROR. It is started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.example.dj_opus_viral.offline.extra.";
    private static final String PREFIX = "com.example.dj_opus_viral.offline.AudioCacheUpdater.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.goForeground(this, 2);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !(PREFIX + "action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        Intent report;
        try {
            // The registered map, else the one in the file, else a new one
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map == null) {
                // A missing file starts a fresh map of the default size; any other read error ends
                // in ERROR.
                try {
                    map = AudioCacheLoader.readMap(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // A null PATH makes new File throw, which is reported as ERROR. Only the name is kept;
            // getFilePath joins it back onto the cache directory.
            map.setFileName(key, new File(path).getName());
            // Saved must be set, since write leaves unsaved items out of the file.
            map.setSaved(key, true);
            // Status is set last because setStatus notifies the status listener, which then finds
            // the file name and saved flag already set.
            map.setStatus(key, ItemStatus.DOWNLOADED);
            AudioCacheSaver.writeMap(this, filename, map);
            report = new Intent(PREFIX + "broadcast.SAVED");
            report.putExtra(EXTRA + "PATH", path);
            // AUTOPLAY and, when present, AUTOPLAY_INTENT are passed through unchanged for whoever
            // receives SAVED.
            report.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
                report.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            report = new Intent(PREFIX + "broadcast.ERROR");
        }
        report.addCategory(Intent.CATEGORY_DEFAULT);
        report.putExtra(EXTRA + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(report);
    }
}
