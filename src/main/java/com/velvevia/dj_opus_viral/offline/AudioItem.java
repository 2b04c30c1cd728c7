/*
 * Immutable: all four fields are final and set only by the constructor, so one item can be shared
 * by the playlist, the adapter and the lookups.
 */
package com.velvevia.dj_opus_viral.offline;

/**
 * One track of a playlist: what is shown of it, the file it plays from (its remote source,
 * which is also its key in the audio cache) and its track type.
 */
public class AudioItem {
    public final String file;
    public final String title;
    public final String description;
    public final String trackType;

    public AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
