/*
 * Owns a single MediaPlayer and drives it through Stopped, Preparing, Playing and Paused from
 * start commands and player callbacks. A play request whose playlist is not loaded is parked in
 * the pending fields and its load intent sent. The playlist manager then calls onPlaylistLoaded or
 * onPlaylistExpanded through the static instance, and the play continues on the main thread. Each
 * track is opened from the bound cache, the playlist's asset folder or the network, in that order,
 * and its position is kept in the cache. Every state change is broadcast locally and, except for a
 * stop, refreshes the foreground notification.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: an asset under the playlist's folder, the audio
 * cache's copy of a remote track when it holds one, else the remote stream. It broadcasts its
 * state, the now-playing text, seeks, track changes and errors, and shows a playing notification
 * that opens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlayerState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String PACKAGE = "com.jalreza.surah.alwaqiah.terbaik.terlengkap";
    static final String ACTION_START = PACKAGE + ".audio.action.START";
    static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
    static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";
    static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
    static final String BROADCAST_STATE_CHANGED = PACKAGE + ".broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PACKAGE + ".broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PACKAGE + ".broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PACKAGE + ".extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + ".extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PACKAGE + ".extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + ".extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PACKAGE + ".extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";
    static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String CHANNEL = "audio_playback";

    /** The running service, which the playlist manager's callbacks reach. */
    private static AudioService instance;

    /** Tracks skipped in a row because they could not be played; playing stops once every track has failed. */
    public int skipCount;
    /** Set when the service moved on to the track by itself, which then starts from its beginning instead of its saved position. */
    private boolean autoAdvance;
    private Playlist playlist;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private boolean prepared;
    private boolean streaming;
    private AudioItem currentItem;
    private String pendingPlaylistId;
    /**
     * -1 means no play is waiting for a playlist load; pendingPlaylistId and pendingLoadIntent
     * matter only while this is 0 or more.
     */
    private int pendingTrackIndex = -1;
    private PendingIntent pendingLoadIntent;
    private AudioCacheApi cache;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The cache is reached through the ServiceBinder's object. Until it connects, and after it
     * drops, cache is null and every use checks for that, so playback then ignores cached files
     * and saved positions.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            cache = binder instanceof ServiceBinder ? (AudioCacheApi) ((ServiceBinder<?>) binder).serviceRef.get() : null;
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cache = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Binding starts the cache service if needed; onDestroy unbinds only after stop, so the
        // last position is saved while the cache is still bound.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        stop();
        unbindService(cacheConnection);
        // Only this service's own entry is cleared, in case another instance has already taken the
        // static field.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            final String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            final PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The load path runs when a load intent came and either nothing is loaded or a
            // different playlist id was asked for; a null id with a loaded playlist falls through
            // to resume or play.
            if (load != null && (playlist == null || (id != null && !id.equals(playlist.id)))) {
                pendingPlaylistId = id;
                pendingTrackIndex = index;
                pendingLoadIntent = load;
                requestLoad();
            } else if (state == PlayerState.Paused && (index < 0 || playlist.isCurrent(index))) {
                resume();
            } else if (playlist != null) {
                // Without an index, play starts at the current track, or at 0 when the current
                // index is negative.
                play(index >= 0 ? index : Math.max(playlist.getCurrentIndex(), 0));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not recreate the service after killing it unless start requests are
        // still pending.
        return START_NOT_STICKY;
    }

    private void requestLoad() {
        try {
            // If the load intent was cancelled, the waiting play is dropped by clearing
            // pendingTrackIndex, so waitsFor then gives false.
            pendingLoadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            pendingTrackIndex = -1;
        }
    }

    /** Whether a play request waits for the playlist p to be loaded. */
    private boolean waitsFor(final Playlist p) {
        // A pending play with no playlist id waits for whatever playlist loads next.
        return pendingTrackIndex >= 0 && (pendingPlaylistId == null || pendingPlaylistId.equals(p.id));
    }

    /** The playlist manager loaded p: a play that waits for it starts now. */
    static void onPlaylistLoaded(final Playlist p) {
        final AudioService service = instance;
        if (service != null) {
            // The play runs later on the main looper; the service is captured now, and waitsFor is
            // checked only when the posted task runs.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.waitsFor(p)) {
                        service.playlist = p;
                        // A freshly loaded playlist starts with no failures counted and restores
                        // the saved position of the chosen track.
                        service.skipCount = 0;
                        service.autoAdvance = false;
                        final int index = service.pendingTrackIndex;
                        service.pendingTrackIndex = -1;
                        service.play(index);
                    }
                }
            });
        }
    }

    /** The playlist manager expanded p, and saves it: a play that waits for p asks for the saved file again. */
    static void onPlaylistExpanded(final Playlist p) {
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.waitsFor(p)) {
                        // Sends the stored load intent again; the play stays pending until
                        // onPlaylistLoaded matches it.
                        service.requestLoad();
                    }
                }
            });
        }
    }

    private void play(final int index) {
        // The old player is released first so that at most one MediaPlayer exists; this also
        // clears prepared, so position reads give -1 until onPrepared.
        releasePlayer();
        playlist.setCurrentIndex(index);
        final AudioItem item = playlist.getItem(index);
        if (item == null) {
            failed(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        try {
            // A cache entry counts only when it is pinned with a path and that file still exists;
            // otherwise the track is opened as an asset or streamed.
            final String cached = cache != null && cache.hasCachedFile(item.uri) ? cache.getItemPath(item.uri) : null;
            streaming = false;
            if (cached != null && new File(cached).exists()) {
                player.setDataSource(cached);
            } else if (item.isAsset()) {
                final String folder = playlist.folder;
                // With folder "f" and uri "a.mp3" the asset opened is "f/a.mp3", and an empty
                // folder uses the uri as is. The descriptor is closed once setDataSource has taken
                // it.
                try (AssetFileDescriptor asset = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)) {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                }
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            // Preparation runs asynchronously; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            failed(getString(R.string.audio_error_playing, nowPlayingTitle(item)));
            return;
        }
        setState(PlayerState.Preparing);
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        send(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        prepared = true;
        skipCount = 0;
        // A saved position is restored only when the user chose this track; after an automatic
        // move the track starts at 0. A saved value of 0, or one at or past the duration, is
        // ignored.
        if (!autoAdvance && cache != null && cache.containsItem(currentItem.uri)) {
            final int saved = cache.getItem(currentItem.uri).progress;
            if (saved > 0 && saved < mp.getDuration()) {
                mp.seekTo(saved);
            }
        }
        // Cleared here so the next track the user chooses gets its saved position back.
        autoAdvance = false;
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        // A finished track has its position reset to 0, so choosing it again starts from the
        // beginning.
        savePosition(0);
        if (playlist.moveToNext(Playlist.AdvanceReason.TRACK_FINISHED)) {
            autoAdvance = true;
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        failed(getString(R.string.audio_error_playing, nowPlayingTitle(currentItem)));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Reports the track that could not play, and moves on to the next unless every track has failed. */
    private void failed(final String message) {
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
        releasePlayer();
        // With 3 tracks that all fail, skipCount runs 1, 2, 3 and the third failure stops
        // playback, so each track is tried once; any successful prepare resets the count. Playback
        // also stops when moveToNext finds no next track.
        skipCount++;
        if (playlist != null && skipCount < playlist.getTrackCount() && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
            autoAdvance = true;
            play(playlist.getCurrentIndex());
        } else {
            setState(PlayerState.Stopped);
            // stopForeground(true) removes the notification, since setState builds none for
            // Stopped.
            stopForeground(true);
        }
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            // The position is saved on every pause, so a later play of this track that the user
            // chooses can resume there.
            savePosition(player.getCurrentPosition());
            setState(PlayerState.Paused);
        }
    }

    /**
     * Assumes a paused, prepared player; onStartCommand calls it only in the Paused state.
     */
    private void resume() {
        player.start();
        setState(PlayerState.Playing);
    }

    private void stop() {
        // A position can be read only from a prepared player, so an unprepared stop saves nothing.
        if (prepared) {
            savePosition(player.getCurrentPosition());
        }
        releasePlayer();
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void savePosition(final int position) {
        // Positions are stored only for tracks that are not live streams, and only while a cache
        // is bound.
        if (cache != null && currentItem != null && !currentItem.type.isLiveStream()) {
            cache.setItemProgress(currentItem.uri, position);
        }
    }

    private void setState(final PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // The state is mirrored into the playlist when there is one.
            playlist.state = newState;
        }
        // EXTRA_PLAYER_TYPE is always sent as 0 here.
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
        if (newState == PlayerState.Stopped) {
            return;
        }
        final Notification notification = buildNotification();
        // On pause the service leaves the foreground but keeps its notification, which is reposted
        // under the same id with the pause icon and can then be dismissed; Preparing and Playing
        // go through startForeground.
        if (newState == PlayerState.Paused) {
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(R.id.audio_playing_notification, notification);
        } else {
            startForeground(R.id.audio_playing_notification, notification);
        }
    }

    /** The playing notification: the track's title, opening the playlist's screen. */
    private Notification buildNotification() {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setContentTitle(getNowPlayingText())
                .setSmallIcon(state == PlayerState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setOngoing(state != PlayerState.Paused)
                .setOnlyAlertOnce(true);
        // Without an owner class name, tapping the notification opens nothing.
        if (playlist != null && playlist.ownerClassName != null) {
            final Intent open = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra(EXTRA_FROM_NOTIFICATION, true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT gives one shared PendingIntent whose extras
            // are replaced each time; FLAG_IMMUTABLE keeps receivers from changing it.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private void send(final Intent intent) {
        // An IntentFilter matches only when it lists every category of the intent, so local
        // receivers must include CATEGORY_DEFAULT in their filters.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private static String nowPlayingTitle(final AudioItem item) {
        // Falls back to the uri when the title is empty, and to an empty string when there is no
        // item.
        return item == null ? "" : item.title.length() > 0 ? item.title : item.uri;
    }

    public void seekTo(final int position) {
        // Seeks are ignored, and nothing is broadcast, until the player is prepared.
        if (prepared) {
            player.seekTo(position);
            send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoAdvance(final boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    public PlayerState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        // Empty while stopped, even though currentItem keeps the last track.
        return state == PlayerState.Stopped ? "" : nowPlayingTitle(currentItem);
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        // False once stopped, even though the streaming flag keeps the last track's source.
        return streaming && state != PlayerState.Stopped;
    }

    /**
     * This and getDuration give -1 while no prepared player exists.
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * Without a playlist, repeat reads OFF and setRepeatMode does nothing.
     */
    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, shuffle reads SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
