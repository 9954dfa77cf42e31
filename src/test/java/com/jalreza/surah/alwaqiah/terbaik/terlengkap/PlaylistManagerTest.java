/*
 * Drives the Audio425823_PlaylistManager service through a ServiceRunner with LOAD, SAVE, EXPAND
 * and CANCEL actions, watching its local broadcasts through a BroadcastRecorder. Action, broadcast
 * and extra names are all built from the prefixes below, and every request names the same playlist
 * file. Each test ends by unregistering the recorder, destroying whatever the runner started, and
 * clearing the manager's static current playlist, which would otherwise carry over into the next
 * test.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.jalreza.surah.alwaqiah.terbaik.terlengkap.";
    /**
     * Prefix of action names, as in action.LOAD, and of broadcast names, as in
     * broadcast.PLAYLIST_SAVED.
     */
    private static final String MANAGER = P + "Audio425823.PlaylistManager.";
    /**
     * Prefix of extra names, as in FILENAME or STATUS.
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private static final String FILE = "Audio425823_playlist.json";
    private Application app;
    private ServiceRunner system;
    private BroadcastRecorder recorder;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        system = new ServiceRunner();
        recorder = new BroadcastRecorder(MANAGER + "broadcast.PLAYLIST_LOADED", MANAGER + "broadcast.PLAYLIST_NOT_LOADED",
                MANAGER + "broadcast.PLAYLIST_EXPANDED", MANAGER + "broadcast.PLAYLIST_SAVED", MANAGER + "broadcast.ERROR");
        // Every polling step of await runs the service runner, so requests given to system are
        // handled while a test waits for their broadcast.
        recorder.eachStep = system;
    }

    @After
    public void tearDown() {
        recorder.close();
        system.destroyAll();
        Audio425823_PlaylistManager.setCurrentPlaylist(null);
    }

    private Intent request(final String action) {
        // Explicit intent with the action and no data address; every request carries the file
        // name.
        return new Intent(MANAGER + "action." + action, null, app, Audio425823_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE);
    }

    private void load(final long maxAge) {
        // The maximum file age is in milliseconds.
        system.start(request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    private void saveAppPlaylist() {
        Audio425823_PlaylistManager.setCurrentPlaylist(PlaylistTest.appPlaylist());
        system.start(request("SAVE"));
        assertEquals(FILE, recorder.await(MANAGER + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Cleared so the SAVED broadcast cannot answer an await in the test that follows.
        recorder.received.clear();
    }

    @Test
    public void loadReportsMissingFreshAndStaleFiles() {
        // With no file yet and a one-day limit, the load is refused as NOT_FOUND.
        load(86400000L);
        assertEquals("NOT_FOUND", recorder.await(MANAGER + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        saveAppPlaylist();
        assertEquals(PlaylistStatus.SAVED, Audio425823_PlaylistManager.readStatus(app));
        // Cleared so that the LOADED playlist below must come from the saved file.
        Audio425823_PlaylistManager.setCurrentPlaylist(null);
        load(86400000L);
        recorder.await(MANAGER + "broadcast.PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, Audio425823_PlaylistManager.readStatus(app));
        final Playlist loaded = Audio425823_PlaylistManager.getCurrentPlaylist();
        assertEquals(PlaylistTest.appPlaylist().items, loaded.items);
        // The folder comes out as Audio425823 for the saved playlist.
        assertEquals("Audio425823", loaded.folder);

        recorder.received.clear();
        // Back-dating the file by two days puts it past the one-day limit, so the next load
        // reports STALE.
        assertTrue(app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        load(86400000L);
        assertEquals("STALE", recorder.await(MANAGER + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // A maximum age of 0 loads the same two-day-old file anyway.
        load(0);
        recorder.await(MANAGER + "broadcast.PLAYLIST_LOADED");
    }

    @Test
    public void expandBuildsTheTracksFromTheArraysAndSaves() {
        final Playlist.Builder shell = new Playlist.Builder(app);
        // The shell has only its path; the tracks must come from the four resource arrays named in
        // the request.
        shell.path = "Audio425823/playlist_8";
        Audio425823_PlaylistManager.setCurrentPlaylist(shell.build());
        system.start(request("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio425823_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio425823_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio425823_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio425823_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals("Audio425823/playlist_8", recorder.await(MANAGER + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        final Playlist expanded = Audio425823_PlaylistManager.getCurrentPlaylist();
        // The arrays give 4 tracks, and the last, index 3, is typed as a live stream.
        assertEquals(4, expanded.getTrackCount());
        assertTrue(expanded.getItem(3).type.isLiveStream());
        assertEquals("Audio425823", expanded.folder);
        // SAVE_AFTER_EXPANDING brings a SAVED broadcast after EXPANDED and leaves the file on
        // disk.
        recorder.await(MANAGER + "broadcast.PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, Audio425823_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void saveWithoutAPlaylistAndCancelledLoadAreErrors() {
        // No current playlist is set, so saving fails with ERROR_SAVING and no file is written.
        system.start(request("SAVE"));
        assertEquals("ERROR_SAVING", recorder.await(MANAGER + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        assertFalse(new File(app.getFilesDir(), FILE).exists());

        recorder.received.clear();
        // The cancel is started before the load, and the load is expected to end as
        // CANCELLED_LOADING with the loading status cleared.
        system.start(new Intent(MANAGER + "action.CANCEL", null, app, Audio425823_PlaylistManager.class));
        load(0);
        assertEquals("CANCELLED_LOADING", recorder.await(MANAGER + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        assertFalse(Audio425823_PlaylistManager.isLoading(app));
    }

    @Test
    public void statusHelpersReadTheSavedStatus() {
        // commit writes synchronously, so the helpers read the new status at once. EXPANDING
        // counts as loading and saving too, whereas LOADING counts only as loading.
        app.getSharedPreferences(P + "Audio425823.PlaylistManager", 0).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audio425823_PlaylistManager.isExpanding(app));
        assertTrue(Audio425823_PlaylistManager.isLoading(app));
        assertTrue(Audio425823_PlaylistManager.isSaving(app));
        app.getSharedPreferences(P + "Audio425823.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        assertTrue(Audio425823_PlaylistManager.isLoading(app));
        assertFalse(Audio425823_PlaylistManager.isSaving(app));
        assertFalse(Audio425823_PlaylistManager.isExpanding(app));
    }
}
