package com.dranelix.LaguSelenaGomezMP3Offline;

import android.app.IntentService;
import android.content.Intent;

/** SKELETON: compiles only; its issue writes it. */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
