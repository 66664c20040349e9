/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. The playlist produced by a successful load or expand
 * is kept in a static field, and expand and save both work from it, so one of them must succeed
 * first. Each status change is written both to a volatile field and to shared preferences, so the
 * static helpers can read the last status from any context, even with no service running. Cancel
 * requests are handled on the main thread in onStartCommand by setting flags and loader or
 * expander states that the worker checks after its long steps.
 */
package com.lornevel.roro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    /**
     * Common prefix for the action and broadcast names, kept apart from the literal prefix used
     * for the extras.
     */
    public static String getPrefix() {
        return "com.lornevel.roro.Audioplayer_1605454524_0e56afc193.PlaylistManager.";
    }

    public PlaylistManager() { super("PlaylistManager"); }

    /**
     * Static, so it outlives each service instance, which stops once its queue is empty.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    static final String ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_ERROR = getPrefix() + "broadcast.ERROR";
    static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String EXTRA_FILENAME = "com.lornevel.roro.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lornevel.roro.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.lornevel.roro.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lornevel.roro.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lornevel.roro.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lornevel.roro.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lornevel.roro.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = "com.lornevel.roro.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.lornevel.roro.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, which fits in int arithmetic; it applies only
     * when a load intent has no max-age extra.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    private static final String SHARED_PREF_NAME = "com.lornevel.roro.Audioplayer_1605454524_0e56afc193.PlaylistManager";
    private static final String SHARED_PREF_KEY_STATUS = "STATUS";

    /**
     * The max age of 0 turns the age check off in loadPlaylist, so playlists loaded through this
     * intent are never marked stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Shared between the worker and the main thread; a save also replaces it with a loader
     * wrapping the playlist being written.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Once set, it stays set for the life of this service instance, so every later load or expand
     * handled by that instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * These helpers read the persisted status, not the field, so they reflect the most recent
     * status any instance stored.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus existingStatus = readStatus(context);
        return existingStatus == PlaylistStatus.LOADING || existingStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus existingStatus = readStatus(context);
        return existingStatus == PlaylistStatus.SAVING || existingStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus existingStatus = readStatus(context);
        return existingStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or throws; for
     * cancellation or a FAILED state it leaves the status as the caller set it. The time is read
     * before loading, so load duration does not count toward the age: with a one-day limit, a
     * timestamp 90,000,000 ms old gives STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            final long nowMillisecs = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled()) {
                if (loader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
                    // A positive max age rejects playlists that are too old or dated in the future.
                    final long ageMillisecs = nowMillisecs - loader.timestamp;
                    // A zero or negative max age skips the check completely.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of the new playlist before the caller broadcasts
                        // it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
     * broadcast; otherwise the playlist is wrapped in a loader and written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The status name in the extra lets receivers tell which failure occurred; filename and
     * playlist id are added only when present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the stored status is already updated when the broadcast that
     * follows reaches a receiver that calls readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(SHARED_PREF_KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored; valueOf throws if the stored text names no
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(SHARED_PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPref.getString(SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every handling path broadcasts through it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in use for a save is not marked cancelled, so a write in progress is not
        // flagged as cancelled while the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.state == Playlist.PlaylistLoader.LoadState.PENDING || loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING
                || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
     * still busy with an earlier request; the cancel intent is then queued as usual and does
     * nothing when handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) { loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; }
                if (expander != null) { expander.cancel(); }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called on the worker thread for one intent at a time, in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without this extra gets the one-day limit.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A load counts as cancelled if any of the three cancellation sources is set,
                    // even when a playlist was produced.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(ACTION_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only when the load succeeded and
                            // was not cancelled.
                            currentPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(resultIntent);
                        }
                        else {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status distinguishes stale, not found and I/O failure, or is
                            // still LOADING when the loader ended in its FAILED state.
                            resultIntent.putExtra(EXTRA_STATUS, status.name());
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(resultIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }

            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // All four array ids must name string-array resources; a missing extra gives
                    // 0, and getStringArray throws for an id with no resource.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns the save off; a null filename still enables it, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (!cancelled) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and name and
                            // copies its other fields before expanding the resource arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            String[] files, titles, descriptions, trackTypes;
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Cancellation is checked before the result, so an expansion finished after a
                    // cancel is discarded.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before it replaces the current
                        // one and before the broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(resultIntent);
                        if (saveAfterExpanding) {
                            // The save runs in this same worker call, moving the status on from
                            // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Expansion needs a playlist from an earlier load or expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                // Saves the current playlist, which may be null; savePlaylist then reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }

            else if (ACTION_CANCEL.equals(action)) {
                // Handled by onStartCommand.
            }
        }
    }
}
