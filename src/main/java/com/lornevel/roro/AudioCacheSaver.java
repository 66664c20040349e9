package com.lornevel.roro;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to the app's private file of that name and broadcasts
 * SAVED or ERROR. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of a foreground save, on the channel AudioCacheService creates. */
    static Notification saveNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_save_notification, saveNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) {
            return;
        }
        String filename = request.getStringExtra("com.lornevel.roro.extra.FILENAME");
        Intent intent = new Intent("com.lornevel.roro.AudioCacheSaver.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lornevel.roro.extra.FILENAME", filename);
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        if (cacheMap != null) {
            try {
                cacheMap.writeTo(getFileStreamPath(filename));
                intent.setAction("com.lornevel.roro.AudioCacheSaver.broadcast.SAVED");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
