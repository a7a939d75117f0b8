package com.dranelix.LaguSelenaGomezMP3Offline;

import android.os.AsyncTask;

/** SKELETON: compiles only; issue 5 writes it. */
class RemoteTrackInfoTask extends AsyncTask<String, Void, TrackMetadata> implements AssetsTrackInfoTask {
    RemoteTrackInfoTask(TrackInfoCallback callback) {
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        return null;
    }
}
