/*
 * Tests AudioCacheMap directly, without services. The first test shows that a map of capacity 2
 * evicts its oldest key when a third key arrives, deleting that key's file and reporting key, path
 * and success to the listener. The second shows that moveFrom keeps the argument's entry for a
 * shared key, keeps the receiver's other keys, and removes the moved key from the argument.
 */
package com.eldevan.semongko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AudioCacheMapTest {
    /**
     * Gives each test a fresh directory that is removed afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void addingBeyondCapacityEvictsTheOldestEntryAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Each deletion is recorded as "key path success" text, so all three arguments are checked
        // in one comparison.
        AudioCacheMap cache = new AudioCacheMap(2, (key, filename, success) -> deleted.add(key + " " + filename + " " + success));
        File oldest = folder.newFile("oldest.mp3");
        cache.setDownloadPath("oldest", oldest.getPath());
        cache.setItemSaved("oldest", true);
        cache.setState("newer", CacheItem.CacheState.DOWNLOADED);
        cache.setState("newest", CacheItem.CacheState.QUEUED);

        // The third key took the count past 2, so oldest, the first one added, is gone while newer
        // stays.
        assertFalse(cache.containsItem("oldest"));
        assertTrue(cache.containsItem("newer"));
        assertFalse(oldest.exists());
        assertEquals(List.of("oldest " + oldest.getPath() + " true"), deleted);
    }

    @Test
    public void moveFromKeepsTheNewerEntryOfAKey() {
        AudioCacheMap loaded = new AudioCacheMap();
        loaded.setState("song", CacheItem.CacheState.ERROR);
        loaded.setState("other", CacheItem.CacheState.READY);
        AudioCacheMap current = new AudioCacheMap();
        current.setState("song", CacheItem.CacheState.DOWNLOADED);

        loaded.moveFrom(current);
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getState("song"));
        assertEquals(CacheItem.CacheState.READY, loaded.getState("other"));
        assertFalse(current.containsItem("song"));
    }
}
