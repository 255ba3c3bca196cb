/*
 * Tests how Playlist moves between tracks, and how PlaylistExpander reads a feed, on small
 * in-memory lists. playlist(size) builds asset items t0.wav, t1.wav and so on, and the tests step
 * through them with next and previous under each repeat and shuffle mode. The feed test serves an
 * RSS document from a local HttpServer, so the expander reads it over HTTP. It also checks the
 * expander's running and pending flags both during and after the read.
 */
package com.velrira.djhouseremixoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The play-order rules that next, previous and shuffle rest on, and feeds read through their URL.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void nextAndPreviousFollowTheRepeatModeAtTheEnds() {
        Playlist playlist = playlist(3);
        // On a fresh list, the first automatic next lands on index 0.
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // At the last index, an automatic next under the default repeat mode returns false and
        // stays put. A manual next wraps to 0, and previous from 0 wraps back to 2.
        assertFalse(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        // ONE_TRACK keeps an automatic next on the same index, while ALL_TRACKS wraps it from the
        // end to 0.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledListPlaysEveryTrackOnceAndSequentialIgnoresTheShuffle() {
        Playlist playlist = playlist(8);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        assertTrue(playlist.hasSameOrder(playlist));
        Set<Integer> played = new HashSet<>();
        // The loop ends when an automatic next returns false. A failing Set.add would mean a
        // repeat, so eight distinct indices prove that every track played once.
        while (playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(8, played.size());

        // Under SEQUENTIAL, next from 3 goes to 4 and ignores the shuffled order left from above.
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.setCurrentIndex(3);
        playlist.next(Playlist.AdvanceMode.MANUAL);
        assertEquals(4, playlist.getCurrentIndex());
    }

    @Test
    public void feedIsReadThroughItsUrlAndAServerErrorFailsIt() throws Exception {
        // One channel with a nested category, and one item whose enclosure gives the track's
        // address.
        final byte[] feed = ("<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>Remote</title><itunes:category text=\"Music\"><itunes:category text=\"House\"/>"
                + "</itunes:category><item><title>Live</title><enclosure url=\"http://example.org/ep.mp3\"/>"
                + "</item></channel></rss>").getBytes("UTF-8");
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", null);
        // An array lets the handler lambda record a value that the test thread reads after expand
        // returns.
        final boolean[] runningWhileReading = new boolean[1];
        // Port 0 has the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/feed", exchange -> {
            runningWhileReading[0] = expander.isRunning();
            exchange.sendResponseHeaders(200, feed.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(feed);
            }
        });
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            // expand waits for the feed to be read: the handler saw isRunning true, and afterwards
            // the expander is neither running nor pending. The podcast entry is replaced by the
            // feed's item and lends its title to the playlist, and the asset entry follows with
            // its description.
            Playlist playlist = expander.expand(new String[]{base + "/feed", "a.wav"},
                    new String[]{"Feed", "A"}, new String[]{"", "Plain"},
                    new String[]{"podcast", "asset"}).build();
            assertTrue(runningWhileReading[0]);
            assertFalse(expander.isRunning() || expander.isPending());
            assertEquals("Remote", playlist.title);
            assertEquals(2, playlist.size());
            assertEquals("Live", playlist.getItem(0).title);
            assertEquals(AudioItem.TrackType.URL, playlist.getItem(0).type);
            assertEquals("http://example.org/ep.mp3", playlist.getUriAt(0));
            assertEquals("Plain", playlist.getItem(1).description);

            // No context serves /missing, so the server answers with an error, the read fails and
            // build returns null.
            assertNull(new Playlist.PlaylistExpander("id", null).expand(new String[]{base + "/missing"},
                    new String[]{""}, new String[]{""}, new String[]{"podcast"}).build());
        } finally {
            // stop(0) closes the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    /**
     * Asset items named t0.wav, t1.wav and so on, with titles T0, T1 and so on, under the fixed id
     * and title.
     */
    private static Playlist playlist(int size) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            items.add(new AudioItem("t" + i + ".wav", AudioItem.TrackType.ASSET, "T" + i, ""));
        }
        return new Playlist("id", "title", items);
    }
}
