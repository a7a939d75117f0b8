/*
 * Runs download requests one after another on the IntentService worker. onHandleIntent checks the
 * target, opens the connection and screens the status and content type; copy then streams the body
 * and watches cancelTimes, which onStartCommand fills from CANCEL intents on the main thread.
 * Every outcome goes out through broadcast, which copies the request's extras so receivers can
 * tell which request it was. Each handled request ends with one of DOWNLOADED, CANCELLED or ERROR,
 * and DOWNLOADING and PROGRESS come only once the response is accepted.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one download at a time on the IntentService worker
 * thread, and broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with
 * every extra of the request (AUTOPLAY, AUTOPLAY_INTENT and AUDIO_CACHE_FILENAME among them). The
 * body goes to a ".part" file that is renamed to TO_PATH only when complete. CANCEL is acted on
 * in onStartCommand.
 */
public class FileDownloader extends IntentService {
    /**
     * Cancel times by uri. A download of that uri stops when its request's TIMESTAMP is not later
     * than the cancel's, so a cancel never stops a download requested after it.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches
        // the download the worker is running instead of waiting behind it.
        if (intent != null && "com.dranelix.LaguSelenaGomezMP3Offline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // The map is written here on the main thread and read by copy on the worker, hence
            // ConcurrentHashMap. A CANCEL without TIMESTAMP takes the current time, so it stops
            // every earlier request for that uri; a newer cancel replaces the stored time.
            cancelTimes.put(intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FROM_URI"),
                intent.getLongExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        // The CANCEL intent is still passed on to the queue, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL already took effect in onStartCommand, so its queued copy is dropped here.
        if (intent == null || "com.dranelix.LaguSelenaGomezMP3Offline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        File target = new File(intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.TO_PATH"));
        // OVERWRITE defaults to false, so an existing file is kept unless the request asks for a
        // fresh one.
        if (target.exists() && !intent.getBooleanExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.OVERWRITE", false)) {
            // The file is there and may not be replaced, so it counts as downloaded.
            broadcast("com.dranelix.LaguSelenaGomezMP3Offline.FileDownloader.broadcast.DOWNLOADED", intent);
            return;
        }
        // The body lands beside the target, e.g. "/x/a.mp3.part", so TO_PATH never holds a partial
        // file.
        File part = new File(target.getPath() + ".part");
        String error = null;
        boolean cancelled = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // The status is checked first and the type second, both before any byte of the body is
            // read.
            int status = connection.getResponseCode();
            // Only the media type counts: "Audio/MPEG; charset=x" becomes "audio/mpeg", and a
            // missing header gives "".
            String type = connection.getContentType() != null ?
                connection.getContentType().split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> refused = intent.getStringArrayListExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.UNACCEPTABLE_MIME_TYPES");
            if (status != HttpURLConnection.HTTP_OK) {
                error = getString(R.string.download_failed_status, status);
            } else if (refused != null && refused.contains(type)) {
                error = getString(R.string.download_refused_type, type);
            } else {
                cancelled = copy(connection, part, intent);
                // A cancelled copy skips the rename; a rename that fails is reported as an error.
                if (!cancelled && !part.renameTo(target)) {
                    error = getString(R.string.download_failed_write, target.getPath());
                }
            }
        } catch (IOException e) {
            // Any IOException, from a malformed URL to a broken read, becomes the message through
            // its toString.
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // After a successful rename the part file no longer exists, so this only clears what a
            // failed or cancelled copy left.
            part.delete();
        }
        // An error outranks a cancel. ERROR_MESSAGE is put on the request itself so that broadcast
        // copies it.
        if (error != null) {
            intent.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.ERROR_MESSAGE", error);
            broadcast("com.dranelix.LaguSelenaGomezMP3Offline.FileDownloader.broadcast.ERROR", intent);
        } else if (cancelled) {
            broadcast("com.dranelix.LaguSelenaGomezMP3Offline.FileDownloader.broadcast.CANCELLED", intent);
        } else {
            broadcast("com.dranelix.LaguSelenaGomezMP3Offline.FileDownloader.broadcast.DOWNLOADED", intent);
        }
    }

    /**
     * Reads the body into the part file, broadcasting PROGRESS at most twice a second. Returns true
     * when a CANCEL stopped it.
     */
    private boolean copy(HttpURLConnection connection, File part, Intent intent) throws IOException {
        String fromUri = intent.getStringExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.FROM_URI");
        // A request without TIMESTAMP counts as time 0, so any stored cancel for its uri stops it.
        long requestTime = intent.getLongExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.TIMESTAMP", 0);
        broadcast("com.dranelix.LaguSelenaGomezMP3Offline.FileDownloader.broadcast.DOWNLOADING", intent);
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(part);
        try {
            byte[] buffer = new byte[8192];
            long progressBytes = 0;
            long reportTime = 0;
            for (int count; (count = in.read(buffer)) >= 0; ) {
                // This is checked after each read and before that chunk is written. A cancel
                // stored at 1500 stops a request stamped 1000 but not one stamped 2000.
                Long cancelTime = cancelTimes.get(fromUri);
                if (cancelTime != null && cancelTime >= requestTime) {
                    return true;
                }
                out.write(buffer, 0, count);
                progressBytes += count;
                // reportTime starts at 0, so the first chunk is always reported; later reports
                // wait until 500 ms have passed.
                if (System.currentTimeMillis() - reportTime >= 500) {
                    reportTime = System.currentTimeMillis();
                    // A copy, so the PROGRESS extras do not stick to the request and reach the
                    // final broadcast.
                    Intent progress = new Intent(intent);
                    progress.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.PROGRESS_BYTES", progressBytes);
                    // getContentLength gives -1 when the server sends no length.
                    progress.putExtra("com.dranelix.LaguSelenaGomezMP3Offline.extra.TOTAL_BYTES",
                        (long)connection.getContentLength());
                    broadcast("com.dranelix.LaguSelenaGomezMP3Offline.FileDownloader.broadcast.PROGRESS", progress);
                }
            }
            return false;
        } finally {
            out.close();
            in.close();
        }
    }

    /** Sends a local broadcast with the action and every extra of the request. */
    private void broadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        // Only receivers registered with LocalBroadcastManager in this process get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
