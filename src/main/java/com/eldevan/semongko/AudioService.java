package com.eldevan.semongko;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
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
 * The playback service. The screens bind to it, hand it their playlist and send it PLAY, PAUSE,
 * STOP, PREV and NEXT. It plays with MediaPlayer, follows the playlist's repeat and shuffle modes
 * at the end of a track, reports through local broadcasts and shows a foreground notification
 * while it plays.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.eldevan.semongko.audio.action.";

    private static final String EXTRA_PREFIX = "com.eldevan.semongko.extra.";

    private static final String BROADCAST_PREFIX = "com.eldevan.semongko.broadcast.";

    private static final String CHANNEL_ID = "playback";

    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, which the playlist managers reach from their worker threads.
     */
    private static volatile AudioService instance;

    /**
     * The track that a PLAY without a track index plays.
     */
    int startIndex;

    /**
     * The main looper's handler, so work posted from the managers' worker threads runs on the same
     * thread as the player's callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private LocalBroadcastManager broadcastManager;

    private MediaPlayer player;

    private Playlist playlist;

    private AudioItem currentItem;

    private PlaybackState state = PlaybackState.Stopped;

    private boolean keepPosition;

    private boolean streaming;

    /**
     * A play that waits for the playlist manager to load its playlist: the playlist's id, the
     * track and the load request.
     */
    private String pendingPlaylistId;

    private int pendingIndex;

    private PendingIntent pendingLoadIntent;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The updater stops rescheduling once playback leaves Playing; startPlaying posts it
            // again.
            if (state == PlaybackState.Playing) {
                broadcastPosition();
                handler.postDelayed(this, 1000L);
            }
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            startPlaying();
            Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getTrackTitle());
            send(intent);
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // TRACK_ENDED lets the playlist apply its repeat and shuffle modes; false ends
            // playback and stops the service.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
                startTrack();
            } else {
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion.
            fail();
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so playlists loaded from now on are not posted to this service.
        instance = null;
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null ? intent.getAction() : null);
        // A null or unknown action does nothing.
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            // PAUSE acts only on Playing; a track still preparing is not paused.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
                // The notification stays, but the service is no longer in the foreground and may
                // be stopped by the system.
                stopForeground(false);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack();
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                startTrack();
            }
        }
        // If the system kills the service, it is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * A play that a finished download fires may find the service without the playlist it names:
     * the playlist manager then loads it, and onPlaylistLoaded plays the track.
     */
    private void play(Intent intent) {
        // Without a track index, startIndex is played.
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", startIndex);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        // A play waits only when both the id and the load intent are given and the service holds
        // no playlist or a different one; otherwise the held playlist plays.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            pendingLoadIntent = loadIntent;
            // A newer waiting play replaces an older one.
            requestLoad();
            return;
        }
        // A direct play drops any waiting one, so a later load does not override it.
        pendingPlaylistId = null;
        playTrack(index);
    }

    /**
     * A paused track resumes; a track that is already playing or preparing goes on when the
     * position is to be kept and starts again otherwise. A negative index plays the current track.
     */
    private void playTrack(int index) {
        if (playlist != null && index < 0) {
            // A current index of -1 gives track 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        if (playlist == null || !playlist.isItemAvailable(index)) {
            sendError(getString(R.string.audio_error_no_track));
            return;
        }
        AudioItem item = playlist.getItem(index);
        // After a stop the player is null, so the same track starts over.
        if (player != null && AudioItem.isSameItem(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                startPlaying();
                return;
            }
            if (keepPosition && state != PlaybackState.Stopped) {
                return;
            }
        }
        playlist.setCurrentIndex(index);
        startTrack();
    }

    private void startTrack() {
        // Releasing also removes the position updater of the old track.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            stop();
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        try {
            streaming = false;
            if (currentItem.isAsset()) {
                String path = currentItem.uri;
                if (playlist.folder != null && !"".equals(playlist.folder)) {
                    // With folder "music" and uri "a.mp3", the asset path is "music/a.mp3".
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    // MediaPlayer needs the descriptor only during setDataSource, so it is closed
                    // here.
                    descriptor.close();
                }
            } else {
                String cached = cachedPath(currentItem.uri);
                // Streaming means no downloaded copy exists and the URI is played from the
                // network.
                streaming = (cached == null);
                player.setDataSource(cached != null ? cached : currentItem.uri);
            }
            // Playback starts in onPrepared, once prepareAsync has finished.
            setState(PlaybackState.Preparing);
            send(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    /**
     * The downloaded copy of a track, when the cache that the screens use holds one.
     */
    private static String cachedPath(String uri) {
        // The file name must be the same as the adapter's CACHE_FILE, or downloads are not found.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // isCachedFile does not check the file, so its existence is checked here.
        boolean cached = (cache != null && cache.isCachedFile(uri) && new File(cache.getCachedPath(uri)).exists());
        return (cached ? cache.getCachedPath(uri) : null);
    }

    private void startPlaying() {
        player.start();
        setState(PlaybackState.Playing);
        // Repeated each time playback starts, so the notification shows the new title.
        startForeground(NOTIFICATION_ID, buildNotification());
        // Removing first keeps a single updater loop running.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        // A bound screen keeps the service alive until it unbinds.
        stopSelf();
    }

    /**
     * Stopped first and the error after it, so that a screen keeps the error message on show.
     */
    private void fail() {
        String title = (currentItem != null ? currentItem.title : null);
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        sendError(getString(R.string.audio_error_playing, title != null ? title : ""));
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The list carries the state, so that a screen's rows show which track plays.
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        send(intent);
    }

    private void broadcastPosition() {
        Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", getPosition());
        send(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers' filters must list the default category to get these broadcasts.
        broadcastManager.sendBroadcast(intent);
    }

    private void requestLoad() {
        try {
            pendingLoadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            pendingPlaylistId = null;
            sendError(getString(R.string.audio_error_no_track));
        }
    }

    /**
     * Opens the screen that owns the playlist, or the app when none does, with "fromNotification",
     * which tells a screen not to start playing by itself.
     */
    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating the channel again on each build leaves an existing channel's settings as
            // they are.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTrackTitle())
                .setOngoing(true);
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open != null) {
            if (playlist != null && playlist.ownerClass != null) {
                // The owner screen replaces the launcher's entry screen.
                open.setClassName(this, playlist.ownerClass);
            }
            open.putExtra("fromNotification", true);
            // Request code 0 and FLAG_UPDATE_CURRENT reuse one PendingIntent and replace its
            // extras each time.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    /**
     * Called by the playlist managers on their worker threads with each fresh playlist they load.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        onPlaylist(loaded, true);
    }

    /**
     * Called by the playlist managers with the expanded playlist; they save it after this call.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylist(expanded, false);
    }

    /**
     * On the main thread, a play that waits for this playlist plays it once loaded; after an
     * expansion it asks for the load again, which the manager runs after saving.
     */
    private static void onPlaylist(final Playlist playlist, final boolean loaded) {
        // Read once, so a service destroyed meanwhile is not read twice.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            // Posted to the main thread, where the pending fields are used.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Playlists other than the awaited one are ignored.
                    if (playlist.id == null || !playlist.id.equals(service.pendingPlaylistId)) {
                        return;
                    }
                    if (loaded) {
                        service.pendingPlaylistId = null;
                        service.playlist = playlist;
                        service.playTrack(service.pendingIndex);
                    } else {
                        service.requestLoad();
                    }
                }
            });
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        if (this.playlist != null && this.playlist != playlist) {
            // The old playlist is marked Stopped, so its rows stop showing it as playing.
            this.playlist.playbackState = PlaybackState.Stopped;
        }
        this.playlist = playlist;
    }

    /**
     * True keeps a track that is already playing going when PLAY names it again.
     */
    void setKeepPosition(boolean keepPosition) {
        this.keepPosition = keepPosition;
    }

    void seekTo(int ms) {
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            // A seek while preparing or stopped is ignored. Otherwise the new position is
            // broadcast at once.
            player.seekTo(ms);
            broadcastPosition();
        }
    }

    /**
     * In milliseconds; -1 while no track is prepared.
     */
    int getPosition() {
        return (state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1);
    }

    int getDuration() {
        return (state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getDuration() : -1);
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /**
     * The current track plays from the network, not from the app or a downloaded copy.
     */
    boolean isStreaming() {
        return streaming && hasTrack();
    }

    boolean hasTrack() {
        return player != null && currentItem != null;
    }

    String getTrackTitle() {
        return (currentItem != null && currentItem.title != null ? currentItem.title : "");
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    PlaybackState getPlaybackState() {
        return state;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // With no playlist the mode is dropped.
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    String getPrevAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }
}
