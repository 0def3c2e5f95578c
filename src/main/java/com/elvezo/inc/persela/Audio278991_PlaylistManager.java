/*
 * Loads, expands and saves playlists one intent at a time on an IntentService worker thread.
 * onHandleIntent routes each action through loadPlaylist or savePlaylist, records every step with
 * setStatus, and ends each path with a broadcast that receivers pair with getCurrentPlaylist.
 * Status and broadcast actions are keyed to Audio278991, while the extra keys are shared with the
 * Audio278982 manager. onStartCommand sees every intent first on the main thread, which is how
 * CANCEL reaches a loader or expander in the middle of its work.
 */
package com.elvezo.inc.persela;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio278991_PlaylistManager extends IntentService
{
    /**
     * Held statically, so the playlist outlives the service instance; it is separate from the
     * Audio278982 manager's copy, and only a successful LOAD or EXPAND, or setCurrentPlaylist,
     * changes it.
     */
    private static Playlist currentPlaylist;

    /**
     * The worker thread writes these while onStartCommand and onDestroy read them on the main
     * thread, hence volatile; a save also replaces loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Last status set on this instance; the STATUS extra of the error and not-loaded broadcasts
     * comes from here, not from preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by CANCEL and never reset, so the worker still sees it on every later
     * LOAD of this instance.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist()
        {
            return currentPlaylist;
        }

    static void setCurrentPlaylist(Playlist playlist)
        {
            currentPlaylist = playlist;
        }

    /**
     * Gives UNKNOWN when no status has been stored. A stored name that is
     * not an enum constant makes valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
        {
            PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
            // This preferences file name differs from the Audio278982 manager's, so neither
            // service reads the other's status.
            SharedPreferences preferences = context.getSharedPreferences("com.elvezo.inc.persela.Audio278991.PlaylistManager", Context.MODE_PRIVATE);
            if(preferences != null && preferences.contains("STATUS"))
            {
                playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", playlistStatus.name()));
            }
            return playlistStatus;
        }

    /**
     * Both this and isSaving also report busy for EXPANDING.
     */
    static boolean isLoading(ContextWrapper context)
        {
            boolean result = false;
            PlaylistStatus status = getStatus(context);
            if(status == PlaylistStatus.LOADING)
            {
                result = true;
            }
            else if(status == PlaylistStatus.EXPANDING)
            {
                result = true;
            }
            return result;
        }

    static boolean isSaving(ContextWrapper context)
        {
            boolean result = false;
            PlaylistStatus status = getStatus(context);
            if(status == PlaylistStatus.SAVING)
            {
                result = true;
            } else
            if(status == PlaylistStatus.EXPANDING)
            {
                result = true;
            }
            return result;
        }

    static boolean isExpanding(ContextWrapper context)
        {
            boolean result = false;
            PlaylistStatus status = getStatus(context);
            if(status == PlaylistStatus.EXPANDING)
            {
                result = true;
            }
            return result;
        }

    @Override
    public void onCreate()
        {
            super.onCreate();
        }

    @Override
    public void onDestroy()
        {
            // A loader is left alone while the status is SAVING, so a write in progress is not
            // cancelled; a running or pending expander is cancelled in every case.
            if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null && (expander.isRunning() || expander.isPending()))
            {
                expander.cancel();
            }
            super.onDestroy();
        }

    /**
     * Returns the playlist only when it is fresh. A stale, missing, failed or cancelled load
     * returns null, and every case except the cancelled one records why in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
        {
            Playlist playlist = null;
            loader = new Playlist.PlaylistLoader();
            if(loader != null)
            {
                // FileNotFoundException has to be caught before its superclass IOException;
                // otherwise that catch is unreachable and the code does not compile.
                try
                {
                    // Taken before load, so loading time is not added to the age.
                    long now = System.currentTimeMillis();
                    loader.load(this, filename);
                    if(!loader.isCancelled() && !loader.hasFailed())
                    {
                        // Example with maxAgeMillis = 3,600,000: lastModified 20 minutes earlier
                        // gives 1,200,000, so FRESH; 90 minutes earlier gives 5,400,000, so STALE
                        // and null. A negative age, from a lastModified later than now, is also
                        // stale unless the limit is 0 or less.
                        long age = now - loader.lastModified;
                        if(maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis)
                        {
                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        } else
                        {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else
                    if(loader.hasFailed())
                    {
                        // Reached only for a failed load; a load that was cancelled without
                        // failing leaves LOADING for onHandleIntent to turn into
                        // CANCELLED_LOADING.
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                catch(FileNotFoundException e)
                {
                    setStatus(PlaylistStatus.NOT_FOUND);
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            return playlist;
        }

    private void savePlaylist(Playlist playlist, String filename)
        {
            // A null playlist, as with SAVE before any LOAD, or a null or empty filename fails
            // before any loader is made.
            if(playlist == null || filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_SAVING);
                // broadcastError reads the status field, so ERROR_SAVING must be set first.
                broadcastError(filename, null);
            } else
            {
                setStatus(PlaylistStatus.SAVING);
                // Replacing loader means a CANCEL during the write targets the saving loader,
                // which onDestroy skips because the status is SAVING.
                loader = new Playlist.PlaylistLoader(playlist);
                if(loader != null)
                {
                    try
                    {
                        loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        Intent savedIntent = new Intent();
                        savedIntent.setAction("com.elvezo.inc.persela.Audio278991.PlaylistManager.broadcast.PLAYLIST_SAVED");
                        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        savedIntent.putExtra("com.elvezo.inc.persela.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(savedIntent);
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                        setStatus(PlaylistStatus.ERROR_SAVING);
                        broadcastError(filename, null);
                    }
                }
            }
        }

    private void setStatus(PlaylistStatus status)
        {
            this.status = status;
            SharedPreferences preferences = getSharedPreferences("com.elvezo.inc.persela.Audio278991.PlaylistManager", Context.MODE_PRIVATE);
            if(preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null)
                {
                    editor.putString("STATUS", status.name());
                    // commit stores the value before returning, so the broadcasts that follow
                    // never run ahead of what getStatus returns.
                    editor.commit();
                }
            }
        }

    /**
     * Each of FILENAME and PLAYLIST_ID is left out when its argument is null, as in the EXPAND
     * errors that pass no filename.
     */
    private void broadcastError(String filename, String playlistId)
        {
            Intent intent = new Intent();
            intent.setAction("com.elvezo.inc.persela.Audio278991.PlaylistManager.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.elvezo.inc.persela.PlaylistManager.extra.STATUS", status.name());
            if(filename != null)
            {
                intent.putExtra("com.elvezo.inc.persela.PlaylistManager.extra.FILENAME", filename);
            }
            if(playlistId != null)
            {
                intent.putExtra("com.elvezo.inc.persela.PlaylistManager.extra.PLAYLIST_ID", playlistId);
            }
            sendBroadcast(intent);
        }

    /**
     * IntentService calls this on its worker thread for each queued intent in turn, so LOAD,
     * EXPAND and SAVE never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent)
        {
            if(intent != null)
            {
                String action = intent.getAction();
                if("com.elvezo.inc.persela.Audio278991.PlaylistManager.action.LOAD".equals(action))
                {
                    setStatus(PlaylistStatus.LOADING);
                    String filename = intent.getStringExtra("com.elvezo.inc.persela.PlaylistManager.extra.FILENAME");
                    // Defaults to one day; 0 or less takes the file whatever its age.
                    long maxAgeMillis = intent.getLongExtra("com.elvezo.inc.persela.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                    if(filename == null || "".equals(filename))
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                    } else
                    {
                        Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                        // A set flag, a cancelled loader or an expander left cancelled by an
                        // earlier EXPAND all turn this LOAD into CANCELLED_LOADING, and any
                        // playlist that was read is discarded.
                        if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                        {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        } else
                        if(loadedPlaylist != null)
                        {
                            if(loadedPlaylist != null)
                            {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.elvezo.inc.persela.Audio278991.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Cached before the broadcast so receivers can fetch it; the
                                // broadcast itself carries only the filename.
                                currentPlaylist = loadedPlaylist;
                                loadedIntent.putExtra("com.elvezo.inc.persela.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(loadedIntent);
                            }
                        } else
                        {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.elvezo.inc.persela.Audio278991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra("com.elvezo.inc.persela.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.elvezo.inc.persela.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(notLoadedIntent);
                        }
                    }
                } else
                if("com.elvezo.inc.persela.Audio278991.PlaylistManager.action.EXPAND".equals(action))
                {
                    // Set first, so isLoading, isSaving and isExpanding all report true until this
                    // branch records its outcome.
                    setStatus(PlaylistStatus.EXPANDING);
                    Playlist playlist = currentPlaylist;
                    if(playlist != null)
                    {
                        Playlist expandedPlaylist = null;
                        String playlistId = playlist.id;
                        // Each ID is 0 when its extra is absent; 0 names no resource, so
                        // getStringArray below throws Resources.NotFoundException.
                        int filesResId = intent.getIntExtra("com.elvezo.inc.persela.PlaylistManager.extra.FILES_RES_ID", 0);
                        int titlesResId = intent.getIntExtra("com.elvezo.inc.persela.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int descriptionsResId = intent.getIntExtra("com.elvezo.inc.persela.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int trackTypesResId = intent.getIntExtra("com.elvezo.inc.persela.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        String filename = intent.getStringExtra("com.elvezo.inc.persela.PlaylistManager.extra.FILENAME");
                        // A null filename is not equal to the empty string, so the flag alone
                        // decides, and savePlaylist then ends such a request in ERROR_SAVING.
                        boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.elvezo.inc.persela.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                        // A CANCEL seen before any work returns early, before the resources are
                        // read.
                        if(cancelled)
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                            return;
                        } else
                        if(playlist != null)
                        {
                            Resources resources = getResources();
                            if(resources != null)
                            {
                                // Stored in the field before expanding, so onStartCommand or
                                // onDestroy can cancel it mid-run.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.source);
                                if(expander != null)
                                {
                                    String files[] = resources.getStringArray(filesResId);
                                    String titles[] = resources.getStringArray(titlesResId);
                                    String descriptions[] = resources.getStringArray(descriptionsResId);
                                    String trackTypes[] = resources.getStringArray(trackTypesResId);
                                    expander.author = playlist.author;
                                    expander.title = playlist.title;
                                    expander.description = playlist.description;
                                    expander.image = playlist.image;
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getResult();
                                }
                            }
                        }
                        // Cancellation wins over a result, so a cancelled expand never replaces
                        // currentPlaylist.
                        if(expander != null && expander.isCancelled())
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        } else
                        if(expandedPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            if(expandedPlaylist != null)
                            {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction("com.elvezo.inc.persela.Audio278991.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The broadcast carries only the new id; receivers read the
                                // playlist itself through getCurrentPlaylist.
                                currentPlaylist = expandedPlaylist;
                                expandedIntent.putExtra("com.elvezo.inc.persela.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                sendBroadcast(expandedIntent);
                            }
                            if(saveAfterExpanding)
                            {
                                // The status moves from EXPANDED to SAVING and then to SAVED or
                                // ERROR_SAVING, with a broadcast of its own.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else
                    {
                        // Without a cached playlist there is nothing to expand, so the error
                        // carries neither a filename nor an id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else
                if("com.elvezo.inc.persela.Audio278991.PlaylistManager.action.SAVE".equals(action))
                {
                    // savePlaylist sets SAVING again and decides the outcome, including
                    // ERROR_SAVING for a null current playlist.
                    setStatus(PlaylistStatus.SAVING);
                    String filename = intent.getStringExtra("com.elvezo.inc.persela.PlaylistManager.extra.FILENAME");
                    savePlaylist(currentPlaylist, filename);
                } else
                {
                    // CANCEL is handled in onStartCommand.
                }
            }
        }

    /**
     * Runs on the main thread for each start request before the superclass queues it, which lets
     * CANCEL act while the worker is busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
        {
            String action;
            if(intent != null)
            {
                action = intent.getAction();
                if("com.elvezo.inc.persela.Audio278991.PlaylistManager.action.CANCEL".equals(action))
                {
                    // The flag covers requests whose loader or expander does not exist yet; the
                    // worker checks it after loading and before expanding.
                    cancelled = true;
                    if(loader != null)
                    {
                        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }
                    if(expander != null)
                    {
                        expander.cancel();
                    }
                    // Stopping the service leads to onDestroy, which cancels again anything still
                    // running or pending.
                    stopSelf();
                }
            }
            // CANCEL is still queued here and reaches the empty branch of onHandleIntent.
            return super.onStartCommand(intent, flags, startId);
        }

    public Audio278991_PlaylistManager()
        {
            super("Audio278991_PlaylistManager");
        }
}
