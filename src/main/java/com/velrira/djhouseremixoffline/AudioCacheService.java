/*
 * Keeps a map of audio cache items inside an Android service, stores that map in named cache files
 * and downloads single items, handing the work to other services and broadcasts. Calls on the
 * CacheLoader interface go to the map held in cache, and return neutral defaults once onDestroy
 * has dropped it. Saving and loading run in AudioCacheSaver and AudioCacheLoader. Their replies
 * reach inner receivers, which compare the file name with savingFile or loadingFile and ignore any
 * other name. Switching files is a chain: pendingFile is set, the active file is saved, and the
 * saver's reply starts the load that replaces cache and cacheFile. FileDownloader replies update
 * item states, and the state changes the map reports to its listener are rebroadcast as
 * STATUS_CHANGE and passed on to an optional listener.
 */
package com.velrira.djhouseremixoffline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.velrira.djhouseremixoffline.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheLoader by forwarding to whichever map is current, so a bound client keeps
 * working after a completed load replaces the map.
 */
public class AudioCacheService extends Service implements CacheLoader {
    /**
     * The current map. It is replaced by the parcel from each accepted LOADED reply and set to
     * null in onDestroy.
     */
    private CacheLoader cache;
    /**
     * Optional outside observer, called after the STATUS_CHANGE broadcast. The bridging listener
     * reads this field at call time, so the observer survives each map replacement.
     */
    private CacheListener listener;
    /**
     * Name of the file whose map is in cache. It stays empty until a LOADED reply is accepted, so
     * until then switchCache loads directly and the save in onDestroy does nothing.
     */
    private String cacheFile = "";
    /**
     * File to load once the save started by switchCache replies. Empty means no switch is waiting.
     */
    private String pendingFile = "";
    private final Handler handler = new Handler();
    private boolean saving;
    private boolean loading;
    /**
     * Name of the save in flight. saveCache uses it to drop a repeated request, and the saver
     * receiver uses it to accept only the matching reply. It is reset on each reply for that name,
     * in onCreate and in onDestroy.
     */
    private String savingFile;
    /**
     * Plays the same role for loads: loadCache uses it to drop repeats, and the loader receiver
     * accepts only the reply for this name.
     */
    private String loadingFile;
    /**
     * The receivers are created and registered in onCreate and unregistered in onDestroy before
     * cache is set to null. Their onReceive code reads cache without a null check.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    public AudioCacheService() {
        this.cache = new AudioCacheMap();
    }

    /**
     * The three-argument form passes the RECEIVER_NOT_EXPORTED flag, which limits the receiver to
     * broadcasts from this app. Older versions lack that constant and use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Asks AudioCacheSaver to write the current map to the file named fileName. Nothing happens
     * for a null or empty name, when cache is null, or when a save of the same name is already in
     * flight, which keeps duplicate requests from starting two writers.
     */
    private void saveCache(String fileName) {
        // Only the name is compared. With "a.dat" in flight, saveCache("a.dat") returns at once.
        // saveCache("b.dat") starts a second writer and overwrites savingFile, so the later reply
        // for "a.dat" is then ignored by the saver receiver.
        if (fileName != null && fileName.length() > 0 && this.cache != null && !fileName.equals(this.savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cast needs the current map to be an AudioCacheMap, which is what the
            // constructor, onCreate and the loader receiver install.
            intent.putExtra("com.velrira.djhouseremixoffline.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
            intent.putExtra("com.velrira.djhouseremixoffline.extra.FILENAME", fileName);
            this.saving = true;
            this.savingFile = fileName;
            startService(intent);
        }
    }

    @Override
    public final CacheItem getItem(String uri) {
        // Every accessor and setter below checks cache first. After onDestroy they return
        // CacheItem.empty(), "", false or CacheState.NONE, and the setters do nothing.
        return this.cache != null ? this.cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final String getCacheFolder() {
        return this.cache != null ? this.cache.getCacheFolder() : "";
    }

    @Override
    public final void setListener(CacheListener cacheListener) {
        // The listener is stored on the service, not on the map, so replacing the map does not
        // lose it.
        this.listener = cacheListener;
    }

    @Override
    public final void setItemSize(String uri, int size) {
        if (this.cache != null) {
            this.cache.setItemSize(uri, size);
        }
    }

    @Override
    public final void setItemSizeAndState(String uri, int size, CacheState cacheState) {
        if (this.cache != null) {
            this.cache.setItemSizeAndState(uri, size, cacheState);
        }
    }

    @Override
    public final void setItemState(String uri, CacheState cacheState) {
        if (this.cache != null) {
            this.cache.setItemState(uri, cacheState);
        }
    }

    @Override
    public final void setFilePath(String uri, String path) {
        if (this.cache != null) {
            this.cache.setFilePath(uri, path);
        }
    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        if (this.cache != null) {
            this.cache.setDownloaded(uri, downloaded);
        }
    }

    @Override
    public final boolean contains(String uri) {
        return this.cache != null ? this.cache.contains(uri) : false;
    }

    @Override
    public final boolean isDownloaded(String uri) {
        return this.cache != null ? this.cache.isDownloaded(uri) : false;
    }

    @Override
    public final CacheState getStatus(String uri) {
        return this.cache != null ? this.cache.getStatus(uri) : CacheState.NONE;
    }

    @Override
    public final String getFilePath(String uri) {
        return this.cache != null ? this.cache.getFilePath(uri) : "";
    }

    @Override
    public final String getFileName(String uri) {
        return this.cache != null ? this.cache.getFileName(uri) : "";
    }

    @Override
    public final String generatePath(String uri) {
        return this.cache != null ? this.cache.generatePath(uri) : "";
    }

    /**
     * Asks AudioCacheLoader to read the file named fileName. A repeated request for the file
     * already loading is ignored. cacheFile and cache change only when the LOADED broadcast arrives, not
     * here.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && this.cache != null && !fileName.equals(this.loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.velrira.djhouseremixoffline.extra.FILENAME", fileName);
            this.loading = true;
            this.loadingFile = fileName;
            startService(intent);
            // A direct load of the pending file clears the waiting switch, so the saver receiver
            // does not start the same load again when the save replies.
            if (fileName.equals(this.pendingFile)) {
                this.pendingFile = "";
            }
        }
    }

    /**
     * Makes fileName the active cache file. With no active file it loads at once. Asking for the
     * file already active only drops any pending switch. An empty fileName is ignored, and a null
     * fileName throws.
     */
    public final void switchCache(String fileName) {
        if (fileName.length() > 0) {
            if (this.cacheFile != null && this.cacheFile.length() != 0) {
                if (!fileName.equals(this.cacheFile)) {
                    // The current cache is saved first; the pending one is loaded once saving finishes.
                    this.pendingFile = fileName;
                    saveCache(this.cacheFile);
                    return;
                }
                // The saver reply then finds pendingFile empty and loads nothing, so the active
                // map stays as it is.
                this.pendingFile = "";
                return;
            }
            // With no active file there is nothing to save. Example: a first switchCache("a.dat")
            // starts the load, and cacheFile stays empty until LOADED for "a.dat" arrives. A
            // second call in between reaches loadCache again and is dropped there as a repeat.
            loadCache(fileName);
        }
    }

    /**
     * True when fileName is the cache file whose map is loaded now.
     */
    public final boolean isActive(String fileName) {
        // A file still loading gives false, because cacheFile changes only on the LOADED reply. A
        // null fileName throws.
        return fileName.equals(this.cacheFile);
    }

    /**
     * Returns true when the item is already available or a download was started, and false for a
     * null cache, an empty uri or unavailable storage. force forces a fresh download even when the
     * item is marked downloaded; autoplay is passed through as AUTOPLAY.
     */
    public final boolean download(String uri, boolean force, boolean autoplay) {
        if (this.cache != null && uri != null && uri.length() > 0) {
            // A file marked downloaded but gone from disk falls through to a fresh download. Any
            // call with force does the same.
            if (!force && this.cache.isDownloaded(uri)) {
                String filePath = this.cache.getFilePath(uri);
                if (new File(filePath).exists()) {
                    // The item is set READY and announced by ALREADY_IN_CACHE with its stored
                    // path. No download service is started.
                    this.cache.setItemState(uri, CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.velrira.djhouseremixoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.velrira.djhouseremixoffline.extra.FROM_URI", uri);
                    intent.putExtra("com.velrira.djhouseremixoffline.extra.TO_PATH", filePath);
                    intent.putExtra("com.velrira.djhouseremixoffline.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }
            // Without storage, nothing changes and the method returns false.
            if (CacheSettings.isStorageAvailable()) {
                this.cache.setItemState(uri, CacheState.QUEUED);
                // The cache folder is created before the path inside it is handed to the
                // downloader.
                new File(this.cache.getCacheFolder()).mkdirs();
                String path = this.cache.generatePath(uri);
                // The generated path is stored on the item and then read back for TO_PATH, so the
                // downloader gets the path that the map records.
                this.cache.setFilePath(uri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.velrira.djhouseremixoffline.extra.FROM_URI", uri);
                intent.putExtra("com.velrira.djhouseremixoffline.extra.TO_PATH", this.cache.getFilePath(uri));
                // The downloader is asked for audio and given text/html as unacceptable. OVERWRITE
                // carries force, and AUTOPLAY carries autoplay.
                intent.putExtra("com.velrira.djhouseremixoffline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.velrira.djhouseremixoffline.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.velrira.djhouseremixoffline.extra.OVERWRITE", force);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.velrira.djhouseremixoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Only an item in DOWNLOADING gets a CANCEL request to FileDownloader. QUEUED and every other
     * state, a null cache or an empty uri send nothing. The item's state changes later, when
     * FileDownloaderReceiver handles the CANCELLED reply, not here.
     */
    public final void cancelDownload(String uri) {
        if (this.cache != null && uri != null && uri.length() > 0) {
            CacheState status = this.cache.getStatus(uri);
            if (status == CacheState.QUEUED) {
                return;
            }
            if (status == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.velrira.djhouseremixoffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.velrira.djhouseremixoffline.extra.FROM_URI", uri);
                startService(intent);
            }
        }
    }

    public final boolean deleteItem(final String uri) {
        // False means nothing was done: there is no map, the uri is empty, storage is unavailable,
        // or the item is not marked downloaded.
        if (this.cache == null || uri == null || uri.length() <= 0 || !CacheSettings.isStorageAvailable() || !this.cache.isDownloaded(uri)) {
            return false;
        }
        final String filePath = this.cache.getFilePath(uri);
        // A downloaded item with no path counts as handled, and its state is left untouched.
        if (filePath == null || filePath.length() <= 0) {
            return true;
        }
        // FileDeleteTask removes the file and reports the outcome through onFinished. The method
        // returns true without waiting for that outcome.
        if (new File(filePath).exists()) {
            new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public final void onFinished(boolean deleted) {
                    if (deleted) {
                        // Through the service, which skips the map once onDestroy has dropped it.
                        AudioCacheService.this.setDownloaded(uri, false);
                        AudioCacheService.this.setItemState(uri, CacheState.READY);
                        AudioCacheService.this.broadcastDeleted(uri, filePath);
                    } else {
                        // On failure the item stays marked downloaded. The ERROR broadcast carries
                        // the uri and the formatted unable_to_delete_file message.
                        AudioCacheService.this.broadcastFileError(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
                    }
                }
            }).execute(new String[]{filePath});
        } else {
            // A file already gone from disk only resets the flags, and no DELETED broadcast is
            // sent.
            this.cache.setDownloaded(uri, false);
            this.cache.setItemState(uri, CacheState.READY);
        }
        // True means the delete was handled or started, not that a file was removed.
        return true;
    }

    /**
     * Generic failure used for saves, loads and downloads without a message. FILE is sent empty
     * and no ERROR_MESSAGE is added, so receivers cannot tell which file or item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.velrira.djhouseremixoffline.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velrira.djhouseremixoffline.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * STATUS holds the enum name, such as "DOWNLOADING", and FILE holds the item's uri rather than
     * a file name.
     */
    final void broadcastStatus(String uri, CacheState cacheState) {
        Intent intent = new Intent();
        intent.setAction("com.velrira.djhouseremixoffline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velrira.djhouseremixoffline.extra.STATUS", cacheState.name());
        intent.putExtra("com.velrira.djhouseremixoffline.extra.FILE", uri);
        sendBroadcast(intent);
    }

    /**
     * Used only for a cancelled save or load of a cache file. Cancelled downloads never call it.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.velrira.djhouseremixoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velrira.djhouseremixoffline.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // The constructor's map is kept unless it is null or the shared EMPTY instance, in which
        // case a fresh map replaces it.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }
        // Bridges the map's state changes to a STATUS_CHANGE broadcast and then to listener. The
        // loader receiver attaches the same kind of bridge to each map it installs.
        this.cache.setListener(new CacheListener() {
            @Override
            public final void onStateChanged(String uri, CacheState cacheState) {
                AudioCacheService.this.broadcastStatus(uri, cacheState);
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStateChanged(uri, cacheState);
                }
            }
        });
        // The null checks keep each receiver from being registered twice.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velrira.djhouseremixoffline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.velrira.djhouseremixoffline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.velrira.djhouseremixoffline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.velrira.djhouseremixoffline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                registerAppReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velrira.djhouseremixoffline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.velrira.djhouseremixoffline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.velrira.djhouseremixoffline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                registerAppReceiver(this.saverReceiver, intentFilter);
                // The save and load trackers are reset when their receivers are registered, so a
                // name left over from earlier cannot block a new request.
                this.saving = false;
                this.savingFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velrira.djhouseremixoffline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.velrira.djhouseremixoffline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.velrira.djhouseremixoffline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                registerAppReceiver(this.loaderReceiver, intentFilter);
                this.loading = false;
                this.loadingFile = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before cache is cleared, so none of them can run against a
        // null map.
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Resetting savingFile here lets the saveCache call below go ahead even if a save of
            // the same file was in flight.
            this.saving = false;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFile = "";
        }
        // Saves the active map before cache becomes null, because saveCache does nothing without a
        // map. The saver's reply is no longer received. With no active file this call does
        // nothing.
        saveCache(this.cacheFile);
        if (this.cache != null) {
            // The bridge is detached from the map before the service drops its reference.
            this.cache.setListener(null);
        }
        this.cache = null;
    }

    /**
     * Every path returns START_NOT_STICKY, so the system does not restart the service with these
     * commands after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START only gets the service started and does no work.
        if (action.equals("com.velrira.djhouseremixoffline.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.velrira.djhouseremixoffline.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.velrira.djhouseremixoffline.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // The default cache file is used when FILENAME is missing or empty. LOAD_CACHE
                // below does the same.
                fileName = "com.velrira.djhouseremixoffline_cache.dat";
            }
            saveCache(fileName);
            return START_NOT_STICKY;
        } else if (action.equals("com.velrira.djhouseremixoffline.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.velrira.djhouseremixoffline.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.velrira.djhouseremixoffline_cache.dat";
            }
            loadCache(fileName);
            return START_NOT_STICKY;
        } else if (action.equals("com.velrira.djhouseremixoffline.AudioCache.action.SET_ITEM")) {
            // SET_ITEM has no handling beyond returning.
            return START_NOT_STICKY;
        } else {
            if (action.equals("com.velrira.djhouseremixoffline.AudioCache.action.DOWNLOAD")) {
                // OVERWRITE becomes force and AUTOPLAY becomes autoplay, both false when absent. A
                // missing FROM_URI makes download return false.
                download(intent.getStringExtra("com.velrira.djhouseremixoffline.extra.FROM_URI"), intent.getBooleanExtra("com.velrira.djhouseremixoffline.extra.OVERWRITE", false), intent.getBooleanExtra("com.velrira.djhouseremixoffline.extra.AUTOPLAY", false));
                return START_NOT_STICKY;
            } else if (action.equals("com.velrira.djhouseremixoffline.AudioCache.action.DELETE")) {
                deleteItem(intent.getStringExtra("com.velrira.djhouseremixoffline.extra.FROM_URI"));
                return START_NOT_STICKY;
            }
            // Any other action is ignored.
            return START_NOT_STICKY;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velrira.djhouseremixoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.velrira.djhouseremixoffline.extra.FILENAME");
                // Only the reply for the load in flight is accepted. With loadingFile "b.dat", a
                // LOADED reply for "a.dat" changes nothing.
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.cacheFile = fileName;
                    // The whole map is replaced, and items held only in the previous map are
                    // dropped. switchCache avoids losing them by saving before it loads.
                    AudioCacheService.this.cache = (AudioCacheMap) intent.getParcelableExtra("com.velrira.djhouseremixoffline.extra.AUDIO_CACHE");
                    if (fileName.equals(AudioCacheService.this.pendingFile)) {
                        AudioCacheService.this.pendingFile = "";
                    }
                    // The new map needs the same bridge as the one set in onCreate; without it,
                    // its state changes would reach neither STATUS_CHANGE nor listener.
                    AudioCacheService.this.cache.setListener(new CacheListener() {
                        @Override
                        public final void onStateChanged(String uri, CacheState cacheState) {
                            AudioCacheService.this.broadcastStatus(uri, cacheState);
                            if (AudioCacheService.this.listener != null) {
                                AudioCacheService.this.listener.onStateChanged(uri, cacheState);
                            }
                        }
                    });
                    // LOADED goes out only after cacheFile, cache and the bridge are in place.
                    AudioCacheService.this.broadcastLoaded(fileName);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.velrira.djhouseremixoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.velrira.djhouseremixoffline.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                    // A cancelled or failed load leaves cacheFile and cache unchanged. For
                    // example, after a switch from "a.dat" to "b.dat", a load error for "b.dat"
                    // keeps "a.dat" active.
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.velrira.djhouseremixoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.velrira.djhouseremixoffline.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFile = "";
                }
            }
        }
    }

    /**
     * SAVED, CANCELLED and ERROR all end the save and then start any waiting load, so a switch
     * goes ahead even when the save fails.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velrira.djhouseremixoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.velrira.djhouseremixoffline.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
                    // The outside SAVED broadcast goes out before the tracker is reset and the
                    // pending load starts.
                    AudioCacheService.this.broadcastSaved(fileName);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFile = "";
                    // By this point savingFile is already reset. pendingFile is cleared afterwards
                    // even when loadCache drops the request as a repeat.
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            } else if ("com.velrira.djhouseremixoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.velrira.djhouseremixoffline.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            } else if ("com.velrira.djhouseremixoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.velrira.djhouseremixoffline.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velrira.djhouseremixoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.velrira.djhouseremixoffline.extra.FROM_URI");
                // Replies are applied only to uris in the current map, so a reply for an item that
                // a newer map lacks is ignored.
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.velrira.djhouseremixoffline.extra.TO_PATH");
                    AudioCacheService.this.cache.setItemState(fromUri, CacheState.DOWNLOADING);
                    AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                }
            }
            // This is a new if chain, not an else-if. A DOWNLOADING action passes through it and
            // matches none of its branches.
            if ("com.velrira.djhouseremixoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velrira.djhouseremixoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.velrira.djhouseremixoffline.extra.TO_PATH");
                    // The downloaded flag is set before the state changes to DOWNLOADED.
                    AudioCacheService.this.cache.setDownloaded(fromUri, true);
                    AudioCacheService.this.cache.setItemState(fromUri, CacheState.DOWNLOADED);
                    // AUTOPLAY is read from the downloader's reply, defaulting to false.
                    AudioCacheService.this.broadcastDownloaded(fromUri, toPath, intent.getBooleanExtra("com.velrira.djhouseremixoffline.extra.AUTOPLAY", false));
                }
            } else if (!"com.velrira.djhouseremixoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                if ("com.velrira.djhouseremixoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                    String fromUri = intent.getStringExtra("com.velrira.djhouseremixoffline.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.contains(fromUri)) {
                        // The item is marked ERROR whether or not a message came with the reply.
                        AudioCacheService.this.cache.setItemState(fromUri, CacheState.ERROR);
                        String message = intent.getStringExtra("com.velrira.djhouseremixoffline.extra.ERROR_MESSAGE");
                        // Without a message, only the generic error with an empty FILE is sent.
                        if (message == null || message.length() <= 0) {
                            AudioCacheService.this.broadcastError();
                        } else {
                            // As in broadcastFileError, the message goes in ERROR_MESSAGE and the
                            // uri in FILE.
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.velrira.djhouseremixoffline.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory("android.intent.category.DEFAULT");
                            errorIntent.putExtra("com.velrira.djhouseremixoffline.extra.FILE", fromUri);
                            errorIntent.putExtra("com.velrira.djhouseremixoffline.extra.ERROR_MESSAGE", message);
                            AudioCacheService.this.sendBroadcast(errorIntent);
                        }
                    }
                }
            } else {
                String fromUri = intent.getStringExtra("com.velrira.djhouseremixoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.cache.contains(fromUri)) {
                    // A cancelled download only sets the item's state. broadcastCancelled is not
                    // used, because that action belongs to cache files.
                    AudioCacheService.this.cache.setItemState(fromUri, CacheState.CANCELLED);
                }
            }
        }
    }

    public void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.velrira.djhouseremixoffline.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velrira.djhouseremixoffline.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Sent by the loader receiver once the new map and its bridge are installed.
     */
    public void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.velrira.djhouseremixoffline.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velrira.djhouseremixoffline.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Relays FileDownloader progress under this service's own action, after the item has been set
     * to DOWNLOADING.
     */
    public void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.velrira.djhouseremixoffline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velrira.djhouseremixoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.velrira.djhouseremixoffline.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    public void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.velrira.djhouseremixoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velrira.djhouseremixoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.velrira.djhouseremixoffline.extra.TO_PATH", toPath);
        intent.putExtra("com.velrira.djhouseremixoffline.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    /**
     * Sent by deleteItem only after FileDeleteTask reports a successful delete, with the uri and
     * the deleted path.
     */
    public void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.velrira.djhouseremixoffline.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velrira.djhouseremixoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.velrira.djhouseremixoffline.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    /**
     * The uri goes in FILE and the message in ERROR_MESSAGE.
     */
    public void broadcastFileError(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.velrira.djhouseremixoffline.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velrira.djhouseremixoffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.velrira.djhouseremixoffline.extra.FILE", uri);
        sendBroadcast(intent);
    }
}
