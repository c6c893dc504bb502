/*
 * Keeps a playlist's tracks, its current index and its shuffle and repeat modes, and steps through
 * them: next and previous both go through move, which walks playOrder, either list order or the
 * shuffled index order. PlaylistBuilder turns parallel string arrays into items and can be stopped
 * from another thread through its volatile state, then build copies its fields into a new
 * Playlist. PlaylistFile saves every field but playerState as JSON in an app-private file and
 * loads it back, and the Playlist(PlaylistFile, Context) constructor copies what load read. The
 * shared Random is created lazily by ensureInitialized, which shuffle calls first.
 */
package com.miletia.trumpetsound.trumpetmusic;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with its play order, repeat mode and current track.
 */
public class Playlist {
    public enum PlaylistSource {
        AUTOMATIC
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum AddReason {
        MANUAL,
        AUTOMATIC
    }

    /**
     * Shared by every playlist's shuffle; null until ensureInitialized creates it.
     */
    private static Random random;

    public String id;
    public String name;
    public PlaylistSource source;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * The builder's state at build time, or the value read from file.
     */
    public PlaylistBuilder.BuildState buildState;
    /**
     * Set by addTracks to the time the build finished.
     */
    public long timestamp;
    public List<AudioItem> items;
    /**
     * A permutation of 0 to size()-1, read only in SHUFFLE mode; playOrder replaces it when its
     * length no longer matches the items.
     */
    public List<Integer> shuffleOrder;
    /**
     * Index into items; it may be out of range, in which case getCurrentIndex reports -1.
     */
    public int currentTrack;
    /**
     * Copied, saved and loaded with the playlist, but not read by this class's own methods.
     */
    public int currentPosition;
    /**
     * Never saved, so a loaded playlist starts as Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Used by the builder and by PlaylistFile.load, which fill in the fields.
     */
    Playlist() {
    }

    /**
     * The playlist a file loaded.
     */
    public Playlist(PlaylistFile file, Context context) {
        // The lists are shared with the loaded playlist, not copied, and playerState keeps its
        // Stopped default.
        Playlist loaded = file.playlist;
        id = loaded.id;
        name = loaded.name;
        source = loaded.source;
        folder = loaded.folder;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        buildState = loaded.buildState;
        timestamp = loaded.timestamp;
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
        currentTrack = loaded.currentTrack;
        currentPosition = loaded.currentPosition;
    }

    /**
     * Sets up the state shared by all playlists, once.
     */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * Whether this app's playlist is built by the playlist manager, loaded from and saved to its
     * file, rather than inline by the screen.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int size() {
        // Null items count as empty, so the index checks below answer false rather than throw.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        // Out-of-range values, including an index left over after items shrink, read as -1.
        return isValidIndex(currentTrack) ? currentTrack : -1;
    }

    public void setCurrentIndex(int index) {
        // No range check: an invalid index is stored and later reads as no current track.
        currentTrack = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentTrack;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    /**
     * The same playlist: the same id and name, whatever its items.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Null ids or names compare equal through ObjectUtils.equal.
        return other != null && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(name, other.name);
    }

    /**
     * A new random play order of all the indexes.
     */
    public void shuffle() {
        ensureInitialized();
        List<Integer> order = indexes();
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /**
     * Every index in list order.
     */
    private List<Integer> indexes() {
        List<Integer> order = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A missing order, or one sized for an older item list such as 3 entries for 4 items,
            // is reshuffled; an order of the right size is reused, so next and previous stay
            // consistent.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // Sequential order is rebuilt on each call as 0 to size()-1.
        return indexes();
    }

    /**
     * Moves to the next track in play order and returns its index, or -1 at the end when the
     * repeat mode does not wrap. With ONE_TRACK an automatic move stays on the same track.
     */
    public int next(AddReason reason) {
        return move(1, reason);
    }

    public int previous() {
        // Always MANUAL, so ONE_TRACK repeat never holds a backward step.
        return move(-1, AddReason.MANUAL);
    }

    private int move(int step, AddReason reason) {
        // An empty playlist answers -1 and leaves currentTrack untouched.
        if (size() == 0) {
            return -1;
        }
        int current = getCurrentIndex();
        // An automatic advance in ONE_TRACK mode replays the current track without moving.
        if (current != -1 && repeatMode == RepeatMode.ONE_TRACK && reason == AddReason.AUTOMATIC) {
            return current;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(current);
        // With no valid current track, either direction starts at the first entry of the play
        // order.
        if (position == -1) {
            currentTrack = order.get(0);
            return currentTrack;
        }
        position += step;
        if (position < 0 || position >= order.size()) {
            // Without ALL_TRACKS, stepping past either end answers -1 and keeps currentTrack on
            // the last track played.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            // Adding the size first keeps the remainder non-negative: with 3 entries, 3 becomes 0
            // and -1 becomes 2.
            position = (position + order.size()) % order.size();
        }
        currentTrack = order.get(position);
        return currentTrack;
    }

    public static class PlaylistBuilder {
        public enum BuildState {
            PENDING,
            BUILDING,
            CANCELLED,
            DONE
        }

        public String playlistId;
        public String name;
        public PlaylistSource source;
        public String folder;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Volatile so a cancel() from another thread is seen by the addTracks loop.
         */
        public volatile BuildState state = BuildState.PENDING;
        public List<AudioItem> items;
        public long timestamp;
        public int currentTrack;
        public int currentPosition;

        /**
         * The context is not used; all fields keep their defaults.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.name = name;
            playlist.source = source;
            playlist.folder = folder;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.buildState = state;
            playlist.timestamp = timestamp;
            // The item list is shared with the builder, not copied.
            playlist.items = items;
            playlist.currentTrack = currentTrack;
            playlist.currentPosition = currentPosition;
            // Only SHUFFLE gets an order; a sequential playlist leaves shuffleOrder null.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /**
         * Makes one item for each entry of the four parallel arrays; arrays that are missing or
         * of unequal length give no items. Stops early once cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] trackTypes) {
            // Clearing items first means arrays that fail the checks leave no items, so the built
            // playlist has size 0.
            state = BuildState.BUILDING;
            items = null;
            if (files != null && titles != null && descriptions != null && trackTypes != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == trackTypes.length) {
                items = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; ++i) {
                    // A cancel leaves state CANCELLED, the items made so far and the previous
                    // timestamp.
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.ItemBuilder itemBuilder = new AudioItem.ItemBuilder();
                    itemBuilder.uri = files[i];
                    itemBuilder.title = titles[i];
                    itemBuilder.description = descriptions[i];
                    // A type name that is not an ItemType constant throws IllegalArgumentException
                    // from valueOf.
                    itemBuilder.type = AudioItem.ItemType.valueOf(trackTypes[i]);
                    items.add(itemBuilder.build());
                }
            }
            timestamp = System.currentTimeMillis();
            state = BuildState.DONE;
            return this;
        }

        public void cancel() {
            state = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as JSON in an app-private file.
     */
    public static class PlaylistFile {
        public enum State {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED,
            FAILED
        }

        /**
         * Volatile so a cancel set on another thread is seen by load's item loop.
         */
        public volatile State state = State.PENDING;
        /**
         * Time of the last save, or the value read by the last completed load.
         */
        public long savedMillis;
        /**
         * Set by the constructor or by a load that reached DONE; save reads every field from it.
         */
        Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when the file is absent and IOException when it cannot be
         * read or parsed; returns early, CANCELLED, once state is set to CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                // openFileInput throws FileNotFoundException, an IOException, when the file is
                // absent; that reaches the second catch.
                JSONObject json = new JSONObject(Streams.readText(context.openFileInput(filename)));
                Playlist loaded = new Playlist();
                // save's put of a null value removes the key, so absent keys here fall back to
                // null.
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                String source = json.optString("source", null);
                loaded.source = source != null ? PlaylistSource.valueOf(source) : null;
                loaded.folder = json.optString("folder", null);
                // These keys are required: a missing one throws JSONException and a bad enum name
                // IllegalArgumentException, both turned into IOException below.
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                String buildState = json.optString("buildState", null);
                loaded.buildState = buildState != null ? PlaylistBuilder.BuildState.valueOf(buildState) : null;
                loaded.timestamp = json.getLong("timestamp");
                loaded.currentTrack = json.getInt("currentTrack");
                loaded.currentPosition = json.getInt("currentPosition");
                // Optional, since save writes it only when a shuffle order exists.
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    loaded.shuffleOrder = new ArrayList<>(order.length());
                    for (int i = 0; i < order.length(); i++) {
                        loaded.shuffleOrder.add(order.getInt(i));
                    }
                }
                JSONArray items = json.getJSONArray("items");
                loaded.items = new ArrayList<>(items.length());
                for (int i = 0; i < items.length(); i++) {
                    // A cancelled load returns with playlist and savedMillis unchanged, because
                    // both are assigned only after the whole list is read.
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject item = items.getJSONObject(i);
                    AudioItem.ItemBuilder builder = new AudioItem.ItemBuilder();
                    builder.uri = item.optString("uri", null);
                    builder.title = item.optString("title", null);
                    builder.description = item.optString("description", null);
                    builder.artist = item.optString("artist", null);
                    builder.album = item.optString("album", null);
                    builder.year = item.optString("year", null);
                    builder.type = AudioItem.ItemType.valueOf(item.getString("type"));
                    loaded.items.add(builder.build());
                }
                savedMillis = json.getLong("savedMillis");
                playlist = loaded;
                state = State.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * Writes all fields but playerState and replaces the file; state goes from RUNNING to DONE
         * or FAILED.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("source", playlist.source != null ? playlist.source.name() : null);
                json.put("folder", playlist.folder);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("buildState", playlist.buildState != null ? playlist.buildState.name() : null);
                json.put("timestamp", playlist.timestamp);
                json.put("currentTrack", playlist.currentTrack);
                json.put("currentPosition", playlist.currentPosition);
                // An absent order is left out, which load reads back as null.
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                JSONArray items = new JSONArray();
                // Using size() makes null items write an empty array.
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.items.get(i);
                    JSONObject itemJson = new JSONObject();
                    itemJson.put("uri", item.uri);
                    itemJson.put("title", item.title);
                    itemJson.put("description", item.description);
                    itemJson.put("artist", item.artist);
                    itemJson.put("album", item.album);
                    itemJson.put("year", item.year);
                    // Each item needs a type, since load reads it with getString and fails without
                    // it.
                    itemJson.put("type", item.type.name());
                    items.put(itemJson);
                }
                json.put("items", items);
                // Stored in the file too, so a later load reads the same time back.
                savedMillis = System.currentTimeMillis();
                json.put("savedMillis", savedMillis);
                // MODE_PRIVATE replaces any existing file of that name.
                Streams.writeText(context.openFileOutput(filename, Context.MODE_PRIVATE), json.toString());
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Unable to write playlist file " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }
    }
}
