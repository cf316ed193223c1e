package com.eldevan.semongko;

import android.content.Context;
import android.content.res.Resources;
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
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A screen's tracks with the current track and the shuffle and repeat modes. A screen builds it
 * from its four string arrays (files, titles, descriptions, track types); the playlist manager
 * loads, expands and saves it.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Feeds are expanded by the playlist manager when the screen asks for it.
     */
    public enum ExpandMode { AUTOMATIC }

    /**
     * A track that came to its end repeats under ONE_TRACK; a manual move always goes on.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * folder comes from id in the constructor; the rest are set by the builder, the expander or
     * the saved JSON.
     */
    public String id, name, description, imageUrl, author, category, location, copyright, folder;

    /**
     * The screen that shows this list, which the playback notification opens.
     */
    public String ownerClass;

    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    public RepeatMode repeatMode = RepeatMode.OFF;

    /**
     * Not written by toJson, so a loaded playlist starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;

    /**
     * -1 means no current track, and getCurrentItem then gives null; setCurrentIndex does not
     * check the range.
     */
    private int currentIndex = -1;

    /**
     * The play order while shuffling, as item indexes; made by shuffle().
     */
    private List<Integer> order;

    private Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        // An id such as "Audioplayer_x/playlist_0" names the assets folder before its slash.
        if (id != null && id.indexOf('/') > 0) {
            // No slash, or a slash at index 0, leaves folder null.
            folder = id.substring(0, id.indexOf('/'));
        }
    }

    /**
     * True when a row is a podcast feed, which the playlist manager must expand.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // Rows follow the files array; a shorter types array yields null types, which sourceOf
        // resolves from the file.
        for (int i = 0; i < files.length; i++) {
            AudioItem.Source source = sourceOf(at(types, i), files[i]);
            if (source == AudioItem.Source.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /**
     * With no id, sameAs is false even against another empty playlist.
     */
    public static Playlist emptyPlaylist() {
        return new Playlist(null, new ArrayList<AudioItem>());
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Any index out of range, -1 included, gives null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * A row can be played when it has a URI and is not a feed still to be expanded.
     */
    public boolean isItemAvailable(int index) {
        AudioItem item = getItem(index);
        // PODCAST rows stay unavailable until the expander turns them into REMOTE_FILE tracks.
        return item != null && item.uri != null && item.uri.length() > 0
                && item.source != AudioItem.Source.PODCAST;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the track before the current one in play order. Before the first track it wraps to
     * the last under ALL_TRACKS and stays on the first otherwise. False when the list is empty.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = playOrder();
        // Under SHUFFLE this is the position in the play order, not the row index.
        int position = (order != null ? order.indexOf(currentIndex) : currentIndex);
        int previous = position - 1;
        if (previous < 0) {
            // Wraps only from position 0, e.g. 5 tracks under ALL_TRACKS go to position 4; with no
            // current track (position -1) it lands on position 0.
            previous = (repeatMode == RepeatMode.ALL_TRACKS && position == 0 ? items.size() - 1 : 0);
        }
        currentIndex = (order != null ? order.get(previous) : previous);
        return true;
    }

    /**
     * Moves to the next track in play order. A track that ended stays current under ONE_TRACK;
     * after the last track the list wraps under ALL_TRACKS and stops otherwise, returning false
     * and keeping the current index.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // With no valid current track, even an ended one moves on normally.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // With no current track, or one absent from the order, indexOf gives -1, so next is
        // position 0.
        int next = (order != null ? order.indexOf(currentIndex) : currentIndex) + 1;
        // E.g. 5 tracks at position 4: next is 5, which wraps to 0 only under ALL_TRACKS.
        if (next >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = (order != null ? order.get(next) : next);
        return true;
    }

    /**
     * Puts the tracks in a new random play order that starts with the current track. The rows
     * keep their indexes; previous and advance follow this order while the mode is SHUFFLE.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Each call makes a fresh order from a new random source.
        Collections.shuffle(order);
        // The current track goes to the front, so advance moves to order[1]; with no valid current
        // track the whole order is random.
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        // The rows never change after construction, so an order stays a full permutation of them.
        this.order = order;
    }

    private List<Integer> playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        // The first move under SHUFFLE makes an order when none exists.
        if (order == null) {
            shuffle();
        }
        return order;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by isSameItem, not equals; the first match wins.
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing, so the result is -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same logical list: the same id.
     */
    public boolean sameAs(Playlist other) {
        // A null id is never the same, not even as this very playlist.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same list with the same tracks in the same order and the same current track.
     */
    public boolean isEqualTo(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        // Modes and the shuffle order are not compared; lists that differ only there count as
        // equal.
        if (!sameAs(playlist) || playlist.size() != size() || playlist.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameItem(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same object, so that a list shared by a screen and the service is not shuffled twice.
     */
    public boolean isIdenticalTo(Playlist other) {
        return this == other;
    }

    private static String at(String[] values, int index) {
        // Covers arrays shorter than files: missing rows give null.
        return (values != null && index < values.length ? values[index] : null);
    }

    /**
     * The row's type names a Source in any case; a blank or unknown type is taken from the file:
     * a remote file for http and https, an asset otherwise.
     */
    private static AudioItem.Source sourceOf(String type, String file) {
        try {
            // A null type throws NullPointerException, caught like an unknown name, so the file
            // decides.
            return AudioItem.Source.valueOf(type.trim().toUpperCase(Locale.US));
        } catch (RuntimeException e) {
            // (?i) makes an upper-case HTTPS scheme remote; a null file, an ftp URL or a bare
            // asset name gives ASSET.
            boolean remote = (file != null && file.matches("(?i)https?://.*"));
            return remote ? AudioItem.Source.REMOTE_FILE : AudioItem.Source.ASSET;
        }
    }

    /**
     * Closes the stream even on failure, and always decodes as UTF-8.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Sources and modes are stored by name, so renaming an enum constant makes saved lists fail to
     * load.
     */
    private static JSONObject toJson(Playlist playlist) throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : playlist.items) {
            // put with a null value leaves the key out; text() reads a missing key back as null,
            // so nulls survive the round trip.
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist)
                    .put("album", item.album).put("year", item.year).put("source", item.source.name()));
        }
        return new JSONObject().put("id", playlist.id).put("name", playlist.name)
                .put("description", playlist.description).put("imageUrl", playlist.imageUrl)
                .put("author", playlist.author).put("category", playlist.category)
                .put("location", playlist.location).put("copyright", playlist.copyright)
                .put("ownerClass", playlist.ownerClass)
                .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
    }

    /**
     * A missing tracks, source, mode or currentIndex throws JSONException, and an unknown enum
     * name IllegalArgumentException; getPlaylist turns both into IOException.
     */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray tracks = json.getJSONArray("tracks");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"), text(track, "description"),
                    AudioItem.Source.valueOf(track.getString("source")));
            item.artist = text(track, "artist");
            item.album = text(track, "album");
            item.year = text(track, "year");
            items.add(item);
        }
        Playlist playlist = new Playlist(text(json, "id"), items);
        playlist.name = text(json, "name");
        playlist.description = text(json, "description");
        playlist.imageUrl = text(json, "imageUrl");
        playlist.author = text(json, "author");
        playlist.category = text(json, "category");
        playlist.location = text(json, "location");
        playlist.copyright = text(json, "copyright");
        playlist.ownerClass = text(json, "ownerClass");
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        // Taken as saved, not checked against the track count.
        playlist.currentIndex = json.getInt("currentIndex");
        return playlist;
    }

    private static String text(JSONObject json, String key) {
        // optString gives a number or boolean in its string form.
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Collects the rows of a screen's string arrays; build() makes the playlist whose id is key.
     */
    public static class PlaylistBuilder {

        /**
         * Becomes the playlist id; the part before a slash names the folder.
         */
        public String key;

        public String ownerClass;

        public ExpandMode expandMode;

        public ShuffleMode shuffleMode;

        public RepeatMode repeatMode;

        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        /**
         * Rows follow the files array; shorter titles, descriptions or types give null there. A
         * second call appends more rows.
         */
        public PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            String[] fileRows = resources.getStringArray(files);
            String[] titleRows = resources.getStringArray(titles);
            String[] descriptionRows = resources.getStringArray(descriptions);
            String[] typeRows = resources.getStringArray(types);
            for (int i = 0; i < fileRows.length; i++) {
                items.add(new AudioItem(fileRows[i], at(titleRows, i), at(descriptionRows, i),
                        sourceOf(at(typeRows, i), fileRows[i])));
            }
            return this;
        }

        public Playlist build() {
            // The rows are copied, so a later fromResources call does not change a playlist
            // already built.
            Playlist playlist = new Playlist(key, new ArrayList<>(items));
            playlist.ownerClass = ownerClass;
            // A null mode keeps the playlist's default, SEQUENTIAL or OFF.
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            return playlist;
        }
    }

    /**
     * Saves a playlist with its save time as JSON in the app's files, and loads it back. The
     * playlist manager may set state to CANCELLED from another thread at any time.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;

        /**
         * When the loaded or saved playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;

        private Playlist playlist;

        private JSONObject json;

        public PlaylistLoader() {
        }

        /**
         * save needs the playlist given here, since toJson reads its items.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its save time; getPlaylist then makes the playlist. Nothing is read
         * once cancelled.
         */
        public void load(Context context, String file) throws IOException {
            // A cancel before the call skips the read; one during it lets the read finish, but
            // finish keeps CANCELLED.
            if (state == LoadState.CANCELLED) {
                return;
            }
            state = LoadState.RUNNING;
            boolean done = false;
            try {
                // A file that was never saved makes openFileInput throw FileNotFoundException, and
                // state ends FAILED.
                JSONObject json = new JSONObject(read(context.openFileInput(file)));
                timestamp = json.getLong("timestamp");
                // json is kept only after the timestamp is read, so a failed load leaves
                // getPlaylist nothing to build.
                this.json = json;
                done = true;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // Runs on every path, error or not.
                finish(done ? LoadState.DONE : LoadState.FAILED);
            }
        }

        /**
         * Unlike load, save does not check for a cancel first.
         */
        public void save(Context context, String file) throws IOException {
            state = LoadState.RUNNING;
            boolean done = false;
            try {
                JSONObject json = toJson(playlist);
                // Taken after the JSON is built; a write that fails afterwards still leaves this
                // new value.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                // MODE_PRIVATE replaces any earlier file of the same name.
                OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                done = true;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                finish(done ? LoadState.DONE : LoadState.FAILED);
            }
        }

        public Playlist getPlaylist(Context context) throws IOException {
            // Built once from the loaded JSON and kept; with neither a playlist nor loaded JSON
            // the result is null.
            if (playlist == null && json != null) {
                try {
                    playlist = fromJson(json);
                } catch (JSONException | IllegalArgumentException e) {
                    throw new IOException(e);
                }
            }
            return playlist;
        }

        /**
         * A CANCELLED set while working stays, instead of turning into DONE or FAILED.
         */
        private void finish(LoadState end) {
            if (state != LoadState.CANCELLED) {
                state = end;
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasError() {
            return state == LoadState.FAILED;
        }
    }

    /**
     * Turns a screen's rows into tracks on the playlist manager's worker thread: a podcast feed
     * gives its RSS 2.0 items that have an enclosure, any other row one track. A feed that can't
     * be fetched or read adds no tracks.
     */
    public static class PlaylistExpander {

        public String description, imageUrl, author, category, location, copyright, ownerClass;

        private final String id;

        private final String name;

        private final List<AudioItem> items = new ArrayList<>();

        /**
         * volatile because cancel() comes from another thread while addTracks runs.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * A cancel takes effect between rows.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only CANCELLED stops it, so a call after DONE appends further rows.
            if (state == PlaylistLoader.LoadState.CANCELLED) {
                return this;
            }
            state = PlaylistLoader.LoadState.RUNNING;
            for (int i = 0; i < files.length && state != PlaylistLoader.LoadState.CANCELLED; i++) {
                AudioItem.Source source = sourceOf(at(types, i), files[i]);
                try {
                    if (source == AudioItem.Source.PODCAST) {
                        // A feed's tracks go in feed order where its row stands; the feed row
                        // itself adds no track.
                        readFeed(fetch(files[i]));
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), source));
                    }
                } catch (IOException | XmlPullParserException e) {
                    e.printStackTrace();
                }
            }
            // DONE only when no cancel came during the loop.
            if (state != PlaylistLoader.LoadState.CANCELLED) {
                state = PlaylistLoader.LoadState.DONE;
            }
            return this;
        }

        /**
         * Null once cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // Copied, so later addTracks calls do not change a built playlist; shuffle and repeat
            // stay at their defaults.
            Playlist playlist = new Playlist(id, new ArrayList<>(items));
            playlist.name = name;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.category = category;
            playlist.location = location;
            playlist.copyright = copyright;
            playlist.ownerClass = ownerClass;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        private static String fetch(String address) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // Each timeout is 15 s, and the read timeout applies per read, so a whole fetch can
            // take longer.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                int status = connection.getResponseCode();
                // Only 200 counts; a redirect that was not followed, such as http to https, fails
                // here.
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + status + " for " + address);
                }
                // The whole feed is held in memory before parsing.
                return read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        }

        private void readFeed(String xml) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            AudioItem item = null;
            String text = "";
            // text is reset at each start tag, so an element broken by a nested tag keeps only its
            // last piece.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // null for TEXT events, which use text instead.
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    text = "";
                    // Outside an item, item is null, so the channel's own title and description
                    // set nothing.
                    if ("item".equals(tag)) {
                        item = new AudioItem(null, null, null, AudioItem.Source.REMOTE_FILE);
                    } else if (item != null && "enclosure".equals(tag)) {
                        // Only the url attribute is kept; with several enclosures the last one
                        // wins.
                        item.uri = parser.getAttributeValue(null, "url");
                    }
                } else if (event == XmlPullParser.TEXT) {
                    // Trimmed; an element with no text keeps the "" set at its start tag.
                    text = parser.getText().trim();
                } else if (event == XmlPullParser.END_TAG && item != null) {
                    if ("item".equals(tag)) {
                        // Items without an enclosure url are dropped.
                        if (item.uri != null) {
                            items.add(item);
                        }
                        item = null;
                    } else if ("title".equals(tag)) {
                        // Only title and description are read; other tags inside an item are
                        // ignored.
                        item.title = text;
                    } else if ("description".equals(tag)) {
                        item.description = text;
                    }
                }
            }
        }
    }
}
