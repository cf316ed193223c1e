/*
 * Runs AudioCacheService and the services it starts end to end. A JDK HttpServer on a free local
 * port serves a short song, an HTML page, a large body held back by a latch, and 404 for anything
 * else. One local receiver keeps every broadcast that tests check; got and count read that list.
 * run hands the next recorded start intent to its service and runs it on the test thread, and
 * await polls a condition while idling the main looper. Tests that need real concurrency build
 * services themselves and block them with latches, held monitors or a named pipe.
 */
package com.eldevan.semongko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

/**
 * The cache services against a local HTTP server. Robolectric's startService only records the
 * intent, so each test hands the recorded intents to their services as the device would.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheServicesTest {
    /**
     * Body of song.mp3; because it is ASCII, its length is also its byte count for Content-Length.
     */
    private static final String SONG = "ID3 a short song";
    /**
     * 4 MiB, so the slow download is still open when the test cancels it.
     */
    private static final int BIG = 4 * 1024 * 1024;
    private static final String SAVER = "com.eldevan.semongko.AudioCacheSaver.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * Counts every request, so a test can show that a second download fetched nothing.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Counted down once slow.mp3's headers are sent, so the test knows the transfer has begun.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds back the slow body; tearDown counts it down as well, so a blocked server thread always
     * ends.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Keeps matching broadcasts in arrival order; they arrive only when the main looper is idled.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which base reads back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool lets the blocked slow.mp3 handler and later requests run at the same time.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.endsWith("song.mp3")) {
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    exchange.sendResponseHeaders(200, SONG.length());
                    out.write(SONG.getBytes(StandardCharsets.UTF_8));
                } else if (path.endsWith("page.mp3")) {
                    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                    // An HTML body under an .mp3 name, which a download must turn into an error.
                    exchange.sendResponseHeaders(200, 6);
                    out.write("<html>".getBytes(StandardCharsets.UTF_8));
                } else if (path.endsWith("slow.mp3")) {
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    exchange.sendResponseHeaders(200, BIG);
                    requested.countDown();
                    // The body is written only after release, so the client waits mid-download
                    // until then.
                    release.await();
                    out.write(new byte[BIG]);
                } else {
                    // Length -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                }
            } catch (Exception ex) {
                // the client hung up on a cancelled download
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        // Every action a test checks is added. Listing CATEGORY_DEFAULT as well lets broadcasts
        // that carry that category match.
        for (String action : new String[] {AudioCacheService.ACTION_DOWNLOADED, AudioCacheService.ACTION_ALREADY_IN_CACHE,
                AudioCacheService.ACTION_DELETED, AudioCacheService.ACTION_SAVED, AudioCacheService.ACTION_LOADED,
                "com.eldevan.semongko.FileDownloader.broadcast.ERROR", "com.eldevan.semongko.FileDownloader.broadcast.CANCELLED",
                SAVER + "SAVED", SAVER + "CANCELLED", "com.eldevan.semongko.AudioCacheUpdater.broadcast.CANCELLED"}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Frees a server thread still waiting to send the slow body before services and the server
        // stop.
        release.countDown();
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Stops at once without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void downloadIntentFetchesTheFileIntoTheCacheAndStartsAutoplay() throws Exception {
        AudioCacheService cache = service();
        String uri = base + "song.mp3";
        Intent download = new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true).putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                        PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
        // Called directly, as the device would call it; the item is only queued until
        // FileDownloader runs.
        cache.onStartCommand(download, 0, 1);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(uri).state);
        run(FileDownloader.class);

        CacheItem item = cache.getCacheItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.saved);
        // The file is stored directly in the service's cache directory.
        assertEquals(cache.getCacheDirectory(), new File(item.path).getParent());
        assertEquals(SONG, new String(Files.readAllBytes(new File(item.path).toPath()), StandardCharsets.UTF_8));
        Intent downloaded = got(AudioCacheService.ACTION_DOWNLOADED);
        assertEquals(uri, downloaded.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(item.path, downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // The autoplay PendingIntent was sent, and its broadcast is the first one the application
        // recorded.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void htmlAnswerAndMissingFileEndInErrorWithAMessage() {
        AudioCacheService cache = service();
        // Both an HTML answer and a 404 must end in ERROR with a message and leave no file behind.
        for (String uri : new String[] {base + "page.mp3", base + "gone/song.wav"}) {
            // Cleared on each pass so that got sees only this URI's error.
            received.clear();
            cache.downloadDefault(uri);
            run(FileDownloader.class);
            assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
            String message = got("com.eldevan.semongko.FileDownloader.broadcast.ERROR")
                    .getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
            assertTrue(message, message.startsWith("Download failed"));
            assertFalse(new File(cache.getCachedPath(uri)).exists());
        }
    }

    @Test
    public void secondDownloadOfACachedFileAnswersAlreadyInCacheWithoutFetching() {
        AudioCacheService cache = service();
        String uri = downloaded(cache);
        cache.downloadDefault(uri);
        // Delivers the service's reply broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        // The single hit is the first download; the second request fetched nothing and started no
        // service.
        assertEquals(1, hits.get());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertEquals(cache.getCachedPath(uri),
                got(AudioCacheService.ACTION_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    @Test
    public void cancelDownloadStopsARunningDownloadAndRemovesThePartialFile() throws Exception {
        AudioCacheService cache = service();
        String uri = base + "slow.mp3";
        cache.downloadDefault(uri);
        // the download runs on the service's own worker thread, and the cancel comes on the main thread
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class).create();
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Waits until the server has sent headers and the cache reports DOWNLOADING.
        await(() -> requested.getCount() == 0);
        await(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADING);

        cache.cancelDownload(uri);
        // cancelDownload records another start intent, which goes to the same running downloader.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        downloader.destroy();
        release.countDown();
        // Destroying the downloader and releasing the body let the worker finish; the test then
        // waits for two CANCELLED broadcasts before checking state.
        await(() -> count("com.eldevan.semongko.FileDownloader.broadcast.CANCELLED") == 2);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(uri).state);
        assertFalse(new File(cache.getCachedPath(uri)).exists());
        assertNull(got(AudioCacheService.ACTION_DOWNLOADED));
    }

    @Test
    public void deleteCacheRemovesTheFileAndBroadcastsDeleted() {
        AudioCacheService cache = service();
        String uri = downloaded(cache);
        String path = cache.getCachedPath(uri);
        assertTrue(cache.deleteCache(uri));
        // The DELETED broadcast is polled for rather than expected at once.
        await(() -> got(AudioCacheService.ACTION_DELETED) != null);
        assertFalse(new File(path).exists());
        assertFalse(cache.isCachedFile(uri));
        assertEquals(path, got(AudioCacheService.ACTION_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    @Test
    public void savedCacheIsLoadedBackWithTheSameEntries() {
        AudioCacheService saving = service();
        saving.setState("a", CacheItem.CacheState.DOWNLOADED);
        saving.setItemSaved("a", true);
        // 42 is a progress value stored with the PAUSED entry; after loading, only the state is
        // checked.
        saving.setProgress("b", 42, CacheItem.CacheState.PAUSED);
        // Records a start for AudioCacheSaver, which run then executes.
        saving.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "saved.dat"), 0, 1);
        run(AudioCacheSaver.class);
        assertNotNull(got(AudioCacheService.ACTION_SAVED));

        // a new process has no cache in memory
        AudioCacheService.registerCache("saved.dat", null);
        AudioCacheService loading = service();
        loading.switchFile("saved.dat");
        run(AudioCacheLoader.class);
        assertNotNull(got(AudioCacheService.ACTION_LOADED));
        assertEquals(CacheItem.CacheState.DOWNLOADED, loading.getCacheItem("a").state);
        assertTrue(loading.getCacheItem("a").saved);
        assertEquals(CacheItem.CacheState.PAUSED, loading.getCacheItem("b").state);
    }

    @Test
    public void requestLoadMergesAnotherCacheFileAndDeletesIt() throws Exception {
        AudioCacheMap other = new AudioCacheMap();
        other.setState("a", CacheItem.CacheState.DOWNLOADED);
        other.setState("b", CacheItem.CacheState.ERROR);
        // Written straight into the app's files, so the service meets a cache file it does not
        // hold in memory.
        other.save(app, "other.dat", new CancelToken());
        AudioCacheService cache = service();
        // A key both caches hold, to show which entry wins the merge.
        cache.setState("b", CacheItem.CacheState.QUEUED);

        cache.requestLoad("other.dat");
        run(AudioCacheLoader.class);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem("a").state);
        // b keeps the in-memory QUEUED over the file's ERROR, and a, known only to the file, is
        // added.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem("b").state);
        // The merged file is polled for, since its deletion may finish after run returns.
        await(() -> !app.getFileStreamPath("other.dat").exists());
    }

    @Test
    public void updaterRecordsADownloadInACacheFileThatIsNoLongerCurrent() throws Exception {
        AudioCacheService cache = service();
        cache.switchFile("first.dat");
        String uri = base + "song.mp3";
        cache.downloadDefault(uri);
        // Switching before the download runs leaves the finished download belonging to first.dat,
        // which is no longer current.
        cache.switchFile("second.dat");
        run(FileDownloader.class);
        // The current map for second.dat does not get the entry; the updater writes it into
        // first.dat.
        assertFalse(cache.containsItem(uri));
        run(AudioCacheUpdater.class);

        // Reads first.dat from disk to see what the updater stored.
        AudioCacheMap first = new AudioCacheMap();
        first.load(app, "first.dat", new CancelToken());
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getState(uri));
        assertTrue(first.isCachedFile(uri));
        assertTrue(new File(first.getCachedPath(uri)).exists());
        assertEquals(uri, got(AudioCacheService.ACTION_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    public void failedDownloadForACacheFileThatIsNoLongerCurrentEndsTheForeground() {
        AudioCacheService cache = service();
        cache.switchFile("first.dat");
        String uri = base + "page.mp3";
        cache.downloadDefault(uri);
        cache.switchFile("second.dat");
        run(FileDownloader.class);
        // The failed item belongs to a map that is no longer current, yet it still leaves pending
        // and the foreground still ends.
        assertFalse(cache.isPending(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void saverKeepsTheForegroundForAQueuedSaveAndReportsACancelWhileSaving() {
        AudioCacheMap first = new AudioCacheMap();
        AudioCacheMap second = new AudioCacheMap();
        // Registered maps are the ones the saver locks, so holding their monitors blocks it.
        AudioCacheService.registerCache("first.dat", first);
        AudioCacheService.registerCache("second.dat", second);
        ServiceController<AudioCacheSaver> saver = Robolectric.buildService(AudioCacheSaver.class).create();
        // a save waits on its worker thread while the test holds the map
        synchronized (second) {
            synchronized (first) {
                saver.get().onStartCommand(new Intent().putExtra(AudioCacheService.EXTRA_FILENAME, "first.dat"), 0, 1);
                // The second start is sent only after the worker blocks on first, which fixes the
                // order of the two saves.
                awaitBlockedOn(first);
                saver.get().onStartCommand(new Intent().putExtra(AudioCacheService.EXTRA_FILENAME, "second.dat"), 0, 2);
            }
            // Releasing first lets that save finish and the queued save block on second.
            awaitBlockedOn(second);
            await(() -> got(SAVER + "SAVED") != null);
            // With the second save still blocked, the saver stays in the foreground.
            assertFalse(shadowOf(saver.get()).isForegroundStopped());
            // The cancel arrives while second.dat is being saved, so the CANCELLED broadcast must
            // name that file.
            saver.get().onStartCommand(new Intent("com.eldevan.semongko.AudioCacheSaver.action.CANCEL"), 0, 3);
            saver.destroy();
        }
        await(() -> got(SAVER + "CANCELLED") != null);
        assertEquals("second.dat", got(SAVER + "CANCELLED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
    }

    @Test
    public void updaterCancelledWhileLoadingWritesNothingBack() throws Exception {
        String cancelled = "com.eldevan.semongko.AudioCacheUpdater.broadcast.CANCELLED";
        // A named pipe blocks the updater's load until the test opens the writing end.
        File pipe = app.getFileStreamPath("pipe.dat");
        pipe.getParentFile().mkdirs();
        // Needs a host mkfifo command that exits with 0.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        ServiceController<AudioCacheUpdater> updater = Robolectric.buildService(AudioCacheUpdater.class).create();
        // Asks the updater to mark key a as downloaded at /a.mp3 in pipe.dat, which first means
        // loading that file.
        updater.get().onStartCommand(new Intent("com.eldevan.semongko.AudioCacheUpdater.action.SET_DOWNLOADED")
                .putExtra("com.eldevan.semongko.extra.AUDIO_CACHE_FILENAME", "pipe.dat").putExtra(AudioCacheService.EXTRA_KEY, "a")
                .putExtra("com.eldevan.semongko.extra.PATH", "/a.mp3"), 0, 1);
        // the pipe opens once the load reads it, and the load ends when the pipe closes after the cancel
        try (OutputStream out = new FileOutputStream(pipe)) {
            // Cancel and destroy come while the load still reads; closing the writer at the end of
            // the try ends the load with what it has.
            updater.get().onStartCommand(new Intent("com.eldevan.semongko.AudioCacheUpdater.action.CANCEL"), 0, 2);
            updater.destroy();
        }
        try {
            // The finally runs even if await fails, so a stuck worker is freed before the test
            // ends.
            await(() -> got(cancelled) != null);
        } finally {
            if (got(cancelled) == null) {
                // frees the worker from writing the partial cache back into the pipe
                new FileInputStream(pipe).close();
            }
        }
    }

    /**
     * Each controller is kept so that tearDown destroys its service.
     */
    private AudioCacheService service() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller.get();
    }

    /** Downloads song.mp3 into the cache, as a screen asks for it. */
    private String downloaded(AudioCacheService cache) {
        String uri = base + "song.mp3";
        cache.downloadDefault(uri);
        run(FileDownloader.class);
        assertTrue(cache.isCachedFile(uri));
        return uri;
    }

    /** Hands the next intent recorded for the service class to that service, dropping those before it. */
    private void run(Class<? extends IntentService> type) {
        // Intents for other services that come before the wanted one are dropped; if none matches,
        // the loop ends in a NullPointerException.
        Intent intent = shadowOf(app).getNextStartedService();
        while (!intent.getComponent().getClassName().equals(type.getName())) {
            intent = shadowOf(app).getNextStartedService();
        }
        // Handles the intent on the test thread, then destroys the service.
        Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
        // Delivers the broadcasts the service posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The last matching broadcast, or null when none arrived.
     */
    private Intent got(String action) {
        Intent last = null;
        for (Intent intent : received) {
            last = action.equals(intent.getAction()) ? intent : last;
        }
        return last;
    }

    private int count(String action) {
        int count = 0;
        for (Intent intent : received) {
            count += action.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    /** Waits until a thread waits to take the lock. */
    private static void awaitBlockedOn(Object lock) {
        await(() -> {
            // Looks through all threads, with monitor details, for one BLOCKED on this lock,
            // matched by its identity hash code.
            for (ThreadInfo thread : ManagementFactory.getThreadMXBean().dumpAllThreads(true, false)) {
                if (thread.getThreadState() == Thread.State.BLOCKED
                        && thread.getLockInfo().getIdentityHashCode() == System.identityHashCode(lock)) {
                    return true;
                }
            }
            return false;
        });
    }

    private static void await(BooleanSupplier done) {
        // Up to 1000 polls 10 ms apart, about ten seconds, idling the main looper each time so
        // broadcasts can arrive.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
        // Fails the test if the condition never became true.
        assertTrue(done.getAsBoolean());
    }
}
