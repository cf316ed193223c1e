/*
 * Runs the same tests once for each of the four player screens, with two flags per screen for the
 * parts where the screens differ. Before each test the screen is launched through ScreenHost with
 * external storage mounted and allowed to settle, and after it the host is closed. Tests press
 * views, open rows' context menus by group id and select options, then settle so the intents the
 * screen started reach the services. They check the audio and cache services, the toasts, the
 * latest dialog, the saved preferences and the intents the screen started.
 */
package com.eldevan.semongko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of each of the four player screens, through the screen's own code as the app joins it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class ScreensTest {
    /**
     * Served as the stream's status page. The live-stream test expects the listener, peak, limit
     * and bitrate figures and the song title to be taken from this comma list.
     */
    private static final String SHOUTCAST_STATUS = "<html><body>12,1,40,100,9,128,Evening News</body></html>";

    /**
     * The name pattern labels each run with the screen name, the first value of its row.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row gives the screen name, its class, showsTags and playsAtStart, in the
        // constructor's order.
        return Arrays.asList(new Object[][] {
                { "Audioplayer_1606535487_9cea56cfbf", Audioplayer_1606535487_9cea56cfbf.class, true, true },
                { "Audioplayer_1606535492_007c3a7383", Audioplayer_1606535492_007c3a7383.class, true, false },
                { "Audioplayer_1607995340_353471d887", Audioplayer_1607995340_353471d887.class, false, false },
                { "Audioplayer_1607995461_d73156bf53", Audioplayer_1607995461_d73156bf53.class, true, false },
        });
    }

    private final String name;
    private final Class<? extends AndromoActivity> screenClass;
    // Whether the screen's track info shows a file's own tags.
    private final boolean showsTags;
    // Whether a fresh start of the screen plays the first track by itself.
    private final boolean playsAtStart;
    /**
     * A new host is built for each test in launch and closed in close.
     */
    private ScreenHost<? extends AndromoActivity> host;

    public ScreensTest(String name, Class<? extends AndromoActivity> screenClass, boolean showsTags, boolean playsAtStart) {
        this.name = name;
        this.screenClass = screenClass;
        this.showsTags = showsTags;
        this.playsAtStart = playsAtStart;
    }

    /**
     * Runs after every test, including one that fails, so that test's screen and services are
     * still ended.
     */
    @After
    public void close() {
        host.close();
    }

    @Before
    public void launch() {
        // Set before the host is built, so the screen sees mounted storage from its first start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new ScreenHost<>(screenClass);
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
    }

    @Test
    public void listShowsTheScreensTracks() {
        List<String> expected = new ArrayList<>();
        // The screen's own arrays are looked up by name, for example name + "_track_types".
        String[] types = array("track_types");
        for (int i = 0; i < types.length; i++) {
            // The expected rows are the titles of every entry whose type is not podcast, in array
            // order; the test expects podcast entries to add no row of their own.
            if (!types[i].equals("podcast")) {
                expected.add(array("track_titles")[i]);
            }
        }
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < host.list().getAdapter().getItemCount(); i++) {
            shown.add(host.rowText(i, R.id.track_row_title));
        }
        assertEquals(expected, shown);
        // Fewer expected rows than types means at least one podcast entry.
        boolean hasFeed = expected.size() < types.length;
        // A list with a feed goes through the playlist manager, which saves what it expanded.
        assertEquals(hasFeed, new File(host.app.getFilesDir(), name + "_playlist.json").exists());
        assertEquals(hasFeed, host.menuItem(R.id.refresh) != null);
        assertEquals(host.app.getString(host.app.getResources().getIdentifier(name + "_activity_title", "string",
                host.app.getPackageName())), host.screen.getSupportActionBar().getTitle());
        // The screens name no parent screen, so they offer no Up navigation.
        assertEquals(0, host.screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals(playsAtStart, host.audio.isPlaying());
        // A screen that plays at start shows its first item's title; otherwise it shows the
        // no_track string.
        assertEquals(playsAtStart ? host.item(0).title : host.app.getString(R.string.no_track), host.text(R.id.track_title));
    }

    @Test
    public void controlsDriveTheServiceAndFollowItsState() {
        host.click(R.id.play);
        assertTrue(host.audio.isPlaying());
        assertEquals(host.item(0).title, host.text(R.id.track_title));
        // ScreenHost gives every source a TRACK_MILLIS of 60000, which the screen shows as one
        // minute, zero seconds: "1:00".
        assertEquals("1:00", host.text(R.id.time_total));
        // The playback notification opens this screen, not the app's first launcher screen.
        assertEquals(screenClass.getName(), shadowOf(shadowOf(host.audio).getLastForegroundNotification().contentIntent)
                .getSavedIntent().getComponent().getClassName());
        assertTrue(host.seekBar().isEnabled());
        assertTrue(host.shown(R.id.pause) && !host.shown(R.id.play));

        host.click(R.id.pause);
        assertTrue(host.audio.isPaused());
        assertTrue(host.shown(R.id.play) && !host.shown(R.id.pause));

        // Next moves the service to row 1, and prev brings it back to row 0.
        host.click(R.id.next);
        assertEquals(host.item(1).title, host.audio.getCurrentItem().title);
        host.click(R.id.prev);
        assertEquals(host.item(0).title, host.audio.getCurrentItem().title);

        host.click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getPlaybackState());
        assertTrue(host.shown(R.id.play));
        // Stopping resets the seek bar to 0.
        assertEquals(0, host.seekBar().getProgress());
    }

    @Test
    public void leavingWhilePausedStopsTheTimeBlink() {
        host.click(R.id.play).click(R.id.pause);
        View time = host.screen.findViewById(R.id.time_current);
        // The screen is ended while paused, the state in which the current time blinks.
        host.controller.pause().stop().destroy();
        int visibility = time.getVisibility();
        // Another 500 ms on the main looper would have toggled the view if the blink were still
        // scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(visibility, time.getVisibility());
    }

    @Test
    public void tappingARowPlaysIt() {
        host.row(1).performClick();
        // Settling delivers the intents the click started; without it the service would not be
        // playing yet.
        host.settle();
        assertTrue(host.audio.isPlaying());
        assertEquals(host.item(1).title, host.audio.getCurrentItem().title);
        assertEquals(host.app.getString(R.string.track_state_playing), host.rowText(1, R.id.track_row_state));
    }

    @Test
    public void shuffleAndRepeatCycleSaveAndShow() {
        // From the launch state, three clicks go through ONE_TRACK, ALL_TRACKS and back to OFF.
        // Each click shows its toast, sets the service's mode and saves the mode's name under
        // REPEAT_MODE.
        String[] toasts = { "Repeating the current song", "Repeating all songs", "Repeat is off" };
        Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
        for (int i = 0; i < 3; i++) {
            host.click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], host.audio.getRepeatMode());
            assertEquals(modes[i].name(), prefs().getString("REPEAT_MODE", null));
        }
        // A fourth click wraps to ONE_TRACK, whose icon is then checked by resource id.
        host.click(R.id.indicator_repeat);
        ImageView repeat = host.screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        host.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        // A new start of the screen shows the saved modes.
        ScreenHost<? extends AndromoActivity> again = new ScreenHost<>(screenClass);
        assertTrue(again.menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(again.menuItem(R.id.repeat_mode_single).isChecked());
        // Closed here because @After only closes the first host.
        again.close();
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() {
        // Settle runs the info fetch at once, since ScreenHost runs background tasks on the
        // calling thread.
        host.pick(0, 6).settle();
        // A screen that shows tags gives the tags ScreenHost registered for the shipped .wav
        // assets; the others show the item's title and hide the artist, which dialogText reads as
        // empty.
        assertEquals(showsTags ? "Chime" : host.item(0).title, dialogText(R.id.title_text));
        assertEquals(showsTags ? "Semongko Sounds" : "", dialogText(R.id.artist_text));
        assertEquals(host.item(0).description, dialogText(R.id.description_text));
    }

    @Test
    public void rotatingWhileAnAssetsInfoIsFetchedKeepsTheScreen() throws Exception {
        // the fetch has not run when the screen is made again, and a list with a feed is still loading
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        host.pick(0, 6);
        // After recreate, controller.get() returns the new activity, which is why the rest of the
        // test reads through the controller and not through host.screen.
        host.controller.recreate();
        // The immediate executor is restored so that settle below runs tasks again.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the device brings back the progress dialog as it restores the screen's managed dialogs
        Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class);
        Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class);
        create.setAccessible(true);
        prepare.setAccessible(true);
        prepare.invoke(host.controller.get(), 3, create.invoke(host.controller.get(), 3));
        host.settle();
        // The recreated screen still fills its list.
        assertTrue(((RecyclerView) host.controller.get().findViewById(R.id.recycler)).getAdapter().getItemCount() > 0);
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheServersStatus() throws Exception {
        // The page is served at /7.html, but the item's uri is set to /live on the same host, so
        // the status must be fetched from the stream's host rather than from the uri itself.
        host.item(2).uri = host.serve("/7.html", "text/html", SHOUTCAST_STATUS).replace("/7.html", "/live");
        host.pick(2, 6).settle();
        // The dialog joins its lines with the platform's line separator, which the expected text
        // follows.
        String separator = System.getProperty("line.separator");
        // The stream title, a blank line, then the song title from the status.
        assertEquals(host.item(2).title + separator + separator + "Evening News", dialogText(R.id.title_text));
        assertEquals(String.join(separator, "Online", "Listeners: 12 (9 unique)", "Peak listeners: 40",
                "Listener limit: 100", "Bitrate: 128 kbps"), dialogText(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfAStreamWithoutAStatusPageShowsTheTitleOnly() throws Exception {
        host.item(2).uri = host.serve("/7.html", "text/html", "<html><body>Not a status</body></html>").replace("/7.html", "/live");
        host.pick(2, 6).settle();
        assertEquals(host.item(2).title, dialogText(R.id.title_text));
        // With no status, the status view is hidden, which dialogText reads as empty.
        assertEquals("", dialogText(R.id.shoutcast_text));
    }

    @Test
    public void downloadSavesTheFileAndDeleteRemovesIt() throws Exception {
        AudioItem song = host.item(1);
        // The row's uri is pointed at the local server, so the download gets this exact body.
        song.uri = host.serve("/song.mp3", "audio/mpeg", "ID3 a song");
        host.pick(1, 12).settle();
        assertEquals("Downloaded", host.rowText(1, R.id.track_row_state));
        // The saved file is found through the cache service by the same uri.
        File file = new File(host.cache.getCachedPath(song.uri));
        // Writing and reading both use ISO_8859_1, so the bytes come back as the same text.
        assertEquals("ID3 a song", new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
        host.pick(1, 19).settle();
        assertFalse(file.exists());
        // After the delete, the state view is blank or hidden.
        assertEquals("", host.rowText(1, R.id.track_row_state));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceItIsSaved() throws Exception {
        host.item(1).uri = host.serve("/song.mp3", "audio/mpeg", "ID3 a song");
        host.pick(1, 11).settle();
        assertTrue(host.cache.getCacheItem(host.item(1).uri).saved);
        assertTrue(host.audio.isPlaying());
        assertEquals(host.item(1).title, host.audio.getCurrentItem().title);
    }

    @Test
    public void cancelTellsTheDownloaderToStop() {
        // No settle here, so the download request stays queued and the row shows it waiting.
        host.pick(1, 12);
        assertEquals("Waiting to download", host.rowText(1, R.id.track_row_state));
        host.pick(1, 13);
        Intent intent;
        // Queued started-service intents are drained until the cancel appears; if none was
        // started, intent ends up null and the test fails there.
        do {
            intent = shadowOf(host.app).getNextStartedService();
        } while (!"com.eldevan.semongko.FileDownloader.action.CANCEL".equals(intent.getAction()));
        // The cancel names the row's uri as the file to stop.
        assertEquals(host.item(1).uri, intent.getStringExtra("com.eldevan.semongko.extra.FROM_URI"));
    }

    @Test
    public void ringtoneWithTheWriteSettingsGrantGoesToTheRingtoneService() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.pick(0, 1);
        // Without a settle, the first queued started-service intent after the pick is the ringtone
        // request.
        Intent intent = shadowOf(host.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        assertEquals(host.item(0).title, ((AudioItem) intent.getParcelableExtra("com.eldevan.semongko.SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals(RingtoneManager.TYPE_RINGTONE, intent.getIntExtra("com.eldevan.semongko.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void ringtoneWithoutTheGrantAsksForIt() {
        // Marking the write-settings app op as errored for this uid and package takes away the
        // grant.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        host.pick(0, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button sends the user to the system settings page instead of starting the
        // service.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(host.screen).getNextStartedActivityForResult().intent.getAction());
        // No service intent is queued, so nothing was sent to the ringtone service.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void shareSendsTheTrackAndItsAddress() {
        host.pick(1, 4);
        String text = shadowOf(host.screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // The share text is "Listening to", then the title, then the uri.
        assertEquals("Listening to " + host.item(1).title + " " + host.item(1).uri, text);
    }

    @Test
    public void rowMenuPlaysPausesResetsAndStops() {
        host.pick(1, 14).settle();
        assertTrue(host.audio.isPlaying());
        assertEquals(host.item(1).title, host.audio.getCurrentItem().title);
        // 30000 ms is halfway through the 60000 ms track, so resetting must bring the position
        // back to 0.
        host.audio.seekTo(30000);
        host.pick(1, 18).settle();
        assertEquals(0, host.audio.getPosition());
        host.pick(1, 16).settle();
        assertTrue(host.audio.isPaused());
        host.pick(1, 17).settle();
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getPlaybackState());
    }

    @Test
    public void optionsMenuSharesSetsModesStopsAndFindsNoCurrentTrack() {
        host.click(R.id.play).select(R.id.share);
        AudioItem playing = host.audio.getCurrentItem();
        // The uri is appended only when the playing item's isUrlVisible() is true.
        assertEquals("Listening to " + host.audio.getTrackTitle() + (playing.isUrlVisible() ? " " + playing.uri : ""),
                shadowOf(host.screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        host.select(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        host.select(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        host.select(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getPlaybackState());
        // After stop there is no current track, so the screen only shows a toast.
        host.select(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The resource name is the screen name, an underscore and the suffix, looked up as an array in
     * the app's package.
     */
    private String[] array(String suffix) {
        return host.app.getResources().getStringArray(
                host.app.getResources().getIdentifier(name + "_" + suffix, "array", host.app.getPackageName()));
    }

    private SharedPreferences prefs() {
        // One preferences file under a fixed name, shared by every screen, where the repeat and
        // shuffle modes are saved.
        return host.app.getSharedPreferences("com.eldevan.semongko.AudioActivity", Context.MODE_PRIVATE);
    }

    private static String dialogText(int id) {
        // Reads from the most recently shown dialog, so each call reflects the dialog the last
        // pick opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = dialog.findViewById(id);
        // A hidden view counts as empty text.
        return view.getVisibility() == android.view.View.VISIBLE ? view.getText().toString() : "";
    }
}
