/*
 * Names the stages of loading, expanding and saving a playlist, each with its under-way, done,
 * error and cancelled outcomes, plus UNKNOWN, STALE and NOT_FOUND.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

/**
 * Progress of the playlist manager. The name of each constant is what the manager stores in its
 * preferences and sends in its STATUS extra.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
