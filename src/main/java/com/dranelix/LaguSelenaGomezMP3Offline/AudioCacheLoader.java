package com.dranelix.LaguSelenaGomezMP3Offline;

import android.app.IntentService;
import android.content.Intent;

/** SKELETON: compiles only; its issue writes it. */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
