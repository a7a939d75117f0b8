package com.dranelix.LaguSelenaGomezMP3Offline;

import android.app.IntentService;
import android.content.Intent;

/** SKELETON: compiles only; its issue writes it. */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
