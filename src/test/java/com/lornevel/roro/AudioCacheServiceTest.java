/*
 * Tests AudioCacheService and AudioCacheMap under Robolectric: a bound manager changing items,
 * state-change broadcasts, deleting a downloaded file, eviction past a map's capacity, and merging
 * two maps. ServiceHost builds the services, records broadcasts by action into lists, and idle()
 * runs queued main-thread work so that async deletes and broadcasts land before the assertions.
 * Each test ends with ServiceHost.stopAll().
 */
package com.lornevel.roro;

import static com.lornevel.roro.ServiceHost.idle;
import static com.lornevel.roro.ServiceHost.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String DELETED = "com.lornevel.roro.AudioCache.broadcast.DELETED";

    @Before
    public void runDeletesAtOnce() {
        // Every AsyncTask runs at once on the thread that executes it, so a file deletion has
        // finished by the time idle() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServices() {
        ServiceHost.stopAll();
    }

    private static String audioFile(AudioCacheService service, String uri) throws Exception {
        File file = new File(service.getCacheDirectory(), "test-" + uri.hashCode() + ".mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile() || file.exists());
        return file.getPath();
    }

    @Test
    public void boundCallerSetsAndReadsItemsAndStatusChangesAreBroadcast() {
        // The returned list fills up, in arrival order, with each broadcast of this action.
        List<Intent> changes = record("com.lornevel.roro.AudioCache.broadcast.STATUS_CHANGE");
        AudioCacheService service = ServiceHost.createCacheService();
        // onBind hands back a ServiceBinder whose object is the AudioCacheManager; the cast is
        // unchecked because the type argument is erased at runtime.
        @SuppressWarnings("unchecked")
        AudioCacheManager manager = ((ServiceBinder<AudioCacheManager>) service.onBind(new Intent())).getService();

        manager.setItemSizeAndState("http://host/a.mp3", 1234, CacheItem.CacheState.DOWNLOADING);
        manager.setItemState("http://host/a.mp3", CacheItem.CacheState.ERROR);
        // Only the two state changes are broadcast; the flag change sends nothing, which is why
        // exactly two changes are expected below.
        manager.setItemFlag("http://host/a.mp3", true);
        idle();

        CacheItem item = manager.getItem("http://host/a.mp3");
        assertEquals(1234, item.size);
        assertEquals(CacheItem.CacheState.ERROR, item.state);
        assertTrue(manager.hasItem("http://host/a.mp3"));
        // The item counts as cached once its flag is set, even while its state is ERROR.
        assertTrue(manager.isItemCached("http://host/a.mp3"));
        // The name is the last path segment of the URI.
        assertEquals("a.mp3", manager.getItemName("http://host/a.mp3"));
        assertEquals(2, changes.size());
        assertEquals("DOWNLOADING", changes.get(0).getStringExtra("com.lornevel.roro.extra.STATUS"));
        assertEquals("ERROR", changes.get(1).getStringExtra("com.lornevel.roro.extra.STATUS"));
        assertEquals("http://host/a.mp3", changes.get(1).getStringExtra("com.lornevel.roro.extra.FILE"));
    }

    @Test
    public void deleteItemRemovesTheDownloadedFile() throws Exception {
        List<Intent> deleted = record(DELETED);
        AudioCacheService service = ServiceHost.createCacheService();
        String uri = "http://host/delete.mp3";
        String path = audioFile(service, uri);
        // The path goes straight into the current map, and the flag marks the item as downloaded,
        // so deleteItem has a real file to remove.
        service.cache.setPath(uri, path);
        service.setItemFlag(uri, true);

        assertTrue(service.deleteItem(uri));
        idle();

        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(uri));
        assertEquals(1, deleted.size());
        // The DELETED broadcast carries the removed file's path as TO_PATH.
        assertEquals(path, deleted.get(0).getStringExtra("com.lornevel.roro.extra.TO_PATH"));
    }

    @Test
    public void aCacheFullPastItsCapacityDeletesItsOldestItemsFile() throws Exception {
        List<Intent> deleted = record(DELETED);
        AudioCacheService service = ServiceHost.createCacheService();
        // A map with room for two items, selected as the service's current cache on the next line.
        AudioCacheService.registerCache("small", new AudioCacheMap(2, null));
        service.selectCache("small", false);
        String oldest = audioFile(service, "http://host/1.mp3");
        service.cache.setPath("http://host/1.mp3", oldest);
        service.cache.setPath("http://host/2.mp3", audioFile(service, "http://host/2.mp3"));
        // Reading item 1 makes it the most recently used, so the order goes from [1, 2] to [2, 1],
        // and adding item 3 then pushes out item 2 rather than item 1.
        service.getItem("http://host/1.mp3");

        service.cache.setPath("http://host/3.mp3", audioFile(service, "http://host/3.mp3"));
        idle();

        assertTrue(new File(oldest).exists());
        assertFalse(service.hasItem("http://host/2.mp3"));
        assertEquals(1, deleted.size());
        // The evicted item's URI comes in FROM_URI, and item 1's file is left in place.
        assertEquals("http://host/2.mp3", deleted.get(0).getStringExtra("com.lornevel.roro.extra.FROM_URI"));
    }

    @Test
    public void mergeKeepsTheOtherMapsItemsAndUnknownKeysAreNotCached() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setState("shared", CacheItem.CacheState.ERROR);
        map.setState("mine", CacheItem.CacheState.READY);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setState("shared", CacheItem.CacheState.DOWNLOADED);
        other.setDownloaded("shared", true);

        // For a key in both maps, the other map's item wins (ERROR becomes DOWNLOADED and cached);
        // keys found only in this map stay.
        map.merge(other);

        assertEquals(CacheItem.CacheState.DOWNLOADED, map.getItem("shared").state);
        assertTrue(map.isCached("shared"));
        assertTrue(map.contains("mine"));
        assertFalse(map.isCached("missing"));
        assertFalse(map.contains("missing"));
        // A key that is not in the map reads as an empty path, not null.
        assertEquals("", map.getPath("missing"));
    }
}
