package com.teldatix.remixs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast figures of a live stream, executed with the stream's URL: fetches the
 * status page /7.html of the stream's server and parses it into a StreamInfo.
 */
public class RemoteTrackLoader extends TrackInfoTask<String, StreamInfo> {

    private static final int TIMEOUT_MS = 10000;

    private final TrackInfoCallback callback;

    public RemoteTrackLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(params[0]);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast servers answer the status page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return StreamInfo.parse(out.toString("UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // The server is down or the page could not be read.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void deliver(StreamInfo result) {
        callback.onInfoComplete(result);
    }
}
