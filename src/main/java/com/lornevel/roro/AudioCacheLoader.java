package com.lornevel.roro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new AudioCacheMap, registers it with AudioCacheService and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR. MERGE_AND_DELETE is handed back as it came.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) {
            return;
        }
        String filename = request.getStringExtra("com.lornevel.roro.extra.FILENAME");
        Intent intent = new Intent();
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lornevel.roro.extra.FILENAME", filename);
        intent.putExtra("com.lornevel.roro.extra.MERGE_AND_DELETE",
                request.getBooleanExtra("com.lornevel.roro.extra.MERGE_AND_DELETE", false));
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(getFileStreamPath(filename)));
            intent.setAction("com.lornevel.roro.AudioCacheLoader.broadcast.LOADED");
        } catch (FileNotFoundException e) {
            intent.setAction("com.lornevel.roro.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (IOException e) {
            e.printStackTrace();
            intent.setAction("com.lornevel.roro.AudioCacheLoader.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
