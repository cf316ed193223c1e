package com.eldevan.semongko;

/**
 * The download cache as its clients see it. AudioCacheService implements it, and it reports each
 * change of an item's state through a StatusListener.
 */
public interface CacheClient
{
    interface StatusListener
    {
        /**
         * Called with the item's key and the state it has just entered.
         */
        void onStatusChanged (String key, CacheItem.CacheState state);
    }
}
