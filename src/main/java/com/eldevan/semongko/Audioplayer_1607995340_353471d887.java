/*
 * Shows one playlist of audio tracks in a RecyclerView with play, pause, stop, previous, next,
 * shuffle, repeat and a seek bar, and drives playback through a bound AudioService instead of
 * playing audio itself. onStart binds AudioService and AudioCacheService and registers local
 * receivers for player state, ringtone results and playlist-manager results; onStop saves an
 * expandable playlist, unbinds both services and unregisters the receivers. The list is either
 * built at once from resource arrays or loaded and expanded by the playlist manager service, whose
 * LOADED or EXPANDED broadcast installs it and hands it to the player. Shuffle and repeat modes
 * live in shared preferences.
 */
package com.eldevan.semongko;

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
import android.content.res.AssetFileDescriptor;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
import java.lang.ref.WeakReference;

/**
 * The activity is its own click listener for the control buttons and its own row-click and
 * row-context-menu callback for AudioListAdapter, so taps on rows reach playTrack and long presses
 * reach onCreateItemContextMenu without separate listener objects.
 */
public class Audioplayer_1607995340_353471d887 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
        }
    }

    // Compares the cache entries of the playlist items with the cached files and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity; doInBackground reads the playlist and both services through it from a
         * worker thread, so it has to be assigned before execute is called or the first field
         * access fails with a NullPointerException.
         */
        Audioplayer_1607995340_353471d887 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean modified = false;

            // Without a playlist or a cache service there is nothing to reconcile, and the result
            // stays false.
            if (playlist != null && activity.cacheService != null) {
                // Both settings are read once per run, so every row in one pass is judged against
                // the same values even if the user changes them meanwhile.
                final boolean isCacheAllowed = CacheSettings.isCacheEnabled();
                final boolean isQueuingEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service holds another list, AudioItem.empty() is used as the
                    // current item, so isSameItem matches no row and no row is treated as the one
                    // playing.
                    boolean isSameList = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    modified = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isCurrent = playlistItem.isSameItem(currentItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    // the saved flag is set, verify that the cached file still exists
                                    boolean savedInCache = isCacheAllowed && isCachedFileInActivity(cacheItem.path);
                                    if (!savedInCache) {
                                        activity.cacheService.setItemSaved(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean savedInCache = isCacheAllowed && isCachedFileInActivity(cacheItem.path);
                                    if (savedInCache) {
                                        activity.cacheService.setItemSaved(uri, true);
                                    } else {
                                        // the item wasn't actually saved, let user retry the download
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                // The state is read from cacheItem as fetched at the top of this
                                // row's pass, and it drives the queue and stale-playback checks
                                // that follow.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued rows are started through downloadDefault only when auto
                                // download is on and the item is downloadable and not a live
                                // stream; starting a download does not set modified, so the row is
                                // not redrawn by this pass.
                                if (isQueuingEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.source.isLiveStream()) {
                                        activity.cacheService.downloadDefault(playlistItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isSameList || !isCurrent)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // reflect the player state on the current item
                            if (isSameList && isCurrent) {
                                CacheItem.CacheState status;
                                // Playing maps to STREAMING or PLAYING depending on isStreaming,
                                // and a paused player maps to PAUSED; any other player state hits
                                // continue, leaving the cache entry and the modified flag as they
                                // are for this row.
                                if (activity.audioService.isPlaying()) {
                                    status = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setState(uri, status);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // AudioService isn't running, only check the saved and downloaded items
                    int n = activity.playlist.size();
                    modified = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // Without the service only the saved and downloaded flags are
                                // checked: a saved row whose file still exists needs nothing,
                                // while one whose file is gone loses its saved flag.
                                if (cacheItem.saved) {
                                    boolean savedInCache = isCacheAllowed && isCachedFileInActivity(cacheItem.path);
                                    if (savedInCache)
                                        continue;
                                    activity.cacheService.setItemSaved(uri, false);
                                } else {
                                    // Rows that are neither saved nor DOWNLOADED are skipped here,
                                    // including ones marked PLAYING or STREAMING, since with no
                                    // service connected there is no player state to compare them
                                    // against.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean savedInCache = isCacheAllowed && isCachedFileInActivity(cacheItem.path);
                                    if (savedInCache) {
                                        activity.cacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The primitive boolean is autoboxed to a Boolean, which onPostExecute casts back; it
            // is never null.
            return modified;
        }

        /**
         * True only for a non-empty path whose file, resolved through the cache service's
         * getCachedPath, exists on disk; a null path or a missing cache service gives false
         * without touching the file system.
         */
        private boolean isCachedFileInActivity(String path) {
            return activity.cacheService != null && path != null && path.length() > 0 &&
                    new File(activity.cacheService.getCachedPath(path)).exists();
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread, so touching the adapter is allowed here; the redraw is
            // skipped when the task was cancelled or the pass changed nothing.
            Boolean isModified = (Boolean) result;
            if (!isCancelled() && isModified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Builds the text used for sharing a row: the title followed, in parentheses, by whichever of
     * artist, album and year are non-empty, joined by commas, then the uri when isUrlVisible is
     * set; with no title the uri alone is used. Example: title Song, no artist, album Blue, year
     * 1999 gives Song (Blue, 1999), which is then wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String fullName = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The three-way branch keeps the separators right: a comma goes only between
                // values that are present, so artist plus year gives (Artist, 1999) and year alone
                // gives (1999).
                if (hasArtist || hasAlbum || hasYear) {
                    fullName = title + " (";
                    if (hasArtist) {
                        fullName += artist;
                        if (hasAlbum) {
                            fullName += ", " + album;
                        }
                        if (hasYear) {
                            fullName += ", " + year;
                        }
                    } else if (hasAlbum) {
                        fullName += album;
                        if (hasYear) {
                            fullName += ", " + year;
                        }
                    } else if (hasYear) {
                        fullName += year;
                    }
                    fullName += ")";
                } else {
                    fullName = title;
                }
                // The uri is appended only on the titled path; a title-less item already uses the
                // uri as its whole name, so it is not repeated.
                if (item.isUrlVisible()) {
                    if (fullName.length() > 0)
                        fullName += " ";
                    fullName += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                fullName = item.uri;
            }
        }
        // An empty name returns an empty string rather than a formatted message, which lets
        // callers test length() == 0 and substitute the app name instead.
        return (fullName.length() > 0 ? getString(R.string.listening_to, fullName) : "");
    }

    /**
     * Sets the chosen row as ringtone (type 1), notification sound (2) or alarm sound (3) once
     * WRITE_EXTERNAL_STORAGE is granted. The request type doubles as the permission request code,
     * and pendingPermissionCode and pendingItemIndex hold the row so onRequestPermissionsResult
     * can finish the job later; both go back to -1 whenever the flow ends without a request still
     * in flight.
     */
    private void requestSaveWithPermission(final int requestType, final int itemIndex) {
        pendingPermissionCode = requestType;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a confirm dialog explains the need first; OK
            // then requests the permission with the pending code, while Cancel, any other button
            // or dismissing the dialog clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user first, then request the permission again.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1607995340_353471d887.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Permission already held: the sound is set right away; a requestType other than 1 to
            // 3 does nothing here but still clears the pending pair.
            switch (requestType) {
                case 1:
                    setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart through the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); the cancel listener covers dismissal by back press or
     * an outside touch, when no button is pressed.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Results and scroll position of the last track-info lookup; onSaveInstanceState writes them
     * and onCreate reads them back, so the info dialog can be refilled after the activity is
     * recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is set before the progress dialog is shown, read by
     * onPrepareDialog to start the fetch, cleared when the result is shown, and saved as a
     * parcelable so a recreated activity knows a lookup was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch task, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    InfoFetchTask trackInfoTask;
    /**
     * Uri of the last live stream whose page gave no ShoutcastInfo; hasNewHtml compares against it
     * so that stream is not fetched again. Declared volatile, so a write from any thread is seen
     * by the others.
     */
    volatile String lastBadHtml;

    private static boolean initialized = true;
    /**
     * One checker shared by all instances; isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // color of the text and buttons
    private int trackColor = -536870913;
    // color of the mode indicators
    private int indicatorColor = -536870913;

    /**
     * Last primary swatch color, painted on the background of the controls layout.
     */
    private int toolbarColor;

    /**
     * Taken from the binder's weak reference on connection; it stays null until then and is
     * cleared in onDestroy, so every use is null-checked.
     */
    private AudioService audioService;
    /**
     * On connection this fetches the service, refreshes the controls and reconciles playlists: if
     * the service holds the same list, the activity adopts the service's object so both share one
     * set of shuffle and repeat state; if the service holds none, it receives the activity's list.
     * Any auto-play request is then started.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            WeakReference serviceRef = binder.serviceRef;
            // WeakReference.get returns null once the service object is gone, so audioService can
            // be null here even though the bind succeeded; the later steps check it.
            audioService = (AudioService) serviceRef.get();
            serviceBound = true;

            // update controls on the activity
            updateControls();
            isPositionPolling();

            // A paused player on this list makes the elapsed time blink, matching the Paused
            // branch of the state broadcast.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // if the list is the same as the service's list, switch to the service's list,
            // so that the shuffle and repeat modes are in sync.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.sameAs(servicePlaylist)) {
                        // After this assignment the activity and the service hold the same
                        // Playlist object, so selection and mode changes made through either
                        // reference affect both.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setKeepPosition(isCacheSyncEnabled());
                        isCacheSyncEnabled();
                        // recyclerView is assigned in onCreate, which runs before onStart binds
                        // the service, so it is non-null by the time this callback arrives.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // playlist isn't set in the service, copy it over
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setKeepPosition(isCacheSyncEnabled());
                }
                isCacheSyncEnabled();
                // autoPlayTrackIndex comes from the AutoPlayTrack intent extra; it is consumed
                // once here and reset, so a later rebind does not play the same row again.
                // autoPlayPending would request row 0 instead.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // update the indicators to reflect the current modes
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private boolean serviceBound = false;

    /**
     * On connection the cache service is given two file names in order, the shared audio_cache.dat
     * through switchFile and this activity's own cache file through loadFile.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            WeakReference serviceRef = binder.serviceRef;
            cacheService = (AudioCacheService) serviceRef.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.loadFile("Audioplayer_1607995340_353471d887_cache.dat");

            isCacheSyncEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The cache entry holder is dropped with the bound flag; cacheService keeps its
            // reference.
            cacheBound = false;

            trackCacheState = null;
            isCacheSyncEnabled();
        }
    };
    private AudioCacheService cacheService;
    /**
     * Also assigned from bindService's return value in onStart, so it is true as soon as binding
     * is accepted, before the connection callback fires.
     */
    private boolean cacheBound;

    /**
     * True from the bindService call until onStop, so a second onStart or playTrack does not bind
     * again while a connection is still being made.
     */
    private boolean bindPending = false;

    /**
     * Feature switches read by the context menu, the options menu and the handlers; all are true
     * here and nothing in this class assigns them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // pending info for permission requests
    private int pendingPermissionCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Flipped on every blinker tick; the view is shown when the flag was true and hidden when it
     * was false, so successive ticks alternate.
     */
    private boolean timeVisible = false;
    /**
     * Each tick toggles the current-time view between visible and invisible to flash the paused
     * position; ticks do nothing until currentTimeView has been looked up by setCurrentTimeText.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * -1 means not yet known; onCreate fills it from AppUtils.getSourceType, and share texts use
     * it to get the app name when a track has none.
     */
    int sourceType = -1;

    /**
     * Refreshed from PodcastPreferences every time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Each receiver is registered in onStart and unregistered and set to null in onStop; the null
     * checks keep each one registered at most once at a time.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Local broadcasts stay inside this app's process, which is how the services report back to
     * this screen.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The list on screen; after onServiceConnected or a LOADED or EXPANDED broadcast it may be the
     * very object the service holds.
     */
    private Playlist playlist;

    /**
     * Row to play once the service and list are ready; -1 means none.
     */
    private int autoPlayTrackIndex = -1;
    private boolean autoPlayPending;

    /**
     * True while the info dialog is up; its OK and cancel listeners clear it, and it is saved so
     * the dialog comes back after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Set when the activity is being retained across a configuration change and cleared in
     * onPause.
     */
    private boolean configChanging;

    /**
     * True when the track arrays need the playlist manager to build the list; it decides how
     * onCreate loads the list, whether onRestart resyncs it and whether onStop saves it.
     */
    private boolean playlistExpandable;

    /**
     * needRefreshAction keeps the Refresh item in the options menu; refreshMenuItem is that item
     * once the menu exists, and progressStartPending records an animation requested before it did.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean progressStartPending;


    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the main
     * thread, where dialogs may be changed.
     */
    private final Handler handler = new Handler();

    /**
     * Last text put in the title view; it is saved and restored, and several checks compare it
     * with the no_track string to tell an idle title from a real one.
     */
    private String statusText;

    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    private View trackInfoView;
    private CacheClient trackCacheState;
    private CacheSyncTask cacheTask;

    /**
     * A negative position, such as -1, is ignored and nothing is played.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id of each entry encodes the action and the item id encodes the row, which
     * onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. Nothing is added for an invalid row or with no playlist.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        Playlist playlist = this.playlist;
        if (playlist != null && playlist.isValidIndex(position)) {
            // build context menu
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a device with phone service; hasPhoneService treats a
            // missing TelephonyManager as having one.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1607995340_353471d887_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Return an array of class names, with the first one of the parent activity in the
     * hierarchy and the rest of the array containing any further ancestors.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared parent checker, with the material style key, whether the parent screen can
     * be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsWithPermission. The result code is ignored and canWriteSettings is asked
     * again instead; if the permission is now held, the saved request resumes through
     * requestSaveWithPermission, which may still ask for storage permission, otherwise the pending
     * pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must still be set; a cleared pair means the request was
                // abandoned while the settings screen was open.
                if (pendingPermissionCode != -1 && pendingItemIndex != -1) {
                    // restart the call now that you have the permission for it.
                    requestSaveWithPermission(pendingPermissionCode, pendingItemIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the activity's list to the service and starts it at the list's current
            // index, or 0 with no list, using the service's own play action and class; before the
            // service has connected the button does nothing.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    intent.putExtra("com.eldevan.semongko.extra.TRACK_INDEX", trackIndex);
                    // Player type 0 is sent with every play and bind intent in this class.
                    intent.putExtra("com.eldevan.semongko.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // if the current playlist is playing in the audio service, let the service
                // change the track, otherwise only move the selection in the list.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // With no playback of this list, previous and next only move the list's
                    // selection, and the redraw makes the new current row visible in the list.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // MANUAL tells the playlist the move came from the user rather than from a
                        // track ending.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; setShuffleMode applies the mode
                // to both lists, stores it in preferences and shows the matching toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position set when the menu was built, and the group id chooses the
     * action; an id of -1 goes straight to the superclass. Group 6 (track info) is handled after
     * the switch, known groups inside it, and an unknown group falls to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        // For the three sound types, a device that cannot yet write system
                        // settings is first sent through the system settings screen, and the
                        // storage permission flow runs only after that.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestSaveWithPermission(1, index);
                            } else {
                                requestWriteSettingsWithPermission(1, index);
                            }
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestSaveWithPermission(2, index);
                            } else {
                                requestWriteSettingsWithPermission(2, index);
                            }
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestSaveWithPermission(3, index);
                            } else {
                                requestWriteSettingsWithPermission(3, index);
                            }
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem selectedItem = playlist.getItem(index);
                                if (selectedItem != null) {
                                    String text = describeTrack(selectedItem);
                                    // describeTrack returns empty for an item with neither title
                                    // nor uri; the app name then fills the listening_to message
                                    // instead.
                                    if (text.length() == 0) {
                                        String appName = AppUtils.getSourceName(this, sourceType);
                                        text = getString(R.string.listening_to, appName);
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            // The share chooser opens only when an intent was built; the failure
                            // paths above have already shown their toast.
                            if (shareIntent != null)
                                startActivity(shareIntent);
                        }
                        break;
                    // Groups 11 to 19 are never added by onCreateItemContextMenu and are expected to
                    // come from the list adapter's own menu.
                    case 11: {
                        // download the track and start playing it when the download is done
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            // Live streams and items that are not downloadable are skipped.
                            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLiveStream()) {
                                // The play intent is wrapped in a PendingIntent that the cache
                                // service fires when the download ends, so playback starts from
                                // the service with the row index, the playlist id, the manager
                                // prefix, an optional title and a second PendingIntent that
                                // reloads the saved playlist JSON first.
                                int actionCode = RequestCodes.next();
                                final Playlist downloadList = playlist;
                                final String title = selectedItem.title;
                                Intent intent = new Intent("com.eldevan.semongko.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.eldevan.semongko.extra.TRACK_INDEX", index);
                                intent.putExtra("com.eldevan.semongko.extra.PLAYER_TYPE", 0);
                                if (downloadList != null) {
                                    intent.putExtra("com.eldevan.semongko.extra.PLAYLIST_ID", downloadList.id);
                                }
                                intent.putExtra("com.eldevan.semongko.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audioplayer_1607995340_353471d887_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.eldevan.semongko.extra.TITLE", title);
                                }
                                Intent loadIntent = Audioplayer_1607995340_353471d887_PlaylistManager.createLoadIntent(this,
                                        "Audioplayer_1607995340_353471d887_playlist.json");
                                intent.putExtra("com.eldevan.semongko.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent startAction = PendingIntent.getService(this, actionCode, intent, 0);
                                if (startAction != null) {
                                    // With a bound cache service the download is requested
                                    // directly; otherwise the service is started with an intent
                                    // carrying the same uri, autoplay flag and PendingIntent.
                                    if (cacheService != null) {
                                        cacheService.download(selectedItem.uri, false, true, startAction);
                                    } else {
                                        // the cache service isn't connected in this activity, start it with an intent
                                        Intent downloadIntent = new Intent(AudioCacheService.ACTION_DOWNLOAD,
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, selectedItem.uri);
                                        downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true);
                                        downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, startAction);
                                        startService(downloadIntent);
                                    }
                                    getAudioEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    // Group 12 downloads the row for later, without autoplay, through the bound
                    // service or an ACTION_DOWNLOAD intent.
                    case 12: {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLiveStream()) {
                                if (cacheService == null) {
                                    // the cache service isn't connected in this activity, start it with an intent
                                    Intent intent = new Intent(AudioCacheService.ACTION_DOWNLOAD,
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(AudioCacheService.EXTRA_FROM_URI, selectedItem.uri);
                                    intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                                    startService(intent);
                                } else {
                                    cacheService.downloadDefault(selectedItem.uri);
                                }
                            }
                        }
                        break;
                    }
                    case 13: {
                        // Group 13 cancels a download only through a bound cache service; there is
                        // no intent route here.
                        if (playlist != null && cacheService != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                cacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                        break;
                    }
                    // Groups 14 and 15 both play the row.
                    case 14:
                    case 15:
                        playTrack(index);
                        getAudioEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 16:
                        // only pause if the item belongs to the playlist of the service
                        if (audioService != null && playlist != null
                                && playlist.sameAs(audioService.getPlaylist()) && playlist.isItemAvailable(index)) {
                            // The service's start index and keep-position flag are reset before
                            // the pause is sent, as playTrack does before playing.
                            audioService.startIndex = 0;
                            audioService.setKeepPosition(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    case 17:
                        // only stop if the item belongs to the playlist of the service
                        if (audioService != null && playlist != null
                                && playlist.sameAs(audioService.getPlaylist()) && playlist.isItemAvailable(index)) {
                            audioService.startIndex = 0;
                            audioService.setKeepPosition(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    case 18: {
                        // move the start position of the item back to the beginning
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            // For the service's own list the player also seeks to 0 and the cached
                            // progress is cleared; for another list only the cached progress is
                            // cleared, which needs a bound cache service. The list is redrawn only
                            // when something changed.
                            if (playlist.sameAs(audioService.getPlaylist()) && playlist.isItemAvailable(index)) {
                                audioService.startIndex = 0;
                                audioService.setKeepPosition(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(index), 0);
                                }
                                changed = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    // Group 19 deletes the cached copy of the row, directly or through an
                    // ACTION_DELETE intent when the cache service is not bound.
                    case 19: {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                if (cacheService == null) {
                                    // the cache service isn't connected in this activity, start it with an intent
                                    Intent intent = new Intent(AudioCacheService.ACTION_DELETE,
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(AudioCacheService.EXTRA_FROM_URI, selectedItem.uri);
                                    startService(intent);
                                } else {
                                    cacheService.deleteCache(selectedItem.uri);
                                }
                            }
                        }
                        break;
                    }
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // fetch the track info with its own progress dialog
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null) {
                    // The item is stored before showDialog(3) because onPrepareDialog for the
                    // progress dialog reads it to choose and start the fetch.
                    trackInfoItem = selectedItem;
                    showDialog(3);
                }
            }
            // A handled group reports true even when its checks stopped the action, so the menu
            // event goes no further.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcast manager used later to register and unregister the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1607995340_353471d887_activity_title);

        // The controls are inflated from a ViewStub; setInflatedId(View.NO_ID) lets the inflated
        // root keep its own id, and the stub is hidden if inflation yields nothing.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is optional in the layout, so each lookup is null-checked before this
        // activity is set as its click listener.
        if (playButton == null)
            playButton = this.findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = this.findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton stopButton = this.findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        ImageButton indicatorShuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleButton != null)
            indicatorShuffleButton.setOnClickListener(this);

        ImageButton indicatorRepeatButton = this.findViewById(R.id.indicator_repeat);
        if (indicatorRepeatButton != null)
            indicatorRepeatButton.setOnClickListener(this);

        // recyclerView is used without a null check here and in several handlers, so the layout
        // has to contain R.id.recycler; fixed size means row changes do not resize the
        // RecyclerView itself.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // specify a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // initialize to the default theme if it isn't set
        if (sourceType == -1) {
            sourceType = AppUtils.getSourceType(this);
        }

        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState wrote under the same keys; a pending trackInfoItem
        // also counts as restoring track info, which later makes an expandable list load with a
        // max age of 0.
        if (savedInstanceState != null) {

            // resume track info display
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // resume pending info requests
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            // resume result strings and scroll position of the track info view
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // resume status text display and indicators
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is put back at once, before the service connects and updateControls
            // runs.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra names a row to play once the service connects or the list is
            // installed; -1 when the extra is absent.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;


        // initialize the playlist

        if (!Audioplayer_1607995340_353471d887_PlaylistManager.isLoading(this)) {

            // With no load running, isExpandable decides from the track types and files arrays
            // whether the playlist manager has to build the list. An expandable list gets the
            // Refresh action and a load with a one-day max age, or 0 while track info is shown or
            // being restored.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1607995340_353471d887_track_types,
                    R.array.Audioplayer_1607995340_353471d887_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            } else {
                // Otherwise the list is built synchronously from the four resource arrays with the
                // current shuffle and repeat modes and is shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same key is used by expandPlaylist, so both routes build lists under one
                // key.
                builder.key = "Audioplayer_1607995340_353471d887/playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audioplayer_1607995340_353471d887_track_files,
                        R.array.Audioplayer_1607995340_353471d887_track_titles,
                        R.array.Audioplayer_1607995340_353471d887_track_descriptions,
                        R.array.Audioplayer_1607995340_353471d887_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The owner class name is recorded in the list the builder creates.
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // activity was restarted while the playlist loader was running
            if (savedInstanceState == null) {
                // A fresh launch during a running load recomputes both flags; after recreation
                // they were already restored from the saved state.
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audioplayer_1607995340_353471d887_track_types, R.array.Audioplayer_1607995340_353471d887_track_files);
            }
            // An expansion in progress restarts the refresh animation, or defers it until the
            // options menu exists.
            if (Audioplayer_1607995340_353471d887_PlaylistManager.isExpanding(this)) {
                // list was expanding
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load ads
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.load(this, adLayout);

        // The rotation is read from the default display of the window manager.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // initialize the indicator colors
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 is the track-info view, whose OK and cancel clear showingTrackInfo; dialog 3 is the
     * indeterminate progress shown while info is fetched. Their contents are set later in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill its fields and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch, forgets the item and
                // removes the dialog so the next showDialog(3) builds a fresh one; with no task
                // running, cancel does none of this.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With the share menu enabled, Share is always shown as an action with the share icon;
        // otherwise the item is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The Refresh item is kept only for expandable lists and is stored so start and stop of
        // the refresh animation can expand or collapse it; an animation requested before the menu
        // existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // After the delayed ad load, the content ad layout is loaded again.
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.load(this, adLayout);
    }

    /**
     * Cancels any track-info fetch and drops its item so nothing resumes, clears the service
     * reference and stops the blinker before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        timeBlinker.stop();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Go-to-current-track only shows the no_current_track message here.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position first so it survives the list being replaced, then
                // asks the playlist manager to expand it.
                saveListPosition();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat sub-items apply only when a list exists; otherwise handled stays false
            // and the superclass receives the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String description = "";
                // Prefers what the service is playing: its title, unless empty or equal to the
                // no_track string, plus the current item's uri when visible; with no service track
                // it uses the selected row via describeTrack, and with neither it uses the app
                // name.
                if (audioService != null && audioService.hasTrack()) {

                    // share what the service is playing now, if anything
                    String nowPlaying = audioService.getTrackTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlVisible()) {
                        if (description.length() > 0)
                            description += " ";
                        description += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // share the selected track in the playlist
                    description = describeTrack(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    String appName = AppUtils.getSourceName(this, sourceType);
                    description = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The shuffle choices leave handled false, so the superclass's onOptionsItemSelected
            // also receives them after the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop sends the service's stop action if it is connected and counts as handled either
            // way.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position, playback state and current index each time the activity leaves
     * the foreground, and clears the configuration-change flag.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set and the view exists.
        if (id == 2) {
            // check if the controls have been set up already
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty or missing title shows the track_has_no_title text.
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Each optional field (artist, album, year, shoutcast status, description) shows its
            // heading, its line and its text only when the value is non-empty, otherwise all three
            // are GONE; setTrackInfo sets artist, album and year to empty strings, so those
            // sections stay hidden.
            View titleLine = trackInfoView.findViewById(R.id.artist_heading);
            View childView = trackInfoView.findViewById(R.id.artist_line);
            textView = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (titleLine != null) {
                    titleLine.setVisibility(View.VISIBLE);
                }
                if (childView != null) {
                    childView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (titleLine != null) {
                    titleLine.setVisibility(View.GONE);
                }
                if (childView != null) {
                    childView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            titleLine = trackInfoView.findViewById(R.id.album_heading);
            childView = trackInfoView.findViewById(R.id.album_line);
            textView = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (titleLine != null) {
                    titleLine.setVisibility(View.VISIBLE);
                }
                if (childView != null) {
                    childView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (titleLine != null) {
                    titleLine.setVisibility(View.GONE);
                }
                if (childView != null) {
                    childView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            titleLine = trackInfoView.findViewById(R.id.year_heading);
            childView = trackInfoView.findViewById(R.id.year_line);

            textView = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (titleLine != null) {
                    titleLine.setVisibility(View.VISIBLE);
                }
                if (childView != null) {
                    childView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (titleLine != null) {
                    titleLine.setVisibility(View.GONE);
                }
                if (childView != null) {
                    childView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            titleLine = trackInfoView.findViewById(R.id.shoutcast_heading);
            childView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (titleLine != null) {
                    titleLine.setVisibility(View.VISIBLE);
                }
                if (childView != null) {
                    childView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (titleLine != null) {
                    titleLine.setVisibility(View.GONE);
                }
                if (childView != null) {
                    childView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            titleLine = trackInfoView.findViewById(R.id.description_heading);
            childView = trackInfoView.findViewById(R.id.description_line);
            textView = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (titleLine != null) {
                    titleLine.setVisibility(View.VISIBLE);
                }
                if (childView != null) {
                    childView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // Restoring the scroll is posted so it runs after layout has given the scroll
                    // view its content height; ScrollView.scrollTo clamps to the current scroll
                    // range, so an immediate call could land short.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (titleLine != null) {
                    titleLine.setVisibility(View.GONE);
                }
                if (childView != null) {
                    childView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // start the task to get the track info

            AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams have their page fetched by HtmlFetchTask unless the uri is recorded
                // in lastBadHtml; a ShoutcastInfo result clears that record and is shown, any
                // other result records the uri and shows empty info. A recorded stream shows empty
                // info with no fetch.
                if (item.source.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        trackInfoItem = item;
                        final AudioItem audioItem = item;
                        InfoFetchTask.ResultHandler streamListener = new InfoFetchTask.ResultHandler() {

                            @Override
                            public void onResult(Object result) {
                                showTrackInfo(audioItem, null);
                            }

                            @Override
                            public void onError(int errorCode) {
                                showTrackInfo(audioItem, ShoutcastInfo.empty());
                            }

                            @Override
                            public void onHtmlResult(Object result, Object htmlResult) {
                                if (result instanceof ShoutcastInfo) {
                                    lastBadHtml = null;
                                    showTrackInfo(audioItem, (ShoutcastInfo) result);
                                } else {
                                    // remember the stream so that it isn't fetched again
                                    lastBadHtml = audioItem.uri;
                                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                                }
                            }
                        };
                        HtmlFetchTask task = new HtmlFetchTask(streamListener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                // Other items read file metadata: assets through their AssetFileDescriptor,
                // everything else from the uri through FileMetadataTask. Each callback ends in
                // showTrackInfo, which removes the progress dialog and shows dialog 2.
                trackInfoItem = item;
                final AudioItem audioItem = item;
                InfoFetchTask.ResultHandler trackListener = new InfoFetchTask.ResultHandler() {
                    @Override
                    public void onResult(Object result) {
                        showTrackInfo(audioItem, null);
                    }

                    @Override
                    public void onHtmlResult(Object result, Object html) {
                        if (result instanceof ShoutcastInfo) {
                            showTrackInfo(audioItem, (ShoutcastInfo) result);
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    }

                    @Override
                    public void onError(int errorCode) {
                        // fall back to the title only
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(trackListener);
                    trackInfoTask = task;
                    try {
                        String filename = item.uri;
                        String path = (playlist != null ? playlist.folder : null);
                        // The asset path is the playlist folder joined with the file name, or the
                        // file name alone when the folder is null or empty; for example folder
                        // audio and uri a.mp3 give audio/a.mp3.
                        String assetPath = path != null && !"".equals(path) ? path + "/" + filename : filename;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    showTrackInfo(audioItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                FileMetadataTask task = new FileMetadataTask(trackListener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no item to fetch, for example after the fetch was cancelled, the progress
            // dialog is removed on a later main-thread turn, after the current showDialog call has
            // returned.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Marks the sub-item matching the current mode each time the menu is shown; the repeat default
     * of repeat_mode_off covers OFF and any other value.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleSubitem = shuffleMenu.findItem(id);
                if (shuffleSubitem != null) {
                    shuffleSubitem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatSubitem = repeatMenu.findItem(id);
                if (repeatSubitem != null) {
                    repeatSubitem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the sound types from requestSaveWithPermission; on grant the stored
     * pendingItemIndex chooses the row. An empty grantResults means the request was cancelled and
     * nothing is set. The pending pair is cleared for every code, including ones passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only for expandable lists: resumes ads and resyncs with the manager's saved status,
     * expanding again after EXPANDED or reloading with a one-day max age after SAVED; any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus playlistStatus = Audioplayer_1607995340_353471d887_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // to handle cases when it is stopping because of a configuration change
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back. The scroll position is read from the live view
     * only while the info dialog is showing; otherwise no scroll key is written and onCreate
     * restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pending results
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        // last bad string
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // and the scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // result strings
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // indicator states
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // status text
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START action intent; BIND_AUTO_CREATE creates the service if it is not
        // running, and bindPending blocks a second bind until onStop.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // connect to the audio service right away
            Intent intent = new Intent("com.eldevan.semongko.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.eldevan.semongko.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, true when the bind was accepted, before
            // the connection callback arrives.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // set up receivers

        if (audioServiceReceiver == null) {
            // The service broadcasts carry state, now-playing text, position, track change and
            // error actions; the playlist actions are named after this activity's playlist
            // manager.
            IntentFilter intentFilter = new IntentFilter("com.eldevan.semongko.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.eldevan.semongko.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.eldevan.semongko.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.eldevan.semongko.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.eldevan.semongko.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.eldevan.semongko.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.eldevan.semongko.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.eldevan.semongko.Audioplayer_1607995340_353471d887.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.eldevan.semongko.Audioplayer_1607995340_353471d887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.eldevan.semongko.Audioplayer_1607995340_353471d887.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.eldevan.semongko.Audioplayer_1607995340_353471d887.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.eldevan.semongko.Audioplayer_1607995340_353471d887.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // With no service connected this shows the idle controls; onServiceConnected calls it
        // again once the service is available.
        updateControls();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels any cache sync task,
     * unbinds both services, unregisters the receivers and drops cached views; onStart creates all
     * of it again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audioplayer_1607995340_353471d887_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbind from the service

        if (serviceBound || bindPending) {
            // bindPending is cleared together with serviceBound so that onStart binds again next
            // time; a bind still pending is undone too.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // unregister receivers

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The title view and seek bar are looked up again on next use.
        titleView = null;
        seekBar = null;
        // The refresh animation is stopped, which also clears progressStartPending.
        stopRefreshAnimation();
    }

    /**
     * A primary of -1 means no swatch and leaves the controls background alone; the accent is
     * passed on, where -1 selects the theme's default color.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * SEQUENTIAL tints the shuffle icon with indicatorColor and SHUFFLE with trackColor, so the
     * active mode uses the stronger control color; the default branch covers any other enum value
     * with the shuffle icon in indicatorColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = trackColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in indicatorColor, ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the repeat icon, both in trackColor; for ALL_TRACKS the colorPrimary filter set in its
     * branch is replaced by the trackColor filter at the end.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = trackColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = trackColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Applies the mode to the service and the activity's list, redraws the indicator, stores the
     * enum name under REPEAT_MODE with a synchronous commit, then shows the optional toast; a null
     * or empty message shows none.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String extraMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // get shared preferences
        {
            SharedPreferences savedValues = getPrefs();
            if (savedValues != null) {
                SharedPreferences.Editor editor = savedValues.edit();
                if (editor != null) {
                    editor.putString("REPEAT_MODE", repeatMode.name());

                    // commit edits
                    editor.commit();
                }
            }
        }

        if (extraMessage != null && extraMessage.length() > 0)
            showToast(extraMessage);
    }

    /**
     * Sets the mode on the activity's list and reshuffles it for SHUFFLE; the service's list gets
     * the mode too but is reshuffled only when it is not identical to the activity's list, so a
     * shared list is shuffled once. The name is then stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String extraMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.isIdenticalTo(playlist))) {
                // the service's list is a different one, shuffle it too
                servicePlaylist.shuffle();
            }
        }

        // set the indicator
        updateShuffleIndicator(shuffleMode);

        // get shared preferences
        {
            SharedPreferences savedValues = getPrefs();
            if (savedValues != null) {
                SharedPreferences.Editor editor = savedValues.edit();
                if (editor != null) {
                    editor.putString("PLAYLIST_MODE", shuffleMode.name());

                    // commit edits
                    editor.commit();
                }
            }
        }

        if (extraMessage != null && extraMessage.length() > 0)
            showToast(extraMessage);
    }

    /**
     * A named preferences file holding the shuffle and repeat modes, unlike getPreferences, which
     * is tied to this activity class and holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.eldevan.semongko.AudioActivity", MODE_PRIVATE);
    }


    /**
     * The saved preference comes first; loadSavedRepeatMode returns OFF when nothing is stored, so
     * the playlist, service and OFF fallbacks apply only when it returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            // get it from the current playlist if there is one
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                // program default
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            // get it from the current playlist if there is one
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                // program default
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Enum valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences savedValues = getPrefs();
        return savedValues != null
                ? Playlist.RepeatMode.valueOf(savedValues.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same as loadSavedRepeatMode, with SEQUENTIAL when nothing is stored.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences savedValues = getPrefs();
        return savedValues != null
                ? Playlist.ShuffleMode.valueOf(savedValues.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls back to the first fully visible row saved by saveListPosition, or row 0 when none is
     * saved.
     */
    private void restoreListPosition() {
        int firstVisiblePosition = 0;

        // get shared preferences
        SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
        if (savedValues != null) {
            firstVisiblePosition = savedValues.getInt("listIndex", 0);
            // scroll to the index / position
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, as
     * in an empty list, and that is stored as 0; the list's playback state name and current index
     * are stored alongside.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
            if (savedValues != null) {
                SharedPreferences.Editor editor = savedValues.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit edits
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected and holds the same list as the one on screen;
     * buttons, seek bar and broadcasts use this to decide whether the player's state belongs here.
     */
    private boolean isPlayingCurrentPlaylist() {
        // see if the playlist in the service is the same as the one we're displaying
        return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); below that WRITE_SETTINGS is granted at
     * install, so the check returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasNewHtml(String link) {
        // skip fetching a stream that is known to have no usable info
        return link != null && !link.equals(lastBadHtml);
    }

    private boolean isCacheFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedPath(path)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    private static boolean isRefreshOnPlayEnabled() {
        return true;
    }

    private static boolean isPositionPolling() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCacheSyncEnabled() {
        return false;
    }

    // the visible layer interface - operate on the contents of the widgets
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * Stores the pending request and asks the user to confirm before opening the system
     * write-settings screen for this package with request code 50; onActivityResult resumes the
     * request from there. Declining or dismissing clears the pending pair.
     */
    private void requestWriteSettingsWithPermission(final int requestType, final int itemIndex) {
        pendingPermissionCode = requestType;
        pendingItemIndex = itemIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.eldevan.semongko"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * One Toast is reused, so rapid mode changes replace the visible text instead of queuing a new
     * toast for each.
     */
    private void showToast(String extraMessage) {
        if (extraMessage != null && extraMessage.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(extraMessage);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String remainTime) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(remainTime);
    }

    /**
     * An accent of -1 derives trackColor as a color contrasting with the toolbar theme's primary;
     * if no toolbar theme resolves, trackColor keeps its earlier value. indicatorColor is then
     * derived from that primary and trackColor, or equals trackColor without a theme. Both are
     * applied as SRC_IN tints to the icons and as text colors.
     */
    private void applyToolbarTheme(int accent) {
        if (accent == -1) {
            // default accent color
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accent = ThemeUtils.contrastingColor(ThemeUtils.getThemePrimaryColor(this, toolbarTheme));
                trackColor = accent;
            }
        } else {
            trackColor = accent;
        }
        indicatorColor = trackColor;
        // find a tweaked color for the mode indicators
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.getIndicatorColor(ThemeUtils.getThemePrimaryColor(this, toolbarTheme), trackColor);
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(trackColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(trackColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(trackColor);
        }
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED, meaning readable and writable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as phone service; otherwise any phone type except
     * PHONE_TYPE_NONE does.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * Checks, in order, that external storage is mounted, a list exists, the index is valid, the
     * item is not a live stream and, for ringtones only, that the device has phone service; each
     * failure shows its own toast. On success SetRingtoneService receives the item, the list
     * folder and the type.
     */
    private void setAsRingtoneOrSound(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (selectedItem != null) {
                    if (selectedItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.eldevan.semongko.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.eldevan.semongko.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.eldevan.semongko.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Selects the row in the activity's list, then, if the adapter has an item there and the
     * service is connected, hands the list to the service and sends its play action with the
     * index. If the connection was lost it binds again with the same intent and leaves the
     * controls to onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(index) : null;

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setKeepPosition(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audioplayer_1607995340_353471d887.this,
                    audioService.getClass());
            intent.putExtra("com.eldevan.semongko.extra.TRACK_INDEX", index);
            startService(intent);

            // the title view is looked up again when the controls are updated
            titleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Lowercases the activity type, giving audio_event.
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * statusText is updated even when no view is found, so the text can still be saved and shown
     * later.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(trackTitle);
    }

    /**
     * Sets the manager's current playlist to one built with the shared key, automatic expand mode,
     * current modes and owner class, then starts EXPAND with the resource array ids and the JSON
     * file name, asking for a save afterwards. The result arrives as a PLAYLIST_EXPANDED or ERROR
     * broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.eldevan.semongko.Audioplayer_1607995340_353471d887.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1607995340_353471d887_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = "Audioplayer_1607995340_353471d887/playlist_2";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClass = getClass().getName();
        Audioplayer_1607995340_353471d887_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        expandIntent.putExtra("com.eldevan.semongko.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1607995340_353471d887_track_files);
        expandIntent.putExtra("com.eldevan.semongko.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1607995340_353471d887_track_titles);
        expandIntent.putExtra("com.eldevan.semongko.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1607995340_353471d887_track_descriptions);
        expandIntent.putExtra("com.eldevan.semongko.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1607995340_353471d887_track_types);
        expandIntent.putExtra("com.eldevan.semongko.PlaylistManager.extra.FILENAME", "Audioplayer_1607995340_353471d887_playlist.json");
        expandIntent.putExtra("com.eldevan.semongko.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or swaps in the current list, restores the scroll position,
     * then handles auto-play when the service is connected; the pending index is consumed whether
     * or not it plays.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1607995340_353471d887));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isSameList = playlist.sameAs(audioService.getPlaylist());
                // && binds tighter than ||, so a row plays when the service is preparing, or when
                // it is paused on a different list; paused on this same list does not play.
                if (audioService.isPreparing() || audioService.isPaused() && !isSameList) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isSameList = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || audioService.isPaused() && !isSameList) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Asks the manager to load the saved JSON list with the given max age; the result arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.eldevan.semongko.Audioplayer_1607995340_353471d887.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1607995340_353471d887_PlaylistManager.class);
        loadIntent.putExtra("com.eldevan.semongko.PlaylistManager.extra.FILENAME", "Audioplayer_1607995340_353471d887_playlist.json");
        loadIntent.putExtra("com.eldevan.semongko.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Clears the pending fetch at once, then on the main thread replaces the progress dialog with
     * the info dialog, filled by setTrackInfo and scrolled back to the top.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(audioItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    void clearTrackInfo() { trackInfoTask = null; trackInfoItem = null; }
    void refreshTrackInfoViews() { trackInfoScrollY = 0; }
    void prepareTrackInfo() { }

    /**
     * Shoutcast info other than the object returned by empty() adds the now-playing text below the
     * title after a blank line and builds a five-line block of status, listeners, peak, maximum
     * and bitrate; otherwise only the title is used. Artist, album and year are set empty each
     * time and the description is copied from the item.
     */
    private void setTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        String shoutcastString;
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            if (shoutcastInfo.getNowPlaying().length() > 0) {
                trackInfoTitle = audioItem.title + newLine + newLine + shoutcastInfo.getNowPlaying();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // An online value of 0 counts as offline and any other value as online.
            shoutcastString = getString(shoutcastInfo.online != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastString = "";
        }
        trackInfoShoutcast = shoutcastString;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    // Hands the new playlist to the service, keeping the current track of the service if it is in the list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service list that differs from the activity's current list and is not the same list as
        // the new one is left alone. Otherwise the service's current track is found in the new
        // list, by item then by uri, and selected there; the new list then takes the service's
        // playback state and replaces the service's list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.emptyPlaylist();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.sameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service list's own index is used only when it points at the service's
                    // current item; otherwise the item is searched for in the new list.
                    if (trackIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            trackIndex = newPlaylist.indexOf(serviceTrack);
                            if (trackIndex == -1) {
                                // or anything with the same uri
                                trackIndex = newPlaylist.indexOf(serviceTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The list reaches the manager through its static current playlist, not the intent, which
     * carries only the file name, so setCurrentPlaylist has to run before startService.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.eldevan.semongko.Audioplayer_1607995340_353471d887.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1607995340_353471d887_PlaylistManager.class);
        saveIntent.putExtra("com.eldevan.semongko.PlaylistManager.extra.FILENAME", "Audioplayer_1607995340_353471d887_playlist.json");
        Audioplayer_1607995340_353471d887_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void startRefreshAnimation() {
        // start the animation if the menu item has been set up, otherwise do it from onCreateOptionsMenu
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        // Recording whether the start is still pending lets it survive recreation through the
        // saved state and run once the menu exists.
        progressStartPending = pending;
    }

    private void stopRefreshAnimation() {
        // return to the regular refresh icon
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * While the service plays this list: enables the seek bar, sets its maximum to the duration,
     * fills the title if none is shown, shows position and times, schedules progressUpdater while
     * playing and installs the seek listener. Otherwise it resets everything to no_track and 0:00,
     * stops blinking and redraws the rows.
     */
    private void updateControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces only an unset title or the no_track text, so a
                    // now-playing text or an error message already shown is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String currentTime;
                    // A position of -1 means the player has none, so the bar and time are shown as
                    // zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // if the audio is playing, keep updating the progress
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks the service only while it plays this list; the time label
                // follows the drag either way.
                SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                };
                seekBar.setOnSeekBarChangeListener(seekListener);

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is shown: pause only when start is true and the service plays
     * this list, play in every other case.
     */
    private void updatePlayPauseButtons(boolean start) {
        boolean isPlaying = start && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = this.findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = this.findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Zeroes the bar and the elapsed time but leaves the total time as it was.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * The time view is made visible again, so stopping between ticks does not leave it hidden;
     * nothing happens until the view has been looked up.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posted on the seek bar once a second while the service plays, moving the bar and time; it
     * stops rescheduling when playback stops or when onStop has cleared the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(formatTime(seekPosition));
                    } else {
                        // ProgressBar clamps -1 to its minimum, so the bar shows the start.
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    // set up the next tick if still playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isPositionPolling();
            }
        }
    };


    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException naming the value.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(nameId);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.eldevan.semongko.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.eldevan.semongko.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Installs lists produced by the playlist manager: LOADED and EXPANDED both take its current
     * playlist, reapply the stored modes, sync it into the service and redraw the list and
     * indicators; LOADED also saves it and refreshes the controls, EXPANDED stops the refresh
     * animation. NOT_LOADED starts an expansion, and ERROR stops the animation only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.eldevan.semongko.Audioplayer_1607995340_353471d887.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // the service switches to the new list only if it had none or the same list
                boolean replaceService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));

                // the modes are stored in the preferences, not in the playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audioplayer_1607995340_353471d887_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A freshly loaded list is written back through the manager right away.
                    savePlaylist();

                    if (replaceService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isRefreshOnPlayEnabled();
                    updateControls();
                    isPositionPolling();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                    isCacheSyncEnabled();
                }
            } else if ("com.eldevan.semongko.Audioplayer_1607995340_353471d887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // there is no playlist to load, expand the list and save it
                expandPlaylist();
            } else if ("com.eldevan.semongko.Audioplayer_1607995340_353471d887.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // the service switches to the new list only if it had none or the same list
                boolean replaceService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audioplayer_1607995340_353471d887_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (replaceService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isCacheSyncEnabled();
                }

                stopRefreshAnimation();
            } else if ("com.eldevan.semongko.Audioplayer_1607995340_353471d887.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.eldevan.semongko.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException if the STATUS extra
                    // is not a status name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Drops every broadcast unless the service plays the list shown here. STATE_CHANGED updates
     * title, buttons, seek bar and blinking per playback state and redraws the rows;
     * POSITION_CHANGED moves the bar and time; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR
     * shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.eldevan.semongko.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.eldevan.semongko.extra.STATE");
                intent.getIntExtra("com.eldevan.semongko.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing already shows the pause button, zeroes the bar and time and shows
                    // the service's title.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        isRefreshOnPlayEnabled();
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        // preserve the time, show icon change
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    // Stopped zeroes the bar, shows play, stops blinking and empties a real title,
                    // leaving the no_track text in place.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // clear the title if there was one
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.eldevan.semongko.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.eldevan.semongko.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    isPositionPolling();
                }
            } else if ("com.eldevan.semongko.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String nowPlaying = intent.getStringExtra("com.eldevan.semongko.extra.NOW_PLAYING_TEXT");
                String newLabel;
                // While the service is Stopped, a new text gives an empty label unless the title
                // currently shows no_track; an empty or missing text shows no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    newLabel = nowPlaying;
                    // a stopped player keeps the title cleared
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newLabel = "";
                    }
                } else {
                    newLabel = getString(R.string.no_track);
                }
                setTrackTitle(newLabel);
            } else if (!"com.eldevan.semongko.broadcast.TRACK_CHANGED".equals(action)
                    && "com.eldevan.semongko.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; its message, when present, replaces
                // the title.
                String errorMessage = intent.getStringExtra("com.eldevan.semongko.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
