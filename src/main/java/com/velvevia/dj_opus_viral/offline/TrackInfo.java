/*
 * Immutable holder for a track's artist, album and genre, set once at construction.
 */
package com.velvevia.dj_opus_viral.offline;

/**
 * The tags read from a track's file.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
