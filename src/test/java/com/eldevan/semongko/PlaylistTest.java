/*
 * Tests Playlist on its own and then the four screens' playlist managers. A playlist is built from
 * the test resource arrays and checked for its rows, its repeat and shuffle stepping, and a save
 * and load through PlaylistLoader. Each manager class is found by reflection from the screen name
 * plus _PlaylistManager and created by Robolectric. It is fed requests by calling its
 * onHandleIntent on the test thread; the broadcast names come back as a list, and its status is
 * read from its preferences. Feed fetches reach a loopback HttpServer, to which the default
 * ProxySelector sends every URL, and each request path is recorded.
 */
package com.eldevan.semongko;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Screen class names. The helpers join each one to the package and to _PlaylistManager to find
     * its manager class, and to the package and .PlaylistManager for its actions, broadcasts and
     * preferences file.
     */
    private static final String[] SCREENS = { "Audioplayer_1606535487_9cea56cfbf", "Audioplayer_1606535492_007c3a7383",
            "Audioplayer_1607995340_353471d887", "Audioplayer_1607995461_d73156bf53" };

    /**
     * Prefix of every extra key the managers read; a key is this plus its name, for example EXTRA
     * + "FILENAME".
     */
    private static final String EXTRA = "com.eldevan.semongko.PlaylistManager.extra.";

    /**
     * Paths the server answers with 200. Any other path gets a 404 with no body. The map is filled
     * once in the static block and only read afterwards.
     */
    private static final Map<String, String> PAGES = new HashMap<>();

    static {
        // Three items: two with an enclosure, one without. The expansion test expects only the two
        // enclosures, in feed order, and the CDATA title read as plain text.
        PAGES.put("/podcast.xml", "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>"
                + "<item><title>Episode 2</title><enclosure url=\"http://files.test/ep2.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>Show notes</title><description>No audio</description></item>"
                + "<item><title><![CDATA[Episode 1]]></title><enclosure url=\"http://files.test/ep1.mp3\"/></item>"
                + "</channel></rss>");
    }

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Paths in arrival order. The list is synchronized because the server's thread adds to it
     * while the test thread reads it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Runs inside the handler before the response is sent, so a test can act while the manager's
     * fetch is still waiting. It is volatile because the test thread writes it and the server
     * thread reads it.
     */
    private volatile Runnable onRequest = null;

    private HttpServer server;

    /**
     * The selector in place before the test, put back in stopTheWeb so the replacement does not
     * outlive the test in this JVM.
     */
    private ProxySelector systemProxy;

    /**
     * The web for the arrays' .test hosts: every request goes to this server as to a proxy.
     */
    @Before
    public void serveTheWeb() throws IOException {
        // Port 0 lets the system pick a free port, which server.getAddress() then reports; backlog
        // 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A proxied request carries the whole URL, and getPath() drops the host, so pages are
            // keyed by path alone: /podcast.xml on any host gets the same page.
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            if (onRequest != null) {
                onRequest.run();
            }
            byte[] body = (PAGES.containsKey(path) ? PAGES.get(path).getBytes(UTF_8) : new byte[0]);
            // A length of -1 tells HttpServer that no body follows; a known page sends its exact
            // byte count.
            exchange.sendResponseHeaders(PAGES.containsKey(path) ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        systemProxy = ProxySelector.getDefault();
        // Every URI, whatever its host, goes to the loopback server as an HTTP proxy, so the .test
        // hosts never need to resolve.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, server.getAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @After
    public void stopTheWeb() {
        // The selector is restored before the server stops, so nothing picked after this point
        // points at a closed port.
        ProxySelector.setDefault(systemProxy);
        server.stop(0);
    }

    /**
     * The key "tests/playlist_0" becomes the playlist id, and the part before the slash becomes
     * its folder, as buildsFromArrays checks.
     */
    private Playlist tracks() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.key = "tests/playlist_0";
        return builder.fromResources(context, R.array.test_track_files, R.array.test_track_titles,
                R.array.test_track_descriptions, R.array.test_track_types).build();
    }

    @Test
    public void buildsFromArrays() {
        Playlist playlist = tracks();
        assertEquals("tests/playlist_0", playlist.id);
        assertEquals("tests", playlist.folder);
        // Each row is uri, title and source, in array order. The asset keeps a bare file name,
        // while the remote file and the live stream keep their URLs.
        assertEquals(asList("track.mp3 Asset track ASSET", "http://files.test/song.mp3 Remote song REMOTE_FILE",
                "http://radio.test:8000/live Live radio LIVE_STREAM"), describe(playlist));
        assertTrue(playlist.getItem(0).isAsset() && !playlist.getItem(0).isUrlVisible());
        assertTrue(playlist.getItem(1).isDownloadable() && playlist.getItem(1).isUrlVisible());
        assertTrue(!playlist.getItem(2).isDownloadable() && playlist.getItem(2).isUrlVisible());
        assertFalse(Playlist.isExpandable(context, R.array.test_track_types, R.array.test_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.test_feed_types, R.array.test_feed_files));
    }

    @Test
    public void previousAndAdvanceFollowTheRepeatMode() {
        // With repeat off, advancing from the last index, 2, on track end returns false and stays
        // at 2, and previous at 0 stays at 0.
        Playlist playlist = tracks();
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        // ONE_TRACK holds index 1 when the track ends, but a MANUAL advance still moves on to 2.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS wraps 2 to 0, and previous wraps 0 back to 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledPlaylistPlaysEachTrackOnceFromTheCurrentOne() {
        Playlist playlist = tracks();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        // Index 1 counts as played because it is current when shuffling starts. The loop must then
        // visit the other two for a total of 3.
        Set<Integer> played = new HashSet<>(asList(1));
        while (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(3, played.size());
        // After shuffle(), getItem(0) still holds the first track of the arrays.
        assertEquals("Asset track", playlist.getItem(0).title);
    }

    @Test
    public void loaderSavesAndLoadsThePlaylistWithItsSaveTime() throws IOException {
        Playlist playlist = tracks();
        playlist.name = "Mix";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // Taken before saving, so the saved timestamp must fall between this and the time of the
        // check.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(context, "round.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "round.json");
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist loaded = loader.getPlaylist(context);
        // The loaded playlist must pass isEqualTo yet fail isIdenticalTo against the one saved.
        assertTrue(loaded.isEqualTo(playlist) && !loaded.isIdenticalTo(playlist));
        assertEquals("Mix", loaded.name);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("tests", loaded.folder);

        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // A loader already marked CANCELLED before load gives null, even though the file exists.
        cancelled.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        cancelled.load(context, "round.json");
        assertNull(cancelled.getPlaylist(context));
    }

    @Test
    public void managersLoadFreshStaleAndMissingPlaylists() throws Exception {
        new Playlist.PlaylistLoader(tracks()).save(context, "saved.json");
        Intent saved = new Intent().putExtra(EXTRA + "FILENAME", "saved.json");
        // Waiting 5 ms makes the saved file older than 1 ms, so the MAX_AGE_MILLISECS of 1 below
        // finds it stale.
        Thread.sleep(5);
        for (String screen : SCREENS) {
            IntentService manager = manager(screen);
            // One saved intent serves every screen, because handle copies it before setting the
            // action.
            assertEquals(asList("PLAYLIST_LOADED"), handle(manager, screen, "LOAD", saved));
            // FRESH is read from the manager's preferences after the load succeeds.
            assertEquals("FRESH", status(screen));
            assertEquals(asList("PLAYLIST_NOT_LOADED STALE"),
                    handle(manager, screen, "LOAD", new Intent(saved).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
            assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"),
                    handle(manager, screen, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", "missing.json")));
        }
    }

    @Test
    public void managersExpandFeedsThenSave() throws Exception {
        for (String screen : SCREENS) {
            // The id and description of the saved playlist come from this current playlist, not
            // from the arrays.
            setCurrentPlaylist(screen, "About the feeds");
            assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(manager(screen), screen, "EXPAND", expand()));
            assertEquals("SAVED", status(screen));
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(context, "expanded.json");
            Playlist saved = loader.getPlaylist(context);
            assertEquals("tests/playlist_1", saved.id);
            assertEquals("About the feeds", saved.description);
            // The two feed episodes replace the feed row in feed order, the item without an
            // enclosure is dropped, and the asset row of the feed arrays follows.
            assertEquals(asList("http://files.test/ep2.mp3 Episode 2 REMOTE_FILE",
                    "http://files.test/ep1.mp3 Episode 1 REMOTE_FILE",
                    "track.mp3 Asset track ASSET"), describe(saved));
        }
    }

    /**
     * The cancel comes in on the main thread while the worker fetches the first feed: no later row
     * is fetched, and a later request of the same service is cancelled too.
     */
    @Test
    public void cancelStopsTheExpansionBetweenRows() throws Exception {
        String screen = SCREENS[0];
        IntentService manager = manager(screen);
        Intent cancel = new Intent("com.eldevan.semongko." + screen + ".PlaylistManager.action.CANCEL");
        // The server thread sends the cancel through onStartCommand while the worker waits on the
        // /podcast.xml response.
        onRequest = () -> manager.onStartCommand(cancel, 0, 2);
        setCurrentPlaylist(screen, null);
        assertEquals(asList("ERROR CANCELLED_EXPANDING"), handle(manager, screen, "EXPAND", expand()));
        // Only the first feed was requested, so the expansion stopped before the next row.
        assertEquals(asList("/podcast.xml"), requests);
        assertEquals(asList("ERROR CANCELLED_LOADING"),
                handle(manager, screen, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", "expanded.json")));
    }

    /**
     * One string per item, with uri, title and source joined by spaces: the form every row
     * assertion compares against.
     */
    private static List<String> describe(Playlist playlist) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            rows.add(item.uri + " " + item.title + " " + item.source);
        }
        return rows;
    }

    /**
     * The feed arrays for files, titles and types, with the titles array also given as
     * descriptions. The result is saved to expanded.json once the expansion is done.
     */
    private static Intent expand() {
        return new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.test_feed_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.test_feed_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.test_feed_titles)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.test_feed_types)
                .putExtra(EXTRA + "FILENAME", "expanded.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * As a screen does before it asks for the expansion: an empty playlist with the key.
     */
    private void setCurrentPlaylist(String screen, String description) throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.key = "tests/playlist_1";
        // The builder gets only the key, so the playlist starts with no rows.
        Playlist playlist = builder.build();
        playlist.description = description;
        // The method is static on the screen's manager class, hence invoke with null;
        // setAccessible lets the call through whatever its access.
        Method set = Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager")
                .getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        set.setAccessible(true);
        set.invoke(null, playlist);
    }

    private IntentService manager(String screen) throws Exception {
        Class<? extends Service> type = Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager")
                .asSubclass(Service.class);
        // Robolectric only creates the service. No intent reaches onHandleIntent until handle
        // calls it.
        return (IntentService) Robolectric.buildService(type).create().get();
    }

    /**
     * Runs the request as the manager's worker thread does, and returns the broadcasts it sends.
     */
    private List<String> handle(IntentService manager, String screen, String action, Intent extras) throws Exception {
        String prefix = "com.eldevan.semongko." + screen + ".PlaylistManager.";
        // The Broadcasts object is made before the call, so it is in place while the manager
        // sends.
        Broadcasts broadcasts = new Broadcasts(prefix + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
        // getDeclaredMethod looks only in the manager's own class, so the class itself must
        // declare onHandleIntent.
        Method onHandleIntent = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        // new Intent(extras) copies the caller's intent before the action is set, so that intent
        // stays unchanged for reuse.
        onHandleIntent.invoke(manager, new Intent(extras).setAction(prefix + "action." + action));
        return broadcasts.take();
    }

    private String status(String screen) {
        // One preferences file per screen; null when the manager has never written STATUS.
        return context.getSharedPreferences("com.eldevan.semongko." + screen + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
    }
}
