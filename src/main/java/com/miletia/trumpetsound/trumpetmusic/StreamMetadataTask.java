package com.miletia.trumpetsound.trumpetmusic;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its SHOUTcast status page, http://host:port/7.html on the
 * stream's own host and port, and calls back with what it holds, or with TrackMetadata.empty()
 * when the server cannot be reached or the page does not parse. No call back once cancelled.
 */
public class StreamMetadataTask extends MetadataTask<String, TrackMetadata> {
    private final MetadataCallback callback;

    public StreamMetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        try {
            URL stream = new URL(params[0]);
            int port = stream.getPort() != -1 ? stream.getPort() : stream.getDefaultPort();
            URL statusUrl = new URL("http", stream.getHost(), port, "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            // A SHOUTcast server sends its status pages only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                return TrackMetadata.parse7Html(Streams.readText(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return TrackMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadataResult(metadata);
    }
}
