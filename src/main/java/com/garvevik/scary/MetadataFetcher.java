/*
 * AsyncTask whose doInBackground builds the page URL from the stream URL's protocol, host and
 * port, reads at most about 64 KiB and parses it. It keeps the stream URI and a failure code in
 * fields, which onPostExecute reads only when the result is null. The listener then always gets a
 * non-null metadata object.
 */
package com.garvevik.scary;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the metadata of a live stream from its Shoutcast server's /7.html page, given the
 * stream's URI, and reports it to its listener on the main thread.
 */
public class MetadataFetcher extends AsyncTask<String, Void, ShoutcastMetadata> implements TrackInfoTask {

    /** The page could not be read. */
    public static final int FAILED_TO_READ = -1;
    /** The page was read but holds no metadata. */
    public static final int NOT_METADATA = -3;

    /**
     * Told of the metadata. A failed fetch is told to onLoadFailed, with the stream's URI and the
     * failure code, and then to onMetadataLoaded with the empty metadata.
     */
    public interface TrackListener {
        void onMetadataLoaded(ShoutcastMetadata metadata);

        void onLoadFailed(String streamUri, int statusCode);
    }

    private final TrackListener listener;
    private String streamUri;
    /**
     * This stays FAILED_TO_READ until the page is fully read, then becomes NOT_METADATA, which is
     * reported only if parse gives null.
     */
    private int failure;

    public MetadataFetcher(TrackListener listener) {
        this.listener = listener;
    }

    @Override protected ShoutcastMetadata doInBackground(String... uris) {
        streamUri = uris[0];
        failure = FAILED_TO_READ;
        try {
            URL stream = new URL(streamUri);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // Shoutcast serves the page to browsers only, and the stream itself to anyone else.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Reading stops once the buffer holds 64 KiB or more, so the page can exceed that
                // by less than one 4096-byte chunk.
                for (int n; (n = in.read(buffer)) > 0 && page.size() < 65536; ) {
                    page.write(buffer, 0, n);
                }
            } finally {
                connection.disconnect();
            }
            failure = NOT_METADATA;
            return ShoutcastMetadata.parse(page.toString("UTF-8"));
        } catch (IOException e) {
            // A connection or read failure, or a malformed URI, ends here with failure still
            // FAILED_TO_READ.
            return null;
        }
    }

    @Override protected void onPostExecute(ShoutcastMetadata metadata) {
        if (metadata == null) {
            listener.onLoadFailed(streamUri, failure);
            metadata = ShoutcastMetadata.empty();
        }
        listener.onMetadataLoaded(metadata);
    }
}
