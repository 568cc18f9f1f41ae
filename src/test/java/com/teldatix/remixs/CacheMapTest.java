/*
 * Checks AudioCacheMap.mergeFrom. Entries and pins are taken from the other map, a partial entry
 * becomes downloaded, and the merged map is then cut back to its capacity. The eldest unpinned
 * entry is dropped, its file deleted and the eviction reported once to the listener.
 */
package com.teldatix.remixs;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The download cache map's rules: merging another map, and evicting unpinned entries. */
@RunWith(RobolectricTestRunner.class)
public class CacheMapTest {

    @Test
    public void mergeTakesPinsAndNewEntriesThenEvictsTheEldestUnpinned() throws Exception {
        List<String> told = new ArrayList<>();
        // Capacity is 3, and the listener records "key deleted" for each eviction.
        AudioCacheMap map = new AudioCacheMap(3, (key, path, deleted) -> told.add(key + " " + deleted));
        map.setPinned("pinned", true);
        map.setFileName("old", "old.mp3");
        map.setStatus("partial", CacheItem.CacheStatus.QUEUED);
        File oldFile = new File(map.getFilePath("old"));
        oldFile.getParentFile().mkdirs();
        // A real file lets the test see the eviction delete it.
        assertTrue(oldFile.createNewFile());

        AudioCacheMap other = new AudioCacheMap(3, null);
        other.setFileName("partial", "partial.mp3");
        other.setPinned("partial", true);
        other.setFileName("new", "new.mp3");
        // The merge yields four keys (pinned, old, partial, new) against a capacity of 3. Partial
        // is now pinned, so old, the eldest unpinned key, is the one evicted.
        map.mergeFrom(other);

        assertTrue(map.hasEntry("pinned"));
        assertTrue(map.hasEntry("new"));
        assertTrue(map.getItem("partial").downloaded);
        assertEquals("partial.mp3", map.getItem("partial").fileName);
        assertFalse(map.hasEntry("old"));
        assertFalse(oldFile.exists());
        assertEquals(List.of("old true"), told);
    }
}
