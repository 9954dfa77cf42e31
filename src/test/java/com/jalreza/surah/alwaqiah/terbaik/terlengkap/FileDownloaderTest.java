/*
 * Exercises the FileDownloader service by starting it through Robolectric with request intents
 * that point at a LocalServer, then checks the local broadcasts a BroadcastRecorder catches and
 * the bytes written to a cache file. setUp serves one audio body, one page of a type the request
 * refuses, and one missing path; tearDown stops the server and unregisters the recorder. request
 * builds every intent the same way and start creates the service and sends its first command. The
 * cancel test keeps one ServiceController, so its later commands reach the same running service.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * The body served as audio. At 19 bytes, it is also the count the last progress broadcast must
     * report as both done and total.
     */
    private static final byte[] TONE = "pretend audio bytes".getBytes(StandardCharsets.UTF_8);
    private LocalServer server;
    private BroadcastRecorder recorder;
    private File target;

    @Before
    public void setUp() throws Exception {
        // Each path is registered once. The page path sends a type that every request lists as
        // unacceptable, and the missing path answers 404.
        server = new LocalServer().serve("/tone.mp3", 200, "audio/mpeg", TONE)
                .serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes(StandardCharsets.UTF_8))
                .serve("/missing.mp3", 404, "text/plain", "gone".getBytes(StandardCharsets.UTF_8));
        // Registered before any service starts, so the very first DOWNLOADING broadcast is the one
        // stored at received.get(0).
        recorder = new BroadcastRecorder(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_ERROR);
        // Named like the last segment of the served path, so the folder case can expect this same
        // absolute path.
        target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tone.mp3");
    }

    @After
    public void tearDown() {
        server.close();
        recorder.close();
    }

    private Intent request(final String path, final long timestamp) {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, server.url(path));
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, target.getPath());
        intent.putExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Collections.singletonList("text/html")));
        // Compared with a cancel request's timestamp in the cancel test; the other tests pass 0.
        intent.putExtra(FileDownloader.EXTRA_TIMESTAMP, timestamp);
        // Not one of FileDownloader's named extras; the DOWNLOADED broadcast is expected to carry
        // it back unchanged.
        intent.putExtra("caller", "test");
        return intent;
    }

    private static ServiceController<FileDownloader> start(final Intent intent) {
        // Start id 1. The cancel test sends later commands to the same controller with ids 2 to 5.
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void downloadsToThePathWithItsBroadcasts() throws Exception {
        start(request("/tone.mp3", 0));

        final Intent downloaded = recorder.await(FileDownloader.BROADCAST_DOWNLOADED);
        assertEquals(target.getAbsolutePath(), downloaded.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals(server.url("/tone.mp3"), downloaded.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertEquals("test", downloaded.getStringExtra("caller"));
        final Intent progress = recorder.last(FileDownloader.BROADCAST_PROGRESS);
        // Both counts equal TONE.length, 19: the server declares that fixed length and the whole
        // body arrived.
        assertEquals(TONE.length, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, -1));
        assertEquals(TONE.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, -1));
        assertEquals(FileDownloader.BROADCAST_DOWNLOADING, recorder.received.get(0).getAction());
        assertArrayEquals(TONE, Files.readAllBytes(target.toPath()));

        // A folder as the destination takes the file name from the address.
        target.delete();
        // Cleared so the await below cannot return the first download's DOWNLOADED broadcast.
        recorder.received.clear();
        // putExtra replaces the target with its parent folder. The expected path is that folder
        // plus tone.mp3 taken from the address.
        start(request("/tone.mp3", 0).putExtra(FileDownloader.EXTRA_TO_PATH, target.getParent()));
        assertEquals(target.getAbsolutePath(), recorder.await(FileDownloader.BROADCAST_DOWNLOADED).getStringExtra(FileDownloader.EXTRA_TO_PATH));
    }

    @Test
    public void refusedMimeTypeAndMissingFileGiveErrors() {
        start(request("/page.mp3", 0));
        final Intent refused = recorder.await(FileDownloader.BROADCAST_ERROR);
        // The served type carries a charset parameter, yet the refusal still names text/html.
        assertTrue(refused.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));

        recorder.received.clear();
        start(request("/missing.mp3", 0));
        assertTrue(recorder.await(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));
        // The 404 ends the request: nothing reports it as downloaded after the list was cleared.
        assertNull(recorder.last(FileDownloader.BROADCAST_DOWNLOADED));
    }

    @Test
    public void existingFileIsKeptWithoutOverwrite() throws Exception {
        // With overwrite off, an existing file is reported as downloaded without any DOWNLOADING
        // broadcast, and its content stays old.
        Files.write(target.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        final Intent intent = request("/tone.mp3", 0);
        intent.putExtra(FileDownloader.EXTRA_OVERWRITE, false);
        start(intent);

        assertEquals(target.getAbsolutePath(), recorder.await(FileDownloader.BROADCAST_DOWNLOADED).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertNull(recorder.last(FileDownloader.BROADCAST_DOWNLOADING));
        assertEquals("old", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void cancelHonoursUriAndTimestamp() throws Exception {
        final CountDownLatch first = new CountDownLatch(1);
        // The server sends four bytes and then holds the rest until first counts down, so the
        // download is still in progress when the cancel arrives.
        server.serveSlowly("/slow.mp3", TONE, first);
        final ServiceController<FileDownloader> controller = start(request("/slow.mp3", 1000));
        recorder.await(FileDownloader.BROADCAST_DOWNLOADING);
        final Intent older = new Intent(FileDownloader.ACTION_CANCEL);
        older.putExtra(FileDownloader.EXTRA_FROM_URI, server.url("/slow.mp3"));
        // Same address, but a timestamp older than the request's 1000. No CANCELLED is expected
        // right after this command.
        older.putExtra(FileDownloader.EXTRA_TIMESTAMP, 999L);
        controller.withIntent(older).startCommand(0, 2);
        assertNull(recorder.last(FileDownloader.BROADCAST_CANCELLED));
        // Releasing the held bytes lets the first download finish normally.
        first.countDown();
        recorder.await(FileDownloader.BROADCAST_DOWNLOADED);

        // The ignored cancel request, queued behind the download, is no failed download.
        recorder.received.clear();
        // A new download on the same controller must end without ERROR, showing that the ignored
        // cancel request leaves no failed download behind.
        controller.withIntent(request("/tone.mp3", 0)).startCommand(0, 3);
        recorder.await(FileDownloader.BROADCAST_DOWNLOADED);
        assertNull(recorder.last(FileDownloader.BROADCAST_ERROR));

        final CountDownLatch second = new CountDownLatch(1);
        server.serveSlowly("/slow2.mp3", TONE, second);
        recorder.received.clear();
        // Deleted so that the final assertFalse shows the cancelled download left no file.
        target.delete();
        controller.withIntent(request("/slow2.mp3", 1000)).startCommand(0, 4);
        recorder.await(FileDownloader.BROADCAST_DOWNLOADING);
        final Intent any = new Intent(FileDownloader.ACTION_CANCEL);
        // No address this time, with the same older timestamp. The test expects the running slow2
        // download to be cancelled and named in the broadcast.
        any.putExtra(FileDownloader.EXTRA_TIMESTAMP, 999L);
        controller.withIntent(any).startCommand(0, 5);
        assertEquals(server.url("/slow2.mp3"), recorder.await(FileDownloader.BROADCAST_CANCELLED).getStringExtra(FileDownloader.EXTRA_FROM_URI));
        recorder.received.clear();
        // After the list is cleared, releasing the held bytes must bring a further CANCELLED
        // broadcast and no DOWNLOADED one.
        second.countDown();

        recorder.await(FileDownloader.BROADCAST_CANCELLED);
        assertNull(recorder.last(FileDownloader.BROADCAST_DOWNLOADED));
        assertFalse(target.exists());
    }
}
