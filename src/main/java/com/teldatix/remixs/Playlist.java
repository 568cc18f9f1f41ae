package com.teldatix.remixs;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of tracks with a cursor (the current track), the repeat and shuffle modes that move it,
 * and the names and texts of the list. Nested are the ways a playlist is made: from the track
 * resources (PlaylistExpander), by expanding playlist links (Builder), and from a saved JSON file
 * (FileHandler, which also saves it).
 */
public class Playlist {

    private static final String TAG = "Playlist";

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track. AUTOMATIC: the current track ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public String id;
    public String name;
    public String title;
    public String subtitle;
    public String description;
    public String author;
    public String activityClassName;
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public ExpandMode expandMode;
    public int startupType;
    public ArrayList<AudioItem> items = new ArrayList<AudioItem>();
    // Item indexes in the order SHUFFLE mode plays them.
    public ArrayList<Integer> shuffleOrder = new ArrayList<Integer>();
    public AudioService.State playerState = AudioService.State.Stopped;

    private int currentIndex;

    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The playlist that a FileHandler loaded.
     */
    public Playlist(FileHandler loader, Context context) {
        Playlist loaded = loader.playlist;
        id = loaded.id;
        name = loaded.name;
        title = loaded.title;
        subtitle = loaded.subtitle;
        description = loaded.description;
        author = loaded.author;
        activityClassName = loaded.activityClassName;
        folder = loaded.folder;
        repeatMode = loaded.repeatMode;
        shuffleMode = loaded.shuffleMode;
        expandMode = loaded.expandMode;
        startupType = loaded.startupType;
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
        currentIndex = loaded.currentIndex;
    }

    /** True when the screen's track set (Audio315391_track_types) holds a playlist link. */
    public static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio315391_track_types)) {
            if (AudioItem.Type.fromString(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** The index of the current track, -1 when the list is empty. */
    public int getCurrentIndex() {
        return items.isEmpty() ? -1 : currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < getTrackCount();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The track at index, null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public int getTrackCount() {
        return items.size();
    }

    /** The uri of the track at index, null when there is none. */
    public String getTrackUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** True when other holds the same track uris in the same order. */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.getTrackCount() != getTrackCount()) {
            return false;
        }
        for (int i = 0; i < getTrackCount(); i++) {
            if (!TextUtils.equals(getTrackUri(i), other.getTrackUri(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves the cursor to the next track in play order (shuffleOrder in SHUFFLE mode). MANUAL
     * always wraps round. AUTOMATIC follows the repeat mode: ONE_TRACK stays, ALL_TRACKS wraps,
     * OFF stops at the end.
     *
     * @return false when there is no next track (an empty list, or AUTOMATIC with repeat OFF at
     *         the end, where the cursor stays on the last track)
     */
    public boolean next(AdvanceMode mode) {
        int count = getTrackCount();
        if (count == 0) {
            return false;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= count) {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves the cursor to the previous track in play order, wrapping round to the last one. */
    public boolean previous() {
        int count = getTrackCount();
        if (count == 0) {
            return false;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0 || position >= count) {
            position = count - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Draws a new random play order for SHUFFLE mode. */
    public void shuffle() {
        shuffleOrder = new ArrayList<Integer>();
        for (int i = 0; i < getTrackCount(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    // The place of an item index in play order. SHUFFLE mode draws an order first when the list
    // has none that fits its items (the mode is also set directly on the field).
    private int positionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        if (shuffleOrder == null || shuffleOrder.size() != getTrackCount()) {
            shuffle();
        }
        return shuffleOrder.indexOf(index);
    }

    private int indexAt(int position) {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? shuffleOrder.get(position) : position;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("title", title);
        json.put("subtitle", subtitle);
        json.put("description", description);
        json.put("author", author);
        json.put("activityClassName", activityClassName);
        json.put("folder", folder);
        json.put("repeatMode", nameOf(repeatMode));
        json.put("shuffleMode", nameOf(shuffleMode));
        json.put("expandMode", nameOf(expandMode));
        json.put("startupType", startupType);
        json.put("currentIndex", currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            JSONObject track = new JSONObject();
            track.put("uri", item.uri);
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("year", item.year);
            track.put("type", nameOf(item.type));
            tracks.put(track);
        }
        json.put("items", tracks);
        if (shuffleOrder != null) {
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        return json;
    }

    // Reads what toJson wrote. A null field was left out there and comes back null.
    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null));
        playlist.title = json.optString("title", null);
        playlist.subtitle = json.optString("subtitle", null);
        playlist.description = json.optString("description", null);
        playlist.author = json.optString("author", null);
        playlist.activityClassName = json.optString("activityClassName", null);
        playlist.folder = json.optString("folder", null);
        playlist.repeatMode = enumOf(json, "repeatMode", RepeatMode.class);
        playlist.shuffleMode = enumOf(json, "shuffleMode", ShuffleMode.class);
        playlist.expandMode = enumOf(json, "expandMode", ExpandMode.class);
        playlist.startupType = json.getInt("startupType");
        playlist.currentIndex = json.getInt("currentIndex");
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                    track.optString("description", null), enumOf(track, "type", AudioItem.Type.class));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            playlist.items.add(item);
        }
        JSONArray order = json.optJSONArray("shuffleOrder");
        playlist.shuffleOrder = null;
        if (order != null) {
            playlist.shuffleOrder = new ArrayList<Integer>();
            for (int i = 0; i < order.length(); i++) {
                playlist.shuffleOrder.add(order.getInt(i));
            }
        }
        return playlist;
    }

    private static String nameOf(Enum<?> value) {
        return (value != null) ? value.name() : null;
    }

    private static <E extends Enum<E>> E enumOf(JSONObject json, String key, Class<E> type)
            throws JSONException {
        return json.has(key) ? Enum.valueOf(type, json.getString(key)) : null;
    }

    /**
     * Makes a playlist for a screen from its key, modes and activity: with setTracks and
     * Source.RESOURCES, the tracks of the four resource arrays as they are (playlist links not
     * expanded); without tracks, the empty playlist that the playlist manager then expands.
     */
    public static class PlaylistExpander {

        public enum Source { RESOURCES }

        public String key;
        public Source source;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;

        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public PlaylistExpander(Context context) {
            // The activity the playlist belongs to, until the caller names another.
            activityClassName = context.getClass().getName();
        }

        /** The track arrays, one entry per track in each (types as in Audio315391_track_types). */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(key, key);
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            // Assets are at the root of the app's assets.
            playlist.folder = "";
            if (source == Source.RESOURCES && files != null) {
                addTracks(playlist.items, files, titles, descriptions, types);
            }
            return playlist;
        }
    }

    /** Adds one track per entry of the arrays (types as in Audio315391_track_types). */
    private static void addTracks(List<AudioItem> into, String[] files, String[] titles,
                                  String[] descriptions, String[] types) {
        for (int i = 0; i < files.length; i++) {
            into.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromString(types[i])));
        }
    }

    /**
     * Builds a playlist from track arrays, fetching each playlist link (.m3u or .pls) over HTTP and
     * putting its entries in its place as remote files. A link that cannot be read stays as one
     * track. Runs on a worker thread; cancel() from another thread stops it between tracks.
     */
    public static class Builder {

        public enum State { STARTED, RUNNING, FINISHED, CANCELLED }

        private static final int TIMEOUT_MILLISECONDS = 10000;

        private static final Pattern PLS_KEY = Pattern.compile("(?i)(File|Title)(\\d+)");

        public String title;
        public String subtitle;
        public String description;
        public String author;
        public volatile State state = State.STARTED;

        private final String id;
        private final String name;
        private final ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds tracks, one entry per track in each array (types as in Audio315391_track_types). */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            Playlist.addTracks(tracks, files, titles, descriptions, types);
            return this;
        }

        /** The playlist with its links expanded, or null when cancelled. */
        public Playlist build() {
            synchronized (this) {
                if (state == State.CANCELLED) {
                    return null;
                }
                state = State.RUNNING;
            }
            Playlist playlist = new Playlist(id, name);
            playlist.title = title;
            playlist.subtitle = subtitle;
            playlist.description = description;
            playlist.author = author;
            playlist.folder = "";
            for (AudioItem track : tracks) {
                if (isCancelled()) {
                    return null;
                }
                if (track.type != AudioItem.Type.PLAYLIST) {
                    playlist.items.add(track);
                    continue;
                }
                try {
                    playlist.items.addAll(readLink(track.uri));
                } catch (IOException e) {
                    Log.w(TAG, "Playlist link not read, kept as one track: " + track.uri, e);
                    playlist.items.add(track);
                }
            }
            synchronized (this) {
                if (state == State.CANCELLED) {
                    return null;
                }
                state = State.FINISHED;
            }
            return playlist;
        }

        /** Stops a build that has not finished. */
        public synchronized void cancel() {
            if (state != State.FINISHED) {
                state = State.CANCELLED;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        // The entries of the .m3u or .pls file at link.
        private static List<AudioItem> readLink(String link) throws IOException {
            URL url = new URL(link);
            List<String> lines = new ArrayList<String>();
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECONDS);
            connection.setReadTimeout(TIMEOUT_MILLISECONDS);
            try (InputStream in = connection.getInputStream();
                 BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (!line.isEmpty()) {
                        lines.add(line);
                    }
                }
            } finally {
                connection.disconnect();
            }
            boolean pls = url.getPath().toLowerCase(Locale.US).endsWith(".pls")
                    || (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]"));
            return pls ? readPls(url, lines) : readM3u(url, lines);
        }

        // "#EXTINF:length,Title" names the entry on the next line; other '#' lines are comments.
        private static List<AudioItem> readM3u(URL base, List<String> lines) throws IOException {
            List<AudioItem> entries = new ArrayList<AudioItem>();
            String entryTitle = null;
            for (String line : lines) {
                if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                    int comma = line.indexOf(',');
                    entryTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                } else if (!line.startsWith("#")) {
                    entries.add(entry(base, line, entryTitle));
                    entryTitle = null;
                }
            }
            return entries;
        }

        // "FileN=uri" and "TitleN=title" lines, entries in the order of N.
        private static List<AudioItem> readPls(URL base, List<String> lines) throws IOException {
            Map<Integer, String> files = new TreeMap<Integer, String>();
            Map<Integer, String> titles = new HashMap<Integer, String>();
            for (String line : lines) {
                int equals = line.indexOf('=');
                Matcher key = PLS_KEY.matcher((equals > 0) ? line.substring(0, equals).trim() : "");
                if (key.matches()) {
                    String value = line.substring(equals + 1).trim();
                    Integer number = Integer.valueOf(key.group(2));
                    if (key.group(1).equalsIgnoreCase("File")) {
                        files.put(number, value);
                    } else {
                        titles.put(number, value);
                    }
                }
            }
            List<AudioItem> entries = new ArrayList<AudioItem>();
            for (Map.Entry<Integer, String> file : files.entrySet()) {
                entries.add(entry(base, file.getValue(), titles.get(file.getKey())));
            }
            return entries;
        }

        // A remote file entry; a relative location is resolved against the link. Without a title
        // the entry is named by its file name.
        private static AudioItem entry(URL base, String location, String entryTitle) throws IOException {
            String uri = new URL(base, location).toString();
            if (TextUtils.isEmpty(entryTitle)) {
                entryTitle = Uri.parse(uri).getLastPathSegment();
            }
            return new AudioItem(uri, TextUtils.isEmpty(entryTitle) ? uri : entryTitle, "",
                    AudioItem.Type.REMOTE_FILE);
        }
    }

    /**
     * Saves a playlist as JSON in the app's files, stamped with the time of saving, and loads it
     * back (new Playlist(loader, context) then makes the loaded playlist). The manager can cancel
     * a load from another thread by setting state to CANCELLED.
     */
    public static class FileHandler {

        public enum State { STARTED, RUNNING, FINISHED, CANCELLED, FAILED }

        public volatile State state = State.STARTED;
        // When the file was saved (System.currentTimeMillis()).
        public long timestamp;

        private Playlist playlist;

        /** A handler that loads. */
        public FileHandler() {
            this(null);
        }

        /** A handler that saves playlist. */
        public FileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist file. Returns early, without a playlist, when the state is set to
         * CANCELLED meanwhile.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is not a playlist (state FAILED)
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8))) {
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                Playlist loaded = fromJson(json);
                long savedAt = json.getLong("timestamp");
                if (isCancelled()) {
                    return;
                }
                playlist = loaded;
                timestamp = savedAt;
                state = State.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            }
        }

        /** Writes the playlist to the file, replacing it. */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            String text;
            try {
                JSONObject json = playlist.toJson();
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                text = json.toString();
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Playlist not written: " + filename, e);
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            state = State.FINISHED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
