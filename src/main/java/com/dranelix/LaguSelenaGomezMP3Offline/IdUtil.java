/*
 * Counts up from one in a shared atomic counter, so the first next() returns 1 and concurrent
 * callers never receive the same value.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out ids that are unique within the process, for PendingIntent request codes. */
final class IdUtil {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdUtil() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
