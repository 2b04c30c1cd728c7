/*
 * Requests are handled one at a time on the IntentService worker thread, so one read of this
 * service never overlaps another. A half-read file never reaches AudioCacheService, because
 * registerMap runs only after readMap has returned a complete map.
 */
package com.velvevia.dj_opus_viral.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file into a new AudioCacheMap and registers it with AudioCacheService under the
 * file's name before it broadcasts LOADED; FILE_NOT_FOUND or ERROR otherwise.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.example.dj_opus_viral.offline.extra.";
    private static final String BROADCAST = "com.example.dj_opus_viral.offline.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads a map from one of the app's files.
     * @throws FileNotFoundException when the file is missing
     */
    static AudioCacheMap readMap(Context context, String filename) throws IOException {
        try (InputStream in = context.openFileInput(filename)) {
            // The map is read with the default size and no delete listener, so a file with more
            // saved lines than that size deletes the files of its oldest items, and no one is
            // told.
            return AudioCacheMap.read(in, AudioCacheService.defaultCacheSize(), null);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        // The FileNotFoundException branch must stay ahead of the IOException one: it is a
        // subclass and would otherwise be reported as ERROR.
        try {
            AudioCacheService.registerMap(filename, readMap(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent report = new Intent(BROADCAST + result);
        report.addCategory(Intent.CATEGORY_DEFAULT);
        report.putExtra(EXTRA + "FILENAME", filename);
        // MERGE_AND_DELETE is passed back unchanged, false when the request lacked it, so the
        // receiver can act on the request it made.
        report.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(report);
    }
}
