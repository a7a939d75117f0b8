/*
 * Lets the screen hold and cancel any of its track-info tasks through one field. The signature
 * matches AsyncTask.cancel, so AsyncTask subclasses satisfy it without code of their own.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

/**
 * The common type of the tasks that fetch a track's info (AssetTrackInfoTask, RemoteTrackInfoTask,
 * MetadataLoadTask), so the screen can hold and cancel whichever one runs. A cancelled task hands
 * nothing to its callback.
 */
interface AssetsTrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
