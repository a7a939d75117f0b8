/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * folder and sound type from the extras, and opens the source with open(). It hands that stream to
 * copy(), which closes only the output, and the caller closes the input. A broadcast is sent on
 * every path, including failures.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it (an asset from the
 * playlist's folder, a cached copy, or its http address) into the public folder for that kind of
 * sound, registers the copy in the media store as that kind, makes it the default, and broadcasts
 * RINGTONE_SET, or ERROR when any step fails. From Android 10 on, the store writes the public
 * folders, so the copy goes through it; before, the file is written and then registered.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.dranelix.LaguSelenaGomezMP3Offline.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.SetRingtoneService.AUDIO_FOLDER");
        // A missing type extra means a ringtone.
        int type = intent.getIntExtra("com.dranelix.LaguSelenaGomezMP3Offline.SetRingtoneService.RINGTONE_TYPE",
            RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and changes only after the default sound is set, so an exception at any
        // step, including a null item, leaves ERROR.
        String action = "com.dranelix.LaguSelenaGomezMP3Offline.SetRingtoneService.ERROR";
        try {
            // Any type other than ringtone or notification goes to the alarms folder.
            String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES :
                type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                Environment.DIRECTORY_ALARMS;
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri soundUri;
            // The source is opened before the version branch, so the finally below closes it on
            // either path, even when copy fails.
            InputStream in = open(item, folder);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The store makes the file in the public folder and takes the track through its uri.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    // The store entry is created first, and the track is then written into the
                    // file the store made for it.
                    soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (soundUri != null) {
                        copy(in, getContentResolver().openOutputStream(soundUri));
                    }
                } else {
                    File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                    file.getParentFile().mkdirs();
                    copy(in, new FileOutputStream(file));
                    // Before Q, DATA points the new store row at the file already written, which
                    // is why the insert comes after the copy.
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                }
            } finally {
                in.close();
            }
            // A null insert result on either path becomes an IOException and therefore an ERROR
            // broadcast.
            if (soundUri == null) {
                throw new IOException("The media store did not take " + name);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            action = "com.dranelix.LaguSelenaGomezMP3Offline.SetRingtoneService.RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            // The media store throws IllegalArgumentException for a name that gives no MIME type.
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        // A local broadcast reaches only receivers whose filter lists every category of the
        // intent, so a receiver's filter must add CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The asset from the folder, else the cached copy, else the http address. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Folder "Audio613038" with uri "a.mp3" opens "Audio613038/a.mp3"; a null or empty
            // folder opens the uri alone.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // No map is registered under that name until the cache service has loaded it, so null
        // falls through to the network.
        AudioCacheMap map = AudioCacheService.getMap("audio_cache.dat");
        if (map != null && map.isItemSaved(item.uri)) {
            return new FileInputStream(map.getItemPath(item.uri));
        }
        HttpURLConnection connection = (HttpURLConnection)new URL(item.uri).openConnection();
        // Any status other than 200 is an IOException, which ends in the ERROR broadcast.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read gives -1 at end of stream, which ends the loop; the buffer is never empty, so 0
            // does not occur.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
