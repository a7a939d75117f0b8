package com.dranelix.LaguSelenaGomezMP3Offline;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

/** SKELETON: compiles only; issue 5 writes it. */
class AssetTrackInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackMetadata> implements AssetsTrackInfoTask {
    AssetTrackInfoTask(TrackInfoCallback callback) {
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        return null;
    }
}
