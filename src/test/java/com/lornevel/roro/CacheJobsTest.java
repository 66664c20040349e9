/*
 * Runs the cache's started-service jobs (download, save and load of cache files) end to end,
 * checking result broadcasts, item states and files on disk. A local HttpServer on the loopback
 * address serves audio bytes for most paths and an HTML page for paths under /page, so the
 * rejection of HTML can be tested. ServiceHost.runStartedServices() delivers the intents that the
 * service started to its helper services, and idle() runs queued main-thread work. Executor
 * override and server start come first; the server and all services are stopped after each test.
 */
package com.lornevel.roro;

import static com.lornevel.roro.ServiceHost.createCacheService;
import static com.lornevel.roro.ServiceHost.record;
import static com.lornevel.roro.ServiceHost.runStartedServices;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

/** The cache's jobs through its helper services, with audio served from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {
    /**
     * Prefix shared by every result broadcast action; the tests append DOWNLOADED, ERROR, SAVED,
     * LOADED and so on.
     */
    private static final String BROADCAST = "com.lornevel.roro.AudioCache.broadcast.";
    /**
     * Body for every path outside /page; a finished download must match these bytes exactly.
     */
    private static final byte[] AUDIO = {1, 2, 3, 4, 5, 6, 7, 8};

    private HttpServer server;
    private String base;

    @Before
    public void serveAudio() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Paths starting with /page get an HTML content type so that a download of "page.mp3"
            // fails; all others are served as audio/mpeg.
            boolean html = exchange.getRequestURI().getPath().startsWith("/page");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            byte[] body = html ? "<html></html>".getBytes() : AUDIO;
            // The fixed length is sent as Content-Length and must precede the body; closing the
            // stream ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
        ServiceHost.stopAll();
    }

    /**
     * Builds a job intent whose action is the prefix plus name, with FILENAME naming the cache
     * file in the app's file storage.
     */
    private static Intent action(String name, String filename) {
        Intent intent = new Intent("com.lornevel.roro.AudioCache.action." + name);
        intent.putExtra("com.lornevel.roro.extra.FILENAME", filename);
        return intent;
    }

    @Test
    public void downloadFetchesTheFileOnceAndRejectsHtml() throws Exception {
        // All three actions go into one list in arrival order, so each index below is the result
        // of the matching request.
        List<Intent> results = record(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR");
        AudioCacheService service = createCacheService();
        String uri = base + "song.mp3";

        // true means a download was started; runStartedServices then performs it against the local
        // server.
        assertTrue(service.download(uri));
        runStartedServices();

        String path = service.getItemPath(uri);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        assertTrue(service.isItemCached(uri));
        assertEquals(BROADCAST + "DOWNLOADED", results.get(0).getAction());
        assertEquals(path, results.get(0).getStringExtra("com.lornevel.roro.extra.TO_PATH"));

        // A URI already cached gets ALREADY_IN_CACHE once idle() has run, with no started job to
        // wait for.
        service.download(uri);
        ServiceHost.idle();
        assertEquals(BROADCAST + "ALREADY_IN_CACHE", results.get(1).getAction());
        // Requests that start no download end the download notification too.
        assertNull(shadowOf(service).getLastForegroundNotification());
        // An empty URI starts nothing and returns false.
        assertFalse(service.download(""));
        assertNull(shadowOf(service).getLastForegroundNotification());

        service.download(base + "page.mp3");
        runStartedServices();
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(base + "page.mp3").state);
        assertEquals(BROADCAST + "ERROR", results.get(2).getAction());
        // The error message names the rejected text/html content type, and no file is left at the
        // item's path.
        assertTrue(results.get(2).getStringExtra("com.lornevel.roro.extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(service.getItemPath(base + "page.mp3")).exists());
    }

    @Test
    public void aSavedCacheLoadsBackInAFreshService() throws Exception {
        AudioCacheService service = createCacheService();
        // Selecting "saved" makes it the current cache; its jobs run before the item is added.
        service.selectCache("saved", false);
        runStartedServices();
        service.setItemSizeAndState("http://host/kept.mp3", 99, CacheItem.CacheState.DOWNLOADED);
        // Recording starts only now, so earlier broadcasts are not in the list.
        List<Intent> saved = record(BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR");
        service.onStartCommand(action("SAVE_CACHE", "saved"), 0, 1);
        // A change made while the save runs is still unsaved after it.
        Thread.sleep(2);
        service.setItemState("http://host/late.mp3", CacheItem.CacheState.READY);
        runStartedServices();
        Intent onlyIfChanged = action("SAVE_CACHE", "saved");
        onlyIfChanged.putExtra("com.lornevel.roro.extra.ONLY_IF_CHANGED", true);
        // This second save asks to run only if something changed; a second SAVED below shows the
        // late change still counted as unsaved.
        service.onStartCommand(onlyIfChanged, 0, 2);
        // A load of the file being saved waits for the save.
        service.onStartCommand(action("LOAD_CACHE", "saved"), 0, 3);
        runStartedServices();
        assertEquals(BROADCAST + "SAVED", saved.get(0).getAction());
        assertEquals(BROADCAST + "SAVED", saved.get(1).getAction());
        // LOADED comes third, after both saves.
        assertEquals(BROADCAST + "LOADED", saved.get(2).getAction());

        // A new process: the service ends (its last save runs) and the registry starts empty.
        ServiceHost.stopAll();
        runStartedServices();
        // With the entry set to null, the fresh service can only get its items from the saved
        // file.
        AudioCacheService.registerCache("saved", null);
        List<Intent> results = record(BROADCAST + "LOADED", BROADCAST + "ERROR");
        AudioCacheService fresh = createCacheService();
        fresh.selectCache("saved", false);
        runStartedServices();

        assertEquals(BROADCAST + "LOADED", results.get(0).getAction());
        // The item's size came back from the file intact.
        assertEquals(99, fresh.getItem("http://host/kept.mp3").size);

        // Loading a file that does not exist ends in an ERROR broadcast.
        fresh.onStartCommand(action("LOAD_CACHE", "no-such-cache"), 0, 2);
        runStartedServices();
        assertEquals(BROADCAST + "ERROR", results.get(1).getAction());
    }

    @Test
    public void aDownloadForACacheNoLongerCurrentIsWrittenToItsFile() throws Exception {
        List<Intent> downloaded = record(BROADCAST + "DOWNLOADED");
        AudioCacheService service = createCacheService();
        service.selectCache("earlier", false);
        String uri = base + "later.mp3";
        service.download(uri);
        // Two downloads are queued for "earlier": one succeeds, and the /page one fails.
        service.download(base + "page.mp3");
        // The current cache changes before either job runs.
        service.selectCache("other", false);

        runStartedServices();

        assertEquals(1, downloaded.size());
        // Both downloads ended, the failed one too: the notification is gone.
        assertNull(shadowOf(service).getLastForegroundNotification());
        // The finished download is not added to the cache now current; it goes to the file of the
        // cache it was made for.
        assertFalse(service.hasItem(uri));
        // Reading the "earlier" file directly shows the item stored as cached and DOWNLOADED.
        AudioCacheMap saved = AudioCacheMap.readFrom(service.getFileStreamPath("earlier"));
        assertTrue(saved.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getItem(uri).state);
    }

    @Test
    public void aMergeAndDeleteLoadTakesInTheCurrentCacheAndDeletesItsFile() throws Exception {
        List<Intent> loaded = record(BROADCAST + "LOADED");
        AudioCacheService service = createCacheService();
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setState("http://host/old.mp3", CacheItem.CacheState.READY);
        // The old map exists only as a file, holding one item that the current cache lacks.
        old.writeTo(service.getFileStreamPath("old"));
        service.selectCache("current", false);
        service.setItemState("http://host/new.mp3", CacheItem.CacheState.READY);

        Intent load = action("LOAD_CACHE", "old");
        load.putExtra("com.lornevel.roro.extra.MERGE_AND_DELETE", true);
        // MERGE_AND_DELETE merges the file's items into the current cache instead of replacing it.
        service.onStartCommand(load, 0, 1);
        runStartedServices();

        assertEquals(1, loaded.size());
        assertTrue(service.hasItem("http://host/old.mp3"));
        assertTrue(service.hasItem("http://host/new.mp3"));
        // The service's cache still equals the map registered as "current", and the old file is
        // removed.
        assertEquals(service.cache, AudioCacheService.getCache("current"));
        assertFalse(service.getFileStreamPath("old").exists());
    }
}
