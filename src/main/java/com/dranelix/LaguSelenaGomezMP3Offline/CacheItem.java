/*
 * A plain mutable record of one cached track, with package-visible fields and no logic. Its
 * defaults (state NONE, an empty file name, not pinned) already stand for a track with no cached
 * copy, which is why empty() needs no arguments.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

/**
 * One entry of an AudioCacheMap: the state of a track's cached copy and the name of its file in
 * the cache directory.
 */
public class CacheItem {
    /** States of a cached track, from queued for download to played. */
    enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    CacheState state = CacheState.NONE;
    /** Name of the cached file inside the cache directory, or "" when none was assigned. */
    String fileName = "";
    /** A pinned item holds a downloaded file and is never dropped to make room. */
    boolean pinned;
    int size;

    /** A new item in state NONE, with no file. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
