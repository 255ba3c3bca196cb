/*
 * Drives Audio248666_PlaylistManager, and once Audio213377_PlaylistManager, with the EXPAND, LOAD
 * and CANCEL intents the screens send. Each test then checks three things: the status read back
 * with readStatus, the broadcasts Robolectric's shadow application recorded, and the playlist held
 * as the manager's current playlist. expand() hands the manager a fresh base playlist through
 * setCurrentPlaylist before building its intent, so every expand starts from the same shared
 * state. lastBroadcast reads only the final broadcast, while actions() returns the whole history
 * in send order. The first test runs the Audio248666 screen itself, with AppHost binding its
 * services and running those it started.
 */
package com.velrira.djhouseremixoffline;

import static com.velrira.djhouseremixoffline.Audio248666_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The playlist managers driven with the intents the screens send, and Audio248666's feed flow.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Private app file named in EXTRA_FILENAME by both EXPAND and LOAD; its presence under
     * getFileStreamPath tells whether a save happened.
     */
    private static final String FILE = "Audio248666_playlist.json";
    /**
     * Storage key set on the base playlist in expand(); assertFeed checks that the expanded and
     * the reloaded playlist both carry it as their id.
     */
    private static final String KEY = "Audio248666/playlist_690359_611519_248666";
    /**
     * JUnit creates a new test instance for each test method, so every test gets its own AppHost.
     */
    private final AppHost host = new AppHost();

    @Test
    public void audio248666StartedFreshShowsTheFeedsTracksAndReloadsThemOnRestart() {
        // Services are bound before the screen is built so its setup finds them.
        // runStartedServices then handles the requests the screen started, after which the two
        // feed tracks are shown and the file exists.
        host.bindScreenServices();
        ActivityController<Audio248666> controller = Robolectric.buildActivity(Audio248666.class).setup();
        host.runStartedServices();

        assertEquals("[Episode 1: Warm Up, Episode 2: Peak Time]", rows(controller.get()).toString());
        // The refresh item holds an action view only while a refresh is in flight: the click below
        // sets it, and running the started services clears it.
        assertNull(refreshItem(controller.get()).getActionView());
        assertTrue(host.app.getFileStreamPath(FILE).exists());

        controller.pause().stop();  // saves
        // Each lifecycle step is followed by runStartedServices, because the save and load
        // requests the screen starts only run when the host processes them.
        host.runStartedServices();
        controller.restart().resume();  // loads the saved list, a day not being over
        host.runStartedServices();
        // The restart read the saved file rather than expanding again, so PLAYLIST_LOADED shows up
        // in the broadcast history.
        assertTrue(actions().contains(ACTION_PLAYLIST_LOADED));
        assertEquals(2, rows(controller.get()).size());

        // Refresh forces a new expand even though the saved list is still fresh, which takes the
        // count of EXPANDED broadcasts from one (the first start) to two.
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        assertNotNull(refreshItem(controller.get()).getActionView());
        host.runStartedServices();
        assertNull(refreshItem(controller.get()).getActionView());
        assertEquals(2, Collections.frequency(actions(), ACTION_PLAYLIST_EXPANDED));
        assertEquals(2, rows(controller.get()).size());
    }

    @Test
    public void loadOfAMissingOrUnreadableListIsNotLoaded() throws IOException {
        // With no file written yet, LOAD reports NOT_FOUND twice: through readStatus, and as the
        // EXTRA_STATUS string, the enum's name, on a NOT_LOADED broadcast.
        host.deliver(load(86400000L));
        assertEquals(PlaylistStatus.NOT_FOUND, readStatus(host.app));
        Intent sent = lastBroadcast();
        assertEquals(ACTION_PLAYLIST_NOT_LOADED, sent.getAction());
        assertEquals("NOT_FOUND", sent.getStringExtra(EXTRA_STATUS));

        // A file that is not a saved list is a load error.
        try (FileOutputStream out = host.app.openFileOutput(FILE, 0)) {
            // Mode 0 is MODE_PRIVATE, which replaces any earlier file of that name with these
            // bytes.
            out.write("not a list".getBytes());
        }
        host.deliver(load(86400000L));
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus(host.app));
        assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void expandOfTheFeedSavesItsTracksWhichLoadFreshWithinTheMaxAgeAndStalePastIt()
            throws InterruptedException {
        // The track files array makes a readable feed. With EXTRA_SAVE_AFTER_EXPANDING set, the
        // manager broadcasts EXPANDED and then SAVED, so SAVED is the last broadcast.
        host.deliver(expand(R.array.Audio248666_track_files));
        assertEquals(PlaylistStatus.SAVED, readStatus(host.app));
        assertTrue(actions().contains(ACTION_PLAYLIST_EXPANDED));
        assertEquals(ACTION_PLAYLIST_SAVED, lastBroadcast().getAction());
        // The expanded instance is kept so assertNotSame can prove the LOAD below replaced the
        // current playlist with one read from the file.
        Playlist expanded = getCurrentPlaylist();
        assertFeed(expanded);

        // A max age of 86400000 ms (one day) is far beyond the time since saving, so the list
        // loads FRESH.
        host.deliver(load(86400000L));
        assertEquals(PlaylistStatus.FRESH, readStatus(host.app));
        assertEquals(ACTION_PLAYLIST_LOADED, lastBroadcast().getAction());
        assertNotSame(expanded, getCurrentPlaylist());
        assertFeed(getCurrentPlaylist());

        // Sleeping 5 ms makes the file's age surely exceed the 1 ms max age of the next load, so
        // it is reported STALE; without the sleep the age could still be 0 or 1 ms.
        Thread.sleep(5);
        host.deliver(load(1L));
        assertEquals(PlaylistStatus.STALE, readStatus(host.app));
        assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void aFeedThatCannotBeReadIsAnExpandError() {
        // The titles name no asset, so the feed entry cannot be read.
        host.deliver(expand(R.array.Audio248666_track_titles));
        // A failed expand is not saved: the status is carried on the last broadcast and no file is
        // written.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, readStatus(host.app));
        assertEquals("ERROR_EXPANDING", lastBroadcast().getStringExtra(EXTRA_STATUS));
        assertFalse(host.app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void aCancelledLoadDiscardsTheSavedList() {
        // Built directly rather than through host.deliver, so onHandleIntent and onStartCommand
        // can be called on one instance in a chosen order.
        Audio248666_PlaylistManager manager =
                Robolectric.buildIntentService(Audio248666_PlaylistManager.class).create().get();
        manager.onHandleIntent(expand(R.array.Audio248666_track_files));
        // CANCEL goes through onStartCommand, which takes effect at once between the two handled
        // requests. The load after it ends CANCELLED_LOADING with an ERROR broadcast and no
        // LOADED.
        manager.onStartCommand(new Intent(ACTION_CANCEL, null, host.app, Audio248666_PlaylistManager.class), 0, 1);
        manager.onHandleIntent(load(86400000L));
        AppHost.idle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(host.app));
        assertEquals(ACTION_PLAYLIST_ERROR, lastBroadcast().getAction());
        assertFalse(actions().contains(ACTION_PLAYLIST_LOADED));

        // An expand after the cancel is reported cancelled, once.
        int errors = Collections.frequency(actions(), ACTION_PLAYLIST_ERROR);
        manager.onHandleIntent(expand(R.array.Audio248666_track_files));
        AppHost.idle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(host.app));
        assertEquals(errors + 1, Collections.frequency(actions(), ACTION_PLAYLIST_ERROR));
    }

    @Test
    public void audio213377ManagerKeepsPlainEntriesAndLoadsThemBack() {
        // Audio213377's manager uses its own action strings under this package prefix, while the
        // extras reuse the constants statically imported from Audio248666_PlaylistManager.
        String prefix = "com.velrira.djhouseremixoffline.";
        // An empty base built from the app context is handed over first, as expand() does for the
        // other manager.
        Audio213377_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(host.app).build());
        host.deliver(new Intent(prefix + "Audio213377.PlaylistManager.action.EXPAND", null, host.app,
                Audio213377_PlaylistManager.class)
                .putExtra(EXTRA_FILES_RES_ID, R.array.Audio213377_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio213377_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio213377_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio213377_track_types)
                .putExtra(EXTRA_FILENAME, "Audio213377_playlist.json")
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
        assertEquals(PlaylistStatus.SAVED, Audio213377_PlaylistManager.readStatus(host.app));

        host.deliver(new Intent(prefix + "Audio213377.PlaylistManager.action.LOAD", null, host.app,
                Audio213377_PlaylistManager.class).putExtra(EXTRA_FILENAME, "Audio213377_playlist.json"));
        assertEquals(PlaylistStatus.FRESH, Audio213377_PlaylistManager.readStatus(host.app));
        Playlist loaded = Audio213377_PlaylistManager.getCurrentPlaylist();
        // Plain asset entries come back as saved: three items, with the third keeping its file
        // name as URI, its description and its asset type.
        assertEquals(3, loaded.size());
        assertEquals("sunset_remix.wav", loaded.getUriAt(2));
        assertEquals("A mellow sunset remix.", loaded.getItem(2).description);
        assertTrue(loaded.getItem(2).isAsset());
    }

    /**
     * Checks the channel fields and the second episode the Audio248666 feed expands to. It is run
     * on both the expanded and the reloaded list, to show that saving keeps every field.
     */
    private static void assertFeed(Playlist playlist) {
        assertEquals(KEY, playlist.id);
        assertEquals("DJ House Podcast", playlist.title);
        assertEquals("Weekly house mixes, offline.", playlist.description);
        assertEquals("DJ Velrira", playlist.author);
        assertEquals("Music", playlist.genre);
        assertEquals("file:///android_asset/podcast_art.png", playlist.artwork);
        assertEquals(2, playlist.size());
        assertEquals("Episode 2: Peak Time", playlist.getItem(1).title);
        assertEquals("Peak-time house anthems.", playlist.getItem(1).description);
        assertEquals("sunset_remix.wav", playlist.getUriAt(1));
        assertTrue(playlist.getItem(1).isAsset());
    }

    /**
     * The EXPAND request as Audio248666 sends it, its base list handed over first.
     */
    private Intent expand(int filesRes) {
        // Only filesRes varies between calls. The track files give a readable feed, while passing
        // the titles array gives an entry that cannot be read.
        Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(host.app);
        base.storageKey = KEY;
        setCurrentPlaylist(base.build());
        return new Intent(ACTION_EXPAND, null, host.app, Audio248666_PlaylistManager.class)
                .putExtra(EXTRA_FILES_RES_ID, filesRes)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio248666_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio248666_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio248666_track_types)
                .putExtra(EXTRA_FILENAME, FILE)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    private Intent load(long maxAge) {
        // maxAge is in milliseconds and decides whether the saved file loads FRESH or STALE.
        return new Intent(ACTION_LOAD, null, host.app, Audio248666_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, FILE).putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
    }

    /**
     * Collects the actions of every broadcast since the test began, so contains and frequency can
     * look past the last one.
     */
    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private Intent lastBroadcast() {
        // Throws IndexOutOfBoundsException when nothing was broadcast; it is called only after a
        // request was delivered.
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private static MenuItem refreshItem(Audio248666 screen) {
        // The refresh entry is found in the toolbar's own menu, which is where the action-view
        // checks look.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private static List<String> rows(Audio248666 screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // A fixed 1080x1920 measure and layout pass makes the RecyclerView create its row views;
        // without it getChildCount stays 0. Only rows that fit the height are read, and each is
        // cast to TextView.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(((TextView) recycler.getChildAt(i)).getText().toString());
        }
        return rows;
    }
}
