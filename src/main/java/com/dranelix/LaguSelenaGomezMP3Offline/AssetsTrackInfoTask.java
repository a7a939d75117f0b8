package com.dranelix.LaguSelenaGomezMP3Offline;

/** SKELETON: compiles only; issue 5 writes it. */
interface AssetsTrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
