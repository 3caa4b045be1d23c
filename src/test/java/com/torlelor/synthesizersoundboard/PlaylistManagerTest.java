/*
 * Tests the playlist manager's save, load and expand requests, and cancelling one. Each request is
 * an explicit intent whose action is built from P, with a FILENAME extra under X. run() builds the
 * manager, calls onHandleIntent on the test thread, idles the main looper so that local broadcasts
 * reach received, and returns the last one. status() then reads the status the manager stored. The
 * feed tests start a local HttpServer through serve(), whose URL goes into the static feedUrl that
 * FeedManager reports as its one track file. The two latches let the cancel test wait until the
 * fetch has begun and let tearDown free a handler that is still waiting.
 */
package com.torlelor.synthesizersoundboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * This is the folder id that a loaded or expanded playlist must carry, as id and as folder.
     */
    private static final String DIR = "Audio299925/playlist_0";
    /**
     * This is the name of the file the manager saves to and loads from, the same name the test
     * overwrites through openFileOutput to corrupt it.
     */
    private static final String FILE = "Audio299925_playlist.json";
    /**
     * P is the prefix of both the actions ("action.") and the broadcasts ("broadcast.") the
     * manager uses. X is the prefix of every extra key.
     */
    private static final String P = "com.example.synthesizersoundboard.Audio299925.PlaylistManager.";
    private static final String X = "com.example.synthesizersoundboard.PlaylistManager.extra.";
    /**
     * The feed has three items, and the middle one has no enclosure. Expansion keeps only the two
     * with enclosures, in order, as remote tracks.
     */
    private static final String RSS = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Synth cast</title>"
            + "<item><title>Episode 1</title><description>Filters</description>"
            + "<enclosure url=\"http://127.0.0.1/e1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Notes only</title></item>"
            + "<item><title>Episode 2</title><description>Envelopes</description>"
            + "<enclosure url=\"http://127.0.0.1/e2.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";

    /**
     * This is static because Robolectric builds FeedManager itself. It is read when the resources
     * are asked for an array, so serve() must run before the manager handles a feed request.
     */
    static String feedUrl;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * run() clears the list before each request, so the last entry always belongs to that request.
     */
    private final List<Intent> received = new CopyOnWriteArrayList<>();
    /**
     * Counted down by the server handler as soon as the feed is requested.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * A handler serving a null body waits on this latch until tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    /** The manager reading a one-track podcast playlist from its resources, the feed at feedUrl. */
    public static class FeedManager extends Audio299925_PlaylistManager
    {
        @Override
        public Resources getResources()
        {
            Resources r = super.getResources();
            // The wrapper shares the real assets, metrics and configuration. It answers every
            // getStringArray with a one-element array: feedUrl for the files array, "podcast" for
            // the types array, and "Feed" for any other array.
            return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration())
            {
                @Override
                public String[] getStringArray(int id)
                {
                    return new String[] {id == R.array.Audio299925_track_files ? feedUrl
                            : id == R.array.Audio299925_track_types ? "podcast" : "Feed"};
                }
            };
        }
    }

    @Before
    public void setUp()
    {
        // Broadcast state left by earlier tests is reset before the receiver is registered.
        AppHost.resetBroadcasts();
        // Tags cached when earlier tests played these tracks would overwrite the items a load reads
        AudioService.clearTrackInfoCache(new Playlist.PlaylistExpander(DIR, null).build());
        IntentFilter filter = new IntentFilter();
        // The receiver listens to the five manager broadcasts a test may expect.
        for (String b : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(P + "broadcast." + b);
        }
        // An intent matches a filter only if the filter lists each of the intent's categories, so
        // DEFAULT is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                PlaylistManagerTest.this.received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        // The release happens first, so a stalled feed handler can return before the server is
        // stopped with no wait.
        this.release.countDown();
        if (this.server != null) {
            this.server.stop(0);
        }
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylist()
    {
        Playlist saved = resourcePlaylist();
        saved.playlistMode = Playlist.PlayMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The shuffled order, the mode, the repeat setting, the index and a changed artist tag
        // must all survive the round trip.
        saved.shuffle();
        saved.setCurrentIndex(2);
        saved.items.get(1).artist = "Moog";
        Audio299925_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals(P + "broadcast.PLAYLIST_SAVED", run(request("SAVE", FILE)).getAction());
        assertEquals(PlaylistStatus.SAVED, status());

        // The current playlist is cleared, so the following assertions can only pass on what the
        // load read back from the file.
        Audio299925_PlaylistManager.setCurrentPlaylist(null);
        Intent load = request("LOAD", FILE);
        // 86,400,000 ms is one day, well past the age of the file just saved.
        load.putExtra(X + "MAX_AGE_MILLISECS", 86400000L);
        Intent loaded = run(load);
        assertEquals(P + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(DIR, loaded.getStringExtra(X + "PLAYLIST_ID"));
        Playlist p = Audio299925_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.items, p.items);
        // The artist tag set before saving comes back, so the file stores tags along with titles
        // and URIs.
        assertEquals("Moog", p.items.get(1).artist);
        assertEquals(saved.orderList, p.orderList);
        assertEquals(Playlist.PlayMode.SHUFFLE, p.playlistMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, p.repeatMode);
        assertEquals(2, p.getCurrentIndex());
        assertEquals(DIR, p.folder);
        assertEquals(saved.timestamp, p.timestamp);
        // A successful load within the maximum age leaves the status FRESH, not SAVED.
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void loadOfAMissingFileIsNotFound()
    {
        Intent notLoaded = run(request("LOAD", "missing.json"));
        assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
    }

    @Test
    public void loadHonoursMaxAgeAndRejectsAnUnreadableFile() throws Exception
    {
        Audio299925_PlaylistManager.setCurrentPlaylist(resourcePlaylist());
        run(request("SAVE", FILE));
        // The 30 ms sleep makes the file older than the 10 ms limit, so that load reports STALE.
        // The same file loads under a 60,000 ms limit.
        Thread.sleep(30);
        Intent load = request("LOAD", FILE);
        load.putExtra(X + "MAX_AGE_MILLISECS", 10L);
        Intent stale = run(load);
        assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.STALE, status());

        load.putExtra(X + "MAX_AGE_MILLISECS", 60000L);
        assertEquals(P + "broadcast.PLAYLIST_LOADED", run(load).getAction());
        assertEquals(PlaylistStatus.FRESH, status());
        // the screen's pending load intent: max age 0, no limit
        assertEquals(P + "broadcast.PLAYLIST_LOADED", run(Audio299925_PlaylistManager.createLoadIntent(this.app, FILE)).getAction());

        // The file is overwritten with cut-off JSON, which the load reports as ERROR_LOADING.
        try (OutputStream out = this.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("{\"id\": \"Audio299925".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("ERROR_LOADING", run(request("LOAD", FILE)).getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void expandOfTheScreenArraysBroadcastsAndSavesTheResourceTracks() throws Exception
    {
        // An empty playlist with the DIR path is made current so the expansion has a folder to
        // fill.
        Playlist.PlaylistExpander empty = new Playlist.PlaylistExpander(this.app);
        empty.path = DIR;
        Audio299925_PlaylistManager.setCurrentPlaylist(empty.build());
        Intent expand = request("EXPAND", FILE);
        expand.putExtra(X + "FILES_RES_ID", R.array.Audio299925_track_files);
        expand.putExtra(X + "TITLES_RES_ID", R.array.Audio299925_track_titles);
        expand.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio299925_track_descriptions);
        expand.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio299925_track_types);
        // Saving after expanding sends two broadcasts: EXPANDED first, then SAVED, which run()
        // returns.
        expand.putExtra(X + "SAVE_AFTER_EXPANDING", true);
        assertEquals(P + "broadcast.PLAYLIST_SAVED", run(expand).getAction());
        assertEquals(P + "broadcast.PLAYLIST_EXPANDED", this.received.get(0).getAction());
        assertEquals(DIR, this.received.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, status());

        Playlist p = Audio299925_PlaylistManager.getCurrentPlaylist();
        Resources r = this.app.getResources();
        List<String> titles = new ArrayList<>();
        List<String> uris = new ArrayList<>();
        for (AudioItem item : p.items) {
            titles.add(item.title);
            uris.add(item.uri);
            // Every resource track comes out of expansion as local.
            assertTrue(item.isLocal());
        }
        assertEquals(Arrays.asList(r.getStringArray(R.array.Audio299925_track_titles)), titles);
        assertEquals(Arrays.asList(r.getStringArray(R.array.Audio299925_track_files)), uris);
        assertEquals(DIR, p.folder);
        // Once the playlist has been expanded, Playlist reports it as no longer expandable.
        assertFalse(Playlist.isExpandable(this.app));

        // The saved file is read back separately to check it holds the same items.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(this.app, FILE);
        assertEquals(p.items, new Playlist(file, this.app).items);
    }

    @Test
    public void expanderReplacesAFeedTrackWithTheFeedEpisodes() throws Exception
    {
        serve(RSS);
        // The local track is kept as it is, and the podcast track is replaced by the feed's
        // episodes with their titles, descriptions and enclosure URLs.
        Playlist p = new Playlist.PlaylistExpander(DIR, "Synth").expand(new String[] {"saw.wav", feedUrl},
                new String[] {"Saw", "Cast"}, new String[] {"A saw wave", "A feed"},
                new String[] {"local", "podcast"}).toPlaylist();
        assertEquals(Arrays.asList(new AudioItem("Saw", "A saw wave", "saw.wav", AudioItem.Type.LOCAL),
                new AudioItem("Episode 1", "Filters", "http://127.0.0.1/e1.mp3", AudioItem.Type.REMOTE),
                new AudioItem("Episode 2", "Envelopes", "http://127.0.0.1/e2.mp3", AudioItem.Type.REMOTE)), p.items);
        assertEquals(DIR, p.id);
    }

    @Test
    public void aMalformedOrMissingFeedIsAnExpansionError() throws Exception
    {
        // The title element is never closed, so the feed is not well-formed XML.
        serve("<rss><channel><item><title>Cut</channel></rss>");
        Audio299925_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(DIR, null).build());
        // FeedManager is built and called directly, not through run(), so that its resource
        // override supplies the feed URL.
        FeedManager manager = Robolectric.buildService(FeedManager.class).create().get();
        manager.onHandleIntent(feedRequest());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ERROR_EXPANDING", this.received.get(0).getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());

        // No context is served at "gone", so that request fails, and the expansion's toPlaylist()
        // gives null.
        assertNull(new Playlist.PlaylistExpander(DIR, null).expand(new String[] {feedUrl.replace("feed.xml", "gone")},
                new String[] {"x"}, new String[] {"x"}, new String[] {"podcast"}).toPlaylist());
    }

    @Test
    public void cancelDuringTheFeedFetchEndsCancelledExpanding() throws Exception
    {
        // A null body makes the handler wait until tearDown releases it.
        serve(null);
        Audio299925_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(DIR, null).build());
        FeedManager manager = Robolectric.buildService(FeedManager.class).create().get();
        // onStartCommand hands the request to the manager's worker rather than running it on this
        // thread, so the test is free to send a cancel.
        manager.onStartCommand(feedRequest(), 0, 1);
        // The test waits until the fetch has actually reached the server, so the cancel arrives
        // during the fetch.
        assertTrue(this.requested.await(10, TimeUnit.SECONDS));
        manager.onStartCommand(new Intent(P + "action.CANCEL", null, this.app, FeedManager.class), 0, 2);
        // Polls for up to 300 × 10 ms = 3 s, idling the main looper each round so that a posted
        // broadcast is delivered.
        for (int i = 0; i < 300 && this.received.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one broadcast is sent, and it is the cancel status, with no later error or
        // success.
        assertEquals(1, this.received.size());
        assertEquals("CANCELLED_EXPANDING", this.received.get(0).getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    private Playlist resourcePlaylist()
    {
        // Builds the playlist from the four screen arrays under DIR. This is the same data the
        // EXPAND test asks the manager to read.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this.app);
        expander.path = DIR;
        Resources r = this.app.getResources();
        expander.setTracks(r.getStringArray(R.array.Audio299925_track_files), r.getStringArray(R.array.Audio299925_track_titles),
                r.getStringArray(R.array.Audio299925_track_descriptions), r.getStringArray(R.array.Audio299925_track_types));
        return expander.build();
    }

    private Intent request(String action, String filename)
    {
        // The intent is explicit and targets the manager class, with the action and the FILENAME
        // extra.
        Intent intent = new Intent(P + "action." + action, null, this.app, Audio299925_PlaylistManager.class);
        intent.putExtra(X + "FILENAME", filename);
        return intent;
    }

    private Intent feedRequest()
    {
        // The filename is empty, and only the files and types ids are given. FeedManager answers
        // these with feedUrl and "podcast".
        Intent expand = request("EXPAND", "");
        expand.putExtra(X + "FILES_RES_ID", R.array.Audio299925_track_files);
        expand.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio299925_track_types);
        return expand;
    }

    /** Runs the request as the manager's worker does and returns the last broadcast. */
    private Intent run(Intent request)
    {
        this.received.clear();
        Audio299925_PlaylistManager manager = Robolectric.buildService(Audio299925_PlaylistManager.class, request).create().get();
        manager.onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();
        // The last broadcast is returned. If the request sent none, this throws.
        return this.received.get(this.received.size() - 1);
    }

    private PlaylistStatus status()
    {
        return Audio299925_PlaylistManager.getStatus(this.app);
    }

    /** Serves body at /feed.xml on 127.0.0.1; a null body stalls until the test ends. */
    private void serve(String body) throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back after start.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/feed.xml", exchange -> {
            // The latch is counted down before any wait, so a waiting test knows the request
            // arrived even while the response is held back.
            this.requested.countDown();
            try {
                if (body == null) {
                    this.release.await();
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the server thread can see it.
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        this.server.start();
        // The URL can only be built after start, once the chosen port is known.
        feedUrl = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/feed.xml";
    }
}
