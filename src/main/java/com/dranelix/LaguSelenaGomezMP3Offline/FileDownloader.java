package com.dranelix.LaguSelenaGomezMP3Offline;

import android.app.IntentService;
import android.content.Intent;

/** SKELETON: compiles only; its issue writes it. */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
