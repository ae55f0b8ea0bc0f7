/*
 * Holds a screen's tracks in insertion order plus a separate play order, an int array of indexes
 * into items, which advance(), previous() and shuffle() use while shuffleMode is SHUFFLE; in
 * SEQUENTIAL mode play position and item index are the same. PlaylistExpander builds a Playlist
 * from parallel string arrays, reading M3U lists on the way, and PlaylistFile writes a playlist to
 * a JSON file and reads it back, with its current track, order and modes. Both helpers set the
 * shared static appContext.
 */
package com.dralerio.toplagumalaysia;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a screen with a current track. The items keep the order they were added in (the
 * list shows them so); previous() and advance() follow the play order, which shuffle() reorders
 * and which is used while shuffleMode is SHUFFLE.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** MANUAL is a skip the user asked for; COMPLETED is the end of the current track. */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    /** AUTOMATIC playlists are built from the app's resource arrays; USER ones by the user. */
    public enum PlaylistSource {
        AUTOMATIC,
        USER
    }

    /**
     * Shared by every playlist; reset() replaces it.
     */
    private static Random random = new Random();

    // The application context of the last screen that made an expander or manager that loaded a
    // playlist file, so that an expander made from an id and title (as the playlist managers do)
    // can open M3U assets.
    private static volatile Context appContext;

    /**
     * The playlist's identity: isSamePlaylist compares only this, and build() sets it from the
     * expander's key.
     */
    public String id;
    public String title;
    public String description;
    public String artwork;
    public String author;
    public String category;
    // Asset uris are relative to this folder when it is set.
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private PlaylistSource source = PlaylistSource.AUTOMATIC;
    private String ownerClassName;

    /**
     * Never replaced after construction; build() and fromJson hand in fresh lists, so the order
     * array's length matches its size.
     */
    private final List<AudioItem> items;
    // The play order: indexes into items.
    private int[] order;
    // Index into items of the current track; -1 when there is none.
    private int current;

    /**
     * Starts with the identity play order 0..n-1 and the first track current; an empty list gives
     * current -1.
     */
    private Playlist(List<AudioItem> items) {
        this.items = items;
        this.order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        this.current = items.isEmpty() ? -1 : 0;
    }

    /** True when any track of the resource arrays is an M3U playlist, which the manager expands. */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesId);
        String[] files = resources.getStringArray(filesId);
        // Walks types and reads files at the same index, so the files array must be at least as
        // long; an m3u type with an empty file entry does not count.
        for (int i = 0; i < types.length; i++) {
            if ("m3u".equals(types[i]) && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /** Starts a new random sequence for the shuffles that follow. */
    public static void reset() {
        random = new Random();
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(current);
    }

    public int currentIndex() {
        return current;
    }

    /**
     * Invalid indexes are ignored and current keeps its value; the play order is not touched, so
     * advance() continues from wherever the new track sits in it.
     */
    public void setCurrent(int index) {
        if (isValidIndex(index)) {
            current = index;
        }
    }

    public boolean isTrackAt(int index) {
        return current != -1 && current == index;
    }

    /**
     * Moves to the next track of the play order. On COMPLETED with ONE_TRACK the current track
     * stays. At the end of the order only ALL_TRACKS starts again; otherwise the current track
     * stays and false is returned.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a COMPLETED end repeats the track; a MANUAL skip still moves on under ONE_TRACK.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // In SEQUENTIAL mode with 3 tracks and current 2, position 3 is past the end: with OFF it
        // returns false and stays on 2, with ALL_TRACKS it wraps to 0.
        int position = playPosition() + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        current = trackAt(position);
        return true;
    }

    /** Moves to the previous track of the play order; from the first only ALL_TRACKS wraps. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // With 3 tracks and current 0, position -1 becomes 2 under ALL_TRACKS; under the other
        // modes false is returned and current is kept.
        int position = playPosition() - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        current = trackAt(position);
        return true;
    }

    /** Puts the tracks in a new random play order that starts with the current track. */
    public void shuffle() {
        // Each position i, from the last down, swaps with a random position 0..i, so every order
        // is equally likely.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // The current track is then swapped to the front, so advance() plays every other track
        // before coming back to it: shuffled [2, 0, 1] with current 0 becomes [0, 2, 1]. With
        // current -1 the shuffled order stays.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == current) {
                order[i] = order[0];
                order[0] = current;
                break;
            }
        }
    }

    private int trackAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private int playPosition() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return current;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == current) {
                return i;
            }
        }
        return -1;
    }

    /** The index of this very item object, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares references, so an equal but separate AudioItem is not found; indexOfFile
            // matches by uri instead.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first track with this uri, or -1. */
    public int indexOfFile(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first track
            // without one.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same id, whatever object or tracks hold it. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The very same object. */
    public boolean isSameAs(Playlist other) {
        return this == other;
    }

    /** The same tracks in the same list order. */
    public boolean hasSameTracks(Playlist other) {
        // Different sizes fail at once; otherwise each position goes through
        // AudioItem.isSameTrack, so the same tracks in another order do not match.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.isSameTrack(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist from tracks given as four parallel arrays (files, titles, descriptions,
     * types). Types "asset", "file" and "stream" give one track each; an "m3u" entry (a URL or an
     * asset) is read and each of its entries becomes a remote file. Reading those is the slow part
     * that cancel() stops.
     */
    public static class PlaylistExpander {

        /**
         * PENDING until addTracks starts, RUNNING while it reads, then FINISHED, also after a
         * failure or a cancel.
         */
        private enum State { PENDING, RUNNING, FINISHED }

        public String key;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String description;
        public String artwork;
        public String author;
        public String category;

        private String title;
        private final Context context;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile, so a thread polling isRunning or isPending sees the changes made by the thread
         * running addTracks.
         */
        private volatile State state = State.PENDING;
        /**
         * Set by cancel() from any thread; addTracks checks it between entries and readM3u between
         * lines.
         */
        private volatile boolean cancelled;
        /**
         * Set when an M3U could not be read; build() then returns null.
         */
        private boolean failed;

        public PlaylistExpander(Context context) {
            this.context = context;
            // Records the application context for later expanders made from an id and title, which
            // have no context of their own.
            appContext = context.getApplicationContext();
        }

        /**
         * This form has no context, so readM3u opens assets through the static appContext set
         * earlier by another expander or by PlaylistFile.toPlaylist.
         */
        public PlaylistExpander(String id, String title) {
            this.context = null;
            this.key = id;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesId, int titlesId,
                                              int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        /**
         * Blocks while M3U lists are read, and Android refuses network access on the main thread,
         * so URL lists need a worker thread. A second call appends to the same items.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            state = State.RUNNING;
            try {
                // The arrays are parallel, so titles, descriptions and types need an entry for
                // every file. A cancel stops before the next entry and keeps the tracks already
                // added.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    if ("m3u".equals(types[i])) {
                        readM3u(files[i]);
                    } else if ("asset".equals(types[i])) {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.ASSET));
                    } else if ("stream".equals(types[i])) {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.LIVE_STREAM));
                    } else {
                        // Any other type, "file" included, becomes a remote file.
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.REMOTE_FILE));
                    }
                }
            } catch (IOException e) {
                // A failed M3U ends the whole expansion: later entries are skipped and build()
                // gives null.
                e.printStackTrace();
                failed = true;
            } finally {
                // FINISHED is set even after an exception, so isRunning does not stay true.
                state = State.FINISHED;
            }
            return this;
        }

        // Each line that is neither blank nor a comment is a track, titled by the #EXTINF line
        // before it when there is one.
        private void readM3u(String location) throws IOException {
            InputStream in;
            // Only http and https locations are fetched; anything else is opened as an asset path.
            if (location.startsWith("http://") || location.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
                in = connection.getInputStream();
            } else {
                in = (context != null ? context : appContext).getAssets().open(location);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String line;
                String extinfTitle = null;
                // cancelled is checked before each line, so a cancel during a long list stops at
                // the next line.
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    // An #EXTINF line needs a comma; the text after the first comma becomes the
                    // title, so "#EXTINF:123,Song A" gives "Song A". One without a comma is
                    // skipped like any other comment.
                    if (line.startsWith("#EXTINF:") && line.indexOf(',') != -1) {
                        extinfTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // The trimmed line is the track's uri; without an #EXTINF title before it,
                        // the uri also serves as the title.
                        items.add(new AudioItem(line, extinfTitle != null ? extinfTitle : line, "",
                                AudioItem.Source.REMOTE_FILE));
                        // Cleared so a title applies only to the next track line; comment lines in
                        // between do not clear it.
                        extinfTitle = null;
                    }
                }
            } finally {
                reader.close();
            }
        }

        /** The playlist, or null when the expansion was cancelled or an M3U could not be read. */
        public Playlist build() {
            // A cancel at any time, even after addTracks has finished, makes build() return null.
            if (cancelled || failed) {
                return null;
            }
            // Copies the items, so later addTracks calls leave a built playlist unchanged.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = key;
            playlist.title = title;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.category = category;
            playlist.source = source;
            playlist.ownerClassName = ownerClassName;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // current is 0 on a new non-empty playlist, so in SHUFFLE mode the first track stays
            // first in the play order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == State.PENDING && !cancelled;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Saves a playlist as JSON to a file in the app's files directory and loads it back. The
     * timestamp is when the file was written. Setting cancelMode to CANCEL from another thread
     * stops a running load.
     */
    public static class PlaylistFile {

        public enum LoadCancelMode {
            NONE,
            CANCEL
        }

        private enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Polled between 1024-char reads in load(); save() ignores it.
         */
        public volatile LoadCancelMode cancelMode = LoadCancelMode.NONE;
        public long timestamp;

        /**
         * The playlist to save, or the one load() produced; null for a new PlaylistFile until a
         * load succeeds.
         */
        private Playlist playlist;
        private volatile State state = State.PENDING;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            // State moves to RUNNING, then to FINISHED, FAILED or CANCELLED; an IOException sets
            // FAILED and is rethrown, while a JSON error only sets FAILED.
            state = State.RUNNING;
            StringBuilder text = new StringBuilder();
            try {
                Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
                try {
                    char[] buffer = new char[1024];
                    int count;
                    // The flag is read after each chunk, and on a cancel all text read so far is
                    // dropped; playlist and timestamp stay as they were.
                    while ((count = reader.read(buffer)) != -1 && cancelMode != LoadCancelMode.CANCEL) {
                        text.append(buffer, 0, count);
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            if (cancelMode == LoadCancelMode.CANCEL) {
                state = State.CANCELLED;
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                // A missing timestamp or other required field throws JSONException, which is
                // recorded as FAILED and not thrown, so callers check hasFailed().
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                state = State.FINISHED;
            } catch (JSONException e) {
                e.printStackTrace();
                state = State.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                // Set before serializing, so the written file and this object carry the same
                // value.
                timestamp = System.currentTimeMillis();
                String text = toJson(playlist, timestamp).toString();
                Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
                try {
                    writer.write(text);
                } finally {
                    writer.close();
                }
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /** The loaded playlist. */
        public Playlist toPlaylist(Context context) {
            // Also records the application context, so later expanders built from an id and title
            // can open M3U assets.
            appContext = context.getApplicationContext();
            return playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        /**
         * JSONObject.put drops a key whose value is null, so unset fields are absent from the file
         * and come back as null through optString.
         */
        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("artwork", playlist.artwork);
            json.put("author", playlist.author);
            json.put("category", playlist.category);
            json.put("folder", playlist.folder);
            json.put("source", playlist.source.name());
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("playbackState", playlist.playbackState.name());
            // current and order are indexes into tracks, so the tracks array must keep list order
            // for them to stay valid.
            json.put("current", playlist.current);
            JSONArray order = new JSONArray();
            for (int index : playlist.order) {
                order.put(index);
            }
            json.put("order", order);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                // Enums are saved by name, so renaming a constant leaves older files unreadable by
                // fromJson.
                track.put("source", item.source.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        /**
         * Optional text fields fall back to null; source, the modes, playbackState, current, order
         * and each track's source are required.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                        track.optString("description", null), AudioItem.Source.valueOf(track.getString("source")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            // The constructor's identity order is overwritten below by the saved one, which has
            // one entry per track.
            Playlist playlist = new Playlist(items);
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.description = json.optString("description", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.author = json.optString("author", null);
            playlist.category = json.optString("category", null);
            playlist.folder = json.optString("folder", null);
            playlist.source = PlaylistSource.valueOf(json.getString("source"));
            playlist.ownerClassName = json.optString("ownerClassName", null);
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
            // Restored as saved, so a playlist that was saved empty comes back with -1.
            playlist.current = json.getInt("current");
            JSONArray order = json.getJSONArray("order");
            for (int i = 0; i < order.length(); i++) {
                playlist.order[i] = order.getInt(i);
            }
            return playlist;
        }
    }
}
