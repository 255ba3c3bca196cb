/*
 * An IntentService that loads, expands and saves one shared Playlist on its background worker
 * thread and reports each outcome through broadcast intents in the default category.
 * onHandleIntent branches on the intent action. LOAD reads a saved playlist through
 * Playlist.PlaylistStore and checks its age. EXPAND builds a new playlist from four string-array
 * resources and the current playlist's metadata. SAVE writes the current playlist to a file. The
 * result is kept in the static currentPlaylist, which other components read after a LOADED or
 * EXPANDED broadcast. Every step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static readStatus helpers can check progress from any context, while
 * CANCEL is handled in onStartCommand.
 */
package com.velrira.djhouseremixoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio248666_PlaylistManager extends IntentService {

    /**
     * The main thread writes these fields in onStartCommand and onDestroy, and the worker thread
     * reads them in onHandleIntent, so volatile makes each write visible across the two threads.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent and checked before a load result is reported and before an expansion
     * starts.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus; the error and NOT_LOADED broadcasts send its name
     * so receivers learn the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives a single service instance and can be read by other
     * components in the same process.
     */
    private static Playlist currentPlaylist;


    /**
     * Request actions handled by this service; CANCEL has effect only in onStartCommand.
     */
    public static final String ACTION_LOAD = "com.velrira.djhouseremixoffline.Audio248666.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.velrira.djhouseremixoffline.Audio248666.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.velrira.djhouseremixoffline.Audio248666.PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL = "com.velrira.djhouseremixoffline.Audio248666.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent back to listeners, each with the default category.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.velrira.djhouseremixoffline.Audio248666.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.velrira.djhouseremixoffline.Audio248666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = "com.velrira.djhouseremixoffline.Audio248666.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.velrira.djhouseremixoffline.Audio248666.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_PLAYLIST_ERROR = "com.velrira.djhouseremixoffline.Audio248666.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.velrira.djhouseremixoffline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.velrira.djhouseremixoffline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.velrira.djhouseremixoffline.PlaylistManager.extra.STATUS";


    /**
     * Age limit for a loaded playlist; zero or a negative value accepts a saved playlist of any
     * age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.velrira.djhouseremixoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Honoured only for EXPAND, and only when the filename extra is not empty.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velrira.djhouseremixoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Resource ids of the string arrays used by EXPAND; a missing extra reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.velrira.djhouseremixoffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.velrira.djhouseremixoffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velrira.djhouseremixoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.velrira.djhouseremixoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Status is stored under this file and key so readStatus can see it from any ContextWrapper.
     */
    public static final String PREFERENCES_FILE = "com.velrira.djhouseremixoffline.Audio248666.PlaylistManager";
    public static final String PREFERENCES_KEY_STATUS = "STATUS";



    /**
     * The name passed to IntentService is used for its worker thread.
     */
    public Audio248666_PlaylistManager() {
        super("Audio248666_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns a playlist only when the store loads without error or cancellation and the saved
     * time is within maxAge; otherwise returns null and leaves the reason in status. For example,
     * with maxAge 86,400,000 and a save 90,000,000 ms before now, age exceeds maxAge, so status
     * becomes STALE and null is returned. A save time in the future gives a negative age, which is
     * also STALE unless maxAge is zero or less.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // A new store is built for each load and kept in the field so CANCEL and onDestroy can
        // reach the one in progress.
        playlistLoader = new Playlist.PlaylistStore();

        if (playlistLoader != null) {
            try {
                // The time is read before load, so the time the load takes does not count toward
                // the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // If the store was cancelled without an error, status stays LOADING and
                // onHandleIntent reports the cancellation.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
                    long age = now - playlistLoader.savedTimeMillis;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = playlistLoader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasError()) {
                    // The file is not a saved playlist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This is caught before IOException because FileNotFoundException is a subclass of
                // it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Sets SAVING, then SAVED with a PLAYLIST_SAVED broadcast that carries the filename. A null
     * playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the field while status is SAVING so onDestroy leaves this store running.
            playlistLoader = new Playlist.PlaylistStore(playlist);

            if (playlistLoader == null) {
                return;
            }
            try {

                playlistLoader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent intentBroadcast = new Intent();
                intentBroadcast.setAction(ACTION_PLAYLIST_SAVED);
                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                intentBroadcast.putExtra(EXTRA_FILENAME, filename);

                sendBroadcast(intentBroadcast);
                // Returning here skips the error path that follows the if block.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value once this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast always sends the current status name; the filename and playlist id are added
     * only when they are not null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(ACTION_PLAYLIST_ERROR);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        sendBroadcast(intentBroadcast);
    }

    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status  = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREFERENCES_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the stored status, so they reflect the last setStatus call even after the
     * service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the store is not cancelled, but a running expander is
        // cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService runs this on one worker thread, handling queued intents one at a time in
     * arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Defaults to one day: 1000*60*60*24 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked first; a cancelled expander left from an earlier
                    // EXPAND in this service instance also counts as a cancelled load.
                    if (cancelled ||
                            playlistLoader != null && playlistLoader.isCancelled() ||
                            playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(ACTION_PLAYLIST_LOADED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast so receivers find it
                            // through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(intentBroadcast);
                        }
                    } else {
                        // Sent when the load finished without a playlist; the status extra gives
                        // the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        intentBroadcast.putExtra(EXTRA_STATUS, status.name());
                        intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(intentBroadcast);
                    }
                } else {
                    // Reached when the filename extra is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Resources resources = null;
                // This local copy shadows the static field; the new result is assigned to the
                // static field by its full name further down.
                Playlist currentPlaylist = Audio248666_PlaylistManager.getCurrentPlaylist();
                String internalID = currentPlaylist != null ? currentPlaylist.id : null;
                Playlist playlist = null;
                if (currentPlaylist != null) {
                    final int residFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int residTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int residDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int residTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename passes this check, but
                    // savePlaylist rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else
                    if (currentPlaylist != null && (resources = getResources()) != null) {
                        // Kept in the field so a CANCEL arriving on the main thread can stop this
                        // expansion.
                        playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (playlistExpander != null) {
                            final String[] files = resources.getStringArray(residFiles);
                            final String[] titles = resources.getStringArray(residTitles);
                            final String[] descriptions = resources.getStringArray(residDescriptions);
                            final String[] trackTypes = resources.getStringArray(residTrackTypes);

                            // Copies metadata from the current playlist so the expanded playlist
                            // keeps its description, author, genre and artwork.
                            playlistExpander.description = currentPlaylist.description;
                            playlistExpander.author = currentPlaylist.author;
                            playlistExpander.genre = currentPlaylist.genre;
                            playlistExpander.artwork = currentPlaylist.artwork;

                            playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Cancellation takes priority over a result, so a cancelled expansion is never
                    // published.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, internalID);
                    } else
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist before broadcasting; the broadcast
                            // carries the new playlist's id.
                            Audio248666_PlaylistManager.currentPlaylist = playlist;
                            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(intentBroadcast);
                        }

                        // The save comes after the EXPANDED broadcast, so listeners get EXPANDED
                        // before SAVED or the save error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, internalID);
                    }
                } else {
                    // Reached when there is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only after its own checks pass; setting it here
                // marks the request even when those checks fail.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL can flag and stop a load or
     * expansion already running on the worker thread. The intent is still passed to super, and
     * onHandleIntent ignores it later.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy and its cancellation checks.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
