package com.velvevia.dj_opus_viral.offline;

/**
 * The end of a TrackLookup: the local file the track plays from, or null when none was found.
 */
final class TrackResult {
    final String path;

    TrackResult(String path) {
        this.path = path;
    }
}
