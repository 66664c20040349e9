package com.lornevel.roro;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

/**
 * The cached audio files by uri, least recently used first. Past its capacity the map drops its
 * least recently used item and deletes that item's file. It is saved to and loaded from a file as
 * a JSON array of its items.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean result);
    }

    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                deleteFile(eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final CacheItem item) {
        if (item.path.length() > 0 && new File(item.path).exists()) {
            new CacheFileDeleter(new CacheFileDeleter.DeleteCallback() {
                @Override
                public final void onDeleteFinished(boolean result) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(item.key, item.path, result);
                    }
                }
            }).execute(item.path);
        }
    }

    /** The item for key, created and put last in the order when there is none. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    private void changeState(CacheItem item, CacheItem.CacheState state) {
        item.state = state;
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(item.key, state);
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /** The name of the file at the uri. */
    public String getName(String key) {
        String name = key != null ? Uri.parse(key).getLastPathSegment() : null;
        return name != null ? name : "";
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        changeState(item(key), state);
    }

    public synchronized void setSizeAndState(String key, int size, CacheItem.CacheState state) {
        CacheItem item = item(key);
        item.size = size;
        changeState(item, state);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    /** Android points java.io.tmpdir at the app's cache directory, which needs no Context. */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
    }

    /** A path in getDirectory() named after the uri, keeping its file's extension. */
    public String generatePath(String uri) {
        String name = getName(uri);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : "";
        return new File(getDirectory(), UUID.nameUUIDFromBytes(uri.getBytes()) + extension).getAbsolutePath();
    }

    /** Other's items enter this map. Where both hold a key, other's item wins. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(otherItems);
        }
    }

    synchronized void writeTo(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : items.values()) {
                array.put(new JSONObject()
                        .put("key", item.key)
                        .put("path", item.path)
                        .put("size", item.size)
                        .put("state", item.state.name())
                        .put("downloaded", item.downloaded));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /** Throws FileNotFoundException when there is no file, another IOException when it is unreadable. */
    static AudioCacheMap readFrom(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            JSONArray array = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = map.item(json.getString("key"));
                item.path = json.getString("path");
                item.size = json.getInt("size");
                item.state = CacheItem.CacheState.valueOf(json.getString("state"));
                item.downloaded = json.getBoolean("downloaded");
            }
            return map;
        } catch (JSONException | RuntimeException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }
}
