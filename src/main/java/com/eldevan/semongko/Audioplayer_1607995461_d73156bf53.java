/*
 * Shows one playlist in a list with a control bar and drives playback by sending intents to a
 * bound AudioService, while a bound AudioCacheService handles downloads and cached copies. The
 * playlist is built from resource arrays in onCreate or, when it is expandable, comes from the
 * PlaylistManager service, whose local broadcasts replace the shown list. AudioServiceReceiver
 * updates the seek bar, times, title and buttons only while the service holds a playlist that
 * sameAs this one. onStart binds and registers, and onStop saves, unbinds and unregisters, so each
 * visible period is bracketed. Shuffle and repeat modes persist in shared preferences.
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

/**
 * Activity that plays the tracks of a playlist.
 */
public class Audioplayer_1607995461_d73156bf53 extends com.eldevan.semongko.AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {

    /**
     * Starts at -1, meaning not yet resolved; onCreate fills it from AppUtils.getSourceType only
     * while it is still -1. Its source name is the fallback share text when no track title can be
     * built.
     */
    int sourceType = -1;
    /**
     * Set only when onToolbarSwatchReady receives a swatch other than -1, and then used as the
     * control bar background.
     */
    private int toolbarColor;

    /**
     * Taken from the binder in audioConnection and set to null again only in onDestroy. Most
     * controls check it for null before building an intent, because the buttons can be pressed
     * before the service connects.
     */
    private com.eldevan.semongko.AudioService audioService;
    /**
     * Holds the return value of bindService from onStart, so true means the bind was accepted even
     * before onServiceConnected runs. onStop unbinds only when it is true.
     */
    private boolean cacheServiceBound;
    /**
     * Null until the cache service connects. Cache actions in onContextItemSelected fall back to
     * startService intents aimed at AudioCacheService while it is null.
     */
    private com.eldevan.semongko.AudioCacheService audioCacheService;
    /**
     * Obtained in onCreate so that onStart can register the three receivers and onStop can
     * unregister them; broadcasts sent this way stay within the app.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Non-null exactly while registered: onStart creates and registers it only when null, and
     * onStop unregisters it and nulls it so the next onStart registers a fresh one.
     */
    private com.eldevan.semongko.Audioplayer_1607995461_d73156bf53.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * onStop cancels the task with interruption and clears this field whenever it is set.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created each time dialog 2 is built in onCreateDialog. onPrepareDialog fills its views, and
     * onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing and saved across
     * recreation. Several branches compare it with the no_track string to decide whether a title
     * may be overwritten.
     */
    private String statusText;

    /**
     * Registered in onStart and removed in onStop; it reacts only while isCurrentPlaylistPlaying
     * is true.
     */
    private com.eldevan.semongko.Audioplayer_1607995461_d73156bf53.AudioServiceReceiver audioServiceReceiver;
    /**
     * Registered and unregistered together with the other receivers, for the ringtone-set and
     * error actions of SetRingtoneService.
     */
    private com.eldevan.semongko.Audioplayer_1607995461_d73156bf53.SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Vertical scroll of the track-info dialog. It is written to saved state only while the dialog
     * is showing, reapplied by onPrepareDialog after layout, and reset to 0 for each newly fetched
     * track.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are the contents of dialog 2. setTrackInfo or the metadata
     * listener fills them, they are saved across recreation, and a null or empty one hides its
     * heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 shows. It is parcelled into saved
     * state so a recreated activity knows a fetch was running, and it is cleared when the fetch
     * completes, fails or is cancelled.
     */
    com.eldevan.semongko.AudioItem pendingInfoItem;
    /**
     * The running metadata or HTML fetch. Cancelling progress dialog 3 or destroying the activity
     * cancels it.
     */
    InfoFetchTask infoTask;
    /**
     * Restored from and saved to state under "LastBad7Html". isNewHtml compares a live stream URL
     * against it; on a match the HTML fetch is skipped and empty info is shown.
     */
    volatile String lastBadHtml;
    /**
     * Decides where the playlist comes from. When true, the PlaylistManager loads or expands it,
     * onStop saves it and onRestart reloads it; when false, onCreate builds it directly from
     * resources.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the service and the playlist are ready. onCreate
     * clears it, and each auto-play path clears it again after use so playback does not restart on
     * a later reconnect.
     */
    private boolean autoPlayFirst;

    /**
     * Set in onRetainCustomNonConfigurationInstance(), cleared in onPause().
     */
    private boolean retainingConfig;

    // UI
    protected RecyclerView recyclerView;
    /**
     * Used by saveListPosition and restoreListPosition to read and restore the first fully visible
     * row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu. It is null before the menu exists or when the refresh
     * item was removed, and then the spinner calls only record startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    // State that needs to be saved and restored
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is true for expandable playlists and is
     * saved so a recreated menu looks the same.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open; OK or cancel clears it. Being saved, it makes
     * onCreate reload the playlist with a maximum age of 0 after recreation.
     */
    boolean showingTrackInfo;
    private static boolean sReady = true;
    /**
     * A single helper shared by all instances; isParentReachable asks it whether a parent activity
     * can be reached.
     */
    private static com.eldevan.semongko.AndromoActivity.ParentChecker activityHelper = new com.eldevan.semongko.AndromoActivity.ParentChecker();

    /**
     * The list the adapter shows. PlaylistManager broadcasts replace it wholesale, and sameAs
     * against the service's playlist decides whether the controls show this list's playback.
     */
    private com.eldevan.semongko.Playlist playlist;

    private CacheClient cacheClient;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Looked up lazily here and in updatePlayPauseButtons. That method shows exactly one of the
     * play and pause buttons at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Pending sound request type (1 ringtone, 2 notification, 3 alarm) kept while a dialog, the
     * settings screen or a permission prompt is open. The value -1 means none, and every
     * completion path resets it to -1.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position that the pending sound request applies to, or -1; it is reset together
     * with permissionRequestCode.
     */
    private int pendingItemId = -1;
    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so quick repeated mode changes replace its text instead of
     * queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Both tints start from the same value, and applyThemeColors recomputes them. primaryTint
     * colors the playback buttons and texts, and secondaryTint the inactive shuffle and repeat
     * indicators.
     */
    private int primaryTint = -536870913;
    private int secondaryTint = -536870913;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Marks that bindService has been called for audioConnection. onStart then does not bind
     * twice, and onStop unbinds even when the connection has not been made yet.
     */
    private boolean bindRequested = false;

    // Settings
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Visibility the next blink tick applies; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks can
     * safely touch dialogs, toasts and views.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display read in onCreate; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Track index from the starting intent's "AutoPlayTrack" extra, or -1. It is played once the
     * service connects or the playlist view refreshes, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binding started in onStart or playTrackAt and reconciles this
     * activity's playlist with the one the service already holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and the service is read from its serviceRef; the
            // null checks below cover a reference that yields null.
            audioService = (com.eldevan.semongko.AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refreshing first makes the controls show whatever the service is already doing, or
            // reset to no_track when it holds another playlist.
            refreshPlaybackUi();
            // A track that is already paused when the connection arrives gets its blinking time
            // display straight away.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // The activity adopts the service's instance, so both work on one object with
                    // the same current index and state, and the adapter is pointed at it too.
                    if (playlist.sameAs(currentPlaylist)) { // received playlist is same as one already playing
                        playlist = currentPlaylist;
                        audioService.startIndex = (0);
                        audioService.setKeepPosition(false);
                        // tell adapter to use new playlist
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(currentPlaylist);
                    }
                } else { // player currently has no playlist
                    // copy playlist to player
                    audioService.setPlaylist(playlist);
                    // When the service holds no playlist or an empty one, it receives this
                    // activity's list, so later play commands have tracks to act on.
                    audioService.startIndex = (0);
                    audioService.setKeepPosition(false);
                }
                // A track requested by the intent takes priority over auto-playing track 0. Both
                // flags are cleared afterwards, so a later reconnection does not start playback
                // again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0); // play the first track automatically
                    autoPlayFirst = false;
                }
            }
            // getShuffleMode and getRepeatMode can fall back to the service once it is known, so
            // the indicators are redrawn here.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Binding the cache service from onStart arrives here with the service instance from
            // the same ServiceBinder pattern.
            audioCacheService = (com.eldevan.semongko.AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The service is first switched to the common cache file and then asked to load this
            // player's own cache file; both names are fixed strings.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Audioplayer_1607995461_d73156bf53_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // cacheClient is dropped along with the lost connection.
            cacheClient = null;
        }
    };

    // toggles the current time display while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is set lazily by setCurrentTimeText, so ticks before the first time
            // update do nothing. Each tick applies blinkVisible and then inverts it, alternating
            // visible and invisible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while playing. refreshPlaybackUi posts the first
     * run, and each run reschedules itself on the seek bar only while isPlaying is true, so the
     * chain ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) { // update in progress
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the label then shows 0:00
                    // instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(com.eldevan.semongko.TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting through the seek bar ties the callback to that view's message
                        // queue.
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int alternateSwatchRgb) {
        // A swatch of -1 means no color was extracted, and the control bar keeps its background.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout controlBar = findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }
        // The alternate swatch tints the controls; -1 makes applyThemeColors derive the tint from
        // the toolbar theme.
        applyThemeColors(alternateSwatchRgb);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(Audioplayer_1607995461_d73156bf53.this);

        setToolbarTitle(R.string.Audioplayer_1607995461_d73156bf53_activity_title);

        // Inflate music controls
        ViewStub controlsStub = findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout. With NO_ID the inflated root keeps
        // the id from its own layout instead of taking one from the stub, and a failed inflation
        // hides the stub.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null) controlsStub.setVisibility(View.GONE);
        }

        // Set button click handlers
        if (playButton == null) {
            // The activity is the click listener for all seven controls, and onClick tells them
            // apart by view id.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton stopButton = findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // RecyclerView to contain audio list
        recyclerView = findViewById(R.id.recycler);
        // recyclerView is used here and elsewhere without null checks, so audio_main must contain
        // R.id.recycler. Fixed size tells RecyclerView that adapter changes do not change its own
        // size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceType == -1) {
            sourceType = AppUtils.getSourceType(this);
        }

        // Restore state
        boolean gettingTrackInfo = false;
        // Keys must match onSaveInstanceState exactly, "LastBad7Html" included. A pending info
        // item marks an interrupted fetch; the remaining values rebuild the info dialog, the
        // status line and the refresh state.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The status line is put back right away, so a restored error or stream text is not
            // lost before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get intent
        Intent intent = getIntent();
        if (intent != null) {
            // An absent extra gives -1, which means no track is requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // Two startup paths: if the PlaylistManager is idle, the list is loaded or built now;
        // otherwise the activity waits for the broadcast that ends the running load or expansion.
        if (!com.eldevan.semongko.Audioplayer_1607995461_d73156bf53_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is judged from the track types and files arrays.
            playlistExpandable = com.eldevan.semongko.Playlist.isExpandable(this,
                    R.array.Audioplayer_1607995461_d73156bf53_track_types,
                    R.array.Audioplayer_1607995461_d73156bf53_track_files);

            if (playlistExpandable) {
                // playlist can be expanded - so try to load from file first
                needRefreshAction = true;
                // Maximum age is 0 when the info dialog was open or being fetched, and otherwise
                // DateUtils.DAY_IN_MILLIS (86,400,000 ms). The result arrives as PLAYLIST_LOADED
                // or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
                startPlaylistLoad((showingTrackInfo || gettingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // create playlist from playlist resources and set adapter
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The four resource arrays are parallel per track: files, titles, descriptions and
                // types. The key and ownerClass tag the list, and the modes come from preferences
                // first.
                builder.key = "Audioplayer_1607995461_d73156bf53/playlist_3";
                builder = builder.fromResources(
                        this,
                        R.array.Audioplayer_1607995461_d73156bf53_track_files,
                        R.array.Audioplayer_1607995461_d73156bf53_track_titles,
                        R.array.Audioplayer_1607995461_d73156bf53_track_descriptions,
                        R.array.Audioplayer_1607995461_d73156bf53_track_types);
                builder.expandMode = com.eldevan.semongko.Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();
                playlist = builder.build();

                // Installs the adapter. audioService is normally still null at this point, so
                // auto-play waits for onServiceConnected.
                refreshPlaylistView();
            }
        } else { // PlaylistManager is loading or expanding
            // On a fresh start, expandability is recomputed; after recreation the saved values are
            // kept.
            if (savedInstanceState == null) { // not restoring instance state
                playlistExpandable = com.eldevan.semongko.Playlist.isExpandable(this,
                        R.array.Audioplayer_1607995461_d73156bf53_track_types,
                        R.array.Audioplayer_1607995461_d73156bf53_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Only an expansion shows the spinner. If the menu does not exist yet,
            // startRefreshSpinner just sets startProgressWhenReady for onCreateOptionsMenu.
            if (com.eldevan.semongko.Audioplayer_1607995461_d73156bf53_PlaylistManager.isExpanding(Audioplayer_1607995461_d73156bf53.this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout container = findViewById(R.id.contentAdLayout);
        // Ads are loaded into the contentAdLayout container; onDelayedAdLoad repeats this call.
        AdHelper.load(this, container);

        // set display rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // windowManager is used without a null check; a missing display leaves displayRotation at
        // -1.
        Display defaultDisplay = windowManager.getDefaultDisplay();
        if (defaultDisplay != null) displayRotation = defaultDisplay.getRotation();

        // -1 derives the tints from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch.
        applyThemeColors(-1);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return Audioplayer_1607995461_d73156bf53.this.getString(R.string.Audioplayer_1607995461_d73156bf53_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper with the "material" argument.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when a fetch is pending. onCreate then reads null, so gettingTrackInfo
        // stays false.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown. Otherwise no key
        // is written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set player type from preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to audio service if not already bound
        if (!serviceBound && !bindRequested) {
            // bindRequested stays true until onStop, so repeated starts or playTrackAt do not bind
            // a second time. The bind intent carries the START action and player type 0, and
            // BIND_AUTO_CREATE creates the service if it is not running.
            bindRequested = true;
            Intent intent = new Intent("com.eldevan.semongko.audio.action.START", null, this, com.eldevan.semongko.AudioService.class);
            intent.putExtra("com.eldevan.semongko.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // If bindService returns false, the flag stays false and the next onStart tries again.
            cacheServiceBound = bindService(new Intent(this, com.eldevan.semongko.AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio service broadcast receiver
        if (audioServiceReceiver == null) {
            // Create and register broadcast receiver for messages from AudioService
            IntentFilter filter = new IntentFilter("com.eldevan.semongko.broadcast.STATE_CHANGED");
            // All five AudioService actions use the default category. The receiver drops every one
            // of them while the service holds another playlist.
            filter.addAction("com.eldevan.semongko.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.eldevan.semongko.broadcast.POSITION_CHANGED");
            filter.addAction("com.eldevan.semongko.broadcast.TRACK_CHANGED");
            filter.addAction("com.eldevan.semongko.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audioplayer_1607995461_d73156bf53.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // register SetRingtone broadcast receiver
        if (setRingtoneReceiver == null) {
            // Both outcomes of SetRingtoneService, success and error, arrive through this filter.
            IntentFilter filter = new IntentFilter("com.eldevan.semongko.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.eldevan.semongko.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audioplayer_1607995461_d73156bf53.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // register PlaylistManager broadcast receiver
        if (playlistManagerReceiver == null) {
            // Load, failed load, save, expansion and error results of this player's
            // PlaylistManager arrive here.
            IntentFilter filter = new IntentFilter("com.eldevan.semongko.Audioplayer_1607995461_d73156bf53.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.eldevan.semongko.Audioplayer_1607995461_d73156bf53.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.eldevan.semongko.Audioplayer_1607995461_d73156bf53.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.eldevan.semongko.Audioplayer_1607995461_d73156bf53.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.eldevan.semongko.Audioplayer_1607995461_d73156bf53.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audioplayer_1607995461_d73156bf53.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // If the service is not bound yet, the controls show no_track until onServiceConnected
        // refreshes them again.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save playlist state
        if (playlistExpandable && !com.eldevan.semongko.Audioplayer_1607995461_d73156bf53_PlaylistManager.isSavingOrExpanding(Audioplayer_1607995461_d73156bf53.this)) {
            savePlaylist();
        }

        // Cancel cache sync task, if it's running
        if (cacheSyncTask != null) {
            // Cancelled with interruption, because its results would be applied to a stopped
            // activity.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind audio service
        if (serviceBound || bindRequested) {
            // A bind that is still pending when the activity stops is undone as well.
            unbindService(audioConnection);
            // Both flags are cleared so the next onStart binds again from scratch.
            serviceBound = false;
            bindRequested = false;
        }
        // Unbinding uses the same flag that onStart set from bindService's return.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unregister broadcast receivers
        if (audioServiceReceiver != null) {
            // Each receiver is nulled after unregistering, which lets onStart register a new one.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These cached views are dropped; setTrackTitle and refreshPlaybackUi look them up again
        // on the next start.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh action and clears startProgressWhenReady, so a spinner is not
        // restarted by the next menu creation.
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled so its callback cannot open dialogs on a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;
        // Stopping the blink ends the repeating toggles on currentTimeView.
        blinkTimer.stop();

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission passes to the settings screen. If
        // writing is now allowed and a request is pending, the chain continues with the storage
        // step. For example, type 1 at position 4 goes on as requestStorageAndSetSound(1, 4);
        // otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemId != -1) {
                    requestStorageAndSetSound(permissionRequestCode, pendingItemId);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // itemId is only meaningful when the permission was granted.
        int itemId = 0;
        switch (requestCode) {
            case 1:
                // The storage permission was requested with the pending type as its request code,
                // so codes 1 to 3 come back here with pendingItemId still holding the position.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    itemId = pendingItemId;
                    // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types,
                    // the only ones getSoundTypeName accepts.
                    startSetRingtoneService(itemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    itemId = pendingItemId;
                    startSetRingtoneService(itemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    itemId = pendingItemId;
                    startSetRingtoneService(itemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Any other request code goes to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Both pending values are reset for every request code, granted or refused, so no request
        // outlives its answer.
        permissionRequestCode = (-1);
        pendingItemId = -1;
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before API 23 (M) there is no runtime check, and writing system settings counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(Audioplayer_1607995461_d73156bf53.this);
        }
        return canWriteSettings;
    }

    private void requestStorageAndSetSound(int requestType, int itemId) {
        // Storing type and position lets the asynchronous dialog or permission result resume the
        // request.
        permissionRequestCode = requestType;
        pendingItemId = itemId;
        boolean permissionGranted = (ContextCompat.checkSelfPermission(Audioplayer_1607995461_d73156bf53.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        // Without storage permission the request goes through the system prompt, with an
        // explanation dialog first when the platform asks for one.
        if (!permissionGranted) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audioplayer_1607995461_d73156bf53.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored type is the request code, so
                                        // onRequestPermissionsResult can pick the sound type from
                                        // it.
                                        ActivityCompat.requestPermissions(Audioplayer_1607995461_d73156bf53.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Refusing or dismissing the explanation drops the pending
                                        // request.
                                        permissionRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingItemId = -1;
                            }
                        }
                );
            } else { // no explanation needed - just request permission
                // The result arrives in onRequestPermissionsResult under requestType.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
                // The callback method gets the result of the request.
            }
        } else {
            // With the permission already held, the sound is set now. A type outside 1 to 3 does
            // nothing, and the pending values are cleared either way.
            switch (requestType) {
                case 1:
                    startSetRingtoneService(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            pendingItemId = -1;
        }
    }

    private void requestWriteSettingsPermission(int requestType, int itemId) {
        permissionRequestCode = requestType;
        pendingItemId = itemId;
        // The explanation is always shown first. OK opens the system write-settings screen, and
        // its result comes back through onActivityResult with code 50.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open the switch for
                                // this app.
                                intent.setData(Uri.parse("package:com.eldevan.semongko"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemId = -1;
                    }
                }
        );
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audioplayer_1607995461_d73156bf53.this);
        // The same click listener serves both buttons and tells them apart by
        // DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE; back or an outside tap reaches the
        // cancel listener.
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are rechecked on restart, since their file may have changed
        // while the activity was stopped.
        if (playlistExpandable) {
            AdHelper.resume();

            // see if playlist is saved or expanded
            PlaylistStatus status = com.eldevan.semongko.Audioplayer_1607995461_d73156bf53_PlaylistManager.getStatus(Audioplayer_1607995461_d73156bf53.this);
            // If the manager reports an expanded list, expansion runs again; if it reports a saved
            // one, the file is reloaded with a one-day maximum age. Any other status leaves the
            // list as it is.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is offered, the item is pinned as an action with the share icon; otherwise
        // it is removed from the inflated menu.
        if (showShareAction) {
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

        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu existed is started now through startProgressWhenReady.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            // With the item removed, later spinner calls fall back to setting the flag only.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked radio item follows the current mode: SEQUENTIAL selects shuffle off, and any
        // other mode selects on.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem radioItem = subMenu.findItem(id);
                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF and any mode not listed keep repeat off checked.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem radioItem = subMenu.findItem(id);
                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A true value marks the item as handled and skips the base class.
        boolean updatePlayer = false;
        switch (item.getItemId()) {
            case R.id.share:
                String playbackText = "";
                // The service's current track is used whenever it has one, even while it plays
                // another playlist. A title equal to no_track counts as no title, and a visible
                // URL is appended after a space.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        playbackText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlVisible()) {
                        if (playbackText.length() > 0) playbackText += " ";
                        playbackText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    playbackText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // With no track to name, the share text names the source, for example listening_to
                // filled with the source name.
                if (playbackText.length() == 0) {
                    playbackText = getString(R.string.listening_to, AppUtils.getSourceName(this, sourceType));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, playbackText);
                startActivity(sendIntent);
                updatePlayer = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can
                // restore it when PLAYLIST_EXPANDED replaces the list.
                saveListPosition();
                expandPlaylist();
                updatePlayer = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                // This item only shows a toast.
                Toast.makeText(Audioplayer_1607995461_d73156bf53.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                updatePlayer = true;
                break;

            case R.id.shuffle_mode_off:
                // Shuffle items leave updatePlayer false, so the return value comes from the base
                // class.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat items act only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    updatePlayer = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    updatePlayer = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    updatePlayer = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop goes to the service as an intent with its stop action.
                    Intent intent = new Intent(audioService.getStopAction(), null, Audioplayer_1607995461_d73156bf53.this, audioService.getClass());
                    startService(intent);
                }
                updatePlayer = true;
                break;

            default:
                break;
        }

        return updatePlayer || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads ads into the same container as onCreate.
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and playback state are written on every pause.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // A new view is inflated for each creation, and the field is replaced, so
                // onPrepareDialog and onSaveInstanceState always reach the current dialog's views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog in either way clears the flag, so it is not
                                // saved as showing and not reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                // Progress dialog 3 shows while track info is fetched. onPrepareDialog, not this
                // method, starts the fetch.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and removes the dialog, so the next
                        // showDialog(3) builds a new one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fields are filled only while the info is meant to be shown and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows track_has_no_title.
                    titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each optional field shows its heading, divider and text together when non-empty,
                // and hides all three with GONE otherwise, so no empty heading remains.
                View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHead != null) artistHead.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHead != null) artistHead.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHead = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHead != null) albumHead.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHead != null) albumHead.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHead = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHead != null) yearHead.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHead != null) yearHead.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHead != null) shoutcastHead.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHead != null) shoutcastHead.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHead != null) descriptionHead.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout has measured the
                        // description. It is restored only when a description is present.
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
                    if (descriptionHead != null) descriptionHead.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // onPrepareDialog runs on every showDialog(3), so each showing starts one fetch for
            // pendingInfoItem.
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                // Live streams get listener statistics from their HTML page; other items get tag
                // metadata from the file or asset.
                if (item.source.isLiveStream()) {
                    // fetch html from URL, parse out cast info, and display it
                    if (isNewHtml(item.uri)) {
                        pendingInfoItem = item;
                        ShoutcastInfoListener listener = new ShoutcastInfoListener() {
                            @Override
                            public void onTaskCompleted(ShoutcastInfo info) {
                                // showTrackInfo posts its UI work to the handler, so this callback
                                // may run on any thread.
                                showTrackInfo(item, info);
                            }
                        };
                        HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
                        infoTask = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // load metadata from media file
                    pendingInfoItem = item;
                    final InfoListener listener = new InfoListener() {
                        @Override
                        public void onInfoCompleted(ShoutcastInfo info, String nowPlaying, String artist, String album, String albumArtist, String title, String year, int trackNumber) {
                            // The task and pending item are cleared first, and the progress dialog
                            // is removed before the info dialog opens.
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                            // A missing artist falls back to the album artist, and an empty title
                            // falls back to the playlist title.
                            if (artist == null) artist = albumArtist;
                            trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            // File metadata has no listener statistics, so that section is emptied
                            // and hidden.
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            // Asset paths are prefixed with the playlist folder when it is set;
                            // folder "music" with uri "a.mp3" opens "music/a.mp3".
                            String filename = item.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        String msg = "Error fetching track info:\n" + item.uri;
                                        Toast.makeText(Audioplayer_1607995461_d73156bf53.this, msg, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item is read by URI in a background task.
                        FileMetadataTask fileTask = new FileMetadataTask(listener);
                        infoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending item only an error toast is posted.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Audioplayer_1607995461_d73156bf53.this, "Error preparing to fetch track info", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play hands this playlist to the service and starts at the playlist's current
                // index, or 0 without a playlist. Analytics names are computed afterwards.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(),
                            null, Audioplayer_1607995461_d73156bf53.this, audioService.getClass());
                    intent.putExtra("com.eldevan.semongko.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.eldevan.semongko.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Pause and stop are plain intents; the service decides what they mean in its
                // current state.
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Only when the service holds this playlist is it told to skip. Otherwise only the
                // local current index moves and the list is redrawn, without starting playback.
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // MANUAL tells the playlist that the advance was requested by the user.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // The button toggles between SEQUENTIAL and SHUFFLE and announces the new mode in
                // a toast.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // The button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
                // each step.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group ids name the action and item ids carry the playlist position;
        // onContextItemSelected reads both back. Groups 1 to 3 equal the sound request codes used
        // by the permission chain.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                // set the menu title to current track title
                menu.setHeaderTitle(audioItem.title);
                // The info entry is offered only when the item exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // don't show a title
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a device with telephony; hasPhoneService is true when no
            // TelephonyManager is available.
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
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position; an id of -1 goes straight to the base class.
        final int itemId = item.getItemId();
        if (itemId != -1) {
            Intent soundIntent = null;
            switch (item.getGroupId()) {
                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // The item is stored before the progress dialog opens, because
                            // onPrepareDialog starts the fetch from pendingInfoItem.
                            pendingInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 1: // ringtone
                    if (ringtoneEnabled) {
                        // Write-settings access is checked first and the storage permission
                        // second; the group id doubles as the request type, for example 2 for a
                        // notification sound.
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;

                case 2: // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;

                case 3: // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;

                case 4: // share
                    if (shareEnabled) {
                        // share link to item
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                // An item with neither title nor URL gives an empty text, and the
                                // source name is shared instead.
                                String msg = buildNowPlayingText(audioItem);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, AppUtils.getSourceName(this, sourceType));
                                }
                                soundIntent = new Intent(Intent.ACTION_SEND);
                                soundIntent.setType("text/plain");
                                soundIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                        }
                        if (soundIntent != null) {
                            startActivity(soundIntent);
                        }
                    }
                    break;

                case 12: // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Only downloadable items that are not live streams are downloaded.
                        // Without a bound cache service, the request goes as an ACTION_DOWNLOAD
                        // intent with autoplay off.
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.source.isLiveStream()) {
                                if (audioCacheService == null) {
                                    soundIntent = new Intent(AudioCacheService.ACTION_DOWNLOAD,
                                            null, getApplicationContext(), com.eldevan.semongko.AudioCacheService.class);
                                    soundIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, audioItem.uri);
                                    soundIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                                    startService(soundIntent);
                                } else {
                                    audioCacheService.downloadDefault(audioItem.uri);
                                }
                            }
                        }
                    }
                    break;

                case 13: // cancel download
                    // Cancelling needs the bound cache service; otherwise nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.source.isLiveStream()) {
                                // A pending play intent for this index is built, carrying the
                                // playlist id, the manager's action prefix, the title and a second
                                // pending intent that reloads the playlist JSON. The cache service
                                // receives it with the download request.
                                final int reqCode = RequestCodes.next();
                                final Playlist queue = playlist;
                                final String title = audioItem.title;
                                final Intent playIntent = new Intent("com.eldevan.semongko.audio.action.PLAY", null, Audioplayer_1607995461_d73156bf53.this, com.eldevan.semongko.AudioService.class);
                                playIntent.putExtra("com.eldevan.semongko.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.eldevan.semongko.extra.PLAYER_TYPE", 0);
                                if (queue != null) {
                                    playIntent.putExtra("com.eldevan.semongko.extra.PLAYLIST_ID", queue.id);
                                }
                                playIntent.putExtra("com.eldevan.semongko.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1607995461_d73156bf53_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.eldevan.semongko.extra.TITLE", title);
                                }
                                Intent playlistLoadIntent = com.eldevan.semongko.Audioplayer_1607995461_d73156bf53_PlaylistManager.createLoadIntent(Audioplayer_1607995461_d73156bf53.this, "Audioplayer_1607995461_d73156bf53_playlist.json");
                                // Each PendingIntent gets its own code from RequestCodes.next(),
                                // so it stays separate from earlier ones built from similar
                                // intents.
                                int playlistLoadReqCode = RequestCodes.next();
                                PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, playlistLoadReqCode, playlistLoadIntent, 0);
                                playIntent.putExtra("com.eldevan.semongko.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
                                PendingIntent pendingPlayIntent = PendingIntent.getService(this, reqCode, playIntent, 0);
                                if (pendingPlayIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                                    } else {
                                        soundIntent = new Intent(AudioCacheService.ACTION_DOWNLOAD,
                                                null, getApplicationContext(), com.eldevan.semongko.AudioCacheService.class);
                                        soundIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, audioItem.uri);
                                        soundIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true);
                                        soundIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, pendingPlayIntent);
                                        startService(soundIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, getString(R.string.error_unable_to_start_audio_service), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                case 14: // play
                // Groups 14 and 15 both play the track.
                case 15:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // pause
                    // Pause and stop act only when the service holds this playlist and the item is
                    // available, and they clear startIndex and keepPosition first.
                    if (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()) && playlist.isItemAvailable(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setKeepPosition(false);
                        soundIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(soundIntent);
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()) && playlist.isItemAvailable(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setKeepPosition(false);
                        soundIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(soundIntent);
                    }
                    break;

                case 18: // reset progress
                    if (audioService != null && playlist != null) {
                        // If the service holds this playlist, playback seeks to 0 and the cached
                        // progress is zeroed. Otherwise only the cache record is reset, which
                        // needs the bound cache service. The list is redrawn when anything
                        // changed.
                        final boolean canReset = playlist.sameAs(audioService.getPlaylist()) && playlist.isItemAvailable(itemId);
                        boolean mustRefresh = false;
                        if (canReset) {
                            audioService.startIndex = 0;
                            audioService.setKeepPosition(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            mustRefresh = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                mustRefresh = true;
                            }
                        }
                        if (mustRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19: // delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // The cached copy is deleted through the bound service, or through an
                            // ACTION_DELETE intent while unbound.
                            if (audioCacheService == null) {
                                soundIntent = new Intent(AudioCacheService.ACTION_DELETE,
                                        null, getApplicationContext(), com.eldevan.semongko.AudioCacheService.class);
                                soundIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, audioItem.uri);
                                startService(soundIntent);
                            } else {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the base class. Handled groups return true even when
                    // their preconditions failed.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void applyThemeColors(int swatchRgb) {
        // -1 means no swatch: the tint becomes the color contrasting with the toolbar theme's
        // primary. A missing theme attribute (0) keeps the previous tint.
        if (swatchRgb == -1) {
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryTint = ThemeUtils.contrastingColor(ThemeUtils.getThemePrimaryColor(this, themeResId));
            }
        } else {
            primaryTint = swatchRgb;
        }

        // The indicator tint defaults to the primary tint and, with a theme, is derived from the
        // theme primary and primaryTint.
        secondaryTint = primaryTint;
        int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryTint = ThemeUtils.getIndicatorColor(ThemeUtils.getThemePrimaryColor(this, themeResId), primaryTint);
        }

        // Play, pause, previous, next and all three texts take primaryTint; shuffle and repeat
        // take secondaryTint until updateShuffleIndicator or updateRepeatIndicator retints them by
        // mode.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
    }

    private boolean hasPhoneService() {
        boolean hasPhoneService = true;

        // Without a TelephonyManager the device counts as having phone service; otherwise phone
        // type NONE means it has none.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasPhoneService = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasPhoneService;
    }

    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    public class AudioServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service holds a different playlist, so another
            // player's playback never changes these controls.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.eldevan.semongko.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.eldevan.semongko.extra.STATE");
                intent.getIntExtra("com.eldevan.semongko.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant exactly; Enum.valueOf throws
                // for null or any other string.
                switch (com.eldevan.semongko.AudioService.PlaybackState.valueOf(stateName)) {
                    case Paused:
                        // Paused shows the play button and starts the blinking time display.
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    case Playing:
                        // The full refresh also posts the progress updater while playing.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Preparing:
                        // While preparing, the new title shows and progress resets to 0:00.
                        if (audioService != null) setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // A stopped track clears the title, unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The rows are redrawn so per-track play states follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.eldevan.semongko.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.eldevan.semongko.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. New text while stopped is blanked when the status
                // holds something other than no_track; for example, status "Song" with incoming
                // "X" becomes "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.eldevan.semongko.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.eldevan.semongko.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(com.eldevan.semongko.TimeFormatter.format(position));
                }
            } else if ("com.eldevan.semongko.broadcast.TRACK_CHANGED".equals(action)) {
                ;
            } else if ("com.eldevan.semongko.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.eldevan.semongko.extra.ERROR_MESSAGE");
                // Error messages replace the title; a null message changes nothing.
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view cannot be found, so saved state still holds
        // the latest text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.eldevan.semongko.Audioplayer_1607995461_d73156bf53.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: the service has no playlist or holds one
                // sameAs the old list.
                boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist)));
                // Modes are read before the swap, from preferences first and then the old
                // playlist, and applied to the loaded list so the file does not override the
                // user's choice.
                com.eldevan.semongko.Playlist.RepeatMode repeatMode = getRepeatMode();
                com.eldevan.semongko.Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = com.eldevan.semongko.Audioplayer_1607995461_d73156bf53_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track and playback state into the new list and
                    // hands it to the service.
                    mergeWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    // A freshly loaded list is written back through PlaylistManager right away.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = (0);
                    }
                    refreshPlaybackUi();
                    // A paused track resumes its blinking time display after the list changes.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.eldevan.semongko.Audioplayer_1607995461_d73156bf53.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file means the list is expanded from the resource arrays, which
                // starts the spinner.
                expandPlaylist();
            } else if ("com.eldevan.semongko.Audioplayer_1607995461_d73156bf53.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the loaded branch without saving, since the expand request already asked
                // the manager to save afterwards.
                boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist)));
                com.eldevan.semongko.Playlist.RepeatMode repeatMode = getRepeatMode();
                com.eldevan.semongko.Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = com.eldevan.semongko.Audioplayer_1607995461_d73156bf53_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = (0);
                    }
                }
                // The spinner stops even when no expanded list was returned.
                stopRefreshSpinner();
            } else if ("com.eldevan.semongko.Audioplayer_1607995461_d73156bf53.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.eldevan.semongko.Audioplayer_1607995461_d73156bf53.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.eldevan.semongko.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The STATUS extra must name a PlaylistStatus exactly, or valueOf throws. Only
                    // ERROR_EXPANDING stops the spinner.
                    switch (PlaylistStatus.valueOf(statusStr)) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Set currentIndex to specified position and start playing.
     *
     * @param position Specified position in track list of current selected source.
     */
    private void playTrackAt(int position) {
        // The index is set first so the list highlights the chosen row even when playback cannot
        // start.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem currentItem = (audioAdapter != null ? audioAdapter.getItem(position) : null);
        // Playback starts only with an adapter item at that position and a connected service; with
        // no service, only the index changes.
        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = (0);
            audioService.setKeepPosition(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Audioplayer_1607995461_d73156bf53.this, audioService.getClass());
            intent.putExtra("com.eldevan.semongko.extra.TRACK_INDEX", position);
            startService(intent);
            // The cached title view is dropped so the next setTrackTitle looks it up again.
            trackTitleView = null;

            // bind to service if not already bound
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void startPlaylistLoad(long maxAgeMillis) {
        // LOAD asks the manager to read the JSON file if it is newer than maxAgeMillis. Its answer
        // comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent(
                "com.eldevan.semongko.Audioplayer_1607995461_d73156bf53.PlaylistManager.action.LOAD",
                null, Audioplayer_1607995461_d73156bf53.this, com.eldevan.semongko.Audioplayer_1607995461_d73156bf53_PlaylistManager.class);
        intent.putExtra("com.eldevan.semongko.PlaylistManager.extra.FILENAME", "Audioplayer_1607995461_d73156bf53_playlist.json");
        intent.putExtra("com.eldevan.semongko.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.eldevan.semongko.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.eldevan.semongko.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The saved preference wins. Because loadSavedShuffleMode defaults to SEQUENTIAL whenever
        // preferences exist, the playlist and service fallbacks apply only when no preferences
        // object is returned.
        com.eldevan.semongko.Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode, with OFF as the stored default.
        com.eldevan.semongko.Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private SharedPreferences getPlayerPreferences() {
        // Private preference file holding the shuffle and repeat modes under PLAYLIST_MODE and
        // REPEAT_MODE.
        return getSharedPreferences("com.eldevan.semongko.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        com.eldevan.semongko.Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String defVal = Playlist.ShuffleMode.SEQUENTIAL.name();
            // A stored name that is not a ShuffleMode constant makes valueOf throw; no stored
            // value gives SEQUENTIAL.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", defVal));
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        com.eldevan.semongko.Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String defVal = Playlist.RepeatMode.OFF.name();
            // A stored name that is not a RepeatMode constant makes valueOf throw; no stored value
            // gives OFF.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", defVal));
        }
        return repeatMode;
    }

    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.eldevan.semongko.Audioplayer_1607995461_d73156bf53.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), com.eldevan.semongko.Audioplayer_1607995461_d73156bf53_PlaylistManager.class);
        // build playlist here to pass repeat/shuffle modes to PlaylistManager
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audioplayer_1607995461_d73156bf53.this);
        // The empty list built here carries the key, expand mode, modes and owner, and is set as
        // the manager's current playlist before EXPAND starts, so the manager fills that object
        // from the arrays.
        builder.key = "Audioplayer_1607995461_d73156bf53/playlist_3";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = this.getClass().getName();
        com.eldevan.semongko.Audioplayer_1607995461_d73156bf53_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.eldevan.semongko.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1607995461_d73156bf53_track_files);
        intent.putExtra("com.eldevan.semongko.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1607995461_d73156bf53_track_titles);
        intent.putExtra("com.eldevan.semongko.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1607995461_d73156bf53_track_descriptions);
        intent.putExtra("com.eldevan.semongko.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1607995461_d73156bf53_track_types);
        intent.putExtra("com.eldevan.semongko.PlaylistManager.extra.FILENAME", "Audioplayer_1607995461_d73156bf53_playlist.json");
        // Asks the manager to write the result to the JSON file once expansion finishes; the
        // PLAYLIST_EXPANDED branch therefore does not save.
        intent.putExtra("com.eldevan.semongko.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stops when PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        startRefreshSpinner();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        // The adapter is created once, with the activity as context, click listener and
        // context-menu listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1607995461_d73156bf53);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }
        // Restores the first visible row saved by saveListPosition, or row 0.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // A requested track plays only while the service is preparing, or is paused on a
            // different playlist. For example, track 3 with a stopped service does not play, yet
            // autoPlayTrack is still reset to -1.
            if (autoPlayTrack >= 0) { // play track requested by the starting intent
                boolean sameSource = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !sameSource)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean sameSource = (playlist.sameAs(audioService.getPlaylist()));
                if (audioService.isPreparing() || (audioService.isPaused() && !sameSource)) {
                    playTrackAt(0);
                }
            } else {
                // With nothing requested, autoPlayFirst is left as it is.
                return;
            }
            autoPlayFirst = false;
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // Despite the name, this is true whenever the service holds a playlist that sameAs this
        // one, whether playing, paused or stopped.
        return (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()));
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // A list with no fully visible row stores 0.
            int completeFirstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (completeFirstItemPosition == RecyclerView.NO_POSITION) {
                completeFirstItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", completeFirstItemPosition);
                    if (playlist != null) {
                        // Playback state name and current index are stored too;
                        // restoreListPosition reads back only listIndex.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int completeFirstItemPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(completeFirstItemPosition);
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.eldevan.semongko.Audioplayer_1607995461_d73156bf53.PlaylistManager.action.SAVE",
                null, Audioplayer_1607995461_d73156bf53.this, com.eldevan.semongko.Audioplayer_1607995461_d73156bf53_PlaylistManager.class);
        intent.putExtra("com.eldevan.semongko.PlaylistManager.extra.FILENAME", "Audioplayer_1607995461_d73156bf53_playlist.json");
        // The current playlist must be set on the manager before SAVE starts, because the intent
        // carries only the file name.
        com.eldevan.semongko.Audioplayer_1607995461_d73156bf53_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when playing and this playlist is in the service; otherwise play shows.
        // Exactly one of the two is visible.
        boolean show = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the seek bar, time displays, track title and play/pause buttons from audioService.
     * If this activity's playlist is not the one in audioService, the controls are reset and disabled.
     */
    private void refreshPlaybackUi() {
        // Looked up again on each call, because onStop drops the cached seek bar.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are live only while the service holds this playlist; otherwise
            // everything resets to no_track.
            boolean enableBar = (audioService != null && isCurrentPlaylistPlaying());
            if (enableBar) {
                int position;
                String timeStamp;
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // set max to current track duration
                    int duration = audioService.getDuration();
                    // The bar's maximum is the track duration, so progress values are positions in
                    // the same unit the service reports.
                    seekBar.setMax(duration);
                    // set track title in controller if not already set
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // The title is replaced only when no view is cached, no status exists or
                        // the status still reads no_track, so an error or stream text from a
                        // broadcast survives a refresh.
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    // update progress bar and time display
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeStamp = com.eldevan.semongko.TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeStamp = "0:00";
                    }
                    setCurrentTimeText(timeStamp);
                    // The duration is reread for the total label; -1 shows 0:00.
                    duration = audioService.getDuration();
                    timeStamp = (duration != -1 ? com.eldevan.semongko.TimeFormatter.format(duration) : "0:00");
                    setTotalTimeText(timeStamp);
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second position polling in progressUpdater.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // set up progress bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // The listener is reattached on each refresh. A user drag seeks only while
                    // this playlist is in the service, and the current-time label always follows
                    // the drag.
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(com.eldevan.semongko.TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // Disabled controls show zero times and no_track, stop any blink and redraw the
                // rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(Audioplayer_1607995461_d73156bf53.this.getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    private void resetSeekBar() {
        // Looked up again if onStop cleared it.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopTimeBlink() {
        // Visibility is restored on stop so the time is never left hidden halfway through a blink;
        // without a time view nothing is stopped.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTimeText(String timeStamp) {
        // Lazy lookup; the same view is toggled by the blink runnable.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStamp);
        }
    }

    private void setTotalTimeText(String timeStamp) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStamp);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updateShuffleIndicator(com.eldevan.semongko.Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImage = findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            int color;
            // SEQUENTIAL resets the icon and dims it with secondaryTint, while SHUFFLE keeps the
            // current icon in primaryTint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryTint;
                    break;
                case SHUFFLE:
                    color = primaryTint;
                    break;
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            int tint;
            // ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon,
            // dimmed only for OFF.
            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = secondaryTint;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = primaryTint;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    tint = primaryTint;
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImage.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(com.eldevan.semongko.Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // The local list takes the new mode and is reshuffled when shuffle is turned on.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            // The service's list takes the mode too and is shuffled separately, unless the local
            // list exists and isIdenticalTo reports it matches.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.isIdenticalTo(playlist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        // save shuffle mode
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is persisted, and getShuffleMode reads it first, so it survives
                // restarts.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and show no toast; the indicator button passes a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The repeat mode goes to the service, the local list, the indicator and the preferences,
        // in that order.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // save repeat mode
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private boolean isNewHtml(String url) {
        // A null URL counts as not new, so such a stream shows empty statistics without a fetch.
        return (url != null && !url.equals(lastBadHtml));
    }

    private boolean isCachedFileExists(String path) {
        // True only with a bound cache service, a non-empty path and a file at the path the
        // service maps it to.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    private void startRefreshSpinner() {
        // Expands the refresh action. Without the menu, the request is remembered in
        // startProgressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        // Always clears the remembered request, even without a menu item.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // Cleared at once, because this may run from a task callback. The dialog work is posted to
        // the handler.
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog opens, with scroll
                    // reset to the top.
                    removeDialog(3);
                    setTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    void clearTrackInfo() { infoTask = null; pendingInfoItem = null; }
    void refreshTrackInfoViews() { trackInfoScrollY = 0; }
    void prepareTrackInfo() { }

    private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String shoutcastText;
        // The != test compares references with what ShoutcastInfo.empty() returns, not contents.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String sep = System.getProperty("line.separator");
            if (shoutcastInfo.getNowPlaying().length() > 0) {
                // With now-playing text the title gets two line breaks and that text, for example
                // "Radio", a blank line, "Song".
                trackInfoTitle = item.title + sep + sep + shoutcastInfo.getNowPlaying();
            } else {
                trackInfoTitle = item.title;
            }
            // Statistics lines: online or offline status (any non-zero online value means online),
            // current and unique listeners, peak, maximum and bitrate, one per line.
            int statusId = (shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcastText = getString(statusId)
                    + sep + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                    + sep + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                    + sep + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                    + sep + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Stream info has no tags, so artist, album and year are blanked and their rows hide.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void mergeWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            // If the service holds no playlist, it simply receives the new one.
            if (currentPlaylist != null) {
                Playlist.emptyPlaylist();
                // Both callers assign playlist before calling, so this compares the service's list
                // with the new one. A list that is neither isEqualTo nor sameAs is left in the
                // service, and the method returns.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.sameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is kept when it still points at the item
                    // the service plays. Otherwise that item is found in the new list by item and
                    // then by URI, and -1 means not found.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) index = newPlaylist.indexOf(audioItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                // The service's playback state is copied so the rows show the right play state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = (0);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text; later calls only change the text and show it again.
            if (toast == null) {
                toast = Toast.makeText(Audioplayer_1607995461_d73156bf53.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Accepts only the ringtone, notification and alarm types; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * For title "Song", artist "A" and year "1" the inner text is "Song (A, 1)", and a visible URL
     * is appended after a space. An item without a title falls back to its URL. The result is
     * wrapped in listening_to, and is empty when there is nothing to name.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String msg = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            msg += audioItem.title;
            if (hasArtist || hasAlbum || hasYear) {
                msg += " (";
                // Parts follow the order artist, album, year, joined by ", ", and missing ones are
                // dropped; album "B" with year "Y" and no artist gives "Song (B, Y)".
                if (hasArtist) {
                    msg += artist;
                    if (hasAlbum) msg += ", " + album;
                    if (hasYear) msg += ", " + year;
                } else if (hasAlbum) {
                    msg += album;
                    if (hasYear) msg += ", " + year;
                } else if (hasYear) {
                    msg += year;
                }
                msg += ")";
            }
            if (audioItem.isUrlVisible()) {
                if (msg.length() > 0) {
                    msg += " ";
                }
                msg += audioItem.uri;
            }
        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            msg += audioItem.uri;
        }
        if (msg.length() > 0) {
            msg = getString(R.string.listening_to, msg);
        }
        return msg;
    }

    private void startSetRingtoneService(int position, int soundType) {
        // Checks run in order: external storage, playlist, valid position, not a live stream, and
        // telephony for ringtones. Each failure shows its own toast and stops.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        // getSoundTypeName names the sound type in the message and accepts only
                        // the three RingtoneManager types used here.
                        String errorMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service receives the item, the playlist folder for asset paths, and the
                    // sound type; its result comes back to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.eldevan.semongko.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.eldevan.semongko.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.eldevan.semongko.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with current
     * playback, then redraws the list if any record changed. The activity field must be set before
     * execute, because doInBackground dereferences it unchecked.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        com.eldevan.semongko.Audioplayer_1607995461_d73156bf53 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, items are compared with
                    // AudioItem.empty() instead of the service's item.
                    AudioItem currentItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int numItems = activity.playlist.size();
                    // The loop ends early once the task is cancelled.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean sameTrack = audioItem.isSameItem(currentItem);
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(url);
                                // A saved record whose file is gone, or whose cache is disabled,
                                // loses its saved flag.
                                if (item.saved) {
                                    // When the cache is disabled, fileExists is false even if
                                    // the file is on disk, so every saved item loses its saved
                                    // flag.
                                    boolean fileExists = cacheEnabled && activity.isCachedFileExists(item.path);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemSaved(url, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled && activity.isCachedFileExists(item.path);
                                    if (fileExists) {
                                        activity.audioCacheService.setItemSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // This reads the state captured before the setState calls
                                // above, so a record reset to NONE in this pass can still match
                                // QUEUED or PLAYING here.
                                CacheItem.CacheState state = item.state;
                                // With auto-download on, queued items that are downloadable and
                                // not live streams are downloaded with default settings.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                                        activity.audioCacheService.downloadDefault(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameTrack)) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Other states leave it alone.
                            if (samePlaylist && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else { // audioService == null
                    int numItems = activity.playlist.size();
                    // Without a service only file reconciliation runs. continue skips the change
                    // flag for saved items whose file exists and for records in other states.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(url);
                                if (item.saved) {
                                    boolean fileExists = cacheEnabled && activity.isCachedFileExists(item.path);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemSaved(url, false);
                                    } else {
                                        continue;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled && activity.isCachedFileExists(item.path);
                                    if (fileExists) {
                                        activity.audioCacheService.setItemSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // The rows are redrawn only for a run that was not cancelled and changed at least one
            // record.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
