/*
 * Ordered list of AudioItems with a current index, a position, and repeat and shuffle modes,
 * stepped through by next and previous. A playlist comes either from Builder, filled from a
 * screen's resource string arrays, or from a PlaylistLoader that read the JSON written by
 * PlaylistLoader.save, with the same keys both ways. PlaylistExpander is a Builder whose cancel,
 * checked between items, stops the fill; the loader's FAILED state likewise stops a read. Track
 * type names map to AudioItem types through a lazily filled static table.
 */
package com.garvevik.scary;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The sounds of a screen in their order, with the current one and the play modes.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistType { MANUAL }

    /** MANUAL: the user asked for the next sound; AUTOMATIC: a sound ended. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /** The track type names of the resource arrays, filled by ensureInitialized. */
    private static Map<String, AudioItem.Type> trackTypes;

    public String playlistId;
    /** Class name of the screen that owns the playlist. */
    public String ownerId;
    public String sourceId;
    public String title;
    /** Folder of the asset sounds inside the app's assets; null or empty for the top. */
    public String folder;
    public String description;
    public String imageUrl;
    public String tag;
    public PlaylistType type = PlaylistType.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public Builder.ExpanderState expanderState = Builder.ExpanderState.EXPANDABLE;
    public final List<AudioItem> items = new ArrayList<>();
    /** Playback position in the current sound, in milliseconds. */
    public int position;
    /**
     * -1 means no current sound; getCurrentItem then gives null, and next starts at index 0.
     */
    private int currentIndex = -1;

    /**
     * Copies the builder's fields, and its items into this playlist's own list; description stays
     * null and currentIndex stays -1, since Builder has neither.
     */
    Playlist(Builder builder) {
        playlistId = builder.id;
        ownerId = builder.ownerClassName;
        sourceId = builder.sourceId;
        title = builder.title;
        folder = builder.folder;
        imageUrl = builder.imageUrl;
        tag = builder.tag;
        type = builder.type;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        expanderState = builder.expanderState;
        items.addAll(builder.items);
    }

    /**
     * The playlist that loader read from its file.
     */
    public Playlist(PlaylistLoader loader, Context context) throws IOException {
        try {
            // Requires a loader whose load finished, because json is set only once load gets past
            // reading.
            JSONObject json = loader.json;
            // save leaves out keys whose value is null, so optString with a null fallback restores
            // them as null.
            playlistId = json.optString("id", null);
            ownerId = json.optString("owner", null);
            sourceId = json.optString("source", null);
            title = json.optString("title", null);
            folder = json.optString("folder", null);
            description = json.optString("description", null);
            imageUrl = json.optString("imageUrl", null);
            tag = json.optString("tag", null);
            // The enum names, index, position and items are required: a missing key throws
            // JSONException and an unknown name throws IllegalArgumentException, both rethrown as
            // IOException.
            type = PlaylistType.valueOf(json.getString("type"));
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            expanderState = Builder.ExpanderState.valueOf(json.getString("expanderState"));
            currentIndex = json.getInt("currentIndex");
            position = json.getInt("position");
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(AudioItem.Type.valueOf(o.getString("type")), o.optString("uri", null),
                        o.optString("title", null), o.optString("description", null));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                items.add(item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad playlist file", e);
        }
    }

    /** Fills the table of track type names once. */
    static synchronized void ensureInitialized() {
        // Synchronized on the class, so two first callers still fill the table only once; it is
        // never cleared afterwards.
        if (trackTypes == null) {
            trackTypes = new HashMap<>();
            trackTypes.put("asset", AudioItem.Type.ASSET);
            trackTypes.put("remote", AudioItem.Type.REMOTE);
            trackTypes.put("live", AudioItem.Type.LIVE);
        }
    }

    /** The type of a track type name of the resource arrays; an unknown name is an asset. */
    static AudioItem.Type trackType(String name) {
        ensureInitialized();
        AudioItem.Type t = trackTypes.get(name);
        // A null or unknown name, for example "video", falls back to ASSET.
        return t != null ? t : AudioItem.Type.ASSET;
    }

    /**
     * Whether the screen's playlist goes through the playlist manager: true once its playlist file
     * (the screen's class name + "_playlist.json") exists, or when its track types name a remote
     * file or a live stream.
     */
    public static boolean isExpandable(Context context) {
        // For example, a screen class ForestScreen checks ForestScreen_playlist.json in its files
        // folder, then the array resource ForestScreen_track_types.
        String name = context.getClass().getSimpleName();
        if (new File(context.getFilesDir(), name + "_playlist.json").exists()) {
            return true;
        }
        Resources res = context.getResources();
        int typesId = res.getIdentifier(name + "_track_types", "array", context.getPackageName());
        // getIdentifier gives 0 when there is no such array, and then only the file decides.
        if (typesId != 0) {
            for (String t : res.getStringArray(typesId)) {
                // One "remote" or "live" entry is enough; names that map to ASSET, unknown ones
                // included, never make it expandable.
                if (trackType(t) != AudioItem.Type.ASSET) {
                    return true;
                }
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Stored unchecked; getCurrentItem and isCurrent treat an out-of-range index as no current
        // sound.
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Moves to the sound after the current one and returns its index, or -1 with the index left
     * as it is when there is none. A sound that ended (AUTOMATIC) is played again under ONE_TRACK;
     * after the last sound, ALL_TRACKS goes back to the first.
     */
    public int next(AdvanceType advance) {
        int index;
        // ONE_TRACK repeats only on AUTOMATIC; a MANUAL next moves on just as under OFF.
        if (advance == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            index = currentIndex;
        } else if (currentIndex + 1 < items.size()) {
            index = currentIndex + 1;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            // Wraps to the first sound; an empty list can't wrap, so it falls through to -1.
            index = 0;
        } else {
            return -1;
        }
        currentIndex = index;
        return index;
    }

    /**
     * Moves to the sound before the current one and returns its index: from the first, to the
     * last under ALL_TRACKS, else it stays on the first. -1 for an empty playlist.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // For example, index 2 goes to 1, while index 0 or -1 goes to the last sound under
        // ALL_TRACKS and to 0 otherwise.
        if (currentIndex > 0) {
            currentIndex--;
        } else {
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        return currentIndex;
    }

    /**
     * The same playlist: the same id and owner, and the same sounds in the same order.
     */
    public boolean isSame(Playlist other) {
        // Title, modes, current index and position are not compared; size is checked first so the
        // item loop stays in range for both lists.
        if (other == null || !ObjectUtils.areEqual(playlistId, other.playlistId)
                || !ObjectUtils.areEqual(ownerId, other.ownerId) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Items are compared pairwise by position, so the same sounds in another order are not
            // the same.
            if (!AudioItem.isSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a playlist from the four resource arrays of a screen.
     */
    public static class Builder {
        /**
         * Inside PlaylistExpander the name ExpanderState means that class's own enum, not this
         * one.
         */
        public enum ExpanderState { NOT_EXPANDABLE, EXPANDABLE }

        public String id;
        public String ownerClassName;
        public String sourceId;
        public String title;
        public String folder;
        public String imageUrl;
        public String tag;
        public PlaylistType type = PlaylistType.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ExpanderState expanderState = ExpanderState.EXPANDABLE;
        final List<AudioItem> items = new ArrayList<>();

        /**
         * Lets PlaylistExpander set id and owner itself, without a Context.
         */
        Builder() {
        }

        /** The playlist of the screen context, which owns it. */
        public Builder(Context context) {
            // The full class name, package included, becomes the owner id.
            ownerClassName = context.getClass().getName();
        }

        /**
         * One sound per file; a missing title or description is left null. Stops early when
         * cancelled.
         */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Clearing first makes a second call replace the sounds rather than append to them.
            items.clear();
            // isCancelled is checked before each sound, so a cancel keeps the sounds added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // Shorter arrays give defaults: with 3 files and 2 titles the third title is null,
                // and with no type names every sound is ASSET via trackType(null).
                items.add(new AudioItem(trackType(i < trackTypes.length ? trackTypes[i] : null), files[i],
                        i < titles.length ? titles[i] : null, i < descriptions.length ? descriptions[i] : null));
            }
            return this;
        }

        boolean isCancelled() {
            // A plain Builder never stops; PlaylistExpander overrides this with its state.
            return false;
        }

        public Playlist build() {
            return new Playlist(this);
        }
    }

    /**
     * Builds a playlist's sounds for the playlist manager; cancel stops it.
     */
    public static class PlaylistExpander extends Builder {
        /**
         * Separate from Builder.ExpanderState and the inherited expanderState field; state below
         * holds this one.
         */
        public enum ExpanderState { STARTED, IN_PROGRESS, DONE, CANCELLED }

        /**
         * Volatile so that a cancel from another thread is seen by the loop in setTracks.
         */
        public volatile ExpanderState state = ExpanderState.STARTED;

        public PlaylistExpander(String playlistId, String ownerId) {
            id = playlistId;
            ownerClassName = ownerId;
        }

        public Builder expandTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = ExpanderState.IN_PROGRESS;
            setTracks(files, titles, descriptions, trackTypes);
            // A cancel during the fill leaves state CANCELLED rather than DONE, with the sounds
            // added so far still in items.
            if (!isCancelled()) {
                state = ExpanderState.DONE;
            }
            return this;
        }

        public void cancel() {
            // Takes effect at the next sound setTracks adds, and also turns an expansion that is
            // already DONE into CANCELLED.
            state = ExpanderState.CANCELLED;
        }

        @Override public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist file, JSON in the app's files folder. Setting state to FAILED
     * cancels a load.
     */
    public static class PlaylistLoader {
        public enum LoadState { STARTED, EXECUTED, FINISHED, ERROR, FAILED }

        /**
         * STARTED, then EXECUTED once read, then FINISHED, or ERROR for bad JSON; FAILED is set
         * from outside and cancels.
         */
        public volatile LoadState state = LoadState.STARTED;
        /** When the file was saved, in milliseconds since 1970. */
        public long timestamp;
        JSONObject json;
        /**
         * Null for the no-argument loader, which can only load; save reads this playlist.
         */
        private final Playlist playlist;

        public PlaylistLoader() {
            this(null);
        }

        /** A loader that saves playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.FAILED;
        }

        /**
         * Throws FileNotFoundException for a missing file and IOException for one that is not a
         * playlist.
         */
        public void load(Context context, String filename) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // Cancellation is checked between 8 KiB reads, so a FAILED set meanwhile ends the
                // read early.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // A cancelled load returns quietly, leaving json null and state FAILED.
            if (isCancelled()) return;
            state = LoadState.EXECUTED;
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // A missing or non-numeric timestamp is also a JSONException, so such a file is
                // rejected as bad.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = LoadState.ERROR;
                throw new IOException("Bad playlist file " + filename, e);
            }
            // A cancel during parsing keeps FAILED instead of FINISHED.
            if (!isCancelled()) state = LoadState.FINISHED;
        }

        public void save(Context context, String filename) throws IOException {
            try {
                // Uses the same keys the Playlist(PlaylistLoader, Context) constructor reads, plus
                // timestamp for PlaylistLoader.timestamp.
                JSONObject json = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.playlistId).put("owner", playlist.ownerId)
                        .put("source", playlist.sourceId).put("title", playlist.title)
                        .put("folder", playlist.folder).put("description", playlist.description)
                        .put("imageUrl", playlist.imageUrl).put("tag", playlist.tag)
                        .put("type", playlist.type.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("expanderState", playlist.expanderState.name())
                        .put("currentIndex", playlist.currentIndex).put("position", playlist.position);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("type", item.type.name()).put("uri", item.uri)
                            .put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                json.put("items", array);
                // MODE_PRIVATE replaces any existing file of that name in the app's files folder.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                throw new IOException("Unable to write playlist file " + filename, e);
            }
        }
    }
}
