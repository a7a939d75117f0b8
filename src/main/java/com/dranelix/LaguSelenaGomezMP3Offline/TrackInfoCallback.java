/*
 * Routes a track-info result to the activity's dialog for the item given at construction.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

/** Hands the result of an AssetTrackInfoTask or a RemoteTrackInfoTask to the screen's dialog. */
class TrackInfoCallback {
    private final Audio613038 activity;
    private final AudioItem item;

    TrackInfoCallback(Audio613038 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * The dialog shows stream figures for any metadata but TrackMetadata.empty(). A file's tags
     * carry no stream information (online stays 0), so the dialog then gets empty() and shows the
     * item's own title and description.
     */
    void onTrackInfo(TrackMetadata metadata) {
        activity.showTrackInfoDialog(item, metadata.online != 0 ? metadata : TrackMetadata.empty());
    }
}
