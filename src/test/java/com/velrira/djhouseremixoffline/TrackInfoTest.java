/*
 * Drives the track-info dialog of two screens under Robolectric: tags read for an asset or a URL
 * track, a live stream's status-page stats and artwork, an asset that cannot be opened, and the
 * fetch task's error reports. Each test binds the screen services and builds a screen. It may load
 * a one-item playlist through the playlist manager's broadcast, then picks the track-info context
 * item and polls the main looper until the screen's showing flag is set. Stream tests share one
 * local HTTP server that counts status-page requests.
 */
package com.velrira.djhouseremixoffline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The dialog joins its lines with the platform separator, so expected texts are built with it
     * rather than a literal newline.
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * Image bytes served at /art.png as the playlist artwork, so the dialog's image view has
     * something to load.
     */
    private static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJ"
            + "AAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==", Base64.DEFAULT);

    /**
     * Created lazily by the first serve call and shared by every later call in the same test.
     */
    private HttpServer server;
    /**
     * Counts only hits on /7.html, which lets a test prove the status page was fetched once.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();

    @After
    public void tearDown() {
        // Tests that never call serve leave this null.
        if (server != null) {
            server.stop(0);
        }
        // Both managers hold the current playlist statically, so it must be cleared or it would
        // carry into the next test.
        Audio213377_PlaylistManager.setCurrentPlaylist(null);
        Audio248666_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void assetTagsShowInTheDialog() throws Exception {
        // The device's part: the retriever knows the first asset's tags (an asset's descriptor is
        // keyed by its offset in the package).
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Opened only to compute that key; with no item passed, the screen's list starts with this
        // asset, which is why index 0 shows "Deep House Intro".
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("deep_house_intro.wav");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "DJ Velrira");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "House Nights");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2019");
        Audio213377 screen = screen213377(null, null);

        selectTrackInfo(screen, 0);
        Dialog dialog = awaitTrackInfo(() -> screen.showingTrackInfo);
        assertEquals("Deep House Intro", text(dialog, R.id.title_text));
        assertEquals("DJ Velrira", text(dialog, R.id.artist_text));
        assertEquals("House Nights", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        assertEquals("A short deep house opener.", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());

        // A URL track goes through FileTrackInfoTask; the sections without tags are hidden. (A
        // new screen: Robolectric prepares a managed dialog only when it creates it.)
        ShadowMediaMetadataRetriever.addMetadata("http://localhost/mix.mp3", METADATA_KEY_ARTIST, "DJ Remix");
        Audio213377 other = screen213377(new AudioItem("http://localhost/mix.mp3", AudioItem.TrackType.URL, "Mix", ""), null);
        selectTrackInfo(other, 0);
        dialog = awaitTrackInfo(() -> other.showingTrackInfo);
        assertEquals("DJ Remix", text(dialog, R.id.artist_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.year_text).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.description_text).getVisibility());
    }

    @Test
    public void assetThatCannotBeOpenedEndsInTheErrorToast() {
        Audio213377 screen = screen213377(new AudioItem("missing.wav", AudioItem.TrackType.ASSET, "Missing", ""), null);

        selectTrackInfo(screen, 0);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.showingTrackInfo);
        assertNull(screen.pendingTrackItem);
    }

    @Test
    public void liveStreamShowsItsShoutcastStatsAndThePlaylistArtwork() throws Exception {
        // The expected text takes 12 as listeners, 40 as peak, 500 as max, 9 as unique and 128 as
        // bitrate, and keeps the comma inside the title after the sixth field.
        String base = serve("/7.html", "<html><body>12,1,40,500,9,128,Night Drive, Live</body></html>".getBytes("UTF-8"));
        serve("/art.png", PNG);
        Audio213377 screen = screen213377(stream(base), base + "/art.png");

        selectTrackInfo(screen, 0);
        Dialog dialog = awaitTrackInfo(() -> screen.showingTrackInfo);
        assertEquals("House Radio" + NL + NL + "Night Drive, Live", text(dialog, R.id.title_text));
        assertEquals("Stream is online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 40" + NL
                + "Max listeners: 500" + NL + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        ImageView image = (ImageView) dialog.findViewById(R.id.track_info_image);
        // Artwork loads in the background after the dialog is up, so the drawable is polled for
        // separately.
        await(() -> image.getDrawable() != null);
        assertEquals(View.VISIBLE, image.getVisibility());
    }

    @Test
    public void streamAnsweringNoStatusPageIsRecordedAndNotAskedAgain() throws Exception {
        // A bare ICY reply instead of an HTML status page.
        String base = serve("/7.html", "ICY 200 OK".getBytes("UTF-8"));
        AudioItem stream = stream(base);
        new AppHost().bindScreenServices();
        Audio248666 screen = Robolectric.buildActivity(Audio248666.class).setup().get();
        Audio248666_PlaylistManager.setCurrentPlaylist(new Playlist("radio", "Radio", Collections.singletonList(stream)));
        screen.sendBroadcast(new Intent(Audio248666_PlaylistManager.ACTION_PLAYLIST_LOADED));
        AppHost.idle();

        selectTrackInfo(screen, 0);
        Dialog dialog = awaitTrackInfo(() -> screen.showingTrackInfo);
        // The screen remembers the stream whose status page gave no stats.
        assertEquals(stream.uri, screen.lastHtml);
        assertEquals("House Radio", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());

        // The dialog is closed first so the second selection opens a fresh one.
        dialog.cancel();
        selectTrackInfo(screen, 0);
        awaitTrackInfo(() -> screen.showingTrackInfo);
        // Still 1 after two selections: the remembered stream is not asked again.
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void failedFetchNamesTheStreamAndWhyThenReportsNoStats() throws Exception {
        String base = serve("/7.html", "<html><body>Server busy</body></html>".getBytes("UTF-8"));
        List<Object> calls = new ArrayList<>();
        MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
            @Override
            public void onStreamInfo(StreamInfo info) {
                calls.add(info);
            }

            @Override
            public void onError(String content, int reason) {
                calls.add(content + " " + reason);
            }
        };

        // A page that is not a status page.
        new MetadataFetchTask(listener).execute(base + "/live");
        // Both callbacks arrive for one failure: the error first, then the empty info.
        await(() -> calls.size() == 2);
        assertEquals(base + "/live -3", calls.get(0));
        // The empty result is a single shared instance, hence assertSame rather than assertEquals.
        assertSame(StreamInfo.empty(), calls.get(1));

        // No page at all: a failure the screens do not record, so they ask again later.
        server.removeContext("/7.html");
        calls.clear();
        new MetadataFetchTask(listener).execute(base + "/live");
        await(() -> calls.size() == 2);
        assertEquals(base + "/live -2", calls.get(0));
        assertSame(StreamInfo.empty(), calls.get(1));
    }

    private static AudioItem stream(String base) {
        // The status page is requested from /7.html on the same host, not from this /live path.
        return new AudioItem(base + "/live", AudioItem.TrackType.fromName("stream"), "House Radio", "");
    }

    /**
     * The launcher screen; given an item, its playlist is that item alone, loaded as the
     * playlist manager hands one over.
     */
    private static Audio213377 screen213377(AudioItem item, String artwork) {
        // Services are bound before the activity is built so the screen finds them during setup.
        new AppHost().bindScreenServices();
        Audio213377 screen = Robolectric.buildActivity(Audio213377.class).setup().get();
        if (item != null) {
            // The artwork goes on the playlist, not the item, so every track in it shares one
            // image.
            Playlist playlist = new Playlist("test", "Test", Collections.singletonList(item));
            playlist.artwork = artwork;
            Audio213377_PlaylistManager.setCurrentPlaylist(playlist);
            // The screen reads the new playlist only on this broadcast; idling delivers it before
            // the test selects a track.
            screen.sendBroadcast(new Intent(Audio213377_PlaylistManager.c_broadcast_playlist_loaded));
            AppHost.idle();
        }
        return screen;
    }

    private static void selectTrackInfo(Activity screen, int index) {
        // The item id carries the track's position in the list.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        // The outcome, a dialog or a toast, may be posted, so the looper is idled after the call.
        screen.onContextItemSelected(item);
        AppHost.idle();
    }

    private static Dialog awaitTrackInfo(BooleanSupplier showing) throws InterruptedException {
        await(showing);
        // Robolectric records the last dialog shown, which is the one the flag just reported.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Lets background work (tasks, Glide) finish and its results reach the main looper.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about five seconds of real time; each round also advances the
        // paused main looper by the same 20 ms so posted results run.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Fails the test if the condition never became true within the rounds.
        assertTrue(done.getAsBoolean());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Serves body at path from a server on this machine; returns the server's address.
     */
    private String serve(String path, byte[] body) throws Exception {
        if (server == null) {
            // Port 0 lets the system choose a free port, read back below for the returned address.
            server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.start();
        }
        server.createContext(path, exchange -> {
            if (path.equals("/7.html")) {
                statusRequests.incrementAndGet();
            }
            // A fixed length equal to the body, so the client reads exactly these bytes and the
            // exchange can close.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Every path on the one server shares this base, so callers may ignore later return
        // values.
        return "http://localhost:" + server.getAddress().getPort();
    }
}
