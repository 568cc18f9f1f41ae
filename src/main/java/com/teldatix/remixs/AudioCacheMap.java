package com.teldatix.remixs;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The download cache: one CacheItem per track URI, least recently used first. Past maxEntries the
 * eldest unpinned items leave and their files are deleted. Methods are synchronized because the
 * services use the map from their worker threads.
 */
public class AudioCacheMap {

    public interface MapDeleteListener {
        void onDelete(String key, String path, boolean completed);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public MapDeleteListener deleteListener;
    public CacheEventListener.ItemStatusListener statusListener;

    private int maxEntries;

    // Access order: each read or write of an entry makes it the youngest.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxEntries, MapDeleteListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
    }

    /**
     * Adds the entries of other that this map lacks. For a key in both this map's item stays; only
     * when it is not pinned and other's is does it take other's pin with its file name (the
     * downloaded copy is the one worth keeping), and an item with no file name takes other's.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> theirs = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem their = entry.getValue();
                if (mine == null) {
                    items.put(entry.getKey(), their);
                } else if (!mine.downloaded && their.downloaded) {
                    mine.downloaded = true;
                    mine.fileName = their.fileName;
                } else if (mine.fileName.length() == 0) {
                    mine.fileName = their.fileName;
                }
            }
            trim(null);
        }
    }

    public synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    /**
     * True for an item whose status is not NONE.
     */
    public synchronized boolean isTracked(String key) {
        CacheItem item = items.get(key);
        return item != null && item.status != CacheItem.CacheStatus.NONE;
    }

    /**
     * A copy of the item, so a caller on another thread reads one consistent state;
     * CacheItem.empty() when absent.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /**
     * Creates the item if needed. statusListener is told when the status changes, outside the lock,
     * since it broadcasts and may call back into the map.
     */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.status != status;
            item.status = status;
            trim(key);
        }
        CacheEventListener.ItemStatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setPinned(String key, boolean pinned) {
        obtain(key).downloaded = pinned;
        trim(key);
    }

    public synchronized void setSize(String key, int size) {
        obtain(key).size = size;
        trim(key);
    }

    public void setSizeAndStatus(String key, int size, CacheItem.CacheStatus status) {
        setSize(key, size);
        setStatus(key, status);
    }

    public synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName != null ? fileName : "";
        trim(key);
    }

    public synchronized void setPosition(String key, int ms) {
        obtain(key).position = ms;
        trim(key);
    }

    /**
     * A file name for key not used by another entry nor by a file in the directory: the hex hash of
     * the key, then "_1", "_2"... if taken, with the extension of the key's last path segment.
     */
    public synchronized String newFileName(String key) {
        String segment = Uri.parse(key).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? segment.substring(dot) : "";
        String base = String.format(Locale.US, "%08x", key.hashCode());
        String name = base + extension;
        for (int counter = 1; isTaken(key, name); counter++) {
            name = base + "_" + counter + extension;
        }
        return name;
    }

    /**
     * The directory plus the item's file name; "" when it has none.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? getFilePath(item) : "";
    }

    /**
     * Where a download of key is written before it is complete; "" when the item has no file.
     */
    public String getTempPath(String key) {
        String path = getFilePath(key);
        return path.length() > 0 ? path + ".tmp" : "";
    }

    /**
     * The app's folder on external storage (the map has no Context to ask for it).
     */
    public String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/com.teldatix.remixs/files/audio_cache";
    }

    /**
     * maxEntries and the entries, eldest first, with every CacheItem field, as JSON.
     */
    public synchronized String toJson() throws JSONException {
        JSONArray entries = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            entries.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName)
                    .put("status", item.status.name()).put("downloaded", item.downloaded)
                    .put("size", item.size).put("position", item.position));
        }
        return new JSONObject().put("maxEntries", maxEntries).put("entries", entries).toString();
    }

    /**
     * Reads what toJson wrote: its maxEntries, and its entries in their order. An unknown status
     * name throws IllegalArgumentException.
     */
    public synchronized void readJson(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        maxEntries = root.getInt("maxEntries");
        JSONArray entries = root.getJSONArray("entries");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.fileName = entry.getString("fileName");
            item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
            item.downloaded = entry.getBoolean("downloaded");
            item.size = entry.getInt("size");
            item.position = entry.getInt("position");
            items.put(entry.getString("key"), item);
        }
        trim(null);
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copies.put(entry.getKey(), copy(entry.getValue()));
        }
        return copies;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.fileName = item.fileName;
        copy.status = item.status;
        copy.downloaded = item.downloaded;
        copy.size = item.size;
        copy.position = item.position;
        return copy;
    }

    private String getFilePath(CacheItem item) {
        return item.fileName.length() > 0 ? getDirectory() + "/" + item.fileName : "";
    }

    // Iterates without get(), which would reorder the access-ordered map during the loop.
    private boolean isTaken(String key, String name) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && name.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return new File(getDirectory(), name).exists();
    }

    /**
     * Past maxEntries the eldest unpinned items leave, except keep (the item just written). Each
     * one's file is deleted and deleteListener told, for items that had a file.
     */
    private void trim(String keep) {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > maxEntries && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            String key = entry.getKey();
            if (!entry.getValue().downloaded && !key.equals(keep)) {
                String path = getFilePath(entry.getValue());
                iterator.remove();
                if (path.length() > 0) {
                    File file = new File(path);
                    boolean deleted = file.delete() || !file.exists();
                    if (deleteListener != null) {
                        deleteListener.onDelete(key, path, deleted);
                    }
                }
            }
        }
    }
}
