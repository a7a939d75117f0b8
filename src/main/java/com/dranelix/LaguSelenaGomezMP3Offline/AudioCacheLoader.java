/*
 * Handles each load request on the IntentService worker thread, one at a time. It resolves
 * FILENAME in the app's files dir, parses the file with AudioCacheMap.load(), hands the map to
 * AudioCacheService.registerMap(), and then broadcasts the outcome locally.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map saved in a file of the app's files dir, registers it with AudioCacheService
 * under the file's name, and answers LOADED, FILE_NOT_FOUND or ERROR with the file name and the
 * MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FILENAME");
        File file = getFileStreamPath(filename);
        // Starts as LOADED and is switched only on failure, so a map that was registered always
        // answers LOADED.
        Intent result = new Intent("com.dranelix.LaguSelenaGomezMP3Offline.AudioCacheLoader.broadcast.LOADED");
        if (!file.exists()) {
            result.setAction("com.dranelix.LaguSelenaGomezMP3Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } else {
            try {
                AudioCacheService.registerMap(filename, AudioCacheMap.load(file));
            } catch (IOException | RuntimeException e) {
                // A file cut short or not written by the saver.
                result.setAction("com.dranelix.LaguSelenaGomezMP3Offline.AudioCacheLoader.broadcast.ERROR");
            }
        }
        // Every category of a broadcast must appear in a receiver's filter, so listeners have to
        // list CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FILENAME", filename);
        // Passed back unchanged, or false when absent, so the receiver can act on it without
        // remembering the request.
        result.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
