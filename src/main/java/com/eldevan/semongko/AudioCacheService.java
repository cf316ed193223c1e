/*
 * Keeps the audio cache map of the current cache file in memory and coordinates the background
 * services that download, load, save and update cache entries. Callers reach it by binding (the
 * CacheClient methods) or by start commands; work goes out as service intents, and results come
 * back as local broadcasts that four inner receivers turn into map state changes and rebroadcasts
 * under the AudioCache actions. currentFile and cache name and hold the active map, savingFile and
 * loadingFile block duplicate saves and loads, and pendingDownloads with activeDownloads keeps the
 * foreground notification up until the last tracked download ends. lastChangeTime and lastSaveTime
 * decide whether a save is needed, and a static map keyed by file name lets maps be found by name.
 */
package com.eldevan.semongko;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheClient
{
    /**
     * Fixed at 1024 and passed as the first AudioCacheMap constructor argument wherever this
     * service builds a new map: in switchToFile, onCreate and the cache field initializer.
     */
    static int getCacheCapacity ()
    {
        return 1024;
    }

    /**
     * Every call counts one more active download and reuses the same notification id, so repeated
     * calls update a single notification. The receivers lower the count as downloads end, and
     * stopForeground runs only when it reaches zero.
     */
    private void startForegroundNotification (Notification notification)
    {
        activeDownloads++;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Static and shared by every instance, so registrations outlive onDestroy. A null or empty
     * name is ignored, and a null map removes the name instead of being stored, because
     * ConcurrentHashMap rejects null values. The map is created on first registration.
     */
    public static void registerCache (final String filename, final AudioCacheMap cache)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            if (caches == null)
                caches = new ConcurrentHashMap<>();
            if (caches != null)
            {
                if (cache != null)
                    caches.put(filename, cache);
                else
                    caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything was ever registered, or when the name
     * has no map.
     */
    public static AudioCacheMap getCache (final String filename)
    {
        return ((filename != null) && (filename.length() > 0) && (caches != null)) ? caches.get(filename) : null;
    }

    /**
     * Writes a "notfound_" flag for the file into the private "AudioCacheService" preferences.
     * requestLoad reads that flag and then skips the file. The write uses apply, so it is
     * committed in the background. Null or empty names are ignored.
     */
    private static void markNotFound (final Context context, final String filename)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a file that is already being saved. The map
     * is registered under the name first, so it can be found with getCache under the name sent in
     * EXTRA_FILENAME.
     */
    private void startSaver (final String filename, final AudioCacheMap cache)
    {
        if ((filename != null) && (filename.length() > 0) && (cache != null) && (!filename.equals(savingFile)))
        {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra(EXTRA_FILENAME, filename);
            // The saver hands this back with SAVED, so only changes made before it count as saved.
            intent.putExtra("com.eldevan.semongko.extra.TIMESTAMP", System.currentTimeMillis());
            // Only one saving file is tracked. Starting a save for another name replaces it, and
            // the saver receiver then ignores results whose filename no longer matches.
            savingFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Reuses a map already registered under the name, attaching this service's listeners and, when
     * merge is set, moving the current entries into it. Otherwise a new empty map replaces the
     * current one, is registered, and a load is requested, whose LOADED broadcast finishes the
     * switch. currentFile changes at once in both branches, so the receivers' isCurrentFile checks
     * refer to the new name right away.
     */
    private void switchToFile (final String filename, final boolean merge)
    {
        AudioCacheMap newcache = getCache(filename);
        if (newcache != null)
        {
            newcache.entryDeleteListener = deleteListener;
            newcache.statusListener = statusListener;
            // The identity check stops a map from being moved into itself when the name already
            // maps to the current cache.
            if (merge && (cache != null) && (newcache != cache))
                newcache.moveFrom(cache);
            cache = newcache;
        }
        else
        {
            // In this branch the merge flag has no effect: the previous map is dropped rather than
            // moved into the new one.
            cache = new AudioCacheMap(getCacheCapacity(), deleteListener);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            loadFile(filename);
        }
        currentFile = filename;
    }

    /**
     * Saves only if something changed after the last completed save. When SAVED arrives,
     * lastSaveTime is set to the time that save started, so changes made while a save is running
     * still count as unsaved.
     */
    private void saveCurrentCache ()
    {
        if (hasUnsavedChanges())
            startSaver(currentFile, cache);
    }

    /**
     * Saves unconditionally, unlike saveCurrentCache, and always writes the in-memory map under
     * the given name, even if that name is not currentFile.
     */
    private void saveCache (final String filename)
    {
        startSaver(filename, cache);
    }

    /**
     * Tells local listeners a download request was answered from disk, with the source URI and the
     * existing file path.
     */
    private void broadcastAlreadyInCache(final String from, final String to)
    {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI,from);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH,to);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * Both times come from System.currentTimeMillis(). Changes made in the same millisecond as a
     * save's start are not seen as unsaved.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and shared by download start and PROGRESS updates. The title stays fixed while
     * the content text and progress are rewritten for each use. The channel it names is created in
     * onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder ()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created lazily, and the receivers set it back to null once it is empty, so
     * isPending must accept a null set. Adding the same URI twice keeps one entry.
     */
    private void addPendingDownload (final String from)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(from);
    }

    /**
     * Skips empty names and a file whose load is already running. loadingFile is cleared by the
     * loader receiver. Clearing nextFile when it names this file keeps the saver receiver from
     * loading it a second time.
     */
    final void loadFile (final String filename)
    {
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFile)))
        {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFile = filename;
            this.startService(intent);
            if (filename.equals(nextFile))
                nextFile = "";
        }
    }

    // CacheClient methods
    public final void setProgress (final String key, final int progress)
    {
        if (cache != null)
            cache.setProgress(key, progress);
    }

    public final void setProgress (final String key, final int progress, final CacheItem.CacheState cacheState)
    {
        if (cache != null)
            cache.setProgress(key, progress, cacheState);
    }

    public final void setState (final String key, final CacheItem.CacheState cacheState)
    {
        if (cache != null)
            cache.setState(key, cacheState);
    }

    /**
     * Sends the DOWNLOADED broadcast with the source URI and the local path; both the downloader
     * and updater receivers use it.
     */
    final void broadcastDownloaded (final String from, final String to)
    {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI,from);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH,to);
        broadcaster.sendBroadcast(intent);
    }

    public final void setItemSaved (final String key, final boolean saved)
    {
        if (cache != null)
            cache.setItemSaved(key, saved);
    }

    /**
     * Returns true when the URI is already pending, already cached on disk, or queued now. It
     * returns false when there is no cache, the URI is empty, or caching is disabled. The
     * foreground notification is started only for a download that is queued, whose completion
     * lowers activeDownloads again.
     */
    public final boolean download (final String fromUri, final boolean overwrite, final boolean autoPlay, final PendingIntent autoPlayIntent)
    {
        // An already pending URI returns early, before startForegroundNotification, so
        // activeDownloads is not raised twice for one download.
        if (isPending(fromUri))
            return true;
        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0))
        {
            if (! overwrite)
            {
                // A cached entry counts only if its file still exists on disk. Otherwise the code
                // goes on to download it again.
                if (cache.isCachedFile(fromUri))
                {
                    String filePath = cache.getCachedPath(fromUri);
                    if (new File(filePath).exists())
                    {
                        cache.setState(fromUri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(fromUri,filePath);
                        return true;
                    }
                }
            }
            // With caching disabled nothing is queued, and the method falls through to return
            // false.
            if (CacheSettings.isCacheEnabled())
            {
                NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
                notificationBuilder.setContentText("");
                // The foreground notification starts before the request is queued, and this raises
                // activeDownloads by one for the download.
                startForegroundNotification(notificationBuilder.build());
                cache.setState(fromUri, CacheItem.CacheState.QUEUED);
                File cacheDir = new File(cache.getCacheDirectory());
                // Creates the cache directory if it is missing. The boolean result is not checked,
                // so an existing directory is fine.
                cacheDir.mkdirs();
                // The download path is set before getCachedPath is read for EXTRA_TO_PATH a few
                // lines below.
                cache.setDownloadPath(fromUri, cache.createDownloadPath(fromUri));
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, cache.getCachedPath(fromUri));
                intent.putExtra("com.eldevan.semongko.extra.ACCEPT_HEADER","audio/*");
                // these will be passed through
                intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY,autoPlay);
                // The cache file name travels with the download, so the downloader receiver can
                // tell whether the result belongs to the current file or must be sent to
                // AudioCacheUpdater for another file.
                intent.putExtra("com.eldevan.semongko.extra.AUDIO_CACHE_FILENAME",currentFile);
                intent.putExtra("com.eldevan.semongko.extra.TIMESTAMP",System.currentTimeMillis());
                if (autoPlayIntent != null)
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT,autoPlayIntent);
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.eldevan.semongko.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                this.startService(intent);
                // Recorded as pending after the service starts. A later DOWNLOADING broadcast adds
                // the same URI again, which has no effect on the set.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Downloads without overwrite or autoplay and returns the same result as download.
     */
    public final boolean downloadDefault (final String fromUri)
    {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns an empty string rather than null when there is no map.
     */
    public final String getCacheDirectory ()
    {
        if (cache != null)
            return cache.getCacheDirectory();
        return "";
    }

    // states
    LocalBroadcastManager broadcaster;
    /**
     * URIs of downloads still in progress. The field is null rather than empty when none remain.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the file being saved, or "" when no save runs. It holds back a duplicate save and
     * filters the saver's results.
     */
    private String savingFile;
    /**
     * Name of the file being loaded by loadFile, or "" when none. Merge loads from requestLoad do
     * not set it.
     */
    private String loadingFile;
    // register these for status updates from downloader, updater, saver, loader
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of startForegroundNotification calls not yet matched by a finished download. It is
     * clamped at zero when lowered.
     */
    private int activeDownloads;
    /**
     * Both times are System.currentTimeMillis values. lastChangeTime is set by every status change
     * and by loads. lastSaveTime is the start time of the last save whose SAVED arrived.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private String currentFile = "";
    /**
     * Loaded by the saver receiver once a save ends, when non-empty, and then reset to "".
     */
    private String nextFile = "";
    /**
     * Static, so registered maps survive a destroyed service instance.
     */
    private static Map<String,AudioCacheMap> caches;

    /**
     * Sends the DELETED broadcast with the item key and the path of the file that was removed.
     */
    final void broadcastDeleted (final String key, final String path)
    {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Generic error broadcast with an empty EXTRA_FILE and no message.
     */
    final void broadcastError()
    {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * filename must not be null, because its length is read directly. Files flagged by
     * markNotFound and the current file are skipped. The load asks for MERGE_AND_DELETE, and
     * loadingFile is not set, so the loader receiver handles its LOADED result in the merge branch
     * instead.
     */
    public final void requestLoad (final String filename)
    {
        if (filename.length() > 0)
        {
            boolean notFound = false;
            if (filename.length() > 0)
            {
                final SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null)
                    notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if ((!notFound) && (!filename.equals(currentFile)))
            {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra("com.eldevan.semongko.extra.MERGE_AND_DELETE", true);
                this.startService(intent);
            }
        }
    }

    /**
     * Error broadcast carrying a message and the file or key it concerns.
     */
    final void broadcastErrorMessage (final String filename, final String message)
    {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(AudioCacheService.EXTRA_FILE, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Traced cases: with no map, the target is simply switched to. The current name is ignored.
     * With a named current file, its map is registered and saved, whether or not it changed, and
     * then the switch happens without a merge. With no current name, entries gathered before any
     * file was chosen are merged into the target's registered map.
     */
    public final void switchFile (final String filename)
    {
        if (filename.length() > 0)
        {
            if (cache != null)
            {
                if (filename.equals(currentFile))
                    return;
                if ((currentFile != null) && (currentFile.length() > 0))
                {
                    registerCache(currentFile, cache);
                    saveCache(currentFile);
                }
                else
                {
                    switchToFile(filename, true);
                    return;
                }
            }
            switchToFile(filename, false);
        }
    }

    /**
     * Acts only on results for savingFile, so results from an earlier save that was replaced are
     * dropped. Each outcome clears savingFile and then starts a deferred load if nextFile is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.eldevan.semongko.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.equals(savingFile)))
                {
                    // Setting this clears hasUnsavedChanges, but only for changes made before the
                    // save started.
                    lastSaveTime = intent.getLongExtra("com.eldevan.semongko.extra.TIMESTAMP", 0);
                    // Rebroadcasts the save under this service's own SAVED action for local
                    // listeners.
                    final Intent result = new Intent();
                    result.setAction(AudioCacheService.ACTION_SAVED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(result);
                    savingFile = "";
                    if ((nextFile != null) && (nextFile.length() > 0))
                    {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
            else if ("com.eldevan.semongko.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.equals(savingFile)))
                {
                    AudioCacheService.this.broadcastCancelled(filename);
                    savingFile = "";
                    if ((nextFile != null) && (nextFile.length() > 0))
                    {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
            else if ("com.eldevan.semongko.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.equals(savingFile)))
                {
                    AudioCacheService.this.broadcastError();
                    savingFile = "";
                    if ((nextFile != null) && (nextFile.length() > 0))
                    {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loads started by loadFile and merge loads started by requestLoad. The
     * MERGE_AND_DELETE extra returned by the loader tells the two apart.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.eldevan.semongko.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.length() > 0))
                {
                    if (intent.getBooleanExtra("com.eldevan.semongko.extra.MERGE_AND_DELETE", false))
                    {
                        // Merge branch, for example with current "b" and requestLoad("a"): the map
                        // registered as "a" takes in b's entries, becomes the active map, and is
                        // re-registered as "b". The stored "a" file is deleted and flagged not
                        // found, and "a" leaves the static map.
                        final AudioCacheMap cache = ((filename != null) && (filename.length() > 0) && (!filename.equals(currentFile))) ? AudioCacheService.getCache(filename) : null;
                        if (cache != null)
                        {
                            cache.entryDeleteListener = deleteListener;
                            cache.statusListener = statusListener;
                            if ((cache != AudioCacheService.this.cache) && (AudioCacheService.this.cache != null))
                                cache.moveFrom(AudioCacheService.this.cache);
                            AudioCacheService.this.cache = cache;
                            // Re-registered under the current name, so a later save of currentFile
                            // writes the merged map.
                            registerCache(currentFile, AudioCacheService.this.cache);
                            final File file = AudioCacheService.this.getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            if (file.exists())
                                new FileDeleteTask(new FileDeleteTask.FileDeleteListener(){public final void onResult(final boolean deleted){}}).execute(path);
                            AudioCacheService.markNotFound(AudioCacheService.this, filename);
                            if ((filename != null) && (filename.length() > 0) && (caches != null))
                                caches.remove(filename);
                            // Marking a change makes hasUnsavedChanges true, so the next
                            // saveCurrentCache writes the merged contents.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFile))
                    {
                        // Adopts the map now registered under the current name with listeners
                        // attached. If that is a different object, entries added while loading are
                        // moved into it.
                        switchToFile(filename, true);
                        if (filename.equals(nextFile))
                            nextFile = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                    else if (filename.equals(loadingFile))
                        loadingFile = "";
                }
            }
            else if ("com.eldevan.semongko.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.equals(loadingFile)))
                {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.eldevan.semongko.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // For a merge load, a missing file is only flagged so requestLoad stops asking for
                // it. No error is broadcast.
                if (intent.getBooleanExtra("com.eldevan.semongko.extra.MERGE_AND_DELETE", false))
                {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if ((filename != null) && (filename.equals(loadingFile)))
                    {
                        AudioCacheService.this.broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.eldevan.semongko.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Merge-load errors are ignored and not flagged, so a later requestLoad may try
                // the same file again.
                if (!intent.getBooleanExtra("com.eldevan.semongko.extra.MERGE_AND_DELETE", false))
                {
                    if ((filename != null) && (filename.equals(loadingFile)))
                    {
                        AudioCacheService.this.broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Checks each downloader result against the cache file named in its extras. A result counts
     * for the current map when that name is currentFile or the URI is already an item of the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // The cache file name that download put into the request, passed back by the
            // downloader.
            final String filename = intent.getStringExtra("com.eldevan.semongko.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentFile = ((filename != null) && filename.equals(currentFile));
            if ("com.eldevan.semongko.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                // verify it
                final String from = intent.getStringExtra(EXTRA_FROM_URI);
                if ((from != null) && (from.length() > 0) && (isCurrentFile || AudioCacheService.this.cache.containsItem(from)))
                {
                    final String to = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setState(from, CacheItem.CacheState.DOWNLOADING);
                    // Adds the URI again in case it was not recorded by download, so the finish
                    // handling below sees it as pending.
                    addPendingDownload(from);
                    final Intent result = new Intent();
                    result.setAction(AudioCacheService.ACTION_DOWNLOADING);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra(AudioCacheService.EXTRA_FROM_URI,from);
                    result.putExtra(AudioCacheService.EXTRA_TO_PATH,to);
                    broadcaster.sendBroadcast(result);
                }
            }
            if ("com.eldevan.semongko.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                // verify it
                final String from = intent.getStringExtra(EXTRA_FROM_URI);
                if ((from != null) && (from.length() > 0))
                {
                    if (isCurrentFile || AudioCacheService.this.cache.containsItem(from))
                    {
                        final String to = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setItemSaved(from, true);
                        cache.setState(from, CacheItem.CacheState.DOWNLOADED);
                        // Autoplay fires only when both the flag and the PendingIntent came back
                        // with the download. An intent that was already cancelled is skipped
                        // without error.
                        if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false))
                        {
                            PendingIntent pendingIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null)
                            {
                                try
                                {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex)
                                {
                                }
                            }
                        }
                        // The foreground count is lowered for current-file results and for any URI
                        // still pending. When it reaches zero the map is saved if it changed and
                        // the notification is removed.
                        boolean wasPending = isCurrentFile;
                        if (isPending(from))
                            wasPending = true;
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        AudioCacheService.this.broadcastDownloaded(from, to);
                        if (wasPending)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                AudioCacheService.this.saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // For another cache file, the original extras go to AudioCacheUpdater along
                    // with the file, key and path, so that file's stored map records the download.
                    // When the URI is also in the current map, both blocks run.
                    if (! isCurrentFile)
                    {
                        final String to = intent.getStringExtra(EXTRA_TO_PATH);
                        if ((filename != null) && (filename.length() > 0) && (from != null) && (from.length() > 0) && (to != null) && (to.length() > 0))
                        {
                            final Intent serviceIntent = new Intent("com.eldevan.semongko.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                serviceIntent.putExtras(intent.getExtras());
                            serviceIntent.putExtra("com.eldevan.semongko.extra.AUDIO_CACHE_FILENAME", filename);
                            serviceIntent.putExtra(EXTRA_KEY, from);
                            serviceIntent.putExtra("com.eldevan.semongko.extra.PATH", to);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }
            else if ("com.eldevan.semongko.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String from = intent.getStringExtra(EXTRA_FROM_URI);
                // verify it
                if ((from != null) && (from.length() > 0) && (isCurrentFile || AudioCacheService.this.cache.containsItem(from)))
                {
                    // Missing byte counts read as 0. Both are cast to int for the notification
                    // progress bar.
                    long soFar = intent.getLongExtra("com.eldevan.semongko.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.eldevan.semongko.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    if (path == null)
                        path = "";
                    else
                    {
                        // Keeps only the last path segment, trying '/' before '\\'. For example,
                        // "/data/cache/abc.mp3" becomes "abc.mp3". A path without either separator
                        // is shown whole.
                        int pos = path.lastIndexOf("/");
                        if (pos < 0)
                            pos = path.lastIndexOf("\\");
                        if (pos >= 0)
                            path = path.substring(pos + 1);
                    }
                    NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
                    notificationBuilder.setContentText(path);
                    notificationBuilder.setProgress((int) total,(int) soFar, false);
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notificationBuilder.build());
                }
            }
            else if ("com.eldevan.semongko.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // verify it
                final String from = intent.getStringExtra(EXTRA_FROM_URI);
                if ((from != null) && (from.length() > 0))
                {
                    if (isCurrentFile || AudioCacheService.this.cache.containsItem(from))
                    {
                        cache.setState(from, CacheItem.CacheState.CANCELLED);
                    }
                    // A download started for a cache file that is no longer current still ends
                    // here, so its pending entry and foreground count are released as well.
                    boolean wasPending = isCurrentFile;
                    if (isPending(from))
                        wasPending = true;
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    if (wasPending)
                    {
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.eldevan.semongko.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String from = intent.getStringExtra(EXTRA_FROM_URI);
                // verify it
                if ((from != null) && (from.length() > 0))
                {
                    if (isCurrentFile || AudioCacheService.this.cache.containsItem(from))
                    {
                        cache.setState(from, CacheItem.CacheState.ERROR);
                        // A non-empty downloader message is passed on. Otherwise the generic error
                        // broadcast is sent.
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if ((message != null) && (message.length() > 0))
                        {
                            final Intent result = new Intent();
                            result.setAction(AudioCacheService.ACTION_ERROR);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            result.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
                            broadcaster.sendBroadcast(result);
                        }
                        else
                            AudioCacheService.this.broadcastError();
                    }
                    // A download started for a cache file that is no longer current still ends
                    // here, so its pending entry and foreground count are released as well.
                    boolean wasPending = isCurrentFile;
                    if (isPending(from))
                        wasPending = true;
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    if (wasPending)
                    {
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Finishes downloads that were handed to AudioCacheUpdater for another cache file. If such a
     * key was not in the current map, the downloader receiver left its pending entry and the
     * foreground count alone, so they are released here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.eldevan.semongko.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0))
                {
                    final String path = intent.getStringExtra("com.eldevan.semongko.extra.PATH");
                    // Autoplay is deferred until the other file's map records the download, using
                    // the pass-through extras that the downloader receiver copied.
                    if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false))
                    {
                        final PendingIntent pending = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                        if (pending != null)
                        {
                            try
                            {
                                pending.send();
                            }
                            catch (PendingIntent.CanceledException ex)
                            {
                            }
                        }
                    }
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // DOWNLOADED is broadcast whether or not the key was pending; only the
                        // foreground accounting depends on isPending.
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else
                        AudioCacheService.this.broadcastDownloaded(key, path);
                }
            }
            else if ("com.eldevan.semongko.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0))
                {
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.eldevan.semongko.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if ((key != null) && (key.length() > 0))
                {
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles both a null set and a null URI, returning false for either.
     */
    final boolean isPending (final String from)
    {
        return ((pendingDownloads != null) && (from != null) && (pendingDownloads.contains(from)));
    }

    /**
     * Start-command actions read by onStartCommand. EXTRA_ONLY_IF_CHANGED makes ACTION_SAVE_CACHE
     * depend on hasUnsavedChanges.
     */
    public static final String ACTION_SAVE_CACHE = "com.eldevan.semongko.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.eldevan.semongko.AudioCache.action.LOAD_CACHE";
    public static final String EXTRA_FILENAME = "com.eldevan.semongko.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.eldevan.semongko.extra.ONLY_IF_CHANGED";

    /**
     * Local broadcasts sent by this service. In STATUS_CHANGE, EXTRA_FILE carries the item key and
     * EXTRA_STATUS the state name.
     */
    public static final String ACTION_SAVED = "com.eldevan.semongko.AudioCache.broadcast.SAVED";
    public static final String ACTION_LOADED = "com.eldevan.semongko.AudioCache.broadcast.LOADED";
    public static final String ACTION_CANCELLED = "com.eldevan.semongko.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.eldevan.semongko.AudioCache.broadcast.ERROR";
    public static final String EXTRA_STATUS = "com.eldevan.semongko.extra.STATUS";
    public static final String EXTRA_FILE = "com.eldevan.semongko.extra.FILE";
    public static final String ACTION_STATUS_CHANGE = "com.eldevan.semongko.AudioCache.broadcast.STATUS_CHANGE";

    public static final String EXTRA_ERROR_MESSAGE = "com.eldevan.semongko.extra.ERROR_MESSAGE";

    /**
     * onStartCommand only starts the service for this action, and ACTION_SET_ITEM has no effect
     * there.
     */
    public static final String ACTION_START = "com.eldevan.semongko.AudioCache.action.START";

    public static final String ACTION_SET_ITEM = "com.eldevan.semongko.AudioCache.action.SET_ITEM";
    public static final String EXTRA_KEY = "com.eldevan.semongko.extra.KEY";
    /**
     * Channel id created in onCreate and named by the notification builder.
     */
    private static final String CHANNEL_ID = "audio_cache";

    /**
     * Optional second receiver of status changes, called after the local broadcast when non-null.
     */
    private CacheClient.StatusListener listener;

    /**
     * Attached to each map this service adopts. Every item state change marks the cache as
     * changed, so a later save is not skipped, and is rebroadcast as STATUS_CHANGE.
     */
    private CacheClient.StatusListener statusListener = new CacheClient.StatusListener()
            {
                @Override
                public void onStatusChanged(String key, CacheItem.CacheState state)
                {
                    AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                    final Intent intent = new Intent();
                    intent.setAction(AudioCacheService.ACTION_STATUS_CHANGE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(AudioCacheService.EXTRA_STATUS, state.name());
                    intent.putExtra(AudioCacheService.EXTRA_FILE, key);
                    broadcaster.sendBroadcast(intent);
                    if (listener != null)
                        listener.onStatusChanged(key, state);
                }
            };

    /**
     * Download actions and extras. EXTRA_FROM_URI also carries the key for ACTION_DELETE and the
     * cancel request.
     */
    public static final String ACTION_DOWNLOADED = "com.eldevan.semongko.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_DOWNLOADING = "com.eldevan.semongko.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOAD = "com.eldevan.semongko.AudioCache.action.DOWNLOAD";
    public static final String EXTRA_FROM_URI = "com.eldevan.semongko.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.eldevan.semongko.extra.TO_PATH";
    public static final String EXTRA_AUTOPLAY = "com.eldevan.semongko.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.eldevan.semongko.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_OVERWRITE = "com.eldevan.semongko.extra.OVERWRITE";

    public static final String ACTION_ALREADY_IN_CACHE = "com.eldevan.semongko.AudioCache.broadcast.ALREADY_IN_CACHE";

    public static final String ACTION_DELETED = "com.eldevan.semongko.AudioCache.broadcast.DELETED";
    public static final String ACTION_DELETE = "com.eldevan.semongko.AudioCache.action.DELETE";

    /**
     * Acts only on QUEUED or DOWNLOADING items and only asks FileDownloader to cancel. The pending
     * entry and foreground count are released when its CANCELLED broadcast arrives.
     */
    public final void cancelDownload (final String key)
    {
        if ((cache != null) && (key != null) && (key.length() > 0))
        {
            CacheItem.CacheState cacheState = cache.getState(key);
            if ((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING))
            {
                Intent intent = new Intent("com.eldevan.semongko.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
                intent.putExtra("com.eldevan.semongko.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.eldevan.semongko.extra.AUDIO_CACHE_FILENAME", currentFile);
                this.startService(intent);
            }
        }
    }

    /**
     * Returns true once a cached item is handled, even though the asynchronous delete may fail
     * later and report that through broadcastErrorMessage. Returns false with no map, an empty
     * key, caching disabled, or an item that is not cached.
     */
    public final boolean deleteCache (String key)
    {
        if ((cache != null) && (key != null) && (key.length() > 0) && (CacheSettings.isCacheEnabled()) && (cache.isCachedFile(key)))
        {
            final String path = cache.getCachedPath(key);
            if ((path != null) && (path.length() > 0))
            {
                if (new File(path).exists())
                {
                    // the file is deleted asynchronously; the result arrives in the listener
                    new FileDeleteTask(new FileDeleteTask.FileDeleteListener(){
                        @Override
                        public void onResult(boolean success)
                        {
                            if (success)
                            {
                                AudioCacheService.this.cache.setItemSaved(key,false);
                                AudioCacheService.this.cache.setState(key, CacheItem.CacheState.READY);
                                AudioCacheService.this.broadcastDeleted(key,path);
                            }
                            else
                                AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                }
                else
                {
                    // The file is already gone, so the item is reset at once without a DELETED
                    // broadcast.
                    cache.setItemSaved(key, false);
                    cache.setState(key, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map.
     */
    public final CacheItem getCacheItem (final String key)
    {
        if (cache != null)
            return cache.getCacheItem(key);
        return CacheItem.empty();
    }

    /**
     * The lookups below answer false or "" when there is no map.
     */
    public final boolean containsItem (final String key)
    {
        if (cache != null)
            return cache.containsItem(key);
        return false;
    }

    public final boolean isCachedFile (final String key)
    {
        if (cache != null)
            return cache.isCachedFile(key);
        return false;
    }

    public final String getCachedPath (final String key)
    {
        if (cache != null)
            return cache.getCachedPath(key);
        return "";
    }

    public final String getDownloadPath (final String key)
    {
        if (cache != null)
            return cache.getDownloadPath(key);
        return "";
    }

    /**
     * Sends the LOADED broadcast with the name of the file that finished loading or merging.
     */
    final void broadcastLoaded (final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Shared by the saver and loader receivers for cancelled saves and loads.
     */
    final void broadcastCancelled (final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returning true makes the system call onRebind rather than onBind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder built around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate ()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer already built a map. It is rebuilt only if it is null or the
        // shared EMPTY instance.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY))
            cache = new AudioCacheMap(getCacheCapacity(), deleteListener);
        cache.statusListener = statusListener;
        // Each receiver is registered once, and the filters match the exact actions that its
        // onReceive tests.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.eldevan.semongko.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.eldevan.semongko.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.eldevan.semongko.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.eldevan.semongko.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.eldevan.semongko.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcaster.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.eldevan.semongko.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.eldevan.semongko.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.eldevan.semongko.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcaster.registerReceiver(saverReceiver, filter);
                // Starts the save and load guards as "" so that comparisons and resets begin from
                // "no file".
                savingFile = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.eldevan.semongko.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.eldevan.semongko.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.eldevan.semongko.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.eldevan.semongko.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.eldevan.semongko.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.eldevan.semongko.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.eldevan.semongko.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy ()
    {
        // Receivers are unregistered before the final save, so that save's completion broadcast is
        // not received.
        if (downloaderReceiver != null)
        {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null)
        {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null)
        {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Writes the map only if it changed. Its registration in the static map, if any, survives,
        // while this instance detaches its listeners and drops the map.
        saveCurrentCache();
        if (cache != null)
        {
            cache.statusListener = null;
            cache.entryDeleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // The intent's action must be non-null, because equals is called on it directly.
        final String action = intent.getAction();
        if (action.equals(ACTION_START))
        {
            // starting the service is all this action does
        }
        else if (ACTION_SAVE_CACHE.equals(action))
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Falls back to currentFile when no name is given. If both are empty, startSaver
            // ignores the request.
            if (((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0))
                filename = currentFile;
            if (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false))
            {
                if (hasUnsavedChanges())
                    saveCache(filename);
            }
            else
                saveCache(filename);
        }
        else if (ACTION_LOAD_CACHE.equals(action))
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0))
                filename = currentFile;
            loadFile(filename);
        }
        else if (ACTION_DOWNLOAD.equals(action))
        {
            this.download(
                    intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE,false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        }
        else if (ACTION_DELETE.equals(action))
        {
            this.deleteCache(intent.getStringExtra(EXTRA_FROM_URI));
        }
        else if (ACTION_SET_ITEM.equals(action))
        {
            // not handled here
        }
        // The service is not recreated after the process is killed unless start requests are still
        // pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Turns the map's entry-deletion callbacks into a DELETED broadcast on success or an error
     * message naming the file otherwise.
     */
    private AudioCacheMap.EntryDeleteListener deleteListener =
            new AudioCacheMap.EntryDeleteListener()
            {
                public final void onEntryDeleted(final String key, final String filename, final boolean success)
                {
                    if (success)
                        AudioCacheService.this.broadcastDeleted(key, filename);
                    else
                        broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, filename));
                }
            };

    /**
     * Declared after deleteListener, because Java runs field initializers in textual order, so the
     * listener is already set when this map is built.
     */
    private AudioCacheMap cache = new AudioCacheMap(getCacheCapacity(), deleteListener);
}
