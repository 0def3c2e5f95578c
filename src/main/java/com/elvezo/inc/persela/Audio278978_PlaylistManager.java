/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD reads a
 * playlist file through a PlaylistLoader. EXPAND builds a new playlist from four string-array
 * resources through a PlaylistExpander. SAVE writes the current playlist out. Each step records a
 * PlaylistStatus both in a field and in a private SharedPreferences file, so the static helpers
 * can read it from any ContextWrapper, and reports its outcome as a broadcast with
 * CATEGORY_DEFAULT. CANCEL acts in onStartCommand on the main thread, so it can reach a loader or
 * expander that the worker is still running.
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

public class Audio278978_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives the service instance; it is replaced only by a successful LOAD or
	 * EXPAND, or through setCurrentPlaylist.
	 */
	private static Playlist _currentPlaylist;
	/**
	 * The volatile fields are written on the worker thread and read from onStartCommand and
	 * onDestroy on the main thread.
	 */
	private volatile PlaylistStatus _status;
	private volatile Playlist.PlaylistExpander _expander;
	private volatile Playlist.PlaylistLoader _loader;
	/**
	 * Set only by CANCEL and never reset, so every later LOAD or EXPAND on this instance ends as
	 * cancelled.
	 */
	private volatile boolean _cancel;
	

	public Audio278978_PlaylistManager() {
		super(Audio278978_PlaylistManager.class.getSimpleName());
		_status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getCurrentPlaylist() {
		return _currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Returns the status last stored by setStatus, or UNKNOWN when none is stored; Enum.valueOf
	 * throws IllegalArgumentException if the stored string matches no constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences;

		preferences = contextWrapper.getSharedPreferences(
				"com.elvezo.inc.persela.Audio278978.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				// get enum from string:
				status = PlaylistStatus.valueOf(preferences.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here, and isSaving below counts it as saving too.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A pending or running loader is marked CANCELLED unless the status is SAVING, so a save in
	 * progress is not marked; a pending or running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (_status != PlaylistStatus.SAVING) {
			if (_loader != null) {
				if (_loader.isPending() || _loader.isRunning()) {
					_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (_expander != null) {
			if (_expander.isPending() || _expander.isRunning()) {
				_expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Returns the playlist only when it loads and is fresh enough, with status FRESH; otherwise it
	 * returns null after setting STALE, NOT_FOUND or ERROR_LOADING, or leaves the status alone on
	 * a plain cancel.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		long lastModified, now;
		_loader = new Playlist.PlaylistLoader();
		if (_loader != null) {

			try {
				// 1. Load playlist:
				now = System.currentTimeMillis();
				// now was read before this call, so the time spent loading does not add to the
				// playlist's age.
				_loader.load(this, filename);

				// Check status:
				if (_loader.isCancelled() || _loader.hasFailed()) {
					// Nothing loaded
					if (_loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// A maxAgeMillis of zero or less turns the age check off, and a modification
					// time in the future also counts as stale. Example: with a one-day maximum of
					// 86,400,000 ms, a file changed 30 hours ago has an age of 108,000,000 ms, so
					// the result is STALE and null.
					lastModified = _loader.lastModified;
					// Check age:
					if ( (maxAgeMillis > 0) && (now - lastModified < 0 
							|| now - lastModified > maxAgeMillis)) {
						// Stale playlist:
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = _loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}

			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}
		return playlist;
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		String action;

		if (intent != null) {

			action = intent.getAction();
			if ("com.elvezo.inc.persela.Audio278978.PlaylistManager.action.LOAD".equals(action)) {
				
				Intent notLoadedIntent, loadedIntent;
				// LOADING is stored before the filename is checked, so isLoading is already true
				// while the work starts.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.elvezo.inc.persela.PlaylistManager.extra.FILENAME");
				// default maximum age: one day
				final long maxAgeMillis = intent.getLongExtra(
						"com.elvezo.inc.persela.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				// A null or empty filename ends as ERROR_LOADING; for null, the ERROR broadcast
				// has no filename extra.
				if (filename != null && !"".equals(filename)) {

					// 1. Load playlist:
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked after loading because onStartCommand can flag it
					// while loadPlaylist runs. An expander left over from an earlier EXPAND on
					// this instance is checked as well.
					if (_cancel || (_loader != null && _loader.isCancelled()) || 
							(_expander != null && _expander.isCancelled())) {
						// Load was cancelled:
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Load was not cancelled:
						if (playlist != null) {
							if (playlist != null) {
								// Broadcast explicity "PLAYLIST_LOADED":
								loadedIntent = new Intent();
								loadedIntent
										.setAction("com.elvezo.inc.persela.Audio278978.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast is sent, so
								// receivers calling getCurrentPlaylist get the new one.
								_currentPlaylist = playlist;
								loadedIntent.putExtra("com.elvezo.inc.persela.PlaylistManager.extra.FILENAME",
										filename);
								sendBroadcast(loadedIntent);
							}
						} else {
							// Broadcast explicity
							// "PLAYLIST_NOT_LOADED":
							notLoadedIntent = new Intent();
							// The STATUS extra carries whatever loadPlaylist set, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							notLoadedIntent
									.setAction("com.elvezo.inc.persela.Audio278978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra("com.elvezo.inc.persela.PlaylistManager.extra.STATUS",
									_status.name());
							notLoadedIntent.putExtra(
									"com.elvezo.inc.persela.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(notLoadedIntent);
						}
					}
				} else {
					// Filename was empty or null
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if ("com.elvezo.inc.persela.Audio278978.PlaylistManager.action.EXPAND".equals(action)) {
				
				// Expand the current playlist using the resource arrays given in the intent:
				String playlistId = null;
				Intent expandSuccess;
				boolean saveAfterExpanding = false;
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = _currentPlaylist;
				Playlist expandedPlaylist = null;

				// With no current playlist the expand ends as ERROR_EXPANDING, and the broadcast
				// has neither filename nor playlist id.
				if (playlist != null) {
					playlistId = playlist.id;

					// Each resource id defaults to 0 when the extra is absent.
					final int filesResId = intent
							.getIntExtra("com.elvezo.inc.persela.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent
							.getIntExtra("com.elvezo.inc.persela.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.elvezo.inc.persela.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.elvezo.inc.persela.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent
							.getStringExtra("com.elvezo.inc.persela.PlaylistManager.extra.FILENAME");
					// A null filename also passes this test; if the flag is then true,
					// savePlaylist gets null and ends as ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								"com.elvezo.inc.persela.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
					}

					if (_cancel) {
						// Playlist expansion was cancelled:
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {

						// 1. Expand playlist
						Resources resources;
						resources = getResources();
						if (resources != null) {

							_expander = new Playlist.PlaylistExpander(
									playlist.id,
									playlist.source);
							if (_expander != null) {
								_expander.title = playlist.title;
								_expander.author = playlist.author;
								_expander.description = playlist.description;
								_expander.image = playlist.image;
								// getResult gives the new playlist or null, and null leads to
								// ERROR_EXPANDING below.
								expandedPlaylist = _expander
										.expand(
												resources.getStringArray(filesResId),
												resources.getStringArray(titlesResId),
												resources.getStringArray(descriptionsResId),
												resources.getStringArray(trackTypesResId))
										.getResult();
							}
						}
					}

					// The expander can be cancelled from onStartCommand or onDestroy while expand
					// runs.
					if (_expander != null && _expander.isCancelled()) {
						// Playlist expansion was cancelled:
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							// EXPANDED is stored and the static playlist replaced before
							// broadcasting; a following save then moves the status on to SAVED or
							// ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								// Broadcast explicity "PLAYLIST_EXPANDED":
								expandSuccess = new Intent();
								expandSuccess
										.setAction("com.elvezo.inc.persela.Audio278978.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandSuccess
										.addCategory(Intent.CATEGORY_DEFAULT);
								_currentPlaylist = expandedPlaylist;
								expandSuccess.putExtra(
										"com.elvezo.inc.persela.PlaylistManager.extra.PLAYLIST_ID",
										expandedPlaylist.id);
								sendBroadcast(expandSuccess);
							}

							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist,
										filename);
							}
						} else {
							// Playlist not expanded
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// Playlist to expand is null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if ("com.elvezo.inc.persela.Audio278978.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.elvezo.inc.persela.PlaylistManager.extra.FILENAME");
				savePlaylist(_currentPlaylist, filename);
			}

			else if ("com.elvezo.inc.persela.Audio278978.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is taken care of in onStartCommand()
			}

		}
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		_currentPlaylist = playlist;
	}

	/**
	 * The save goes through a new PlaylistLoader wrapping the playlist that replaces _loader.
	 * CANCEL can still mark it, though onDestroy does not mark it while the status is SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		Intent saveSuccess;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			_loader = new Playlist.PlaylistLoader(playlist);
			if (_loader != null) {
				try {

					_loader.save(this, filename);
					// SAVED is stored before the PLAYLIST_SAVED broadcast, so receivers calling
					// getStatus already read it.
					setStatus(PlaylistStatus.SAVED);

					// Broadcast explicitly saved playlist:
					saveSuccess = new Intent();
					saveSuccess.setAction("com.elvezo.inc.persela.Audio278978.PlaylistManager.broadcast.PLAYLIST_SAVED");
					saveSuccess.addCategory(Intent.CATEGORY_DEFAULT);
					saveSuccess.putExtra("com.elvezo.inc.persela.PlaylistManager.extra.FILENAME",
							filename);
					sendBroadcast(saveSuccess);

				} catch (IOException e) {
					e.printStackTrace();
					// saving failed:
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			// playlist or filename are null or empty:
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued for the worker. That
	 * lets CANCEL flag the instance, mark the current loader and expander, and stop the service
	 * while an earlier intent is still being handled.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			if ("com.elvezo.inc.persela.Audio278978.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				_cancel = true;
				if (_loader != null) {
					_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (_expander != null) {
					_expander.cancel();				
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit writes synchronously, so getStatus from another component reads the new value once
	 * this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		SharedPreferences preferences;
		SharedPreferences.Editor prefsEditor;
		_status = status;
		preferences = getSharedPreferences("com.elvezo.inc.persela.Audio278978.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Every ERROR broadcast carries the current status name; filename and playlist id are added
	 * only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// Broadcast explicit error to registered listeners:
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.elvezo.inc.persela.Audio278978.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.elvezo.inc.persela.PlaylistManager.extra.STATUS", _status.name());
		if (filename != null) {
			errorIntent.putExtra("com.elvezo.inc.persela.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.elvezo.inc.persela.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}
	
}
