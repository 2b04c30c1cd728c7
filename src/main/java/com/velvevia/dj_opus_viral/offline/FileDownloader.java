/*
 * Runs each download request on the IntentService's single worker thread, one at a time, streaming
 * the URL into a part file beside the target and renaming it into place when complete.
 * onStartCommand runs on the main thread and records cancel requests in a shared concurrent map
 * before queueing, so a running download sees them between chunks. Every outcome is broadcast
 * locally with the request's source, target and cache file name copied across, so receivers can
 * match replies to requests.
 */
package com.velvevia.dj_opus_viral.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per start intent, in turn, and reports through local broadcasts:
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR. The file is written to a part file,
 * which is renamed to the target path once complete. CANCEL is handled as it arrives.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.example.dj_opus_viral.offline.extra.";
    private static final String ACTION_CANCEL = "com.example.dj_opus_viral.offline.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.example.dj_opus_viral.offline.FileDownloader.broadcast.";

    /**
     * Cancel requests by URL: a download of that URL requested at or before the time stops.
     */
    private final Map<String, Long> cancelRequests = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancels are recorded here because onHandleIntent only reaches this intent after the
        // current download finishes; a cancel without TIMESTAMP is stamped with the current time.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUrl = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUrl != null) {
                cancelRequests.put(fromUrl, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel intent is queued too, and does nothing when it reaches onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A request stops only when its request time is not later than the URL's cancel time: a
     * request at 1000 with a cancel at 1500 stops, while one at 2000 runs. A request with no
     * TIMESTAMP counts as 0, so any cancel for its URL stops it.
     */
    private boolean isCancelled(String fromUrl, long requestedAt) {
        Long cancelledAt = cancelRequests.get(fromUrl);
        return cancelledAt != null && requestedAt <= cancelledAt;
    }

    private Intent report(Intent request, String what) {
        Intent intent = new Intent(BROADCAST + what);
        // The default category is added so the broadcast matches filters that list
        // CATEGORY_DEFAULT, as the receivers here do.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void sendError(Intent request, String message) {
        Intent intent = report(request, "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Download requests carry no action; a cancel intent, already recorded in onStartCommand,
        // and any other action are dropped here.
        if (request == null || request.getAction() != null) {
            return;
        }
        String fromUrl = request.getStringExtra(EXTRA + "FROM_URI");
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        long requestedAt = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (fromUrl == null || toPath == null) {
            sendError(request, "Missing source or target");
            return;
        }
        // A request cancelled while queued reports CANCELLED without ever reporting DOWNLOADING.
        if (isCancelled(fromUrl, requestedAt)) {
            broadcastManager.sendBroadcast(report(request, "CANCELLED"));
            return;
        }
        broadcastManager.sendBroadcast(report(request, "DOWNLOADING"));
        File part = new File(toPath + ".part");
        try {
            URLConnection connection = new URL(fromUrl).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection instanceof HttpURLConnection) {
                // getResponseCode sends the request; a code of 400 or more stops before any part
                // file is made.
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code >= 400) {
                    sendError(request, "HTTP " + code + " for " + fromUrl);
                    return;
                }
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                // Parameters are cut off before comparing, so "audio/wav; charset=x" is checked as
                // "audio/wav", ignoring case.
                String baseType = type.split(";")[0].trim();
                for (String mimeType : refused) {
                    if (mimeType.equalsIgnoreCase(baseType)) {
                        sendError(request, "Unacceptable type " + type + " for " + fromUrl);
                        return;
                    }
                }
            }
            // The length is -1 when the server gives none, and PROGRESS then carries -1 as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long progress = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    // Checked before each write, so at most one more chunk is read after a cancel
                    // and nothing of it is written.
                    if (isCancelled(fromUrl, requestedAt)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    // Sends one PROGRESS per chunk read, each up to 16384 bytes, carrying the
                    // running total.
                    Intent progressIntent = report(request, "PROGRESS");
                    progressIntent.putExtra(EXTRA + "PROGRESS_BYTES", progress);
                    progressIntent.putExtra(EXTRA + "TOTAL_BYTES", total);
                    broadcastManager.sendBroadcast(progressIntent);
                }
            }
            // Checked again after the streams close, so a cancel arriving after the last chunk
            // discards even a complete file.
            if (isCancelled(fromUrl, requestedAt)) {
                part.delete();
                broadcastManager.sendBroadcast(report(request, "CANCELLED"));
                return;
            }
            File target = new File(toPath);
            // The old target is removed before the rename, so from here until the rename the
            // target path has no file.
            target.delete();
            if (!part.renameTo(target)) {
                throw new IOException("Unable to rename " + part + " to " + target);
            }
            Intent done = report(request, "DOWNLOADED");
            // All request extras, including any the sender added beyond those report copies, go
            // out with DOWNLOADED.
            done.putExtras(request.getExtras());
            broadcastManager.sendBroadcast(done);
        } catch (IOException | RuntimeException e) {
            // Any failure, including a bad URL or a runtime exception from the connection, removes
            // the part file and reports the exception text as ERROR.
            part.delete();
            sendError(request, e.toString());
        }
    }
}
