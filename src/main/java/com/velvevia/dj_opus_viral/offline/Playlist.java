/*
 * Models a playlist and two helpers that fill one. PlaylistFile runs one load or save per instance
 * through PENDING, RUNNING, then FINISHED or FAILED, while CANCELLED can be set from another
 * thread at any point and is never overwritten. PlaylistExpander collects tracks from parallel
 * arrays and builds the playlist unless it was cancelled. Both are meant to be checked from other
 * threads through their volatile flags while the work runs.
 */
package com.velvevia.dj_opus_viral.offline;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A named list of tracks with its play settings. PlaylistFile reads and writes it as one of the
 * app's files, PlaylistExpander builds it from string arrays.
 */
public class Playlist {
    public String id;
    public String name;
    public boolean shuffled;
    public boolean repeating;
    public boolean loadOnStartup;
    public String fileName;
    public final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Loads or saves one playlist file, in a plain text form (java.util.Properties) that holds the
     * time it was written. Setting state to CANCELLED stops a load or a save under way.
     */
    public static class PlaylistFile {
        public enum TaskState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED written from another thread is seen by the running load or
         * save loop; setting this field is how a caller cancels.
         */
        public volatile TaskState state = TaskState.PENDING;
        /** When the file was written, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == TaskState.PENDING;
        }

        public boolean isRunning() {
            return state == TaskState.RUNNING;
        }

        public boolean isCancelled() {
            return state == TaskState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == TaskState.FAILED;
        }

        /** Moves to RUNNING unless cancelled first; returns false when cancelled. */
        private synchronized boolean run() {
            if (state != TaskState.CANCELLED) {
                state = TaskState.RUNNING;
            }
            return state == TaskState.RUNNING;
        }

        /**
         * Leaves CANCELLED in place, so a cancel during the work stays the final state even after
         * the work ends.
         */
        private synchronized void finish(TaskState end) {
            if (state != TaskState.CANCELLED) {
                state = end;
            }
        }

        /**
         * Reads the app's file.
         * @throws java.io.FileNotFoundException when it is missing
         * @throws IOException when it can't be read
         */
        public void load(Context context, String fileName) throws IOException {
            // A cancelled load returns quietly without reading and leaves any earlier playlist in
            // place; save throws instead.
            if (!run()) {
                return;
            }
            Properties properties = new Properties();
            try (InputStream in = context.openFileInput(fileName)) {
                properties.load(in);
                Playlist read = new Playlist();
                // A missing timestamp or tracks key makes the parse throw, and the
                // RuntimeException handler turns that into an IOException; a missing track key
                // just leaves that field null.
                timestamp = Long.parseLong(properties.getProperty("timestamp"));
                read.id = properties.getProperty("id");
                read.name = properties.getProperty("name");
                read.shuffled = Boolean.parseBoolean(properties.getProperty("shuffled"));
                read.repeating = Boolean.parseBoolean(properties.getProperty("repeating"));
                read.loadOnStartup = Boolean.parseBoolean(properties.getProperty("loadOnStartup"));
                read.fileName = properties.getProperty("fileName");
                // The count fixes which keys are read: tracks=2 reads track.0.* and track.1.*, and
                // any higher index in the file is ignored.
                int count = Integer.parseInt(properties.getProperty("tracks"));
                for (int i = 0; i < count && !isCancelled(); i++) {
                    String track = "track." + i + ".";
                    read.tracks.add(new AudioItem(properties.getProperty(track + "file"),
                            properties.getProperty(track + "title"),
                            properties.getProperty(track + "description"),
                            properties.getProperty(track + "trackType")));
                }
                // A load cancelled part-way keeps the earlier playlist, though timestamp already
                // holds the file's time.
                if (!isCancelled()) {
                    playlist = read;
                }
                finish(TaskState.FINISHED);
            } catch (IOException e) {
                finish(TaskState.FAILED);
                throw e;
            } catch (RuntimeException e) {
                finish(TaskState.FAILED);
                throw new IOException("Malformed playlist file " + fileName, e);
            }
        }

        /**
         * @return The playlist read by load, or the one given to be saved
         */
        public Playlist getPlaylist(Context context) {
            // The context is not used; on a no-argument instance this is null until a load
            // succeeds.
            return playlist;
        }

        /**
         * Writes the playlist to the app's file, with the time. A cancel leaves the file as it
         * was and throws InterruptedIOException.
         */
        public void save(Context context, String fileName) throws IOException {
            // Cancelled before starting: nothing is written and the state stays CANCELLED.
            if (!run()) {
                throw new InterruptedIOException("Save cancelled");
            }
            Properties properties = new Properties();
            timestamp = System.currentTimeMillis();
            properties.setProperty("timestamp", Long.toString(timestamp));
            // String.valueOf turns a null field into the text null, which load later reads back as
            // that text rather than as null.
            properties.setProperty("id", String.valueOf(playlist.id));
            properties.setProperty("name", String.valueOf(playlist.name));
            properties.setProperty("shuffled", Boolean.toString(playlist.shuffled));
            properties.setProperty("repeating", Boolean.toString(playlist.repeating));
            properties.setProperty("loadOnStartup", Boolean.toString(playlist.loadOnStartup));
            properties.setProperty("fileName", String.valueOf(playlist.fileName));
            properties.setProperty("tracks", Integer.toString(playlist.tracks.size()));
            for (int i = 0; i < playlist.tracks.size(); i++) {
                AudioItem item = playlist.tracks.get(i);
                String track = "track." + i + ".";
                properties.setProperty(track + "file", String.valueOf(item.file));
                properties.setProperty(track + "title", String.valueOf(item.title));
                properties.setProperty(track + "description", String.valueOf(item.description));
                properties.setProperty(track + "trackType", String.valueOf(item.trackType));
            }
            // Written to a part file that replaces the playlist file only when complete
            String partName = fileName + ".part";
            try (OutputStream out = context.openFileOutput(partName, Context.MODE_PRIVATE)) {
                properties.store(out, null);
            } catch (IOException e) {
                finish(TaskState.FAILED);
                throw e;
            }
            File part = context.getFileStreamPath(partName);
            // A cancel during the write deletes the part file, so the old playlist file stays as
            // it was.
            if (isCancelled()) {
                part.delete();
                throw new InterruptedIOException("Save cancelled");
            }
            // The rename is the only step that touches the real file, so a failure before it never
            // leaves a half-written playlist.
            if (!part.renameTo(context.getFileStreamPath(fileName))) {
                finish(TaskState.FAILED);
                throw new IOException("Unable to write " + fileName);
            }
            finish(TaskState.FINISHED);
        }
    }

    /**
     * Builds a playlist with the given id, name and settings from four string arrays, one track
     * per index.
     */
    public static class PlaylistExpander {
        public boolean shuffled;
        public boolean repeating;
        public boolean loadOnStartup;
        public String fileName;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile so that cancel and the state checks work across threads while setTracks runs.
         */
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Tracks are appended, so a second call adds to the first; a cancel stops the loop between
         * tracks and keeps those already added.
         */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            running = false;
            return this;
        }

        /**
         * Fills gaps in shorter arrays: with three files and one title, tracks 1 and 2 get an
         * empty title.
         */
        private static String at(String[] values, int index) {
            return index < values.length ? values[index] : "";
        }

        /**
         * @return The playlist, or null when the expansion was cancelled
         */
        public Playlist build() {
            // A cancel at any time before build, even after setTracks has finished, yields null.
            if (cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.shuffled = shuffled;
            playlist.repeating = repeating;
            playlist.loadOnStartup = loadOnStartup;
            playlist.fileName = fileName;
            // The tracks are copied into the new playlist's own list, so later setTracks calls
            // don't change it.
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // True only while no track has been added and nothing runs or was cancelled; an
            // expansion of zero files still counts as pending afterwards.
            return !running && !cancelled && tracks.isEmpty();
        }

        public boolean isRunning() {
            return running;
        }
    }
}
