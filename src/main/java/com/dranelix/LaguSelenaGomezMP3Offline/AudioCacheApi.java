/*
 * Defines the callback through which the audio cache reports each state change of an item to its
 * clients.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

/** The audio cache as its clients see it. */
public interface AudioCacheApi {
    /** Told of each change of a cached item's state; filename is the item's track uri. */
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.CacheState status);
    }
}
