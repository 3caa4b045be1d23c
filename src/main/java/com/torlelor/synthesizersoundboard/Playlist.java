/*
 * Holds a track list, a current index and the repeat, shuffle and advance modes, and moves the
 * current index through the list. In shuffle mode, orderList maps play positions to item indexes,
 * and next and previous step through that order instead of the list. PlaylistExpander builds a
 * playlist from parallel track arrays, replacing each podcast entry with the episodes of its RSS
 * feed fetched over HTTP, and can be cancelled from another thread. PlaylistFile writes a playlist
 * to the app's private files as JSON and reads it back, tracking its progress in a state field.
 */
package com.torlelor.synthesizersoundboard;

import android.content.Context;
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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The screen's tracks with their play order, modes and current track. PlaylistExpander builds
 * one from the resource arrays, fetching podcast feeds; PlaylistFile saves and loads one as JSON
 * in the app's private files.
 */
public class Playlist
{
    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum PlayMode { SEQUENTIAL, SHUFFLE }

    enum AdvanceMode { AUTOMATIC, MANUAL }

    enum MoveType { MANUAL, AUTOMATIC }

    public String id, name, title, folder, sourceType, sourceUrl;
    public long timestamp;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Play order for shuffle mode: position p plays item orderList[p]; when it is null or the
     * wrong size, position rebuilds it.
     */
    public List<Integer> orderList;
    public PlayMode playlistMode = PlayMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * PlaylistFile does not write this field, so a loaded playlist starts Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    public List<String> categories;
    public String sortOptions, displayOptions, groupOptions;
    public AdvanceMode advanceMode;
    public String ownerClassName;
    /**
     * -1, or any index outside items, means there is no current track.
     */
    private int currentIndex = -1;

    private Playlist()
    {
    }

    /**
     * Takes a loaded file's playlist: the lists are shared, not copied, and the file must hold a
     * playlist or this throws NullPointerException.
     */
    Playlist(PlaylistFile file, Context context)
    {
        Playlist p = file.playlist;
        this.id = p.id;
        this.name = p.name;
        this.title = p.title;
        this.folder = p.folder;
        this.sourceType = p.sourceType;
        this.sourceUrl = p.sourceUrl;
        this.timestamp = p.timestamp;
        this.items = p.items;
        this.orderList = p.orderList;
        this.playlistMode = p.playlistMode;
        this.repeatMode = p.repeatMode;
        this.advanceMode = p.advanceMode;
        this.ownerClassName = p.ownerClassName;
        this.categories = p.categories;
        this.sortOptions = p.sortOptions;
        this.displayOptions = p.displayOptions;
        this.groupOptions = p.groupOptions;
        this.currentIndex = p.currentIndex;
    }

    /** True when the screen's track types hold a podcast feed, which only expanding can read. */
    static boolean isExpandable(Context context)
    {
        // One podcast entry anywhere in the array is enough; the loop returns at the first one.
        for (String type : context.getResources().getStringArray(R.array.Audio299925_track_types)) {
            if (AudioItem.Type.fromString(type) == AudioItem.Type.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /** Called before playlists are compared; a Playlist holds nothing that needs checking. */
    static void validate()
    {
    }

    boolean isSamePlaylist(Playlist other)
    {
        // Playlists match by id alone, so two playlists with null ids count as the same.
        return other != null && Objects.equals(this.id, other.id);
    }

    int getCurrentIndex()
    {
        return this.currentIndex;
    }

    void setCurrentIndex(int index)
    {
        this.currentIndex = index;
    }

    boolean isCurrentIndex(int index)
    {
        // Never true while currentIndex is -1 or beyond the list, even for an index equal to it.
        return isValidIndex(index) && index == this.currentIndex;
    }

    boolean isValidIndex(int index)
    {
        return index >= 0 && index < this.items.size();
    }

    AudioItem getItem(int index)
    {
        // Out-of-range indexes, including -1, give null instead of throwing.
        return isValidIndex(index) ? this.items.get(index) : null;
    }

    AudioItem getCurrentItem()
    {
        return getItem(this.currentIndex);
    }

    String getItemUri(int index)
    {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    int size()
    {
        return this.items.size();
    }

    /**
     * Builds a random permutation of 0..size-1; for three items orderList could become [2, 0, 1].
     */
    void shuffle()
    {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < this.items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        this.orderList = order;
    }

    /**
     * AUTOMATIC (a track ended) replays the track under ONE_TRACK and, past the last track, wraps
     * under ALL_TRACKS or returns false under OFF. MANUAL always moves, wrapping at the end.
     */
    boolean moveToNext(MoveType type)
    {
        int n = size();
        if (n == 0) {
            return false;
        }
        boolean automatic = type == MoveType.AUTOMATIC;
        // Under ONE_TRACK, an ended track keeps its index and true tells the caller to play it
        // again; without a current track, play moves on as usual.
        if (automatic && this.repeatMode == RepeatMode.ONE_TRACK && isValidIndex(this.currentIndex)) {
            return true;
        }
        // position is -1 when there is no current track, so next becomes 0 and the first track in
        // play order is chosen. Sequential with three tracks and current 2: next is 3, which ends
        // play under AUTOMATIC and OFF and otherwise wraps to 0.
        int next = position() + 1;
        if (next == n) {
            if (automatic && this.repeatMode == RepeatMode.OFF) {
                return false;
            }
            next = 0;
        }
        // In shuffle mode with orderList [2, 0, 1] and current 0, position is 1, next is 2 and the
        // new index is 1.
        this.currentIndex = indexAt(next);
        return true;
    }

    boolean moveToPrevious()
    {
        int n = size();
        if (n == 0) {
            return false;
        }
        // Repeat mode is ignored here: from the first position, or with no current track, previous
        // wraps to the last position.
        int previous = position() - 1;
        this.currentIndex = indexAt(previous < 0 ? n - 1 : previous);
        return true;
    }

    private int position()
    {
        // Outside shuffle, the play position is the item index itself.
        if (this.playlistMode != PlayMode.SHUFFLE) {
            return isValidIndex(this.currentIndex) ? this.currentIndex : -1;
        }
        // Reshuffling here gives a new order each time the list size changes, so the current track
        // may sit anywhere in it.
        if (this.orderList == null || this.orderList.size() != this.items.size()) {
            shuffle();
        }
        // -1 when currentIndex is not in the order, as when it is -1 itself.
        return this.orderList.indexOf(this.currentIndex);
    }

    private int indexAt(int position)
    {
        // position() runs first in both callers, so whenever shuffle mode reads orderList it is
        // set and sized to items.
        return this.playlistMode == PlayMode.SHUFFLE ? this.orderList.get(position) : position;
    }

    /**
     * Makes a playlist from the track arrays. id and folder are the path, the assets folder of
     * the local sounds. expand reads each "podcast" track's file as a feed URL and puts the feed's
     * episodes in its place.
     */
    static class PlaylistExpander
    {
        enum ExpanderState { DEFAULT, STARTED, EXPANDING, EXPANDED, CANCELLED, FAILED }

        public String path;
        /**
         * Volatile so threads other than the one running expand see each change.
         */
        public volatile ExpanderState state = ExpanderState.DEFAULT;
        public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
        public PlayMode playlistMode = PlayMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public List<String> categories;
        public String sortOptions, displayOptions, groupOptions;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;
        /**
         * The connection of the feed being fetched, kept so cancel can disconnect it from another
         * thread.
         */
        private volatile HttpURLConnection connection;

        PlaylistExpander(Context context)
        {
            // The context is not used; path and name stay null, and name, being final, cannot be
            // set later.
            this(null, null);
        }

        PlaylistExpander(String id, String name)
        {
            this.path = id;
            this.name = name;
        }

        /**
         * The four arrays are parallel, and each must be at least files.length long; podcast
         * entries are kept here as single items, not fetched.
         */
        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            this.items.clear();
            for (int i = 0; i < files.length; i++) {
                this.items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.Type.fromString(types[i])));
            }
        }

        Playlist build()
        {
            Playlist p = new Playlist();
            p.id = this.path;
            p.folder = this.path;
            p.name = this.name;
            p.title = this.name;
            // Copying items means a later setTracks or expand leaves this playlist's list
            // unchanged; categories is shared.
            p.items = new ArrayList<>(this.items);
            p.advanceMode = this.advanceMode;
            p.playlistMode = this.playlistMode;
            p.repeatMode = this.repeatMode;
            p.ownerClassName = this.ownerClassName;
            p.categories = this.categories;
            p.sortOptions = this.sortOptions;
            p.displayOptions = this.displayOptions;
            p.groupOptions = this.groupOptions;
            p.timestamp = System.currentTimeMillis();
            if (p.playlistMode == PlayMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }

        /**
         * Does blocking network I/O for podcast entries, so it must run off the main thread. The
         * loop stops before the next track once cancelled, and a failure in any feed fails the
         * whole expansion, which leaves toPlaylist returning null.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            this.state = ExpanderState.EXPANDING;
            this.items.clear();
            try {
                for (int i = 0; i < files.length && !this.cancelled; i++) {
                    AudioItem.Type type = AudioItem.Type.fromString(types[i]);
                    if (type == AudioItem.Type.PODCAST) {
                        this.items.addAll(fetchFeed(files[i]));
                    } else {
                        this.items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                    }
                }
                // A cancel at any point wins over both success and failure, so state tells a
                // cancelled expansion from a failed one.
                this.state = this.cancelled ? ExpanderState.CANCELLED : ExpanderState.EXPANDED;
            } catch (IOException | XmlPullParserException e) {
                this.state = this.cancelled ? ExpanderState.CANCELLED : ExpanderState.FAILED;
            }
            return this;
        }

        /** The expanded playlist, or null when the expansion failed or was cancelled. */
        Playlist toPlaylist()
        {
            return this.state == ExpanderState.EXPANDED ? build() : null;
        }

        void cancel()
        {
            // The flag is set before disconnecting, so the fetch that ends on the closed
            // connection sees it and reports a cancel.
            this.cancelled = true;
            HttpURLConnection c = this.connection;
            if (c != null) {
                c.disconnect();
            }
        }

        boolean isCancelled()
        {
            return this.cancelled;
        }

        private List<AudioItem> fetchFeed(String url) throws IOException, XmlPullParserException
        {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Stored before the cancelled check: a cancel that ran earlier is caught by the check,
            // and one that runs later finds this connection to disconnect.
            this.connection = c;
            try {
                if (this.cancelled) {
                    throw new IOException("cancelled");
                }
                try (InputStream in = c.getInputStream()) {
                    return parseFeed(in);
                } catch (RuntimeException e) {
                    // The JDK's connection is not thread-safe: cancel's disconnect can end a fetch in an NPE
                    if (this.cancelled) {
                        throw new IOException("cancelled", e);
                    }
                    throw e;
                }
            } finally {
                // Cleared before disconnecting, so a later cancel finds no finished connection to
                // touch.
                this.connection = null;
                c.disconnect();
            }
        }

        /** Each RSS item with an enclosure becomes a remote item: title, description, enclosure url. */
        private static List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException
        {
            List<AudioItem> episodes = new ArrayList<>();
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take it from the XML declaration or use its default.
            parser.setInput(in, null);
            AudioItem item = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                    item = new AudioItem("", "", "", AudioItem.Type.REMOTE);
                } else if (event == XmlPullParser.START_TAG && item != null) {
                    if ("title".equals(tag)) {
                        item.title = parser.nextText().trim();
                    } else if ("description".equals(tag)) {
                        item.description = parser.nextText().trim();
                    } else if ("enclosure".equals(tag)) {
                        item.uri = AudioItem.normalizeUri(parser.getAttributeValue(null, "url"));
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                    // Items whose uri is empty are left out of the episodes.
                    if (!item.uri.isEmpty()) {
                        episodes.add(item);
                    }
                    item = null;
                }
            }
            return episodes;
        }
    }

    /** A playlist as JSON in the app's private files; timestamp is the time it was saved. */
    static class PlaylistFile
    {
        enum FileState { IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

        /**
         * Volatile so threads other than the one loading or saving see each change.
         */
        public volatile FileState state = FileState.IDLE;
        public long timestamp;
        private Playlist playlist;

        PlaylistFile()
        {
        }

        PlaylistFile(Playlist playlist)
        {
            this.playlist = playlist;
        }

        boolean isCancelled()
        {
            return this.state == FileState.CANCELLED;
        }

        void load(Context context, String filename) throws IOException
        {
            // Starts from LOADING, so a CANCELLED state set before this call is overwritten.
            this.state = FileState.LOADING;
            try {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                try (InputStream in = context.openFileInput(filename)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        data.write(buffer, 0, n);
                    }
                }
                // If state turned CANCELLED while the file was read, the data is dropped and the
                // state stays CANCELLED.
                if (!isCancelled()) {
                    this.playlist = fromJson(new JSONObject(data.toString("UTF-8")));
                    this.timestamp = this.playlist.timestamp;
                    this.state = FileState.LOADED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                // Malformed JSON and unknown enum names, which valueOf reports as
                // IllegalArgumentException, both reach the caller as IOException.
                throw new IOException(e);
            } finally {
                // Only a state still LOADING becomes FAILED, so LOADED and CANCELLED survive, and
                // a missing file, thrown as FileNotFoundException, ends here as FAILED.
                if (this.state == FileState.LOADING) {
                    this.state = FileState.FAILED;
                }
            }
        }

        void save(Context context, String filename) throws IOException
        {
            this.state = FileState.SAVING;
            // The save time goes into the playlist too, so the JSON carries it, and it is kept
            // even when writing fails.
            this.timestamp = System.currentTimeMillis();
            this.playlist.timestamp = this.timestamp;
            try {
                // MODE_PRIVATE replaces any earlier file of the same name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(toJson(this.playlist).toString().getBytes(StandardCharsets.UTF_8));
                }
                this.state = FileState.SAVED;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                if (this.state == FileState.SAVING) {
                    this.state = FileState.FAILED;
                }
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException
        {
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("title", item.title).put("description", item.description)
                        .put("uri", item.uri).put("artist", item.artist).put("album", item.album)
                        .put("year", item.year).put("type", item.type.name()));
            }
            // JSONObject.put with a null value leaves the key out, and str reads a missing key
            // back as null, so null fields survive the round trip.
            return new JSONObject().put("id", p.id).put("name", p.name).put("title", p.title)
                    .put("folder", p.folder).put("sourceType", p.sourceType).put("sourceUrl", p.sourceUrl)
                    .put("playlistMode", p.playlistMode.name()).put("repeatMode", p.repeatMode.name())
                    .put("advanceMode", p.advanceMode == null ? null : p.advanceMode.name())
                    .put("ownerClassName", p.ownerClassName).put("sortOptions", p.sortOptions)
                    .put("displayOptions", p.displayOptions).put("groupOptions", p.groupOptions)
                    .put("categories", p.categories == null ? null : new JSONArray(p.categories))
                    .put("orderList", p.orderList == null ? null : new JSONArray(p.orderList))
                    .put("items", items).put("current", p.currentIndex).put("timestamp", p.timestamp);
        }

        private static Playlist fromJson(JSONObject o) throws JSONException
        {
            Playlist p = new Playlist();
            p.id = str(o, "id");
            p.name = str(o, "name");
            p.title = str(o, "title");
            p.folder = str(o, "folder");
            p.sourceType = str(o, "sourceType");
            p.sourceUrl = str(o, "sourceUrl");
            // playlistMode, repeatMode, items, each item's type, current and timestamp are
            // required; a missing one throws JSONException.
            p.playlistMode = PlayMode.valueOf(o.getString("playlistMode"));
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            p.advanceMode = o.isNull("advanceMode") ? null : AdvanceMode.valueOf(o.getString("advanceMode"));
            p.ownerClassName = str(o, "ownerClassName");
            p.sortOptions = str(o, "sortOptions");
            p.displayOptions = str(o, "displayOptions");
            p.groupOptions = str(o, "groupOptions");
            JSONArray categories = o.optJSONArray("categories");
            if (categories != null) {
                p.categories = new ArrayList<>();
                for (int i = 0; i < categories.length(); i++) {
                    p.categories.add(categories.getString(i));
                }
            }
            JSONArray order = o.optJSONArray("orderList");
            if (order != null) {
                p.orderList = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    p.orderList.add(order.getInt(i));
                }
            }
            JSONArray items = o.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject j = items.getJSONObject(i);
                AudioItem item = new AudioItem(str(j, "title"), str(j, "description"), str(j, "uri"),
                        AudioItem.Type.valueOf(j.getString("type")));
                item.artist = str(j, "artist");
                item.album = str(j, "album");
                item.year = str(j, "year");
                p.items.add(item);
            }
            p.currentIndex = o.getInt("current");
            p.timestamp = o.getLong("timestamp");
            return p;
        }

        private static String str(JSONObject o, String key) throws JSONException
        {
            // isNull is true for both a missing key and a JSON null.
            return o.isNull(key) ? null : o.getString(key);
        }
    }
}
