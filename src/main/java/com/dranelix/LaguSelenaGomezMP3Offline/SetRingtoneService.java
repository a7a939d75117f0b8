package com.dranelix.LaguSelenaGomezMP3Offline;

import android.app.IntentService;
import android.content.Intent;

/** SKELETON: compiles only; its issue writes it. */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
