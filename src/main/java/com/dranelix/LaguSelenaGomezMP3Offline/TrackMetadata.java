/*
 * Holds stream figures or file tags, all zero and "" by default.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

/**
 * What is known about a track beyond its playlist entry: a live stream's figures from its server's
 * status page, or a file's tags (the song and the bitrate). empty() is the one value for "nothing
 * known", and callers compare against it by identity.
 */
class TrackMetadata {
    /**
     * One shared instance; its fields are mutable, so nothing may write into what empty() returns,
     * or every "nothing known" check would see the change.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();
    /** 1 when the stream's source is connected, 0 when the server has no source. */
    int online;
    int currentListeners;
    /** The unique listeners. */
    int totalListeners;
    int peakListeners;
    int maxListeners;
    /** In kbit/s. */
    int bitrate;
    /**
     * Starts as "", so getSubtitle never gives null unless a caller sets it.
     */
    String song = "";

    static TrackMetadata empty() {
        return EMPTY;
    }

    /** The current song, "" when none is known. */
    String getSubtitle() {
        return song;
    }
}
