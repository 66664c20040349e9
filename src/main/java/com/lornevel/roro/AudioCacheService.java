/*
 * Keeps one current in-memory cache of audio items keyed by uri and coordinates the helper
 * services that load and save cache files, download audio and update caches that are not current,
 * all through local broadcasts. Requests arrive as onStartCommand actions or through the bound
 * AudioCacheManager methods. Downloads go to FileDownloader, whose broadcasts return to
 * FileDownloaderReceiver, which updates item state and re-broadcasts AudioCache events. A static
 * registry maps cache filenames to cache maps so a map can be found again by name. A reference
 * count keeps the download notification in the foreground, and change and save timestamps decide
 * when the current cache still needs saving.
 */
package com.lornevel.roro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
    This class serves as a background service that saves and loads an AudioCacheMap to
    disk. It also downloads and deletes the audio files for that cache map. Those functionalities
    are delegated to other classes and we use BroadcastReceivers to coordinate.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Given to each AudioCacheMap this service creates or makes current. It turns a map's delete
     * result into a DELETED broadcast with filename and path, or into an ERROR broadcast carrying
     * a localized message. Maps taken back from the registry get it reattached because onDestroy
     * clears it.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String filename, String path, boolean result) {
            if (result) {
                broadcastDeleted(filename, path);
            } else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Name of the cache file that cache belongs to. It starts empty, is replaced by selectCache,
     * is tagged onto every download intent, and is the fallback when a SAVE_CACHE or LOAD_CACHE
     * request carries no filename.
     */
    String currentFilename = "";
    /**
     * The map that every item method and download acts on. selectCache and merge-and-delete loads
     * replace it, and onDestroy sets it to null, which is why the item methods check it.
     */
    AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteCallback);
    /**
     * Number of open holds on the shared foreground notification. Each download request raises it,
     * and each end event or early return lowers it.
     */
    private int foregroundCount;
    /**
     * Uris whose download has been started here or reported as DOWNLOADING and has not yet ended.
     * It is null whenever no download is pending, so readers go through isPending.
     */
    private Set<String> pendingDownloads;
    /**
     * Set by every status change and after each load. Together with lastSavedTime it decides
     * hasUnsavedChanges.
     */
    private long lastChangeTime;
    /**
     * Set to savingStartTime when a save ends SAVED. Example: a change at 1000 and a save started
     * at 1200 leave no unsaved change, but a change at 1300 during that save is still newer than
     * 1200 and stays unsaved.
     */
    private long lastSavedTime;
    /**
     * File whose save is running, or empty when none is. startSaver refuses a second save of the
     * same name, and LOAD_CACHE for this name is queued instead of started.
     */
    private String savingFilename;
    /**
     * When the running save started. A change made after it is not in the saved file.
     */
    private long savingStartTime;
    /**
     * A load asked for while that same file was being saved. The saver receiver starts it once the
     * save ends, whatever the outcome.
     */
    private String queuedFilename = "";
    /**
     * File whose load is running, or empty. startLoader ignores a request for this name, and
     * loader results for other names are ignored by the cancel and error branches.
     */
    private String loadingFilename;
    /**
     * When set, it gets each status change after the STATUS_CHANGE broadcast.
     */
    private StatusListener listener;
    /**
     * Created lazily and then reused, so progress updates only change the text and the progress
     * bar on the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * The four receivers are created and registered in onCreate and unregistered and set to null
     * in onDestroy; null means not registered.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Shared by all instances: filename to cache map. ConcurrentHashMap refuses null keys and
     * values, so registerCache checks both before writing.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    // Default capacity of an AudioCacheMap.
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * The builder targets the "audio_cache" channel, which onCreate creates on Android O and later
     * before any notification is posted.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * startForeground with the same id each time replaces the one shared notification instead of
     * adding another, so the count is the only record of how many holds are open.
     */
    private void startForegroundNotification(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Undoes startForegroundNotification when a download ends or a request starts none.
    // Clamping at zero keeps extra end events from pushing the count negative. Once it reaches
    // zero, unsaved changes are saved and the shared notification is removed.
    private void stopForegroundNotification() {
        --foregroundCount;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveCurrentCache();
            stopForeground(true);
        }
    }

    /**
     * The set keeps one entry per uri, so repeated DOWNLOADING events for a uri still need only
     * one removal.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Drops the set once it is empty, which keeps the null-means-none rule that isPending depends
     * on.
     */
    private void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * A null key is never pending, so end events without a uri release nothing here.
     */
    final boolean isPending(String key) {
        return (pendingDownloads != null &&
                key != null &&
                pendingDownloads.contains(key));
    }

    /**
     * Strictly newer: a change stamped the same millisecond that a later successful save started
     * counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Saves the current map under currentFilename only when it has changes newer than the last
     * successful save; an empty currentFilename is refused by startSaver.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Loads the file as the new content for its name, without merging or deleting.
     */
    final void startLoader(String filename) {
        startLoader(filename, false);
    }

    /**
     * Ignores a null or empty name and a name that is already loading, so repeated requests start
     * one loader. Whether to merge is passed along, and the loader receiver reads it back from the
     * result broadcast to choose its path. Starting the queued name clears the queue so the saver
     * receiver will not start it again.
     */
    final void startLoader(String filename, boolean mergeAndDelete) {
        if(filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lornevel.roro.extra.FILENAME", filename);
            intent.putExtra("com.lornevel.roro.extra.MERGE_AND_DELETE", mergeAndDelete);
            loadingFilename = filename;
            startService(intent);
            if(filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Starts a save unless the name is empty, the map is null, or that same file is already being
     * saved. The map is registered under the filename before the saver starts, so the registry
     * holds it by the name sent in the intent. The saver runs as a foreground service through
     * ContextCompat.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null
                && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cacheMap);
            intent.putExtra("com.lornevel.roro.extra.FILENAME", filename);
            savingFilename = filename;
            // A change made after this moment may not be in the written file, so a successful save
            // marks the cache saved only up to here and not up to the time it finished.
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Saves the current map under any filename, not only currentFilename.
     */
    final void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Makes the map for filename the current one. If none is registered, an empty map is created,
     * registered, made current at once and a load is started; when the loader reports LOADED for
     * this still-current name, the receiver calls this method again with saveCurrentFirst true and
     * the registered map is taken. If one is registered, callbacks are reattached, since onDestroy
     * may have cleared them, and when asked and the maps differ, merge is called on it with the
     * old current map.
     */
    final void selectCache(String filename, boolean saveCurrentFirst) {
        // Fetch the cache for this filename, if it still exists.
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            // Not in memory. Create a new cache for this filename and load its data
            newCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteCallback);
            newCache.statusListener = statusListener;
            AudioCacheService.registerCache(filename, newCache);
            cache = newCache;
            startLoader(filename);
        } else {
            // Already in memory, no need to load
            newCache.deleteListener = deleteCallback;
            newCache.statusListener = statusListener;
            if (saveCurrentFirst && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        // Updated in both branches, so a download started before the load finishes is already
        // tagged with the new name.
        currentFilename = filename;
    }

    /**
     * Each AudioCache event goes through LocalBroadcastManager, so only receivers in this process
     * get it.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lornevel.roro.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lornevel.roro.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lornevel.roro.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lornevel.roro.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lornevel.roro.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lornevel.roro.extra.FROM_URI", fromUri);
        intent.putExtra("com.lornevel.roro.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lornevel.roro.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lornevel.roro.extra.FROM_URI", fromUri);
        intent.putExtra("com.lornevel.roro.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.lornevel.roro.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lornevel.roro.extra.FROM_URI", uri);
        intent.putExtra("com.lornevel.roro.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE, so a receiver that reads the message must handle
     * its absence.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lornevel.roro.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lornevel.roro.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.lornevel.roro.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lornevel.roro.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.lornevel.roro.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public final boolean downloadWithOptions(final String uri, boolean overwrite, final boolean startAfterDownload, final PendingIntent autoplayIntent) {
        // A uri that is already pending returns true without taking another hold, so duplicate
        // requests do not raise the count.
        if (isPending(uri)) {
            // Already being downloaded
            return true;
        } else {
            // Every request past the pending check raises the foreground count. All downloads
            // share one notification id, so the notification stays until the count is back at
            // zero. A request that starts no download lowers it again before it returns.
            startForegroundNotification(getNotificationBuilder()
                    .setContentText("")
                    .build());
            // A null cache or a null or empty uri skips the download and goes to the release
            // below, returning false.
            if (cache != null && uri != null && uri.length() > 0) {
                // With overwrite set, the cached check is skipped and a new download is always
                // attempted when the network is available.
                if (!overwrite && cache.isCached(uri)) {
                    String targetPath = cache.getPath(uri);
                    File f = new File(targetPath);
                    // Only a file that still exists counts; a cached entry whose file is gone goes
                    // on to a new download with a freshly generated path.
                    if (f.exists()) {
                        // Already on disk, ignore this repeat download request
                        cache.setState(uri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(uri, targetPath);
                        stopForegroundNotification();
                        return true;
                    } // else it's no longer on disk, so fall through and add it again
                }
                // Attempt to do the download and set its state appropriately
                if(NetworkChecker.isAvailable()) {
                    cache.setState(uri, CacheItem.CacheState.QUEUED);
                    // Generate a path where we will eventually put the file
                    File cacheDir = new File(cache.getDirectory());
                    cacheDir.mkdirs();
                    String path = cache.generatePath(uri);
                    cache.setPath(uri, path); // make sure we store the filename that was generated

                    // Now just start the download in a service
                    final Intent downloader = new Intent(this, FileDownloader.class);
                    downloader.putExtra("com.lornevel.roro.extra.FROM_URI", uri);
                    downloader.putExtra("com.lornevel.roro.extra.TO_PATH", cache.getPath(uri));
                    downloader.putExtra("com.lornevel.roro.extra.ACCEPT_HEADER", "audio/*");
                    downloader.putExtra("com.lornevel.roro.extra.AUTOPLAY", startAfterDownload);
                    // This tag lets FileDownloaderReceiver tell whether a result belongs to the
                    // cache that is current when it arrives; results for another cache are passed
                    // on to AudioCacheUpdater.
                    downloader.putExtra("com.lornevel.roro.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    downloader.putExtra("com.lornevel.roro.extra.TIMESTAMP", System.currentTimeMillis());
                    if(autoplayIntent != null) {
                        downloader.putExtra("com.lornevel.roro.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    downloader.putExtra("com.lornevel.roro.extra.OVERWRITE", false);
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html"); // Reject HTML responses
                    downloader.putStringArrayListExtra("com.lornevel.roro.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    // The uri is marked pending only after the downloader starts, and the hold
                    // taken above stays until a DOWNLOADED, CANCELLED or ERROR result for this uri
                    // releases it.
                    startService(downloader);
                    addPendingDownload(uri);
                    return true;
                }
            }
            // Reached by every request that started no download, so the hold taken above is given
            // back.
            stopForegroundNotification();
        }
        return false;
    }

    @Override
    public final boolean download(String uri) {
        // A plain download: no overwrite, no autoplay.
        return downloadWithOptions(uri, false, false, null);
    }

    /**
     * Each setter here does nothing once cache is null, which is the case after onDestroy.
     */
    @Override
    public final void setItemSize(String uri, int fileSizeInBytes) {
        if (cache != null) {
            cache.setSize(uri, fileSizeInBytes);
        }
    }

    @Override
    public final void setItemState(String uri, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(uri, state);
        }
    }

    @Override
    public final void setItemSizeAndState(String uri, int fileSizeInBytes, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setSizeAndState(uri, fileSizeInBytes, state);
        }
    }

    @Override
    public final void setItemFlag(String uri, boolean state) {
        // Sets the item's downloaded flag through setDownloaded, not its state.
        if (cache != null) {
            cache.setDownloaded(uri, state);
        }
    }

    /**
     * Returns true whenever the network is available and the key is cached, even if the stored
     * path is empty or the file is already gone; actual removal runs asynchronously through
     * CacheFileDeleter and its result is reported by broadcast. Returns false for a null cache, an
     * empty key, no network or an uncached key.
     */
    @Override
    public final boolean deleteItem(final String key) {
        if (cache != null && key != null && key.length() > 0) {
            // Attempt to delete it and set its state appropriately
            if (NetworkChecker.isAvailable() && cache.isCached(key)) {
                final String path = cache.getPath(key);
                if(path != null && path.length() > 0) {
                    File f = new File(path);
                    if (f.exists()) {
                        new CacheFileDeleter(new CacheFileDeleter.DeleteCallback() {
                            @Override
                            public final void onDeleteFinished(boolean result) {
                                // On success the item is kept in the cache but marked not
                                // downloaded and READY, and DELETED is broadcast; on failure only
                                // an ERROR with the path is sent and the item is left as it was.
                                if (result) {
                                    cache.setDownloaded(key, false);
                                    cache.setState(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else { // file was already gone
                        // A missing file gets the same state reset as a successful delete, but no
                        // DELETED broadcast.
                        cache.setDownloaded(key, false);
                        cache.setState(key, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String key) {
        // With no cache this returns CacheItem.empty() instead of null.
        if (cache != null) {
            return cache.getItem(key);
        } // else
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key) {
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }

    @Override
    public final boolean isItemCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    @Override
    public final String getItemPath(String key) {
        // The string getters below return an empty string when there is no cache.
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    @Override
    public final String getItemName(String key) {
        if (cache != null) {
            return cache.getName(key);
        }
        return "";
    }

    @Override
    public final String getCacheDirectory() {
        if(cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * Attached to each map this service makes current, and also to registered maps it takes back.
     * Every status change stamps lastChangeTime, which makes the current cache count as unsaved,
     * then broadcasts STATUS_CHANGE with the state's enum name and key before forwarding to
     * listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.lornevel.roro.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.lornevel.roro.extra.STATUS", status.name());
            intent.putExtra("com.lornevel.roro.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if(listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * A null or empty filename is ignored; a null map removes the entry for that name. The map
     * itself is created on first use.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if(filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                cacheMaps.put(filename, cacheMap);
            } else { // remove it
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when the name is not
     * registered.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cacheMap = null;
        if(filename != null && filename.length() > 0) {
            if(cacheMaps != null) {
                cacheMap = cacheMaps.get(filename);
            }
        }
        return cacheMap;
    }

    /**
     * Records a "notfound_" flag for the filename in this service's private preferences; apply
     * writes it in the background without reporting failure.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    @Override
    public void onCreate() {
        // The broadcast manager must be fetched first, since every receiver registration below
        // uses it.
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Fetch the notification manager
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Create a channel if we are on a new enough OS version that channels are supported
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel is low importance, hidden on the lock screen and has no badge, lights or
            // vibration, so progress updates stay quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has usually made a map already; it is replaced only when null or
        // when it is the EMPTY_CACHE sentinel, then given this service's status listener.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteCallback);
        }
        cache.statusListener = statusListener;

        // Listens for every FileDownloader result; these drive item state and the release of
        // notification holds.
        if(fileDownloaderReceiver == null) {
            IntentFilter downloadedFilter = new IntentFilter("com.lornevel.roro.FileDownloader.broadcast.DOWNLOADED");
            downloadedFilter.addAction("com.lornevel.roro.FileDownloader.broadcast.DOWNLOADING");
            downloadedFilter.addAction("com.lornevel.roro.FileDownloader.broadcast.PROGRESS");
            downloadedFilter.addAction("com.lornevel.roro.FileDownloader.broadcast.CANCELLED");
            downloadedFilter.addAction("com.lornevel.roro.FileDownloader.broadcast.ERROR");
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloadedFilter);
        }

        // Listens for save results; savingFilename starts empty so no save is seen as running.
        if(saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.lornevel.roro.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.lornevel.roro.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.lornevel.roro.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
            savingFilename = "";
        }

        // Listens for load results; loadingFilename starts empty so the first load of any name is
        // accepted.
        if(loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.lornevel.roro.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.lornevel.roro.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.lornevel.roro.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.lornevel.roro.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFilename = "";
        }

        // Listens for AudioCacheUpdater results, which finish downloads for caches that were not
        // current when they completed.
        if(updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.lornevel.roro.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.lornevel.roro.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.lornevel.roro.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no helper result can reach this instance after its cache
        // is cleared.
        if(fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename here lets the final save below start even if a save of the
            // same file was still running.
            savingFilename = "";
        }
        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cache is set to null, because the save needs the current map.
        saveCurrentCache();
        // The maps can stay reachable through the static registry after this instance is gone, so
        // their callbacks into this service are cleared. cache is then null, and every item method
        // checks for that.
        if(cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        if(cacheMaps != null) {
            for (AudioCacheMap cacheMap : cacheMaps.values()) {
                cacheMap.statusListener = null;
                cacheMap.deleteListener = null;
            }
        }
        // Later calls through the AudioCacheManager methods see null and return their empty
        // results.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each request is routed by its action. START_NOT_STICKY means Android does not restart
        // the service with a null intent after killing it.
        String action = intent.getAction();
        if(action.equals("com.lornevel.roro.AudioCache.action.START")) {
            // Nothing to do on start
        } else if(action.equals("com.lornevel.roro.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing filename falls back to currentFilename; if that is empty too,
            // startSaver refuses the request.
            String filename = intent.getStringExtra("com.lornevel.roro.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED set, the save is skipped when no status change happened since
            // the start of the last save that ended SAVED.
            if (!intent.getBooleanExtra("com.lornevel.roro.extra.ONLY_IF_CHANGED", false) ||
                    hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if(action.equals("com.lornevel.roro.AudioCache.action.LOAD_CACHE")) {
            // The same fallback as for saving applies to the file to load.
            String filename = intent.getStringExtra("com.lornevel.roro.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // Example: while "a" is being saved, LOAD_CACHE for "a" sets queuedFilename to "a";
            // when the saver reports SAVED, CANCELLED or ERROR for "a", the load starts.
            if (filename != null && filename.equals(savingFilename)) {
                // The file is being saved right now: the saver receiver starts this load after.
                queuedFilename = filename;
            } else {
                startLoader(filename, intent.getBooleanExtra("com.lornevel.roro.extra.MERGE_AND_DELETE", false));
            }
        } else if(action.equals("com.lornevel.roro.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if(action.equals("com.lornevel.roro.AudioCache.action.DOWNLOAD")) {
            // The result of the request is not used here; outcomes are reported through the
            // broadcasts.
            downloadWithOptions(intent.getStringExtra("com.lornevel.roro.extra.FROM_URI"),
                            intent.getBooleanExtra("com.lornevel.roro.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.lornevel.roro.extra.AUTOPLAY", false),
                            intent.getParcelableExtra("com.lornevel.roro.extra.AUTOPLAY_INTENT"));
        } else if(action.equals("com.lornevel.roro.AudioCache.action.DELETE")) {
            // As with download, the boolean result is ignored and outcomes arrive as broadcasts.
            deleteItem(intent.getStringExtra("com.lornevel.roro.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Turns FileDownloader results into cache state changes, AudioCache broadcasts and
     * notification updates.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.lornevel.roro.extra.AUDIO_CACHE_FILENAME");
            // True when the download was tagged with the cache that is current now; a null tag
            // never matches.
            boolean isCurrentFilename =
                    (filename != null && filename.equals(currentFilename));
            // Downloader events are applied only when the download is tagged with the current
            // cache or its uri is already in it. Of the others, only a CANCELLED or ERROR is used
            // here: it ends the download's hold on the notification.
            if("com.lornevel.roro.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.lornevel.roro.extra.FROM_URI");
                if(uri != null && uri.length() > 0 &&
                        (isCurrentFilename || cache.contains(uri))) {
                    String path = intent.getStringExtra("com.lornevel.roro.extra.TO_PATH");
                    // The uri is also marked pending here, so its end event releases a hold even
                    // when the request did not come through downloadWithOptions.
                    cache.setState(uri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(uri);
                    broadcastDownloading(uri, path);
                }
            }
            if("com.lornevel.roro.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.lornevel.roro.extra.FROM_URI");
                if(uri != null && uri.length() > 0) {
                    if(isCurrentFilename || cache.contains(uri)) {
                        String path = intent.getStringExtra("com.lornevel.roro.extra.TO_PATH");
                        cache.setDownloaded(uri, true);
                        cache.setState(uri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.lornevel.roro.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lornevel.roro.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A PendingIntent that was cancelled is skipped and the
                                    // download still counts as finished.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Whether to release is decided before the uri is removed from the pending
                        // set, because isPending would be false afterwards.
                        boolean doRelease = false;
                        if (isCurrentFilename || isPending(uri)) {
                            doRelease = true;
                        }
                        removePendingDownload(uri);
                        broadcastDownloaded(uri, path);
                        if (doRelease) {
                            stopForegroundNotification();
                        }
                    }

                    //we got a download from a different audio cache
                    if(!isCurrentFilename) {

                        String path = intent.getStringExtra("com.lornevel.roro.extra.TO_PATH");

                        if(filename != null && !filename.isEmpty() &&
                           uri != null && !uri.isEmpty() &&
                           path != null && !path.isEmpty()) {

                            Intent updaterIntent = new Intent(
                                                        "com.lornevel.roro.AudioCacheUpdater.action.SET_DOWNLOADED",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheUpdater.class);

                            // All downloader extras, including the autoplay flag and intent, go on
                            // to the updater, which sends them back with its result so
                            // AudioCacheUpdaterReceiver can play and release.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.lornevel.roro.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.lornevel.roro.extra.KEY", uri);
                            updaterIntent.putExtra("com.lornevel.roro.extra.PATH", path);

                            // Runs as a foreground service through ContextCompat; if any of the
                            // three values is null or empty, nothing is sent and no hold is
                            // released on this path.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if("com.lornevel.roro.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.lornevel.roro.extra.FROM_URI");
                if(uri != null && uri.length() > 0 &&
                        (isCurrentFilename || cache.contains(uri))) {
                    long soFarBytes = intent.getLongExtra("com.lornevel.roro.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.lornevel.roro.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.lornevel.roro.extra.TO_PATH");
                    // Shows only the last path segment. Example: "/data/audio/song.mp3" becomes
                    // "song.mp3"; a path with only backslashes is split on the last backslash
                    // instead, and one with neither separator is shown whole.
                    String pathTail = "";
                    if (path != null) {
                        pathTail = path;
                        int index = pathTail.lastIndexOf('/');
                        if (index < 0) {
                            index = pathTail.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            pathTail = pathTail.substring(index+1);
                        }
                    }
                    final Notification noti = getNotificationBuilder()
                            .setContentText(pathTail)
                            .setProgress((int)totalBytes, (int)soFarBytes, false)
                            .build();

                    // Posting under the foreground id replaces the content of the existing
                    // notification rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, noti);
                }
            } else if("com.lornevel.roro.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.lornevel.roro.extra.FROM_URI");
                if(uri != null && uri.length() > 0 &&
                        (isCurrentFilename || cache.contains(uri))) {
                    // A cancelled download of the current cache ends its hold when tagged current
                    // or still pending; the item state is set regardless.
                    cache.setState(uri, CacheItem.CacheState.CANCELLED);
                    if(isCurrentFilename || isPending(uri)) {
                        removePendingDownload(uri);
                        stopForegroundNotification();
                    }
                } else if (isPending(uri)) {
                    // A download for a cache no longer current still ends its hold on the
                    // notification.
                    removePendingDownload(uri);
                    stopForegroundNotification();
                }
            } else if("com.lornevel.roro.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.lornevel.roro.extra.FROM_URI");
                if(uri != null && uri.length() > 0 &&
                        (isCurrentFilename || cache.contains(uri))) {
                    // A downloader message is passed on with the uri; without one, only the
                    // generic ERROR with an empty FILE is sent.
                    cache.setState(uri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.lornevel.roro.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(uri, errorMessage);
                    } else {
                        broadcastError();
                    }
                    if(isCurrentFilename || isPending(uri)) {
                        removePendingDownload(uri);
                        stopForegroundNotification();
                    }
                } else if (isPending(uri)) {
                    // A download for a cache no longer current still ends its hold on the
                    // notification.
                    removePendingDownload(uri);
                    stopForegroundNotification();
                }
            }
        }
    }

    /**
     * Handles results only for the save that is running now, so a late result for an earlier file
     * is ignored. All three outcomes clear savingFilename and start any load queued behind that
     * save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.lornevel.roro.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filenameFromSaver = intent.getStringExtra("com.lornevel.roro.extra.FILENAME");
                if (filenameFromSaver != null &&
                        filenameFromSaver.equals(savingFilename)) {
                    // Only SAVED advances the saved time; a cancelled or failed save leaves the
                    // changes counted as unsaved.
                    lastSavedTime = savingStartTime;
                    broadcastSaved(filenameFromSaver);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if("com.lornevel.roro.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filenameFromSaver = intent.getStringExtra("com.lornevel.roro.extra.FILENAME");
                if(filenameFromSaver != null &&
                        filenameFromSaver.equals(savingFilename)) {
                    broadcastCancelled(filenameFromSaver);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if("com.lornevel.roro.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filenameFromSaver = intent.getStringExtra("com.lornevel.roro.extra.FILENAME");
                if(filenameFromSaver != null &&
                        filenameFromSaver.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * SAVED carries only the filename that was written.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lornevel.roro.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lornevel.roro.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the downloader reports DOWNLOADING for a uri of the current cache.
     */
    private void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.lornevel.roro.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lornevel.roro.extra.FROM_URI", key);
        intent.putExtra("com.lornevel.roro.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Applies load results. Plain loads count only for the file that is still current;
     * merge-and-delete loads fold another cache file into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.lornevel.roro.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filenameFromLoader = intent.getStringExtra("com.lornevel.roro.extra.FILENAME");
                if (filenameFromLoader != null && filenameFromLoader.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.lornevel.roro.extra.MERGE_AND_DELETE", false);
                    // Example: current file "b", loaded file "a". The map for "a" takes in the map
                    // of "b", becomes current and is registered under "b"; the file "a" is deleted
                    // and flagged not found, and the registry entry for "a" is dropped.
                    if (mergeAndDelete) {
                        // Merge the cache of this filename into the current one, then delete its file
                        if (filenameFromLoader.length() > 0 &&
                                !filenameFromLoader.equals(currentFilename)) {
                            AudioCacheMap cacheToBeDeleted = getCache(filenameFromLoader);
                            if (cacheToBeDeleted != null) {
                                cacheToBeDeleted.deleteListener = deleteCallback;
                                cacheToBeDeleted.statusListener = statusListener;
                                if (cacheToBeDeleted != cache && cache != null) {
                                    cacheToBeDeleted.merge(cache);
                                }
                                cache = cacheToBeDeleted;
                                // Register the merged cache under the current filename
                                registerCache(currentFilename, cache);
                                // The name is resolved inside the app's private files directory,
                                // where getFileStreamPath looks.
                                File file = getFileStreamPath(filenameFromLoader);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new CacheFileDeleter(new CacheFileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onDeleteFinished(boolean result) {
                                            // no-op
                                        }
                                    }).execute(filePath);
                                }
                                markNotFound(AudioCacheService.this, filenameFromLoader);
                                if (filenameFromLoader.length() > 0 &&
                                        cacheMaps != null) {
                                    cacheMaps.remove(filenameFromLoader);
                                }
                                // Marks the merged map as unsaved, so the next save writes it
                                // under the current filename.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filenameFromLoader);
                            }
                        }
                    } else {
                        // A load for a file that is no longer current is ignored and its map is
                        // not made current.
                        if (filenameFromLoader.equals(currentFilename)) {
                            selectCache(filenameFromLoader, true);
                            if (filenameFromLoader.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            // Marks the freshly selected map as changed, so the next conditional
                            // or automatic save writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filenameFromLoader);
                            loadingFilename = "";
                        }
                    }
                }
            } else if("com.lornevel.roro.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    // Only the running load's cancellation is reported; an earlier one is ignored.
                    String filenameFromLoader = intent.getStringExtra("com.lornevel.roro.extra.FILENAME");
                if(filenameFromLoader != null &&
                        filenameFromLoader.equals(loadingFilename)) {
                    broadcastCancelled(filenameFromLoader);
                    loadingFilename = "";
                }
            } else if("com.lornevel.roro.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // A missing file in a merge-and-delete load is only flagged; for a plain load the
                // generic error is sent if it is still the running load.
                String filenameFromLoader = intent.getStringExtra("com.lornevel.roro.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lornevel.roro.extra.MERGE_AND_DELETE", false);
                // No error is reported for merge-and-delete loads
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filenameFromLoader);
                } else {
                    if (filenameFromLoader != null &&
                            filenameFromLoader.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if("com.lornevel.roro.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors in merge-and-delete loads are dropped; a plain load's error is reported
                // only when it is the running load.
                String filenameFromLoader = intent.getStringExtra("com.lornevel.roro.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lornevel.roro.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // No error is reported for merge-and-delete loads
                } else {
                    if (filenameFromLoader != null &&
                            filenameFromLoader.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Finishes downloads that were handed to AudioCacheUpdater. Holds are released only for uris
     * still pending, so a download already released by FileDownloaderReceiver is not released
     * twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.lornevel.roro.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.lornevel.roro.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.lornevel.roro.extra.PATH");
                    if (intent.getBooleanExtra("com.lornevel.roro.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.lornevel.roro.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    boolean doRelease = false;
                    if (isPending(key)) {
                        doRelease = true;
                    }
                    removePendingDownload(key);
                    // DOWNLOADED is broadcast with the key and path the updater sends back, even
                    // when the uri was no longer pending.
                    broadcastDownloaded(key, path);
                    if (doRelease) {
                        stopForegroundNotification();
                    }
                }
            } else if("com.lornevel.roro.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.lornevel.roro.extra.KEY");
                if(key != null && key.length() > 0) {
                    // A cancelled or failed update releases the hold only for a pending uri and
                    // sends no broadcast.
                    if(isPending(key)) {
                        removePendingDownload(key);
                        stopForegroundNotification();
                    }
                }
            } else if("com.lornevel.roro.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.lornevel.roro.extra.KEY");
                if(key != null && key.length() > 0) {
                    if(isPending(key)) {
                        removePendingDownload(key);
                        stopForegroundNotification();
                    }
                }
            }
        }
    }

}
