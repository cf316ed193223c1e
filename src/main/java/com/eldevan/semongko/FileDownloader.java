/*
 * Runs queued download requests one at a time on the IntentService worker thread and reports each
 * stage through local broadcasts. onHandleIntent reads the request extras and calls downloadFile,
 * which resolves the target file, holds a Wi-Fi lock, announces the start and hands the transfer
 * to HttpDownloader. A ProgressCallback broadcasts progress during the transfer. onStartCommand
 * runs on the main thread and handles cancel requests while a download may be running, by setting
 * the volatile cancelled flags on the service and the current callback; the callback hands that
 * flag back from onProgress. Each broadcast copies the request's extras, when there is a request
 * intent, before adding its own.
 */
package com.eldevan.semongko;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads a single file. The result is sent back by local broadcasts that can be received by an IntentFilter.
 * <p/>
 * When a download starts, the action is
 * "com.eldevan.semongko.FileDownloader.broadcast.DOWNLOADING". The
 * "com.eldevan.semongko.extra.FROM_URI" extra is a String
 * containing the URL being downloaded from. The
 * "com.eldevan.semongko.extra.TO_PATH" extra is a String containing the
 * path being downloaded to.
 * <p/>
 * For downloads in progress, the action is
 * "com.eldevan.semongko.FileDownloader.broadcast.PROGRESS". The
 * "com.eldevan.semongko.extra.PROGRESS_BYTES" extra is a long value indicating how many bytes
 * have been downloaded so far, and "com.eldevan.semongko.extra.TOTAL_BYTES" is the total size.
 * <p/>
 * For completed downloads, the action is
 * "com.eldevan.semongko.FileDownloader.broadcast.DOWNLOADED". The
 * "com.eldevan.semongko.extra.FROM_URI" extra is a String
 * containing the URL that was downloaded from. The
 * "com.eldevan.semongko.extra.TO_PATH" extra is a String containing the
 * path that was downloaded to.
 * <p/>
 * If an error occurred, the action is
 * "com.eldevan.semongko.FileDownloader.broadcast.ERROR". The
 * "com.eldevan.semongko.extra.FROM_URI" extra is a String
 * containing the URL attempted. The "com.eldevan.semongko.extra.ERROR_MESSAGE" extra is
 * a String containing an error message parseable for an end user.
 *
 */
public class FileDownloader extends IntentService
{
    /**
     * Cancel action; its FROM_URI and TIMESTAMP extras choose which download it stops, as checked
     * in onStartCommand.
     */
    private static final String ACTION_CANCEL = "com.eldevan.semongko.FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = "com.eldevan.semongko.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.eldevan.semongko.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.eldevan.semongko.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.eldevan.semongko.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_PROGRESS = "com.eldevan.semongko.FileDownloader.broadcast.PROGRESS";
    /**
     * Keys shared by requests and broadcasts; a broadcast puts its own FROM_URI, TO_PATH and byte
     * counts after the copied request extras, so these replace any request values under the same
     * key.
     */
    private static final String EXTRA_FROM_URI = "com.eldevan.semongko.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.eldevan.semongko.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.eldevan.semongko.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.eldevan.semongko.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.eldevan.semongko.extra.TOTAL_BYTES";
    private static final String EXTRA_ACCEPT_HEADER = "com.eldevan.semongko.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.eldevan.semongko.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.eldevan.semongko.extra.OVERWRITE";
    /**
     * Request timestamp; 0, the default when it is absent, turns off the timestamp check for
     * cancels.
     */
    private static final String EXTRA_TIMESTAMP = "com.eldevan.semongko.extra.TIMESTAMP";

    LocalBroadcastManager broadcastManager; //local broadcast manager
    /**
     * Callback of the current download, replaced by each downloadFile call; onStartCommand and
     * onDestroy set its cancelled flag from the main thread.
     */
    volatile ProgressCallback progressCallback;
    /**
     * Volatile because these are written on the main thread and read on the download thread, as
     * are progressCallback and its flag.
     */
    private volatile boolean cancelled;

    /**
     * URL and timestamp of the latest request taken by onHandleIntent, which a cancel request is
     * matched against; they keep their values after that download ends.
     */
    private volatile String downloadUri;
    private volatile long timestamp;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when either argument is null or the transfer throws
     * IOException, in which case ERROR has already been broadcast. An IllegalArgumentException for
     * an unknown filename is not caught here.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent)
    {
        //local broadcast
        Intent downloadingIntent;

        if(fromUri != null && toPath != null)
        {
            File canonicalFile = new File(toPath);
            // A directory target gets a file name guessed from the URL, so a URL ending in
            // /report.pdf with directory /sdcard/dl gives /sdcard/dl/report.pdf.
            if(canonicalFile.isDirectory())
            {
                String filename = URLUtil.guessFileName(fromUri, null, null);

                if(filename == null)
                {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }

                canonicalFile = new File(canonicalFile, filename);
            }

            // The existing file comes back with no DOWNLOADING broadcast and no transfer, and
            // onHandleIntent then broadcasts DOWNLOADED for it.
            if(!overwrite && canonicalFile.exists())
            {
                return canonicalFile;
            }

            //Request wifi lock to ensure download continues
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            try
            {
                if(wifiLock != null)
                {
                    // Not reference counted, so the single release in finally frees the lock
                    // however many times it was acquired.
                    wifiLock.setReferenceCounted(false);

                    try
                    {
                        // If this throws UnsupportedOperationException, the trace is printed and
                        // the download goes on without the lock.
                        wifiLock.acquire();
                    }
                    catch(UnsupportedOperationException ex)
                    {
                        ex.printStackTrace();
                    }
                }

                String canonicalPath = canonicalFile.getAbsolutePath();
                downloadingIntent = new Intent();
                downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Request extras go in first so the resolved TO_PATH, which may include a guessed
                // file name, replaces the requested path.
                if(intent != null)
                    downloadingIntent.putExtras(intent.getExtras());
                downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadingIntent.putExtra(EXTRA_TO_PATH, canonicalPath);
                broadcastManager.sendBroadcast(downloadingIntent);

                // A fresh callback for each download, holding its own copy of the request intent;
                // it is assigned before the transfer starts so a cancel arriving during the
                // transfer can reach it.
                progressCallback = new ProgressCallback(fromUri, new Intent(intent));

                // When this returns, the file is returned even if the callback was cancelled;
                // onHandleIntent checks the cancelled flag to tell the two cases apart.
                HttpDownloader.download(fromUri, canonicalFile, acceptHeader, unacceptableMimeTypes, progressCallback);

                return canonicalFile;
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
                // The error message is the exception's own message and may be null.
                broadcastError(fromUri, ex.getMessage(), intent);
            }
            finally
            {
                // Released only while held, since acquiring may have failed or been skipped.
                if(wifiLock != null && wifiLock.isHeld())
                {
                    wifiLock.release();
                }
            }
        }

        return null;
    }

    /**
     * Sends CANCELLED with the request extras and fromUri; called from onStartCommand on the main
     * thread and from onHandleIntent after a cancelled download.
     */
    private void broadcastCancelled(String fromUri, Intent intent)
    {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null)
            cancelledIntent.putExtras(intent.getExtras());
        cancelledIntent.putExtra(EXTRA_FROM_URI, fromUri);

        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Sends ERROR for a failed transfer or for missing parameters, where fromUri itself may be
     * null.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent intent)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null)
            errorIntent.putExtras(intent.getExtras());
        errorIntent.putExtra(EXTRA_FROM_URI, fromUri);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set before any intent is handled, since every broadcast method sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Destroying the service, as stopSelf after a cancel does, flags the running download so
        // its callback's onProgress returns true from then on.
        cancelled = true;
        if(progressCallback != null)
            progressCallback.cancelled = true;

        super.onDestroy();
    }

    /**
     * Handles one request on the worker thread; its outcome is reported only through broadcasts.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A cancel has done its work in onStartCommand; it is queued only so the service stops
        // after the running download.
        if(ACTION_CANCEL.equals(intent.getAction()))
            return;
        // Kept in fields so onStartCommand can match a later cancel against this request.
        downloadUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Existing files are overwritten unless the request sets OVERWRITE to false.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        File file = null;

        if(downloadUri != null && toPath != null)
        {
            file = downloadFile(downloadUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // The cancelled flag takes precedence over a returned file, so a cancelled download
            // broadcasts CANCELLED and never DOWNLOADED.
            if(cancelled)
            {
                broadcastCancelled(downloadUri, intent);
                return;
            }
        }
        else
        {
            // Reached when the URL, the path or both are missing; file stays null, so nothing
            // further is sent.
            broadcastError(downloadUri, getString(R.string.error_invalid_parameters), intent);
        }

        // file is null after an error or invalid parameters, and ERROR has already gone out for
        // those.
        if(file != null)
        {
            //local broadcast
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction(BROADCAST_DOWNLOADED);
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if(intent != null)
                downloadedIntent.putExtras(intent.getExtras());
            downloadedIntent.putExtra(EXTRA_FROM_URI, downloadUri);
            downloadedIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());

            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    /**
     * Runs on the main thread, so a cancel takes effect while onHandleIntent is still busy with a
     * download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if(action != null)
            {
                if(action.equals(ACTION_CANCEL))
                {
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long intentTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A zero on either side skips the check; otherwise the cancel must be no older
                    // than the running request, e.g. running timestamp 200 with cancel timestamp
                    // 150 gives false and the cancel is ignored.
                    boolean timestampOK = intentTimestamp == 0 || timestamp == 0 || intentTimestamp >= timestamp;

                    // A null FROM_URI cancels whatever is running; otherwise the URL must be
                    // non-empty, equal the current downloadUri and pass the timestamp check.
                    if(fromUri == null || (fromUri.length() > 0 && fromUri.equals(downloadUri) && timestampOK))
                    {
                        cancelled = true;
                        if(progressCallback != null)
                            progressCallback.cancelled = true;
                        broadcastCancelled(downloadUri, intent);
                        stopSelf();
                    }
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts download progress and tells the downloader whether the download was cancelled.
     */
    final class ProgressCallback implements HttpDownloader.ProgressListener
    {
        private String fromUri;
        private Intent sourceIntent;
        /**
         * Written from the main thread by onStartCommand or onDestroy and read on the download
         * thread.
         */
        volatile boolean cancelled;
        /**
         * Zero until setTotalBytes is called.
         */
        private long totalBytes;

        ProgressCallback(String fromUri, Intent sourceIntent)
        {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final int getProgressInterval()
        {
            // Five percent of the total but never below 2 MB: a 100 MB file gives 5 MB, while a 10
            // MB file or an unknown total of 0 gives 2097152.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024); //2MB
        }

        @Override
        public final boolean onProgress(long progressBytes)
        {
            // Once cancelled, progress broadcasts stop and true is returned on every call.
            if(!cancelled)
            {
                broadcastProgress(fromUri, progressBytes, totalBytes, sourceIntent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Sends PROGRESS with the request extras and both byte counts; totalBytes is the last value
     * given to setTotalBytes, or 0 if none was.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent sourceIntent)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

        broadcastManager.sendBroadcast(intent);
    }
}
