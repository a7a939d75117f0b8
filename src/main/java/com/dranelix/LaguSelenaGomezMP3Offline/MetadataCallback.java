package com.dranelix.LaguSelenaGomezMP3Offline;

/** SKELETON: compiles only; issue 5 writes it. */
class MetadataCallback {
    MetadataCallback(Audio613038 activity, AudioItem item) {
    }
}
