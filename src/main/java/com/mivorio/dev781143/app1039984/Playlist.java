package com.mivorio.dev781143.app1039984;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the current track and the order they play in. A screen builds it
 * from its four resource arrays (PlaylistBuilder); a playlist manager expands the entries that stand
 * for more tracks and saves and loads it as JSON in the app's files (PlaylistLoader).
 */
public class Playlist {

    private static final String TAG = "Playlist";

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistOrigin { AUTOMATIC }

    /** Why the playlist moves on: the user asked for the next track, or the current one ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public final String playlistId;
    public final String title;
    /** The playlist's folder in the app's assets: the title up to its last '/', or null. */
    public final String folder;
    public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The audio service's state for this playlist, as a screen last saw it. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    // Copied from the seed by the managers when they rebuild it (each manager uses its own four).
    public String creator, image, annotation, info;
    public String titleFormat, descriptionFormat, filesPath, trackTypeFormat;
    public String description, imageUrl, author, link;
    public String baseFolder, folderName, sourceDir, sourceName;
    public String coverImage, extras;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** The play order under SHUFFLE: indices into items, made by shuffle(). */
    private int[] order;

    private Playlist(String playlistId, String title, List<AudioItem> items) {
        this.playlistId = playlistId;
        this.title = title;
        int slash = title != null ? title.lastIndexOf('/') : -1;
        this.folder = slash > 0 ? title.substring(0, slash) : null;
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    /** The item at index, or null for an index outside the playlist. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The current track's index, -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The index of the first item that matches item, -1 if none does. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes a new random play order that starts with the current track, so the track playing now
     * stays current and every other track follows once. The items keep their places.
     */
    public void shuffle() {
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest);
        order = new int[items.size()];
        int n = 0;
        if (isValidIndex(currentIndex)) {
            order[n++] = currentIndex;
        }
        for (int i : rest) {
            order[n++] = i;
        }
    }

    /** The item index at position of the play order. */
    private int indexAt(int position) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return position;
        }
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order[position];
    }

    /** The position of the current track in the play order, -1 when there is none. */
    private int currentPosition() {
        for (int p = 0; isValidIndex(currentIndex) && p < items.size(); p++) {
            if (indexAt(p) == currentIndex) {
                return p;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track of the play order. A track that ends under ONE_TRACK plays again;
     * past the last track ALL_TRACKS (and a MANUAL step under ONE_TRACK) starts over, reshuffled
     * under SHUFFLE, while OFF stays on the last track. Returns false when it did not move on.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = currentPosition() + 1;
        if (position >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // shuffle() puts the track that just ended first in the new order, so the new
                // round starts at its second track and that one does not play twice in a row.
                shuffle();
                position = 1 % items.size();
            }
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track of the play order; before the first, OFF stays there and the
     * other modes go to the last. Returns false when it did not move.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = currentPosition();
        if (position == -1) {
            position = 0;
        } else if (position == 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = items.size() - 1;
        } else {
            position--;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** The same playlist (same id), whatever its tracks; false for null. */
    public boolean isSameAs(Playlist other) {
        return other != null && (playlistId == null ? other.playlistId == null : playlistId.equals(other.playlistId));
    }

    /** The same playlist with the same tracks in the same places. */
    public boolean isEqualTo(Object other) {
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        if (playlist.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).matches(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int p = 0; p < size(); p++) {
            if (!items.get(indexAt(p)).matches(other.items.get(other.indexAt(p)))) {
                return false;
            }
        }
        return true;
    }

    /** Marks in the log where a screen starts matching its playlist with the audio service's. */
    public static void beginSync() {
        Log.d(TAG, "sync with the audio service's playlist");
    }

    /**
     * Whether the screen's arrays hold an entry that stands for more tracks (a podcast feed with
     * its URL), so that the playlist must be expanded by its manager.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.TrackType.parse(types[i]).isExpandable() && files[i] != null && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a Playlist. A screen uses {@code (Context)}, sets name (the storage key, which becomes
     * the title), id, origin and modes and fills it with fromResources. A manager uses
     * {@code (id, title)} and addTracks on its worker thread, which fetches each feed entry over
     * HTTP; cancel() may come from the main thread meanwhile.
     */
    public static class PlaylistBuilder {
        public String name;
        public String id;
        public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public String creator, image, annotation, info;
        public String titleFormat, descriptionFormat, filesPath, trackTypeFormat;
        public String description, imageUrl, author, link;
        public String baseFolder, folderName, sourceDir, sourceName;
        public String coverImage, extras;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean built;
        private boolean failed;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.name = title;
        }

        /** Adds one item per entry of the four parallel arrays, as they are. */
        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(trackTypesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(AudioItem.TrackType.parse(types[i]), files[i], titles[i], descriptions[i]));
            }
            return this;
        }

        /**
         * Adds the entries of the four parallel arrays, each feed entry replaced by the episodes its
         * feed lists. Stops at a cancel; a feed that cannot be read makes build() return null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                if (type.isExpandable()) {
                    failed = !addFeed(files[i]);
                } else {
                    items.add(new AudioItem(type, files[i], titles[i], descriptions[i]));
                }
            }
            running = false;
            return this;
        }

        /** Adds a remote item for each RSS item with an enclosure; false if the feed cannot be read. */
        private boolean addFeed(String feedUrl) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(connection.getInputStream(), null);
                String title = null, description = null, url = null;
                boolean inItem = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(tag)) {
                            inItem = true;
                            title = description = url = null;
                        } else if (inItem && "title".equals(tag)) {
                            title = parser.nextText();
                        } else if (inItem && "description".equals(tag)) {
                            description = parser.nextText();
                        } else if (inItem && "enclosure".equals(tag)) {
                            url = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        inItem = false;
                        if (url != null) {
                            items.add(new AudioItem(AudioItem.TrackType.REMOTE, url, title, description));
                        }
                    }
                }
                return true;
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                return false;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Adding tracks right now. */
        public boolean isRunning() {
            return running;
        }

        /** Not yet built, and not adding tracks right now. */
        public boolean isPending() {
            return !built && !running;
        }

        /** The playlist, or null when a feed could not be read. */
        public Playlist build() {
            built = true;
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist(id, name, new ArrayList<>(items));
            playlist.origin = origin;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.creator = creator;
            playlist.image = image;
            playlist.annotation = annotation;
            playlist.info = info;
            playlist.titleFormat = titleFormat;
            playlist.descriptionFormat = descriptionFormat;
            playlist.filesPath = filesPath;
            playlist.trackTypeFormat = trackTypeFormat;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.baseFolder = baseFolder;
            playlist.folderName = folderName;
            playlist.sourceDir = sourceDir;
            playlist.sourceName = sourceName;
            playlist.coverImage = coverImage;
            playlist.extras = extras;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files with the time it was saved, or loads one: load
     * reads the file and the saved time, getPlaylist then makes the Playlist. The managers set
     * state to CANCELLED from the main thread.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.IDLE;
        /** When the loaded file was saved (ms since the epoch). */
        public long savedTimeMillis;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** The file was read but holds no saved playlist. */
        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** Reads filename from the app's files; throws FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                savedTimeMillis = json.getLong("saved");
                moveTo(LoaderState.LOADED);
            } catch (JSONException e) {
                e.printStackTrace();
                moveTo(LoaderState.FAILED);
            }
        }

        /** The playlist that load read. */
        public Playlist getPlaylist(Context context) throws IOException {
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(AudioItem.TrackType.valueOf(o.getString("trackType")),
                            o.optString("uri", null), o.optString("title", null), o.optString("description", null));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(json.optString("playlistId", null), json.optString("title", null), items);
                loaded.origin = PlaylistOrigin.valueOf(json.getString("origin"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.currentIndex = json.getInt("currentIndex");
                if (loaded.shuffleMode == ShuffleMode.SHUFFLE) {
                    loaded.shuffle();
                }
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a saved playlist", e);
            }
        }

        /** Writes the playlist with the time now to filename in the app's files. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject o = new JSONObject();
                o.put("saved", System.currentTimeMillis());
                o.put("playlistId", playlist.playlistId);
                o.put("title", playlist.title);
                o.put("origin", playlist.origin.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject()
                            .put("trackType", item.trackType.name())
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year));
                }
                o.put("items", array);
                out.write(o.toString().getBytes("UTF-8"));
                moveTo(LoaderState.SAVED);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        /** A cancel from the main thread is kept. */
        private void moveTo(LoaderState next) {
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }
    }
}
