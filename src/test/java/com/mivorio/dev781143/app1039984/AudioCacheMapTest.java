/*
 * Checks AudioCacheMap on its own, with no service. A map bounded to two entries evicts its least
 * recently used entry when a third arrives, and hands that entry's existing file to its delete
 * callback. A map with a status listener reports key and state as the entry changes. getPath
 * resolves either a URI or a stored file name against the map's directory.
 */
package com.mivorio.dev781143.app1039984;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void overTheBoundTheLeastRecentlyUsedEntryAndItsFileGo() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The callback joins fromUri, toPath and the success flag into one string, so the last
        // assertion checks all three at once.
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, ok) -> deleted.add(fromUri + " " + toPath + " " + ok));
        map.setFileName("http://h/a.mp3", map.generateFileName("http://h/a.mp3"));
        map.setFileName("http://h/b.mp3", map.generateFileName("http://h/b.mp3"));
        File fileA = new File(map.getPath("http://h/a.mp3"));
        fileA.getParentFile().mkdirs();
        assertTrue(fileA.createNewFile());
        map.setState("http://h/b.mp3", CacheItem.CacheState.READY);
        // Reading a refreshes it, leaving b as the least recently used of the two.
        map.getItem("http://h/a.mp3");

        // b was used last-but-one, so c pushes it out; it had no file, so nothing is deleted
        map.setState("http://h/c.mp3", CacheItem.CacheState.QUEUED);
        assertFalse(map.hasItem("http://h/b.mp3"));
        assertTrue(deleted.isEmpty());

        // d now evicts a, whose file exists, so the callback reports its path with true.
        map.setState("http://h/d.mp3", CacheItem.CacheState.QUEUED);
        assertFalse(map.hasItem("http://h/a.mp3"));
        assertFalse(fileA.exists());
        assertEquals(Arrays.asList("http://h/a.mp3 " + fileA.getPath() + " true"), deleted);
    }

    @Test
    public void changesAreReportedOnceAndPathsResolveFromUriOrFileName() {
        List<String> changes = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.statusListener = (key, state) -> changes.add(key + " " + state);
        map.setState("u", CacheItem.CacheState.DOWNLOADING);
        map.setState("u", CacheItem.CacheState.DOWNLOADING);
        map.setProgress("u", 50);
        map.setCached("u", true);
        map.setFileName("u", "f.mp3");
        // Five calls give three reports, each naming the item's state, which stays DOWNLOADING
        // throughout.
        assertEquals(Arrays.asList("u DOWNLOADING", "u DOWNLOADING", "u DOWNLOADING"), changes);

        assertEquals(map.getDirectory() + "/f.mp3", map.getPath("u"));
        assertEquals(map.getDirectory() + "/f.mp3", map.getPath(map.getItem("u").fileName));
        assertEquals("", map.getPath(""));
    }
}
