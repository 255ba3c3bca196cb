/*
 * IntentService that loads, expands and saves a playlist on its worker thread. It reports each
 * phase in two ways: it writes a PlaylistStatus name to private shared preferences, and it sends
 * broadcasts. A loaded or expanded playlist goes into the static currentPlaylist, which expand and
 * save then read, so those requests need a prior load or setCurrentPlaylist. Cancel intents are
 * caught in onStartCommand on the main thread, which raises a flag and marks the running store or
 * expander cancelled. readStatus and the isX helpers let other components poll the persisted
 * status.
 */
package com.velrira.djhouseremixoffline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio213377_PlaylistManager extends IntentService {

    /**
     * Prefix for extra keys only; actions and broadcasts use c_actionBase instead, so the two sets
     * of keys never share a prefix.
     */
    static final String c_packageName = "com.velrira.djhouseremixoffline.PlaylistManager";
    static final String c_actionBase = "com.velrira.djhouseremixoffline.Audio213377.PlaylistManager";
    static final String c_broadcastAction = c_actionBase + ".broadcast";
    public static final String c_action_expand = c_actionBase + ".action.EXPAND";
    public static final String c_action_save = c_actionBase + ".action.SAVE";
    public static final String c_action_load = c_actionBase + ".action.LOAD";
    public static final String c_action_cancel = c_actionBase + ".action.CANCEL";
    private static final String c_prefsFileBase = "com.velrira.djhouseremixoffline.Audio213377.";
    /**
     * Name of the private shared-preferences file that holds the single STATUS entry written by
     * writeStatus.
     */
    private static final String c_prefs_playlistManagerName = c_prefsFileBase + "PlaylistManager";
    private static final String c_prefs_playlistManagerStatus = "STATUS";
    public static final String c_playlistManagerExtra_Status = c_packageName + ".extra.STATUS";
    public static final String c_playlistExtraFilename = c_packageName + ".extra.FILENAME";
    public static final String c_playlistExtraPlaylistId = c_packageName + ".extra.PLAYLIST_ID";
    public static final String c_playlistExtraFilesResId = c_packageName + ".extra.FILES_RES_ID";
    public static final String c_playlistExtraTitlesResId = c_packageName + ".extra.TITLES_RES_ID";
    public static final String c_playlistExtraDescriptionsResId = c_packageName + ".extra.DESCRIPTIONS_RES_ID";
    public static final String c_playlistExtraTrackTypesResId = c_packageName + ".extra.TRACK_TYPES_RES_ID";
    public static final String c_playlistExtraSaveAfterExpanding = c_packageName + ".extra.SAVE_AFTER_EXPANDING";
    public static final String c_playlistExtraMaxAgeMillisecs = c_packageName + ".extra.MAX_AGE_MILLISECS";
    public static final String c_broadcast_playlist_loaded = c_broadcastAction + ".PLAYLIST_LOADED";
    public static final String c_broadcast_playlist_saved = c_broadcastAction + ".PLAYLIST_SAVED";
    public static final String c_broadcast_playlist_expanded = c_broadcastAction + ".PLAYLIST_EXPANDED";
    public static final String c_broadcast_playlist_expand_error = c_broadcastAction + ".ERROR";
    public static final String c_broadcast_playlist_not_loaded = c_broadcastAction + ".PLAYLIST_NOT_LOADED";
    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue drains. Load and expand replace it; expand and save read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Default max age for a load request without the max-age extra: 24 * 60 * 60 * 1000 =
     * 86,400,000 ms.
     */
    private static final long c_oneDayMillisecs = 24 * 60 * 60 * 1000;

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread. status mirrors the last writeStatus value and feeds the
     * broadcast extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStore playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelRequested;

    public Audio213377_PlaylistManager() {
        super("Audio213377_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the stored playlist only when the load neither failed nor was cancelled and the file
     * is young enough. Otherwise it returns null and writes STALE, NOT_FOUND or ERROR_LOADING. A
     * cancelled load writes nothing here, and the caller then records CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist p = null;
        playlistLoader = new Playlist.PlaylistStore();
        if (playlistLoader != null) {
            try {
                // The clock is read before the load, so the age is measured up to the moment
                // loading began.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
                    long ageMillisecs = now - playlistLoader.savedTimeMillis;
                    // A maxAge of 0 or less turns the check off. Example: with maxAge 86,400,000
                    // and a file saved 90,000,000 ms before now, the age exceeds the limit, giving
                    // STALE and null. A negative age, from a save time later than now, is also
                    // STALE.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        writeStatus(PlaylistStatus.STALE);
                    } else {
                        p = playlistLoader.getPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistLoader.hasError()) {
                    // The file is not a saved playlist.
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This handler must stay ahead of the IOException one, because
                // FileNotFoundException is a subclass and would otherwise be reported as
                // ERROR_LOADING.
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Reads the persisted status from any context, returning UNKNOWN when no status was ever
     * written. valueOf throws IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(c_prefs_playlistManagerName, MODE_PRIVATE);
        if (prefs != null && prefs.contains(c_prefs_playlistManagerStatus)) {
            status = PlaylistStatus.valueOf(prefs.getString(c_prefs_playlistManagerStatus,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Lets other code seed the playlist that later expand and save requests act on.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING with an error
     * broadcast. On success it returns early after the saved broadcast, so the tail below runs
     * only on failure, including an IOException from save.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            writeStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistStore(p);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    writeStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(c_broadcast_playlist_saved);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(c_playlistExtraFilename, filename);
                    sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first, so any broadcast built after this call carries the new status.
     * commit writes synchronously, so a readStatus elsewhere sees the value once this returns.
     */
    private void writeStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(c_prefs_playlistManagerName,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(c_prefs_playlistManagerStatus,
                        status.name());
                editor.commit();
            }
        }
    }

    /**
     * This single action carries load, save and expand failures alike. Receivers tell them apart
     * by the status extra, so writeStatus must run before this. Filename and playlist id are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(c_broadcast_playlist_expand_error);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(c_playlistManagerExtra_Status, status.name());
        if (filename != null)
            intent.putExtra(c_playlistExtraFilename, filename);
        if (playlistId != null)
            intent.putExtra(c_playlistExtraPlaylistId, playlistId);
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving, because an expand may end with a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. A running or pending loader is cancelled by
        // setting its state directly, and an active expander through cancel.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Handles the load, expand and save requests on the worker thread.
     *
     * @param intent The request to process.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored. Each non-null intent reaches this method one at a time, in
        // arrival order.
        if (intent == null) {
            return;
        } else {
            final String action = intent.getAction();
            if (c_action_load.equals(action)) {
                // LOADING is persisted before the filename check, so pollers see the request even
                // when it fails at once.
                writeStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(c_playlistExtraFilename);
                long maxAgeMillisecs = intent.getLongExtra(c_playlistExtraMaxAgeMillisecs, c_oneDayMillisecs);
                // A null or empty filename fails without opening any file, and the error broadcast
                // then carries no filename.
                if (filename == null || "".equals(filename)) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist p = loadPlaylist(filename, maxAgeMillisecs);
                    // The flag is tested first because a cancel may arrive before the loader
                    // exists. Loader or expander cancellation is the second route to the same
                    // CANCELLED_LOADING result.
                    if (cancelRequested) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlistLoader != null && playlistLoader.isCancelled()
                            || playlistExpander != null && playlistExpander
                            .isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        if (p != null) {
                            Intent notifyIntent = new Intent();
                            notifyIntent.setAction(c_broadcast_playlist_loaded);
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast, so receivers can
                            // fetch it through getCurrentPlaylist.
                            currentPlaylist = p;
                            notifyIntent.putExtra(c_playlistExtraFilename, filename);
                            sendBroadcast(notifyIntent);
                        }
                    } else {
                        // The status extra here is STALE, NOT_FOUND or ERROR_LOADING.
                        Intent notifyIntent = new Intent();
                        // Null from loadPlaylist without cancellation ends here, with the status
                        // that loadPlaylist wrote as the extra.
                        notifyIntent.setAction(c_broadcast_playlist_not_loaded);
                        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notifyIntent.putExtra(c_playlistManagerExtra_Status, status.name());
                        notifyIntent.putExtra(c_playlistExtraFilename, filename);
                        sendBroadcast(notifyIntent);
                    }
                }
            } else if (c_action_expand.equals(action)) {
                // Expanding works from currentPlaylist; without it the request ends below with
                // ERROR_EXPANDING and no id.
                writeStatus(PlaylistStatus.EXPANDING);
                Playlist p = null;
                Playlist currPlaylist = currentPlaylist;
                String playlistId = null;
                boolean saveAfterExpanding = false;
                if (currPlaylist != null) {
                    playlistId = currPlaylist.id;
                    // The four resource ids name parallel string arrays, read below and passed
                    // together to expand.
                    int filesResId = intent.getIntExtra(c_playlistExtraFilesResId, 0);
                    int titlesResId = intent.getIntExtra(c_playlistExtraTitlesResId, 0);
                    int descriptionsResId = intent.getIntExtra(c_playlistExtraDescriptionsResId, 0);
                    int trackTypesResId = intent.getIntExtra(c_playlistExtraTrackTypesResId, 0);
                    String filename = intent.getStringExtra(c_playlistExtraFilename);
                    // Saving after expansion needs the boolean extra and a filename that is not
                    // empty. A null filename passes this test, and savePlaylist then rejects it
                    // with ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(c_playlistExtraSaveAfterExpanding, false))
                        saveAfterExpanding = true;
                    // A cancel that arrived before the expander was built ends the request here,
                    // before any resources are read.
                    if (cancelRequested) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currPlaylist.id);
                        return;
                    } else {
                        if (currPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander gets the id and title, and the other metadata is
                                // copied from the current playlist, so the built playlist keeps
                                // it.
                                playlistExpander = new Playlist.PlaylistExpander(currPlaylist.id,
                                        currPlaylist.title);
                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    playlistExpander.description = currPlaylist.description;
                                    playlistExpander.author = currPlaylist.author;
                                    playlistExpander.genre = currPlaylist.genre;
                                    playlistExpander.artwork = currPlaylist.artwork;
                                    p = playlistExpander.expand(files, titles, descriptions,
                                            trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation wins over a built result, so a playlist finished after cancel
                    // is discarded.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (p != null) {
                        writeStatus(PlaylistStatus.EXPANDED);
                        if (p != null) {
                            Intent notifyIntent = new Intent();
                            notifyIntent.setAction(c_broadcast_playlist_expanded);
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // which carries the new id.
                            currentPlaylist = p;
                            notifyIntent.putExtra(c_playlistExtraPlaylistId, p.id);
                            sendBroadcast(notifyIntent);
                        }
                        // The save runs in this same request, so SAVING and then SAVED or
                        // ERROR_SAVING overwrite EXPANDED.
                        if (saveAfterExpanding)
                            savePlaylist(p, filename);
                    } else {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (c_action_save.equals(action)) {
                writeStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or missing filename gives
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(c_playlistExtraFilename));
            } else if (c_action_cancel.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Cancel is handled here because IntentService runs queued intents one by one, so a cancel
     * reaching onHandleIntent would wait behind the task it should stop. The flag and direct
     * cancellation act on the running work at once, and stopSelf ends the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (c_action_cancel.equals(action)) {
                cancelRequested = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The super call queues the intent for onHandleIntent. Load, expand and save requests
        // reach the worker only this way, and a cancel passed on there does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
