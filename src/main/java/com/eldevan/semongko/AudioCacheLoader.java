package com.eldevan.semongko;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads an audio cache file into a new AudioCacheMap, off the UI thread,
 * and registers it with AudioCacheService under the file name. It answers with one local
 * broadcast, LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, which carries the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private static final String ACTION_CANCEL = "com.eldevan.semongko.AudioCacheLoader.action.CANCEL";
    private LocalBroadcastManager broadcaster;
    private Cancelable cacheTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    private void broadcast(String result, Intent intent) {
        // The action ends in the result, e.g. "...broadcast.LOADED", so a receiver filters on the
        // outcome it wants.
        Intent bcast = new Intent("com.eldevan.semongko.AudioCacheLoader.broadcast." + result);
        // Every category of an intent has to be in a filter, so receivers' filters must list the
        // default category.
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras, the file name among them, let the receiver tell which load
        // answered.
        bcast.putExtras(intent);
        broadcaster.sendBroadcast(bcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster=LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancelling the token lets a load still running on the worker thread stop early when the
     * service is torn down.
     */
    @Override
    public void onDestroy() {
        if (cacheTask!=null) {
            cacheTask.cancel();
            cacheTask=null;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL has done its work in onStartCommand.
        if (intent==null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String filename=intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // ERROR is also the answer for a missing or empty file name and for any read failure other
        // than a missing file.
        String result="ERROR";
        if (filename!=null && filename.length()>0) {
            // A file with more lines than the capacity loses its oldest entries during the load,
            // and their files are deleted without a listener to tell.
            AudioCacheMap cache=new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
            Cancelable task=new CancelToken();
            // Stored before the load starts, so a CANCEL arriving on the main thread finds the
            // token to cancel.
            cacheTask=task;
            try {
                cache.load(this, filename, task);
                // A cancelled load returns normally with part of the file, which is not registered.
                if (task.isCancelled()) {
                    result="CANCELLED";
                } else {
                    AudioCacheService.registerCache(filename, cache);
                    result="LOADED";
                }
            } catch (FileNotFoundException ex) {
                result="FILE_NOT_FOUND";
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Cleared once the load ends, so a later CANCEL or onDestroy has nothing left to
            // cancel.
            cacheTask=null;
        }
        broadcast(result, intent);
    }

    /**
     * Runs on the main thread while onHandleIntent may be busy, which is why CANCEL acts here
     * instead of waiting in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
            Cancelable task=cacheTask;
            if (task != null)
                task.cancel();

            // The CANCEL intent is still queued by super below; onHandleIntent then ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent,flags,startId);
    }
}
