package com.eldevan.semongko;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs one of the app's screens under Robolectric and does the device's part: it starts and binds
 * the app's services, carries out every intent the app sends to them, gives the shadow media player
 * a one-minute track for any source and the shadow metadata retriever the tags of the shipped
 * assets, and runs background tasks at once.
 */
final class ScreenHost<T extends AndromoActivity> {
    /**
     * Every source the shadow player opens lasts one minute (60000 ms) and prepares with no delay.
     */
    static final int TRACK_MILLIS = 60000;

    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<T> controller;
    final T screen;
    final AudioService audio;
    final AudioCacheService cache;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    // Robolectric lists the intents of bindService calls with the started ones; these only bind.
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * Counts up across all non-IntentService starts, so each start gets a new id, as on a device.
     */
    private int startId;
    private HttpServer server;

    /** Launches the screen and lets it settle: services bound, playlist loaded or built. */
    ScreenHost(Class<T> screenClass) {
        this(screenClass, true);
    }

    ScreenHost(Class<T> screenClass, boolean settle) {
        deviceMedia();
        // Background tasks run on the calling thread at once, so settle sees their results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Built before the screen, so bindService can hand out their binders during setup.
        audio = service(AudioService.class);
        cache = service(AudioCacheService.class);
        // START and the cache intent only bind, so deliver skips them. PLAY is bindable but not
        // listed, so a started PLAY still reaches onStartCommand.
        bindIntents.add(bindable(new Intent("com.eldevan.semongko.audio.action.START", null, app, AudioService.class), audio));
        bindable(new Intent("com.eldevan.semongko.audio.action.PLAY", null, app, AudioService.class), audio);
        bindIntents.add(bindable(new Intent(app, AudioCacheService.class), cache));
        controller = Robolectric.buildActivity(screenClass).setup();
        screen = controller.get();
        if (settle) {
            settle();
        }
    }

    /** Runs what is due on the main thread and carries out the started services' intents, until none is left. */
    ScreenHost<T> settle() {
        // Capped at 200 rounds, so an app that keeps starting services fails the test instead of
        // hanging it.
        for (int round = 0; round < 200; round++) {
            // Posted work may start services, so the looper is idled before the queue is read. The
            // loop ends only when both are empty.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return this;
            }
            deliver(intent);
        }
        throw new AssertionError("the app keeps starting services");
    }

    ScreenHost<T> click(int viewId) {
        screen.findViewById(viewId).performClick();
        return settle();
    }

    RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    /** The row as the list shows it now: the list is laid out again, as the next frame would. */
    View row(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = list();
        // Measured with its current size exactly, so the relayout binds holders for adapter
        // changes without resizing the list.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // No holder means the row is off the list's visible area or not bound yet.
        if (holder == null) {
            throw new AssertionError("row " + position + " is not shown");
        }
        return holder.itemView;
    }

    /** The text the row shows in the view; empty when the view is hidden. */
    String rowText(int position, int textId) {
        TextView view = row(position).findViewById(textId);
        return (view.getVisibility() == View.VISIBLE ? view.getText().toString() : "");
    }

    AudioItem item(int position) {
        return ((AudioListAdapter) list().getAdapter()).getItem(position);
    }

    /** The context menu a long press on the row opens. */
    ContextMenuBuilder contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    /** Picks the row's context menu item of the group; fails when the menu does not offer it. */
    ScreenHost<T> pick(int position, int group) {
        ContextMenuBuilder menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            // The first item of the group is picked.
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return this;
            }
        }
        throw new AssertionError("no item of group " + group + " in the menu of row " + position);
    }

    MenuItem menuItem(int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    ScreenHost<T> select(int menuItemId) {
        screen.onOptionsItemSelected(menuItem(menuItemId));
        return settle();
    }

    String text(int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    boolean shown(int viewId) {
        return screen.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    SeekBar seekBar() {
        return screen.findViewById(R.id.seekbar);
    }

    /** Serves the body at the path from this machine; the URL it gives is the path's address. */
    String serve(String path, String contentType, String body) throws IOException {
        if (server == null) {
            // Made on the first serve and shared by every path after it. close stops it.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        // ISO-8859-1 maps each char 0 to 255 to one byte, so a string can carry binary content
        // unchanged.
        byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Ends the screen and the services. Their receivers stay registered with the process-wide
     * LocalBroadcastManager otherwise, and would answer the broadcasts of later tests.
     */
    void close() {
        if (server != null) {
            server.stop(0);
        }
        // A test may already have finished the screen. Destroying it twice would throw.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // This covers the services built on delivery as well as the two bound ones.
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> serviceClass) {
        // One instance per class, so intents reach the same service the screen bound to.
        return (S) services.computeIfAbsent(serviceClass, c -> Robolectric.buildService((Class<S>) c).create()).get();
    }

    private Intent bindable(Intent intent, Service service) {
        // onBind runs once here, and every matching bindService gets that binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return intent;
    }

    /** An IntentService handles its intent on this thread, every other service in onStartCommand. */
    private void deliver(Intent intent) {
        for (Intent bindIntent : bindIntents) {
            // filterEquals compares action, data, type, component and categories, not extras.
            if (bindIntent.filterEquals(intent)) {
                return;
            }
        }
        ComponentName component = intent.getComponent();
        try {
            Service service = service(Class.forName(component.getClassName()).asSubclass(Service.class));
            if (service instanceof IntentService) {
                // Looked up on IntentService because the concrete class may not declare it itself.
                // The call still reaches the override.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Every audio file the screens ship in their asset folders carries the same tags. */
    private void deviceMedia() {
        // Every asset shares one file, so the offset tells them apart: an asset at offset 4096 is
        // "asset@4096".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        try {
            // Robolectric lists the assets by their whole paths.
            for (String path : app.getAssets().list("")) {
                // Only the .wav assets get tags. Other assets have no metadata.
                if (path.endsWith(".wav")) {
                    tag(app.getAssets().openFd(path));
                }
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void tag(AssetFileDescriptor asset) throws IOException {
        // Built with the same transform, so its key matches the source the app's retriever opens.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Semongko Sounds");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Signals");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        // The data source keeps only its key, so the descriptor can be closed once tagged.
        asset.close();
    }
}
