package com.dranelix.LaguSelenaGomezMP3Offline;

/** SKELETON: compiles only; issue 5 writes it. */
class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();
    int online;
    int currentListeners;
    int totalListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    static TrackMetadata empty() { return EMPTY; }
    String getSubtitle() { return ""; }
}
