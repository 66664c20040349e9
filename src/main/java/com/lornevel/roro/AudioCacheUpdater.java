package com.lornevel.roro;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache that is not the current one: KEY is marked downloaded at
 * PATH in the cache AUDIO_CACHE_FILENAME (the registered map, else the one in its file), and that
 * cache's file is saved. Broadcasts SAVED or ERROR. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.saveNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || !"com.lornevel.roro.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction())) {
            return;
        }
        String filename = request.getStringExtra("com.lornevel.roro.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.lornevel.roro.extra.KEY");
        String path = request.getStringExtra("com.lornevel.roro.extra.PATH");
        Intent intent = new Intent("com.lornevel.roro.AudioCacheUpdater.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lornevel.roro.extra.KEY", key);
        intent.putExtra("com.lornevel.roro.extra.PATH", path);
        intent.putExtra("com.lornevel.roro.extra.AUTOPLAY", request.getBooleanExtra("com.lornevel.roro.extra.AUTOPLAY", false));
        intent.putExtra("com.lornevel.roro.extra.AUTOPLAY_INTENT",
                (PendingIntent) request.getParcelableExtra("com.lornevel.roro.extra.AUTOPLAY_INTENT"));
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
            if (cacheMap == null) {
                cacheMap = AudioCacheMap.readFrom(file);
            }
            cacheMap.setPath(key, path);
            cacheMap.setDownloaded(key, true);
            cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
            cacheMap.writeTo(file);
        } catch (IOException e) {
            e.printStackTrace();
            intent.setAction("com.lornevel.roro.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
