/*
 * Loads an audio cache from its file, marks one key as downloaded with its path, and writes the
 * cache back, all on the IntentService worker thread. It reports SAVED, CANCELLED or ERROR through
 * local broadcasts that carry the start intent's extras. onStartCommand on the main thread counts
 * starts in queued and goes foreground on Android O and later. For the CANCEL action it cancels
 * the current token and stops the service. onHandleIntent runs load, then save, for the
 * SET_DOWNLOADED action, each under its own CancelToken held in cacheTask, and leaves a labelled
 * block early on each outcome. The queued counter, updated under the service lock, decides when
 * the foreground notification is removed.
 */
package com.eldevan.semongko;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that marks an entry of an audio cache as downloaded and saves the cache,
 * off the UI thread.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Same channel id and notification id as AudioCacheSaver, so both services post to one channel
     * under one notification id.
     */
    private static String notificationChannelId="audio_cache";
    private static int notificationId= R.id.audio_cache_save_notification;
    private boolean isForeground;
    private LocalBroadcastManager broadcaster;
    /**
     * Token of the load or save in progress, so onStartCommand can cancel it from the main thread;
     * set to null once the load finishes or fails.
     */
    private Cancelable cacheTask;
    /**
     * Intents started and not yet handled; the foreground is left only when none is left.
     */
    private int queued;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * The start intent's extras are passed on so receivers can match the result to the file and
     * key they asked about.
     */
    private void broadcastCancelled(Intent intent) {
        Intent bcast = new Intent();
        bcast.setAction("com.eldevan.semongko.AudioCacheUpdater.broadcast.CANCELLED");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent!=null)
            bcast.putExtras(intent.getExtras());
        broadcaster.sendBroadcast(bcast);
    }

    private void broadcastError(Intent intent) {
        Intent bcast = new Intent();
        bcast.setAction("com.eldevan.semongko.AudioCacheUpdater.broadcast.ERROR");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent!=null)
            bcast.putExtras(intent.getExtras());
        broadcaster.sendBroadcast(bcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster=LocalBroadcastManager.getInstance(this);

        // Setup notification channel
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(notificationChannelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            notificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onDestroy() {
        if (cacheTask!=null) {
            cacheTask.cancel();
            cacheTask=null;
        }

        if (isForeground) {
            stopForeground(true);
            isForeground=false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The label lets each outcome break straight to the queue count below, so queued drops by
        // one for every handled intent, whichever path it took.
        handling:
        if (intent!=null) {
            final String action = intent.getAction();
            if ("com.eldevan.semongko.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                // Filename, key and path must all be non-empty; if any is missing, the nested
                // checks fall through to the ERROR broadcast at the end.
                String filename = intent.getStringExtra("com.eldevan.semongko.extra.AUDIO_CACHE_FILENAME");
                if (filename != null && filename.length()>0) {
                    String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                    if (key != null && key.length()>0) {
                        String path = intent.getStringExtra("com.eldevan.semongko.extra.PATH");
                        if (path != null && path.length()>0) {
                            // Builds its own map from the file instead of taking one from
                            // AudioCacheService, so the update is applied to the stored contents.
                            AudioCacheMap cache = new AudioCacheMap();
                            // onDestroy may clear the field while the load or save runs, so the
                            // token is kept here.
                            Cancelable task=new CancelToken();
                            cacheTask=task;
                            try {
                                // Load the "old" cache file
                                cache.load(this, filename, task);
                                // A cancelled load broadcasts CANCELLED and stops before anything
                                // is changed or written.
                                if (!task.isCancelled()) {
                                    // The cancel token is no longer needed
                                    cacheTask = null;
                                } else {
                                    broadcastCancelled(intent);
                                    cacheTask = null;
                                    break handling;
                                }
                            } catch (FileNotFoundException ex) {
                                // No existing cache file, continue with an empty cache
                            } catch (IOException ex) {
                                // Any other read failure broadcasts ERROR and leaves the file
                                // unwritten.
                                ex.printStackTrace();
                                broadcastError(intent);
                                cacheTask=null;
                                break handling;
                            }

                            // Records the download for this key as its path, a saved flag and the
                            // DOWNLOADED state. The map is the loaded one, or an empty one when no
                            // file existed.
                            cache.setDownloadPath(key, path);
                            cache.setItemSaved(key, true);
                            cache.setState(key, CacheItem.CacheState.DOWNLOADED);

                            if (filename != null && filename.length()>0) {
                                // Save the updated cache file
                                cacheTask = task = new CancelToken();
                                try {
                                    // Storing the new token in cacheTask first lets a CANCEL that
                                    // arrives during the save reach it.
                                    cache.save(this, filename, task);
                                    // A cancelled save reports CANCELLED, and the break skips both
                                    // the SAVED and the ERROR broadcasts.
                                    if (task.isCancelled()) {
                                        broadcastCancelled(intent);
                                        break handling;
                                    }
                                    cacheTask = null;

                                    Intent bcast = new Intent();
                                    bcast.setAction("com.eldevan.semongko.AudioCacheUpdater.broadcast.SAVED");
                                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null)
                                        bcast.putExtras(intent.getExtras());
                                    broadcaster.sendBroadcast(bcast);

                                    break handling;
                                } catch (IOException ex) {
                                    // An IOException from save leaves the nested blocks and ends
                                    // at the ERROR broadcast below.
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // Reached when an extra is missing or empty, or when save threw.
                broadcastError(intent);
            } else if ("com.eldevan.semongko.AudioCacheUpdater.action.CANCEL".equals(action)) {
            }
        }

        // Leaves the foreground once no later intent waits in the queue, including after early
        // exits through the break.
        synchronized (this) {
            // With two starts queued is 2: the first handled intent leaves 1 and keeps the
            // notification, and the second reaches 0 and removes it.
            if (--queued==0 && isForeground) {
                stopForeground(true);
                isForeground=false;
            }
        }
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        // Counted for every start, CANCEL included, before super queues the intent for the worker
        // thread.
        queued++;
        if (intent!=null) {
            // Run in the foreground on Android O and later
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), notificationChannelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                isForeground=true;
                startForeground(notificationId, notification);
            }

            String action=intent.getAction();
            // All cancel work happens here on the main thread, since a running load or save keeps
            // the worker thread busy; in onHandleIntent the CANCEL branch does nothing.
            if (action!=null && action.equals("com.eldevan.semongko.AudioCacheUpdater.action.CANCEL")) {
                if (cacheTask != null)
                    cacheTask.cancel();

                stopForeground(true);
                isForeground=false;
                stopSelf();
            }
        }
        return super.onStartCommand(intent,flags,startId);
    }
}
