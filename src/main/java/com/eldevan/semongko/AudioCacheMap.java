package com.eldevan.semongko;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache: for each track's URI, its state, saved flag, file path and resume position,
 * oldest entry first. Adding an entry beyond the capacity evicts the oldest one and deletes its
 * file. The methods are synchronized, because the loader, saver and updater services use a map
 * on their worker threads while AudioCacheService changes its map on the main thread.
 */
public class AudioCacheMap
{
    public interface EntryDeleteListener
    {
        void onEntryDeleted (String key, String filename, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public EntryDeleteListener entryDeleteListener;
    public CacheClient.StatusListener statusListener;

    /**
     * The folder that downloads go to, shared by every map and looked up once.
     */
    private static String cacheDirectory;

    /**
     * Insertion order, with put removing a key before adding it, keeps iteration oldest first.
     */
    private final LinkedHashMap<String,Entry> entries = new LinkedHashMap<>();
    private final int capacity;

    /**
     * A map without a capacity or listeners, as the updater uses to change a saved file.
     */
    public AudioCacheMap ()
    {
        // The size can never reach Integer.MAX_VALUE, so this map never evicts.
        this(Integer.MAX_VALUE, null);
    }

    public AudioCacheMap (final int capacity, final EntryDeleteListener listener)
    {
        this.capacity = capacity;
        this.entryDeleteListener = listener;
    }

    /**
     * A cache item with the resume position of its track.
     */
    private static final class Entry extends CacheItem
    {
        int progress;
    }

    /**
     * Returns the key's entry, and adds an empty one when there is none.
     */
    private Entry entry (final String key)
    {
        Entry entry = entries.get(key);
        if (entry == null)
        {
            entry = new Entry();
            put(key, entry);
        }
        return entry;
    }

    /**
     * Stores the entry as the newest. At capacity, the oldest entry is evicted first; when it has a
     * file, the file is deleted and the listener told.
     */
    private void put (final String key, final Entry entry)
    {
        // Removing first keeps a replaced key from counting against the capacity and makes it the
        // newest. With capacity 3 holding A, B, C, putting B evicts nothing and leaves A, C, B.
        entries.remove(key);
        // Each put adds one entry, so one eviction keeps the size at most the capacity.
        if (entries.size() >= capacity)
        {
            final Iterator<Map.Entry<String,Entry>> oldest = entries.entrySet().iterator();
            final Map.Entry<String,Entry> evicted = oldest.next();
            oldest.remove();
            // An entry with an empty path has no file, so nothing is deleted and the listener is
            // not called.
            final File file = new File(evicted.getValue().path);
            if ((evicted.getValue().path.length() > 0) && (file.exists()))
            {
                // The listener hears of a failed delete as well, with success false.
                final boolean deleted = file.delete();
                if (entryDeleteListener != null)
                    entryDeleteListener.onEntryDeleted(evicted.getKey(), evicted.getValue().path, deleted);
            }
        }
        entries.put(key, entry);
    }

    /**
     * Moves the entries of the newer map into this one, where they replace entries of the same
     * key. The newer map is left empty.
     */
    public synchronized void moveFrom (final AudioCacheMap newer)
    {
        // This map's lock is taken first, then the newer one's, and both are held for the whole
        // move.
        synchronized (newer)
        {
            // The newer map's order is kept, so its newest entries end up newest here, and the
            // move may evict older ones.
            for (Map.Entry<String,Entry> moved : newer.entries.entrySet())
                put(moved.getKey(), moved.getValue());
            newer.entries.clear();
        }
    }

    /**
     * Sets the resume position and leaves the state as it is.
     */
    public synchronized void setProgress (final String key, final int progress)
    {
        // An absent key is added, which can evict the oldest entry.
        entry(key).progress = progress;
    }

    public synchronized void setProgress (final String key, final int progress, final CacheItem.CacheState state)
    {
        entry(key).progress = progress;
        setState(key, state);
    }

    /**
     * Adds the key when it is absent, and tells the status listener.
     */
    public synchronized void setState (final String key, final CacheItem.CacheState state)
    {
        // The listener is called while the map's lock is held.
        entry(key).state = state;
        if (statusListener != null)
            statusListener.onStatusChanged(key, state);
    }

    public synchronized CacheItem.CacheState getState (final String key)
    {
        final Entry entry = entries.get(key);
        // An absent key reads as NONE and is not added.
        return (entry != null) ? entry.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setItemSaved (final String key, final boolean saved)
    {
        entry(key).saved = saved;
    }

    /**
     * True when the key's file is saved; whether the file still exists is left to the caller.
     */
    public synchronized boolean isCachedFile (final String key)
    {
        final Entry entry = entries.get(key);
        // A saved entry with an empty path does not count as cached.
        return (entry != null) && (entry.saved) && (entry.path.length() > 0);
    }

    public synchronized boolean containsItem (final String key)
    {
        return entries.containsKey(key);
    }

    /**
     * The path of the key's file. The screens pass the path stored in an item, which is no key
     * and comes back as it is.
     */
    public synchronized String getCachedPath (final String key)
    {
        final Entry entry = entries.get(key);
        return (entry != null) ? entry.path : key;
    }

    public synchronized String getDownloadPath (final String key)
    {
        final Entry entry = entries.get(key);
        // Unlike getCachedPath, an absent key gives "" and not the key.
        return (entry != null) ? entry.path : "";
    }

    /**
     * The app's external files folder, or its internal one when no external storage is mounted.
     * The map is given no Context, so the folder is asked once of the running application.
     */
    public String getCacheDirectory ()
    {
        // A failed lookup is not remembered, so the next call tries again.
        if (cacheDirectory == null)
        {
            try
            {
                // The map has no Context, so reflection asks the platform for the running
                // application.
                final Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
                final File dir = app.getExternalFilesDir(null);
                cacheDirectory = ((dir != null) ? dir : app.getFilesDir()).getAbsolutePath();
            }
            catch (ReflectiveOperationException ex)
            {
                ex.printStackTrace();
                return "";
            }
        }
        return cacheDirectory;
    }

    /**
     * A file in the cache folder named after the URI. The hash of the whole URI keeps apart two
     * URIs that end in the same name.
     */
    public String createDownloadPath (final String key)
    {
        // The name is the hex hash of the whole URI, "_" and the file name guessed from the URI,
        // e.g. "<hash>_song.mp3" for ".../song.mp3".
        final String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getCacheDirectory(), name).getAbsolutePath();
    }

    public synchronized void setDownloadPath (final String key, final String path)
    {
        entry(key).path = path;
    }

    /**
     * The entry itself, or an empty item for an absent key.
     */
    public synchronized CacheItem getCacheItem (final String key)
    {
        final Entry entry = entries.get(key);
        return (entry != null) ? entry : CacheItem.empty();
    }

    /**
     * Writes the map to the app-private file, one entry a line: state, saved flag, resume
     * position, path and key, separated by tabs. The file is written only once every line is
     * ready, so a cancelled save returns and leaves the old file as it was.
     */
    public void save (final Context context, final String filename, final Cancelable cancelable) throws IOException
    {
        final StringBuilder text = new StringBuilder();
        // Only building the text holds the lock; the file is written outside it, so other threads
        // do not wait on disk I/O.
        synchronized (this)
        {
            for (Map.Entry<String,Entry> item : entries.entrySet())
            {
                if (cancelable.isCancelled())
                    return;
                final Entry entry = item.getValue();
                // The field order must match the parse in load. The key comes last, so a tab
                // inside it survives the split limit of 5.
                text.append(entry.state.name()).append('\t').append(entry.saved).append('\t').append(entry.progress)
                        .append('\t').append(entry.path).append('\t').append(item.getKey()).append('\n');
            }
        }
        // MODE_PRIVATE replaces the file's whole contents.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
        {
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Adds the entries of a file that save wrote, in their order. A missing file throws
     * FileNotFoundException; a cancelled load returns with the lines read so far.
     */
    public synchronized void load (final Context context, final String filename, final Cancelable cancelable) throws IOException
    {
        // A missing file throws FileNotFoundException here, which the loader reports as
        // FILE_NOT_FOUND.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)))
        {
            String line;
            // Cancellation is checked before each line.
            while ((!cancelable.isCancelled()) && ((line = in.readLine()) != null))
            {
                // With a limit of 5, any further tabs stay inside the key. A line with fewer
                // fields fails on the index below, and an empty line fails on valueOf.
                final String[] fields = line.split("\t", 5);
                final Entry entry = new Entry();
                try
                {
                    entry.state = CacheItem.CacheState.valueOf(fields[0]);
                    // parseBoolean never throws: any text but "true", in any case, reads as false.
                    entry.saved = Boolean.parseBoolean(fields[1]);
                    // A bad number throws NumberFormatException, which is an
                    // IllegalArgumentException and is caught below.
                    entry.progress = Integer.parseInt(fields[2]);
                    entry.path = fields[3];
                    // put applies the capacity as lines are read. A repeated key keeps its last
                    // line, which becomes the newest.
                    put(fields[4], entry);
                }
                catch (IllegalArgumentException | ArrayIndexOutOfBoundsException ex)
                {
                    // One bad line fails the whole load, but the entries read before it stay in
                    // the map.
                    throw new IOException("Unreadable line in " + filename + ": " + line, ex);
                }
            }
        }
    }
}
