/*
 * The IntentService handles one write at a time on its worker thread. The map is looked up by file
 * name in AudioCacheService when the request is handled, so the file gets the map's contents as
 * they are then, not as they were when the request was sent.
 */
package com.velvevia.dj_opus_viral.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under a cache file's name to that file, then
 * broadcasts SAVED or ERROR. It is started in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.example.dj_opus_viral.offline.extra.";
    private static final String BROADCAST = "com.example.dj_opus_viral.offline.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Goes to the foreground on the audio cache's channel, as a service started with
     * startForegroundService must.
     */
    static void goForeground(android.app.Service service, int id) {
        // Uses the channel id audio_cache and the notification id the caller gives: 1 here, 2 for
        // AudioCacheUpdater, so each service has its own notification.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before super on every start, so the service is in the foreground before its intent
        // is queued.
        goForeground(this, 1);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Writes a map to one of the app's files.
     */
    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the whole file; a write that throws midway can leave it partly
        // written.
        try (OutputStream out = context.openFileOutput(filename, MODE_PRIVATE)) {
            map.write(out);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.findMap(filename);
        String result = "ERROR";
        // With no registered map nothing is written, the file is left as it was and ERROR is
        // reported.
        if (map != null) {
            try {
                writeMap(this, filename, map);
                result = "SAVED";
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent report = new Intent(BROADCAST + result);
        report.addCategory(Intent.CATEGORY_DEFAULT);
        report.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(report);
    }
}
