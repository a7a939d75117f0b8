/*
 * Turns a millisecond count into a clock-style duration string with US digits.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Formats milliseconds as m:ss, or h:mm:ss from one hour on. Example: 65000 gives "1:05" and
     * 3725000 gives "1:02:05". Negative times are shown as 0:00.
     */
    static String format(int millis) {
        // Integer division drops the fraction, e.g. 1999 gives 1 second.
        int totalSeconds = Math.max(millis, 0) / 1000;
        int hours = totalSeconds / 3600;
        // Minutes within the hour: 3725 s gives 62 min, and % 60 leaves 2.
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
