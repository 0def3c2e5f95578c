/*
 * Keeps an in-memory map of audio cache entries, keyed by source uri, and drives three helper
 * services through intents and broadcasts: a downloader that fetches files, a saver that writes
 * the map to a file and a loader that reads one back. Requests arrive either as onStartCommand
 * actions or through the binder from onBind, whose store methods forward to the map while it is
 * non-null. The three inner receivers registered in onCreate turn helper broadcasts into status
 * changes on the map and into this service's own broadcasts. Switching cache files runs as
 * save-then-load: selectCache saves the loaded file and records the new one as pending, and the
 * saver receiver starts that load once the save ends. onDestroy unregisters the receivers, saves
 * the loaded file and then drops the map.
 */
package com.elvezo.inc.persela;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as the cache store itself by delegating every store method to the current map, returning an
 * empty or neutral value when the map is null.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * Starts as a fresh map, is replaced by the map carried in a loader LOADED broadcast and is
     * set to null in onDestroy, which is why each delegate checks for null first.
     */
    private AudioCacheStore cache = new AudioCacheMap();
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Set when a save is started and cleared on every saver outcome, as well as in onCreate and
     * onDestroy.
     */
    private boolean saving;
    /**
     * Name of the file currently being saved; saveCache refuses a second save of this name, and
     * saver broadcasts for any other name are ignored.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file whose contents are in the map; it stays empty until the first LOADED
     * broadcast, and selectCache compares new requests against it.
     */
    private String loadedFileName = "";
    /**
     * Set when a load is started and cleared on every loader outcome.
     */
    private boolean loading;
    /**
     * Name of the file currently being loaded; loader broadcasts for any other name are ignored.
     */
    private String loadingFileName;
    /**
     * File to load once the current save finishes; an empty string means nothing is waiting.
     */
    private String pendingFileName = "";
    private final Handler handler;
    /**
     * Outside listener that is told of each status change after the service has broadcast it.
     */
    private CacheListener listener;
    /**
     * Receives the downloader's progress and result broadcasts; registered once in onCreate and
     * unregistered in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Runtime receivers must declare whether they are exported from API 33 on; NOT_EXPORTED keeps
     * broadcasts from other apps out of these receivers. Older versions use the two-argument
     * overload, which has no such flag.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Does nothing for an empty name, a missing map or a name already being saved, so at most one
     * save per file name is running at a time.
     */
    private void saveCache(final String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (cache == null) {
            return;
        }

        if (filename.equals(savingFileName)) {
            return;
        }

        final Intent i = new Intent(this, AudioCacheSaver.class);
        // The map travels to the saver as a parcelable extra, so this cast needs the store to be
        // an AudioCacheMap.
        i.putExtra("com.elvezo.inc.persela.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        i.putExtra("com.elvezo.inc.persela.extra.FILENAME", filename);
        // The save is marked as running before the service starts, so a repeat call with the same
        // name returns at the guard above.
        saving = true;
        savingFileName = filename;
        startService(i);
    }

    @Override
    public final CacheItem getItem(final String fromUri) {
        // Returns CacheItem.empty() instead of null once onDestroy has dropped the map.
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final String getCacheFolder() {
        return cache != null ? cache.getCacheFolder() : "";
    }

    @Override
    public final void setListener(final CacheListener cacheListener) {
        listener = cacheListener;
    }

    @Override
    public final void setProgress(final String fromUri, final int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setState(final String fromUri, final int progress, final CacheItem.Status status) {
        if (cache != null) {
            cache.setState(fromUri, progress, status);
        }
    }

    @Override
    public final void setStatus(final String fromUri, final CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setFilePath(final String fromUri, final String path) {
        if (cache != null) {
            cache.setFilePath(fromUri, path);
        }
    }

    @Override
    public final void setAvailable(final String fromUri, final boolean available) {
        if (cache != null) {
            cache.setAvailable(fromUri, available);
        }
    }

    /**
     * Returns true when the request is handled, either by reporting an existing file or by
     * starting the downloader, and false for a null or empty uri, a missing map or unavailable
     * storage. Example: overwrite false, the uri is cached and its file exists, so the status
     * becomes READY, ALREADY_IN_CACHE is broadcast and no download starts.
     */
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite true this shortcut is skipped and a new download is always queued.
            if (!overwrite && cache.isInCache(fromUri)) {
                String path = cache.getFilePath(fromUri);
                File f = new File(path);
                // A cached entry whose file is gone falls through to a fresh download.
                if (f.exists()) {
                    //avisar ya existe archivo
                    cache.setStatus(fromUri, CacheItem.Status.READY);

                    // Status is set to READY before this broadcast, so receivers that query the
                    // status see READY.
                    final Intent i = new Intent();
                    i.setAction("com.elvezo.inc.persela.AudioCache.broadcast.ALREADY_IN_CACHE");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.elvezo.inc.persela.extra.FROM_URI", fromUri);
                    i.putExtra("com.elvezo.inc.persela.extra.TO_PATH", path);
                    i.putExtra("com.elvezo.inc.persela.extra.AUTOPLAY", autoplay);
                    sendBroadcast(i);
                    return true;
                }
            }

            // The storage check comes only after the already-cached branch, so an existing file is
            // reported without it.
            if (!CacheSettings.isStorageAvailable()) return false;

            // QUEUED is the status cancelDownload sees until the downloader reports DOWNLOADING.
            cache.setStatus(fromUri, CacheItem.Status.QUEUED);

            //CACREO NUEVO ARCHIVO
            final File dir = new File(cache.getCacheFolder());
            // Creates the cache folder and any missing parents before a path inside it is handed
            // to the downloader.
            dir.mkdirs();
            // A path is created and stored on every call that reaches here, replacing any path the
            // entry had before.
            final String path = cache.createFilePath(fromUri);
            cache.setFilePath(fromUri, path);
            final Intent i = new Intent(this, FileDownloader.class);
            i.putExtra("com.elvezo.inc.persela.extra.FROM_URI", fromUri);
            i.putExtra("com.elvezo.inc.persela.extra.TO_PATH", cache.getFilePath(fromUri));
            i.putExtra("com.elvezo.inc.persela.extra.ACCEPT_HEADER", "audio/*");
            i.putExtra("com.elvezo.inc.persela.extra.AUTOPLAY", autoplay);
            // The downloader always receives OVERWRITE false; the overwrite argument only decides
            // whether an existing cached file ends the call early.
            i.putExtra("com.elvezo.inc.persela.extra.OVERWRITE", false);
            // Sent with the audio Accept header as the list of mime types the downloader must not
            // accept.
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            i.putStringArrayListExtra("com.elvezo.inc.persela.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(i);
            return true;
        }

        return false;
    }

    /**
     * Generic error broadcast with an empty FILE and no message, used when a helper fails without
     * giving one.
     */
    final void broadcastError() {
        final Intent i = new Intent();
        i.setAction("com.elvezo.inc.persela.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.elvezo.inc.persela.extra.FILE", "");
        sendBroadcast(i);
    }

    /**
     * The status travels as its enum name, so receivers can turn it back with Status.valueOf.
     */
    final void broadcastStatus(final String fromUri, final CacheItem.Status status) {
        final Intent i = new Intent();
        i.setAction("com.elvezo.inc.persela.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.elvezo.inc.persela.extra.STATUS", status.name());
        i.putExtra("com.elvezo.inc.persela.extra.FILE", fromUri);
        sendBroadcast(i);
    }

    @Override
    public final boolean contains(final String fromUri) {
        return cache != null && cache.contains(fromUri);
    }

    @Override
    public final boolean isInCache(final String fromUri) {
        return cache != null && cache.isInCache(fromUri);
    }

    @Override
    public final CacheItem.Status getStatus(final String fromUri) {
        return cache != null ? cache.getStatus(fromUri) : CacheItem.Status.NONE;
    }

    @Override
    public final String getFilePath(final String fromUri) {
        return cache != null ? cache.getFilePath(fromUri) : "";
    }

    @Override
    public final String getLocalName(final String fromUri) {
        return cache != null ? cache.getLocalName(fromUri) : "";
    }

    @Override
    public final String createFilePath(final String fromUri) {
        return cache != null ? cache.createFilePath(fromUri) : "";
    }

    /**
     * Same guards as saveCache: empty name, missing map, or a load of this name already running.
     */
    final void loadCache(final String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (cache == null) {
            return;
        }

        if (filename.equals(loadingFileName)) {
            return;
        }

        final Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra("com.elvezo.inc.persela.extra.FILENAME", filename);
        loading = true;
        loadingFileName = filename;
        startService(i);

        // Clears the pending name when it is the one just started, so the saver receiver won't
        // load it a second time.
        if (filename.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * Three cases, where the name must be non-null because length is called on it. Nothing loaded
     * yet: load directly. Example of a switch: "a.dat" is loaded and "b.dat" is selected, so
     * "b.dat" becomes pending and "a.dat" is saved, and the SAVED broadcast for "a.dat" then loads
     * "b.dat". Selecting the loaded file again clears any pending switch.
     */
    public final void selectCache(final String filename) {
        if (filename.length() <= 0) {
            return;
        }

        if (loadedFileName == null || loadedFileName.length() == 0) {
            loadCache(filename);
        } else if (!filename.equals(loadedFileName)) {
            pendingFileName = filename;
            saveCache(loadedFileName);
        } else {
            pendingFileName = "";
        }
    }

    /**
     * Interrupts the download of the given uri if it is in progress.
     *
     * @param fromUri The uri whose download is interrupted.
     */
    public final void cancelDownload(final String fromUri) {
        // Without a map there is no status to check, so nothing is cancelled.
        if (cache == null) {
            return;
        }

        if (fromUri == null || fromUri.length() <= 0) {
            return;
        }

        // Only an item in DOWNLOADING status gets a CANCEL action sent to the downloader; items in
        // any other status are left as they are.
        CacheItem.Status status = cache.getStatus(fromUri);
        if (status == CacheItem.Status.QUEUED) {
            //TODO cancel
        } else if (status == CacheItem.Status.DOWNLOADING) {
            //Interrupting download
            Intent i = new Intent("com.elvezo.inc.persela.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            // The downloader is addressed by uri, so the cancel matches the download started in
            // download().
            i.putExtra("com.elvezo.inc.persela.extra.FROM_URI", fromUri);
            startService(i);
        }
    }

    /**
     * Returns true whenever the uri is in the cache, even though deletion of an existing file
     * finishes later and reports through a DELETED or ERROR broadcast. Returns false for a missing
     * map, an empty uri, unavailable storage or an uncached uri.
     */
    public final boolean deleteFile(final String fromUri) {

        if (cache == null) {
            return false;
        }

        if (fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        if (!CacheSettings.isStorageAvailable()) return false;

        if (cache.isInCache(fromUri)) {
            String filePath = cache.getFilePath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                final File file = new File(filePath);
                if (file.exists()) {
                    (new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(final boolean deleted) {

                            // Runs after the background task, so the outcome reaches clients only
                            // through the broadcasts below.
                            if (deleted) {
                                // The service's own delegates are used, as onDestroy may have
                                // dropped the cache while the task ran.
                                setAvailable(fromUri, false);
                                setStatus(fromUri, CacheItem.Status.READY);

                                AudioCacheService.this.broadcastDeleted(fromUri, filePath);
                            } else {
                                // The message names the path that could not be removed and goes
                                // out with the uri in the ERROR broadcast.
                                String message = getString(R.string.unable_to_delete_file, filePath);
                                AudioCacheService.this.broadcastError(fromUri, message);
                            }
                        }
                    })).execute(filePath);

                } else {
                    // The file is already gone, so the entry is simply marked unavailable and
                    // READY, with no DELETED broadcast.
                    cache.setAvailable(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            // Also reached when the entry has no stored path, in which case nothing changes.
            return true;
        }
        return false;
    }

    /**
     * Tells clients which uri lost its file and the path that was removed.
     */
    final void broadcastDeleted(final String fromUri, final String filePath) {
        final Intent i = new Intent();
        i.setAction("com.elvezo.inc.persela.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.elvezo.inc.persela.extra.FROM_URI", fromUri);
        i.putExtra("com.elvezo.inc.persela.extra.TO_PATH", filePath);
        sendBroadcast(i);
    }

    /**
     * Unlike broadcastError(), this names the uri and carries a readable message.
     */
    final void broadcastError(final String fromUri, final String message) {
        final Intent i = new Intent();
        i.setAction("com.elvezo.inc.persela.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.elvezo.inc.persela.extra.ERROR_MESSAGE", message);
        i.putExtra("com.elvezo.inc.persela.extra.FILE", fromUri);
        sendBroadcast(i);
    }

    /**
     * Shared by loader and saver cancellations; only the file name identifies which one was
     * cancelled.
     */
    final void broadcastCancelled(final String filename) {
        final Intent i = new Intent();
        i.setAction("com.elvezo.inc.persela.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.elvezo.inc.persela.extra.FILENAME", filename);
        sendBroadcast(i);
    }

    @Override
    public IBinder onBind(final Intent i) {
        // Bound clients get this service itself through the binder, so they call download,
        // selectCache and the store methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(final Intent i) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {

        // Rebuilds the map when it is null or the shared EMPTY instance, so the delegates and
        // receivers have a map to write to.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        //Forward all onChange status to this listener
        cache.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(final String uri, final CacheItem.Status status) {

                // Broadcast first, then the outside listener, so both hear each status change of
                // the map.
                AudioCacheService.this.broadcastStatus(uri, status);

                if (listener != null) {
                    listener.onStatusChanged(uri, status);
                }
            }
        });

        // Each receiver is built and registered only while its field is null, so a second
        // registration of the same kind can't happen.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.elvezo.inc.persela.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elvezo.inc.persela.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elvezo.inc.persela.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elvezo.inc.persela.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.elvezo.inc.persela.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elvezo.inc.persela.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elvezo.inc.persela.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);

                // A new saver receiver starts with no save in progress, so the first saveCache
                // call is never blocked.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.elvezo.inc.persela.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elvezo.inc.persela.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elvezo.inc.persela.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);

                // Likewise, the first loadCache call starts with no load recorded as running.
                loading = false;
                loadingFileName = "";
            }
        }
    }

    @Override
    public void onDestroy() {

        // Receivers go before the final save, so helper broadcasts arriving after this point no
        // longer touch the map.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;

            saving = false;
            // Clearing the saving name here lets the save below run even if a save of the same
            // file was already under way.
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loading = false;
            loadingFileName = "";
        }

        // Writes the loaded file back; with nothing loaded the name is empty and saveCache returns
        // at once. This must come before the map is dropped, since saveCache returns early without
        // a map.
        saveCache(loadedFileName);

        if (cache != null) {
            // Detaching the listener stops the dropped map from broadcasting or calling the
            // outside listener.
            cache.setListener(null);
        }
        // From here on the delegates return their default values.
        cache = null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("com.elvezo.inc.persela.AudioCache.action.START")) {
        } else if (action.equals("com.elvezo.inc.persela.AudioCache.action.SAVE_CACHE")) {
            final String filename = intent.getStringExtra("com.elvezo.inc.persela.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the default cache file name; the
            // same rule applies to loading below.
            saveCache((filename == null || filename.length() == 0) ? "com.elvezo.inc.persela_cache.dat" : filename);
        } else if (action.equals("com.elvezo.inc.persela.AudioCache.action.LOAD_CACHE")) {
            final String filename = intent.getStringExtra("com.elvezo.inc.persela.extra.FILENAME");
            loadCache((filename == null || filename.length() == 0) ? "com.elvezo.inc.persela_cache.dat" : filename);
        } else if (action.equals("com.elvezo.inc.persela.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.elvezo.inc.persela.AudioCache.action.DOWNLOAD")) {
            // Only the start of the download happens here; its result reaches clients through the
            // downloader receiver's broadcasts.
            download(
                    intent.getStringExtra("com.elvezo.inc.persela.extra.FROM_URI"),
                    intent.getBooleanExtra("com.elvezo.inc.persela.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.elvezo.inc.persela.extra.AUTOPLAY", false)
            );
        } else if (action.equals("com.elvezo.inc.persela.AudioCache.action.DELETE")) {
            deleteFile(intent.getStringExtra("com.elvezo.inc.persela.extra.FROM_URI"));

        } else {
            // Action not recognized
        }

        //If this service's process is killed while it is started don't recreate it
        return START_NOT_STICKY;
    }

    /**
     * Turns downloader broadcasts into status changes on the map and into this service's own
     * broadcasts; uris that are not in the map are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This branch is a separate if rather than part of the chain below, which does not
            // change behavior because an action matches only one name.
            if ("com.elvezo.inc.persela.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.elvezo.inc.persela.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                // Reached only while registered, and onDestroy unregisters before the map is set
                // to null.
                if (cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.elvezo.inc.persela.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                    Intent i = new Intent();
                    i.setAction("com.elvezo.inc.persela.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.elvezo.inc.persela.extra.FROM_URI", fromUri);
                    i.putExtra("com.elvezo.inc.persela.extra.TO_PATH", toPath);
                    sendBroadcast(i);
                }

            }

            if ("com.elvezo.inc.persela.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra("com.elvezo.inc.persela.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.elvezo.inc.persela.extra.TO_PATH");

                    // The entry is made available before the status changes, so a status listener
                    // reacting to DOWNLOADED sees the file as available.
                    cache.setAvailable(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.elvezo.inc.persela.extra.AUTOPLAY", false);

                    Intent i = new Intent();
                    i.setAction("com.elvezo.inc.persela.AudioCache.broadcast.DOWNLOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.elvezo.inc.persela.extra.FROM_URI", fromUri);
                    i.putExtra("com.elvezo.inc.persela.extra.TO_PATH", toPath);
                    i.putExtra("com.elvezo.inc.persela.extra.AUTOPLAY", autoplay);
                    sendBroadcast(i);
                }

            } else if ("com.elvezo.inc.persela.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.elvezo.inc.persela.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (cache.contains(fromUri)) {
                    // Cancelled downloads only change status; no AudioCache broadcast is sent from
                    // here.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                }
            } else if ("com.elvezo.inc.persela.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.elvezo.inc.persela.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (cache.contains(fromUri)) {

                    cache.setStatus(fromUri, CacheItem.Status.ERROR);

                    String message = intent.getStringExtra("com.elvezo.inc.persela.extra.ERROR_MESSAGE");
                    // A message from the downloader is passed on with the uri; without one the
                    // generic error with an empty FILE is sent.
                    if (message != null && message.length() > 0) {
                        Intent i = new Intent();
                        i.setAction("com.elvezo.inc.persela.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.elvezo.inc.persela.extra.ERROR_MESSAGE", message);
                        i.putExtra("com.elvezo.inc.persela.extra.FILE", fromUri);
                        sendBroadcast(i);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Handles loader broadcasts only for the file in loadingFileName, so broadcasts for an earlier
     * or unrelated load can't replace the map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elvezo.inc.persela.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.elvezo.inc.persela.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {

                    // Recorded before the map swap, so the next selectCache compares against the
                    // file now in memory.
                    loadedFileName = filename;

                    // The map carried in the broadcast replaces the current one outright; nothing
                    // from the previous map is merged in.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.elvezo.inc.persela.extra.AUDIO_CACHE");

                    if (filename.equals(pendingFileName)) {
                        pendingFileName = "";
                    }

                    //Forward all onChange status to this listener
                    cache.setListener(new CacheListener() {
                        @Override
                        public void onStatusChanged(final String uri, final CacheItem.Status status) {
                            // The new map needs the same forwarding listener that onCreate gave
                            // the first one, or status changes would stop reaching the broadcasts
                            // and the outside listener.
                            AudioCacheService.this.broadcastStatus(uri, status);

                            if (listener != null) {
                                listener.onStatusChanged(uri, status);
                            }
                        }
                    });

                    Intent i = new Intent();
                    i.setAction("com.elvezo.inc.persela.AudioCache.broadcast.LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.elvezo.inc.persela.extra.FILENAME", filename);
                    sendBroadcast(i);

                    // Clearing the loading name lets a later load of the same file start again.
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.elvezo.inc.persela.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.elvezo.inc.persela.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {

                    // A cancelled load leaves the previous map and loadedFileName in place.
                    AudioCacheService.this.broadcastCancelled(filename);

                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.elvezo.inc.persela.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.elvezo.inc.persela.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {

                    // A failed load also keeps the previous map; only the generic error is
                    // broadcast.
                    AudioCacheService.this.broadcastError();

                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * On every saver outcome for savingFileName it clears the save state and then loads any
     * pending file, which completes the switch started by selectCache, even when the save failed
     * or was cancelled.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elvezo.inc.persela.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.elvezo.inc.persela.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    Intent i = new Intent();
                    i.setAction("com.elvezo.inc.persela.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.elvezo.inc.persela.extra.FILENAME", filename);
                    sendBroadcast(i);

                    saving = false;
                    savingFileName = "";

                    // loadCache clears the pending name only when it matches the name it starts,
                    // so it is cleared here in every case.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.elvezo.inc.persela.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elvezo.inc.persela.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);

                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.elvezo.inc.persela.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elvezo.inc.persela.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    AudioCacheService.this.broadcastError();

                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    {
        // The no-argument Handler binds to the looper of the thread that constructs the service.
        handler = new Handler();
    }

}
