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
 * Service face of the audio cache: implements CacheLoader by delegating to the current map in
 * cache, and runs saving, loading and downloading in separate services whose results come back as
 * broadcasts to the receivers below.
 */
public class AudioCacheService extends Service implements CacheLoader {
    private CacheLoader cache;
    private CacheListener listener;
    private String cacheFile = "";
    private String pendingFile = "";
    private final Handler handler = new Handler();
    private boolean saving;
    private boolean loading;
    private String savingFile;
    private String loadingFile;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    public AudioCacheService() {
        this.cache = new AudioCacheMap();
    }

    /**
     * From API 33 a runtime-registered receiver is given an explicit export flag;
     * RECEIVER_NOT_EXPORTED keeps these receivers limited to broadcasts from this app.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Asks AudioCacheSaver to write the current map to the file named str. Nothing happens for a
     * null or empty name, when cache is null, or when a save of the same name is already in
     * flight, which keeps duplicate requests from starting two writers.
     */
    private void saveCache(String str) {
        if (str != null && str.length() > 0 && this.cache != null && !str.equals(this.savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map travels inside the intent, so cache has to be an AudioCacheMap at this point
            // or the cast throws.
            intent.putExtra("com.velrira.djhouseremixoffline.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
            intent.putExtra("com.velrira.djhouseremixoffline.extra.FILENAME", str);
            // savingFile is set before the service starts; the saver receiver only acts on results
            // whose FILENAME matches it.
            this.saving = true;
            this.savingFile = str;
            startService(intent);
        }
    }

    /**
     * This and the other delegating members return a neutral value (empty item, empty string,
     * false, NONE) or do nothing once cache has been set to null in onDestroy.
     */
    @Override
    public final CacheItem getItem(String str) {
        return this.cache != null ? this.cache.getItem(str) : CacheItem.empty();
    }

    @Override
    public final String getCacheFolder() {
        return this.cache != null ? this.cache.getCacheFolder() : "";
    }

    @Override
    public final void setListener(CacheListener cacheListener) {
        this.listener = cacheListener;
    }

    @Override
    public final void setItemSize(String str, int i) {
        if (this.cache != null) {
            this.cache.setItemSize(str, i);
        }
    }

    @Override
    public final void setItemSizeAndState(String str, int i, CacheState cacheState) {
        if (this.cache != null) {
            this.cache.setItemSizeAndState(str, i, cacheState);
        }
    }

    @Override
    public final void setItemState(String str, CacheState cacheState) {
        if (this.cache != null) {
            this.cache.setItemState(str, cacheState);
        }
    }

    @Override
    public final void setFilePath(String str, String str2) {
        if (this.cache != null) {
            this.cache.setFilePath(str, str2);
        }
    }

    @Override
    public final void setDownloaded(String str, boolean z) {
        if (this.cache != null) {
            this.cache.setDownloaded(str, z);
        }
    }

    @Override
    public final boolean contains(String str) {
        return this.cache != null ? this.cache.contains(str) : false;
    }

    @Override
    public final boolean isDownloaded(String str) {
        return this.cache != null ? this.cache.isDownloaded(str) : false;
    }

    @Override
    public final CacheState getStatus(String str) {
        return this.cache != null ? this.cache.getStatus(str) : CacheState.NONE;
    }

    @Override
    public final String getFilePath(String str) {
        return this.cache != null ? this.cache.getFilePath(str) : "";
    }

    @Override
    public final String getFileName(String str) {
        return this.cache != null ? this.cache.getFileName(str) : "";
    }

    @Override
    public final String generatePath(String str) {
        return this.cache != null ? this.cache.generatePath(str) : "";
    }

    /**
     * Asks AudioCacheLoader to read the file named str. A repeated request for the file already
     * loading is ignored. cacheFile and cache change only when the LOADED broadcast arrives, not
     * here.
     */
    final void loadCache(String str) {
        if (str != null && str.length() > 0 && this.cache != null && !str.equals(this.loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.velrira.djhouseremixoffline.extra.FILENAME", str);
            this.loading = true;
            this.loadingFile = str;
            startService(intent);
            // Loading the pending file satisfies the switch request, so it is cleared to stop the
            // saver receiver from loading it again.
            if (str.equals(this.pendingFile)) {
                this.pendingFile = "";
            }
        }
    }

    /**
     * Makes str the active cache file. With no active file it loads at once. Asking for the file
     * already active only drops any pending switch. An empty str is ignored, and a null str
     * throws.
     */
    public final void switchCache(String str) {
        if (str.length() > 0) {
            if (this.cacheFile != null && this.cacheFile.length() != 0) {
                if (!str.equals(this.cacheFile)) {
                    // The current cache is saved first; the pending one is loaded once saving finishes.
                    this.pendingFile = str;
                    saveCache(this.cacheFile);
                    return;
                }
                // The request matches the active file, so an earlier pending switch to another
                // file is abandoned.
                this.pendingFile = "";
                return;
            }
            loadCache(str);
        }
    }

    /**
     * True when str is the cache file whose map is loaded now.
     */
    public final boolean isActive(String str) {
        return str.equals(this.cacheFile);
    }

    /**
     * Returns true when the item is already available or a download was started, and false for a
     * null cache, an empty uri or unavailable storage. z forces a fresh download even when the
     * item is marked downloaded; z2 is passed through as AUTOPLAY.
     */
    public final boolean download(String str, boolean z, boolean z2) {
        if (this.cache != null && str != null && str.length() > 0) {
            // An item marked downloaded is only reused if its file still exists; otherwise control
            // falls through and it is downloaded again.
            if (!z && this.cache.isDownloaded(str)) {
                String filePath = this.cache.getFilePath(str);
                if (new File(filePath).exists()) {
                    this.cache.setItemState(str, CacheState.READY);
                    Intent intent2 = new Intent();
                    intent2.setAction("com.velrira.djhouseremixoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    intent2.putExtra("com.velrira.djhouseremixoffline.extra.FROM_URI", str);
                    intent2.putExtra("com.velrira.djhouseremixoffline.extra.TO_PATH", filePath);
                    intent2.putExtra("com.velrira.djhouseremixoffline.extra.AUTOPLAY", z2);
                    sendBroadcast(intent2);
                    return true;
                }
            }
            if (CacheSettings.isStorageAvailable()) {
                this.cache.setItemState(str, CacheState.QUEUED);
                // The cache directory is created before a path inside it is generated and handed
                // to FileDownloader.
                new File(this.cache.getCacheFolder()).mkdirs();
                String generatePath = this.cache.generatePath(str);
                // The generated path is stored first and then read back, so the TO_PATH extra is
                // whatever the map keeps for this uri.
                this.cache.setFilePath(str, generatePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.velrira.djhouseremixoffline.extra.FROM_URI", str);
                intent.putExtra("com.velrira.djhouseremixoffline.extra.TO_PATH", this.cache.getFilePath(str));
                intent.putExtra("com.velrira.djhouseremixoffline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.velrira.djhouseremixoffline.extra.AUTOPLAY", z2);
                intent.putExtra("com.velrira.djhouseremixoffline.extra.OVERWRITE", z);
                ArrayList<String> arrayList = new ArrayList<>();
                arrayList.add("text/html");
                intent.putStringArrayListExtra("com.velrira.djhouseremixoffline.extra.UNACCEPTABLE_MIME_TYPES", arrayList);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Only a DOWNLOADING item gets a CANCEL request sent to FileDownloader. A QUEUED item, and
     * every other state, is left untouched.
     */
    public final void cancelDownload(String str) {
        if (this.cache != null && str != null && str.length() > 0) {
            CacheState status = this.cache.getStatus(str);
            if (status == CacheState.QUEUED) {
                return;
            }
            if (status == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.velrira.djhouseremixoffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.velrira.djhouseremixoffline.extra.FROM_URI", str);
                startService(intent);
            }
        }
    }

    /**
     * Returns false when nothing can be deleted: null cache, empty uri, unavailable storage, or an
     * item not marked downloaded. A true result means the deletion was handled or started, not
     * that it has finished.
     */
    public final boolean deleteItem(final String str) {
        if (this.cache == null || str == null || str.length() <= 0 || !CacheSettings.isStorageAvailable() || !this.cache.isDownloaded(str)) {
            return false;
        }
        final String filePath = this.cache.getFilePath(str);
        // With no path recorded there is no file to remove, and the item's flags are left as they
        // are.
        if (filePath == null || filePath.length() <= 0) {
            return true;
        }
        // The file is deleted off this thread. The downloaded flag, the READY state and the
        // DELETED broadcast follow only once the callback reports success. A failure leaves the
        // item marked downloaded and sends an error carrying the path.
        if (new File(filePath).exists()) {
            new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public final void onFinished(boolean deleted) {
                    if (deleted) {
                        // Through the service, which skips the map once onDestroy has dropped it.
                        AudioCacheService.this.setDownloaded(str, false);
                        AudioCacheService.this.setItemState(str, CacheState.READY);
                        AudioCacheService.this.broadcastDeleted(str, filePath);
                    } else {
                        AudioCacheService.this.broadcastFileError(str, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
                    }
                }
            }).execute(new String[]{filePath});
        } else {
            // The file is already gone, so the flags are reset at once and no DELETED broadcast is
            // sent.
            this.cache.setDownloaded(str, false);
            this.cache.setItemState(str, CacheState.READY);
        }
        return true;
    }

    /**
     * Generic error with an empty FILE extra, used when no message is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.velrira.djhouseremixoffline.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velrira.djhouseremixoffline.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The state goes out as its enum name string, so receivers have to parse it with
     * CacheState.valueOf.
     */
    final void broadcastStatus(String str, CacheState cacheState) {
        Intent intent = new Intent();
        intent.setAction("com.velrira.djhouseremixoffline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velrira.djhouseremixoffline.extra.STATUS", cacheState.name());
        intent.putExtra("com.velrira.djhouseremixoffline.extra.FILE", str);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String str) {
        Intent intent = new Intent();
        intent.setAction("com.velrira.djhouseremixoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velrira.djhouseremixoffline.extra.FILENAME", str);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // The constructor already creates a map. It is replaced only if it is null or the shared
        // EMPTY instance, so a map holding items is kept.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }
        // Every state change of the map is both broadcast and passed to the listener set through
        // setListener. A map installed later by the loader receiver needs the same listener
        // attached again.
        this.cache.setListener(new CacheListener() {
            @Override
            public final void onStateChanged(String str, CacheState cacheState) {
                AudioCacheService.this.broadcastStatus(str, cacheState);
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStateChanged(str, cacheState);
                }
            }
        });
        // Each receiver is registered only once per service instance. The null checks after
        // construction never fail, so registration always follows.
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
            IntentFilter intentFilter2 = new IntentFilter("com.velrira.djhouseremixoffline.AudioCacheSaver.broadcast.SAVED");
            intentFilter2.addAction("com.velrira.djhouseremixoffline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter2.addAction("com.velrira.djhouseremixoffline.AudioCacheSaver.broadcast.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                registerAppReceiver(this.saverReceiver, intentFilter2);
                // Resetting the in-flight markers on registration means a save or load started
                // before this point is never matched by the receiver.
                this.saving = false;
                this.savingFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.velrira.djhouseremixoffline.AudioCacheLoader.broadcast.LOADED");
            intentFilter3.addAction("com.velrira.djhouseremixoffline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter3.addAction("com.velrira.djhouseremixoffline.AudioCacheLoader.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                registerAppReceiver(this.loaderReceiver, intentFilter3);
                this.loading = false;
                this.loadingFile = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so its SAVED result is not handled by
        // this instance.
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // savingFile is cleared before saveCache runs below, so the duplicate check cannot
            // skip the final save. An empty cacheFile means nothing is saved.
            this.saving = false;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFile = "";
        }
        saveCache(this.cacheFile);
        if (this.cache != null) {
            this.cache.setListener(null);
        }
        // From here on the delegating methods return their defaults instead of touching a map.
        this.cache = null;
    }

    /**
     * Every path returns 2, which is Service.START_NOT_STICKY, so the system does not restart the
     * service with these commands after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int i, int i2) {
        String action = intent.getAction();
        if (action.equals("com.velrira.djhouseremixoffline.AudioCache.action.START")) {
            return 2;
        }
        if (action.equals("com.velrira.djhouseremixoffline.AudioCache.action.SAVE_CACHE")) {
            String stringExtra = intent.getStringExtra("com.velrira.djhouseremixoffline.extra.FILENAME");
            // Without a FILENAME extra, save and load both fall back to the same default file
            // name.
            if (stringExtra == null || stringExtra.length() == 0) {
                stringExtra = "com.velrira.djhouseremixoffline_cache.dat";
            }
            saveCache(stringExtra);
            return 2;
        } else if (action.equals("com.velrira.djhouseremixoffline.AudioCache.action.LOAD_CACHE")) {
            String stringExtra2 = intent.getStringExtra("com.velrira.djhouseremixoffline.extra.FILENAME");
            if (stringExtra2 == null || stringExtra2.length() == 0) {
                stringExtra2 = "com.velrira.djhouseremixoffline_cache.dat";
            }
            loadCache(stringExtra2);
            return 2;
        } else if (action.equals("com.velrira.djhouseremixoffline.AudioCache.action.SET_ITEM")) {
            return 2;
        } else {
            if (action.equals("com.velrira.djhouseremixoffline.AudioCache.action.DOWNLOAD")) {
                download(intent.getStringExtra("com.velrira.djhouseremixoffline.extra.FROM_URI"), intent.getBooleanExtra("com.velrira.djhouseremixoffline.extra.OVERWRITE", false), intent.getBooleanExtra("com.velrira.djhouseremixoffline.extra.AUTOPLAY", false));
                return 2;
            } else if (action.equals("com.velrira.djhouseremixoffline.AudioCache.action.DELETE")) {
                deleteItem(intent.getStringExtra("com.velrira.djhouseremixoffline.extra.FROM_URI"));
                return 2;
            }
            return 2;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Applies AudioCacheLoader results. Broadcasts for any file other than loadingFile are
     * ignored, so stale or unrelated results cannot replace the map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velrira.djhouseremixoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.velrira.djhouseremixoffline.extra.FILENAME");
                if (stringExtra != null && stringExtra.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.cacheFile = stringExtra;
                    // The loaded map replaces the current one wholesale, and cacheFile changes
                    // only here, on success. Cancel and error leave the previous map and file
                    // active.
                    AudioCacheService.this.cache = (AudioCacheMap) intent.getParcelableExtra("com.velrira.djhouseremixoffline.extra.AUDIO_CACHE");
                    if (stringExtra.equals(AudioCacheService.this.pendingFile)) {
                        AudioCacheService.this.pendingFile = "";
                    }
                    // The new map does not carry the listener installed in onCreate, so it is
                    // attached again here.
                    AudioCacheService.this.cache.setListener(new CacheListener() {
                        @Override
                        public final void onStateChanged(String str, CacheState cacheState) {
                            AudioCacheService.this.broadcastStatus(str, cacheState);
                            if (AudioCacheService.this.listener != null) {
                                AudioCacheService.this.listener.onStateChanged(str, cacheState);
                            }
                        }
                    });
                    AudioCacheService.this.broadcastLoaded(stringExtra);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.velrira.djhouseremixoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String stringExtra2 = intent.getStringExtra("com.velrira.djhouseremixoffline.extra.FILENAME");
                if (stringExtra2 != null && stringExtra2.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(stringExtra2);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.velrira.djhouseremixoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String stringExtra3 = intent.getStringExtra("com.velrira.djhouseremixoffline.extra.FILENAME");
                if (stringExtra3 != null && stringExtra3.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFile = "";
                }
            }
        }
    }

    /**
     * Applies AudioCacheSaver results for savingFile only. Saved, cancelled and failed saves all
     * end by loading any pending file, so a switchCache request goes ahead even when the save did
     * not succeed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velrira.djhouseremixoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.velrira.djhouseremixoffline.extra.FILENAME");
                if (stringExtra != null && stringExtra.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastSaved(stringExtra);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            } else if ("com.velrira.djhouseremixoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String stringExtra2 = intent.getStringExtra("com.velrira.djhouseremixoffline.extra.FILENAME");
                if (stringExtra2 != null && stringExtra2.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastCancelled(stringExtra2);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            } else if ("com.velrira.djhouseremixoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String stringExtra3 = intent.getStringExtra("com.velrira.djhouseremixoffline.extra.FILENAME");
                if (stringExtra3 != null && stringExtra3.equals(AudioCacheService.this.savingFile)) {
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

    /**
     * Maps FileDownloader broadcasts onto item states. URIs the current map does not contain are
     * ignored. cache is read without a null check, which holds while the receiver is registered,
     * since onDestroy unregisters it before clearing cache.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velrira.djhouseremixoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String stringExtra = intent.getStringExtra("com.velrira.djhouseremixoffline.extra.FROM_URI");
                if (stringExtra != null && stringExtra.length() > 0 && AudioCacheService.this.cache.contains(stringExtra)) {
                    String stringExtra2 = intent.getStringExtra("com.velrira.djhouseremixoffline.extra.TO_PATH");
                    AudioCacheService.this.cache.setItemState(stringExtra, CacheState.DOWNLOADING);
                    AudioCacheService.this.broadcastDownloading(stringExtra, stringExtra2);
                }
            }
            // This starts a separate if rather than an else; an action matches only one of the
            // strings, so at most one branch runs.
            if ("com.velrira.djhouseremixoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String stringExtra3 = intent.getStringExtra("com.velrira.djhouseremixoffline.extra.FROM_URI");
                if (stringExtra3 != null && stringExtra3.length() > 0 && AudioCacheService.this.cache.contains(stringExtra3)) {
                    String stringExtra4 = intent.getStringExtra("com.velrira.djhouseremixoffline.extra.TO_PATH");
                    // The downloaded flag is set before the state changes, so a listener reacting
                    // to DOWNLOADED already sees isDownloaded true.
                    AudioCacheService.this.cache.setDownloaded(stringExtra3, true);
                    AudioCacheService.this.cache.setItemState(stringExtra3, CacheState.DOWNLOADED);
                    AudioCacheService.this.broadcastDownloaded(stringExtra3, stringExtra4, intent.getBooleanExtra("com.velrira.djhouseremixoffline.extra.AUTOPLAY", false));
                }
            } else if (!"com.velrira.djhouseremixoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                if ("com.velrira.djhouseremixoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                    String stringExtra5 = intent.getStringExtra("com.velrira.djhouseremixoffline.extra.FROM_URI");
                    if (stringExtra5 != null && stringExtra5.length() > 0 && AudioCacheService.this.cache.contains(stringExtra5)) {
                        AudioCacheService.this.cache.setItemState(stringExtra5, CacheState.ERROR);
                        String stringExtra6 = intent.getStringExtra("com.velrira.djhouseremixoffline.extra.ERROR_MESSAGE");
                        if (stringExtra6 == null || stringExtra6.length() <= 0) {
                            AudioCacheService.this.broadcastError();
                        } else {
                            // As in broadcastFileError, the message goes in ERROR_MESSAGE and the
                            // uri in FILE.
                            Intent intent1 = new Intent();
                            intent1.setAction("com.velrira.djhouseremixoffline.AudioCache.broadcast.ERROR");
                            intent1.addCategory("android.intent.category.DEFAULT");
                            intent1.putExtra("com.velrira.djhouseremixoffline.extra.FILE", stringExtra5);
                            intent1.putExtra("com.velrira.djhouseremixoffline.extra.ERROR_MESSAGE", stringExtra6);
                            AudioCacheService.this.sendBroadcast(intent1);
                        }
                    }
                }
            } else {
                // A cancelled download only changes state; the map's listener turns that into the
                // STATUS_CHANGE broadcast, and no CANCELLED broadcast is sent for it.
                String stringExtra7 = intent.getStringExtra("com.velrira.djhouseremixoffline.extra.FROM_URI");
                if (stringExtra7 != null && stringExtra7.length() > 0 && AudioCacheService.this.cache.contains(stringExtra7)) {
                    AudioCacheService.this.cache.setItemState(stringExtra7, CacheState.CANCELLED);
                }
            }
        }
    }

    public void broadcastSaved(String str) {
        Intent intent = new Intent();
        intent.setAction("com.velrira.djhouseremixoffline.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velrira.djhouseremixoffline.extra.FILENAME", str);
        sendBroadcast(intent);
    }

    public void broadcastLoaded(String str) {
        Intent intent = new Intent();
        intent.setAction("com.velrira.djhouseremixoffline.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velrira.djhouseremixoffline.extra.FILENAME", str);
        sendBroadcast(intent);
    }

    public void broadcastDownloading(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction("com.velrira.djhouseremixoffline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velrira.djhouseremixoffline.extra.FROM_URI", str);
        intent.putExtra("com.velrira.djhouseremixoffline.extra.TO_PATH", str2);
        sendBroadcast(intent);
    }

    public void broadcastDownloaded(String str, String str2, boolean z) {
        Intent intent = new Intent();
        intent.setAction("com.velrira.djhouseremixoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velrira.djhouseremixoffline.extra.FROM_URI", str);
        intent.putExtra("com.velrira.djhouseremixoffline.extra.TO_PATH", str2);
        intent.putExtra("com.velrira.djhouseremixoffline.extra.AUTOPLAY", z);
        sendBroadcast(intent);
    }

    public void broadcastDeleted(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction("com.velrira.djhouseremixoffline.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velrira.djhouseremixoffline.extra.FROM_URI", str);
        intent.putExtra("com.velrira.djhouseremixoffline.extra.TO_PATH", str2);
        sendBroadcast(intent);
    }

    /**
     * str is the uri and goes in FILE; str2 is the message and goes in ERROR_MESSAGE.
     */
    public void broadcastFileError(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction("com.velrira.djhouseremixoffline.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velrira.djhouseremixoffline.extra.ERROR_MESSAGE", str2);
        intent.putExtra("com.velrira.djhouseremixoffline.extra.FILE", str);
        sendBroadcast(intent);
    }
}
