/*
 * Derives the stats address from the stream address, reads the page in the background, parses it
 * with ShoutcastInfo.parse and hands the result to the listener on the UI thread through
 * onPostExecute. Any network or parse failure becomes ShoutcastInfo.empty(), so the listener never
 * gets null.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Fetches the stats page of a live stream's Shoutcast server; a server that gives none yields ShoutcastInfo.empty(). */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
    public interface Listener {
        void onShoutcastInfoLoaded(ShoutcastInfo info);
    }

    private final Listener listener;

    public ShoutcastInfoTask(final Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(final String... uris) {
        final Uri stream = Uri.parse(uris[0]);
        try {
            final URL stats = new URL(stream.buildUpon().encodedPath("/7.html").query(null).fragment(null).build().toString());
            final HttpURLConnection connection = (HttpURLConnection) stats.openConnection();
            // Shoutcast servers answer browsers with the stats page and other clients with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                final ByteArrayOutputStream page = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                int read;
                // Reading stops once 65536 bytes are held; the size is checked after each read, so
                // the page can exceed that by up to one 4096-byte buffer.
                while ((read = in.read(buffer)) != -1 && page.size() < 65536) {
                    page.write(buffer, 0, read);
                }
                return ShoutcastInfo.parse(new String(page.toByteArray(), StandardCharsets.UTF_8));
            } finally {
                // Runs after the stream has closed, on success and on failure alike.
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return ShoutcastInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(final ShoutcastInfo info) {
        listener.onShoutcastInfoLoaded(info);
    }
}
