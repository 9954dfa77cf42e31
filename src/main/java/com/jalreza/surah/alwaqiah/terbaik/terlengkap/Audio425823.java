/*
 * Drives an audio playlist screen. It lists the tracks in a RecyclerView, mirrors a bound
 * AudioService in the play, pause, seek and title controls, and offers per-track context actions
 * for playback, download caching, track details, sharing and setting a track as a ringtone,
 * notification or alarm sound. The playlist comes from the playlist manager service, which loads a
 * saved JSON file or expands the track resource arrays and answers through local broadcasts, or it
 * is built straight from those arrays in onCreate. onStart binds the audio and cache services and
 * registers three local receivers, and onStop saves the playlist, unbinds and unregisters, so
 * service calls are guarded by checks on the bound references. Commands reach the player as
 * intents to startService, state changes come back as broadcasts, and the repeat and shuffle modes
 * persist in a shared preferences file whose values win over the playlist's own fields.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays the tracks of an audio playlist.
 */
public class Audio425823 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    // --- Constants ---

    private final static String LIST_INDEX = "listIndex";
    /**
     * Keys in this activity's own preferences from getPreferences. saveListIndex writes all three
     * keys, and restoreListIndex reads back only the list index.
     */
    private final static String PLAYER_STATE = "playerState";
    private final static String CURRENT_TRACK = "currentTrack";

    // --- Request code ---
    private final static int SET_RINGTONE_REQUEST = 1;
    private final static int SET_NOTIFICATION_REQUEST = 2;
    private final static int SET_ALARM_REQUEST = 3;
    /**
     * Codes 1 to 3 serve both as runtime permission request codes and as the choice of sound type
     * in requestStoragePermission and onRequestPermissionsResult. Code 50 marks the return from
     * the system write-settings screen in onActivityResult, so it must stay distinct from them.
     */
    private final static int SET_WRITE_SETTINGS_REQUEST = 50;

    // --- Pending permission request ---
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, remembers which sound action and which track are waiting
     * on a permission; -1 in either means nothing is pending. The pair survives the trip to the
     * settings screen and the permission prompt, and onRequestPermissionsResult takes the track
     * from here because the system returns only the request code.
     */
    private int pendingTrackIndex  = -1;

    // --- App id used for the fallback share text ---
    int appId = -1;

    // --- Background color ---
    private int backgroundColor;

    // --- Stream or file playback? ---
    private PlayerType playerType = PlayerType.STREAM;

    // --- Ad policy ---
    private static AndromoActivity.AdGate adPolicy = new AndromoActivity.AdGate();
    private static boolean firstRun = true;

    // --- Playlist ---
    private boolean ringtoneEnabled = true;
    /**
     * Each of these flags gates both adding its context menu entry and acting on that entry when
     * it is chosen. The ringtone entry also needs telephony, and shareActionEnabled controls the
     * share action in the options menu rather than the per-track entry.
     */
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The list shown on screen. When the audio service connects holding an equal, non-empty
     * playlist, this field is replaced by the service's own instance, so index and mode changes
     * made here reach the player directly.
     */
    private Playlist playlist;
    /**
     * Asks for playback from the first track once both the playlist and the service are ready.
     * setupRecyclerAdapter and the service connection both check it, and whichever finds both
     * ready first consumes it.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is reset to -1
     * after being acted on, so the request plays at most once.
     */
    private int autoPlayTrack = -1;

    // --- Audio service and activity receivers ---
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * audioServiceBound is true between onServiceConnected and onStop or a disconnect.
     * bindRequested records that bindService was called and not yet balanced by unbindService,
     * which keeps onStart from binding a second time while a connection is still pending.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // --- Audio cache service ---
    private AudioCacheService audioCacheService;
    /**
     * True while the cache service connection is up; onStart binds only when it is false, and
     * onStop clears it together with the service reference.
     */
    private boolean cacheServiceBound;
    private AudioCacheApi pendingRequest;

    // --- Local broadcast manager and receivers ---
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;

    // --- Audio cache sync task ---
    private CacheSyncTask cacheSyncTask;

    // --- Recycler view ---
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // --- UI ---
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady records a refresh animation asked for before the options menu
     * existed, and onCreateOptionsMenu starts it then. needRefreshAction decides whether the
     * refresh menu item is kept at all. Both are saved across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    /**
     * Phase of the paused-time blink. The blink runnable shows the time label when this is true,
     * hides it when false, then flips it.
     */
    private boolean blinkVisible = false;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Created with the activity on the main thread. Task callbacks post dialog changes through it
     * so that the dialogs are always touched from the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Last text given to setTrackTitle, kept even while the title view reference is null. Other
     * code compares it with the no_track string to decide whether to overwrite or clear the title,
     * and it is saved across recreation.
     */
    private String statusText;
    private int lastRotation = -1;
    private boolean retainingInstance;
    private Toast toast = null;
    /**
     * Colors for active and inactive controls, recomputed by applyThemeColors. The shuffle and
     * repeat icons switch between them to show whether their mode is on.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    // --- Track info ---
    private boolean playlistExpandable;
    /**
     * The running details fetch and the item it is for. A non-null trackInfoItem is saved as
     * GettingTrackInfo so a recreated activity knows a request was under way. Both are cleared
     * when a result or failure arrives or the progress dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;
    AudioItem trackInfoItem;
    /**
     * True while the details dialog is open. It is saved so onPrepareDialog fills the dialog again
     * after recreation, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * URI of the last live stream whose info fetch came back empty. isDifferentFromLastHtml
     * compares against it, so that stream is not fetched again and basic details are shown
     * instead. It is saved with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the details dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog; it is reset to 0 whenever new details are shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the details dialog. A null or empty field hides its heading, divider and text
     * in onPrepareDialog, and all of them are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Called by the list adapter when a row is tapped. Negative positions are ignored; any other
     * position goes to playTrack, which also makes it the current track.
     */
    @Override
    public final void onItemSelected(int position)
    {
        if (position < 0)
        {
            // Invalid item
            return;
        }

        // Play the selected track
        playTrack(position);
    }

    @Override
    protected final boolean isAdEnabled()
    {
        return adPolicy.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio425823_activity_title);
    }

    @Override
    protected final String getArchiveName()
    {
        return "Audio";
    }


    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The parent loads its own ads first; this adds the placement in the content area of this
     * screen.
     */
    @Override
    public final void loadAds()
    {
        super.loadAds();
        AdLoader.load(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * A color of -1 means there is no new background, so only the text and icon colors are
     * reapplied. Any other color becomes the background of the music control bar, when that bar is
     * present.
     */
    @Override
    protected final void onToolbarColorChanged(int color, int textColor)
    {
        if (color != -1)
        {
            backgroundColor = color;
            LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(backgroundColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Builds the long-press menu for one track. Each entry's group ID names the action and its
     * item ID is the track index, which onContextItemSelected decodes, so the two methods must
     * agree on group numbers: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 details, 11 download
     * and play, 12 download, 13 cancel download, 14 to 17 playback, 18 reset position, 19 delete
     * download. An invalid index adds nothing.
     */
    @Override
    public final void addTrackContextMenu(ContextMenu menu, int index)
    {
        // Check if index is valid
        if (playlist == null || !playlist.isValidIndex(index))
        {
            // Nothing to do if index is invalid
            return;
        }

        final AudioItem item = playlist.getItem(index);
        // The details entry needs the item itself, so it is offered only when one exists; a null
        // item gets the generic header and no details entry.
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // hasTelephony reports false only when a TelephonyManager exists and says the device has
        // no phone radio, so tablets without one do not offer the ringtone entry.
        if (ringtoneEnabled && hasTelephony())
        {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundEnabled)
        {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundEnabled)
        {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled)
        {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }

        // Playback of this track: play, or pause, resume and stop while it is the service's
        // current track
        final boolean isCurrent = isPlaylistActive() && playlist.isCurrent(index);
        // isCurrent is false whenever the service is null, so the short-circuits keep the service
        // calls from running without it. Example: for the current track while playing, pause and
        // stop are added; while paused, resume and stop; while stopped, only play. Any other track
        // gets play alone.
        if (isCurrent && audioService.isPaused())
        {
            menu.add(15, index, 0, R.string.audio_context_menu_resume);
        }
        else if (!isCurrent || audioService.isStopped())
        {
            menu.add(14, index, 0, R.string.audio_context_menu_play);
        }
        if (isCurrent && audioService.isPlaying())
        {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
        }
        if (isCurrent && !audioService.isStopped())
        {
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
        }

        // The download cache holds remote tracks that are not live streams
        if (item != null && item.isRemote() && !item.type.isLiveStream())
        {
            // Without a bound cache service the status counts as NONE. The download entries are
            // then still offered, and the chosen action falls back to starting the cache service
            // by intent.
            final CacheItem.CacheStatus status = audioCacheService != null ? audioCacheService.getItem(item.uri).status : CacheItem.CacheStatus.NONE;
            // Example: a track queued or downloading gets only cancel; one whose file is cached
            // gets delete; any other remote track gets both download and play and plain download.
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
            {
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            }
            else if (audioCacheService != null && audioCacheService.hasCachedFile(item.uri))
            {
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            }
            else
            {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
            }
        }

        // A saved position is kept for tracks that are not live streams
        if (audioService != null && item != null && !item.type.isLiveStream() && (isCurrent || audioCacheService != null))
        {
            menu.add(18, index, 0, R.string.audio_context_menu_reset_position);
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Handles the return from the write-settings screen. The grant is read again with
     * canWriteSettings rather than from resultCode. If granted, the waiting sound request moves on
     * to the storage permission step; if not, it is dropped. Every code, including this one, is
     * still passed to the parent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == SET_WRITE_SETTINGS_REQUEST)
        {
            if (canWriteSettings())
            {
                // Continue with the request that needed the permission
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex  = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the music control buttons. Play, pause and stop become intents to the bound service
     * and do nothing before it connects. Previous and next go to the service only while it is
     * playing this list; otherwise they move the selection locally and redraw the list. Shuffle
     * and repeat cycle their modes and show a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        final int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // The service receives this playlist and a zero skip count before the play intent,
                // and the intent names the list's current track, or index 0 when there is no
                // playlist.
                audioService.setPlaylist(playlist);
                audioService.skipCount = 0;

                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                final int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.TRACK_INDEX", currentTrack);
                playIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                return;
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
                return;
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
                return;
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlaylistActive())
            {
                final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null)
            {
                // Select the previous track
                playlist.moveToPrevious();

                // Update the UI
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                // Playlist must not be null
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        else if (id == R.id.next)
        {
            if (isPlaylistActive())
            {
                final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null)
            {
                // Select the next track
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

                // Update the UI
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                // Playlist must not be null
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggle the shuffle state
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }

            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            return;
        }
        else if (id == R.id.indicator_repeat)
        {
            // Check the repeat state
            final Playlist.RepeatMode newRepeatMode;
            final int stringResId;
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Each step
            // shows a toast naming the new mode, and setRepeatMode stores the choice.
            switch (repeatMode)
            {
                case OFF:
                {
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    stringResId = R.string.repeating_current_song;
                    break;
                }

                case ONE_TRACK:
                {
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    stringResId = R.string.repeating_all_songs;
                    break;
                }

                case ALL_TRACKS:
                {
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    stringResId = R.string.repeat_is_off;
                    break;
                }

                default:
                {
                    // Illegal repeat mode
                    return;
                }
            }

            // Update the UI
            final String toastMessage = getString(stringResId);
            setRepeatMode(newRepeatMode, toastMessage);
        }
    }

    /**
     * Decodes an entry added by addTrackContextMenu: the item ID is the track index and the group
     * ID is the action. ID -1 and unknown groups go to the parent. Every handled group returns
     * true, even when its guards let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int trackIndex = item.getItemId();
        if (trackIndex == -1)
        {
            // The parent will take care of this
            return super.onContextItemSelected(item);
        }

        Intent serviceIntent;

        switch (item.getGroupId())
        {
            // The sound actions need write-settings access first, then storage access. With
            // write-settings already granted the flow goes straight to requestStoragePermission;
            // otherwise it explains and opens the settings screen, and onActivityResult resumes
            // it.
            case 1:
            {
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(SET_RINGTONE_REQUEST, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(SET_RINGTONE_REQUEST, trackIndex);
                    }
                }
                break;
            }

            case 2:
            {
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(SET_NOTIFICATION_REQUEST, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(SET_NOTIFICATION_REQUEST, trackIndex);
                    }
                }
                break;
            }

            case 3:
            {
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(SET_ALARM_REQUEST, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(SET_ALARM_REQUEST, trackIndex);
                    }
                }
                break;
            }

            case 4:
            {
                if (shareEnabled)
                {
                    // Share button was pressed
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        final AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null)
                        {
                            // Build the text to share
                            String text = buildListeningText(selectedItem);
                            // buildListeningText returns an empty string when the item has neither
                            // a title nor a URI, and the share text then names the app instead.
                            if (text.length() == 0)
                            {
                                // Use the fallback message
                                final String fallbackTitle = AppInfo.getAppName(this, appId);
                                text = getString(R.string.listening_to, fallbackTitle);
                            }

                            // Create an intent to share the message
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            // Selected item must not be null
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        // Playlist must not be null
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        // Share the message
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            // The details are fetched while the spinner dialog is prepared: showDialog(3) calls
            // onCreateDialog the first time and onPrepareDialog every time, and the latter reads
            // the trackInfoItem set here.
            case 6:
            {
                if (playlist != null)
                {
                    // Show a progress spinner and request track info
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null)
                    {
                        trackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Plain download. The bound cache service takes the request directly; without it the
            // cache service is started with a DOWNLOAD intent and AUTOPLAY false. Local tracks and
            // live streams are never downloaded.
            case 12:
            {
                // Download audio to cache
                if (playlist != null)
                {
                    final AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            // Send the request
                            audioCacheService.downloadItem(selectedItem.uri);
                        }
                        else
                        {
                            // Download audio in the background
                            serviceIntent = new Intent("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.FROM_URI", selectedItem.uri);
                            serviceIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }

            // Example: for the service's current track, the player seeks to 0 with auto-advance
            // off, and the stored progress is zeroed if the cache service is bound. For any other
            // track only the stored progress is zeroed, which needs the cache service. The list
            // redraws only when something changed.
            case 18:
            {
                // Reset the saved position of the track
                boolean dirty = false;
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))
                    {
                        // The track is the current one so rewind the player too
                        audioService.skipCount = 0;
                        audioService.setAutoAdvance(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        dirty = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        dirty = true;
                    }

                    if (dirty)
                    {
                        // Update the UI
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes through the bound cache service, or starts that service with a DELETE intent
            // carrying the URI when it is not bound.
            case 19:
            {
                // Delete cached audio
                if (playlist != null)
                {
                    final AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            // Send the request
                            audioCacheService.deleteItem(selectedItem.uri);
                        }
                        else
                        {
                            // Delete audio in the background
                            serviceIntent = new Intent("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.FROM_URI", selectedItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }

            // Download, then play. The play intent targets AudioService for this track index and
            // carries the playlist ID, the manager's action prefix, the title when there is one,
            // and a PendingIntent wrapping the manager's load intent for the playlist file. The
            // play intent is itself wrapped in a PendingIntent and handed to the cache service as
            // the autoplay intent.
            case 11:
            {
                // Download audio and play it when the download is complete
                if (playlist != null)
                {
                    final AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets a fresh request code. PendingIntents whose
                        // intents differ only in extras match an existing entry for the same code,
                        // so a fixed code would let a later request reuse an earlier track's
                        // extras.
                        final int requestCode = RequestCodes.next();
                        final Playlist cachePlaylist = playlist;
                        final String title = selectedItem.title;
                        final PendingIntent sender;
                        final Intent playIntent = new Intent("com.jalreza.surah.alwaqiah.terbaik.terlengkap.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.PLAYER_TYPE", 0);
                        if (cachePlaylist != null)
                        {
                            playIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.PLAYLIST_ID", cachePlaylist.id);
                        }
                        playIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio425823_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio425823_PlaylistManager.buildLoadIntent(this, "Audio425823_playlist.json");
                        playIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // Create a pending intent to start playback after download completes
                        sender = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (sender != null)
                        {
                            if (audioCacheService != null)
                            {
                                // Send the request
                                audioCacheService.download(selectedItem.uri, false, true, sender);
                            }
                            else
                            {
                                // Download audio in the background
                                serviceIntent = new Intent("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.FROM_URI", selectedItem.uri);
                                serviceIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.AUTOPLAY_INTENT", sender);
                                startService(serviceIntent);
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Cancelling works only while the cache service is bound. The status is read again
            // from its cache, so a download that has already finished is left alone. The cancel
            // intent goes to FileDownloader, started from the service's own context, with the URI,
            // the current time and the service's cache filename.
            case 13:
            {
                // Cancel a queued or running cache download
                if (playlist != null && audioCacheService != null)
                {
                    final AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null)
                    {
                        AudioCacheService cms = audioCacheService;
                        final String uri = selectedItem.uri;
                        if (cms.cache != null && uri != null && uri.length() > 0)
                        {
                            final CacheItem.CacheStatus status = cms.cache.getStatus(uri);
                            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
                            {
                                final Intent cancelIntent = new Intent("com.jalreza.surah.alwaqiah.terbaik.terlengkap.FileDownloader.action.CANCEL", null, cms.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.AUDIO_CACHE_FILENAME", cms.currentFilename);
                                cms.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            }

            // Pause and stop act only on the service's current track in this playlist.
            // Auto-advance is turned off and the skip count zeroed before the intent goes out.
            case 16:
            {
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrent(trackIndex))
                {
                    // Pause the current track
                    audioService.skipCount = 0;
                    audioService.setAutoAdvance(false);
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            case 17:
            {
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrent(trackIndex))
                {
                    // Stop the current track
                    audioService.skipCount = 0;
                    audioService.setAutoAdvance(false);
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            // Play and resume share one path: playTrack makes the track current and sends the play
            // intent.
            case 14:
            case 15:
            {
                playTrack(trackIndex);
                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Records the pending action, then asks through a confirm dialog. OK opens the system screen
     * for this package's write-settings access with SET_WRITE_SETTINGS_REQUEST, and
     * onActivityResult carries on from there. One listener serves both buttons, so any button
     * other than the positive one counts as a refusal and, like dismissing, clears the pending
     * state.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
        // Let the user know why permission is needed then request it
        pendingRequestCode = requestCode;
        pendingTrackIndex  = trackIndex;

        // Show the permission request
        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
            message,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int button)
                {
                    switch (button)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // Start the Manage Write Settings activity
                            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            final Uri packageUri = Uri.parse("package:com.jalreza.surah.alwaqiah.terbaik.terlengkap");
                            intent.setData(packageUri);
                            startActivityForResult(intent, SET_WRITE_SETTINGS_REQUEST);
                            break;
                        }

                        default:
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex  = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // User cancelled the dialog
                    pendingRequestCode = -1;
                    pendingTrackIndex  = -1;
                }
            }
        );
    }

    /**
     * Inflates the music controls, wires the buttons and restores the saved UI state, then obtains
     * the playlist. While the manager is busy it only restores the refresh state and waits for the
     * manager's broadcast; for an expandable list it asks the manager to load the saved file;
     * otherwise it builds the list in place from four resource arrays. Binding to the services
     * waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Create a local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity title
        applyTitle(R.string.Audio425823_activity_title);

        // Load the music and progress controls
        final ViewStub musicStub = findViewById(R.id.music_controls);
        // The controls come from a ViewStub. setInflatedId with NO_ID lets the inflated layout
        // keep the ID of its own root view instead of taking a new one.
        if (musicStub != null)
        {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(View.NO_ID);
            if (musicStub.inflate() == null)
            {
                musicStub.setVisibility(View.GONE);
            }
        }

        // Start or pause audio playback
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Skip to the previous or next track
        final ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        // Click the shuffle and repeat indicators to toggle shuffle/repeat state
        final ImageButton shuffleButtonIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleButtonIcon != null)
        {
            shuffleButtonIcon.setOnClickListener(this);
        }

        final ImageButton repeatButtonIcon = findViewById(R.id.indicator_repeat);
        if (repeatButtonIcon != null)
        {
            repeatButtonIcon.setOnClickListener(this);
        }

        // Get the recycler view
        recyclerView = findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1)
        {
            appId = AppInfo.getAppId(this);
        }

        boolean showTrackInfo;
        // showTrackInfo is true when the details dialog was open or a fetch was under way before
        // recreation. It later decides whether a cached playlist may be reused.
        if (savedInstanceState != null)
        {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                showTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            showTrackInfo = false;
        }

        // Check if the caller asked us to start a track
        final Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent. A requested track is played by setupRecyclerAdapter or
            // the service connection, whichever has both playlist and service first.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Check if the playlist manager is loading
        if (!Audio425823_PlaylistManager.isLoading(this))
        {
            // Check if the playlist can be expanded
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                // Load the saved playlist
                needRefreshAction = true;
                // A saved playlist up to one day old (86,400,000 ms) is accepted normally. While
                // details are being restored, a max age of 0 is passed instead.
                final boolean useCache = !showingTrackInfo && !showTrackInfo;
                loadPlaylist(useCache ? 86400000L : 0L);
            }
            else
            {
                // Build the playlist from the track resources
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio425823/playlist_8";
                builder.state = Playlist.Builder.State.RUNNING;
            final Resources resources = getResources();
            final String[] files = resources.getStringArray(R.array.Audio425823_track_files);
            final String[] titles = resources.getStringArray(R.array.Audio425823_track_titles);
            final String[] descriptions = resources.getStringArray(R.array.Audio425823_track_descriptions);
            final String[] track_types = resources.getStringArray(R.array.Audio425823_track_types);
            // Clear errors
            builder.items = null;
            builder.state = Playlist.Builder.State.RUNNING;
            expand:
            {
                // The four arrays are parallel, with entry i of each describing track i, so they
                // must have equal lengths. Example: three files, titles, descriptions and types
                // give three items. On a length mismatch items stays null, and the block still
                // stamps the time and marks the list expanded.
                if (files != null &&
                    titles != null &&
                    descriptions != null &&
                    track_types != null &&
                    files.length == titles.length &&
                    files.length == descriptions.length &&
                    files.length == track_types.length)
                {
                   // Create the item list and populate it with manually configured items
                    builder.items = new ArrayList<>(files.length);

                    for (int i = 0, nItems = files.length; i < nItems; i++)
                    {
                        if (builder.state == Playlist.Builder.State.CANCELLED)
                        {
                            // Cancelled: leave without marking the playlist as expanded
                            break expand;
                        }

                        // Create and add audio item
                        final String uri = files[i];
                        // Each type string must be the exact name of an AudioItem.Type constant,
                        // or valueOf throws IllegalArgumentException and onCreate fails.
                        final AudioItem.Type audioType = AudioItem.Type.valueOf(track_types[i]);
                        AudioItem.Builder audioItemBuilder = new AudioItem.Builder();
                        audioItemBuilder.uri = uri;
                        audioItemBuilder.title = titles[i];
                        audioItemBuilder.description = descriptions[i];
                        audioItemBuilder.type = audioType;
                        AudioItem audioItem = audioItemBuilder.build();
                        builder.items.add(audioItem);
                    }
                }

                // Mark the playlist as expanded
                builder.timestamp = System.currentTimeMillis();
                builder.state = Playlist.Builder.State.EXPANDED;
            }

                // The modes come from getShuffleMode and getRepeatMode, so the saved preferences
                // decide them, and the owner class name ties the list to this activity.
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                Playlist expandedPlaylist = builder.build();
                playlist = expandedPlaylist;
                setupRecyclerAdapter();
            }
        }
        else
        {
            // On a fresh start the refresh flags are recomputed from the playlist; after
            // recreation the values restored from the bundle stay.
            if (savedInstanceState == null)
            {
                needRefreshAction = Playlist.isExpandable(this);
                playlistExpandable = needRefreshAction;
            }

            // If the manager is mid-expansion, the spinner resumes at once, or as soon as the
            // options menu exists.
            if (Audio425823_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Set the volume control keys to control the audio music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        // Save the display orientation
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows the track details and is filled in onPrepareDialog; dialog 3 is the wait
     * spinner whose preparation starts the fetch. Both are managed dialogs, so the activity shows
     * them again after recreation and prepares them again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        final Dialog dialog;
        final AlertDialog.Builder builder;

        switch (id)
        {
            case 2:
            {
                final LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog fills its text views and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this)
                          .setTitle(R.string.track_info_dialog_title)
                          .setView(trackInfoView)
                          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                              @Override
                              public void onClick(DialogInterface dialog, int which)
                              {
                                  // Close the dialog
                                  showingTrackInfo = false;
                              }
                          })
                          .setOnCancelListener(new DialogInterface.OnCancelListener(){
                              @Override
                              public void onCancel(DialogInterface dialog)
                              {
                                  // Close the dialog
                                  showingTrackInfo = false;
                              }
                          });
                dialog = builder.create();
                break;
            }

            case 3:
            {
                final String message = getString(R.string.getting_track_info);
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops a fetch that is still running and forgets the item.
                // removeDialog drops the managed dialog, so the next showDialog(3) builds a fresh
                // one. If the task has already finished, nothing happens here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            // Cancel the info task if it is still running
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            // Make sure the dialog is closed
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Share is shown as an always-visible action when enabled and removed otherwise. The refresh
     * item is kept only when the playlist can be refreshed; its reference is stored for the
     * animation methods, and a spinner requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        boolean result;
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                // Start the refresh animation now that the menu item exists
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.inflateOptionsMenu(inflater, menu);

        return result;
    }

    @Override
    public void onDestroy()
    {
        // Cancels a details fetch still running before the activity goes, so its result has no
        // dialog to open.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        // onStop unbinds a connected service. A bind that never connected, or whose service
        // disconnected, is still requested and is released here.
        if (bindRequested)
        {
            unbindService(audioServiceConnection);
            bindRequested = false;
        }
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Repeat choices need a playlist and otherwise fall through to the
     * parent. Stop needs the service. Refresh saves the list position and then starts a new
     * expansion.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        final int id = item.getItemId();
        if (id == R.id.goto_current_track)
        {
            // Warn the user that there is no current track
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else
            {
                handled = false;
            }
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else
            {
                handled = false;
            }
        }
        else if (id == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else
            {
                handled = false;
            }
        }
        else if (id == R.id.shuffle_mode_off)
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        }
        else if (id == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.refresh)
        {
            // Save the list position before refreshing
            saveListIndex();

            // Start the expand playlist service
            expandPlaylist();
        }
        else if (id == R.id.share)
        {
            // Share text prefers what the service is playing: its now-playing text unless that is
            // the no_track placeholder, plus the item's URI when it is shareable. Without a
            // prepared service the playlist's current item is used, and with neither the app name
            // fills the message.
            String text = "";
            if (audioService != null && audioService.isPrepared())
            {
                final String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, trackTitle);
                }

                final AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isShareable())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                final AudioItem selectedItem = playlist.getCurrentItem();
                text = buildListeningText(selectedItem);
            }

            if (text.length() == 0)
            {
                // Use the fallback message
                final String fallbackTitle = AppInfo.getAppName(this, appId);
                text = getString(R.string.listening_to, fallbackTitle);
            }

            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
        }
        else
        {
            handled = false;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause()
    {
        // Saves the list position, current track and player state each time the screen leaves the
        // foreground.
        super.onPause();

        // Save the first visible list item
        saveListIndex();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on every showDialog. For the details dialog it copies the trackInfo fields into the
        // view. For the spinner it starts the right fetch for the item: stream info for live
        // streams, tags read from the asset file for bundled tracks, or a remote fetch for
        // anything else.
        super.onPrepareDialog(id, dialog);

        final TextView textView;
        switch (id)
        {
            case 2:
            {
                // While showingTrackInfo is false, or before the view has been inflated, the
                // dialog is left as it is.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    break;
                }

                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    String title = trackInfoTitle;
                    // A null or empty title shows the track_has_no_title text instead of a blank
                    // line.
                    if (title == null || title.length() <= 0)
                    {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                // Each optional field shows its heading, divider and text only when non-empty and
                // hides all three otherwise, so no empty section remains. The same pattern repeats
                // for album, year, stream info and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null)
                    {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistView != null) artistView.setVisibility(View.GONE);
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumView != null)
                    {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumView != null) albumView.setVisibility(View.GONE);
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearView != null)
                    {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearView != null) yearView.setVisibility(View.GONE);
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionView != null)
                    {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the description has been laid
                            // out; scrolling before layout would have no content height to move
                            // through.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                }
                break;
            }

            case 3:
            {
                final AudioItem item = trackInfoItem;
                // With no item there is nothing to fetch. The spinner is closed through a posted
                // call because it is still being shown while this method runs.
                if (item == null)
                {
                    // Nothing to request so make sure the dialog is closed
                    if (handler != null)
                    {
                        handler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                    break;
                }

                if (item.type.isLiveStream())
                {
                    // Shoutcast
                    if (isDifferentFromLastHtml(item.uri))
                    {
                        trackInfoItem = item;
                        final ShoutcastInfoTask.Listener shoutcastListener = new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onShoutcastInfoLoaded(ShoutcastInfo info)
                            {
                                showTrackInfoDialog(item, info);
                            }
                        };
                        ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(shoutcastListener);
                        trackInfoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(item.uri);
                    }
                    else
                    {
                        // Show the basic track info
                        showTrackInfoDialog(item, ShoutcastInfo.empty());
                    }
                    break;
                }

                trackInfoItem = item;
                final TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year)
                    {
                        // The task fields are cleared first so a later cancel of the spinner has
                        // nothing to stop, and the dialog switch runs through the handler.
                        // Example: a blank loaded title falls back to the item's own title, and
                        // the stream-info section is emptied because files carry none.
                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);

                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                if (item.isAsset())
                {
                    // Asset file
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                    trackInfoTask = assetInfoTask;
                    try
                    {
                        final String uri = item.uri;
                        final String assetFolder = playlist.folder;
                        // Assets live under the playlist's folder when it has one. Example: folder
                        // tracks with uri a.mp3 gives tracks/a.mp3, while a null or empty folder
                        // uses the uri alone.
                        final String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + uri : uri;
                        assetInfoTask.execute(getAssets().openFd(path));
                    }
                    catch (IOException ie)
                    {
                        // If the asset cannot be opened, basic details are shown instead of
                        // leaving the spinner up.
                        ie.printStackTrace();

                        trackInfoTask = null;
                        trackInfoItem = null;

                        // Show the basic track info instead
                        if (handler != null)
                        {
                            handler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    showTrackInfoDialog(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                    }
                    break;
                }

                // Remote file
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(item.uri);
                break;
            }
        }
    }

    /**
     * Checks the radio items matching the current modes each time the menu opens. Any shuffle mode
     * other than SEQUENTIAL checks shuffle on, and any repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Initialize the shuffle mode menu radio buttons
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        MenuItem menuItem;
        if (shuffleModeMenuItem != null)
        {
            final SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeMenu != null)
            {
                final int idToCheck;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                switch (shuffleMode)
                {
                    case SEQUENTIAL:
                    {
                        idToCheck = R.id.shuffle_mode_off;
                        break;
                    }

                    default:
                    {
                        idToCheck = R.id.shuffle_mode_on;
                        break;
                    }
                }

                menuItem = shuffleModeMenu.findItem(idToCheck);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        // Initialize the repeat mode menu radio buttons
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null)
        {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null)
            {
                final int idToCheck;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        idToCheck = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        idToCheck = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                    {
                        idToCheck = R.id.repeat_mode_off;
                        break;
                    }
                }

                menuItem = repeatModeMenu.findItem(idToCheck);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The track comes from pendingTrackIndex, since the system returns only the request code. An
     * empty result array means the prompt was dismissed and counts as a denial. The pending state
     * is cleared afterwards for every code, including codes passed to the parent.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case SET_RINGTONE_REQUEST:
            {
                // If result is cancelled the array will be empty
                final boolean permitted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (permitted)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case SET_NOTIFICATION_REQUEST:
            {
                final boolean permitted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (permitted)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case SET_ALARM_REQUEST:
            {
                final boolean permitted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (permitted)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Clear the pending request
        pendingRequestCode = -1;
        pendingTrackIndex  = -1;
    }

    @Override
    protected void onRestart()
    {
        // For an expandable list, coming back to the screen refreshes the ads and follows the
        // manager's last status: EXPANDED starts a fresh expansion, SAVED reloads the file with a
        // one-day max age, and any other status leaves the list as it is.
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.refresh();
            final PlaylistStatus status = Audio425823_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                final long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is handing itself over for a configuration change; onPause
        // resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        // Saves the details dialog state, its fetch and scroll position, the refresh flags and the
        // title text under the keys that onCreate reads. The scroll offset is stored only while
        // the details dialog is open and its view exists.
        super.onSaveInstanceState(outState);

        // Save the state

        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);

    }

    @Override
    public void onStart()
    {
        // Loads the player type preference, binds the audio service unless a bind is already
        // outstanding, binds the cache service, registers each local receiver once, then redraws
        // the controls. The connection callbacks arrive later, so this first redraw shows the idle
        // state until the audio service connects.
        super.onStart();

        // Load the preferred player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!audioServiceBound && !bindRequested)
        {
            bindRequested = true;
            // The bind intent carries the START action and player type 0, the same type that the
            // play intents send.
            final Intent startIntent = new Intent("com.jalreza.surah.alwaqiah.terbaik.terlengkap.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service
        if (!cacheServiceBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        final IntentFilter intentFilter;

        // Setup the audio service receiver
        if (audioServiceReceiver == null)
        {
            // Listen for audio service broadcasts
            intentFilter = new IntentFilter("com.jalreza.surah.alwaqiah.terbaik.terlengkap.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.jalreza.surah.alwaqiah.terbaik.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.jalreza.surah.alwaqiah.terbaik.terlengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.jalreza.surah.alwaqiah.terbaik.terlengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.jalreza.surah.alwaqiah.terbaik.terlengkap.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Setup the set ringtone receiver
        if (setRingtoneReceiver == null)
        {
            // Listen for ringtone set broadcasts
            final IntentFilter ringtoneFilter = new IntentFilter("com.jalreza.surah.alwaqiah.terbaik.terlengkap.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.jalreza.surah.alwaqiah.terbaik.terlengkap.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        // Setup the playlist manager receiver
        if (playlistManagerReceiver == null)
        {
            // Listen for playlist manager broadcasts
            final IntentFilter playlistFilter = new IntentFilter("com.jalreza.surah.alwaqiah.terbaik.terlengkap.Audio425823.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.jalreza.surah.alwaqiah.terbaik.terlengkap.Audio425823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.jalreza.surah.alwaqiah.terbaik.terlengkap.Audio425823.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.jalreza.surah.alwaqiah.terbaik.terlengkap.Audio425823.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.jalreza.surah.alwaqiah.terbaik.terlengkap.Audio425823.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        // Saves the playlist unless the manager is already saving it, cancels the cache sync,
        // unbinds both services and unregisters the receivers, so no broadcast reaches a hidden
        // screen. The cached title and seek bar views are cleared and looked up again on the next
        // start.
        super.onStop();

        // Save the playlist if the playlist manager is not already saving it
        final boolean saving = Audio425823_PlaylistManager.isSaving(this);
        if (playlistExpandable && !saving)
        {
            savePlaylist();
        }

        // Cancel the sync task
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the audio service
        if (audioServiceBound)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            // Clearing bindRequested here lets the next onStart bind again.
            bindRequested = false;
        }

        // Unbind the audio cache service
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        // Unregister the audio service receiver
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the set ringtone receiver
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister the playlist manager receiver
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // Make sure the refresh animation is stopped
        stopRefreshAnimation();
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount is rejected because the sound file must be
     * written.
     */
    private static boolean isExternalStorageMounted()
    {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A device lacks telephony only when the manager exists and reports PHONE_TYPE_NONE; a missing
     * manager is treated as having telephony.
     */
    private boolean hasTelephony()
    {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Turns audio service broadcasts into UI updates. Broadcasts are dropped while the service is
     * unbound or playing another playlist, so another list's state never shows on this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Ignore broadcasts for other playlists
            if (!isPlaylistActive())
            {
                return;
            }

            if ("com.jalreza.surah.alwaqiah.terbaik.terlengkap.broadcast.STATE_CHANGED".equals(action))
            {
                // Update the UI as needed
                final String stateString = intent.getStringExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.STATE");
                intent.getIntExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant, since valueOf throws on a
                // missing or unknown name. Every state, handled or not, ends with a list redraw so
                // the playing row updates.
                switch (AudioService.PlayerState.valueOf(stateString))
                {
                    // Preparing shows the new title and the pause button at once and zeros the
                    // seek bar and time before any position arrives.
                    case Preparing:
                    {
                        // Show the now playing text
                        if (audioService != null)
                        {
                            final String nowPlayingText = audioService.getNowPlayingText();
                            setTrackTitle(nowPlayingText);
                        }

                        // Change to pause button
                        updatePlayPauseButtons(true);
                        resetCurrentTimeBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        // Stopping zeros the seek bar and time, shows play, stops the blink and
                        // clears a real track title while leaving the no_track text in place.
                        resetSeekPosition();
                        updatePlayPauseButtons(false);
                        resetCurrentTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Playing redraws everything through updatePlaybackUi, which also sets the
                    // seek range and schedules the per-second progress updates.
                    case Playing:
                    {
                        // Change to pause button
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetCurrentTimeBlink();
                        break;
                    }

                    case Paused:
                    {
                        // Show the play button
                        updatePlayPauseButtons(false);

                        // Blink the time
                        startBlinking();
                        break;
                    }

                    default:
                    {
                        // Ignore other states
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.jalreza.surah.alwaqiah.terbaik.terlengkap.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the UI
                if (seekBar != null)
                {
                    // The seek bar and the time label both take the reported position, so they
                    // always agree.
                    final int progress = intent.getIntExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
            else if ("com.jalreza.surah.alwaqiah.terbaik.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Update the track title
                final String nowPlayingText = intent.getStringExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.NOW_PLAYING_TEXT");
                final String s;
                // Example: an empty text shows no_track; a text arriving while the player is
                // stopped and a real title is displayed clears the title; any other text is shown
                // as it is.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    s = getString(R.string.no_track);
                }
                else if (audioService != null &&
                         audioService.getState() == AudioService.PlayerState.Stopped &&
                         statusText != null &&
                         !statusText.equals(getString(R.string.no_track)))
                {
                    // Clear the title while the player is stopped
                    s = "";
                }
                else
                {
                    s = nowPlayingText;
                }

                setTrackTitle(s);

            }
            else if ("com.jalreza.surah.alwaqiah.terbaik.terlengkap.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.jalreza.surah.alwaqiah.terbaik.terlengkap.broadcast.ERROR".equals(action))
            {
                // Display the error message
                String error = intent.getStringExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED install the manager's playlist,
     * keep the saved repeat and shuffle modes, sync it with the service and rebuild the list.
     * NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.jalreza.surah.alwaqiah.terbaik.terlengkap.Audio425823.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Check if the service is using this activity's playlist
                boolean isSamePlaylist = true;
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or one equal to the old list. A null service makes it false, which also
                // keeps the later service calls from running.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    isSamePlaylist = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get a copy of the playlist
                Playlist p = Audio425823_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    // Set the current playlist
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The new list is synced before the adapter is rebuilt, so the service's
                    // current track is already selected when the rows are drawn.
                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();

                    // Show the shuffle icon and playlist repeat mode
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the current playlist
                    savePlaylist();

                    if (isSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.skipCount = 0;
                    }

                    // Update the player buttons
                    updatePlaybackUi();

                    // Start the blink timer
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.jalreza.surah.alwaqiah.terbaik.terlengkap.Audio425823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Playlist is not available so expand it
                expandPlaylist();
            }
            else if ("com.jalreza.surah.alwaqiah.terbaik.terlengkap.Audio425823.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Check if the service is using this activity's playlist
                boolean isSamePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    isSamePlaylist = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get a copy of the playlist
                Playlist p = Audio425823_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    // Set the current playlist
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();

                    // Show the shuffle icon and playlist repeat mode
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Unlike LOADED, no save follows here, because the expansion request already
                    // asked the manager to save after expanding.
                    if (isSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.skipCount = 0;
                    }
                }

                // Update the refresh menu item
                stopRefreshAnimation();

            }
            else if ("com.jalreza.surah.alwaqiah.terbaik.terlengkap.Audio425823.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.jalreza.surah.alwaqiah.terbaik.terlengkap.Audio425823.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Get the status
                final String statusString = intent.getStringExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // Update the UI
                    switch (PlaylistStatus.valueOf(statusString))
                    {
                        case ERROR_EXPANDING:
                        {
                            // Stop the refresh animation
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.jalreza.surah.alwaqiah.terbaik.terlengkap.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.jalreza.surah.alwaqiah.terbaik.terlengkap.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Plays the specified track.
     * @param trackIndex specifies which track to play
     */
    private void playTrack(int trackIndex)
    {
        // Make sure we have a valid playlist
        if (playlist != null)
        {
            // Start at the specified track
            playlist.setCurrentIndex(trackIndex);
        }

        // Tell the audio service to play the playlist
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter, so with no adapter or no service nothing is sent,
        // though the current index set above stays changed.
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (selectedItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.skipCount = 0;
            audioService.setAutoAdvance(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the title view reference makes updatePlaybackUi replace the title with the
            // service's now-playing text, since it treats a null view as having no title yet.
            trackTitleView = null;
            // If the service is not bound, the play intent is also used to bind, and the
            // connection callback redraws the controls once it arrives.
            if (!audioServiceBound)
            {
                // Wait for the service to bind before updating the UI
                bindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                // Update the UI now
                updatePlaybackUi();
            }
        }
    }

    /**
     * Initializes the recycler adapter with the playlist.
     */
    private void setupRecyclerAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created once; later calls, for example after a new playlist arrives, hand
        // the existing adapter the new list.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else
        {
            // Update the playlist after an orientation change
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Restore the list position in case of orientation change
        restoreListIndex();

        if (playlist != null && audioService != null)
        {
            // An auto-play request starts only when the service is stopped, or paused on a
            // different list. Example: paused on this same list, the request is dropped and the
            // pause stays; while anything is playing it is dropped too. autoPlayTrack is cleared
            // either way.
            if (autoPlayTrack >= 0)
            {
                // Play the requested track
                final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    return;
                }

                // The pending request follows the same rule, starting from track 0.
                final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                {
                    playTrack(0);
                }
            }

            // Reset this flag
            autoPlayPending = false;
        }
    }

    /**
     * Hands the specified playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                // current is the playlist field, which both callers have already set to
                // newPlaylist, so the field-by-field comparison checks the service's list against
                // the new one.
                final Playlist current = playlist;
                boolean same = true;
                // same stays true when both are one object or every listed field matches; a null
                // activity playlist counts as different.
                if (current != servicePlaylist)
                {
                    if (current != null)
                    {
                        if (!ObjectUtils.areEqual(servicePlaylist.name, current.name)
                                || !ObjectUtils.areEqual(servicePlaylist.id, current.id)
                                || !ObjectUtils.areEqual(servicePlaylist.source, current.source)
                                || !ObjectUtils.areEqual(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.areEqual(servicePlaylist.updateMode, current.updateMode)
                                || !ObjectUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.areEqual(servicePlaylist.position, current.position)
                                || !ObjectUtils.areEqual(servicePlaylist.items, current.items)
                                || !ObjectUtils.areEqual(servicePlaylist.playOrder, current.playOrder))
                        {
                            same = false;
                        }
                    }
                    else
                    {
                        same = false;
                    }
                }

                if (!same)
                {
                    // A differing list that the service does not treat as the same playlist is not
                    // handed over at all, and the service keeps its own list.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's current index is used as it is only if it points at the item
                    // actually playing. Otherwise the playing item is looked up in the new list,
                    // first with equals, then by case-insensitive URI. Example: the service plays
                    // a.mp3, found at index 4 of the new list, so index 4 becomes current; with no
                    // match the new list's index is left unchanged.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        // Find the service's current item in the new playlist
                        final AudioItem nowPlaying = audioService.getCurrentItem();
                        index = -1;
                        if (nowPlaying != null)
                        {
                            if (newPlaylist.items != null)
                            {
                                for (int i = 0, size = newPlaylist.items.size(); i < size; i++)
                                {
                                    if (nowPlaying.equals(newPlaylist.items.get(i)))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            // Fall back to matching the URI
                            if (index == -1)
                            {
                                final String uri = nowPlaying.uri;
                                if (newPlaylist.items != null && uri != null)
                                {
                                    for (int i = 0, size = newPlaylist.items.size(); i < size; i++)
                                    {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
                                        {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Whenever the service already held a list, the new list takes over the player's
                // state before it is handed over, whether or not the lists matched.
                newPlaylist.state = audioService.getState();
            }

            // Handed over with a zero skip count even when the service had no list before.
            audioService.setPlaylist(newPlaylist);
            audioService.skipCount = 0;
        }
    }

    private void resetSeekPosition()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void startBlinking()
    {
        // Posts the first blink tick after the timer's interval unless the timer is already
        // running, so the tick is never posted twice.
        if (blinkTimer != null)
        {
            final BlinkTimer timer = blinkTimer;
            if (!timer.running)
            {
                timer.handler.postDelayed(timer.tick, timer.intervalMillis);
                timer.running = true;
            }
        }
    }

    private boolean isCacheFileAvailable(String path)
    {
        // True only when the cache service is bound, the path is non-empty and the file the
        // service maps it to exists.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Returns the audio preferences object.
     * @return the audio preferences.
     */
    private SharedPreferences getAudioPrefs()
    {
        // Repeat and shuffle are stored here under "REPEAT_MODE" and "PLAYLIST_MODE", separate from
        // the activity-local preferences used for the list position.
        return getSharedPreferences("com.jalreza.surah.alwaqiah.terbaik.terlengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The saved preference comes first. Because loadSavedRepeatMode supplies OFF for a missing
        // key, the playlist, service and OFF fallbacks apply only when it returns null.
        // getShuffleMode follows the same order with SEQUENTIAL as the default.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences settings = getAudioPrefs();
        if (settings != null)
        {
            final String defaultModeString = Playlist.RepeatMode.OFF.name();
            final String modeString = settings.getString("REPEAT_MODE", defaultModeString);
            // A stored value that is not a RepeatMode constant name makes valueOf throw
            // IllegalArgumentException; the same holds for the shuffle mode below.
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences settings = getAudioPrefs();
        if (settings != null)
        {
            final String defaultModeString = Playlist.ShuffleMode.SEQUENTIAL.name();
            final String modeString = settings.getString("PLAYLIST_MODE", defaultModeString);
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }

        return shuffleMode;
    }

    /**
     * Restores the list position.
     */
    private void restoreListIndex()
    {
        // Scroll to the saved list position
        final int index;

        final SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            // Position 0 is used when nothing has been saved yet.
            index = settings.getInt(LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the current list position.
     */
    private void saveListIndex()
    {
        if (layoutManager != null)
        {
            // Save the first visible item position
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION occurs when no row is fully visible, for example with an empty list, and
            // is stored as 0.
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION)
            {
                firstVisibleItemPosition = 0;
            }

            final SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX, firstVisibleItemPosition);
                    // Save the player state and current track
                    Playlist p = playlist;
                    if (p != null)
                    {
                        editor.putString(PLAYER_STATE, p.state.name());
                        editor.putInt(CURRENT_TRACK, p.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause or the
                    // refresh continues.
                    editor.commit();
                }
            }
        }
    }

    private void showConfirmDialog(final String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener)
    {
        final int okResId = android.R.string.ok;
        final int cancelResId = android.R.string.cancel;

        // Both buttons share one listener, which tells them apart by the button code; dismissing
        // with back or an outside touch goes to the separate cancel listener.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(okResId, listener)
            .setNegativeButton(cancelResId, listener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Returns true if the audio service is using this activity's playlist.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void setTotalTimeText(final String durationText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(durationText);
        }
    }

    private void setCurrentTimeText(final String currentTimeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * textColor -1 means take the primary text color from the toolbar theme, keeping the current
     * color when the theme attribute is missing. The inactive color is computed from the theme and
     * the active color, and equals the active color without a toolbar theme. Playback controls and
     * time labels get the active color; shuffle and repeat start inactive until their icons are
     * updated.
     */
    private void applyThemeColors(int textColor)
    {
        // Get the theme colors
        if (textColor == -1)
        {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                final Context themedContext = ThemeUtils.createThemedContext(this, toolbarTheme);
                activeColor = ThemeUtils.getPrimaryTextColor(themedContext);
            }
        }
        else
        {
            activeColor = textColor;
        }

        inactiveColor = activeColor;
        final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            final Context themedContext = ThemeUtils.createThemedContext(this, themeId);
            inactiveColor = ThemeUtils.getSecondaryTextColor(themedContext, activeColor);
        }

        // Apply the colors
        ImageView imageButton = findViewById(R.id.play);
        if (imageButton != null)
        {
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = findViewById(R.id.pause);
        if (imageButton != null)
        {
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        imageButton = findViewById(R.id.prev);
        if (imageButton != null)
        {
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = findViewById(R.id.next);
        if (imageButton != null)
        {
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null)
        {
            imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

    }

    private String getSoundTypeName(final int ringtoneType)
    {
        final String name;
        // Throws for any type other than the three RingtoneManager sound types; the callers here
        // pass only those.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                name = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                name = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                name = getString(R.string.alarm_sound);
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return name;
    }

    /**
     * Checks, in order, mounted storage, a valid item, that the item is not a live stream, and
     * telephony for ringtones, with a toast naming the sound type for each failure. Only then is
     * SetRingtoneService started with the item, the playlist folder and the type.
     */
    private void setAsSound(final int itemPosition, final int ringtoneType)
    {
        AudioItem selectedItem;

        if (!isExternalStorageMounted())
        {
            // Need external storage to set as sound
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (playlist != null)
        {
            // Get the selected item
            selectedItem = playlist.isValidIndex(itemPosition) ? playlist.getItem(itemPosition) : null;
            if (selectedItem != null)
            {
                // Cannot set live stream as a sound file so complain
                final boolean isLiveStream = selectedItem.type.isLiveStream();
                if (isLiveStream)
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Cannot set a ringtone without telephony so complain
                final boolean ringtoneSupported = hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE;
                if (!ringtoneSupported)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // Start the set ringtone service with the intent
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.SetRingtoneService.AUDIO_ITEM", selectedItem);
                intent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else
            {
                // Selected item must not be null
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // Playlist must not be null
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings()
    {
        // Write-settings access needs no grant before Android 6.0 (API 23), so it counts as given
        // there.
        boolean writeSettingsGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        if (!writeSettingsGranted)
        {
            writeSettingsGranted = Settings.System.canWrite(this);
        }

        return writeSettingsGranted;
    }

    /**
     * Records the request, then asks for storage write access if it is missing: through an
     * explanation dialog when the system advises one, otherwise directly. If access is already
     * granted, the sound is applied at once and the pending state cleared; after a prompt,
     * onRequestPermissionsResult finishes the job.
     */
    private void requestStoragePermission(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex  = trackIndex;

        // Check if permission is needed
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Let the user know why permission is needed then request it
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                    message,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int button)
                        {
                            switch (button)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // Request permission from the user
                                    ActivityCompat.requestPermissions(
                                        Audio425823.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode
                                    );
                                    break;
                                }

                                default:
                                {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex  = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // User cancelled the dialog
                            pendingRequestCode = -1;
                            pendingTrackIndex  = -1;
                        }
                    }
                );
            }
            else
            {
                // No explanation needed, request the permission
                ActivityCompat.requestPermissions(
                    this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode
                );
            }
        }
        else
        {
            switch (requestCode)
            {
                case SET_RINGTONE_REQUEST:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case SET_NOTIFICATION_REQUEST:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case SET_ALARM_REQUEST:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                {
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex  = -1;
        }
    }

    private String buildListeningText(AudioItem audioItem)
    {
        // Check the selected item parameter
        String text = "";
        // Example: title "T", album "A" and year "Y" give "T (A, Y)", and a shareable item adds "
        // " plus its URI. Without a title, only the URI is used. A null item, or one with
        // neither, gives an empty result.
        if (audioItem != null)
        {
            // Check the title
            text = audioItem.title;
            if (text != null && text.length() > 0)
            {
                // Check the track info
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title T with only an artist R and a year Y gives T (R, Y); with only a
                // year, T (Y).
                if (hasAlbum || hasArtist || hasYear)
                {
                    // Add the track info
                    text += " (";
                    if (hasAlbum)
                    {
                        text += album;
                        if (hasArtist)
                        {
                            text += ", " + artist;
                        }

                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        text += artist;
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }

                    text += ")";
                }

                // Add the URL for shareable items
                if (audioItem.isShareable())
                {
                    // Add a space between the title and the URL if needed
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
            else
            {
                // No title so check the URL
                text = audioItem.uri;
                if (text != null && text.length() > 0)
                {
                    text = audioItem.uri;
                }
                else
                {
                    text = "";
                }
            }
        }
        // Empty text gives an empty result, so callers fall back to the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Asks the manager service to load the saved JSON file, passing the maximum accepted age in
     * milliseconds. PlaylistManagerReceiver handles the outcome.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Ask the playlist manager to load the saved playlist
        final Intent loadPlaylistIntent = new Intent(
                "com.jalreza.surah.alwaqiah.terbaik.terlengkap.Audio425823.PlaylistManager.action.LOAD",
                null,
                this,
                Audio425823_PlaylistManager.class
        );
        loadPlaylistIntent.putExtra(
                "com.jalreza.surah.alwaqiah.terbaik.terlengkap.PlaylistManager.extra.FILENAME",
                "Audio425823_playlist.json"
        );
        loadPlaylistIntent.putExtra(
                "com.jalreza.surah.alwaqiah.terbaik.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis
        );
        startService(loadPlaylistIntent);
    }

    /**
     * The playlist is published with setCurrentPlaylist before the SAVE intent is sent, since the
     * intent itself carries only the filename.
     */
    private void savePlaylist()
    {
        final Intent savePlaylistIntent = new Intent(
                "com.jalreza.surah.alwaqiah.terbaik.terlengkap.Audio425823.PlaylistManager.action.SAVE",
                null,
                this,
                Audio425823_PlaylistManager.class
        );
        savePlaylistIntent.putExtra(
                "com.jalreza.surah.alwaqiah.terbaik.terlengkap.PlaylistManager.extra.FILENAME",
                "Audio425823_playlist.json"
        );
        Audio425823_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Redraws the controls from the service. When the service is missing or playing another list,
     * everything resets to idle: seek bar disabled at 0, play shown, 0:00 times and the no_track
     * title. Otherwise the seek range is the track duration, position and times are copied in, and
     * a progress update is scheduled one second later while playing.
     */
    private void updatePlaybackUi() {

        // Get the seek bar
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            // Nothing to update without the controls
            return;
        }

        // Check if the audio service is available and is using this playlist
        if (audioService == null || !isPlaylistActive()) {
            // Disable the seekbar
            seekBar.setEnabled(false);

            // Reset the seekbar
            seekBar.setProgress(0);

            // Show the play button
            updatePlayPauseButtons(false);

            // Reset the time
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            // Reset the title text
            setTrackTitle(getString(R.string.no_track));

            resetCurrentTimeBlink();

            // Update the list selection
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        // Set the track title
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());

            // The title is replaced by the now-playing text only when there is no title view yet
            // or the title is empty or the placeholder, so an error message set earlier stays
            // visible.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                // Show the now playing text
                setTrackTitle(audioService.getNowPlayingText());
            }

            // Show the current position if it is valid
            final int position = audioService.getPosition();
            final String currentTimeText;
            // A position of -1 from the service means unknown and shows 0:00 with the bar at 0; a
            // duration of -1 likewise shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                currentTimeText = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
                currentTimeText = "0:00";
            }
            setCurrentTimeText(currentTimeText);

            // Show the duration in the total time field
            final int duration = audioService.getDuration();
            final String totalTimeText;
            if (duration != -1) {
                totalTimeText = TimeFormatter.format(duration);
            } else {
                totalTimeText = "0:00";
            }
            setTotalTimeText(totalTimeText);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            // Clear the progress
            seekBar.setProgress(0);
        }

        // Add a seekbar listener that updates the stream position when the slider moves
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // Only drags by the user seek; progress set by code is ignored. A drag while
                // another list plays moves only the time label.
                if (fromUser && audioService != null) {
                    if (isPlaylistActive()) {
                        audioService.seekTo(progress);
                    }

                    // Update the time right away
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
        });

        // Update the play/pause buttons
        updatePlayPauseButtons(audioService.isPlaying());
    }



    /**
     * Updates the state of the play and pause buttons based on the specified state.
     * @param isPlaying Indicates if the audio player is playing.
     */
    private void updatePlayPauseButtons(final boolean isPlaying)
    {
        // Show the play or pause button
        final boolean showPause = isPlaying && isPlaylistActive();
        // Exactly one of play and pause is visible at a time: pause only while the service is
        // playing this playlist.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shared end point of the stream-info fetch and the fallback paths. It clears the task state
     * at once, then, on the handler, closes the spinner, fills the fields from the stream info and
     * opens the details dialog.
     */
    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info)
    {
        // The info request is finished
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Close the "Please wait" dialog if it is still open
                    removeDialog(3);

                    setShoutcastTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // A stream that gave no info is not asked again.
                    if (info == ShoutcastInfo.empty() && isDifferentFromLastHtml(item.uri))
                    {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Fills the track info fields from the item and its Shoutcast info.
     */
    private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        final String shoutcast;
        // The empty() instance is compared by identity, so only that shared instance counts as no
        // info.
        if (info != null && info != ShoutcastInfo.empty())
        {
            final String crlf = System.getProperty("line.separator");

            // Append the song title from the stream metadata if available
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + crlf + crlf + info.getSongTitle() : item.title;

            // Any non-zero serverStatus reads as online. The listener counts and the bitrate fill
            // string templates, one per line.
            final int onlineResId = info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            shoutcast = getString(onlineResId) + crlf
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + crlf
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            // Use the track name as the title
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Stream details carry no artist, album or year, so those sections are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isDifferentFromLastHtml(String url)
    {
        // A null URL counts as not different, so no fetch is started for it.
        boolean isDifferent = url != null && !url.equals(lastBadHtml);
        return isDifferent;
    }

    /**
     * One Toast is created lazily and reused, with its text replaced each time, so quick mode
     * toggles show the latest message. Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        // Make sure the string is not empty or null
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                // Reuse the toast with the new message text
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, which may be the same
     * object, then updates the icon, saves the mode under PLAYLIST_MODE and shows the toast.
     * Switching to SHUFFLE reshuffles the activity's list first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist service = null;
        if (audioService != null)
        {
            service = audioService.getPlaylist();
        }

        if (service != null)
        {
            // Set the shuffle mode
            service.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                final Playlist target = service;
                boolean copiedTrackOrder = false;

                // Use the same track order as this activity's playlist when possible
                if (playlist != null)
                {
                    Playlist source = playlist;
                    if (source != null && source.playOrder != null)
                    {
                        // The service's list copies the activity's play order when it has no items
                        // or the sizes agree, so both lists play in the same order; otherwise it
                        // shuffles on its own. Example: two lists of five tracks share one order,
                        // while five against six shuffle separately.
                        if (target.items == null || target.items.size() == 0 || source.playOrder.size() == target.items.size())
                        {
                            target.playOrder = new ArrayList<>(source.playOrder);
                            copiedTrackOrder = true;
                        }
                    }
                }

                if (!copiedTrackOrder)
                {
                    target.shuffle();
                }
            }
        }

        // Update the UI
        updateShuffleIcon(shuffleMode);

        // Save the new mode to a preference
        final SharedPreferences settings = getAudioPrefs();
        if (settings != null)
        {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show the requested toast
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * The service is told first, then the in-memory list, the icon and the REPEAT_MODE preference,
     * which getRepeatMode reads before anything else.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        // Save the repeat mode to the audioService
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Update the current playlist in memory
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the UI
        updateRepeatIcon(repeatMode);

        // Save the setting persistently
        final SharedPreferences settings = getAudioPrefs();
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show the requested toast
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current image and only recolors it with the active color; SEQUENTIAL
     * resets the image and uses the inactive color.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            final int id;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    // Set the icon image
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    // Set the icon color
                    id = inactiveColor;
                    break;
                }

                case SHUFFLE:
                {
                    // Set the icon color
                    id = activeColor;
                    break;
                }

                default:
                {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    // Turn off the icon
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffleIcon.setColorFilter(id, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat image in the inactive color, ONE_TRACK the repeat-one image in
     * the active color, and ALL_TRACKS the plain image in the active color.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon == null)
        {
            return;
        }

        final int color;
        switch (repeatMode)
        {
            case OFF:
            {
                // Set the icon image
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                // Set the icon color
                color = inactiveColor;
                break;
            }

            case ONE_TRACK:
            {
                // Set the icon image
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                // Set the icon color
                color = activeColor;
                break;
            }

            case ALL_TRACKS:
            {
                // Set the icon image
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

                // Set the icon color
                color = activeColor;
                break;
            }

            default:
            {
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }

        repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Records the text in statusText even when the view is not found, so later title checks and
     * the saved state still see it.
     */
    private void setTrackTitle(String titleText)
    {
        statusText = titleText;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(titleText);
        }
    }

    private void resetCurrentTimeBlink()
    {
        // Acts only once the time view has been looked up; it stops the blink and leaves the time
        // label visible.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Publishes a playlist built from the path and the modes to the manager, then starts EXPAND
     * with the four track array resource IDs and the file name, asking for a save afterwards.
     * PlaylistManagerReceiver stops the spinner on PLAYLIST_EXPANDED or an expansion error.
     */
    private void expandPlaylist()
    {
        // --- Run the playlist manager service ---

        // Configure the playlist
        final Intent managePlaylistIntent = new Intent(
            "com.jalreza.surah.alwaqiah.terbaik.terlengkap.Audio425823.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio425823_PlaylistManager.class
        );

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio425823/playlist_8";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist p = builder.build();
        Audio425823_PlaylistManager.setCurrentPlaylist(p);

        // Pass the audio items collection resource IDs via the intent
        managePlaylistIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio425823_track_files);
        managePlaylistIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio425823_track_titles);
        managePlaylistIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio425823_track_descriptions);
        managePlaylistIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio425823_track_types);

        // Save this playlist to the playlist file
        managePlaylistIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.PlaylistManager.extra.FILENAME", "Audio425823_playlist.json");
        managePlaylistIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the service
        startService(managePlaylistIntent);

        // --- Update UI ---

        // Show the refresh progress
        startRefreshAnimation();
    }

    /**
     * Before the options menu exists there is no item to expand, so the request is kept in
     * startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        // Show the animation, or remember to show it once the menu item exists
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any deferred request, so a later menu creation does not start the spinner.
     */
    private void stopRefreshAnimation()
    {
        // Hide the animation
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Brings cache entries in line with the files on disk and with the player, on a background
     * thread, after the cache service connects. It returns true when any entry changed, and
     * onPostExecute then redraws the list unless the task was cancelled. onStop cancels it, and
     * each loop checks isCancelled between tracks.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Set by the caller before execute; the task reads the activity's playlist and services
         * through it.
         */
        Audio425823 activity;

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            // Only do this if we have a valid playlist and cache service
            final Playlist playlist = activity.playlist;
            boolean updated = false;
            if (playlist != null && activity.audioCacheService != null)
            {
                // Get the external storage status
                final String state = Environment.getExternalStorageState();
                // Read-only media counts here too, since checking that a cached file exists needs
                // no write access.
                final boolean storageReady = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                // Check the network status
                final boolean isOnline = NetworkChecker.isOnline();

                if (activity.audioService != null)
                {
                    // Get the currently playing item
                    final boolean isActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem nowPlaying;
                    if (isActive)
                    {
                        nowPlaying = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        nowPlaying = AudioItem.emptyItem();
                    }
                    final int n = activity.playlist.getTrackCount();
                    updated = false;
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            final String uri = item.uri;
                            // URIs are compared after normalizeUri and without regard to case.
                            final boolean isCurrentItem = nowPlaying != null &&
                                    item.uri != null &&
                                    nowPlaying.uri != null &&
                                    AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(nowPlaying.uri));

                            // Check the cache status
                            if (activity.audioCacheService.containsItem(uri))
                            {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Example: a pinned entry whose file is gone is unpinned; a
                                // downloaded, unpinned entry is pinned when its file exists and
                                // reset to NONE when it does not.
                                if (cacheItem.pinned)
                                {
                                    // Unpin the item if its file is gone
                                    if (!(storageReady && activity.isCacheFileAvailable(cacheItem.path)))
                                    {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    // Pin the downloaded item if its file exists
                                    if (storageReady && activity.isCacheFileAvailable(cacheItem.path))
                                    {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }

                                final CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Queued downloads are sent again while online, but only for
                                // remote, non-live tracks. Entries still marked PLAYING or
                                // STREAMING for a track that is no longer current are set to
                                // STOPPED.
                                if (isOnline && cacheStatus == CacheItem.CacheStatus.QUEUED)
                                {
                                    // Retry queued downloads
                                    if (item.isRemote() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }
                                }
                                else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING)
                                        && (!isActive || !isCurrentItem))
                                {
                                    // The item is no longer playing
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    updated = true;
                                }
                            }

                            // For the current track the entry follows the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other player
                            // state the entry is left as it is and the loop moves on.
                            if (isActive && isCurrentItem)
                            {
                                // Mirror the player state for the current item
                                final CacheItem.CacheStatus playStatus;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        playStatus = CacheItem.CacheStatus.STREAMING;
                                    }
                                    else
                                    {
                                        playStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    playStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, playStatus);
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the pin checks run. A pinned entry whose file
                    // exists is skipped, as is an unpinned entry that is not DOWNLOADED; any other
                    // entry found in the cache counts as an update.
                    final int n = activity.playlist.getTrackCount();
                    updated = false;
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            final String uri = item.uri;

                            // Check the cache status
                            if (activity.audioCacheService.containsItem(uri))
                            {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned)
                                {
                                    if (storageReady && activity.isCacheFileAvailable(cacheItem.path))
                                    {
                                        continue;
                                    }

                                    // Clear the pinned status
                                    activity.audioCacheService.setItemPinned(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    // Pin the downloaded item if its file exists
                                    if (storageReady && activity.isCacheFileAvailable(cacheItem.path))
                                    {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                final AudioCacheService service = activity.audioCacheService;
            }

            return updated;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean updated)
        {
            if (!isCancelled() && updated && activity.recyclerView != null)
            {
                // Update the UI
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Takes the service from the binder, redraws the controls and reconciles the playlists. If the
     * service holds a non-empty list equal to this one, the activity adopts the service's
     * instance; if it holds none or an empty one, it receives this list; a different non-empty
     * list is left alone. A pending auto-play then runs, the requested track before track 0.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection(){
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;

            // Update the track position and play/pause buttons
            updatePlaybackUi();
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null &&
                    audioService != null) {
                Playlist service = audioService.getPlaylist();
                if (service != null && service.getTrackCount() != 0) {
                    if (playlist.isSameAs(service)) {
                        // Use the service's instance of the playlist
                        playlist = service;
                        audioService.skipCount = 0;
                        audioService.setAutoAdvance(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(service);
                        }
                    }
                } else {
                    // Give the service this activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.skipCount = 0;
                    audioService.setAutoAdvance(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Show the shuffle icon and playlist repeat mode
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes here; the audioService reference is kept.
            audioServiceBound = false;
        }
    };

    /**
     * Points the cache service at the shared audio_cache.dat file, saving any other cache it held
     * under its old name first. It then merges this activity's own cache file into it in the
     * background when that file exists, and finally starts a CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            AudioCacheService svc = audioCacheService;

            // Switch the service to the shared cache file
            final String filename = "audio_cache.dat";
            if (filename.length() > 0)
            {
                if (svc.cache != null)
                {
                    if (!filename.equals(svc.currentFilename))
                    {
                        if (svc.currentFilename == null || svc.currentFilename.length() <= 0)
                        {
                            svc.selectCache(filename, true);
                        }
                        else
                        {
                            // A cache loaded under another name is registered and saved under that
                            // name before the switch, so its entries are kept.
                            AudioCacheService.registerCacheMap(svc.currentFilename, svc.cache);
                            svc.saveCache(svc.currentFilename);
                            svc.selectCache(filename, false);
                        }
                    }
                }
                else
                {
                    svc.selectCache(filename, false);
                }
            }

            // Merge this activity's cache file into the shared cache in the background
            String currentFilename = "Audio425823_cache.dat";
            // The merge runs only if the per-screen file exists and is not already the selected
            // cache; the loader is asked to delete it after merging.
            if (currentFilename.length() > 0 &&
                    !AudioCacheService.isNotFound(svc, currentFilename) &&
                    !currentFilename.equals(svc.currentFilename)) {
                Intent loadIntent = new Intent(svc, AudioCacheLoader.class);
                loadIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.FILENAME", currentFilename);
                loadIntent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.extra.MERGE_AND_DELETE", true);
                svc.startService(loadIntent);
            }

            // Bring the cache entries in line with the files and the player
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio425823.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingRequest = null;
        }
    };

    /**
     * Each tick flips the time label between visible and invisible. startBlinking posts the first
     * tick, and resetCurrentTimeBlink stops the timer and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable(){

        @Override
        public final void run() {
            if (currentTimeView == null) return;
            if (blinkVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
                currentTimeView.setVisibility(View.INVISIBLE);
            }

            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Copies the player position into the seek bar and the time label and reposts itself one
     * second later while playing, so the updates stop on their own when playback does. It returns
     * early without a service or a seek bar, which onStop clears.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
            } else {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

}
