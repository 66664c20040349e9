/*
 * Tests PlaylistManager's request handling without a worker thread: each test builds an intent,
 * passes it straight to onHandleIntent, drains the main looper so the local broadcasts arrive, and
 * checks the last one recorded. The current playlist is static and is shared with
 * AudioService.playlist, so setup clears it before every test. ServiceHost records the result
 * actions during setup and unregisters its receiver after each test, which keeps one test's
 * broadcasts out of the next test's list.
 */
package com.lornevel.roro;

import static com.lornevel.roro.ServiceHost.idle;
import static com.lornevel.roro.ServiceHost.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.lornevel.roro.PlaylistManager.extra.";
    private static final String PREFIX = PlaylistManager.getPrefix();

    private PlaylistManager manager;
    private List<Intent> results;

    @Before
    public void startManager() {
        // Clears the static playlist an earlier test may have left, so expand and save only see
        // what this test sets.
        PlaylistManager.setCurrentPlaylist(null);
        // The returned list keeps broadcasts in arrival order, so index 0 is the first result this
        // test produced.
        results = record(PlaylistManager.ACTION_PLAYLIST_LOADED,
                PlaylistManager.ACTION_PLAYLIST_NOT_LOADED,
                PlaylistManager.ACTION_PLAYLIST_EXPANDED,
                PlaylistManager.ACTION_PLAYLIST_SAVED,
                PlaylistManager.ACTION_ERROR);
        // The service is created but never started, so no worker thread runs; handle() calls
        // onHandleIntent on the test thread instead.
        manager = Robolectric.buildService(PlaylistManager.class).create().get();
    }

    @After
    public void stopRecording() {
        ServiceHost.stopAll();
    }

    /** What the IntentService's worker does with each intent; broadcasts then reach the receivers. */
    private Intent handle(Intent intent) {
        manager.onHandleIntent(intent);
        // LocalBroadcastManager posts its deliveries to the main looper, so the receiver only gets
        // them once the looper is idled.
        idle();
        // Assumes the request sent at least one broadcast, or an empty list throws
        // IndexOutOfBoundsException; the last one is the final outcome, e.g. SAVED after EXPANDED
        // for an expand that also saves.
        return results.get(results.size() - 1);
    }

    /**
     * Builds an expand request that reads the four playlist arrays and then saves the result under
     * saveAs.
     */
    private Intent expand(String saveAs) {
        Intent intent = new Intent(PREFIX + "action.EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        intent.putExtra(EXTRA + "FILENAME", saveAs);
        return intent;
    }

    private static String status(Intent intent) {
        return intent.getStringExtra(EXTRA + "STATUS");
    }

    private Intent load(String filename) {
        return handle(PlaylistManager.createLoadIntent(RuntimeEnvironment.getApplication(), filename));
    }

    @Test
    public void anExpandedPlaylistIsSavedAndLoadsBackFresh() {
        // Seeds a current playlist with id p1, which the load below must read back from the saved
        // file.
        PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander("p1", "Mix").expand(new String[0], new String[0], new String[0], new String[0]).build());

        Intent expanded = handle(expand("mix.json"));
        assertEquals(PlaylistManager.ACTION_PLAYLIST_SAVED, expanded.getAction());
        assertEquals(PlaylistManager.ACTION_PLAYLIST_EXPANDED, results.get(0).getAction());
        assertEquals(2, PlaylistManager.getCurrentPlaylist().tracks.size());
        // The manager hands AudioService the very same instance, not a copy.
        assertSame(PlaylistManager.getCurrentPlaylist(), AudioService.playlist);

        // Loads back the file just saved; the id and the second track must survive the round trip.
        Intent loaded = load("mix.json");
        assertEquals(PlaylistManager.ACTION_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(manager));
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertSame(playlist, AudioService.playlist);
        assertEquals("Track 2", playlist.tracks.get(1).title);
        assertEquals("track2.mp3", playlist.tracks.get(1).file);
    }

    @Test
    public void missingStaleAndBrokenFilesAreNotLoaded() throws Exception {
        assertEquals("NOT_FOUND", status(load("absent.json")));

        Playlist playlist = new Playlist.PlaylistExpander("p2", "Old").expand(new String[0], new String[0], new String[0], new String[0]).build();
        new Playlist.PlaylistLoader(playlist).save(manager, "old.json");
        // Pauses so the file's age is surely past the 1 ms limit given below.
        Thread.sleep(5);
        Intent stale = PlaylistManager.createLoadIntent(manager, "old.json");
        stale.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        assertEquals("STALE", status(handle(stale)));

        // The file exists but holds text that is not valid JSON, so loading it fails at parsing
        // rather than at lookup.
        manager.openFileOutput("broken.json", 0).write("{not json".getBytes());
        Intent broken = load("broken.json");
        assertEquals(PlaylistManager.ACTION_PLAYLIST_NOT_LOADED, broken.getAction());
        assertEquals("ERROR_LOADING", status(broken));
    }

    @Test
    public void savingWithNoPlaylistIsAnError() {
        // Setup cleared the current playlist, so this save has nothing to write.
        Intent save = new Intent(PlaylistManager.ACTION_SAVE);
        save.putExtra(EXTRA + "FILENAME", "none.json");
        Intent error = handle(save);
        assertEquals(PlaylistManager.ACTION_ERROR, error.getAction());
        assertEquals("ERROR_SAVING", status(error));
    }

    @Test
    public void cancelEndsTheNextRequestCancelled() {
        PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander("p3", "Any").expand(new String[0], new String[0], new String[0], new String[0]).build());
        // Cancel arrives through onStartCommand, not onHandleIntent, and the test expects it to
        // affect the requests handled after it.
        manager.onStartCommand(new Intent(PlaylistManager.ACTION_CANCEL), 0, 1);

        assertEquals("CANCELLED_EXPANDING", status(handle(expand(""))));
        // The cancelled expand sends only its cancel result, with no EXPANDED or SAVED broadcast.
        assertEquals(1, results.size());
        assertEquals("CANCELLED_LOADING", status(load("absent.json")));
        // The cancelled status is also stored where readStatus finds it.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, PlaylistManager.readStatus(manager));
    }
}
