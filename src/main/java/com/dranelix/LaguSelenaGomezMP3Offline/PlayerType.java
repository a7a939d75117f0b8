/*
 * Maps stored integers to kinds of playback. Playlist parses them from resource arrays and writes
 * ordinal() to saved playlists, so reordering the constants changes what stored values mean.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

/**
 * How a track is played. The ordinal is what the PLAYER_TYPE extras and the track type arrays
 * hold: 0 for a file or stream that has a length, 1 for a live stream.
 */
public enum PlayerType {
    STREAM,
    LIVE;

    boolean isLive() {
        return this == LIVE;
    }

    /** Unknown values fall back to STREAM. */
    static PlayerType fromInt(int value) {
        return value == LIVE.ordinal() ? LIVE : STREAM;
    }
}
