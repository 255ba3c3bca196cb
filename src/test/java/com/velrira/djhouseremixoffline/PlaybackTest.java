/*
 * Drives playback end to end through AppHost: the screens are real activities built by
 * Robolectric, and the intents they start for AudioService are delivered to the bound service
 * instance. State is read back from the STATE_CHANGED and ERROR broadcasts, from the screen's
 * views, from notifications and from the service's getters. The main looper's clock is advanced so
 * that 3 s tracks can end and the time display can blink. The helpers share the screen field, so
 * start must run before click, menu, tap or text.
 */
package com.velrira.djhouseremixoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

/**
 * Playback through the screens and the real AudioService as the app joins them, and
 * SoundboardService started with its own intents.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private AppHost host;
    private AudioService service;
    private Activity screen;

    @Before
    public void setUp() {
        // 3000 is the media length that shows as the "0:03" total, which the tests pass by
        // advancing 3500 ms.
        AppHost.provideMedia(3000);
        host = new AppHost();
        // Binds the services the screens need, then binds AudioService without an intent and keeps
        // its instance.
        service = host.bindScreenServices().bind(AudioService.class, null);
    }

    /**
     * Starts the screen afresh, which plays track 0.
     */
    private void start(Class<? extends Activity> screenClass) {
        screen = Robolectric.buildActivity(screenClass).setup().get();
        run();
    }

    /**
     * Delivers the intents started for AudioService; those for other services are dropped.
     */
    private void run() {
        Intent intent;
        // Idles first so that work posted by the last step can start its services; it idles again
        // after each delivery because a delivery can queue more intents, and it stops when the
        // queue is empty.
        AppHost.idle();
        while ((intent = shadowOf(host.app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                host.deliver(intent);
            }
            AppHost.idle();
        }
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        run();
    }

    private void tap(int row) {
        // Rows exist only after a layout pass, so the list is laid out at 1080 by 1920 first; row
        // is the index among the laid-out children, which equals the track index while all rows
        // fit.
        layOut(1920).getChildAt(row).performClick();
        run();
    }

    private RecyclerView layOut(int height) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measures and lays out by hand with exact sizes; a height of 1 leaves room for only the
        // first visible row.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, height);
        return recycler;
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock by ms and runs everything that falls due, which is how
        // tracks reach their end and the time display blinks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // Searches from the newest broadcast backwards; null means no broadcast with that action
        // was sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    private String lastState() {
        return lastBroadcast(AudioService.STATE_CHANGED).getStringExtra(AudioService.EXTRA_STATE);
    }

    private String notificationText(int id) {
        Notification notification = shadowOf((android.app.NotificationManager)
                host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        // Returns null once the notification is cancelled, which the tests check after a stop.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private Playlist threeTracks(String id) {
        // A fresh playlist built from the same resource arrays that Audio213377 uses, named by id,
        // so the soundboard plays the same three tracks.
        return new Playlist.PlaylistExpander(id, id).fromResources(host.app,
                R.array.Audio213377_track_files, R.array.Audio213377_track_titles,
                R.array.Audio213377_track_descriptions, R.array.Audio213377_track_types).build();
    }

    @Test
    public void tappedRowPlaysAndTheLastTrackEndsPlaybackWithRepeatOff() {
        start(Audio213377.class);
        assertEquals("Playing", lastState());
        assertEquals("Deep House Intro", text(R.id.track_title));
        // Track 0 also appears in notification 0, with a " (playing)" suffix.
        assertEquals("Deep House Intro (playing)", notificationText(0));

        AudioItem last = service.getPlaylist().getItem(2);
        // album and writer are shown in brackets after the title, as the title assertion below
        // checks.
        last.album = "Ibiza";
        last.writer = "Vel";
        tap(2);
        Intent playing = lastBroadcast(AudioService.STATE_CHANGED);
        assertEquals("Playing", playing.getStringExtra(AudioService.EXTRA_STATE));
        assertEquals("Sunset Remix", ((AudioItem) playing.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM)).title);
        assertEquals("Sunset Remix (Ibiza, Vel)", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        int toasts = ShadowToast.shownToastCount();
        // Laid out at once, before the window's own pass makes room for every row again.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // No toast appears, because a current track exists.
        assertEquals(toasts, ShadowToast.shownToastCount());
        // With room for only one row, the first visible position is the scrolled-to track 2.
        assertEquals(2, ((LinearLayoutManager) layOut(1).getLayoutManager()).findFirstVisibleItemPosition());

        // 3500 ms passes the end of the 3 s track; with repeat off, the last track stops playback
        // and removes the notification.
        idleFor(3500);
        assertEquals("Stopped", lastState());
        assertNull(notificationText(0));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pauseBlinksTheTimePlayResumesStopAndSeekWork() {
        start(Audio213377.class);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A seek to 2000 ms made by the user reaches the service, and the elapsed text reads
        // "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        AppHost.idle();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertEquals("Paused", lastState());
        View elapsed = screen.findViewById(R.id.time_current);
        // While paused, the elapsed time blinks: hidden after 500 ms and shown again after another
        // 500.
        idleFor(500);
        assertEquals(View.INVISIBLE, elapsed.getVisibility());
        idleFor(500);
        assertEquals(View.VISIBLE, elapsed.getVisibility());

        click(R.id.play);
        assertEquals("Playing", lastState());
        // At least 2000, because play resumes from the paused position rather than from 0.
        assertTrue(service.getCurrentPosition() >= 2000);

        click(R.id.stop);
        assertEquals("Stopped", lastState());
        assertEquals("0:00", text(R.id.time_current));
        click(R.id.play);
        assertEquals("Playing", lastState());
        // The menu's stop item acts like the stop button.
        menu(R.id.stop);
        assertEquals("Stopped", lastState());
    }

    @Test
    public void prevAndNextGoThroughTheServiceOnlyWhenItHasThisScreensPlaylist() {
        start(Audio213377.class);
        click(R.id.next);
        assertEquals("Club Groove", service.getCurrentItem().title);
        // A screen opened afresh leaves the track that plays alone.
        start(Audio213377.class);
        assertEquals("Club Groove", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Deep House Intro", service.getCurrentItem().title);
        assertEquals("Playing", lastState());

        Playlist own = service.getPlaylist();
        // Once the service holds another playlist, next moves only the screen's own list to index
        // 1, and the service keeps its current item.
        service.setPlaylist(new Playlist("other", "Other", Collections.singletonList(AudioItem.empty())));
        click(R.id.next);
        assertEquals(1, own.getCurrentIndex());
        assertEquals("Deep House Intro", service.getCurrentItem().title);
    }

    @Test
    public void aFailingTrackIsSkippedAndPlaybackStopsOnceEveryTrackHasFailed() throws IOException {
        start(Audio213377.class);
        // Makes the player fail on club_groove.wav, identified by its start offset in the assets,
        // so next reports an error and moves on to Sunset Remix.
        long offset = host.app.getAssets().openFd("club_groove.wav").getStartOffset();
        ShadowMediaPlayer.addException(DataSource.toDataSource("asset@" + offset), new IOException());
        click(R.id.next);
        assertEquals("Could not get the selected track",
                lastBroadcast(AudioService.ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertEquals("Playing", lastState());
        assertEquals("Sunset Remix", text(R.id.track_title));

        // A provider returning null makes every source fail; tapping row 0 then fails all three
        // tracks, errorCount reaches 3 and playback stops.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        tap(0);
        assertEquals("Stopped", lastState());
        assertEquals(3, service.errorCount);
        assertEquals("Could not get the selected track", text(R.id.track_title));
    }

    @Test
    public void repeatAndShuffleFromIndicatorsAndMenuAreKeptAndFollowed() {
        start(Audio213377.class);
        // The activity keeps the modes here as enum names under REPEAT_MODE and PLAYLIST_MODE.
        SharedPreferences prefs = host.app.getSharedPreferences("com.velrira.djhouseremixoffline.AudioActivity", 0);
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        // With ONE_TRACK, track 0 starts again after it ends.
        idleFor(3500);
        assertEquals("Deep House Intro", service.getCurrentItem().title);
        assertEquals("Playing", lastState());

        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        tap(2);
        // With ALL_TRACKS, the end of track 2 wraps round to track 0.
        idleFor(3500);
        assertEquals("Deep House Intro", service.getCurrentItem().title);
        assertEquals("Playing", lastState());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        int toasts = ShadowToast.shownToastCount();
        // Turning modes off from the menu shows no toast, unlike the indicators.
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_off);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    /**
     * The modes kept in the preferences are drawn in the "on" colour after a restart, and a fresh
     * screen and service play the list in a shuffled order: each run starts at track 0, and two
     * presses of next go through the rest in list order for half of the orders, so the runs go on
     * until one leaves it.
     */
    @Test
    public void modesKeptInThePreferencesAreShownAndFollowedAfterARestart() {
        // commit writes synchronously, so the modes are stored before each setUp and start.
        host.app.getSharedPreferences("com.velrira.djhouseremixoffline.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        boolean inListOrder = true;
        // Each run gets a fresh host and service through setUp; if every one of the 30 runs kept
        // list order, at one in two per run, the chance would be one in 2^30.
        for (int run = 0; run < 30 && inListOrder; run++) {
            setUp();
            start(Audio213377.class);
            // The play button is drawn in the "on" colour, so both indicators must match its
            // filter.
            ColorFilter on = ((ImageView) screen.findViewById(R.id.play)).getColorFilter();
            assertEquals(on, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
            assertEquals(on, ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter());
            assertEquals("Deep House Intro", service.getCurrentItem().title);
            click(R.id.next);
            String second = service.getCurrentItem().title;
            click(R.id.next);
            inListOrder = second.equals("Club Groove") && service.getCurrentItem().title.equals("Sunset Remix");
        }
        assertTrue(!inListOrder);
    }

    @Test
    public void aPassingFocusLossPausesUntilTheFocusReturnsALastingOneStaysPaused() {
        start(Audio213377.class);
        // The listener is the one from the service's most recent audio focus request.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) host.app
                .getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        AppHost.idle();
        assertEquals("Paused", lastState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        AppHost.idle();
        assertEquals("Playing", lastState());

        // After a lasting loss, a later gain does not resume playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        AppHost.idle();
        assertEquals("Paused", lastState());
    }

    private void board(String action) {
        // Every soundboard action names track index 1, which is Club Groove in threeTracks.
        host.deliver(new Intent("com.velrira.djhouseremixoffline.soundboard.action." + action,
                null, host.app, SoundboardService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, 1));
        AppHost.idle();
    }

    @Test
    public void soundboardServiceHandlesItsOwnActions() {
        SoundboardService board = host.bind(SoundboardService.class, null);
        board.setPlaylist(threeTracks("board"));
        board("PLAY");
        assertEquals("Playing", lastState());
        // The soundboard posts notification 1, apart from the screen's notification 0.
        assertEquals("Club Groove (playing)", notificationText(1));
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        idleFor(1000);
        // PLAY again after 1 s starts the track over from position 0.
        board("PLAY");
        assertEquals(0, board.getCurrentPosition());

        board("PAUSE");
        assertEquals("Paused", lastState());
        board("PLAY_IF_PAUSED");
        assertEquals("Playing", lastState());
        board("PAUSE_IF_PLAYING");
        assertEquals("Paused", lastState());
        // SKIP moves on to Sunset Remix; REWIND goes back to Club Groove and plays it.
        board("SKIP");
        assertEquals("Sunset Remix", board.getCurrentItem().title);
        board("REWIND");
        assertEquals("Club Groove", board.getCurrentItem().title);
        assertEquals("Playing", lastState());
        board("STOP");
        assertEquals("Stopped", lastState());
        assertNull(notificationText(1));

        // URL plays the intent's data URI as an item of its own and stops once 3500 ms have
        // passed.
        host.deliver(new Intent("com.velrira.djhouseremixoffline.soundboard.action.URL",
                Uri.parse("http://localhost/horn.mp3"), host.app, SoundboardService.class));
        AppHost.idle();
        assertEquals("http://localhost/horn.mp3", board.getCurrentItem().uri);
        assertEquals("Playing", lastState());
        idleFor(3500);
        assertEquals("Stopped", lastState());
    }

    /**
     * The podcast screen gets its playlist from its manager's broadcast, sent here by the test.
     */
    @Test
    public void podcastScreenPlaysTappedRowPausesWithBlinkingTimeAndStops() {
        // The playlist manager reads the feed; its first track then plays.
        screen = Robolectric.buildActivity(Audio248666.class).setup().get();
        // Before the feed has been read there is no current track, so the menu item only shows a
        // toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        host.runStartedServices();
        assertEquals("Episode 1: Warm Up", text(R.id.track_title));

        // Tapping row 1 plays the second episode, whose total also reads "0:03".
        tap(1);
        assertEquals("Episode 2: Peak Time", ((AudioItem) lastBroadcast(AudioService.STATE_CHANGED)
                .getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM)).title);
        assertEquals("Episode 2: Peak Time", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));

        click(R.id.pause);
        assertEquals("Paused", lastState());
        idleFor(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        // After stop, the play button is visible again.
        click(R.id.stop);
        assertEquals("Stopped", lastState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }
}
