/*
 * Exercises the Audio425823 screen under Robolectric against live AudioService and
 * AudioCacheService instances started through a ServiceRunner. A LocalServer supplies remote
 * tracks and a status page, and a BroadcastRecorder lets tests block until a cache, playlist or
 * ringtone broadcast arrives. Each test acts through row taps, long-press context menus, control
 * buttons or the options menu. It then settles the services and main looper before checking views,
 * player state, preferences, toasts, dialogs and started intents. setUp needs the services to
 * exist before the activity is built, and it waits for the first playlist save.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * Prefix of the app's package, used to build the cache, ringtone and preference names checked
     * below.
     */
    private static final String P = "com.jalreza.surah.alwaqiah.terbaik.terlengkap.";
    /**
     * Body returned for the served audio paths; the ringtone test only requires the written file
     * to be non-empty.
     */
    private static final byte[] TONE = "remote placeholder tone".getBytes(StandardCharsets.UTF_8);
    private Application app;
    private LocalServer server;
    private ServiceRunner system;
    private BroadcastRecorder recorder;
    private AudioService player;
    private AudioCacheService cache;
    private ActivityController<Audio425823> controller;
    private Audio425823 screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every media source reports a 1000 ms duration, which is why the total time reads "0:01"
        // and a 500 ms seek reads "0:00".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        system = new ServiceRunner();
        server = new LocalServer().serve("/remote.mp3", 200, "audio/mpeg", TONE)
                .serve("/7.html", 200, "text/html", "<html><body>5,1,9,100,4,128,Surah Al-Waqiah</body></html>".getBytes(StandardCharsets.UTF_8));
        recorder = new BroadcastRecorder(Audio425823_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED",
                Audio425823_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
                Audio425823_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED",
                P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.DOWNLOADING", P + "AudioCache.broadcast.DELETED",
                P + "AudioCache.broadcast.ALREADY_IN_CACHE", P + "AudioCache.broadcast.SAVED",
                P + "SetRingtoneService.RINGTONE_SET", P + "SetRingtoneService.ERROR", FileDownloader.BROADCAST_CANCELLED);
        // Lets the recorder step the service runner while it waits, so an await can complete on
        // work that services do after the last settle().
        recorder.eachStep = system;
        cache = system.service(AudioCacheService.class);
        player = system.service(AudioService.class);
        // The services are obtained before the activity is built, so the screen works with the
        // same instances that the tests inspect.
        controller = Robolectric.buildActivity(Audio425823.class).setup();
        screen = controller.get();
        // Every test starts only after the screen's initial playlist has been saved.
        recorder.await(Audio425823_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    }

    @After
    public void tearDown() {
        server.close();
        recorder.close();
        // The activity is taken to destroyed before the services are destroyed, so it is never
        // left bound to dead services.
        controller.pause().stop().destroy();
        system.destroyAll();
    }

    private RecyclerView list() {
        final RecyclerView list = screen.findViewById(R.id.recycler);
        // RecyclerView creates its row views only during layout, so without this measure and
        // layout getChildAt would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** Lets the started services and the main thread run until nothing is left to do. */
    private void settle() {
        // Several rounds are run because service work can post to the main thread, and main-thread
        // work can start more service work.
        for (int i = 0; i < 5; i++) {
            system.run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void click(final int id) {
        screen.findViewById(id).performClick();
        settle();
    }

    /** Waits for the main thread to show what background work posted, until done says so. */
    private void waitFor(final java.util.function.BooleanSupplier done) throws InterruptedException {
        // Gives up after 500 rounds, roughly five seconds of sleeps; the final assert turns a
        // timeout into a test failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            settle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The long-press menu of a track's row, as the list builds it. */
    private ContextMenu trackMenu(final int index) throws Exception {
        // The builder class is internal to the platform, so it is reached by reflection;
        // createContextMenu then fills it through the row's own listener.
        final ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(android.content.Context.class).newInstance(screen);
        list().getChildAt(index).createContextMenu(menu);
        return menu;
    }

    private static MenuItem find(final Menu menu, final String title) {
        for (int i = 0; i < menu.size(); i++) {
            // Titles are CharSequences, so contentEquals compares their text; callers rely on null
            // to assert that an item is absent.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void longPress(final int index, final String title) throws Exception {
        final MenuItem item = find(trackMenu(index), title);
        assertNotNull(title, item);
        // The screen must report the item as handled; the services then run and the main thread
        // goes idle.
        assertTrue(screen.onContextItemSelected(item));
        settle();
    }

    /** Points a track of the shown playlist at this test's server. */
    private String serveTrack(final int index, final String path, final AudioItem.Type type) {
        // Replaces the item in the player's own playlist while keeping its title, so title
        // assertions still hold; the returned URI is the key that the cache looks items up by.
        final AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = server.url(path);
        builder.title = player.getPlaylist().getItem(index).title;
        builder.type = type;
        player.getPlaylist().items.set(index, builder.build());
        return builder.uri;
    }

    /** Serves the third track from this test's server and downloads it from its long-press menu. */
    private String downloadThirdTrack() throws Exception {
        final String url = serveTrack(2, "/remote.mp3", AudioItem.Type.AUDIO_FILE);
        longPress(2, "Download");
        // Returns only once the cache has reported the file as fully downloaded.
        recorder.await(P + "AudioCache.broadcast.DOWNLOADED");
        return url;
    }

    private SharedPreferences audioPrefs() {
        // Mode 0 is MODE_PRIVATE; shuffle and repeat choices are stored here under their enum
        // names.
        return app.getSharedPreferences(P + "AudioActivity", 0);
    }

    private String text(final int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void playlistIsListedAndATapPlaysTheTrackWithANotificationThatOpensTheScreen() {
        final RecyclerView list = list();
        // The bundled playlist has four tracks.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Recitation, part 1", ((TextView) list.getChildAt(0).findViewById(R.id.track_item_title)).getText().toString());

        list.getChildAt(1).performClick();
        settle();
        assertTrue(player.isPlaying());
        assertEquals("Recitation, part 2", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:01", text(R.id.time_total));
        // The foreground notification's tap intent must reopen this screen and mark that it came
        // from the notification.
        final Intent open = shadowOf(shadowOf(player).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(P + "Audio425823", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void controlsFollowThePlayer() {
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals("Recitation, part 1", text(R.id.track_title));
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player.isPlaying());
        click(R.id.next);
        assertEquals("Recitation, part 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Recitation, part 1", text(R.id.track_title));

        final SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would, so the seek reaches the
        // player.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        settle();
        assertEquals(500, player.getPosition());
        assertEquals("0:00", text(R.id.time_current));

        // OptionsMenu.of builds the screen's options menu; choosing Stop also clears the shown
        // title.
        screen.onOptionsItemSelected(OptionsMenu.of(screen).findItem(R.id.stop));
        settle();
        assertTrue(player.isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatChangeModeIconAndPreference() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", audioPrefs().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        // The shuffled play order still holds one entry per track.
        assertEquals(4, player.getPlaylist().playOrder.size());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        final ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // The repeat icon switches to the repeat-one drawable in ONE_TRACK mode and back to plain
        // repeat for ALL_TRACKS.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        final Menu menu = OptionsMenu.of(screen);
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        assertEquals("ALL_TRACKS", audioPrefs().getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", audioPrefs().getString("PLAYLIST_MODE", null));
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // The menu is built again so that its checked items reflect the modes chosen just before.
        final Menu shown = OptionsMenu.of(screen);
        assertTrue(shown.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(shown.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void shareSendsTheListeningText() throws Exception {
        assertTrue(screen.onOptionsItemSelected(OptionsMenu.of(screen).findItem(R.id.share)));
        // With nothing playing, the share text names the playlist; once a track plays, it names
        // that track.
        assertEquals("Listening to Surah Al-Waqiah", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        click(R.id.play);
        screen.onOptionsItemSelected(OptionsMenu.of(screen).findItem(R.id.share));
        assertEquals("Listening to Recitation, part 1", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Sharing a single track appends the track's URI to its title.
        longPress(2, "Share");
        final Intent shared = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Recitation, part 3 http://example.com/audio/recitation-part3.mp3", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Closes the info dialog; Robolectric prepares a managed dialog only when it creates it, so it is created anew. */
    private void closeInfo() {
        // Clearing showingTrackInfo lets the next waitFor wait for a fresh dialog instead of
        // passing at once.
        ShadowDialog.getLatestDialog().dismiss();
        screen.removeDialog(2);
        screen.showingTrackInfo = false;
    }

    private String infoShown(final int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoForAnAssetARemoteFileAndALiveStream() throws Exception {
        longPress(0, "Track info");
        // Track info is gathered off the main thread, so the test waits for the flag the screen
        // sets once the dialog is shown.
        waitFor(() -> screen.showingTrackInfo);
        assertEquals("Recitation, part 1", infoShown(R.id.title_text));
        assertEquals("Verses 1 to 40.", infoShown(R.id.description_text));
        closeInfo();

        final String remote = serveTrack(2, "/remote.mp3", AudioItem.Type.AUDIO_FILE);
        // The metadata is keyed by the same URL with empty headers, so it matches the source that
        // the retriever opens for the served track.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new java.util.HashMap<>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "A reciter");
        longPress(2, "Track info");
        waitFor(() -> screen.showingTrackInfo);
        assertEquals("A reciter", infoShown(R.id.artist_text));
        // No album metadata was given, so the album row is hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
        closeInfo();

        serveTrack(3, "/live", AudioItem.Type.LIVE_STREAM);
        longPress(3, "Track info");
        waitFor(() -> screen.showingTrackInfo);
        // A live stream's title combines the track title with the stream's own title from the
        // status page.
        assertEquals("Live recitation\n\nSurah Al-Waqiah", infoShown(R.id.title_text));
        assertTrue(infoShown(R.id.shoutcast_text).startsWith("The stream is online.\nListeners: 5 (4 unique)"));
    }

    @Test
    public void soundIsSetThroughTheWriteSettingsAndStorageSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // Write-settings access is refused at first, so the screen must first ask for it through a
        // dialog and the system settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        longPress(0, "Set as notification sound");
        final Dialog ask = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) ask).getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
        final Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Simulates a return from settings with access now allowed; the screen then moves on to
        // request storage permission.
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        settle();
        // Denying storage permission ends the flow without setting any ringtone.
        assertNull(recorder.last(P + "SetRingtoneService.RINGTONE_SET"));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With both grants in place, the same menu item goes straight through to setting the
        // sound.
        longPress(0, "Set as notification sound");
        final String file = recorder.await(P + "SetRingtoneService.RINGTONE_SET").getStringExtra(P + "SetRingtoneService.FILE");
        assertTrue(new File(file).length() > 0);
        // The written file must be non-empty and become the default notification sound.
        assertEquals(android.net.Uri.fromFile(new File(file)), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void downloadsAreStartedPlayedCancelledAndDeletedFromTheTrackMenu() throws Exception {
        // The live-stream row offers no Download item.
        assertNull(find(trackMenu(3), "Download"));
        final String url = downloadThirdTrack();
        assertTrue(cache.hasCachedFile(url));
        final File file = new File(cache.getItemPath(url));

        longPress(2, "Delete download");
        recorder.await(P + "AudioCache.broadcast.DELETED");
        assertFalse(file.exists());

        // Old broadcasts are cleared so that this await matches only the new download.
        recorder.received.clear();
        longPress(2, "Download and play");
        recorder.await(P + "AudioCache.broadcast.DOWNLOADED");
        waitFor(() -> player.isPlaying());
        assertEquals("Recitation, part 3", player.getNowPlayingText());
        // After "Download and play", the player plays the cached file rather than streaming it.
        assertFalse(player.isStreaming());

        final CountDownLatch release = new CountDownLatch(1);
        // The server holds this response until the latch is released, which keeps the download in
        // progress long enough to cancel.
        server.serveSlowly("/slow.mp3", TONE, release);
        final String slow = serveTrack(1, "/slow.mp3", AudioItem.Type.AUDIO_FILE);
        recorder.received.clear();
        longPress(1, "Download");
        recorder.await(P + "AudioCache.broadcast.DOWNLOADING");
        longPress(1, "Cancel download");
        // The response is released after the cancel so that the download thread can end and report
        // the cancellation.
        release.countDown();
        recorder.await(FileDownloader.BROADCAST_CANCELLED);
        settle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getItem(slow).status);

        // A saved resume position of 300 must be reset to 0 by "Play from the start next time".
        cache.setItemProgress(url, 300);
        longPress(2, "Play from the start next time");
        assertEquals(0, cache.getItem(url).progress);
    }

    @Test
    public void downloadedTrackStaysCachedAfterLeavingTheScreenAndComingBack() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final String url = downloadThirdTrack();
        // Stopping and restarting the activity, without recreating it, starts the cache sync that
        // the next lines wait on.
        controller.pause().stop();
        settle();
        controller.restart().resume();
        settle();
        // The cache sync started on coming back runs before anything queued after it.
        final CountDownLatch synced = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this task runs only after the sync
        // queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(synced::countDown);
        assertTrue(synced.await(10, java.util.concurrent.TimeUnit.SECONDS));
        settle();
        assertTrue(cache.hasCachedFile(url));
        // The row menu must offer deletion, showing that the screen still regards the track as
        // downloaded.
        assertNotNull(find(trackMenu(2), "Delete download"));
    }

    @Test
    public void anAlreadyCachedRequestLeavesNoDownloadCounted() throws Exception {
        final String url = downloadThirdTrack();
        // A second download request for an already cached URL must be answered with
        // ALREADY_IN_CACHE and leave the service out of the foreground.
        system.start(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", url));
        recorder.await(P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        assertTrue(shadowOf(cache).isForegroundStopped());

        longPress(2, "Delete download");
        recorder.await(P + "AudioCache.broadcast.DELETED");
        recorder.received.clear();
        longPress(2, "Download");
        recorder.await(P + "AudioCache.broadcast.DOWNLOADED");
        // After a fresh download, the cache index is saved to audio_cache.dat and the service
        // leaves the foreground again.
        assertEquals("audio_cache.dat", recorder.await(P + "AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void currentTrackIsPlayedPausedAndStoppedFromItsMenu() throws Exception {
        longPress(0, "Play");
        assertTrue(player.isPlaying());
        // Only the row of the current track offers Pause; the other rows do not.
        assertNull(find(trackMenu(1), "Pause"));
        longPress(0, "Pause");
        assertTrue(player.isPaused());
        longPress(0, "Resume");
        assertTrue(player.isPlaying());
        longPress(0, "Stop");
        assertTrue(player.isStopped());
        // Once playback is stopped, the row offers Play again.
        assertNotNull(find(trackMenu(0), "Play"));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        // The action bar's own menu, where the refresh item shows its progress view while busy.
        final Toolbar bar = screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
        final MenuItem refresh = bar.getMenu().findItem(R.id.refresh);
        recorder.received.clear();
        assertTrue(screen.onOptionsItemSelected(refresh));
        // While the playlist is being expanded, the refresh item shows its expanded progress view;
        // it collapses on PLAYLIST_EXPANDED.
        assertTrue(refresh.isActionViewExpanded());
        recorder.await(Audio425823_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void stateIsKeptAcrossRecreation() {
        list().getChildAt(1).performClick();
        settle();
        recorder.received.clear();
        // Recreation builds a new activity instance, so screen is reassigned and the test waits
        // for it to reload the playlist.
        controller.recreate();
        screen = controller.get();
        recorder.await(Audio425823_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        settle();
        assertEquals("Recitation, part 2", text(R.id.track_title));
        assertEquals(4, list().getAdapter().getItemCount());
        // Playback continues across recreation, and the new screen shows the pause control to
        // match.
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }
}
