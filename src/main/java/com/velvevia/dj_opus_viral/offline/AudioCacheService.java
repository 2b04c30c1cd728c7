/*
 * Tracks audio files downloaded for offline playback in an AudioCacheMap keyed by source URI, and
 * hands the actual work to other services through intents: FileDownloader fetches files,
 * AudioCacheLoader and AudioCacheSaver read and write the map under a storage filename, and
 * AudioCacheUpdater records downloads that belong to a different storage file. Their results come
 * back as local broadcasts, which the four inner receivers turn into map updates and this
 * service's own broadcasts. A static registry lets those services find a map by filename, so a map
 * is registered before a save starts. Each queued download holds a foreground notification counted
 * in activeTasks, and when the count returns to zero the map is saved if it changed since the last
 * save.
 */
package com.velvevia.dj_opus_viral.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.velvevia.dj_opus_viral.offline.CacheItem.ItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service that manages a cache of audio files, allowing offline playback.
 * It drives FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater,
 * and reports changes through local broadcasts. It can also be bound.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Passed as the size argument to every AudioCacheMap this service creates, in the field
     * initializer, in onCreate and in selectFile.
     */
    static int defaultCacheSize() { return 1024; }
    /**
     * Registry shared by all instances and by any code calling findMap, keyed by storage filename.
     * It stays null until the first registerMap call with a non-empty name, so lookups treat null
     * as no match; a ConcurrentHashMap allows lookups from other threads while entries are added.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Registered in onCreate only while null and cleared in onDestroy, so one instance never
     * registers the same receiver twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Used to update the download notification in place on each progress broadcast.
     */
    private NotificationManager notificationManager;
    /**
     * Created lazily by getNotificationBuilder and reused for every notification this service
     * builds.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of downloads holding the foreground notification. It goes up once for each
     * startDownload call that gets past the pending check. It goes down once for each tracked
     * download that finishes, is cancelled or fails, and for a request that is not queued. At
     * zero the cache is saved if changed and the notification is removed. It is clamped at zero,
     * so an unmatched end broadcast cannot drive it negative.
     */
    private int activeTasks;
    /**
     * Wall-clock millis of the last status change or merge; hasUnsavedChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when AudioCacheSaver reports SAVED for the file in savingFile. Example: a change at
     * 5000 and a save at 4000 leave unsaved changes; a later save at 6000 clears them until the
     * next change.
     */
    private long lastSaveTime;

    /**
     * Same register-once pattern as downloaderReceiver, one receiver per helper service.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate; every broadcast helper and every receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Storage filename of the map held in cache. Empty until the first switchToFile; it is also
     * stamped on each download request so results can be matched back to it.
     */
    private String currentFile = "";
    /**
     * A load deferred until the running save ends: each saver receiver outcome passes a non-empty
     * value to loadFile and clears it, and loadFile clears it when it starts that same file.
     */
    private String pendingFile = "";
    /**
     * Name of the save in flight. startSaver refuses a second save of the same name while it is
     * set, and the saver receiver ignores outcomes for any other name. Null until onCreate sets it
     * empty.
     */
    private String savingFile;
    /**
     * Name of the load in flight, playing the same role for loadFile and the loader receiver that
     * savingFile plays for saves.
     */
    private String loadingFile;
    /**
     * When non-null, told of each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private StatusListener externalListener;
    /**
     * Attached to each map this service creates or adopts, so a deletion done by the map is
     * reported as DELETED with key and path, or as ERROR with a localized message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = (key, path, success) -> {
        if (success) {
            // Broadcast that the file was deleted
            broadcastDeleted(key, path);
        } else {
            // If unable to delete, report the error
            broadcastErrorMessage(key,
                    getString(R.string.unable_to_delete_file, path));
        }    };
    /**
     * onCreate replaces it if it is null or the shared EMPTY map.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Attached as statusListener to the current map. It stamps lastChangeTime before broadcasting,
     * so any status change, including one made by a receiver, makes hasUnsavedChanges true and the
     * map is saved the next time the task count reaches zero.
     */
    private StatusListener broadcastListener = (key, status) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.dj_opus_viral.offline.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.dj_opus_viral.offline.extra.STATUS", status.name());
        statusIntent.putExtra("com.example.dj_opus_viral.offline.extra.FILE", key);
        broadcastManager.sendBroadcast(statusIntent);
        if (externalListener != null) {
            externalListener.onStatusChanged(key, status);
        }
    };

    /**
     * Takes one task and posts under a fixed id, so repeated calls update a single notification
     * instead of adding more. Every call must be balanced by exactly one decrement, done by
     * releaseTask or by a receiver.
     */
    private void showForegroundNotification(Notification notification) {
        activeTasks++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored; a null map removes the entry instead of storing it.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Tries to find a cache map by the cache storage filename.
     * @param filename
     * @return AudioCacheMap or null if not found
     */
    public static AudioCacheMap findMap(String filename) {
        // Returns null for null or empty names, before any map was registered, and for unknown
        // names.
        if (filename == null || filename.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Persists a notfound_ flag for the filename in the private AudioCacheService preferences;
     * mergeAndDeleteFile reads it to skip loading a file that was already merged away or that the
     * loader could not find. apply writes in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putBoolean("notfound_" + filename, true);
                prefsEditor.apply();
            }
        }
    }

    /**
     * Invalid input is dropped without any broadcast. A second request for the name already in
     * savingFile returns early, so a save for the same file is not started twice while one runs.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 || map == null) {
            return;
        }
        if (filename.equals(savingFile)) {
            return;
        }
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        // Registered before the saver starts, so the saver finds this exact map under the name it
        // receives even if cache is replaced afterwards.
        registerMap(filename, map);
        saveIntent.putExtra("com.example.dj_opus_viral.offline.extra.FILENAME", filename);
        // Set before the service starts, so a call arriving right after this one already sees the
        // save as busy.
        savingFile = filename;
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * Makes filename the current cache file. If no map is registered for it, a new one is
     * registered and installed at once and a load is started. When the loader reports LOADED for
     * this file, this method runs again with merge set. When merge is set, the map being replaced
     * is merged into the new or found one, so entries recorded before the switch are kept.
     * Listeners are always rebound so the map reports to this service.
     */
    private void selectFile(String filename, boolean merge) {
        AudioCacheMap map = findMap(filename);
        // No registered map: a fresh one is installed right away, so status updates made while the
        // load runs have a map to go to.
        if (map == null) {
            AudioCacheMap previous = cache;
            cache = new AudioCacheMap(defaultCacheSize(),
                    deleteListener);
            // previous may hold entries recorded before any file was chosen; with merge unset it
            // is simply replaced in cache, though it stays in the registry under its own name if
            // it was registered there.
            if (merge && previous != null) {
                cache.merge(previous);
            }
            cache.statusListener = broadcastListener;
            registerMap(filename, cache);
            // The map is registered before loadFile, so findMap returns it under this name from
            // now on.
            loadFile(filename);
        } else {
            // Listeners are reset because a map taken from the registry may have been bound by
            // another instance or cleared by onDestroy.
            map.deleteListener = deleteListener;
            map.statusListener = broadcastListener;
            // The map != cache test keeps a map from being merged into itself when the registered
            // map is already the current one.
            if (merge && cache != null && map != cache) {
                // Merge active cache (which had priority) with the new map
                map.merge(cache);
            }
            cache = map;
        }
        // Updated last; startDownload stamps this name into each request from here on.
        currentFile = filename;
    }

    /**
     * Saves only the current file and only when a change is newer than the last save; with
     * currentFile empty startSaver drops the request.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cache);
        }
    }

    private void broadcastAlreadyInCache(String fromUrl, String toPath) {
        Intent completedIntent = new Intent();
        completedIntent.setAction("com.example.dj_opus_viral.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        completedIntent.putExtra("com.example.dj_opus_viral.offline.extra.FROM_URI", fromUrl);
        completedIntent.putExtra("com.example.dj_opus_viral.offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(completedIntent);
    }

    /**
     * Strict comparison: a change and a save in the same millisecond count as saved.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once on the "audio_cache" channel that onCreate creates. Callers change only text and
     * progress on this shared builder, so a progress value set by one build stays in later builds
     * until another call replaces it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * URLs this service has queued or seen downloading. Receivers set it back to null when the
     * last URL is removed, so each reader checks for null first.
     */
    private Set<String> pendingUrls;
    /**
     * Set semantics: tracking the same URL twice keeps one entry, and a single removal clears it.
     */
    private void trackPending(String fromUrl) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUrl);
    }

    /**
     * Saves the current map under filename, which need not be currentFile.
     */
    private void saveFile(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Null or empty names are ignored, and a load already running for the same name is not started
     * again; the loader receiver clears loadingFile when that load finishes, is cancelled, fails
     * or finds no file.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(loadingFile)) {
            return;
        }
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.example.dj_opus_viral.offline.extra.FILENAME", filename);
        loadingFile = filename;
        startService(loadIntent);
        // A load deferred in pendingFile is consumed here, so the saver receiver does not start it
        // a second time.
        if (filename.equals(pendingFile)) {
            pendingFile = "";
        }
    }

    /**
     *
     * Sets the desired item size.
     * @param key The key
     * @param size The size in bytes
     */
    public final void setItemSize(String key, int size) {
        // cache is null only after onDestroy, so this setter and the ones below then do nothing.
        if (cache != null) {
            cache.setSize(key, size);
        }
    }

    /**
     *
     * Sets the item size and status.
     * @param key The key
     * @param size The size in bytes
     * @param status The item status
     */
    public final void setItemSizeAndStatus(String key, int size, ItemStatus status) {
        if (cache != null) {
            cache.setSizeAndStatus(key, size, status);
        }
    }

    /**
     *
     * Sets a particular item's status.
     * @param key The key (usually the remote source URI)
     * @param status The item status
     */
    public final void setItemStatus(String key, ItemStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Sent for each completed download, both when the current map records it and when
     * AudioCacheUpdater reports it recorded elsewhere.
     */
    final void broadcastDownloaded(String fromUrl, String toPath) {
        Intent doneIntent = new Intent();
        doneIntent.setAction("com.example.dj_opus_viral.offline.AudioCache.broadcast.DOWNLOADED");
        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
        doneIntent.putExtra("com.example.dj_opus_viral.offline.extra.FROM_URI", fromUrl);
        doneIntent.putExtra("com.example.dj_opus_viral.offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(doneIntent);
    }

    /**
     * Marks whether or not a particular file should be
     * saved on the cache storage.
     * @param key The file key (usually the remote source URI)
     * @param save True or false
     */
    public final void setItemSaved(String key, boolean save) {
        if (cache != null) {
            cache.setSaved(key, save);
        }
    }

    /**
     * Downloads a file into the cache. Unless overwrite is set, a file that is
     * already in the cache is reported as such instead of being downloaded again.
     * It must be connected to the internet for the download to occur.
     * @param fromUrl Source URI
     * @return True if it was valid URI and it was able to queue it
     */
    public final boolean startDownload(String fromUrl, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // A URL already queued or downloading returns true without taking a task, so activeTasks
        // is not raised twice for one download. Example: two downloadFile calls for the same URL
        // leave activeTasks at 1.
        if (isPending(fromUrl)) {
            return true;
        }
        // The task is taken before any check; each branch below either keeps it for a receiver to
        // release later or gives it back through releaseTask.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // show the notification so Android is happy
        showForegroundNotification(notification);
        if (cache != null && fromUrl != null && fromUrl.length() > 0) {
            // Skipped only if the map lists the URL and the file is still on disk; a listed entry
            // whose file is gone falls through and is downloaded again.
            if (!overwrite && cache.isInCache(fromUrl)) {
                String toFile = cache.getFilePath(fromUrl);
                if (new File(toFile).exists()) {
                    // This status change reaches broadcastListener, so it also counts as an
                    // unsaved change.
                    cache.setStatus(fromUrl, ItemStatus.READY);
                    broadcastAlreadyInCache(fromUrl, toFile);
                    // Return immediately, we already have the file
                    releaseTask();
                    return true;
                }
            }
            // Without a connection nothing is queued and the method falls through to return false.
            if (NetworkUtil.isConnected()) {
                cache.setStatus(fromUrl, ItemStatus.QUEUED);
                File dir = new File(cache.getDirectory());
                dir.mkdirs();
                // TO_PATH below is read back from the map after the new name is stored for this
                // URL.
                String toFile = cache.createFileName(fromUrl);
                cache.setFileName(fromUrl, toFile);
                Intent dlIntent = new Intent(this, FileDownloader.class);
                dlIntent.putExtra("com.example.dj_opus_viral.offline.extra.FROM_URI", fromUrl);
                dlIntent.putExtra("com.example.dj_opus_viral.offline.extra.TO_PATH", cache.getFilePath(fromUrl));
                dlIntent.putExtra("com.example.dj_opus_viral.offline.extra.ACCEPT_HEADER", "audio/*");
                dlIntent.putExtra("com.example.dj_opus_viral.offline.extra.AUTOPLAY", autoPlay);
                // The receiver compares this name with currentFile when the result arrives; if the
                // current file changed meanwhile, the result is handed to AudioCacheUpdater for
                // this file instead.
                dlIntent.putExtra("com.example.dj_opus_viral.offline.extra.AUDIO_CACHE_FILENAME", currentFile);
                dlIntent.putExtra("com.example.dj_opus_viral.offline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    dlIntent.putExtra("com.example.dj_opus_viral.offline.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                // The overwrite argument only bypasses the in-cache check above; the downloader
                // itself is given false here.
                dlIntent.putExtra("com.example.dj_opus_viral.offline.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                dlIntent.putStringArrayListExtra("com.example.dj_opus_viral.offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(dlIntent);
                // Tracked after the start request; FileDownloaderReceiver removes the URL and
                // gives back the task when the download ends, is cancelled or fails.
                trackPending(fromUrl);
                return true;
            }
        }
        // Reached for a null map, a null or empty URL, or no connection.
        releaseTask();
        return false;
    }

    /**
     * Gives back one task: one that startDownload took for a request it did not queue, or one of
     * a download that was cancelled or failed.
     */
    private void releaseTask() {
        // Example: with two downloads running the count goes from 2 to 1 and the notification
        // stays; the next release takes it to 0, saves if changed and removes the notification. A
        // release at 0 gives -1, which is clamped back to 0.
        activeTasks--;
        if (activeTasks <= 0) {
            activeTasks = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns the directory of the cache storage.
     * @return The path
     */
    @Override
    public final String getCacheDirectory() {
        // Returns an empty string once cache is null.
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    final void broadcastDeleted(String fromUrl, String toPath) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.example.dj_opus_viral.offline.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.example.dj_opus_viral.offline.extra.FROM_URI", fromUrl);
        deletedIntent.putExtra("com.example.dj_opus_viral.offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE, unlike broadcastErrorMessage, so listeners can
     * tell a generic error by the missing message.
     */
    final void broadcastError() {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.example.dj_opus_viral.offline.AudioCache.broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.example.dj_opus_viral.offline.extra.FILE", "");
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Loads another cache file so it is merged into the current cache and then deleted,
     * unless it is the current file or is known to be missing.
     */
    public final void mergeAndDeleteFile(String filename) {
        // filename must be non-null; an empty name does nothing.
        if (filename.length() > 0) {
            // Check first if AudioCacheLoader isn't known to have
            // said the file was not found
            boolean mayExist = true;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    // Set by markNotFound when an earlier merge load found no file or a completed
                    // merge deleted it.
                    if (prefs.getBoolean("notfound_" + filename, false)) {
                        mayExist = false;
                    }
                }
            }
            // The current file is not merged into itself. loadingFile is left alone, so this load
            // does not block loadFile, and its LOADED result takes the merge branch of the loader
            // receiver.
            if (mayExist && !filename.equals(currentFile)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.example.dj_opus_viral.offline.extra.FILENAME", filename);
                loadIntent.putExtra("com.example.dj_opus_viral.offline.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Sent for download errors that carry a message and for failed deletions; FILE holds the
     * source key.
     */
    final void broadcastErrorMessage(String fromUrl, String message) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.example.dj_opus_viral.offline.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.example.dj_opus_viral.offline.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.example.dj_opus_viral.offline.extra.FILE", fromUrl);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Saves the current cache file and switches to another one.
     */
    public final void switchToFile(String filename) {
        // filename must be non-null. Example: with currentFile empty and entries already recorded,
        // switchToFile("a") selects with merge set so those entries are kept for "a"; with
        // currentFile "a", switching to "b" saves "a" first and selects "b" without a merge,
        // leaving a's entries in its own file.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile != null && currentFile.length() > 0) {
                    // Register the current map so the saver can find it
                    registerMap(currentFile, cache);
                    saveFile(currentFile);
                } else {
                    selectFile(filename, true);
                    return;
                }
            }
            // Also reached with cache null; then no save runs and no merge happens.
            selectFile(filename, false);
        }
    }

    /**
     * Null-safe on both the set and the URL.
     */
    final boolean isPending(String fromUrl) {
        return (pendingUrls != null && fromUrl != null &&
                pendingUrls.contains(fromUrl));
    }

    /**
     * Downloads a file to the cache storage.
     * It must be connected to the internet for the download to occur.
     * @param fromUrl the file source path, normally an URI, but any "path" to access that file
     * @return True if could queue for download
     */
    public final boolean downloadFile(String fromUrl) {
        // No overwrite, no autoplay and no autoplay intent.
        return startDownload(fromUrl, false, false, null);
    }

    /**
     *
     * Cancels the download of a particular file, if possible.
     * @param key The key
     */
    public final void cancelDownload(String key) {
        // Only QUEUED or DOWNLOADING items are cancelled; other statuses and unknown keys do
        // nothing. Any CANCELLED broadcast that follows is handled by FileDownloaderReceiver,
        // which sets the status and gives back the task.
        if (cache != null && key != null && key.length() > 0) {
            ItemStatus status = cache.getStatus(key);
            if (status == ItemStatus.QUEUED || status == ItemStatus.DOWNLOADING) {
                final Intent i = new Intent(
                        "com.example.dj_opus_viral.offline.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                i.putExtra("com.example.dj_opus_viral.offline.extra.FROM_URI", key);
                i.putExtra("com.example.dj_opus_viral.offline.extra.TIMESTAMP", System.currentTimeMillis());
                // currentFile is sent just as with a download request, so the reply can be matched
                // to it.
                i.putExtra("com.example.dj_opus_viral.offline.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(i);
            }
        }
    }

    /**
     *
     * Deletes a file from local storage and cache data,
     * but only if there's a remote source that can download it again.
     * @param key The key
     * @return True if the network is available and the file is in cache
     */
    @Override
    public final boolean deleteItem(String key) {
        // The connection check means a file is removed only while it could be fetched again; false
        // also covers an unknown key, an empty key and a null map.
        if (cache != null && key != null && key.length() > 0 &&
                NetworkUtil.isConnected() && cache.isInCache(key)) {
            String path = cache.getFilePath(key);
            if (path != null && path.length() > 0) {
                // Deletion runs in FileDeleteTask, and the map is updated and DELETED sent only in
                // its callback, after the outcome is known. If the file is already missing the
                // entry is reset at once with no broadcast.
                if (new File(path).exists()) {
                    new FileDeleteTask(success -> {
                                if (success) {
                                    cache.setSaved(key, false);
                                    cache.setStatus(key, ItemStatus.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                    ).execute(path);
                } else {
                    cache.setSaved(key, false);
                    cache.setStatus(key, ItemStatus.READY);
                }
            }
            // True means the request was accepted, including an empty path or a deletion that
            // later fails and reports ERROR instead.
            return true;
        }
        return false;
    }

    /**
     * Returns information about a specific file
     * @param key the file key (usually the remote URI)
     * @return Information
     */
    @Override
    public final CacheItem getItem(String key) {
        // Falls back to CacheItem.empty() when there is no map.
        if (cache != null) {
            return cache.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * Returns whether or not a particular file is listed
     * (as downloaded or not) on cache
     * @param key the file key (usually the remote URI)
     * @return True if listed
     */
    @Override
    public final boolean hasItem(String key) {
        if (cache != null) {
            return cache.hasItem(key);
        } else {
            return false;
        }
    }

    /**
     * Returns whether or not a particular file was already
     * downloaded to cache
     * @param key the file key (usually the remote URI)
     * @return True if in cache
     */
    @Override
    public final boolean isInCache(String key) {
        if (cache != null) {
            return cache.isInCache(key);
        } else {
            return false;
        }
    }

    /**
     * Returns the local device path on cache for a particular file
     * @param key the file key (usually the remote URI)
     * @return The path
     */
    @Override
    public final String getFilePath(String key) {
        if (cache != null) {
            return cache.getFilePath(key);
        } else {
            return "";
        }
    }

    /**
     * Returns the local device filename on cache for a particular file
     * @param key the file key (usually the remote URI)
     * @return The filename
     */
    @Override
    public final String getFileName(String key) {
        if (cache != null) {
            return cache.getFileName(key);
        } else {
            return "";
        }
    }

    /**
     * FILENAME names the storage file that was loaded, or for a merge the file that was merged in.
     */
    final void broadcastLoaded(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.example.dj_opus_viral.offline.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.example.dj_opus_viral.offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Used for cancelled loads and cancelled saves alike; only FILENAME says which file it was.
     */
    final void broadcastCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.example.dj_opus_viral.offline.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.example.dj_opus_viral.offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this instance is returned for each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on; the id matches the one getNotificationBuilder
        // uses. Low importance, hidden on the lock screen, no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel downloadsChannel = new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            downloadsChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            downloadsChannel.setShowBadge(false);
            downloadsChannel.enableLights(false);
            downloadsChannel.enableVibration(false);
            notificationManager.createNotificationChannel(downloadsChannel);
        }
        // The field initializer has already made a map; this also catches a map that was swapped
        // for AudioCacheMap.EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cache.statusListener = broadcastListener;
        // CATEGORY_DEFAULT is added to each filter because an intent matches only if the filter
        // lists every category it carries, and broadcasts of this kind carry that category, as the
        // ones this service sends do.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.example.dj_opus_viral.offline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.dj_opus_viral.offline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.dj_opus_viral.offline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.dj_opus_viral.offline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.dj_opus_viral.offline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.example.dj_opus_viral.offline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.dj_opus_viral.offline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.dj_opus_viral.offline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // The busy marker starts empty once the receiver that clears it is in place;
                // loadingFile below follows the same rule.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.example.dj_opus_viral.offline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.dj_opus_viral.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.dj_opus_viral.offline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.dj_opus_viral.offline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.example.dj_opus_viral.offline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.dj_opus_viral.offline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.dj_opus_viral.offline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so results arriving later are no longer applied to this
        // instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save started here is not followed up: its SAVED broadcast arrives after the saver
        // receiver is gone, so lastSaveTime is not updated.
        saveIfChanged();
        // Listeners are detached because the map may stay in the static registry and would
        // otherwise keep calling into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // With cache null, the public accessors fall back to empty results and the setters do
        // nothing.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent and its action must be non-null. START only makes sure the service runs with its
        // receivers registered; SET_ITEM does nothing here.
        String action = intent.getAction();
        if (action.equals("com.example.dj_opus_viral.offline.AudioCache.action.START")) {
        } else if (action.equals("com.example.dj_opus_viral.offline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.dj_opus_viral.offline.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFile; if both are empty,
            // startSaver drops the save.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.dj_opus_viral.offline.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED unset the save runs even when nothing changed.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.example.dj_opus_viral.offline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.dj_opus_viral.offline.extra.FILENAME");
            // Same fallback as for saving; loadFile ignores a result that is still empty.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadFile(filename);
        } else if (action.equals("com.example.dj_opus_viral.offline.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.example.dj_opus_viral.offline.AudioCache.action.DOWNLOAD")) {
            String fromUrl = intent.getStringExtra("com.example.dj_opus_viral.offline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.dj_opus_viral.offline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.dj_opus_viral.offline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.dj_opus_viral.offline.extra.AUTOPLAY_INTENT");
            // The return value is dropped; callers that start the service learn the outcome only
            // through broadcasts.
            startDownload(fromUrl, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.dj_opus_viral.offline.AudioCache.action.DELETE")) {
            String fromUrl = intent.getStringExtra("com.example.dj_opus_viral.offline.extra.FROM_URI");
            deleteItem(fromUrl);
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until another
        // start request arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // had unbound.
        return true;
    }

    /**
     * Listens to broadcasts regarding downloaded files being updated in local storage
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles AudioCacheUpdater results for downloads recorded in another storage file,
            // matched by the KEY extra rather than FROM_URI.
            String action = intent.getAction();
            if ("com.example.dj_opus_viral.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.example.dj_opus_viral.offline.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {
                    String toFile = intent.getStringExtra("com.example.dj_opus_viral.offline.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.example.dj_opus_viral.offline.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        // Play the passed intent
                        PendingIntent p = intent.getParcelableExtra("com.example.dj_opus_viral.offline.extra.AUTOPLAY_INTENT");
                        // Fired before the pending check; CanceledException is ignored when the
                        // PendingIntent can no longer be sent.
                        if (p != null) {
                            try {
                                p.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // A URL is still pending here when DOWNLOADED arrived for another storage file
                    // and the URL was not listed in the current map, so its task was not released
                    // then. Example: a download asked under file a finishes after a switch to b,
                    // where the URL is unknown; its task is released now.
                    if (isPending(fromUrl)) {
                        // Only track if we were expecting it
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUrl);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // Declare it was downloaded and continue
                        broadcastDownloaded(fromUrl, toFile);
                        // Same release steps as releaseTask: clamp at zero, save if changed, then
                        // remove the notification.
                        activeTasks--;
                        if (activeTasks <= 0) {
                            // Reset the task count and stop the foreground notification
                            activeTasks = 0;
                            // Force save
                            saveIfChanged();
                            // Finally removes the notification
                            stopForeground(true);
                        }
                    } else {
                        // Declare it was downloaded and stop
                        broadcastDownloaded(fromUrl, toFile);
                    }
                }
            } else if ("com.example.dj_opus_viral.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Updater cancellations only release the task of a URL still pending; no broadcast
                // is sent.
                String fromUrl = intent.getStringExtra("com.example.dj_opus_viral.offline.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isPending(fromUrl)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUrl);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeTasks--;
                        if (activeTasks <= 0) {
                            activeTasks = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.dj_opus_viral.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Updater errors are handled like cancellations: a pending URL is dropped and its
                // task released, with no broadcast.
                String fromUrl = intent.getStringExtra("com.example.dj_opus_viral.offline.extra.KEY");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isPending(fromUrl)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUrl);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeTasks--;
                        if (activeTasks <= 0) {
                            activeTasks = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Listens to broadcasts regarding presence and properties of downloaded files
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The storage file stamped on the request; isCurrentFile is false when the current
            // file changed since the request or when the extra is missing.
            String filename = intent.getStringExtra("com.example.dj_opus_viral.offline.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = (filename != null && filename.equals(currentFile));
            // Results for the current file or for URLs listed in the current map update that map;
            // others are ignored, except that DOWNLOADED is forwarded to AudioCacheUpdater and
            // CANCELLED or ERROR still release a pending task.
            if ("com.example.dj_opus_viral.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.example.dj_opus_viral.offline.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrentFile || cache.hasItem(fromUrl)) {
                        String toFile = intent.getStringExtra("com.example.dj_opus_viral.offline.extra.TO_PATH");
                        cache.setStatus(fromUrl, ItemStatus.DOWNLOADING);
                        // A download seen running is tracked even if it was not requested through
                        // startDownload here, so its end is counted against the tasks.
                        trackPending(fromUrl);
                        Intent progressIntent = new Intent();
                        progressIntent.setAction("com.example.dj_opus_viral.offline.AudioCache.broadcast.DOWNLOADING");
                        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        progressIntent.putExtra("com.example.dj_opus_viral.offline.extra.FROM_URI", fromUrl);
                        progressIntent.putExtra("com.example.dj_opus_viral.offline.extra.TO_PATH", toFile);
                        broadcastManager.sendBroadcast(progressIntent);
                    }
                }
            }
            // A separate if rather than else-if; the action strings differ, so at most one branch
            // runs.
            if ("com.example.dj_opus_viral.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.example.dj_opus_viral.offline.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrentFile || cache.hasItem(fromUrl)) {
                        String toFile = intent.getStringExtra("com.example.dj_opus_viral.offline.extra.TO_PATH");
                        // The status change stamps lastChangeTime, so the save started when tasks
                        // reach zero includes this entry.
                        cache.setSaved(fromUrl, true);
                        cache.setStatus(fromUrl, ItemStatus.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.example.dj_opus_viral.offline.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            // Play the passed intent
                            PendingIntent p = intent.getParcelableExtra("com.example.dj_opus_viral.offline.extra.AUTOPLAY_INTENT");
                            if (p != null) {
                                try {
                                    p.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Computed before the URL is removed below, since isPending would be false
                        // afterwards.
                        boolean stopTask = isCurrentFile || isPending(fromUrl);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUrl);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // Declare it was downloaded and continue
                        broadcastDownloaded(fromUrl, toFile);
                        // Same release steps as releaseTask.
                        if (stopTask) {
                            activeTasks--;
                            if (activeTasks <= 0) {
                                // Reset the task count and stop the foreground notification
                                activeTasks = 0;
                                // Force save
                                saveIfChanged();
                                // Finally removes the notification
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the URL was also listed in the current map, so both the
                    // current map and the other storage file record the download.
                    if (!isCurrentFile) {
                        // The download belongs to another cache file,
                        // so the updater records it there
                        String toFile = intent.getStringExtra("com.example.dj_opus_viral.offline.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty()) {
                            if (fromUrl != null && !fromUrl.isEmpty()) {
                                if (toFile != null && !toFile.isEmpty()) {
                                    Intent updateIntent = new Intent(
                                            "com.example.dj_opus_viral.offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // All of the downloader's extras are copied, including any
                                        // autoplay ones, and the three below are then set
                                        // explicitly.
                                        updateIntent.putExtras(intent.getExtras());
                                    }
                                    updateIntent.putExtra("com.example.dj_opus_viral.offline.extra.AUDIO_CACHE_FILENAME", filename);
                                    updateIntent.putExtra("com.example.dj_opus_viral.offline.extra.KEY", fromUrl);
                                    updateIntent.putExtra("com.example.dj_opus_viral.offline.extra.PATH", toFile);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.example.dj_opus_viral.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl = intent.getStringExtra("com.example.dj_opus_viral.offline.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrentFile || cache.hasItem(fromUrl)) {
                        // Missing extras default to 0.
                        long progress = intent.getLongExtra("com.example.dj_opus_viral.offline.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.example.dj_opus_viral.offline.extra.TOTAL_BYTES", 0);
                        String toFile = intent.getStringExtra("com.example.dj_opus_viral.offline.extra.TO_PATH");
                        // Example: TO_PATH "music/cache/track7.opus" gives "track7.opus". A
                        // backslash is looked for only when no forward slash occurs, and a path
                        // with neither is shown whole.
                        String filePart = toFile == null ? "" : toFile;
                        // Show only the last path segment
                        int slashPos = filePart.lastIndexOf('/');
                        if (slashPos < 0) {
                            slashPos = filePart.lastIndexOf('\\');
                        }
                        if (slashPos >= 0) {
                            filePart = filePart.substring(slashPos + 1);
                        }
                        // The byte counts are narrowed to int for setProgress, so they must fit in
                        // an int to show correctly.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filePart)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Posted under the same id as the foreground notification, so it replaces
                        // that notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.example.dj_opus_viral.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.example.dj_opus_viral.offline.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrentFile || cache.hasItem(fromUrl)) {
                        // A cancelled or failed item stays listed with that status. A task is
                        // released only for the current file or a pending URL, listed or not.
                        cache.setStatus(fromUrl, ItemStatus.CANCELLED);
                    }
                    // Unlike the status update above, releasing depends only on the current file
                    // or the pending set, not on whether the URL is listed.
                    if (isCurrentFile || isPending(fromUrl)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUrl);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        releaseTask();
                    }
                }
            } else if ("com.example.dj_opus_viral.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.example.dj_opus_viral.offline.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    // The status is set before the error broadcast, so the ERROR status change is
                    // sent first.
                    if (isCurrentFile || cache.hasItem(fromUrl)) {
                        cache.setStatus(fromUrl, ItemStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.example.dj_opus_viral.offline.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUrl, errorMessage);
                        } else {
                            broadcastError();
                        }
                    }
                    // Released under the same rule as a cancellation.
                    if (isCurrentFile || isPending(fromUrl)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUrl);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        releaseTask();
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts regarding AudioCacheLoader being done with its job.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.dj_opus_viral.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.dj_opus_viral.offline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge loads come from mergeAndDeleteFile and are recognised by this flag,
                    // not by loadingFile.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.dj_opus_viral.offline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // The current file is not merged into itself; the map loaded for the other
                        // file is looked up in the registry, and nothing happens if none is
                        // registered.
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap loadedMap = findMap(filename);
                            if (loadedMap != null) {
                                if (loadedMap != null) {
                                    loadedMap.deleteListener = deleteListener;
                                    loadedMap.statusListener = broadcastListener;
                                    // Example: the current map for "a" lists u1 and the other file
                                    // lists u2; afterwards the loaded map holds both, becomes the
                                    // current map and is registered under "a".
                                    if (loadedMap != cache && cache != null) {
                                        // Merge active cache (which had priority) with the new map
                                        loadedMap.merge(cache);
                                    }
                                    cache = loadedMap;
                                    registerMap(currentFile, cache);
                                }
                                // The other cache file has been merged, so it is discarded
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask((success) -> { } );
                                    task.execute(path);
                                }
                                // Flagged missing so later mergeAndDeleteFile calls for this name
                                // skip the load, then dropped from the registry.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                // Stamped so the merged map counts as changed and is saved under
                                // currentFile the next time saveIfChanged runs.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if (filename.equals(currentFile)) {
                        // With merge set, the map used while the load ran is merged into the
                        // registered one, so entries recorded meanwhile are kept.
                        selectFile(filename, true);
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        // Stamped and broadcast after selectFile, so listeners reacting to LOADED
                        // find the new map in place.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.example.dj_opus_viral.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.dj_opus_viral.offline.extra.FILENAME");
                // Ignored unless it is for the load in flight.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.example.dj_opus_viral.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.dj_opus_viral.offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.dj_opus_viral.offline.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only flagged and the current map is untouched. For a
                // normal load, the map selectFile installed stays in use and a generic error is
                // sent.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.example.dj_opus_viral.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.dj_opus_viral.offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.dj_opus_viral.offline.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are ignored; only the load in flight reports one.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts regarding AudioCacheSaver being done with its job.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.dj_opus_viral.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.dj_opus_viral.offline.extra.FILENAME");
                // Only the save in flight counts; outcomes for other names are ignored.
                if (filename != null && filename.equals(savingFile)) {
                    // Makes hasUnsavedChanges false until the next status change or merge.
                    lastSaveTime = System.currentTimeMillis();
                    Intent statusIntent = new Intent();
                    statusIntent.setAction("com.example.dj_opus_viral.offline.AudioCache.broadcast.SAVED");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra("com.example.dj_opus_viral.offline.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(statusIntent);
                    // Cleared before a deferred load starts, so a new save of any file can begin
                    // while that load runs.
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.example.dj_opus_viral.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.dj_opus_viral.offline.extra.FILENAME");
                // lastSaveTime is left unchanged on cancel, so the changes still count as unsaved
                // and the next saveIfChanged tries again.
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.example.dj_opus_viral.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.dj_opus_viral.offline.extra.FILENAME");
                // Reported as a generic error with an empty FILE; as with a cancel, lastSaveTime
                // stays put so the changes remain unsaved.
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }
}
