/*
 * Saves an in-memory audio cache to its file on the IntentService worker thread and reports the
 * outcome with local broadcasts. onStartCommand runs on the main thread. It counts each start in
 * queued and, on Android O and later, puts the service in the foreground with a low-importance
 * notification. For the CANCEL action it signals the running save's token and stops the service.
 * onHandleIntent looks up the cache by filename in AudioCacheService, saves it under a fresh
 * CancelToken kept in cacheTask, then broadcasts SAVED, CANCELLED or ERROR. Both methods update
 * queued under the service's lock, so the notification is removed only after the last queued
 * intent is handled.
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

import java.io.IOException;

/**
 * Background service that calls the save method on audio caches, off the UI thread.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Same channel id and notification id as AudioCacheUpdater, so both services post to one
     * channel under one notification id.
     */
    private static String notificationChannelId="audio_cache";
    private static int notificationId= R.id.audio_cache_save_notification;
    /**
     * True between startForeground and stopForeground; onDestroy and the queue check below read
     * it.
     */
    private boolean isForeground;
    private LocalBroadcastManager broadcaster;
    /**
     * Token of the current save, written on the worker thread and read by onStartCommand on the
     * main thread to cancel it.
     */
    private Cancelable cacheTask;
    /**
     * Intents started and not yet handled; the foreground is left only when none is left.
     */
    private int queued;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Results go out only inside the app process, so receivers must register with
        // LocalBroadcastManager to get SAVED, CANCELLED or ERROR.
        broadcaster=LocalBroadcastManager.getInstance(this);

        // Setup notification channel
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26, and the foreground notification below needs
        // this channel on those versions.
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
        // Signals any save still running on the worker thread, which holds its own reference to
        // the same token.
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
        // The filename is both the lookup key for AudioCacheService.getCache and the file the
        // cache is written to.
        String filename=intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

        AudioCacheMap cache=AudioCacheService.getCache(filename);
        handling: {
            // A missing cache or an empty filename skips the save and falls through to the ERROR
            // broadcast.
            if (cache!=null && filename!=null && filename.length()>0) {
                // onDestroy may clear the field while the save runs, so the token is kept here.
                Cancelable task=new CancelToken();
                cacheTask=task;
                try {
                    cache.save(this, filename, task);
                    Intent bcast;
                    // Cancellation is read from the token after save returns rather than from an
                    // exception, so a cancelled save is reported as CANCELLED instead of SAVED.
                    if (task.isCancelled()) {
                        bcast = new Intent();
                        bcast.setAction("com.eldevan.semongko.AudioCacheSaver.broadcast.CANCELLED");
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null)
                            bcast.putExtras(intent.getExtras());
                        broadcaster.sendBroadcast(bcast);
                    } else {
                        bcast = new Intent();
                        bcast.setAction("com.eldevan.semongko.AudioCacheSaver.broadcast.SAVED");
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null)
                            bcast.putExtras(intent.getExtras());
                        broadcaster.sendBroadcast(bcast);
                    }
                    // Skips the ERROR broadcast; an IOException from save instead leaves the try
                    // and reaches it.
                    break handling;
                } catch(IOException ex) {
                    ex.printStackTrace();
                }
            }

            Intent bcast = new Intent();
            bcast.setAction("com.eldevan.semongko.AudioCacheSaver.broadcast.ERROR");
            bcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                bcast.putExtras(intent.getExtras());
            broadcaster.sendBroadcast(bcast);
        }

        // Leaves the foreground once no later intent waits in the queue.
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
            // Cancel is handled here on the main thread because a running save keeps the worker
            // thread busy; the token asks the save to stop and stopSelf ends the service.
            if (action!=null && action.equals("com.eldevan.semongko.AudioCacheSaver.action.CANCEL")) {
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
