/*
 * A single MediaPlayer is shared by all calls and created on the first play; the repeat flag comes
 * from whichever playlist was loaded or expanded last.
 */
package com.velvevia.dj_opus_viral.offline;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * The player: plays tracks from their local files with Android's MediaPlayer. The
 * PlaylistManagers tell it of the playlists they load and expand, and it keeps their repeat
 * setting for the tracks it plays.
 */
public final class AudioService {
    /**
     * Volatile because the playlist callbacks may set it on a thread other than the one that
     * plays.
     */
    private static volatile boolean repeating;
    static MediaPlayer player;

    private AudioService() {
    }

    /**
     * Told of a playlist loaded fresh from its file.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        // A null playlist leaves the previous setting in place.
        if (playlist != null) {
            repeating = playlist.repeating;
        }
    }

    /**
     * Told of a playlist expanded from the string arrays, which keeps the settings of the one it
     * replaces.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            repeating = playlist.repeating;
        }
    }

    /**
     * Plays a local file, stopping the track that was playing.
     * @throws IOException when the file can't be played
     */
    static void play(String path) throws IOException {
        if (player == null) {
            player = new MediaPlayer();
        } else {
            player.reset();
        }
        player.setDataSource(path);
        // Read at play time, so a later playlist change leaves a track that is already playing as
        // it is.
        player.setLooping(repeating);
        player.prepare();
        player.start();
    }
}
