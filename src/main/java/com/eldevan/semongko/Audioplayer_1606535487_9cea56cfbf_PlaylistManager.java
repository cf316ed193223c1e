/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports their outcomes as local broadcasts. setStatus keeps a volatile status field and a
 * shared-preferences copy in step, so static helpers such as isLoading can answer from any
 * component without a service instance. A static field holds the working playlist: successful
 * loads and expands replace it, and expands and saves read it, so one must be loaded or set before
 * either runs. Cancel requests act in onStartCommand on the main thread, flagging the loader or
 * expander the worker is using.
 */
package com.eldevan.semongko;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1606535487_9cea56cfbf_PlaylistManager extends IntentService {

    /**
     * Request actions; LOAD, EXPAND and SAVE do their work in onHandleIntent, while CANCEL takes
     * effect before its intent is queued.
     */
    public static final String ACTION_CANCEL = "com.eldevan.semongko.Audioplayer_1606535487_9cea56cfbf.PlaylistManager.action.CANCEL";

    public static final String ACTION_EXPAND = "com.eldevan.semongko.Audioplayer_1606535487_9cea56cfbf.PlaylistManager.action.EXPAND";

    public static final String ACTION_LOAD = "com.eldevan.semongko.Audioplayer_1606535487_9cea56cfbf.PlaylistManager.action.LOAD";

    public static final String ACTION_SAVE = "com.eldevan.semongko.Audioplayer_1606535487_9cea56cfbf.PlaylistManager.action.SAVE";

    /**
     * Result broadcasts; ERROR and PLAYLIST_NOT_LOADED carry EXTRA_STATUS with the PlaylistStatus
     * name, so receivers can tell the cause without reading preferences.
     */
    public static final String BROADCAST_ACTION_ERROR = "com.eldevan.semongko.Audioplayer_1606535487_9cea56cfbf.PlaylistManager.broadcast.ERROR";

    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.eldevan.semongko.Audioplayer_1606535487_9cea56cfbf.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.eldevan.semongko.Audioplayer_1606535487_9cea56cfbf.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.eldevan.semongko.Audioplayer_1606535487_9cea56cfbf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.eldevan.semongko.Audioplayer_1606535487_9cea56cfbf.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * 24 × 60 × 60 × 1000 ms, one day; ACTION_LOAD uses it when the intent has no
     * EXTRA_MAX_AGE_MILLISECS extra.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives any one service instance; successful loads and expands replace it,
     * and setCurrentPlaylist lets callers outside the service supply it.
     */
    private static Playlist currentPlaylist = null;

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.eldevan.semongko.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_FILENAME = "com.eldevan.semongko.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_FILES_RES_ID = "com.eldevan.semongko.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_MAX_AGE_MILLISECS = "com.eldevan.semongko.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID = "com.eldevan.semongko.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.eldevan.semongko.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = "com.eldevan.semongko.PlaylistManager.extra.STATUS";

    public static final String EXTRA_TITLES_RES_ID = "com.eldevan.semongko.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.eldevan.semongko.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Shared-preferences file where setStatus stores the status under the key "STATUS".
     */
    public static final String PREFERENCES_DEFAULT_NAME = "com.eldevan.semongko.Audioplayer_1606535487_9cea56cfbf.PlaylistManager";

    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; it
     * is not reset, so load and expand requests this instance handles after a cancel also end as
     * cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Kept in fields rather than locals so onStartCommand and onDestroy, on the main thread, can
     * reach the work the worker thread is doing.
     */
    private volatile Playlist.PlaylistExpander expander;

    private volatile Playlist.PlaylistLoader loader;

    /**
     * Starts as UNKNOWN; error broadcasts read it at send time, so each path sets it before
     * broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name given to IntentService becomes the name of its worker thread.
     */
    public Audioplayer_1606535487_9cea56cfbf_PlaylistManager() {
        super("Audioplayer_1606535487_9cea56cfbf_PlaylistManager");
        return;
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so any readable file is
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1606535487_9cea56cfbf_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when loading is cancelled, fails, hits a missing or unreadable file, or finds
     * the playlist stale; the status says which, except after cancel, which leaves it unchanged.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        PlaylistStatus errorStatus;
        Playlist playlist = null;
        // Published before load starts so a cancel on the main thread can set this loader's state
        // to CANCELLED while it runs.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before loading, so time spent reading the file doesn't count toward the
                // playlist's age.
                long loadStartTime = System.currentTimeMillis();
                this.loader.load(this, fileName);
                // A cancelled loader leaves LOADING in place; onHandleIntent then sees isCancelled
                // and sets CANCELLED_LOADING.
                if (this.loader.isCancelled() || this.loader.hasError()) {
                    if (this.loader.hasError()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Example: stamped 1,000 ms before loadStartTime with a max age of 86,400,000
                // gives age 1,000, inside the range, so FRESH; stamped 5 ms after gives −5, so
                // STALE.
                long playlistAgeMilliSecs = loadStartTime - this.loader.timestamp;
                // With a positive maximum age, playlists that are too old or dated in the future are stale.
                if (maxAgeMilliSecs > 0 && (playlistAgeMilliSecs < 0 || playlistAgeMilliSecs > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Only a fresh playlist is built and passed to AudioService; a stale one is
                    // never built and the method returns null.
                    playlist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        } 
        return playlist;
    }

    /**
     * Reads what setStatus persisted, which may have been written by another service instance;
     * returns UNKNOWN when no status has been stored, and valueOf throws IllegalArgumentException
     * if the stored text isn't a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_DEFAULT_NAME, MODE_PRIVATE);
        if (prefs == null) {
            return status;
        }
        if (!prefs.contains("STATUS")) {
            return status;
        }
        return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Matches the start of each ACTION_ and BROADCAST_ACTION_ constant and is
     * PREFERENCES_DEFAULT_NAME plus a dot; the EXTRA_ keys don't begin with it.
     */
    public static String getPrefix() {
        return "com.eldevan.semongko.Audioplayer_1606535487_9cea56cfbf.PlaylistManager.";
    }

    /**
     * Lets callers outside the service choose the playlist that the next ACTION_EXPAND or
     * ACTION_SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Bad arguments (null playlist, null or empty name) end as ERROR_SAVING with an error
     * broadcast before any loader is made; otherwise the loader field is replaced with one
     * wrapping the playlist, and while status is SAVING onDestroy does not mark it cancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The only place the status field changes after construction, so the field and the preferences
     * copy never differ once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        persistStatus("STATUS", this.status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(bcastIntent);
    }

    /**
     * Stores the enum's name() so readStatus can turn it back with valueOf.
     */
    private void persistStatus(String key, PlaylistStatus statusValue) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_DEFAULT_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, statusValue.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value; all callers here run on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so expand errors carry just the id
     * and load or save errors just the file name.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the persisted status, not the instance field, so they work from other components
     * and after the service is gone.
     */
    static boolean isExpanding(ContextWrapper context) {
        if (readStatus(context) == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand can end in a
     * save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager keeps the result broadcasts inside this process; it must exist
        // before any handler runs, as every broadcast goes through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks an unfinished loader cancelled unless a save is under way; the expander is
        // cancelled whenever it is pending or running.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null)) {
            if (this.loader.isPending() || this.loader.isRunning()) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order; each branch first sets an
     * in-progress status so isLoading and the others report it while the work runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Playlist expandedPlaylist;
            Intent bcastIntent;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // No extra means a one-day limit; createLoadIntent passes 0 to skip the age check.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // Checked after LOADING is set, so a missing or empty name replaces it with
                // ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                // Checked after loading because a cancel can arrive while loadPlaylist runs;
                // CANCELLED_LOADING then overrides whatever status loading set.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The status left by loadPlaylist rides along, so receivers can tell STALE,
                // NOT_FOUND and ERROR_LOADING apart.
                if (loadedPlaylist == null) {
                    bcastIntent = new Intent();
                    bcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    bcastIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(bcastIntent);
                }
                if (loadedPlaylist != null) {
                    bcastIntent = new Intent();
                    bcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Becomes the shared playlist before the broadcast goes out, so a receiver
                    // that then requests ACTION_EXPAND or ACTION_SAVE finds it.
                    currentPlaylist = loadedPlaylist;
                    bcastIntent.putExtra(EXTRA_FILENAME, filename);
                    bcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    this.broadcastManager.sendBroadcast(bcastIntent);
                    return;
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the shared playlist; with none set it ends as
                // ERROR_EXPANDING, and the error carries neither file nor id.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                boolean saveAfterExpanding = false;
                String playlistId = playlist.id;
                // Missing extras read as 0, and getStringArray throws Resources.NotFoundException
                // for id 0, so all four resource ids must be supplied.
                int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Needs the flag and a name other than ""; a null name passes this test, and
                // savePlaylist then ends with ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpanding = true;
                }
                expandedPlaylist = null;
                // A cancel that arrived before this point skips building the expander at all.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Published in the field before building so onStartCommand or onDestroy
                        // can cancel it mid-build; the current playlist's metadata is copied over
                        // and tracks come from the four resource arrays.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.expander != null) {
                            String[] fileNames = resources.getStringArray(fileResId);
                            String[] titles = resources.getStringArray(titleResId);
                            String[] descriptions = resources.getStringArray(descriptionResId);
                            String[] trackTypes = resources.getStringArray(trackTypeResId);
                            this.expander.description = playlist.description;
                            this.expander.imageUrl = playlist.imageUrl;
                            this.expander.ownerClass = playlist.ownerClass;
                            this.expander.author = playlist.author;
                            this.expander.category = playlist.category;
                            expandedPlaylist = this.expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation wins over a result: a cancelled expander ends with
                // CANCELLED_EXPANDING even if build returned a playlist.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (expandedPlaylist != null) {
                    // EXPANDED is set and AudioService notified before the broadcast and any save;
                    // a later save failure changes the status to ERROR_SAVING, but the expanded
                    // broadcast has already been sent.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    bcastIntent = new Intent();
                    bcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaces the shared playlist, so a later ACTION_SAVE writes the expanded
                    // version.
                    currentPlaylist = expandedPlaylist;
                    bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    this.broadcastManager.sendBroadcast(bcastIntent);
                }
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; a null current playlist or a
                // missing name ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each start request arrives, so a cancel reaches work already
        // running on the worker; the intent still goes to super, which queues it for
        // onHandleIntent.
        if (!(intent == null || !ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stops the service after the flags are set; onDestroy then cancels the loader or
            // expander if either is still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
