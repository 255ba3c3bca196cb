/*
 * Exercises AudioCacheService against a local HTTP server started fresh for each test, with the
 * service bound through AppHost alongside AudioService. setUp serves three paths: one that returns
 * whatever the served field holds as audio, one that returns the same kind of bytes labelled as
 * HTML, and one that trickles data long enough to be cancelled. Tests drive the service in two
 * ways: by starting intents and then running the started services, or by calling its methods
 * directly. They read the results back through its status queries and through the AudioCache
 * broadcasts that Robolectric records.
 */
package com.velrira.djhouseremixoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;
import com.velrira.djhouseremixoffline.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by the app's action, broadcast and extra names; the helpers append suffixes
     * such as "AudioCache.action." to it.
     */
    private static final String P = "com.velrira.djhouseremixoffline.";
    /**
     * Payload of /track.mp3 by default and of /page.mp3 always; the download test compares the
     * saved file with it byte for byte.
     */
    private static final byte[] TRACK = "RIFF-track-bytes".getBytes();

    /**
     * Read by the server thread on each /track.mp3 request and replaced from the test thread,
     * hence volatile; the forced-download step swaps it to prove the file is fetched again.
     */
    private volatile byte[] served = TRACK;

    private HttpServer server;
    private String base;
    private AppHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            byte[] bytes = served;
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length equals the body length, so the response carries a Content-Length
            // and the client receives the whole payload.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.createContext("/page.mp3", exchange -> {
            // Only the content type differs from /track.mp3, so refusesAnHtmlAnswer shows the
            // refusal comes from the header and not from the bytes.
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, TRACK.length);
            exchange.getResponseBody().write(TRACK);
            exchange.close();
        });
        // Sends a chunk every 20 ms for up to 20 s, until the client goes.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A length of 0 makes HttpServer use chunked encoding, so the response has no declared
            // end and only the client can cut it short.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // 1000 chunks of 1 KiB, 20 ms apart, give the 20 s upper bound; a write that fails
                // after the client leaves ends the loop early.
                for (int i = 0; i < 1000; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (Exception gone) {
                // The download was cancelled.
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask work then runs inline on the thread that executes it, so the steps below can
        // assert right after runStartedServices without waiting.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = new AppHost();
        // AudioService is bound first with no intent; the cache service is then bound with a START
        // intent, and its instance is kept for direct calls.
        host.bind(AudioService.class, null);
        cache = host.bind(AudioCacheService.class,
                new Intent(P + "AudioCache.action.START", null, host.app, AudioCacheService.class));
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for exchanges still open, such as the
        // /slow.mp3 loop.
        server.stop(0);
    }

    /** The AudioCache broadcasts sent so far but STATUS_CHANGE, by action name. */
    private List<String> broadcasts() {
        // Keeps only actions under the AudioCache.broadcast. prefix and strips that prefix, so a
        // DOWNLOADED broadcast appears as "DOWNLOADED"; STATUS_CHANGE is left out so that the
        // tests see only the sequence of outcomes.
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (intent.getAction().startsWith(P + "AudioCache.broadcast.") && !intent.getAction().endsWith("STATUS_CHANGE")) {
                actions.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
            }
        }
        return actions;
    }

    private String lastBroadcast() {
        // An empty list makes get(-1) throw, so this is called only after a step that broadcasts.
        return broadcasts().get(broadcasts().size() - 1);
    }

    private void send(String action, String uri) {
        // Every action sent this way carries AUTOPLAY true, which the download test reads back
        // from the final broadcast.
        host.app.startService(new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true));
        // startService only queues the intent; running the started services delivers it to the
        // bound instance.
        host.runStartedServices();
    }

    /**
     * Each screen syncs its own cache once the service has loaded it, also when it comes back
     * from the other screen and the service first saves the other file.
     */
    @Test
    public void screensBindTheCacheSwitchToTheirOwnFileAndSyncIt() {
        AppHost.provideMedia(60000);
        // Setting up the screen makes the service load Audio213377_cache.dat, which is the first
        // LOADED broadcast checked below.
        ActivityController<Audio213377> first = Robolectric.buildActivity(Audio213377.class).setup();
        host.runStartedServices();
        assertEquals(CacheState.PLAYING, cache.getStatus("deep_house_intro.wav"));
        // Marks the item as downloaded while no file backs it; the check after the return trip
        // shows that loading the cache again drops such marks.
        cache.setDownloaded("deep_house_intro.wav", true);

        first.pause().stop();
        // Switching to Audio248666 loads its own file, which is the second LOADED broadcast.
        Robolectric.buildActivity(Audio248666.class).setup();
        host.runStartedServices();
        // Pausing AudioService directly is what makes the first screen's track read PAUSED once
        // that screen's cache is back.
        host.deliver(new Intent(P + "audio.action.PAUSE", null, host.app, AudioService.class));
        first.restart();
        host.runStartedServices();
        assertEquals(CacheState.PAUSED, cache.getStatus("deep_house_intro.wav"));
        // The mark of a file that is not there went.
        assertFalse(cache.isDownloaded("deep_house_intro.wav"));

        List<String> loaded = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if ((P + "AudioCache.broadcast.LOADED").equals(intent.getAction())) {
                loaded.add(intent.getStringExtra(P + "extra.FILENAME"));
            }
        }
        // The exact order checks both switches; a missing or repeated load would change the list.
        assertEquals(Arrays.asList("Audio213377_cache.dat", "Audio248666_cache.dat", "Audio213377_cache.dat"), loaded);
        // The first screen's cache file exists on disk after the round trip.
        assertTrue(host.app.getFileStreamPath("Audio213377_cache.dat").exists());
    }

    @Test
    public void downloadsAServedFileAndDeletesIt() throws Exception {
        String uri = base + "/track.mp3";
        // The file is read right after send returns, so the whole download finishes inside send.
        send("DOWNLOAD", uri);

        File file = new File(cache.getFilePath(uri));
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isDownloaded(uri));
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(uri));
        // Exactly these two outcomes, in this order; a duplicate or skipped state fails the
        // assertion.
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), broadcasts());
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // The AUTOPLAY extra sent with the request comes back on the last broadcast.
        assertTrue(sent.get(sent.size() - 1).getBooleanExtra(P + "extra.AUTOPLAY", false));

        // A forced download fetches the file again.
        served = "RIFF-new-bytes".getBytes();
        // OVERWRITE true forces a new fetch over the existing file; if the cached copy were kept,
        // the comparison with the new bytes would fail.
        host.app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.OVERWRITE", true));
        host.runStartedServices();
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));

        send("DELETE", uri);
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(uri));
        assertEquals("DELETED", lastBroadcast());

        // A deletion that ends after the service has gone.
        send("DOWNLOAD", uri);
        // deleteItem returns true for the item that was just downloaded, and the file is gone even
        // though the service is destroyed before the main looper is idled.
        assertTrue(cache.deleteItem(uri));
        cache.onDestroy();
        // Runs the main-thread work still queued after onDestroy.
        AppHost.idle();
        assertFalse(file.exists());
    }

    @Test
    public void refusesAnHtmlAnswer() {
        String uri = base + "/page.mp3";
        send("DOWNLOAD", uri);

        // The HTML answer ends in ERROR, with no file left behind and no downloaded mark.
        assertEquals(CacheState.ERROR, cache.getStatus(uri));
        assertFalse(cache.isDownloaded(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertEquals("ERROR", lastBroadcast());
    }

    @Test
    public void cancelStopsTheDownloadInProgress() throws Exception {
        String uri = base + "/slow.mp3";
        // A direct download call only queues a job intent, both flags false; the test takes that
        // intent and builds the FileDownloader IntentService itself.
        cache.download(uri, false, false);
        Intent job = shadowOf(host.app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, job).create().get();
        // The service's own worker thread runs the download.
        downloader.onStartCommand(job, 0, 1);
        await(uri, CacheState.DOWNLOADING);

        cache.cancelDownload(uri);
        // The cancellation arrives as a second started intent, with start id 2, while the first
        // download is still running.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        await(uri, CacheState.CANCELLED);
        assertFalse(cache.isDownloaded(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    /**
     * Polls every 10 ms for up to 1000 tries, about 10 s, idling the main looper each time so that
     * status updates posted there take effect; the final assert reports the last state seen.
     */
    private void await(String uri, CacheState state) throws InterruptedException {
        for (int i = 0; i < 1000 && cache.getStatus(uri) != state; i++) {
            Thread.sleep(10);
            AppHost.idle();
        }
        assertEquals(state, cache.getStatus(uri));
    }

    @Test
    public void savesTheCacheAndLoadsItBackAfterSwitching() throws Exception {
        // switchCache only queues work, so every call is followed by runStartedServices.
        cache.switchCache("one.dat");
        host.runStartedServices();
        cache.setFilePath("u", "/music/u.mp3");
        cache.setDownloaded("u", true);
        // Size 42 and DOWNLOADED are set together and read back after the switch round trip.
        cache.setItemSizeAndState("u", 42, CacheState.DOWNLOADED);

        cache.switchCache("two.dat");
        host.runStartedServices();
        // two.dat has no entry for u, so entries are not shared between cache files.
        assertFalse(cache.contains("u"));
        cache.switchCache("one.dat");
        host.runStartedServices();
        assertTrue(cache.isDownloaded("u"));
        assertEquals(CacheState.DOWNLOADED, cache.getStatus("u"));
        assertEquals("/music/u.mp3", cache.getFilePath("u"));
        assertEquals(42, cache.getItem("u").size);

        // The map as it travels between processes.
        AudioCacheMap map = new AudioCacheMap();
        map.setFilePath("u", "/music/u.mp3");
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals("/music/u.mp3", AudioCacheMap.CREATOR.createFromParcel(parcel).getFilePath("u"));

        // A file that cannot be read leaves the current cache in place.
        try (FileOutputStream out = host.app.openFileOutput("bad.dat", 0)) {
            out.write(TRACK);
        }
        cache.switchCache("bad.dat");
        host.runStartedServices();
        // After the ERROR broadcast, the entry from one.dat is still there.
        assertEquals("ERROR", lastBroadcast());
        assertTrue(cache.isDownloaded("u"));
    }
}
