/*
 * Exercises AudioCacheService under Robolectric against a LocalServer that serves a short tone, a
 * 404 and, on demand, a slow track. Each test starts the service through a ServiceRunner, takes
 * the service object from its binder, sends action intents and waits on a BroadcastRecorder for
 * the broadcasts that report each step. The recorder's eachStep is the runner, which the merge
 * test also calls directly while waiting for a file to go. tearDown registers null under each
 * cache file name the tests use, so no map carries over to the next test.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Actions and extras are built from these prefixes, so they must match the strings the service
     * uses.
     */
    private static final String P = "com.jalreza.surah.alwaqiah.terbaik.terlengkap.";
    private static final String CACHE = P + "AudioCache.";
    /**
     * Downloaded files are compared against these bytes exactly.
     */
    private static final byte[] TONE = "a short placeholder tone".getBytes(StandardCharsets.UTF_8);
    private Application app;
    private LocalServer server;
    private ServiceRunner system;
    private BroadcastRecorder recorder;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // /missing.mp3 answers 404 with an empty body, for the error test.
        server = new LocalServer().serve("/track.mp3", 200, "audio/mpeg", TONE)
                .serve("/missing.mp3", 404, "text/plain", new byte[0]);
        system = new ServiceRunner();
        // Lists every action any test waits on, including the FileDownloader cancel broadcast.
        recorder = new BroadcastRecorder(CACHE + "broadcast.STATUS_CHANGE", CACHE + "broadcast.DOWNLOADING",
                CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED",
                CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED", CACHE + "broadcast.ERROR", FileDownloader.BROADCAST_CANCELLED);
        recorder.eachStep = system;
        system.start(new Intent(CACHE + "action.START", null, app, AudioCacheService.class));
        // Reads the running service through its binder, so tests can call its methods and read its
        // cache directly.
        service = (AudioCacheService) ((ServiceBinder<?>) system.service(AudioCacheService.class).onBind(new Intent())).serviceRef.get();
    }

    @After
    public void tearDown() {
        server.close();
        recorder.close();
        system.destroyAll();
        for (String name : new String[] {"current.dat", "other.dat", "Audio425823_cache.dat"}) {
            AudioCacheService.registerCacheMap(name, null);
        }
    }

    private Intent request(final String action, final String url) {
        // Every request names its track by the FROM_URI extra.
        return new Intent(CACHE + "action." + action, null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", url);
    }

    /**
     * Collects, in arrival order, the STATUS values of status-change broadcasts whose FILE extra
     * equals key, e.g. a url's QUEUED, DOWNLOADING and DOWNLOADED.
     */
    private List<String> statuses(final String key) {
        final List<String> statuses = new ArrayList<>();
        for (Intent intent : recorder.received) {
            if (intent.getAction().endsWith("STATUS_CHANGE") && key.equals(intent.getStringExtra(P + "extra.FILE"))) {
                statuses.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return statuses;
    }

    /**
     * Returns the full server address, which is also the cache key the assertions use.
     */
    private String download(final String path) {
        final String url = server.url(path);
        system.start(request("DOWNLOAD", url));
        return url;
    }

    @Test
    public void downloadWithAutoplayCachesTheTrackAndSavesTheCache() throws Exception {
        // Selects current.dat as the cache file, which the SAVED check below expects to be written
        // after the download.
        service.selectCache("current.dat", false);
        final String url = server.url("/track.mp3");
        // The test later finds test.AUTOPLAY among the app's sent broadcasts, showing that the
        // service fired this intent.
        final PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        system.start(request("DOWNLOAD", url).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));

        final Intent downloaded = recorder.await(CACHE + "broadcast.DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(P + "extra.FROM_URI"));
        assertNotNull(recorder.last(CACHE + "broadcast.DOWNLOADING"));
        // containsAll ignores order and any extra statuses.
        assertTrue(statuses(url).containsAll(java.util.Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED")));
        assertArrayEquals(TONE, Files.readAllBytes(new File(service.getItemPath(url)).toPath()));
        assertTrue(service.hasCachedFile(url));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));

        assertEquals("current.dat", recorder.await(CACHE + "broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        // A fresh map read from the saved file shows the entry reached disk, not only memory.
        final AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.readJson(CacheFileService.read(app.getFileStreamPath("current.dat")));
        assertTrue(saved.hasCachedFile(url));
    }

    @Test
    public void cachedTrackIsNotFetchedAgainAndCanBeDeleted() {
        final String url = download("/track.mp3");
        recorder.await(CACHE + "broadcast.DOWNLOADED");
        final File file = new File(service.getItemPath(url));

        // A second request for a cached url must not fetch again; the service answers
        // ALREADY_IN_CACHE with the same file path.
        download("/track.mp3");
        assertEquals(file.getPath(), recorder.await(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(url).status);

        // Deleting a local file needs no network.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        system.start(request("DELETE", url));
        assertEquals(url, recorder.await(CACHE + "broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.hasCachedFile(url));
    }

    @Test
    public void failedAndCancelledDownloadsSetTheirStatus() throws Exception {
        final String missing = download("/missing.mp3");
        final Intent error = recorder.await(CACHE + "broadcast.ERROR");
        // The error message must carry the HTTP status code.
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertEquals(missing, error.getStringExtra(P + "extra.FILE"));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(missing).status);

        // The slow response is held until release is counted down, so the cancel arrives while the
        // download is still running.
        final CountDownLatch release = new CountDownLatch(1);
        server.serveSlowly("/slow.mp3", TONE, release);
        // Clearing earlier broadcasts keeps await from matching ones left by the failed download.
        recorder.received.clear();
        final String slow = download("/slow.mp3");
        recorder.await(CACHE + "broadcast.DOWNLOADING");
        // Cancellation goes to FileDownloader directly, keyed by the same source url.
        system.start(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, slow));
        // Releasing only after the cancel lets the blocked response end.
        release.countDown();
        recorder.await(FileDownloader.BROADCAST_CANCELLED);
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(slow).status);
        assertFalse(service.hasCachedFile(slow));
    }

    @Test
    public void savedCacheLoadsBack() {
        service.selectCache("current.dat", false);
        service.setItemPinned("http://example.com/a.mp3", true);
        // No file is downloaded here; the entry exists only through these calls, so the reload is
        // checked by its stored path and cached state.
        service.cache.setPath("http://example.com/a.mp3", "/music/a.mp3");
        system.start(new Intent(CACHE + "action.SAVE_CACHE", null, app, AudioCacheService.class));
        assertEquals("current.dat", recorder.await(CACHE + "broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

        // Dropping the registered map and replacing service.cache forces LOAD_CACHE to read
        // current.dat from disk instead of reusing the map in memory.
        AudioCacheService.registerCacheMap("current.dat", null);
        service.cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        system.start(new Intent(CACHE + "action.LOAD_CACHE", null, app, AudioCacheService.class).putExtra(P + "extra.FILENAME", "current.dat"));
        assertEquals("current.dat", recorder.await(CACHE + "broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertEquals("/music/a.mp3", service.getItemPath("http://example.com/a.mp3"));
        assertTrue(service.hasCachedFile("http://example.com/a.mp3"));
    }

    @Test
    public void mergeLoadTakesInTheOtherFileAndDeletesIt() throws Exception {
        service.selectCache("current.dat", false);
        service.setItemStatus("http://example.com/current.mp3", CacheItem.CacheStatus.READY);
        final File other = app.getFileStreamPath("Audio425823_cache.dat");
        try (OutputStream out = new FileOutputStream(other)) {
            // One item in the saved JSON form: key, path, pinned, status and progress.
            out.write(("[{\"key\":\"http://example.com/old.mp3\",\"path\":\"/music/old.mp3\",\"pinned\":true,"
                    + "\"status\":\"DOWNLOADED\",\"progress\":0}]").getBytes(StandardCharsets.UTF_8));
        }
        // With MERGE_AND_DELETE the loader must add the other file's items to the current cache,
        // keep the current items and then delete the file.
        system.start(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "Audio425823_cache.dat")
                .putExtra(P + "extra.MERGE_AND_DELETE", true));

        assertEquals("Audio425823_cache.dat", recorder.await(CACHE + "broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.hasCachedFile("http://example.com/old.mp3"));
        assertTrue(service.containsItem("http://example.com/current.mp3"));
        assertTrue(AudioCacheService.isNotFound(app, "Audio425823_cache.dat"));
        // The merged map stays registered under current.dat, not under the merged file's name.
        assertEquals(service.cache, AudioCacheService.getCacheMap("current.dat"));
        // The file goes away later, so the loop runs pending work, idles the main looper and
        // sleeps 10 ms, at most 100 times, before the final check.
        for (int i = 0; i < 100 && other.exists(); i++) {
            recorder.eachStep.run();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(other.exists());
    }

    @Test
    public void sizeLimitEvictsTheOldestItemAndDeletesItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Size 2: "first" and "second" fill the map; reading "first" makes "second" the oldest, so
        // "third" evicts "second"; then "fourth" evicts "first".
        final AudioCacheMap map = new AudioCacheMap(2, (key, filename, result) -> deleted.add(key + " " + result));
        final File first = File.createTempFile("first", ".mp3");
        map.setPath("first", first.getPath());
        map.setDownloaded("first", true);
        map.setStatus("second", CacheItem.CacheStatus.READY);
        map.getItem("first");
        map.setStatus("third", CacheItem.CacheStatus.READY);
        assertTrue(map.contains("first"));
        assertFalse(map.contains("second"));
        // Evicting "second" calls no delete listener; it had no path and was never marked
        // downloaded.
        assertTrue(deleted.isEmpty());

        map.setStatus("fourth", CacheItem.CacheStatus.READY);
        assertFalse(map.contains("first"));
        assertFalse(first.exists());
        // "first" was downloaded with a real file, so its eviction deletes the file and reports
        // key "first" with result true.
        assertEquals(java.util.Collections.singletonList("first true"), deleted);
    }
}
