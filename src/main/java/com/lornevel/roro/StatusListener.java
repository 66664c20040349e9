/*
 * A single callback that receives the item's key and its new CacheItem state.
 */
package com.lornevel.roro;

/**
 * Told of every state change of an item in an AudioCacheMap.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
