/*
 * Fetches and parses a live stream's status page off the main thread. doInBackground builds the
 * page URL from the stream uri, reads the first line and passes it to parse; onPostExecute then
 * hands the result to the MetadataCallback on the main thread. Every failure, from a bad HTTP
 * status to a field that is not a number, ends as TrackMetadata.empty() and never as an exception.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

import android.os.AsyncTask;
import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's figures from the one-line status page "7.html" at the root of its server.
 * An unreachable server or a malformed page gives TrackMetadata.empty().
 */
class MetadataLoadTask extends AsyncTask<String, Void, TrackMetadata> implements AssetsTrackInfoTask {
    private final MetadataCallback callback;

    MetadataLoadTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        try {
            HttpURLConnection connection = (HttpURLConnection)new URL(new URL(uris[0]), "/7.html").openConnection();
            // The server sends the stream itself to a player; a browser's name gets the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Connecting and reading each give up after 15 seconds, which ends in the IOException
            // branch.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return TrackMetadata.empty();
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                // Only the first line is parsed, and an empty body gives empty().
                String page = reader.readLine();
                return page != null ? parse(page) : TrackMetadata.empty();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return TrackMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadata(metadata);
    }

    /**
     * The page's text is "current listeners,stream status,peak listeners,max listeners,unique
     * listeners,bitrate,song title" inside html and body tags; the song title may hold commas.
     */
    static TrackMetadata parse(String page) {
        // Html.fromHtml strips the tags. The limit of 7 keeps later commas inside the title:
        // "3,1,9,50,40,128,A, B" gives the song "A, B".
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return TrackMetadata.empty();
        }
        try {
            TrackMetadata metadata = new TrackMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            // The second field, stream status, must also be an integer; any field that fails to
            // parse gives empty().
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.totalListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.song = fields[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            return TrackMetadata.empty();
        }
    }
}
