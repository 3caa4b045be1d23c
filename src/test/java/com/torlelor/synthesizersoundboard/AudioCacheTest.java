/*
 * Robolectric tests of the audio cache. A local HttpServer serves 50000 seeded random bytes as
 * audio/mpeg, an HTML page for paths ending in .html, and an endless chunked trickle for paths
 * containing "slow". setUp builds an AppHost, takes its AudioCacheService and records the six
 * cache broadcast actions in arrival order. Tests call onStartCommand directly and wait through
 * pumpUntil until broadcast() finds an action. Two tests drive AudioCacheMap alone, covering
 * least-recently-used eviction with file deletion, status reports and merging.
 */
package com.torlelor.synthesizersoundboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    /**
     * Shared prefix of every action and extra name used below.
     */
    private static final String P = "com.torlelor.synthesizersoundboard.";
    /**
     * Filled in setUp from a fixed seed, so every test serves the same bytes and assertArrayEquals
     * can compare the stored file with them.
     */
    private static final byte[] SOUND = new byte[50000];

    private HttpServer server;
    private String base;
    /**
     * Written on the server's thread and read on the test thread; volatile makes the last
     * request's Accept header visible.
     */
    private volatile String accept;
    private AppHost host;
    private AudioCacheService service;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        new Random(7).nextBytes(SOUND);
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = page ? "<html>moved</html>".getBytes() : SOUND;
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            boolean slow = exchange.getRequestURI().getPath().contains("slow");
            // A length of 0 makes HttpServer use chunked encoding, so the slow body has no fixed
            // end; other bodies declare their exact length.
            exchange.sendResponseHeaders(200, slow ? 0 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
                // A slow answer trickles on until the client hangs up
                for (int i = 0; slow && i < 400; i++, out.flush()) {
                    Thread.sleep(25);
                    out.write(body, 0, 100);
                }
            } catch (IOException | InterruptedException e) {
                // the client is gone
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/sounds/";
        host = new AppHost();
        service = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // Adding CATEGORY_DEFAULT lets broadcasts that carry that category still match; intents
        // with no category match in any case.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED", "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // Never unregistered: the next test's AppHost drops this manager instance, so this
        // receiver stops hearing broadcasts.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    /**
     * Example: ("DOWNLOAD", "FROM_URI", url) gives action P + "AudioCache.action.DOWNLOAD" with
     * extra P + "extra.FROM_URI" set to url, aimed explicitly at the cache service.
     */
    private Intent cacheIntent(String action, String extra, String value)
    {
        return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value);
    }

    /**
     * Returns the first matching broadcast, so tests clear the list before waiting for a second
     * broadcast with the same action.
     */
    private Intent broadcast(String action)
    {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action)) {
                return intent;
            }
        }
        return null;
    }

    private void await(String action) throws InterruptedException
    {
        host.pumpUntil(() -> broadcast(action) != null);
    }

    /**
     * Returns once any DOWNLOADED is recorded, then reads the path the service now reports for the
     * URL.
     */
    private String download(String url) throws InterruptedException
    {
        service.onStartCommand(cacheIntent("DOWNLOAD", "FROM_URI", url), 0, 1);
        await("DOWNLOADED");
        return service.getPath(url);
    }

    @Test
    public void downloadStoresTheServedFileInTheCacheDirectory() throws Exception
    {
        // The %20 and the query string test the file naming: the expected name turns the space
        // into an underscore and drops the query.
        String url = base + "Warm%20Pad.mp3?session=1";
        String path = download(url);

        assertEquals(url, broadcast("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, broadcast("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(new File(service.getCacheDirectory(), "Warm_Pad.mp3").getPath(), path);
        assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", accept);
        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.pinned);
        assertEquals("Warm_Pad.mp3", item.filename);
        // The service must leave the foreground once its download is done.
        assertTrue(shadowOf(service).isForegroundStopped());

        // The same name for another URL gets a new unique path; a cached URL is not fetched again
        broadcasts.clear();
        String other = download(base + "other/Warm%20Pad.mp3");
        assertEquals(new File(service.getCacheDirectory(), "Warm_Pad-1.mp3").getPath(), other);
        // No await: a URL that is already cached is expected to settle to READY within
        // onStartCommand itself.
        service.onStartCommand(cacheIntent("DOWNLOAD", "FROM_URI", url), 0, 1);
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerEndsInError() throws Exception
    {
        // The server answers .html paths as text/html, and the error message must name that type.
        String url = base + "moved.html";
        service.onStartCommand(cacheIntent("DOWNLOAD", "FROM_URI", url), 0, 1);
        await("ERROR");

        assertTrue(broadcast("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(url, broadcast("ERROR").getStringExtra(P + "extra.FILE"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
        // No partial file may remain at the path reserved for the URL.
        assertFalse(new File(service.getPath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception
    {
        String url = base + "slow.mp3";
        service.onStartCommand(cacheIntent("DOWNLOAD", "FROM_URI", url), 0, 1);
        String path = service.getPath(url);
        // Waits until bytes have reached the file, so the cancel hits a download in progress
        // rather than a queued one.
        host.pumpUntil(() -> service.getItem(url).status == CacheItem.Status.DOWNLOADING && new File(path).exists());

        // As the screen's Cancel download does
        host.app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url));
        // The pump inside pumpUntil hands the started CANCEL intent to AppHost's FileDownloader
        // instance.
        host.pumpUntil(() -> service.getItem(url).status == CacheItem.Status.CANCELLED);

        // Cancelling removes the partial file.
        assertFalse(new File(path).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception
    {
        String url = base + "bass.wav";
        String path = download(url);
        assertTrue(new File(path).exists());

        // After DELETE the entry stays tracked as READY and unpinned; only the file goes.
        service.onStartCommand(cacheIntent("DELETE", "FROM_URI", url), 0, 1);
        await("DELETED");

        assertEquals(url, broadcast("DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(service.getItem(url).pinned);
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
    }

    @Test
    public void savedCacheLoadsIntoANewService() throws Exception
    {
        String url = base + "lead.mp3";
        String path = download(url);
        // A progress value set after the download must survive the save and load round trip.
        service.setProgress(url, 1234);
        // The file lands in the app's private files area, checked through getFileStreamPath.
        service.onStartCommand(cacheIntent("SAVE_CACHE", "FILENAME", "saved.dat"), 0, 1);
        await("SAVED");
        assertTrue(host.app.getFileStreamPath("saved.dat").exists());

        // A change made while a save is in flight is still unsaved once that save ends
        broadcasts.clear();
        service.onStartCommand(cacheIntent("SAVE_CACHE", "FILENAME", "saved.dat"), 0, 1);
        // Gives the second save time to start before setStatus marks pad.mp3, so the change lands
        // mid-save.
        Thread.sleep(5);
        service.setStatus(base + "pad.mp3", CacheItem.Status.STOPPED);
        await("SAVED");
        broadcasts.clear();
        // This await needs a SAVED broadcast, so the mid-save change must still count as pending
        // for the ONLY_IF_CHANGED save.
        service.onStartCommand(cacheIntent("SAVE_CACHE", "FILENAME", "saved.dat")
                .putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 1);
        await("SAVED");

        // A new process: no map is registered, a new service loads the file
        AudioCacheService.putCache("saved.dat", null);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.currentFilename = "saved.dat";
        service.onStartCommand(cacheIntent("LOAD_CACHE", "FILENAME", "saved.dat"), 0, 1);
        await("LOADED");

        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.pinned);
        assertEquals(1234, item.progress);
        assertEquals(path, service.getPath(url));
        // After loading, the registry holds the very map the new service uses.
        assertSame(service.cache, AudioCacheService.getCache("saved.dat"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception
    {
        AudioCacheService.putCache("other.dat", null);
        // The download starts while other.dat is the service's file.
        service.useFile("other.dat", false);
        service.onStartCommand(cacheIntent("DOWNLOAD", "FROM_URI", base + "arp.mp3"), 0, 1);
        // The screen switches to another cache file before the download ends
        service.closeFile("other.dat");
        service.useFile("current.dat", false);
        await("DOWNLOADED");

        // current.dat's map does not gain the entry, and no recorded broadcast carries a
        // DOWNLOADED status extra.
        assertFalse(service.isTracked(base + "arp.mp3"));
        for (Intent intent : broadcasts) {
            assertFalse("DOWNLOADED".equals(intent.getStringExtra(P + "extra.STATUS")));
        }
        // Reading other.dat from disk shows the finished download was recorded in the file it
        // started under, with its bytes under the item's file name.
        CacheItem item = AudioCacheLoader.load(host.app, "other.dat").getItem(base + "arp.mp3");
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.pinned);
        assertArrayEquals(SOUND, Files.readAllBytes(new File(service.getCacheDirectory(), item.filename).toPath()));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void pastCapacityTheOldestEntryAndItsFileGo() throws Exception
    {
        List<String> deleted = new ArrayList<>();
        List<String> changes = new ArrayList<>();
        // Capacity 2; each eviction of an entry with a file is recorded as "url result".
        AudioCacheMap map = new AudioCacheMap(2, (url, path, result) -> deleted.add(url + " " + result));
        map.statusListener = (url, status) -> changes.add(url + " " + status);
        File dir = host.app.getCacheDir();
        for (String name : new String[] {"a", "b", "c"}) {
            File file = new File(dir, name + ".mp3");
            // An empty file gives eviction a real file to delete.
            new FileOutputStream(file).close();
            map.setStatus(name, CacheItem.Status.DOWNLOADED);
            map.setPath(name, file.getPath());
            if (name.equals("b")) {
                // getItem counts as a use for recency.
                map.getItem("a");
            }
        }

        // "a" was used after "b", so "b" is the oldest
        assertEquals(List.of("b true"), deleted);
        assertFalse(map.isTracked("b"));
        assertFalse(new File(dir, "b.mp3").exists());
        assertTrue(map.contains("a") && map.contains("c"));
        // Only setStatus calls are reported; setPath and the eviction add no status change.
        assertEquals(List.of("a DOWNLOADED", "b DOWNLOADED", "c DOWNLOADED"), changes);

        // An entry without a file is dropped without a report
        map.setStatus("d", CacheItem.Status.QUEUED);
        map.setStatus("e", CacheItem.Status.QUEUED);
        map.setStatus("f", CacheItem.Status.QUEUED);
        // Worked: d evicts a and e evicts c, both with files and both reported; f evicts d, which
        // has no path, so nothing more is recorded.
        assertEquals(List.of("b true", "a true", "c true"), deleted);
        assertFalse(map.isTracked("d"));
    }

    @Test
    public void mergeAddsOnlyMissingEntries()
    {
        // A null eviction listener is used here with capacity 10, where two entries cause no
        // eviction.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus("x", CacheItem.Status.PAUSED);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("x", CacheItem.Status.DOWNLOADED);
        other.setStatus("y", 42, CacheItem.Status.STOPPED);
        other.setPinned("y", true);

        map.mergeFrom(other);

        // x is in both maps, so the target's PAUSED stays; y arrives with its progress, status and
        // pin.
        assertEquals(CacheItem.Status.PAUSED, map.getStatus("x"));
        assertEquals(CacheItem.Status.STOPPED, map.getStatus("y"));
        assertEquals(42, map.getItem("y").progress);
        assertTrue(map.getItem("y").pinned);
        // Changing the source afterwards leaves the target unchanged, so the merge copies items
        // rather than sharing them.
        other.setProgress("y", 7);
        assertEquals(42, map.getItem("y").progress);
    }

    @Test
    public void openingTheScreenBindsTheCacheServiceOnTheSharedFile() throws Exception
    {
        // Clears both names from the static registry so launch cannot reuse maps left by earlier
        // tests.
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("Audio299925_cache.dat", null);
        // The screen's own cache file is merged into the shared one and deleted
        AudioCacheMap own = new AudioCacheMap(10, null);
        own.setStatus("http://example.com/pad.mp3", 5, CacheItem.Status.STOPPED);
        // Writes the screen's own cache to disk before launch, so there is a file to merge.
        AudioCacheSaver.save(host.app, "Audio299925_cache.dat", own);

        host.launch();
        host.pumpUntil(() -> !host.app.getFileStreamPath("Audio299925_cache.dat").exists());

        // AppHost created this service instance for the bind, so the test's field sees the file
        // the screen chose.
        assertEquals("audio_cache.dat", service.currentFilename);
        assertSame(service.cache, AudioCacheService.getCache("audio_cache.dat"));
        assertEquals(CacheItem.Status.STOPPED, service.getItem("http://example.com/pad.mp3").status);
        assertTrue(AudioCacheService.hasCacheFile(host.app, "Audio299925_cache.dat"));
    }
}
