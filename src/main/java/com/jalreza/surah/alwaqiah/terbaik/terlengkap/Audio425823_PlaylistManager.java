/*
 * Background IntentService that loads, expands and saves playlists on its worker thread, one
 * queued intent at a time, keeping progress as a PlaylistStatus in private shared preferences and
 * reporting results through local broadcasts. LOAD reads a serialized playlist with
 * Playlist.Serializer, checks its age and hands it to AudioService. EXPAND rebuilds the static
 * current playlist from four string-array resources with Playlist.Builder, then can chain a save.
 * SAVE writes the current playlist. CANCEL is handled in onStartCommand on the main thread by
 * flagging the active serializer and builder. Static helpers let other components read the stored
 * status without the service running.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio425823_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;  // local broadcast manager
    /**
     * Volatile because onStartCommand writes its state from the main thread while onHandleIntent
     * uses it on the worker thread; holds the latest serializer, whether it is loading or saving.
     */
    private volatile Playlist.Serializer loader;
    /**
     * Set only by CANCEL and never cleared in this class; checked after a load and before an
     * expansion.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives service instances; replaced by setCurrentPlaylist and by each
     * successful load or expansion broadcast, and read as the source for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last stored status; the broadcast helpers send its name, and onDestroy
     * checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.Builder expander;

    public Audio425823_PlaylistManager() {
        super("Audio425823_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so any readable file counts as fresh;
     * a LOAD intent without this extra instead gets the one-day default in onHandleIntent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.jalreza.surah.alwaqiah.terbaik.terlengkap.Audio425823.PlaylistManager.action.LOAD",
                null, context, Audio425823_PlaylistManager.class);
        intent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or throws; example:
     * started at 1,000,000 with lastModified 900,000 gives age 100,000, fresh under the 86,400,000
     * default but STALE with a max age of 50,000.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist p = null;
        loader = new Playlist.Serializer();
        if (loader != null) {
            long serializedLastModified = 0;
            long serializedAge = 0;
            try {
                // Taken before the read, so a slow load does not add to the measured age.
                long playlistStartedLoadingAt = System.currentTimeMillis();
                loader.load(this, filename);
                serializedLastModified = this.loader.lastModified;
                boolean loadCancelled = loader.isCancelled();
                boolean loadFailed = (loader.state == Playlist.Serializer.State.FAILED) ? true : false;
                // A cancelled or failed load sets no status here; a failed one leaves LOADING in
                // place and onHandleIntent then sends the not-loaded broadcast with that status.
                if (!loadCancelled && !loadFailed) {
                    serializedAge = playlistStartedLoadingAt - serializedLastModified;
                    // A negative age, from a modification time later than the load start, is stale
                    // unless the age check is off.
                    if (maxAge <= 0 || (serializedAge >= 0 && serializedAge <= maxAge)) {
                        p = new Playlist(this.loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent checks cancellation and sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(p);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Reads the same preferences file and key that saveStatus writes, so any context can query the
     * status; UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = contextWrapper.getSharedPreferences("com.jalreza.surah.alwaqiah.terbaik.terlengkap.Audio425823.PlaylistManager",
                Context.MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains("STATUS")) {
            String statusName = statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            ps = PlaylistStatus.valueOf(statusName);
        }
        return ps;
    }

    /**
     * Each action string for intents and broadcasts in this class starts with this prefix; the
     * extra keys do not, as they lack the Audio425823 segment.
     */
    public static String getActionPrefix() {
        return "com.jalreza.surah.alwaqiah.terbaik.terlengkap" + ".Audio425823.PlaylistManager.";
    }

    /**
     * Sets the playlist that the next EXPAND or SAVE will act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The parameter shadows the static field, which lets EXPAND pass its freshly built playlist; a
     * null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        if (currentPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is recorded before the serializer exists, so onDestroy will not mark this
        // serializer cancelled.
        setStatus(PlaylistStatus.SAVING);
        // Replacing loader makes a later CANCEL target this save rather than an earlier load.
        loader = new Playlist.Serializer(currentPlaylist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleIntent runs only after onCreate, so the broadcast helpers can rely on this being
        // set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while the
        // worker is still busy; the intent still goes to super and later reaches onHandleIntent,
        // where it does nothing.
        String action = intent != null ? intent.getAction() : "";
        if ("com.jalreza.surah.alwaqiah.terbaik.terlengkap.Audio425823.PlaylistManager.action.CANCEL".equals(action)) {
            cancelled = true;
            if (loader != null) {
                // loadPlaylist and onHandleIntent see this through isCancelled once the serializer
                // returns.
                loader.state = Playlist.Serializer.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Only a pending or running serializer is marked cancelled, and not while a save is
        // recorded; a running or pending builder is cancelled too.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.state == Playlist.Serializer.State.PENDING || loader.state == Playlist.Serializer.State.RUNNING)) {
            loader.state = Playlist.Serializer.State.CANCELLED;
        }
        if (expander != null &&
                (expander.state == Playlist.Builder.State.PENDING || expander.state == Playlist.Builder.State.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.jalreza.surah.alwaqiah.terbaik.terlengkap.Audio425823.PlaylistManager.action.LOAD".equals(action)) {
            // Recorded first so isLoading reports true to other components during the read.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.PlaylistManager.extra.FILENAME");
            long maxAge = intent.getLongExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
            Playlist lp = null;
            // A missing filename is rejected before any serializer is created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            lp = loadPlaylist(filename, maxAge);
            // Checked after loading, so a CANCEL that arrives mid-read turns even a successful
            // load into CANCELLED_LOADING; currentPlaylist is then left unchanged because
            // broadcastPlaylistLoaded is skipped.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (this.expander != null && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (lp != null) {
                broadcastPlaylistLoaded(filename, lp);
                return;
            }
            // Playlist could not be loaded: report the status and the filename
            broadcastPlaylistNotLoaded(filename);
            return;
        } else if ("com.jalreza.surah.alwaqiah.terbaik.terlengkap.Audio425823.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Copies the static field once so the whole expansion works on one playlist even if it
            // is replaced meanwhile.
            Playlist sourcePlaylist = currentPlaylist;
            Playlist ep = null;
            if (sourcePlaylist != null) {
                String id = sourcePlaylist.id; // for the broadcast messages below
                // Missing ids default to 0, which getStringArray rejects with
                // Resources.NotFoundException, so the intent must carry all four ids.
                int fileResId = intent.getIntExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpandingRequested = false;
                // A null filename passes this test, since "" does not equal null; if saving is
                // then requested, savePlaylist reports ERROR_SAVING for it.
                if (!"".equals(filename)) {
                    saveAfterExpandingRequested =
                            intent.getBooleanExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                // A CANCEL received before this point stops the expansion before any builder is
                // made.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    ep = null; // Note: This statement is here for readability
                } else if (sourcePlaylist != null) {
                    Resources resources;
                    if ((resources = getResources()) != null) {
                        // The builder keeps the source id, title and source fields so the expanded
                        // playlist has the same identity, with its tracks taken from the four
                        // arrays.
                        this.expander = new Playlist.Builder(sourcePlaylist.id, sourcePlaylist.title);
                        if (this.expander != null) {
                            String[] filesArray = resources.getStringArray(fileResId);
                            String[] titlesArray = resources.getStringArray(titlesResId);
                            String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                            String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                            this.expander.sourcePath = sourcePlaylist.sourcePath;
                            this.expander.sourceName = sourcePlaylist.sourceName;
                            this.expander.sourceType = sourcePlaylist.sourceType;
                            this.expander.sourceExtra = sourcePlaylist.sourceExtra;
                            this.expander.ownerClassName = sourcePlaylist.ownerClassName;
                            ep = this.expander.
                                    addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).
                                    build();
                        }
                    }
                }
                // Builder cancellation takes priority over a built playlist, so a cancelled
                // expansion is never broadcast as expanded.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (ep != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first, then the broadcast replaces currentPlaylist, and
                    // only after that is the optional save run.
                    AudioService.onPlaylistExpanded(ep);
                    broadcastPlaylistExpanded(ep);
                    if (saveAfterExpandingRequested) {
                        savePlaylist(ep, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
                return;
            }
            // Reached only when there is no current playlist to expand.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        } else if ("com.jalreza.surah.alwaqiah.terbaik.terlengkap.Audio425823.PlaylistManager.action.SAVE".equals(action)) {
            // Saves whatever currentPlaylist holds at this moment; savePlaylist validates it and
            // sets SAVING again.
            setStatus(PlaylistStatus.SAVING);
            Playlist sp = currentPlaylist;
            String filename = intent.getStringExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.PlaylistManager.extra.FILENAME");
            savePlaylist(sp, filename);
        } else if ("com.jalreza.surah.alwaqiah.terbaik.terlengkap.Audio425823.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancel is handled in onStartCommand()
        }
    }

    /**
     * Every status change updates both the field and the stored copy, in that order.
     */
    private void setStatus(PlaylistStatus ps) {
        status = ps;
        saveStatus("STATUS", ps);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences statusPrefs = getSharedPreferences("com.jalreza.surah.alwaqiah.terbaik.terlengkap.Audio425823.PlaylistManager",
                Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the stored status is already visible to
                // readStatus when any broadcast that follows setStatus is received.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist p) {
        if (p != null) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.jalreza.surah.alwaqiah.terbaik.terlengkap.Audio425823.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // A loaded playlist becomes the source for later EXPAND and SAVE requests.
            currentPlaylist = p;
            broadcast.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.PlaylistManager.extra.FILENAME", filename);
            broadcast.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.PlaylistManager.extra.PLAYLIST_ID", p.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.jalreza.surah.alwaqiah.terbaik.terlengkap.Audio425823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell NOT_FOUND, STALE, ERROR_LOADING, or a still-LOADING
        // failed read apart.
        broadcast.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.PlaylistManager.extra.STATUS", status.name());
        broadcast.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist p) {
        if (p != null) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.jalreza.surah.alwaqiah.terbaik.terlengkap.Audio425823.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the source, so a later SAVE writes the expanded
            // version.
            currentPlaylist = p;
            broadcast.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.PlaylistManager.extra.PLAYLIST_ID", p.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.jalreza.surah.alwaqiah.terbaik.terlengkap.Audio425823.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Filename and playlist id are added only when known; load errors pass the filename, expansion
     * errors the id.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.jalreza.surah.alwaqiah.terbaik.terlengkap.Audio425823.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            broadcast.putExtra("com.jalreza.surah.alwaqiah.terbaik.terlengkap.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the stored status, so it reflects the last recorded step even after the service has
     * stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus ps = readStatus(contextWrapper);
        // An expansion also counts as loading.
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus ps = readStatus(contextWrapper);
        // An expansion also counts as saving, since it can be followed by a save.
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }

}
