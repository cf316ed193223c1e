/*
 * Copies one track into shared storage and makes it a default system sound, one intent at a time
 * on IntentService's worker thread. onHandleIntent reads the item, the asset folder and the sound
 * type from extras, and hands them to setSound. setSound opens the track's bytes, writes them
 * through the media store into the folder for that type, and registers the new content URI as the
 * default. Every non-null intent gets exactly one reply broadcast: RINGTONE_SET, or ERROR when
 * setSound throws an IOException or RuntimeException.
 */
package com.eldevan.semongko;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track (an asset under AUDIO_FOLDER, or its downloaded file) into the shared Ringtones,
 * Notifications or Alarms folder, adds it to the media store and makes it the default sound of
 * RINGTONE_TYPE (a RingtoneManager type). Ends with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra key and reply action is this prefix plus a short name, so senders and receivers
     * must build their strings the same way.
     */
    private static final String PREFIX = "com.eldevan.semongko.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gets no work and no reply broadcast.
        if (intent == null) {
            return;
        }
        // Starts as the success reply; the catch replaces it, so only one broadcast goes out for
        // each intent.
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            // A missing AUDIO_ITEM gives null here, and the NullPointerException in setSound is a
            // RuntimeException, so it ends as ERROR.
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            // Without a RINGTONE_TYPE extra the phone ringtone is the one changed.
            setSound(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"),
                    intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent(PREFIX + "ERROR");
        }
        // Adds CATEGORY_DEFAULT so that receivers whose filters name that category also match the
        // reply.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The type picks both the folder and the media-store flags: TYPE_ALARM gives DIRECTORY_ALARMS
     * with only IS_ALARM true, and any type other than notification or alarm falls back to
     * Ringtones.
     */
    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // Keeps the text after the last slash, so "sounds/bell.mp3" gives "bell.mp3"; a uri with
        // no slash is kept whole, because lastIndexOf returns -1.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        InputStream in;
        // A null or empty folder opens the asset by its uri alone; otherwise the folder is put in
        // front, so "audio" and "bell.mp3" give "audio/bell.mp3".
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else {
            // A downloaded track is found only through the cache registered as audio_cache.dat; if
            // that map is not in memory or lacks the file, the not-found error becomes ERROR.
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            if (cache == null || !cache.isCachedFile(item.uri)) {
                throw new FileNotFoundException("Not downloaded: " + item.uri);
            }
            in = new FileInputStream(cache.getCachedPath(item.uri));
        }
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
        // The MIME type comes from the name's extension; an unknown extension gives null, and
        // audio/mpeg is stored in its place.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri;
        // From Android 10 on, the resolver creates the file from RELATIVE_PATH. Before that, the
        // file is written straight to public storage and its path is given in DATA.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The media store makes the file in the shared folder, and the copy goes into it.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                copy(in, getContentResolver().openOutputStream(uri));
            }
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // If the folder cannot be made, the FileOutputStream below throws and the reply
            // becomes ERROR.
            dir.mkdirs();
            // A file of the same name already in that folder is overwritten.
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        // On either branch a null URI means the media store took no entry, so no default is
        // changed.
        if (uri == null) {
            throw new IOException("The media store did not take " + name);
        }
        // Changes only the default that belongs to the given type.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * Copies in 8 KB chunks until read returns -1. Both streams are closed even when a read or
     * write fails, so the caller hands over ownership of both.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
