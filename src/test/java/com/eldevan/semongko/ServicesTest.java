/*
 * Tests AudioService and SetRingtoneService under Robolectric: each test sends intents by calling
 * onStartCommand or onHandleIntent directly, so the work runs on the test thread, and then checks
 * the broadcasts that come back. ShadowMediaPlayer holds a static table of playable media, filled
 * by setUp and by some tests, and advancing the main looper moves simulated playback time forward.
 * AudioCacheService holds the downloaded-file cache as static state, and tests that use it rely on
 * the @After method to clear it. Playlist index 0 is an asset, 1 a remote song and 2 a live
 * stream.
 */
package com.eldevan.semongko;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import com.google.common.io.ByteStreams;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * Prefix for the service's intent extras; each key is appended to it, such as TRACK_INDEX.
     */
    private static final String EXTRA = "com.eldevan.semongko.extra.";

    /**
     * Used both as the prefix of the ringtone service's extras and as the prefix of the broadcasts
     * it sends.
     */
    private static final String RINGTONE = "com.eldevan.semongko.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The assertions expect take() to return the broadcasts received since the previous take, each
     * as its name followed by a space and any text, such as "POSITION_CHANGED 0".
     */
    private final Broadcasts broadcasts = new Broadcasts("com.eldevan.semongko.broadcast.", "STATE_CHANGED",
            "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR");

    private Playlist playlist;

    private AudioService service;

    /**
     * The device's part: the media that its player can play, each 1 s long.
     */
    @Before
    public void setUp() throws IOException {
        // Keys descriptor-based sources by their offset, so the source registered below from the
        // asset matches the one made when the service opens the same asset.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = app.getAssets().openFd("tests/track.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                asset.getLength()), new MediaInfo(1000, 0));
        // The remote track is registered by its URL, so playing index 1 is seen as streaming.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://files.test/song.mp3"), new MediaInfo(1000, 0));
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.key = "tests/playlist_0";
        // Four parallel resource arrays give each item's file, title, description and type, so
        // they must have matching lengths.
        playlist = builder.fromResources(app, R.array.test_track_files, R.array.test_track_titles,
                R.array.test_track_descriptions, R.array.test_track_types).build();
        // The service is created but never started, so each command arrives through the direct
        // onStartCommand calls.
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
    }

    private List<String> send(String action, int index) {
        Intent intent = new Intent(action);
        // A negative index leaves the extra out, for actions that need no track.
        if (index >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        }
        // Flags 0 and start id 1 are arbitrary, since each call stands alone.
        service.onStartCommand(intent, 0, 1);
        return states();
    }

    /**
     * The states broadcast since the last call.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (String broadcast : broadcasts.take()) {
            if (broadcast.startsWith("STATE_CHANGED ")) {
                states.add(broadcast.substring(14));
            }
        }
        return states;
    }

    @Test
    public void playsAnAssetAndFollowsTheControls() {
        // Checks the whole broadcast sequence rather than only states, because a first play must
        // also report the track, text and position.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 0), 0, 1);
        assertEquals(asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "STATE_CHANGED Playing",
                "NOW_PLAYING_TEXT_CHANGED Asset track", "POSITION_CHANGED 0"), broadcasts.take());
        assertTrue(service.isPlaying() && !service.isStreaming());
        assertEquals("Asset track", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());

        assertEquals(asList("Paused"), send(service.getPauseAction(), -1));
        // Play on a paused track resumes it without a Preparing step.
        assertEquals(asList("Playing"), send(service.getPlayAction(), 0));
        // Next moves from index 0 to 1, the remote song, so the player must prepare again and now
        // streams.
        assertEquals(asList("Preparing", "Playing"), send(service.getNextAction(), -1));
        assertEquals("Remote song", service.getTrackTitle());
        assertTrue(service.isStreaming());
        assertEquals(asList("Preparing", "Playing"), send(service.getPrevAction(), -1));
        assertEquals(0, playlist.getCurrentIndex());
        // Stop releases the track, which hasTrack then reports.
        assertEquals(asList("Stopped"), send(service.getStopAction(), -1));
        assertFalse(service.hasTrack());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        // Makes the live stream a playable 1 s medium so that index 2 can reach its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://radio.test:8000/live"), new MediaInfo(1000, 0));
        // Each case gives the repeat mode, the starting index and the index expected after the
        // track ends, with -1 meaning playback stops: OFF at the last index stops, ONE_TRACK
        // replays 1, and ALL_TRACKS wraps from 2 to 0.
        Object[][] cases = { { Playlist.RepeatMode.OFF, 2, -1 }, { Playlist.RepeatMode.ONE_TRACK, 1, 1 },
                { Playlist.RepeatMode.ALL_TRACKS, 2, 0 } };
        for (Object[] each : cases) {
            service.setRepeatMode((Playlist.RepeatMode) each[0]);
            send(service.getPlayAction(), (Integer) each[1]);
            // Idling for 1000 ms lets the 1 s medium finish, so the completion handling runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            int next = (Integer) each[2];
            // send has already drained the start states, so only the states caused by the track's
            // end are left.
            assertEquals(next < 0 ? asList("Stopped") : asList("Preparing", "Playing"), states());
            // A stopped service has no current item, so both sides are null in that case.
            assertEquals(next < 0 ? null : playlist.getItem(next), service.hasTrack() ? service.getCurrentItem() : null);
        }
    }

    @Test
    public void anUnplayableTrackEndsInError() {
        // The stream throws when set as a data source, so the play never reaches Preparing.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://radio.test:8000/live"), new IOException("unreachable"));
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 2), 0, 1);
        assertEquals(asList("STATE_CHANGED Stopped", "ERROR Unable to play Live radio"), broadcasts.take());

        MediaInfo failing = new MediaInfo(1000, 0);
        // A medium that raises an error 500 ms in, registered for the song's URL so that index 1
        // starts normally and then fails.
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://files.test/song.mp3"), failing);
        assertEquals(asList("Preparing", "Playing"), send(service.getPlayAction(), 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        List<String> after = broadcasts.take();
        // Position broadcasts from the half second may come first and are not asserted; only the
        // final two must be the stop and the error.
        assertEquals(asList("STATE_CHANGED Stopped", "ERROR Unable to play Remote song"), after.subList(after.size() - 2, after.size()));
    }

    /**
     * The PLAY that a finished download fires, with the service holding no playlist: the playlist
     * manager loads the saved playlist first. Here it is not saved yet, so the screen has it
     * expanded and saved, and the play asks for the load again.
     */
    @Test
    public void downloadThenPlayLoadsThePlaylistFirst() {
        // With no playlist, the play below cannot be served directly and must go through the load
        // intent it carries.
        service.setPlaylist(null);
        Intent load = Audioplayer_1606535487_9cea56cfbf_PlaylistManager.createLoadIntent(app, "tests_playlist.json");
        // The prefix and load intent tell the service which playlist manager to ask for the
        // playlist named by PLAYLIST_ID.
        Intent play = new Intent("com.eldevan.semongko.audio.action.PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYER_TYPE", 0)
                .putExtra(EXTRA + "PLAYLIST_ID", playlist.id).putExtra(EXTRA + "TITLE", "Remote song")
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audioplayer_1606535487_9cea56cfbf_PlaylistManager.getPrefix())
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        service.onStartCommand(play, 0, 1);
        // Runs the load that the service started; the file is absent, so nothing plays yet.
        runManager(shadowOf(app).getNextStartedService());
        assertFalse(service.hasTrack());

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.key = playlist.id;
        // The manager's current playlist is an empty one with the same key; EXPAND fills it from
        // the resource arrays and then saves it under the file name the load asks for.
        Audioplayer_1606535487_9cea56cfbf_PlaylistManager.setCurrentPlaylist(builder.build());
        String extra = "com.eldevan.semongko.PlaylistManager.extra.";
        runManager(new Intent("com.eldevan.semongko.Audioplayer_1606535487_9cea56cfbf.PlaylistManager.action.EXPAND")
                .putExtra(extra + "FILES_RES_ID", R.array.test_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.test_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.test_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.test_track_types)
                .putExtra(extra + "FILENAME", "tests_playlist.json").putExtra(extra + "SAVE_AFTER_EXPANDING", true));
        // Runs the service start queued next; the assertions then require the playlist to be
        // loaded and track 1 to be playing.
        runManager(shadowOf(app).getNextStartedService());
        assertEquals(asList("Preparing", "Playing"), states());
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals("Remote song", service.getTrackTitle());
    }

    /**
     * Runs the manager's handler on the test thread, then idles the main looper so any work it
     * posted for the audio service is carried out before the assertions.
     */
    private void runManager(Intent request) {
        Robolectric.buildService(Audioplayer_1606535487_9cea56cfbf_PlaylistManager.class, request).create().get()
                .onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void timesShowAsMinutesOrHours() {
        // A negative time shows as 0:00; 65000 ms is 65 s, or 1:05; 3661000 ms is 3661 s, one
        // hour, one minute and one second, or 1:01:01.
        assertEquals(asList("0:00", "1:05", "1:01:01"),
                asList(TimeFormatter.format(-1), TimeFormatter.format(65000), TimeFormatter.format(3661000)));
    }

    @Test
    public void aDownloadedCopyPlaysInsteadOfTheStream() throws IOException {
        // The medium is registered under the downloaded file's path, so playback only succeeds if
        // the service plays that file instead of the URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(download(playlist.getItem(1))), new MediaInfo(1000, 0));
        assertEquals(asList("Preparing", "Playing"), send(service.getPlayAction(), 1));
        assertFalse(service.isStreaming());
    }

    @Test
    public void setsTheDefaultRingtone() throws IOException {
        assertEquals(asList("RINGTONE_SET"), setRingtone(playlist.getItem(0), RingtoneManager.TYPE_RINGTONE));
        // The asset's bytes, read back through the content resolver, show that the default now
        // points at a copy of the asset.
        assertEquals("ID3fake", read(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)));
        download(playlist.getItem(1));
        assertEquals(asList("RINGTONE_SET"), setRingtone(playlist.getItem(1), RingtoneManager.TYPE_NOTIFICATION));
        // For index 1 the cached download is used, so the new default holds the bytes written by
        // download.
        assertEquals("downloaded", read(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION)));
    }

    @Test
    public void aMissingFileEndsInError() {
        AudioItem missing = new AudioItem("missing.mp3", "Missing", null, AudioItem.Source.ASSET);
        // An asset that does not exist must produce ERROR.
        assertEquals(asList("ERROR"), setRingtone(missing, RingtoneManager.TYPE_ALARM));
        // Index 1 has no downloaded copy in this test, and setting it also fails.
        assertEquals(asList("ERROR"), setRingtone(playlist.getItem(1), RingtoneManager.TYPE_ALARM));
        // After both failures the alarm default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    /**
     * Leaves the track's file in the screens' cache as a finished download does.
     */
    private String download(AudioItem item) throws IOException {
        // The file content "downloaded" lets setsTheDefaultRingtone tell this copy apart from the
        // asset.
        File file = new File(app.getFilesDir(), "download.mp3");
        Files.write(file.toPath(), "downloaded".getBytes("UTF-8"));
        AudioCacheMap cache = new AudioCacheMap();
        // The item's uri is mapped to the file and marked saved, which together mark it as
        // downloaded.
        cache.setDownloadPath(item.uri, file.getPath());
        cache.setItemSaved(item.uri, true);
        // The registration is static and outlives the test, hence the cleanup after each test.
        AudioCacheService.registerCache("audio_cache.dat", cache);
        return file.getPath();
    }

    @After
    public void forgetTheCache() {
        // Clearing the registration keeps one test's download from making the remote track
        // playable in another.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private String read(Uri uri) throws IOException {
        InputStream in = app.getContentResolver().openInputStream(uri);
        try {
            return new String(ByteStreams.toByteArray(in), "UTF-8");
        } finally {
            // Closed in finally so that a failed read does not leak the stream.
            in.close();
        }
    }

    /**
     * Delivers the request as the device does, through a parcel.
     */
    private List<String> setRingtone(AudioItem item, int type) {
        // Created before the request so that the service's RINGTONE_SET or ERROR broadcast is
        // collected.
        Broadcasts done = new Broadcasts(RINGTONE, "RINGTONE_SET", "ERROR");
        Intent intent = new Intent(app, SetRingtoneService.class).putExtra(RINGTONE + "AUDIO_ITEM", item)
                .putExtra(RINGTONE + "AUDIO_FOLDER", playlist.folder).putExtra(RINGTONE + "RINGTONE_TYPE", type);
        Parcel parcel = Parcel.obtain();
        // Writing and re-reading the intent makes the AudioItem go through its Parcelable form, as
        // it would between processes.
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        // Without the app's class loader the extras could not unparcel the AudioItem class.
        delivered.setExtrasClassLoader(AudioItem.class.getClassLoader());
        Robolectric.buildService(SetRingtoneService.class, delivered).create().get().onHandleIntent(delivered);
        return done.take();
    }
}
