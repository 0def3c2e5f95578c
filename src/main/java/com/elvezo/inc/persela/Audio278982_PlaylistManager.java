/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file and keeps it
 * only if it is recent enough. EXPAND builds a fuller playlist from the static current one and
 * four string-array resources, and SAVE writes the current playlist to a file. Every step records
 * a PlaylistStatus both in a field and in private SharedPreferences, and the static getStatus,
 * isLoading, isSaving and isExpanding read it back from any ContextWrapper. Outcomes go out as
 * default-category broadcasts. A CANCEL intent is handled on the main thread in onStartCommand,
 * which marks the loader or expander so the worker reports a cancellation instead of a result.
 */
package com.elvezo.inc.persela;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio278982_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service run; a successful LOAD or EXPAND replaces it, and EXPAND
	 * and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Only ever set to true, so after one CANCEL every later LOAD with a filename on this instance
	 * reports CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status rather than a field, so it reflects the last step of any
	 * instance; with nothing stored it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences( "com.elvezo.inc.persela.Audio278982.PlaylistManager", MODE_PRIVATE );
		if ( prefs != null )
		{
			if ( prefs.contains( "STATUS" ))
			{
				status = PlaylistStatus.valueOf( prefs.getString( "STATUS", status.name() ) );
			}
		}
		return status;
	}

	static boolean isLoading( ContextWrapper context )
	{
		boolean busy = false;
		PlaylistStatus status = getStatus( context );
		if ( status == PlaylistStatus.LOADING )
		{
			busy = true;
		}
		else if (( status == PlaylistStatus.EXPANDING ))
		{
			busy = true;
		}
		return busy;
	}

	/**
	 * EXPANDING counts as saving here, as well as SAVING.
	 */
	static boolean isSaving( ContextWrapper context )
	{
		boolean busy = false;
		PlaylistStatus status = getStatus( context );
		if ( status == PlaylistStatus.SAVING )
		{
			busy = true;
		}
		else if (( status == PlaylistStatus.EXPANDING ))
		{
			busy = true;
		}
		return busy;
	}

	static boolean isExpanding( ContextWrapper context )
	{
		boolean busy = false;
		PlaylistStatus status = getStatus( context );
		if (( status == PlaylistStatus.EXPANDING ))
		{
			busy = true;
		}
		return busy;
	}

	/**
	 * Invoked by Android when the service is created.
	 *
	 * @see Service#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * @see Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// A save under way is spared: the loader is marked cancelled only when the status is not
		// SAVING, while a busy expander is cancelled whatever the status.
		if ( status != PlaylistStatus.SAVING && loader != null )
		{
			if ( loader.isRunning() || loader.isPending() )
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ( expander != null )
		{
			if ( expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	private Playlist loadPlaylist( String filename, long maxCacheAgeMillis )
	{
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if ( loader != null )
		{
			// FileNotFoundException is caught before IOException, its superclass; the other order
			// would make the second catch unreachable and fail to compile.
			try
			{
				long now = System.currentTimeMillis();
				loader.load( this, filename );
				if ( !loader.isCancelled() && !loader.hasFailed() )
				{
					// Example with the default limit of 86,400,000 ms (one day): lastModified two
					// hours before now gives age 7,200,000, which passes, so FRESH and a playlist.
					// Three days gives STALE and null, and so does a lastModified later than now,
					// because the age is then negative. A limit of 0 or less accepts any age.
					long age = now - loader.lastModified;
					if (( maxCacheAgeMillis <= 0
								|| ( age >= 0 && age <= maxCacheAgeMillis )))
					{
						loadedPlaylist = loader.getPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
					}
					else
					{
						setStatus( PlaylistStatus.STALE );
					}
				}
				else if ( loader.hasFailed() )
				{
					// A loader that was cancelled without failing sets no status here, leaving
					// LOADING; onHandleIntent then sees the cancellation and records
					// CANCELLED_LOADING.
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			}
			catch ( FileNotFoundException e )
			{
				// error loading playlists
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException e )
			{
				// error loading playlists
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return loadedPlaylist;
	}

	private void savePlaylist( Playlist playlist, String filename )
	{
		if (( playlist == null || filename == null || "".equals( filename )))
		{
			// error saving playlist
			setStatus( PlaylistStatus.ERROR_SAVING );
			// The status is set before broadcastError because that method copies the current
			// status into the STATUS extra.
			broadcastError( filename, null );
			return;
		}

		setStatus( PlaylistStatus.SAVING );

		loader = new Playlist.PlaylistLoader( playlist );
		if ( loader != null )
		{
			try
			{
				loader.save( this, filename );
				setStatus( PlaylistStatus.SAVED );

				Intent savedIntent = new Intent();
				savedIntent.setAction( "com.elvezo.inc.persela.Audio278982.PlaylistManager.broadcast.PLAYLIST_SAVED" );
				savedIntent.addCategory( Intent.CATEGORY_DEFAULT );
				savedIntent.putExtra( "com.elvezo.inc.persela.PlaylistManager.extra.FILENAME", filename );
				sendBroadcast( savedIntent );
			}
			catch ( IOException e )
			{
				// error saving playlist
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_SAVING );
				broadcastError( filename, null );
			}
		}
	}

	/**
	 * commit stores the value before returning, so a receiver of the broadcast that follows sees
	 * the new status through getStatus.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences( "com.elvezo.inc.persela.Audio278982.PlaylistManager", MODE_PRIVATE );
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "STATUS", status.name() );
				editor.commit();
			}
		}
	}

	private void broadcastError( String filename, String playlistId )
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction( "com.elvezo.inc.persela.Audio278982.PlaylistManager.broadcast.ERROR" );
		errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
		errorIntent.putExtra( "com.elvezo.inc.persela.PlaylistManager.extra.STATUS", status.name() );
		if ( filename != null )
		{
			errorIntent.putExtra( "com.elvezo.inc.persela.PlaylistManager.extra.FILENAME", filename );
		}
		if ( playlistId != null )
		{
			errorIntent.putExtra( "com.elvezo.inc.persela.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		}
		sendBroadcast( errorIntent );
	}

	/**
	 * Handle intent: load, expand or save a playlist
	 * 
	 * @see IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();

			if ( "com.elvezo.inc.persela.Audio278982.PlaylistManager.action.LOAD".equals( action ) )
			{
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( "com.elvezo.inc.persela.PlaylistManager.extra.FILENAME" );
				// Without the extra, the limit is DateUtils.DAY_IN_MILLIS; a value of 0 or less
				// accepts a file of any age.
				final long maxCacheAgeMillis = intent.getLongExtra( "com.elvezo.inc.persela.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS );
				if ( !( filename == null || "".equals( filename )))
				{
					// load a playlist
					Playlist loadedPlaylist = loadPlaylist( filename, maxCacheAgeMillis );

					// report a cancellation instead of a result if loading or expanding was cancelled
					if (( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else if ( loadedPlaylist != null )
					{
						if ( loadedPlaylist != null )
						{
							// Let other activities know that the current playlist has changed
							Intent loadedIntent = new Intent();
							loadedIntent.setAction( "com.elvezo.inc.persela.Audio278982.PlaylistManager.broadcast.PLAYLIST_LOADED" );
							loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// The static playlist is replaced before the broadcast, so a receiver
							// can fetch it with getCurrentPlaylist.
							currentPlaylist = loadedPlaylist;
							loadedIntent.putExtra( "com.elvezo.inc.persela.PlaylistManager.extra.FILENAME", filename );
							sendBroadcast( loadedIntent );
						}
					}
					else
					{
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction( "com.elvezo.inc.persela.Audio278982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
						notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// STATUS carries what loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing loaded.
						notLoadedIntent.putExtra( "com.elvezo.inc.persela.PlaylistManager.extra.STATUS", status.name() );
						notLoadedIntent.putExtra( "com.elvezo.inc.persela.PlaylistManager.extra.FILENAME", filename );
						sendBroadcast( notLoadedIntent );
					}
				}
				else
				{
					// bad filename
					// error loading playlist
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
			}
			else if ( "com.elvezo.inc.persela.Audio278982.PlaylistManager.action.EXPAND".equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );

				// get the cached playlist
				Playlist playlist = currentPlaylist;
				if ( playlist != null )
				{
					Playlist expandedPlaylist = null;
					String playlistId = playlist.id;

					// get the resource IDs
					int filesResId = intent.getIntExtra( "com.elvezo.inc.persela.PlaylistManager.extra.FILES_RES_ID", 0 );
					// A missing extra leaves its ID at 0, which names no resource, so the matching
					// getStringArray call below throws Resources.NotFoundException.
					int titlesResId = intent.getIntExtra( "com.elvezo.inc.persela.PlaylistManager.extra.TITLES_RES_ID", 0 );
					int descriptionsResId = intent.getIntExtra( "com.elvezo.inc.persela.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					int trackTypesResId = intent.getIntExtra( "com.elvezo.inc.persela.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );

					// should we save this playlist after expanding it?
					String filename = intent.getStringExtra( "com.elvezo.inc.persela.PlaylistManager.extra.FILENAME" );
					// A missing filename is null, which passes the empty-string test; if the flag
					// is true, savePlaylist then ends the request in ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals( filename ) && intent.getBooleanExtra( "com.elvezo.inc.persela.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

					if ( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlist.id );
						return;
					}
					else if ( playlist != null )
					{
						Resources res = getResources();
						if ( res != null )
						{
							// The expander is stored in the field before the arrays are read and
							// expanded, so a CANCEL arriving meanwhile can call cancel on it.
							expander = new Playlist.PlaylistExpander( playlist.id, playlist.source );
							if ( expander != null )
							{
								// get the arrays of audio track info
								String[] mainFiles = res.getStringArray( filesResId );
								String[] titles = res.getStringArray( titlesResId );
								String[] descriptions = res.getStringArray( descriptionsResId );
								String[] trackTypes = res.getStringArray( trackTypesResId );

								// copy the playlist's properties to the expander
								expander.author = playlist.author;
								expander.title = playlist.title;
								expander.description = playlist.description;
								expander.image = playlist.image;

								// expand the playlist
								expandedPlaylist = expander.expand( mainFiles, titles, descriptions, trackTypes ).getResult();
							}
						}
					}

					// Cancellation is checked before the result, so a cancelled expand reports
					// CANCELLED_EXPANDING and never replaces currentPlaylist.
					if ( expander != null && expander.isCancelled() )
					{
						// cancelled expanding
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
					}
					else if ( expandedPlaylist != null )
					{
						setStatus( PlaylistStatus.EXPANDED );
						if ( expandedPlaylist != null )
						{
							// Let other activities know that the current playlist has changed
							Intent expandedIntent = new Intent();
							expandedIntent.setAction( "com.elvezo.inc.persela.Audio278982.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
							expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra( "com.elvezo.inc.persela.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id );
							sendBroadcast( expandedIntent );
						}
						if ( saveAfterExpanding )
						{
							// Saving moves the status from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING, and sends its own broadcast.
							savePlaylist( expandedPlaylist, filename );
						}
					}
					else
					{
						// error expanding playlist
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}
				}
				else
				{
					// no playlist to expand
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if ( "com.elvezo.inc.persela.Audio278982.PlaylistManager.action.SAVE".equals( action ) )
			{
				setStatus( PlaylistStatus.SAVING );
				// try and save the current playlist
				savePlaylist( currentPlaylist, intent.getStringExtra( "com.elvezo.inc.persela.PlaylistManager.extra.FILENAME" ));
			}
			else if ( "com.elvezo.inc.persela.Audio278982.PlaylistManager.action.CANCEL".equals( action ) )
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// Runs on the main thread before IntentService queues the intent, so a CANCEL takes effect
		// while an earlier intent is still being handled on the worker.
		if ( intent != null )
		{
			String action = intent.getAction();
			if ( "com.elvezo.inc.persela.Audio278982.PlaylistManager.action.CANCEL".equals( action ) )
			{
				// ask the loader and the expander to stop
				cancelled = true;
				if ( loader != null )
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( expander != null )
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand( intent, flags, startId );
	}

	public Audio278982_PlaylistManager()
	{
		super( "Audio278982_PlaylistManager" );
	}
}
