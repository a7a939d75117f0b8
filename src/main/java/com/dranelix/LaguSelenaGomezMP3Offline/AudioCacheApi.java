package com.dranelix.LaguSelenaGomezMP3Offline;

/** SKELETON: compiles only; issue 4 writes it. */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.CacheState status);
    }
}
