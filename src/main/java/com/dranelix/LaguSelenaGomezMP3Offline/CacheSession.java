package com.dranelix.LaguSelenaGomezMP3Offline;

/**
 * The screen's hold on the audio cache while it is bound to AudioCacheService. The screen drops it
 * when the service disconnects; nothing else is kept in it.
 */
final class CacheSession {
}
