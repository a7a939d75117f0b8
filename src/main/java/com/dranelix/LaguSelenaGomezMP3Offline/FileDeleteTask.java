package com.dranelix.LaguSelenaGomezMP3Offline;

import android.os.AsyncTask;

/** SKELETON: compiles only; issue 4 writes it. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface FileDeleteListener {
        void onDeleteResult(boolean deleted);
    }

    FileDeleteTask(FileDeleteListener listener) {
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return false;
    }
}
