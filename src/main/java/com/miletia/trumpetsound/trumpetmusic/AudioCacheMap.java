package com.miletia.trumpetsound.trumpetmusic;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: track uri to CacheItem, least recently used first, of at most maxEntries
 * entries. An entry pushed out by a newer one has its downloaded file deleted. Every method is
 * synchronized, since the service, the sync task and the loader, saver and updater threads share
 * a map.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String fileURI, String filePath, boolean wasDeleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told of every change of an entry's state.
     */
    public StatusListener statusListener;
    /**
     * Told whether the file of a pushed-out entry was deleted.
     */
    public DeleteListener deleteListener;

    private final int maxEntries;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxEntries, DeleteListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
        // Access order: each get moves the entry to the end, so the eldest is the least recently
        // used.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() > AudioCacheMap.this.maxEntries) {
                    onEvicted(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    private void onEvicted(String fileURI, CacheItem item) {
        if (item.pinned) {
            String filePath = filePathOf(item);
            if (filePath.length() > 0) {
                boolean deleted = new File(filePath).delete();
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(fileURI, filePath, deleted);
                }
            }
        }
    }

    private CacheItem getOrCreate(String fileURI) {
        CacheItem item = items.get(fileURI);
        if (item == null) {
            item = new CacheItem();
            items.put(fileURI, item);
        }
        return item;
    }

    public synchronized boolean isCached(String fileURI) {
        return items.containsKey(fileURI);
    }

    public synchronized CacheItem getItem(String fileURI) {
        CacheItem item = items.get(fileURI);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheItemState getState(String fileURI) {
        return getItem(fileURI).state;
    }

    public synchronized void setState(String fileURI, CacheItem.CacheItemState state) {
        CacheItem item = getOrCreate(fileURI);
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(fileURI, state);
            }
        }
    }

    public synchronized void setProgress(String fileURI, int percent) {
        getOrCreate(fileURI).progress = percent;
    }

    public synchronized void setProgressAndState(String fileURI, int percent, CacheItem.CacheItemState state) {
        setProgress(fileURI, percent);
        setState(fileURI, state);
    }

    public synchronized void setHasFile(String fileURI, boolean hasFile) {
        getOrCreate(fileURI).pinned = hasFile;
    }

    public synchronized boolean hasFile(String fileURI) {
        return getItem(fileURI).pinned;
    }

    /**
     * A name made from a digest of the whole uri, so it differs for every uri, followed by the
     * extension of the uri's last path segment: "http://h/a/b.mp3?x=1" gives "<hex digits>.mp3".
     */
    public String makeFileName(String fileURI) {
        String hex;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(fileURI.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                builder.append(String.format("%02x", b & 0xff));
            }
            hex = builder.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
        return hex + AudioItem.getExtension(fileURI);
    }

    public synchronized void setFileName(String fileURI, String fileName) {
        getOrCreate(fileURI).fileName = fileName;
    }

    public synchronized String getFileName(String fileURI) {
        return getItem(fileURI).fileName;
    }

    public String getCacheDir() {
        return CacheSettings.getDownloadDir();
    }

    private String filePathOf(CacheItem item) {
        if (item.fileName == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(getCacheDir(), item.fileName).getPath();
    }

    /**
     * The cache folder and the entry's file name, "" when the entry has no file name.
     */
    public synchronized String getFilePath(String fileURI) {
        return filePathOf(getItem(fileURI));
    }

    public synchronized void setSavedPosition(String fileURI, int millis) {
        getOrCreate(fileURI).savedPosition = millis;
    }

    public synchronized int getSavedPosition(String fileURI) {
        return getItem(fileURI).savedPosition;
    }

    /**
     * Copies every entry of other into this map, replacing this map's entry for the same uri.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
    }

    /**
     * Reads the entries of an app-private file written by save, adding them to this map. Throws
     * FileNotFoundException when the file is absent and IOException when it cannot be read or
     * parsed.
     */
    public void load(Context context, String filename) throws IOException {
        String text = Streams.readText(context.openFileInput(filename));
        try {
            JSONArray array = new JSONObject(text).getJSONArray("items");
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    CacheItem item = new CacheItem();
                    item.fileName = json.getString("fileName");
                    item.pinned = json.getBoolean("pinned");
                    item.state = CacheItem.CacheItemState.valueOf(json.getString("state"));
                    item.progress = json.getInt("progress");
                    item.savedPosition = json.getInt("savedPosition");
                    items.put(json.getString("uri"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable audio cache file " + filename, e);
        }
    }

    /**
     * Writes the entries, least recently used first, to an app-private file as JSON.
     */
    public void save(Context context, String filename) throws IOException {
        String text;
        try {
            JSONArray array = new JSONArray();
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject json = new JSONObject();
                    json.put("uri", entry.getKey());
                    json.put("fileName", item.fileName);
                    json.put("pinned", item.pinned);
                    json.put("state", item.state.name());
                    json.put("progress", item.progress);
                    json.put("savedPosition", item.savedPosition);
                    array.put(json);
                }
            }
            text = new JSONObject().put("items", array).toString();
        } catch (JSONException e) {
            throw new IOException("Unable to write audio cache file " + filename, e);
        }
        Streams.writeText(context.openFileOutput(filename, Context.MODE_PRIVATE), text);
    }
}
