/*
 * Runs MediaMetadataRetriever on a background thread against the first given address and hands the
 * resulting tags to the callback on the main thread.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/** Reads an http track's tags from its address. A track that cannot be read gives TrackMetadata.empty(). */
class RemoteTrackInfoTask extends AsyncTask<String, Void, TrackMetadata> implements AssetsTrackInfoTask {
    private final TrackInfoCallback callback;

    RemoteTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only uris[0] is read, and it is read with an empty header map; a failing
            // setDataSource throws a RuntimeException, which gives empty().
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return AssetTrackInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            // The release runs in finally, so it happens on both the success path and the failure
            // path, after the return value has been computed.
            AssetTrackInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onTrackInfo(metadata);
    }
}
