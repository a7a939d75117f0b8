/*
 * Calls File.delete on each given path in doInBackground and reports one combined result through
 * the listener, from onPostExecute. The listener is fixed at construction and is called once per
 * run.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and tells its listener, on the main thread, whether all went. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface FileDeleteListener {
        void onDeleteResult(boolean deleted);
    }

    private final FileDeleteListener listener;

    FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is tried even after a failure. With no
            // paths at all the result is true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onDeleteResult(deleted);
    }
}
