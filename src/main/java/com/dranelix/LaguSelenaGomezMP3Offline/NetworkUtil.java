package com.dranelix.LaguSelenaGomezMP3Offline;

/** SKELETON: compiles only; issue 4 writes it. */
final class NetworkUtil {
    static boolean isConnected() { return false; }
    static boolean isWifiConnected() { return false; }
}
