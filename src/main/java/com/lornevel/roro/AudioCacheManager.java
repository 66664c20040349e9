package com.lornevel.roro;

import android.app.PendingIntent;

/**
 * What a bound caller can ask of the audio cache. AudioCacheService implements it and hands itself
 * out through ServiceBinder.
 */
public interface AudioCacheManager {
    boolean downloadWithOptions(String uri, boolean overwrite, boolean startAfterDownload, PendingIntent autoplayIntent);

    boolean download(String uri);

    void setItemSize(String uri, int fileSizeInBytes);

    void setItemState(String uri, CacheItem.CacheState state);

    void setItemSizeAndState(String uri, int fileSizeInBytes, CacheItem.CacheState state);

    void setItemFlag(String uri, boolean state);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isItemCached(String key);

    String getItemPath(String key);

    String getItemName(String key);

    String getCacheDirectory();
}
