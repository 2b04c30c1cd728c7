/*
 * Single-method callback that hands over one TrackInfo when reading finishes.
 */
package com.velvevia.dj_opus_viral.offline;

/**
 * Receives a track's tags, on the main thread, once they are read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
