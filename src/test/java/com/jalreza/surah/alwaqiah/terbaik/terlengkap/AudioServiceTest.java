/*
 * Drives AudioService directly, without a screen, by starting it with play, pause, stop, next and
 * previous intents through a ServiceRunner. A BroadcastRecorder collects the state, now-playing,
 * error and track-changed broadcasts for assertions. Every source reports a 1000 ms duration, so
 * idling the main looper past that length finishes a track. Tests cover the order of state
 * changes, moving through the playlist, skipping a track that fails to play, and loading a saved
 * playlist before a play request.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private Application app;
    private ServiceRunner system;
    private BroadcastRecorder recorder;
    private AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A 1000 ms duration for every source lets tests end a track by idling the looper for 1100
        // ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        system = new ServiceRunner();
        recorder = new BroadcastRecorder(AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED,
                AudioService.BROADCAST_ERROR, AudioService.BROADCAST_TRACK_CHANGED);
        recorder.eachStep = system;
        // The cache service is created alongside the player, before any request is sent.
        system.service(AudioCacheService.class);
        service = system.service(AudioService.class);
    }

    @After
    public void tearDown() {
        recorder.close();
        system.destroyAll();
    }

    private void request(final String action, final int track) {
        // Actions that ignore the track pass -1; the main looper is idled afterwards so the
        // resulting state broadcasts are delivered.
        system.start(new Intent(action, null, app, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, track));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        final List<String> states = new ArrayList<>();
        for (Intent intent : recorder.received) {
            // Keeps only state broadcasts, in the order received, so tests can compare the whole
            // sequence of transitions.
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }
        return states;
    }

    @Test
    public void playsPausesResumesAndStops() throws Exception {
        service.setPlaylist(PlaylistTest.appPlaylist());
        request(service.getPlayAction(), 1);
        // Preparation comes before Playing; the total of five states below shows that pause and
        // resume do not prepare again.
        assertEquals(java.util.Arrays.asList("Preparing", "Playing"), states());
        assertEquals("Recitation, part 2", recorder.last(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
        assertTrue(service.isPlaying());
        assertEquals(1000, service.getDuration());

        request(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        request(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        request(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals("", service.getNowPlayingText());
        assertEquals(java.util.Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
    }

    @Test
    public void nextPreviousAndFinishedTracksMoveThroughThePlaylist() {
        service.setPlaylist(PlaylistTest.appPlaylist());
        request(service.getPlayAction(), 0);
        request(service.getNextAction(), -1);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Recitation, part 2", service.getNowPlayingText());
        request(service.getPreviousAction(), -1);
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // Idling past the 1000 ms duration ends track 0, and playback moves on to track 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK repeat, finishing track 1 plays it again instead of advancing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void unplayableTrackIsReportedAndSkipped() {
        // The third track's URL fails to open, so playing index 2 reports an error naming that
        // track.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://example.com/audio/recitation-part3.mp3"), new IOException("no such track"));
        service.setPlaylist(PlaylistTest.appPlaylist());
        request(service.getPlayAction(), 2);
        assertEquals("Unable to play Recitation, part 3", recorder.await(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        // The player skips to index 3, the streaming track, and keeps playing.
        assertEquals(3, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
    }

    @Test
    public void downloadPlayRequestLoadsThePlaylistFirst() throws Exception {
        final Playlist saved = PlaylistTest.appPlaylist();
        // The playlist is saved to a file so that the service can load it through the pending load
        // intent.
        new Playlist.Serializer(saved).save(app, "Audio425823_playlist.json");
        final Intent load = Audio425823_PlaylistManager.buildLoadIntent(app, "Audio425823_playlist.json");
        final Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, saved.id)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        system.start(play);

        recorder.await(AudioService.BROADCAST_TRACK_CHANGED);
        // The track changes only after loading, so the service's playlist is the saved one.
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals("Recitation, part 2", service.getNowPlayingText());
    }
}
