/*
 * Names the phases and outcomes of a PlaylistManager's load, expansion and save, grouped by
 * operation after UNKNOWN.
 */
package com.velvevia.dj_opus_viral.offline;

/**
 * The state of a PlaylistManager's last load, expansion or save.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
