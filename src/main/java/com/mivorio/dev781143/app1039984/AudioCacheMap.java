package com.mivorio.dev781143.app1039984;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache entries of one cache file, keyed by the track's URI, least recently used first.
 * Holds at most size entries: adding one more evicts the oldest and deletes its file. Every
 * change of an entry's state, progress or cached flag is told to statusListener. Safe to use
 * from the loader's, saver's and screens' worker threads; listeners are called without the lock.
 */
public final class AudioCacheMap {

    interface AudioCacheMapDeleteListener {
        void onDeleted(String fromUri, String toPath, boolean deleted);
    }

    /**
     * Stands for no map; holds nothing.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheApi.AudioCacheStatusListener statusListener;
    AudioCacheMapDeleteListener deleteListener;

    private final int size;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int size, AudioCacheMapDeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * The app's directory on external storage, which needs no storage permission.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev781143.app1039984/files/audio_cache").getPath();
    }

    synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * A copy of the entry, or CacheItem.empty() for a URI with none.
     */
    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.locked;
    }

    synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.fileName : "";
    }

    /**
     * The cached file's path for a URI key. A key that is no entry's URI is taken as a file name
     * in the cache directory (the screens pass CacheItem.fileName). "" for no name.
     */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return pathOf(item != null ? item.fileName : key);
    }

    private String pathOf(String name) {
        return name == null || name.length() == 0 ? "" : getDirectory() + "/" + name;
    }

    /**
     * The entry's file name if it has one, else a new one made from the URI's hash and extension
     * that no other entry uses.
     */
    synchronized String generateFileName(String uri) {
        CacheItem item = items.get(uri);
        if (item != null && item.fileName.length() > 0) {
            return item.fileName;
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        String suffix = extension == null || extension.length() == 0 ? "" : "." + extension;
        String base = Integer.toHexString(uri.hashCode());
        String name = base + suffix;
        for (int n = 1; isFileNameUsed(name); n++) {
            name = base + "_" + n + suffix;
        }
        return name;
    }

    private boolean isFileNameUsed(String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    void setFileName(String uri, String name) {
        update(uri, null, -1, null, name);
    }

    void setState(String uri, CacheItem.CacheState state) {
        update(uri, state, -1, null, null);
    }

    void setProgress(String uri, int percent) {
        update(uri, null, percent, null, null);
    }

    void setProgress(String uri, int percent, CacheItem.CacheState state) {
        update(uri, state, percent, null, null);
    }

    void setCached(String uri, boolean cached) {
        update(uri, null, -1, cached, null);
    }

    /**
     * Sets the given values (null or -1 for those left as they are) on the URI's entry, making it
     * if needed, then tells statusListener if the state, progress or cached flag changed.
     */
    private void update(String uri, CacheItem.CacheState state, int percent, Boolean cached, String fileName) {
        AudioCacheApi.AudioCacheStatusListener listener;
        CacheItem.CacheState newState;
        List<Map.Entry<String, String>> evicted;
        synchronized (this) {
            CacheItem item = items.get(uri);
            boolean changed = item == null;
            if (item == null) {
                item = new CacheItem();
                items.put(uri, item);
            }
            if (state != null && state != item.state) {
                item.state = state;
                changed = true;
            }
            if (percent >= 0 && percent != item.progress) {
                item.progress = percent;
                changed = true;
            }
            if (cached != null && cached != item.locked) {
                item.locked = cached;
                changed = true;
            }
            if (fileName != null) {
                item.fileName = fileName;
            }
            evicted = evict();
            listener = changed ? statusListener : null;
            newState = item.state;
        }
        deleteFiles(evicted);
        if (listener != null) {
            listener.onStatusChanged(uri, newState);
        }
    }

    /**
     * Adds copies of other's entries, replacing this map's entries for the same URIs.
     */
    void merge(AudioCacheMap other) {
        List<Map.Entry<String, String>> evicted;
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : other.entries()) {
                items.put(entry.getKey(), entry.getValue());
            }
            evicted = evict();
        }
        deleteFiles(evicted);
    }

    private synchronized List<Map.Entry<String, CacheItem>> entries() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
        }
        return entries;
    }

    /**
     * Removes the oldest entries above size; returns URI to path for each whose file exists.
     */
    private List<Map.Entry<String, String>> evict() {
        List<Map.Entry<String, String>> evicted = new ArrayList<>();
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > size && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            String path = pathOf(entry.getValue().fileName);
            iterator.remove();
            if (path.length() > 0 && new File(path).exists()) {
                evicted.add(new AbstractMap.SimpleEntry<>(entry.getKey(), path));
            }
        }
        return evicted;
    }

    private void deleteFiles(List<Map.Entry<String, String>> evicted) {
        for (Map.Entry<String, String> uriAndPath : evicted) {
            boolean deleted = new File(uriAndPath.getValue()).delete();
            AudioCacheMapDeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(uriAndPath.getKey(), uriAndPath.getValue(), deleted);
            }
        }
    }

    /**
     * The entries as written to a cache file, least recently used first.
     */
    synchronized JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("uri", entry.getKey())
                    .put("state", item.state.name())
                    .put("progress", item.progress)
                    .put("fileName", item.fileName)
                    .put("locked", item.locked));
        }
        return array;
    }

    /**
     * Adds the entries of a cache file written by toJson.
     */
    void load(JSONArray array) throws JSONException {
        AudioCacheMap loaded = new AudioCacheMap(size, null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            item.progress = object.getInt("progress");
            item.fileName = object.getString("fileName");
            item.locked = object.getBoolean("locked");
            loaded.items.put(object.getString("uri"), item);
        }
        merge(loaded);
    }
}
