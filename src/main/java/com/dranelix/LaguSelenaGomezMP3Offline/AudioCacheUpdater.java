/*
 * Marks one finished download as saved in a named cache file, on the IntentService worker thread.
 * When the file's map is registered with AudioCacheService, that live map is changed, so its users
 * see the change too. Otherwise a map is loaded or created just for this write and is never
 * registered. The answer copies every request extra, so the receiver gets back the key, the path
 * and the file name.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED marks
 * KEY as downloaded to PATH, pinned, in the map registered for AUDIO_CACHE_FILENAME (else the one
 * saved in that file, else a new one) and saves the map to that file. It answers SAVED or ERROR
 * with every extra it was given, the autoplay ones included.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForeground(this, R.id.audio_cache_update_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!"com.dranelix.LaguSelenaGomezMP3Offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.KEY");
        Intent result = new Intent("com.dranelix.LaguSelenaGomezMP3Offline.AudioCacheUpdater.broadcast.ERROR");
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.load(file) :
                    new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // The path goes first: it creates the item if it is missing, exempt from trimming, and
            // keeps only the file name. Pinning then keeps the entry from being dropped later and
            // makes isItemSaved() true whatever the state.
            map.setItemPath(key, intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.PATH"));
            map.setItemPinned(key, true);
            map.setItemState(key, CacheItem.CacheState.DOWNLOADED);
            // Written to the file even when the map is the registered one, so the file matches the
            // live map.
            map.save(file);
            result.setAction("com.dranelix.LaguSelenaGomezMP3Offline.AudioCacheUpdater.broadcast.SAVED");
        } catch (IOException | RuntimeException e) {
            // Answered as ERROR.
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
