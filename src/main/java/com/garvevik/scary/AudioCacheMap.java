/*
 * Tracks sounds by their URI key in an access-ordered LinkedHashMap that evicts the least recently
 * used entry once the size exceeds capacity, deleting that entry's file. Entries are created
 * implicitly by the setters and read through the getters. save and load persist the map as a count
 * followed by key, file name, state name, pinned flag and priority for each entry. Entry access
 * synchronizes on the map, and status notifications are sent after the lock is released.
 */
package com.garvevik.scary;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: entries by the URI of their sound, at most capacity of them. When one more is
 * added, the entry used longest ago is dropped; a dropped entry has its file deleted and the
 * delete listener told. The map is kept in a file in the app's files folder.
 */
public class AudioCacheMap {

    /**
     * Told the key and path of each file the map deletes, and whether the file is gone afterwards.
     */
    public interface DeleteListener {
        void onFileDeleted(String url, String filePath, boolean successful);
    }

    /** The map that stands for no cache; it holds nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Folder of the downloaded files, set by init. */
    private static volatile String directory = "";

    /**
     * Both listeners are volatile so they can be replaced without the lock, and each use copies
     * the field to a local first.
     */
    volatile DeleteListener deleteListener;
    volatile CacheStatusListener statusListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // The third argument, true, orders the map by access, so get and put move an entry to the
        // end and the eldest entry is the one used longest ago.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // The entry is removed by hand and false returned so that deleteFile receives the
                // evicted item. For example, with capacity 2, adding a third key drops whichever
                // of the first two was read or written longest ago. This runs inside put, so the
                // delete listener can be called while the map's lock is held.
                if (size() > AudioCacheMap.this.capacity) {
                    remove(eldest.getKey());
                    deleteFile(eldest.getKey(), eldest.getValue());
                }
                return false;
            }
        };
    }

    /** Puts the downloads in the app's external cache folder, or its internal one when there is none. */
    static void init(Context context) {
        File base = context.getExternalCacheDir();
        directory = new File(base != null ? base : context.getCacheDir(), "audio").getPath();
    }

    public String getDirectory() {
        return directory;
    }

    /** A new path in the cache folder for the sound at uri. */
    public String createPath(String uri) {
        // The query and fragment are stripped before the file name is taken, and the hex hash of
        // the full URI is put in front. For example, a hash of 0x1f2a and .../clip.mp3?x=1 give
        // 1f2a_clip.mp3, so the same file name under different URIs gets different paths.
        return new File(directory, Integer.toHexString(uri.hashCode()) + "_" + AudioCacheService.getFileName(uri.replaceAll("[?#].*", ""))).getPath();
    }

    /**
     * Get-or-create: a missing key gets a fresh entry, and adding it can evict another. On EMPTY
     * nothing is stored and a new detached CacheItem is returned, so writes to it have no effect
     * on the map.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null && this != EMPTY) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item != null ? item : new CacheItem();
    }

    /**
     * containsKey does not count as an access, so it leaves the LRU order alone.
     */
    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** The entry of key, or CacheItem.empty() when there is none. */
    public synchronized CacheItem getItem(String key) {
        // Unlike item, this never creates an entry, though a found entry becomes the most recently
        // used.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /** The file of key is downloaded. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // pinned is the flag that setDownloaded and load set, so a key with an entry but no
        // recorded download is false.
        return item != null && item.pinned;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    public synchronized void setPath(String key, String path) {
        item(key).fileName = path;
    }

    /** The key whose file is at path, or "" when there is none. */
    public synchronized String getKey(String path) {
        // A linear scan over all entries. Iterating entrySet does not change the access order, and
        // the first match wins.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().fileName.equals(path)) {
                return entry.getKey();
            }
        }
        return "";
    }

    public synchronized CacheItem.CacheState getState(String key) {
        // Goes through getItem, so a missing key reports the state of CacheItem.empty().
        return getItem(key).state;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).pinned = downloaded;
    }

    public synchronized void setPriority(String key, int priority) {
        item(key).priority = priority;
    }

    /**
     * The progress is stored under one lock hold and the state under another inside setStatus, so
     * a reader can briefly see the new progress with the old state.
     */
    public void setStatusWithProgress(String key, int progress, CacheItem.CacheState state) {
        synchronized (this) {
            item(key).progress = progress;
        }
        setStatus(key, state);
    }

    /** Sets the state of key and tells the status listener. */
    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            item(key).state = state;
        }
        // The listener runs after the lock is released, so the map stays unlocked while it works.
        CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /** Drops the entry of key, deleting its file. */
    public void remove(String key) {
        CacheItem item;
        synchronized (this) {
            // The entry is removed under the lock, but its file is deleted outside it.
            item = items.remove(key);
        }
        if (item != null) {
            deleteFile(key, item);
        }
    }

    private void deleteFile(String key, CacheItem item) {
        // An entry with no path has no file, so nothing is deleted and the listener is not told.
        if (item.fileName.length() > 0) {
            File file = new File(item.fileName);
            // A file that is already gone counts as deleted.
            boolean deleted = file.delete() || !file.exists();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onFileDeleted(key, item.fileName, deleted);
            }
        }
    }

    /** Adds the entries of other, replacing those of the same key. */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            // The entries of other are copied under other's lock and inserted under this map's
            // lock, so the two locks are never held together. The CacheItem objects end up shared
            // by both maps, and each put can evict from this map.
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Adds the entries of the file; stops early when task is cancelled. Throws
     * FileNotFoundException when there is no such file.
     */
    public void load(Context context, String fileName, CancelableTask task) throws IOException {
        // The count is read first and the loop stops early on cancel, leaving the rest unread.
        // Loading more entries than capacity evicts the earliest ones and deletes their files.
        // progress is not stored, so loaded entries keep the default that new CacheItem() gives.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            for (int n = in.readInt(); n > 0 && !task.isCancelled(); n--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.priority = in.readInt();
                synchronized (this) {
                    items.put(key, item);
                }
            }
        } catch (IllegalArgumentException e) {
            // An unknown state name makes valueOf throw IllegalArgumentException, which is
            // reported as an IOException naming the file.
            throw new IOException("Bad cache file " + fileName, e);
        }
    }

    /** Writes the entries to the file; stops early, leaving the file unwritten, when task is cancelled. */
    public void save(Context context, String fileName, CancelableTask task) throws IOException {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (this) {
            entries = new ArrayList<>(items.entrySet());
        }
        // The entries are written to a temporary file that is then renamed over the real one, so
        // an interrupted write never leaves a partial file under fileName.
        File temp = new File(context.getFilesDir(), fileName + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            // The count is written before the loop, so a cancelled write holds fewer entries than
            // it claims, which is why a cancelled file is deleted rather than renamed.
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (task.isCancelled()) break;
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.pinned);
                out.writeInt(item.priority);
            }
        }
        // On cancel the temporary file is discarded silently, and only a failed rename throws.
        if (task.isCancelled() || !temp.renameTo(context.getFileStreamPath(fileName))) {
            temp.delete();
            if (!task.isCancelled()) throw new IOException("Unable to write cache file " + fileName);
        }
    }
}
