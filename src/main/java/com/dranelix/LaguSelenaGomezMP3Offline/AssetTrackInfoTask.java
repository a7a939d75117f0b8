/*
 * Reads one track's tags off the main thread. doInBackground() points a MediaMetadataRetriever at
 * the asset's byte range, readTags() pulls the title and bitrate, and onPostExecute() hands the
 * result to the callback on the main thread. The retriever and the descriptor are released on
 * every path.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads an asset track's tags through the AssetFileDescriptor the screen opened, and closes it.
 * A track whose tags cannot be read gives TrackMetadata.empty().
 */
class AssetTrackInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackMetadata> implements AssetsTrackInfoTask {
    private final TrackInfoCallback callback;

    AssetTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read. The offset and length pick the asset's bytes out
            // of the packed file that the descriptor opens.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            release(retriever);
            try {
                files[0].close();
            } catch (IOException e) {
                // Nothing more is read from it.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // Runs on the main thread, and AsyncTask skips it for a cancelled task.
        callback.onTrackInfo(metadata);
    }

    /** The song title and the bitrate in kbit/s. */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.song = title != null ? title : "";
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        // The tag is in bit/s and integer division truncates, so "128000" gives 128 and "127999"
        // gives 127. A missing tag gives 0.
        metadata.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
        return metadata;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Released as far as it can be.
        }
    }
}
