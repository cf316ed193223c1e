/*
 * Runs playlist work one intent at a time on the IntentService worker thread. A load intent reads
 * a stored playlist and keeps it only if it is young enough. An expand intent builds a larger
 * playlist from the shared current one plus string-array resources. A save intent writes the
 * current playlist to a file. Every step records a PlaylistStatus both in a field and in private
 * shared preferences, so static helpers can report progress from any context. Results go out as
 * local broadcasts and, on success, to AudioService, while the static currentPlaylist carries a
 * loaded or expanded playlist into later expand and save requests.
 */
package com.eldevan.semongko;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that loads, saves and expands a playlist.
 */
public class Audioplayer_1607995461_d73156bf53_PlaylistManager extends IntentService {

    private static final String PACKAGE_NAME = "com.eldevan.semongko";
    /**
     * Action strings share this prefix, which getActionPrefix exposes, and onHandleIntent
     * dispatches on the full action string.
     */
    private static final String ACTION_PREFIX = PACKAGE_NAME + ".Audioplayer_1607995461_d73156bf53.PlaylistManager.";
    protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * This preferences file holds only the last status, under STATUS_PREFS_KEY, and it outlives
     * the service, so the static queries see the status of the last action even after the service
     * stops.
     */
    private static final String STATUS_PREFS_FILE = "com.eldevan.semongko.Audioplayer_1607995461_d73156bf53.PlaylistManager";
    private static final String STATUS_PREFS_KEY = "STATUS";
    private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";
    private static final String BROADCAST_PREFIX = PACKAGE_NAME + ".Audioplayer_1607995461_d73156bf53.PlaylistManager.broadcast.";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * The field is static so it survives between intents and service instances; successful loads,
     * expansions and setCurrentPlaylist write it, and expand and save read it as their source.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * This in-memory copy of the last status goes into error and not-loaded broadcasts; like the
     * fields below it is volatile, because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * A cancel intent sets this flag and nothing resets it in this instance, so later load or
     * expand intents handled by the same instance also end as cancelled.
     */
    private volatile boolean cancelled;

    public Audioplayer_1607995461_d73156bf53_PlaylistManager() {
        super("Audioplayer_1607995461_d73156bf53_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component targets this service, so startService routes the intent to
        // onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1607995461_d73156bf53_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so this intent accepts a stored
        // playlist of any age; without the extra, onHandleIntent defaults to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns the playlist only when the loader finished without cancellation or error and the
     * data is young enough; every other outcome returns null and leaves the reason in the status
     * (FRESH on success, STALE, NOT_FOUND or ERROR_LOADING), except a cancelled load, which keeps
     * LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        PlaylistStatus loadStatus = null;
        // The loader is kept in the field rather than a local so a cancel intent or onDestroy can
        // mark it cancelled while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is captured before loading, so age is measured from the moment the
                // request started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
                    long age = now - playlistLoader.timestamp;
                    // Example: with a max age of one day (86,400,000 ms) and a timestamp two hours
                    // before now, age is 7,200,000, which is in range, so the status is FRESH; a
                    // timestamp later than now gives a negative age and counts as STALE unless the
                    // max age is 0 or less.
                    if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist before onHandleIntent broadcasts the
                        // result.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasError()) {
                    loadStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                loadStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                loadStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Status is written here only when an error path chose one; the success and stale
            // paths already set it above.
            if (loadStatus != null) {
                setStatus(loadStatus);
            }
        }
        return playlist;
    }

    /**
     * Gets the status of the last playlist action.
     *
     * @return The playlist status.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This reads the preferences written by saveStatus, so the result reflects the last action
        // of any instance, even after the service has stopped.
        SharedPreferences preferences = contextWrapper.getSharedPreferences(STATUS_PREFS_FILE, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_PREFS_KEY)) {
            // saveStatus writes the string with name(), so valueOf maps it back to the same
            // constant; a missing key leaves UNKNOWN.
            status = PlaylistStatus.valueOf(
                    preferences.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise moves from
     * SAVING to SAVED or ERROR_SAVING and broadcasts the outcome with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Reusing the playlistLoader field lets onDestroy see a save in progress, and the
            // SAVING status keeps onDestroy from cancelling it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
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
     * The field and the preferences are updated together, so broadcasts built from the field agree
     * with the static queries; callers must set the status before broadcastError, which reads the
     * field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREFS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(STATUS_PREFS_FILE, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the caller's
                // next step, such as a broadcast that leads a receiver to call getStatus.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status so receivers can tell which step failed, adding the filename and
     * playlist id only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Checks if the service is expanding a playlist.
     *
     * @param contextWrapper ContextWrapper used to read the stored status.
     * @return true if the service is expanding a playlist, otherwise false.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts sent through this manager reach only receivers registered with
        // LocalBroadcastManager in the same process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while an earlier intent is still being handled on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                // Setting the loader's state directly stops it; loadPlaylist and onHandleIntent
                // then see isCancelled return true.
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded first so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename is rejected before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked before the result, so a cancel that arrives after a
                    // successful load still reports CANCELLED_LOADING.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast, so a receiver that
                            // reacts by sending an expand or save intent finds it.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The extra carries the status loadPlaylist left, such as STALE or
                        // NOT_FOUND, so receivers can tell why nothing was loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever currentPlaylist holds at this point, so a load or
                // setCurrentPlaylist must come first; without one the request ends as
                // ERROR_EXPANDING.
                Playlist sourcePlaylist = currentPlaylist;
                String playlistId = null;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // These four ids name string arrays of files, titles, descriptions and track
                    // types, which are passed to addTracks in that order.
                    int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the extra set to true and a filename that is
                    // not empty, and savePlaylist also rejects a null filename.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the source id and name, plus the metadata
                            // copied below, before the tracks are added.
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (playlistExpander != null) {
                                String[] expandedFiles = resources.getStringArray(filesResId);
                                String[] expandedTitles = resources.getStringArray(titlesResId);
                                String[] expandedDescriptions = resources.getStringArray(descriptionsResId);
                                String[] expandedTrackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                                playlistExpander.ownerClass = sourcePlaylist.ownerClass;
                                playlistExpander.copyright = sourcePlaylist.copyright;
                                expandedPlaylist = playlistExpander.addTracks(expandedFiles, expandedTitles,
                                                expandedDescriptions, expandedTrackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel during the build overrides the result, even when build returned a
                    // playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist before the broadcast and
                            // before any save.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the source, so later save intents
                                // write the expanded one.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpanding) {
                                // The save runs on the same worker thread, so the final status
                                // becomes SAVED or ERROR_SAVING instead of EXPANDED.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // There is no current playlist to expand, so no resources are read.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the filename comes from this intent; the playlist saved is the shared
                // currentPlaylist, and savePlaylist replaces SAVING with ERROR_SAVING if either is
                // missing.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running, and only a pending or running load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
}
