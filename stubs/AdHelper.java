/*
 * Stand-in for the ad service's helper: the ad network is not part of this project, so no ad is
 * requested or shown. attach() leaves the ad container empty and refresh() does nothing.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {
    private AdHelper() {
    }

    /** Would place an ad in container; the stand-in shows none. */
    static void attach(Activity activity, LinearLayout container) {
    }

    /** Would load fresh ads; the stand-in has none to load. */
    static void refresh() {
    }
}
