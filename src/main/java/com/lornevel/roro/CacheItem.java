package com.lornevel.roro;

/**
 * One cached audio file. The key is the uri it is downloaded from.
 */
public class CacheItem {
    public enum CacheState {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}

    public String key = "";
    public String path = "";
    public int size;
    public CacheState state = CacheState.READY;
    public boolean downloaded;

    public CacheItem(String key) {
        this.key = key;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
