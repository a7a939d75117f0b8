/*
 * Links the background status-page fetch to the screen. MetadataLoadTask calls onMetadata from
 * onPostExecute, so it runs on the main thread; it records a failed stream in the activity and
 * then opens the dialog.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

/** Hands a live stream's figures from a MetadataLoadTask to the screen's dialog. */
class MetadataCallback {
    private final Audio613038 activity;
    private final AudioItem item;

    MetadataCallback(Audio613038 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * A stream whose status page gave no figures is kept in lastHtml (saved as "LastBad7Html"),
     * so the screen does not fetch its page again and opens the dialog without figures.
     */
    void onMetadata(TrackMetadata metadata) {
        if (metadata == TrackMetadata.empty()) {
            activity.lastHtml = item.uri;
        }
        activity.showTrackInfoDialog(item, metadata);
    }
}
