package com.eldevan.semongko;

/**
 * One entry of the download cache: the state of its track, whether its file is saved, and the
 * path of that file.
 */
public class CacheItem
{
    /**
     * One enum holds both download states and playback states.
     */
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public boolean saved;
    /**
     * Empty, not null, while the item has no file.
     */
    public String path = "";
    public CacheState state = CacheState.NONE;

    /**
     * A new item that is in no cache: state NONE, not saved, no path.
     */
    public static CacheItem empty ()
    {
        return new CacheItem();
    }
}
