/*
 * Streams an HTTP resource into a local file. The response must have a 2xx code and an allowed
 * MIME type before anything is written. The listener then learns the expected size, and the data
 * is copied in listener-sized chunks, with a progress call after each full chunk and once at the
 * end. If the listener returns true, the copy stops and the file is deleted. The connection is
 * disconnected in every case.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP, reporting progress to a listener that can stop the
 * transfer.
 */
public final class DownloadHelper {
    public interface ProgressListener {
        /** How many bytes to read between two progress reports. */
        int getBufferSize();

        /** Called after each buffer with the bytes read so far; returns true to stop. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private DownloadHelper() {
    }

    /**
     * Fetches fromUri into destFile. A response that is not a success, or whose MIME type is one
     * of unacceptableMimeTypes, throws an IOException. A transfer stopped by the listener leaves
     * no partial file behind.
     */
    public static void download(final String fromUri, final File destFile, final String acceptHeader,
                                final Collection<String> unacceptableMimeTypes, final ProgressListener listener) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            final int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                // Drops parameters such as a charset, so "audio/mpeg; charset=x" is compared as
                // "audio/mpeg".
                mimeType = mimeType.split(";")[0].trim();
                if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type " + mimeType + " for " + fromUri);
                }
            }
            // An unknown length (-1) is reported as 0.
            listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));

            final File parent = destFile.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("Unable to create " + parent);
            }
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(destFile)) {
                final byte[] buffer = new byte[listener.getBufferSize()];
                long progress = 0;
                int filled = 0;
                int read;
                // filled counts the bytes in the buffer not yet written, and progress counts all
                // bytes read. With a 4096-byte buffer, reads of 3000 and 1096 fill it, write it
                // and report 4096; any short remainder is handled after the loop.
                while (!cancelled && (read = in.read(buffer, filled, buffer.length - filled)) != -1) {
                    filled += read;
                    progress += read;
                    if (filled == buffer.length) {
                        out.write(buffer, 0, filled);
                        filled = 0;
                        cancelled = listener.onProgress(progress);
                    }
                }
                // Writes the partial last chunk and sends the final total. The listener can still
                // answer true here, which discards the finished file.
                if (!cancelled) {
                    out.write(buffer, 0, filled);
                    cancelled = listener.onProgress(progress);
                }
            }
            if (cancelled) {
                destFile.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
