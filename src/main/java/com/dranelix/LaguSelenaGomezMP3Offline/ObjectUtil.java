/*
 * A null-tolerant equality helper; Playlist.matches compares keys and owners with it.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

final class ObjectUtil {
    private ObjectUtil() {
    }

    /** True when both are null or a.equals(b). */
    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
