/*
 * Shows a track list in a RecyclerView with transport controls, and drives playback by sending
 * action intents to a bound AudioService. The playlist is built from resource arrays, or, when
 * expandable, loaded and expanded by the playlist manager service, whose local broadcasts replace
 * the playlist field and merge it into the service's copy. onStart binds the audio and cache
 * services and registers three local receivers; onStop may save the playlist, then unbinds and
 * unregisters. Shuffle and repeat choices live in shared preferences and are mirrored onto both
 * playlist copies. Row context menus lead to track info, ringtone setting behind permission
 * prompts, downloads and sharing.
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
 * Listens to its own rows: refreshPlaylistView passes this activity to the AudioListAdapter, which
 * reaches onItemClick and onCreateItemContextMenu with a row position.
 */
public class Audioplayer_1606535492_007c3a7383 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {
  private static boolean defaultEnabled = true;
  /**
   * One checker shared by every instance; isParentReachable asks it with the key "material".
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * -1 means not read yet; onCreate fills it from AppUtils.getSourceType, and share messages use
   * it to name the source when a track gives no text.
   */
  int sourceType = -1;
  /**
   * Ringtone request parked while a permission prompt is open: type 1 ringtone, 2 notification, 3
   * alarm, plus the playlist index. Both are -1 when nothing waits. They are set before any prompt
   * and reset once the request runs, is refused or is cancelled.
   */
  private int pendingRingtoneType = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Single toast reused by showToast, so a quick second mode change swaps the text of the toast on
   * screen instead of queueing another one.
   */
  private Toast toast = null;
  /**
   * Starting tint for the play, pause, prev, next, title and time views until applyThemeColors
   * recomputes it; iconColor is the tint for the shuffle and repeat indicators.
   */
  private int accentColor = 0xDFFFFFFF;
  private int iconColor = 0xDFFFFFFF;
  private int toolbarColor;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private String statusText;
  /**
   * Blink phase: each tick of timeBlinker shows the label when true and hides it when false, then
   * flips the flag, so successive ticks alternate.
   */
  private boolean timeVisible = false;
  // Toggles the visibility of the current time so it blinks while paused.
  private BlinkController timeBlinker = new BlinkController(new Runnable() {
    @Override
    public void run() {
      // currentTimeView is found lazily by setCurrentTime; ticks before that find nothing to
      // toggle and leave the flag unchanged.
      if (currentTimeView != null) {
        if (timeVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        timeVisible = !timeVisible;
      }
    }
  });
  /**
   * Content of dialog 2, inflated again each time onCreateDialog builds it. onPrepareDialog writes
   * the track fields into it and onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the sheet's ScrollView. It survives recreation through the saved state, is
   * reapplied after the description is set, and is reset to 0 whenever info for a new track
   * arrives.
   */
  int trackInfoScrollY;
  /**
   * Texts shown in dialog 2. A null or empty value hides the matching heading, divider line and
   * text view; each one is saved and restored through the instance state Bundle.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched while dialog 3 is showing, null otherwise. Its presence in a
   * restored Bundle tells onCreate a fetch was interrupted.
   */
  AudioItem trackInfoItem;
  /**
   * True while dialog 2 should be on screen; its OK button and cancel reset it. onPrepareDialog
   * fills the sheet only when it is true.
   */
  boolean showingTrackInfo;
  /**
   * Fetch task for the open info request, kept so that cancelling dialog 3 or destroying the
   * activity can cancel it with interruption.
   */
  InfoFetchTask trackInfoLoader;
  /**
   * URI of the last live stream whose status page parsed to no info. hasNewHtml compares against
   * it, so asking again for that stream opens the sheet without a new fetch. Saved under
   * "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * List shown in the RecyclerView. Playlist manager broadcasts replace it, and onServiceConnected
   * swaps in the service's own instance when both are the same playlist, so index and state are
   * then shared.
   */
  private Playlist playlist;
  /**
   * Set in onServiceConnected and cleared in onDestroy, not in onStop; most controls do nothing
   * while it is null.
   */
  private AudioService audioService;
  /**
   * serviceBound follows the connection callbacks; bindPending marks a bindService call whose
   * callback has not come yet. onStop unbinds when either is set.
   */
  private boolean serviceBound = false;
  private boolean bindPending = false;
  private AudioServiceReceiver audioServiceReceiver;
  private LocalBroadcastManager localBroadcast;
  /**
   * True for a fresh launch that did not come from a notification. Whichever of onServiceConnected
   * and refreshPlaylistView first sees both playlist and service consumes it.
   */
  private boolean autoPlayOnStart;
  private boolean retainingInstance;
  /**
   * Refresh action whose action view is expanded to show progress while the playlist expands; null
   * before the menu is built or when the menu drops the refresh entry.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a progress request made before refreshMenuItem existed, so onCreateOptionsMenu can
   * show it; saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps the refresh entry; set when the playlist is expandable.
   */
  private boolean needRefreshAction;
  /**
   * Whether the track arrays describe a playlist that the playlist manager must expand, as
   * Playlist.isExpandable decides; saved across recreation.
   */
  private boolean playlistExpandable;
  /**
   * Switches for the ringtone, notification, alarm and share entries of the row context menu;
   * onCreateItemContextMenu and onContextItemSelected both check them.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareInActionBar = true;
  private CacheClient cacheController;
  /**
   * Holds the result of bindService, so a failed bind is tried again on the next onStart.
   */
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private CacheSyncTask cacheSyncTask;
  /**
   * Created with the activity on the main thread, so runnables posted here may touch dialogs and
   * views; the info fetch callbacks post their UI work through it.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the starting intent's AutoPlayTrack extra, -1 for none; consumed once and
   * checked before autoPlayOnStart.
   */
  private int autoPlayTrack = -1;
  /**
   * Once-a-second ticker: moves the seek bar and current-time label to the service position and
   * reposts itself only while the service is playing. It stops by itself on pause or stop, and
   * when onStop nulls seekBar.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // getPosition gives -1 when there is no position; the bar then gets -1 and the label
          // shows 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder carries a reference to the service object; a null result is covered by the null
      // checks that follow.
      audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      serviceBound = true;
      // The controls are refreshed first so they reflect the service before the playlists are
      // reconciled below.
      refreshPlayerUi();
      if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startTimeBlink();
      }
      if (playlist != null && audioService != null) {
        // Three cases: the service holds this same playlist, so the activity adopts the service's
        // instance and points the adapter at it; the service holds another non-empty playlist,
        // which is left alone; or it holds none or an empty one, so it gets this activity's list.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.sameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setKeepPosition(false);
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setKeepPosition(false);
        }
        // A requested track index wins over plain auto-play; both requests are cleared so a later
        // reconnect does not start playback again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayOnStart = false;
        } else if (autoPlayOnStart) {
          playTrack(0);
          autoPlayOnStart = false;
        }
      }
      // The icons are refreshed even without a playlist or service, using the preference-backed
      // modes.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }
    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      cacheServiceBound = true;
      // The cache service is first switched to the shared cache file, then asked to load the file
      // named for this activity.
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.requestLoad("Audioplayer_1606535492_007c3a7383_cache.dat");
    }
    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Clearing the flag makes the next onStart bind again.
      cacheServiceBound = false;
      cacheController = null;
    }
  };
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audioplayer_1606535492_007c3a7383_activity_title);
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
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  @Override
  protected boolean isDetailActivity() {
    return false;
  }
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  /**
   * Request code 50 comes back from the system write-settings screen opened by
   * requestWriteSettingsPermission. That screen gives no grant result, so canWriteSettings is
   * asked again: with access the parked request goes on to the storage-permission step, without it
   * the parked request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50:
        if (canWriteSettings()) {
          if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
            handleSetRingtoneRequest(pendingRingtoneType, pendingTrackIndex);
          }
        } else {
          pendingRingtoneType = -1;
          pendingTrackIndex = -1;
        }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  /**
   * Routes control-strip clicks by view id. Play, pause and stop send intents to the bound service
   * and do nothing without it.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play) {
      // The service is given this playlist first, then told to play its current index, or 0
      // without a list, as player type 0.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.eldevan.semongko.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
        playIntent.putExtra("com.eldevan.semongko.extra.PLAYER_TYPE", 0);
        startService(playIntent);
        getAudioEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(pauseIntent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
    } else if (id == R.id.prev) {
      // When the service plays this playlist, prev and next go to the service; otherwise they only
      // move this list's current index and redraw the rows, without starting playback.
      if (isPlayingCurrentPlaylist()) {
        Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
        startService(prevIntent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(nextIntent);
      } else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // Shuffle toggles between two states; any mode other than SEQUENTIAL counts as on, so the
      // click turns it off.
      Playlist.ShuffleMode playlistMode = getShuffleMode();
      if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
        String message = getString(R.string.audio_shuffle_is_on);
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
      } else {
        String message = getString(R.string.audio_shuffle_is_off);
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
      }
    } else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step showing a toast
      // that names the new mode.
      Playlist.RepeatMode repeatMode = getRepeatMode();
      String message;
      switch (repeatMode) {
        case ALL_TRACKS:
          message = getString(R.string.repeat_is_off);
          setRepeatMode(Playlist.RepeatMode.OFF, message);
          break;
        case ONE_TRACK:
          message = getString(R.string.repeating_all_songs);
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
          break;
        case OFF:
          message = getString(R.string.repeating_current_song);
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
          break;
        default:
          break;
      }
    }
  }
  /**
   * Dispatches context menu picks by group id. The item id carries the playlist position of the
   * row. These group numbers must match the ones used in onCreateItemContextMenu and in the adapter's
   * own menu. An item id of -1 has no row, so it goes to the superclass.
   */
  @SuppressWarnings("deprecation")
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId != -1) {
      // Groups 1 to 3 are ringtone, notification and alarm, and the group number is passed on as
      // the ringtone type. Without write-settings access the request is parked and the settings
      // prompt shown; handleSetRingtoneRequest then adds the storage-permission step.
      switch (item.getGroupId()) {
        case 1:
          if (ringtoneMenuEnabled) {
            if (canWriteSettings()) {
              handleSetRingtoneRequest(1, itemId);
            } else {
              requestWriteSettingsPermission(1, itemId);
            }
          }
          break;
        case 2:
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              handleSetRingtoneRequest(2, itemId);
            } else {
              requestWriteSettingsPermission(2, itemId);
            }
          }
          break;
        case 3:
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              handleSetRingtoneRequest(3, itemId);
            } else {
              requestWriteSettingsPermission(3, itemId);
            }
          }
          break;
        // Download for offline play; items that are not downloadable or are live streams are
        // skipped. A bound cache service is called directly, otherwise an intent starts it with
        // autoplay off.
        case 12:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.downloadDefault(audioItem.uri);
              } else {
                Intent downloadIntent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, audioItem.uri);
                downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                startService(downloadIntent);
              }
            }
          }
          break;
        // Deletes the cached copy of the row's item, directly when the cache service is bound,
        // else through a delete intent.
        case 19:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCache(audioItem.uri);
              } else {
                Intent deleteIntent = new Intent(AudioCacheService.ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, audioItem.uri);
                startService(deleteIntent);
              }
            }
          }
          break;
        // Resets a track to its start. When the service holds this playlist and the item is
        // available there, the service also seeks to 0; in both branches the saved cache progress
        // is zeroed when the cache service is bound. Rows redraw only if one of these ran.
        case 18:
          if (audioService != null && playlist != null) {
            boolean changed = false;
            if (playlist.sameAs(audioService.getPlaylist()) && playlist.isItemAvailable(itemId)) {
              audioService.startIndex = 0;
              audioService.setKeepPosition(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(itemId), 0);
              }
              changed = true;
            } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(itemId), 0);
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
        // Cancelling a download needs the bound cache service; without it the pick is ignored.
        case 13:
          if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        // Download, then play. autoPlayIntent carries the PLAY action with this row index, player
        // type, playlist id, manager prefix, title and a second PendingIntent that reloads the
        // saved playlist file. Each PendingIntent takes a fresh code from RequestCodes.next(),
        // since Android treats PendingIntents with equal intents and codes as one and, with flags
        // 0, keeps the first one's extras.
        case 11:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
              int requestCode = RequestCodes.next();
              Playlist currentPlaylist = playlist;
              String title = audioItem.title;
              Intent autoPlayIntent = new Intent("com.eldevan.semongko.audio.action.PLAY", null, this, AudioService.class);
              autoPlayIntent.putExtra("com.eldevan.semongko.extra.TRACK_INDEX", itemId);
              autoPlayIntent.putExtra("com.eldevan.semongko.extra.PLAYER_TYPE", 0);
              if (currentPlaylist != null) {
                autoPlayIntent.putExtra("com.eldevan.semongko.extra.PLAYLIST_ID", currentPlaylist.id);
              }
              autoPlayIntent.putExtra("com.eldevan.semongko.extra.PLAYLIST_MANAGER_PREFIX",
                                      Audioplayer_1606535492_007c3a7383_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                autoPlayIntent.putExtra("com.eldevan.semongko.extra.TITLE", title);
              }
              Intent loadIntent = Audioplayer_1606535492_007c3a7383_PlaylistManager.createLoadIntent(this,
                  "Audioplayer_1606535492_007c3a7383_playlist.json");
              autoPlayIntent.putExtra("com.eldevan.semongko.extra.PLAYLIST_LOAD_INTENT",
                                      PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
              PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
              // getService can return null; the user is then told the audio service could not be
              // started and nothing is downloaded.
              if (autoPlayPendingIntent != null) {
                if (audioCacheService != null) {
                  audioCacheService.download(audioItem.uri, false, true, autoPlayPendingIntent);
                } else {
                  Intent downloadIntent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, audioItem.uri);
                  downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true);
                  downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoPlayPendingIntent);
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
        // Only records the item and opens the progress dialog; the fetch itself starts in
        // onPrepareDialog for id 3.
        case 6:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              trackInfoItem = audioItem;
              showDialog(3);
            }
          }
          break;
        // Groups 14 and 15 both play the row's track.
        case 14:
        case 15:
          {
            playTrack(itemId);
            getAudioEventName();
            getActivityTitleForAnalytics();
          }
          break;
        // Pause (16) and stop (17) act only when the service holds this playlist and the item is
        // available there. For another playlist isPlayable is true but changeState stays false, so
        // nothing is sent.
        case 16:
          if (audioService != null && playlist != null) {
            boolean playingThisPlayList = playlist.sameAs(audioService.getPlaylist());
            boolean isPlayable = (playingThisPlayList ? playlist.isItemAvailable(itemId) : true);
            boolean changeState = (playingThisPlayList && isPlayable);
            if (changeState) {
              audioService.startIndex = 0;
              audioService.setKeepPosition(false);
              Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                              this, audioService.getClass());
              startService(pauseIntent);
            }
          }
          break;
        case 17:
          if (audioService != null && playlist != null) {
            boolean playingThisPlayList = playlist.sameAs(audioService.getPlaylist());
            boolean isPlayable = (playingThisPlayList ? playlist.isItemAvailable(itemId) : true);
            boolean changeState = (playingThisPlayList && isPlayable);
            if (changeState) {
              audioService.startIndex = 0;
              audioService.setKeepPosition(false);
              Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                             this, audioService.getClass());
              startService(stopIntent);
            }
          }
          break;
        // Shares a text line for the row's item; an item that yields no text is described by the
        // source's name instead.
        case 4:
          Intent shareIntent = null;
          if (shareMenuEnabled) {
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(itemId);
              if (audioItem != null) {
                String message = getNowPlayingText(audioItem);
                if (message.length() == 0) {
                  message = getString(R.string.listening_to, AppUtils.getSourceName(this, sourceType));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
    } else {
      return super.onContextItemSelected(item);
    }
    return true;
  }
  /**
   * Order matters here: the control stub is inflated before the buttons are looked up, the saved
   * state is read before the playlist is chosen, and autoPlayOnStart and autoPlayTrack are set
   * before loadPlaylist or refreshPlaylistView can consume them.
   */
  @SuppressWarnings("deprecation")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcast = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audioplayer_1606535492_007c3a7383_activity_title);
    ViewStub viewStub = findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      // An inflated id of NO_ID keeps the ids from the inflated layout, so the findViewById calls
      // below can find the buttons inside it.
      viewStub.setInflatedId(View.NO_ID);
      View inflatedStub = viewStub.inflate();
      // A stub that inflates to nothing is hidden so no empty space is left for it.
      if (inflatedStub == null) {
        viewStub.setVisibility(View.GONE);
      }
    }
    // Buttons are looked up only when an earlier lookup has not already cached them.
    if (playButton == null) {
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
    ImageButton imageButton = findViewById(R.id.prev);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = findViewById(R.id.next);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = findViewById(R.id.stop);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = findViewById(R.id.indicator_repeat);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    // audio_main must hold R.id.recycler: this and many later methods use recyclerView without a
    // null check.
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    boolean trackInfoOnStart = false;
    if (sourceType == -1) {
      sourceType = AppUtils.getSourceType(this);
    }
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // Keys must match those written in onSaveInstanceState, including the spelling of
      // "LastBad7Html".
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved trackInfoItem means a fetch was running when the activity was torn down.
      if (trackInfoItem != null) {
        trackInfoOnStart = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    boolean fromNotification = false;
    Intent startingIntent = getIntent();
    if (startingIntent != null) {
      // AutoPlayTrack asks for one track to play; fromNotification marks a launch flagged as
      // coming from a notification.
      autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
    }
    // Example: a fresh launch gives true; a rotation, which brings a saved Bundle, or a launch
    // flagged fromNotification gives false.
    autoPlayOnStart = (savedInstanceState == null && !fromNotification);
    // When the manager is idle, an expandable playlist is loaded from its saved JSON file and a
    // plain one is built directly from the four resource arrays. While a load or expansion from
    // before is still running, the activity waits for its broadcast instead of starting another.
    if (!Audioplayer_1606535492_007c3a7383_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1606535492_007c3a7383_track_types, R.array.Audioplayer_1606535492_007c3a7383_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Max age is 0 when track info was showing or being fetched, else one day (86,400,000 ms);
        // loadPlaylist passes it on as MAX_AGE_MILLISECS.
        long maxAge = ((showingTrackInfo || trackInfoOnStart) ? 0L : DateUtils.DAY_IN_MILLIS);
        loadPlaylist(maxAge);
      } else {
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // expandPlaylist uses the same key, so both paths describe the same playlist.
        playlistBuilder.key = "Audioplayer_1606535492_007c3a7383/playlist_1";
        Playlist.PlaylistBuilder resourceBuilder =
            playlistBuilder.fromResources(this,
                                          R.array.Audioplayer_1606535492_007c3a7383_track_files,
                                          R.array.Audioplayer_1606535492_007c3a7383_track_titles,
                                          R.array.Audioplayer_1606535492_007c3a7383_track_descriptions,
                                          R.array.Audioplayer_1606535492_007c3a7383_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.ownerClass = this.getClass().getName();
        playlist = resourceBuilder.build();
        refreshPlaylistView();
      }
    } else {
      // On a fresh start while the manager is busy no saved flags exist, so the expandable flag is
      // computed here and also enables the refresh entry; after recreation the restored values
      // stay.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable =
            Playlist.isExpandable(this, R.array.Audioplayer_1606535492_007c3a7383_track_types, R.array.Audioplayer_1606535492_007c3a7383_track_files);
      }
      // A running expansion shows its progress on the refresh item again, or queues that until the
      // menu exists.
      if (Audioplayer_1606535492_007c3a7383_PlaylistManager.isExpanding(this)) {
        showRefreshMenu();
      }
    }
    // Hardware volume keys adjust the music stream while this screen is up.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.load(this, findViewById(R.id.contentAdLayout));
    WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 asks applyThemeColors to derive the accent from the toolbar theme; onToolbarSwatchReady
    // may later supply a real color.
    applyThemeColors(-1);
  }
  /**
   * Builds the managed dialogs: 2 is the track info sheet, 3 an indeterminate progress shown
   * during a fetch. showDialog builds each once and calls onPrepareDialog every time, and
   * removeDialog discards it, so the next showDialog rebuilds it.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder builder =
            new android.support.v7.app.AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // Both ways of leaving the sheet clear the flag, so a later save does not
                    // record it as showing.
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
        String message = getString(R.string.getting_track_info);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the progress cancels the running fetch, forgets the item and discards
            // dialog 3 so it is rebuilt next time.
            if (trackInfoLoader != null) {
              trackInfoLoader.cancel(true);
              trackInfoLoader = null;
              trackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }
  /**
   * Share is pinned to the action bar when shareInActionBar is set and removed otherwise. The
   * refresh entry stays only when needRefreshAction is set; it is kept in refreshMenuItem, and
   * progress requested before the menu existed is shown now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareInActionBar) {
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
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshMenu();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.load(this, findViewById(R.id.contentAdLayout));
  }
  /**
   * Cancels any running info fetch and stops the blinker so no tick runs after the views are gone.
   * audioService is dropped here, not in onStop.
   */
  @Override
  public void onDestroy() {
    if (trackInfoLoader != null) {
      trackInfoLoader.cancel(true);
      trackInfoLoader = null;
    }
    trackInfoItem = null;
    audioService = null;
    timeBlinker.stop();
    super.onDestroy();
  }
  /**
   * handled decides whether the superclass also sees the item. Shuffle items change the mode and
   * then still pass the item on to the superclass.
   */
  @SuppressWarnings("deprecation")
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      // The scroll position is saved first so refreshPlaylistView can restore it once the expanded
      // list arrives.
      case R.id.refresh:
        saveScrollPosition();
        expandPlaylist();
        getAudioEventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;
      // Message, in order of preference: the service's current track title, with its URI when the
      // item allows showing it; otherwise the list's current item; otherwise the source name.
      // Example: title "Song" with a visible URI gives the listening_to text for "Song", a space,
      // then the URI.
      case R.id.share:
        String message = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getTrackTitle();
          // A title equal to the no_track string is not shared as a title.
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isUrlVisible()) {
            if (message.length() > 0) {
              message += " ";
            }
            message += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem currentAudioItem = playlist.getCurrentItem();
          message = getNowPlayingText(currentAudioItem);
        }
        if (message.length() == 0) {
          message = getString(R.string.listening_to, AppUtils.getSourceName(this, sourceType));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(intent);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      default:
        handled = false;
        break;
    }
    return (handled || super.onOptionsItemSelected(item));
  }
  /**
   * A negative position has no row and is ignored.
   */
  @Override
  public void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    playTrack(position);
    getAudioEventName();
    getActivityTitleForAnalytics();
  }
  /**
   * Every entry uses the row position as its item id, which onContextItemSelected reads back;
   * group ids 6 info, 1 ringtone, 2 notification, 3 alarm and 4 share must match that method.
   * Nothing is added for an invalid position.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Ringtone is offered only on devices with phone service.
      if (ringtoneMenuEnabled && hasPhoneService()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  /**
   * Saves the first visible row so the list reopens at the same place.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveScrollPosition();
    retainingInstance = false;
  }
  /**
   * For id 2 the sheet is refilled from the trackInfo fields on every show; for id 3, showing the
   * progress dialog starts the fetch for trackInfoItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2:
        // Artist, album, year, shoutcast and description each follow the same rule: an empty value
        // hides its heading, divider line and text, so the sheet lists only known fields.
        if (showingTrackInfo && trackInfoView != null) {
          TextView textView = trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
              textView.setText(getString(R.string.track_has_no_title));
            } else {
              textView.setText(trackInfoTitle);
            }
          }
          View headingView = trackInfoView.findViewById(R.id.artist_heading);
          View lineView = trackInfoView.findViewById(R.id.artist_line);
          textView = trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          }
          headingView = trackInfoView.findViewById(R.id.album_heading);
          lineView = trackInfoView.findViewById(R.id.album_line);
          textView = trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          }
          headingView = trackInfoView.findViewById(R.id.year_heading);
          lineView = trackInfoView.findViewById(R.id.year_line);
          textView = trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear == null || trackInfoYear.length() == 0) {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          }
          headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
          lineView = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          }
          headingView = trackInfoView.findViewById(R.id.description_heading);
          lineView = trackInfoView.findViewById(R.id.description_line);
          textView = trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              // The scroll is posted so it runs after the new text is laid out; before that the
              // content may be too short to reach trackInfoScrollY.
              final ScrollView scrollView =
                  trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
        }
        break;
      // Live streams fetch their status page as HTML, unless this URI already gave nothing, and
      // parse listener stats; files fetch tags, through AssetInfoTask for packaged assets and
      // FileMetadataTask otherwise. Each path ends by posting to handler, which removes dialog 3
      // and shows dialog 2.
      case 3:
        if (trackInfoItem != null) {
          final AudioItem audioItem = trackInfoItem;
          if (audioItem.source.isLiveStream()) {
            boolean checkingForMetadata = hasNewHtml(audioItem.uri);
            if (checkingForMetadata) {
              trackInfoItem = audioItem;
              HtmlFetchTask task =
                  new HtmlFetchTask(new InfoFetchTask.InfoFetchListener<String>() {
                      @Override
                      public void infoFetched(String html) {
                        ShoutcastInfo info =
                            ShoutcastInfo.getShoutcastInfoFromHtml(html);
                        // empty() is compared by identity, so only null or the very object empty()
                        // returns marks a failed parse.
                        if (info == null || info == ShoutcastInfo.empty()) {
                          // Remember the page so it is not requested again.
                          lastBadHtml = audioItem.uri;
                        }
                        showTrackInfo(audioItem, info);
                      }
                    });
              trackInfoLoader = task;
              task.execute(new String[] { audioItem.uri });
            } else {
              showTrackInfo(audioItem, ShoutcastInfo.empty());
            }
          } else {
            trackInfoItem = audioItem;
            InfoFetchTask infoFetchTask;
            // Clears the loader state at once, then posts the UI work. The fetched title is used
            // only when non-empty, else the playlist's title; a null result blanks artist, album
            // and year.
            InfoFetchTask.InfoFetchListener<AudioInfo> listener = new InfoFetchTask.InfoFetchListener<AudioInfo>() {
              @Override
              public void infoFetched(final AudioInfo info) {
                trackInfoLoader = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);
                      if (info != null && info.title != null && info.title.length() > 0) {
                        trackInfoTitle = info.title;
                      } else {
                        trackInfoTitle = audioItem.title;
                      }
                      trackInfoArtist = (info != null ? info.artist : "");
                      trackInfoAlbum = (info != null ? info.album : "");
                      trackInfoYear = (info != null ? info.year : "");
                      trackInfoShoutcast = "";
                      trackInfoDescription = audioItem.description;
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(2);
                    }
                  });
                }
              }
            };
            if (audioItem.isAsset()) {
              trackInfoLoader = infoFetchTask =
                  new AssetInfoTask(listener);
              try {
                String path = audioItem.uri;
                // Asset paths are relative to the playlist folder when one is set. Example: folder
                // "audio" and uri "a.mp3" open "audio/a.mp3".
                String parent = (playlist != null ? playlist.folder : null);
                if (parent != null && !"".equals(parent)) {
                  path = parent + "/" + path;
                }
                AssetFileDescriptor fd = getAssets().openFd(path);
                infoFetchTask.execute(new AssetFileDescriptor[] { fd });
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoLoader = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                  });
                }
              }
            } else {
              trackInfoLoader =
                  infoFetchTask = new FileMetadataTask(listener);
              infoFetchTask.execute(new String[] { audioItem.uri });
            }
          }
        } else {
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                Audioplayer_1606535492_007c3a7383.this.removeDialog(3);
              }
            });
          }
        }
        break;
    }
  }
  /**
   * Checks the submenu items that match the current shuffle and repeat modes; any repeat mode
   * other than ALL_TRACKS or ONE_TRACK checks the off item.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeMenuItem != null) {
      SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode playlistMode = getShuffleMode();
        int itemId = (playlistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        MenuItem item = subMenu.findItem(itemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeMenuItem != null) {
      SubMenu subMenu = repeatModeMenuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode playlistMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (playlistMode) {
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          default:
            break;
        }
        MenuItem item = subMenu.findItem(itemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  /**
   * The request code is the ringtone type that handleSetRingtoneRequest used (1 ringtone, 2
   * notification, 3 alarm), mapped here to RingtoneManager types. An empty or denied result sets
   * nothing. The parked request is cleared after every result, including codes passed to the
   * superclass.
   */
  @Override
  public void onRequestPermissionsResult(
                                         int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }
  /**
   * Back from the stopped state with an expandable playlist: an EXPANDED status runs expansion
   * again and SAVED reloads the file with a one-day limit; other statuses change nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.resume();
      PlaylistStatus status = Audioplayer_1606535492_007c3a7383_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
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
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  /**
   * Keys must match those read in onCreate. TrackInfoScrollY is written only while the sheet is
   * showing, so otherwise onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Present only while a fetch is running; onCreate treats it as an interrupted fetch.
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
  /**
   * Binds to the audio and cache services and registers the three local receivers. Each step is skipped when
   * it is already done, so repeated onStart calls do not double-register. onStop reverses each
   * step.
   */
  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // bindPending stops a second bind while the first connection callback has not arrived yet.
    if (!serviceBound && !bindPending) {
      bindPending = true;
      Intent bindIntent = new Intent("com.eldevan.semongko.audio.action.START", null, this, AudioService.class);
      bindIntent.putExtra("com.eldevan.semongko.extra.PLAYER_TYPE", 0);
      this.bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // The bind result is stored, so a bind that fails is tried again on the next onStart.
    if (!cacheServiceBound) {
      cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // All three receivers go through LocalBroadcastManager, so only broadcasts sent in this
    // process through the same manager reach them.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.eldevan.semongko.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.eldevan.semongko.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.eldevan.semongko.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.eldevan.semongko.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.eldevan.semongko.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcast.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.eldevan.semongko.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.eldevan.semongko.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcast.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.eldevan.semongko.Audioplayer_1606535492_007c3a7383.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.eldevan.semongko.Audioplayer_1606535492_007c3a7383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.eldevan.semongko.Audioplayer_1606535492_007c3a7383.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.eldevan.semongko.Audioplayer_1606535492_007c3a7383.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.eldevan.semongko.Audioplayer_1606535492_007c3a7383.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcast.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // Brings the controls in line with the service if it is still set; a new bind refreshes them
    // again on connect.
    refreshPlayerUi();
  }
  /**
   * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
   * expanding. bindPending also triggers the unbind because bindService was called even if no
   * connection arrived. audioService itself is kept until onDestroy.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (playlistExpandable &&
        !Audioplayer_1606535492_007c3a7383_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound || bindPending) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindPending = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcast.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcast.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcast.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Nulling seekBar stops progressUpdater at its next tick, and nulling trackTitleView lets
    // refreshPlayerUi take the title from the service again on return.
    trackTitleView = null;
    seekBar = null;
    // Clears any refresh progress, including a request queued in startProgressWhenReady.
    hideRefreshMenu();
  }
  /**
   * -1 as primary means no color, so the control strip keeps its background; the accent is passed
   * on either way, and -1 there makes applyThemeColors derive it from the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
    if (primaryColor != -1) {
      toolbarColor = primaryColor;
      LinearLayout musicControls = findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(accentColor);
  }
  @Override
  protected void onUserLeaveHint() {
  }
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
  /**
   * Tints the shuffle indicator with accentColor for SHUFFLE and restores the plain icon tinted
   * with iconColor otherwise.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton image = findViewById(R.id.indicator_shuffle);
    if (image == null) {
      return;
    }
    switch (mode) {
      case SHUFFLE:
        image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        break;
      case SEQUENTIAL:
        image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        break;
    }
  }
  /**
   * Applies the mode to the activity's playlist and to the service's, shuffling each for SHUFFLE.
   * The service copy is not shuffled a second time when isIdenticalTo reports it matches the
   * activity's list, which was just shuffled. The mode is stored under PLAYLIST_MODE, which
   * getShuffleMode reads before anything else.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    Playlist p = playlist;
    if (p != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    p = null;
    if (audioService != null) {
      p = audioService.getPlaylist();
    }
    if (p != null) {
      p.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist == null || !p.isIdenticalTo(playlist)) {
          p.shuffle();
        }
      }
    }
    updateShuffleIcon(mode);
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }
  /**
   * ONE_TRACK uses the repeat-one icon; ALL_TRACKS and ONE_TRACK are tinted with accentColor, OFF
   * and anything else with iconColor.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView image = findViewById(R.id.indicator_repeat);
    if (image == null) {
      return;
    }
    switch (mode) {
      case ALL_TRACKS:
        image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        image.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
        image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        break;
      case OFF:
        image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        break;
    }
  }
  /**
   * Same steps as setShuffleMode for repeat: service, playlist, icon, then the REPEAT_MODE
   * preference and an optional toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }
  /**
   * True for a non-null URI that differs from lastBadHtml. Example: once a stream's page parsed to
   * nothing, lastBadHtml holds its URI and this returns false for it, so the next info request
   * skips the fetch.
   */
  private boolean hasNewHtml(String uri) {
    return (uri != null && !uri.equals(lastBadHtml));
  }
  /**
   * The checks run left to right, so the service is asked for a cached path only when it is bound
   * and the path is non-empty.
   */
  private boolean cachedFileExists(String path) {
    return audioCacheService != null && path != null && path.length() > 0
        && new File(audioCacheService.getCachedPath(path)).exists();
  }
  /**
   * Hands a newly loaded playlist to the service while keeping the service's place. If the service
   * holds a different version of this same playlist, the current index is carried over; if it
   * plays an unrelated playlist, the method returns and the service keeps it. With no service
   * playlist the loaded one is set directly. Callers assign the playlist field first, so playlist
   * and loadedPlaylist are the same object here.
   */
  private void mergePlaylist(Playlist loadedPlaylist) {
    if (audioService != null && loadedPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.emptyPlaylist();
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.sameAs(loadedPlaylist)) {
            return;
          }
          // Example: the service list is at index 4 and that row is the playing item, so the
          // loaded list moves to 4. If row 4 no longer matches, the playing item is searched in
          // the loaded list, first as an item and then by URI, say found at 5.
          int currentIndex = servicePlaylist.getCurrentIndex();
          if (currentIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(currentIndex),
                                                       audioService.getCurrentItem())) {
            AudioItem serviceItem = audioService.getCurrentItem();
            if (serviceItem != null) {
              currentIndex = loadedPlaylist.indexOf(serviceItem);
              if (currentIndex == -1) {
                currentIndex = loadedPlaylist.indexOf(serviceItem.uri);
              }
            } else {
              currentIndex = -1;
            }
          }
          // A -1 or out-of-range index leaves the loaded list's own current index.
          if (loadedPlaylist.isValidIndex(currentIndex)) {
            loadedPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // The play state is copied so the rows of the new list show the service's state.
        loadedPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(loadedPlaylist);
      audioService.startIndex = 0;
    }
  }
  /**
   * Finishes a live-stream info request. It clears the loader at once, then on the handler builds
   * the title, with the stream's now-playing text after a blank line when present, and a status
   * block of online state, current and unique listeners, peak, maximum and bitrate, one per line.
   * Artist, album and year are blanked.
   */
  void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
    trackInfoLoader = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
          } else {
            String newline = System.getProperty("line.separator");
            if (shoutcastInfo.getNowPlaying().length() > 0) {
              trackInfoTitle = audioItem.title + newline + newline
                  + shoutcastInfo.getNowPlaying();
            } else {
              trackInfoTitle = audioItem.title;
            }
            trackInfoShoutcast =
                getString((shoutcastInfo.online != 0 ? R.string.metadata_status_online
                                               : R.string.metadata_status_offline))
                    + newline
                    + getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                    + newline
                    + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                    + newline
                    + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                    + newline
                    + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          hasNewHtml(audioItem.uri);
        }
      });
    }
  }
  /**
   * Package-level hooks: clearTrackInfo drops the loader and item references without cancelling
   * the task, refreshTrackInfoViews only resets the sheet scroll to the top, and prepareTrackInfo
   * has no body.
   */
  void clearTrackInfo() { trackInfoLoader = null; trackInfoItem = null; }
  void refreshTrackInfoViews() { trackInfoScrollY = 0; }
  void prepareTrackInfo() { }
  /**
   * Creates the toast once and afterwards only changes its text, so rapid messages replace each
   * other; null or empty messages show nothing.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }
  /**
   * -1 means derive the accent: the contrasting color of the toolbar theme's primary color, or the
   * previous accentColor when the theme attribute is missing. iconColor is then the indicator
   * color for that primary and accent, or the accent itself without a toolbar theme. Views are
   * looked up on every call, so it can run before the cached view fields are set.
   */
  private void applyThemeColors(int swatchColor) {
    if (swatchColor == -1) {
      int toolbarTheme =
          ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        swatchColor =
            ThemeUtils.contrastingColor(ThemeUtils.getThemePrimaryColor(this, toolbarTheme));
        accentColor = swatchColor;
      }
    } else {
      accentColor = swatchColor;
    }
    this.iconColor = this.accentColor;
    int toolbarTheme =
        ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      this.iconColor =
          ThemeUtils.getIndicatorColor(ThemeUtils.getThemePrimaryColor(this, toolbarTheme), this.accentColor);
    }
    // This local shadows the playButton field; only the tint is applied.
    ImageView playButton = findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(accentColor);
    }
    TextView timeCurrentView = findViewById(R.id.time_current);
    if (timeCurrentView != null) {
      timeCurrentView.setTextColor(accentColor);
    }
    ImageView prevButton = findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextButton = findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
    if (shuffleImage != null) {
      shuffleImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatImage = findViewById(R.id.indicator_repeat);
    if (repeatImage != null) {
      repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeView = findViewById(R.id.time_total);
    if (totalTimeView != null) {
      totalTimeView.setTextColor(accentColor);
    }
  }
  /**
   * Second permission step after write-settings access: storing the parked request first lets the
   * rationale dialog and onRequestPermissionsResult finish it. The storage permission is requested
   * with the type as request code, so the result callback knows which sound to set. With the
   * permission held, the type goes straight to setRingtone and the request is cleared.
   */
  private void handleSetRingtoneRequest(int type, int index) {
    this.pendingRingtoneType = type;
    this.pendingTrackIndex = index;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When Android advises a rationale, an explanation dialog comes first; OK requests the
      // permission, and Cancel or dismissing drops the parked request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Audioplayer_1606535492_007c3a7383.this,
                                                      new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                      pendingRingtoneType);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingRingtoneType = -1;
                  pendingTrackIndex = -1;
                  break;
              }
            }
          }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
              }
            });
        return;
      }
      ActivityCompat.requestPermissions(this,
                                          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                          type);
      return;
    }
    // Types other than 1, 2 and 3 set nothing, but the parked request is still cleared.
    switch (type) {
      case 1:
        setRingtone(index, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtone(index, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }
  /**
   * Parks the request and offers the system screen that lets this package change system settings.
   * OK opens it with request code 50, which onActivityResult uses to resume; Cancel or dismissing
   * drops the request.
   */
  private void requestWriteSettingsPermission(final int ringtoneType, int index) {
    this.pendingRingtoneType = ringtoneType;
    this.pendingTrackIndex = index;
    String message = getString(R.string.write_settings_permission_request);
    showPermissionDialog(message, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.eldevan.semongko"));
              startActivityForResult(intent, 50);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRingtoneType = -1;
              pendingTrackIndex = -1;
              break;
          }
        }
      }, new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingRingtoneType = -1;
          pendingTrackIndex = -1;
        }
      });
  }
  /**
   * The same click listener serves both buttons, so callers switch on the which argument.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder =
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener);
    builder.create().show();
  }
  /**
   * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
   * for TYPE_RINGTONE phone service; each failure ends with a toast. On success SetRingtoneService
   * gets the item, the playlist folder and the type, and its result broadcasts reach
   * SetRingtoneReceiver.
   */
  private void setRingtone(int index, int type) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem audioItem = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
        if (audioItem != null) {
          if (audioItem.source.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                           Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.eldevan.semongko.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("com.eldevan.semongko.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.eldevan.semongko.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                   Toast.LENGTH_LONG).show();
  }
  /**
   * Gives "audio_event".
   */
  private static String getAudioEventName() {
    return "Audio".toLowerCase() + "_event";
  }
  /**
   * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE; any code opening the same name
   * shares these values. The list scroll position uses getPreferences, a file private to this
   * activity, instead.
   */
  private SharedPreferences getPrefs() {
    return this.getSharedPreferences("com.eldevan.semongko.AudioActivity", Context.MODE_PRIVATE);
  }
  /**
   * The playlist goes to the manager through setCurrentPlaylist rather than the intent, so it is
   * set before startService sends the SAVE action.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.eldevan.semongko.Audioplayer_1606535492_007c3a7383.PlaylistManager.action.SAVE", null, this, Audioplayer_1606535492_007c3a7383_PlaylistManager.class);
    saveIntent.putExtra("com.eldevan.semongko.PlaylistManager.extra.FILENAME",
                        "Audioplayer_1606535492_007c3a7383_playlist.json");
    Audioplayer_1606535492_007c3a7383_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }
  /**
   * statusText keeps the shown title for the saved state and for no_track comparisons elsewhere;
   * the view is looked up lazily, and again after onStop clears it.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }
  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }
  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }
  /**
   * Only the fully mounted state counts; read-only or shared storage fails the check.
   */
  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }
  /**
   * Throws for any type but alarm, notification or ringtone; every caller in this class passes one
   * of those RingtoneManager constants.
   */
  private String getSoundTypeName(int type) {
    int resId = R.string.ringtone;
    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }
  /**
   * Builds "title (artist, album, year)", leaving out empty parts, plus the URI for remote items.
   * An untitled item falls back to its URI. The result is wrapped in the listening_to string, and
   * is empty when there is nothing to name, so that callers fall back to the source's name.
   */
  private String getNowPlayingText(AudioItem audioItem) {
    String nowPlaying = "";
    if (audioItem != null) {
      if (audioItem.title != null && audioItem.title.length() > 0) {
        nowPlaying = audioItem.title;
        boolean hasArtist = (audioItem.artist != null && audioItem.artist.length() > 0);
        boolean hasAlbum = (audioItem.album != null && audioItem.album.length() > 0);
        boolean hasYear = (audioItem.year != null && audioItem.year.length() > 0);
        // Example: artist "A", no album, year "1999" gives "Title (A, 1999)"; only an album gives
        // "Title (Album)"; none of the three leaves the title bare.
        if (hasArtist || hasAlbum || hasYear) {
          nowPlaying += " (";
          if (hasArtist) {
            nowPlaying += audioItem.artist;
            if (hasAlbum) {
              nowPlaying += ", " + audioItem.album;
              if (hasYear) {
                nowPlaying += ", " + audioItem.year;
              }
            } else {
              if (hasYear) {
                nowPlaying += ", " + audioItem.year;
              }
            }
          } else {
            if (hasAlbum) {
              nowPlaying += audioItem.album;
              if (hasYear) {
                nowPlaying += ", " + audioItem.year;
              }
            } else {
              if (hasYear) {
                nowPlaying += audioItem.year;
              }
            }
          }
          nowPlaying += ")";
        }
        if (audioItem.isUrlVisible()) {
          if (nowPlaying.length() > 0) {
            nowPlaying += " ";
          }
          nowPlaying += audioItem.uri;
        }
      } else {
        String uri = audioItem.uri;
        if (uri != null && uri.length() > 0) {
          nowPlaying = audioItem.uri;
        }
      }
    }
    if (nowPlaying.length() > 0) {
      nowPlaying = getString(R.string.listening_to, nowPlaying);
    }
    return nowPlaying;
  }
  /**
   * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
   * none, which blocks setting a ringtone.
   */
  private boolean hasPhoneService() {
    TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  /**
   * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the answer is
   * true; from then on Settings.System.canWrite decides.
   */
  @SuppressWarnings("deprecation")
  private boolean canWriteSettings() {
    boolean canWrite;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      canWrite = true;
    } else {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }
  /**
   * True when the bound service holds a playlist sameAs this one, whatever the play state.
   */
  private boolean isPlayingCurrentPlaylist() {
    return (audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist()));
  }
  /**
   * Play and pause swap visibility; pause is shown only when playing and the service holds this
   * playlist.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean isPlayingPlaylist = (isPlaying && isPlayingCurrentPlaylist());
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlayingPlaylist) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlayingPlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  /**
   * Moves the list to index and asks the service to play it. The item is resolved through the
   * adapter, so an index it cannot resolve, or no service object, plays nothing. After onStop has
   * unbound, the same intent is used to bind again.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
    AudioItem audioItem = (adapter != null ? adapter.getItem(index) : null);
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setKeepPosition(false);
      Intent playIntent =
          new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.eldevan.semongko.extra.TRACK_INDEX", index);
      startService(playIntent);
      // Clearing trackTitleView makes refreshPlayerUi take the new track's title from the service,
      // since it replaces the title only when this view is null or the status reads no_track.
      trackTitleView = null;
      if (!serviceBound) {
        bindPending = true;
        bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlayerUi();
      }
    }
  }
  /**
   * The manager loads the named JSON file; its reply arrives as PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED, and the latter starts an expansion.
   */
  private void loadPlaylist(long maxAgeMilliseconds) {
    Intent loadIntent =
        new Intent("com.eldevan.semongko.Audioplayer_1606535492_007c3a7383.PlaylistManager.action.LOAD",
                   null, this, Audioplayer_1606535492_007c3a7383_PlaylistManager.class);
    loadIntent.putExtra("com.eldevan.semongko.PlaylistManager.extra.FILENAME", "Audioplayer_1606535492_007c3a7383_playlist.json");
    loadIntent.putExtra("com.eldevan.semongko.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(loadIntent);
  }
  /**
   * The manager is seeded through setCurrentPlaylist with a playlist carrying the key, modes and
   * owner class, then given the ids of the four track arrays. SAVE_AFTER_EXPANDING asks it to
   * write the JSON file too. Progress stays on the refresh item until an EXPANDED broadcast, an
   * ERROR_EXPANDING status or onStop hides it.
   */
  private void expandPlaylist() {
    Intent expandIntent =
        new Intent("com.eldevan.semongko.Audioplayer_1606535492_007c3a7383.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1606535492_007c3a7383_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.key = "Audioplayer_1606535492_007c3a7383/playlist_1";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClass = this.getClass().getName();
    Audioplayer_1606535492_007c3a7383_PlaylistManager.setCurrentPlaylist(builder.build());
    expandIntent.putExtra("com.eldevan.semongko.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1606535492_007c3a7383_track_files);
    expandIntent.putExtra("com.eldevan.semongko.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1606535492_007c3a7383_track_titles);
    expandIntent.putExtra("com.eldevan.semongko.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1606535492_007c3a7383_track_descriptions);
    expandIntent.putExtra("com.eldevan.semongko.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1606535492_007c3a7383_track_types);
    expandIntent.putExtra("com.eldevan.semongko.PlaylistManager.extra.FILENAME", "Audioplayer_1606535492_007c3a7383_playlist.json");
    expandIntent.putExtra("com.eldevan.semongko.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    showRefreshMenu();
  }
  /**
   * Creates the adapter on the first call and otherwise swaps its playlist, then scrolls back to
   * the saved row. Auto-play happens here only while the service is preparing or is paused on
   * another playlist, so a running session is left alone; the requests are consumed either way.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter == null) {
      adapter =
          new AudioListAdapter(this,
                                 this,
                                 this,
                                 playlist,
                                 R.layout.audio_list_row_audioplayer_1606535492_007c3a7383);
      recyclerView.setAdapter(adapter);
    } else {
      AudioListAdapter playlistAdapter = (AudioListAdapter)adapter;
      if (playlistAdapter != null) {
        playlistAdapter.setPlaylist(playlist);
      }
    }
    restoreScrollPosition();
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isSamePlaylist = playlist.sameAs(audioService.getPlaylist());
        if (audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayOnStart) {
        boolean isSamePlaylist = playlist.sameAs(audioService.getPlaylist());
        if (audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
          playTrack(0);
        }
      }
      autoPlayOnStart = false;
    }
  }
  /**
   * The stored preference wins. getSavedShuffleMode falls back to SEQUENTIAL when nothing is
   * stored, so the playlist and service branches are reached only if getPrefs returns null.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = getSavedShuffleMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = getSavedRepeatMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }
  /**
   * valueOf needs an exact constant name and throws on anything else; setShuffleMode writes
   * mode.name() so stored values fit.
   */
  private Playlist.ShuffleMode getSavedShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
          Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    return mode;
  }
  private Playlist.RepeatMode getSavedRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
          Playlist.RepeatMode.OFF.name()));
    }
    return mode;
  }
  /**
   * With nothing saved the list goes to row 0, the top.
   */
  private void restoreScrollPosition() {
    SharedPreferences settings;
    settings = getPreferences(MODE_PRIVATE);
    if (settings != null) {
      int prefIndex = settings.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(prefIndex);
      }
    }
  }
  /**
   * Saves the first fully visible row; NO_POSITION, as with an empty list, is saved as 0. With a
   * playlist it also stores the play state name and current index under playerState and
   * currentTrack.
   */
  private void saveScrollPosition() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  private void hideRefreshMenu() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat
          .collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }
  /**
   * Without a menu item yet, the request is kept in startProgressWhenReady until
   * onCreateOptionsMenu can show it.
   */
  private void showRefreshMenu() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat
          .expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }
  /**
   * Rebuilds the control strip from the service. When the service is missing or plays another
   * list: seek bar disabled at 0, zero times, no_track title, blink off, rows redrawn. Otherwise
   * seeking is enabled with the duration as maximum, position and times are shown, and
   * progressUpdater starts one second out while playing.
   */
  private void refreshPlayerUi() {
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService == null || !isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTimeBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The service title replaces the shown one only when the view was not found yet, nothing
          // was shown, or no_track is shown, so other text already on screen is kept.
          if (trackTitleView == null || statusText == null ||
              statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getTrackTitle());
          }
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          } else {
            setTotalTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        // A drag seeks the service only while it plays this list; the label follows the thumb
        // either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }
  private void startTimeBlink() {
    if (timeBlinker != null) {
      timeBlinker.start();
    }
  }
  /**
   * Stops only once the label exists, and forces it visible so a stop during the hidden phase does
   * not leave it blank.
   */
  private void stopTimeBlink() {
    if (timeBlinker != null && currentTimeView != null) {
      timeBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  /**
   * Background pass that reconciles the cache entries of every playlist item with the cache
   * settings and the service's play state, and reports whether it changed anything; onPostExecute
   * runs on the main thread and redraws the rows then.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    Audioplayer_1606535492_007c3a7383 activity;
    @Override
    protected void onCancelled() {
    }
    @Override
    protected void onPostExecute(Boolean cacheChanged) {
      if (!isCancelled()) {
        if (cacheChanged) {
          if (activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }
    @Override
    protected Boolean doInBackground(Void... params) {
      boolean cacheChanged = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean keepCachedItems = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        AudioItem serviceItem;
        if (activity.audioService != null) {
          boolean isSamePlaylist = activity.playlist.sameAs(activity.audioService.getPlaylist());
          // isSameTrack counts only together with isSamePlaylist below.
          serviceItem = (isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
          int n = activity.playlist.size();
          for (int i = 0; i < n && !isCancelled(); ++i) {
            AudioItem playlistItem = activity.playlist.getItem(i);
            if (playlistItem != null) {
              String key = playlistItem.uri;
              boolean isSameTrack = playlistItem.isSameItem(serviceItem);
              if (activity.audioCacheService.containsItem(key)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                // A saved entry stays saved only while caching is on and its file exists;
                // otherwise it is unmarked. A DOWNLOADED one is marked saved under the same test,
                // or reset to NONE.
                if (cacheItem.saved) {
                  boolean keepCachedItem =
                      (keepCachedItems && activity.cachedFileExists(cacheItem.path));
                  if (!keepCachedItem) {
                    activity.audioCacheService.setItemSaved(key, false);
                    cacheChanged = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean keepCachedItem =
                      (keepCachedItems && activity.cachedFileExists(cacheItem.path));
                  if (keepCachedItem) {
                    activity.audioCacheService.setItemSaved(key, true);
                  } else {
                    activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                  }
                  cacheChanged = true;
                }
                // Queued items start downloading when auto-download is on; entries marked PLAYING
                // or STREAMING that are not the service's current track become STOPPED.
                CacheItem.CacheState state = cacheItem.state;
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (playlistItem.isDownloadable() && !playlistItem.source.isLiveStream()) {
                    activity.audioCacheService.downloadDefault(playlistItem.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                           (!isSamePlaylist || !isSameTrack)) {
                  activity.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
                  cacheChanged = true;
                }
              }
              // The current track's entry mirrors the service: STREAMING or PLAYING while playing,
              // PAUSED while paused.
              if (isSamePlaylist && isSameTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setState(key, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setState(key, CacheItem.CacheState.PLAYING);
                  }
                  cacheChanged = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setState(key, CacheItem.CacheState.PAUSED);
                  cacheChanged = true;
                }
              }
            }
          }
        } else {
          int n = activity.playlist.size();
          for (int i = 0; i < n && !isCancelled(); ++i) {
            AudioItem playlistItem = activity.playlist.getItem(i);
            if (playlistItem != null) {
              String key = playlistItem.uri;
              if (activity.audioCacheService.containsItem(key)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                if (cacheItem.saved) {
                  boolean keepCachedItem =
                      (keepCachedItems && activity.cachedFileExists(cacheItem.path));
                  if (!keepCachedItem) {
                    activity.audioCacheService.setItemSaved(key, false);
                    cacheChanged = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean keepCachedItem =
                      (keepCachedItems && activity.cachedFileExists(cacheItem.path));
                  if (keepCachedItem) {
                    activity.audioCacheService.setItemSaved(key, true);
                  } else {
                    activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
                  }
                  cacheChanged = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.audioCacheService;
      }
      return Boolean.valueOf(cacheChanged);
    }
  }
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
  /**
   * Service broadcasts are ignored unless the service holds this playlist, so another player's
   * events do not touch this screen.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.eldevan.semongko.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.eldevan.semongko.extra.STATE");
        intent.getIntExtra("com.eldevan.semongko.extra.PLAYER_TYPE", 0);
        // The STATE extra must hold a PlaybackState constant name; valueOf throws otherwise.
        switch (AudioService.PlaybackState.valueOf(stateString)) {
          // Preparing shows the pause button and resets the position display before any audio
          // plays.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getTrackTitle());
            }
            updatePlayPauseButtons(true);
            stopTimeBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Playing:
            refreshPlayerUi();
            updatePlayPauseButtons(true);
            stopTimeBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startTimeBlink();
            break;
          // On stop the title is cleared unless it already shows no_track.
          case Stopped:
            if (seekBar == null) {
              seekBar = findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopTimeBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }
        // Rows redraw after each state change so the playing row reflects it.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.eldevan.semongko.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.eldevan.semongko.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.eldevan.semongko.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.eldevan.semongko.extra.NOW_PLAYING_TEXT");
        if (text != null && text.length() != 0) {
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        } else {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
      } else if ("com.eldevan.semongko.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.eldevan.semongko.broadcast.ERROR".equals(action)) {
        // Errors replace the title line; a missing message leaves it unchanged.
        String errorMessage = intent.getStringExtra("com.eldevan.semongko.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }
  /**
   * Handles the playlist manager's replies to load, expand and save requests, swapping in its
   * current playlist.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.eldevan.semongko.Audioplayer_1606535492_007c3a7383.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed against the old playlist before the field is replaced; it is also true when the
        // service has none. Then the new list is handed to the service below.
        boolean isSamePlaylist =
            (audioService != null &&
             (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist)));
        // Modes are read before the swap so the new list keeps the current choices.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlist = Audioplayer_1606535492_007c3a7383_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          Audioplayer_1606535492_007c3a7383.this.playlist = playlist;
          Audioplayer_1606535492_007c3a7383.this.playlist.repeatMode = repeatMode;
          Audioplayer_1606535492_007c3a7383.this.playlist.shuffleMode = shuffleMode;
          mergePlaylist(Audioplayer_1606535492_007c3a7383.this.playlist);
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          savePlaylist();
          if (isSamePlaylist) {
            audioService.setPlaylist(Audioplayer_1606535492_007c3a7383.this.playlist);
            audioService.startIndex = 0;
          }
          refreshPlayerUi();
          if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
              if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
              }
            }
          }
        }
      } else if ("com.eldevan.semongko.Audioplayer_1606535492_007c3a7383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved file could be used, so the playlist is built by expansion instead.
        expandPlaylist();
      } else if ("com.eldevan.semongko.Audioplayer_1606535492_007c3a7383.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isSamePlaylist =
            (audioService != null &&
             (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlist = Audioplayer_1606535492_007c3a7383_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          Audioplayer_1606535492_007c3a7383.this.playlist = playlist;
          Audioplayer_1606535492_007c3a7383.this.playlist.repeatMode = repeatMode;
          Audioplayer_1606535492_007c3a7383.this.playlist.shuffleMode = shuffleMode;
          mergePlaylist(Audioplayer_1606535492_007c3a7383.this.playlist);
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (isSamePlaylist) {
            audioService.setPlaylist(Audioplayer_1606535492_007c3a7383.this.playlist);
            audioService.startIndex = 0;
          }
        }
        // Progress is hidden even when the manager has no playlist to give.
        hideRefreshMenu();
      } else if ("com.eldevan.semongko.Audioplayer_1606535492_007c3a7383.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.eldevan.semongko.Audioplayer_1606535492_007c3a7383.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.eldevan.semongko.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              hideRefreshMenu();
              break;
            default:
              break;
          }
        }
      }
    }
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
}
