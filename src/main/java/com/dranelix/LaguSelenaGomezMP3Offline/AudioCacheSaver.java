/*
 * Saves a registered cache map on the IntentService worker thread, one request after another. It
 * looks the map up by FILENAME, writes it with save() over the file of that name, and broadcasts
 * the outcome locally. On Android O and later it puts up its own notification in onCreate(),
 * before any request is handled.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under a file name (AudioCacheService.getMap) to that file in
 * the app's files dir, and answers SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The cache service starts its helpers with startForegroundService, so on Android O and later
     * each must show a notification of its own within seconds, on the cache service's channel.
     */
    static void showForeground(Service service, int id) {
        // Below Android O nothing is shown, and the service runs as an ordinary started service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(id, new NotificationCompat.Builder(service, AudioCacheService.AUDIO_CACHE_NOTIFICATION_CHANNEL_ID)
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance, before the first onHandleIntent().
        showForeground(this, R.id.audio_cache_save_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // Starts as ERROR and becomes SAVED only after save() returns, so an unregistered file
        // name and a failed write both answer ERROR.
        Intent result = new Intent("com.dranelix.LaguSelenaGomezMP3Offline.AudioCacheSaver.broadcast.ERROR");
        if (map != null) {
            try {
                map.save(getFileStreamPath(filename));
                result.setAction("com.dranelix.LaguSelenaGomezMP3Offline.AudioCacheSaver.broadcast.SAVED");
            } catch (IOException e) {
                // Answered as ERROR.
            }
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
