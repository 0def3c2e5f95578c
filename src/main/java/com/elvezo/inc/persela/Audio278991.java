/*
 * Runs a playlist screen that drives a bound AudioService and updates its controls, list and
 * dialogs from that service. onCreate builds the playlist straight from resource arrays, or asks
 * the Audio278991_PlaylistManager service to load or expand it; PlaylistManagerReceiver then
 * adopts the result, reapplies the stored shuffle and repeat modes and hands it to the player
 * service. onStart binds the player and registers three receivers, and onStop saves, unbinds and
 * unregisters them, so broadcasts reach the screen only between those calls. Player state comes
 * back as broadcasts to AudioServiceReceiver, which acts only while the service holds this
 * screen's playlist. Per-track context actions cover playback, cache downloads, sharing, a track
 * info dialog, and setting a track as ringtone, notification or alarm sound. The sound actions
 * pass through write-settings and storage permission steps, and pendingAction and
 * pendingTrackIndex carry the request across them.
 */
package com.elvezo.inc.persela;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and also the track click and
 * track menu listener of PlaylistAdapter, which is why setupAdapter passes this three times to the
 * adapter constructor.
 */
public class Audio278991 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	private static boolean initialized = true;

	/**
	 * Shared by every instance of the activity; isParentReachable asks it whether the "material"
	 * parent can be reached.
	 */
	private static AndromoActivity.ParentResolver parentChecker = new AndromoActivity.ParentResolver();

    /**
     * The value -1 means the app name resource has not been looked up yet; onCreate resolves it
     * once, and the share actions use it for their fallback text.
     */
    int appNameResId = -1;
    /**
     * Set only when onToolbarSwatchReady gets a colour other than -1, and then used as the
     * background of the music controls area.
     */
    private int toolbarColor;

    /**
     * These views are cached after their first lookup; onStop drops seekBar and trackTitleView, so
     * the next refresh finds them again in the current layout.
     */
    private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Holds the last text given to setTrackTitle, even when the title view is missing; it is saved
	 * in the instance state and compared with the no_track string to decide whether a stop clears
	 * the title.
	 */
	private String statusText;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Sound request code: 1 ringtone, 2 notification, 3 alarm, -1 none; the same number is the
	 * permission request code, so onRequestPermissionsResult can tell which sound type was asked
	 * for; pendingTrackIndex is the list row it applies to.
	 */
	private int pendingAction = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Replaced in applyToolbarColors; activeColor tints buttons and modes that are on,
     * inactiveColor the shuffle and repeat icons when they are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

	private Playlist playlist;
	private AudioCacheStore cacheStore;
	/**
	 * serviceBound is set once the player connection arrives, serviceBinding as soon as
	 * bindService is called; together they stop onStart from binding twice, and onStop clears
	 * both.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags decide which entries onCreateTrackMenu adds and whether onContextItemSelected
	 * acts on them; shareMenuVisible decides whether the share action stays in the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Flipped on each blinker tick so the current time text alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Created with the activity, so runnables posted to it from the track info callbacks run on
	 * the activity's thread, where dialogs may be shown.
	 */
	private final Handler handler = new Handler();
	private CacheSyncTask cacheSyncTask;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private int lastRotation = -1;
	private View trackInfoView;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info the progress dialog 3 is fetching; set by context action 6, read when dialog
	 * 3 is prepared, cleared when the result arrives or the dialog is cancelled, and kept across
	 * recreation as "GettingTrackInfo".
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * A live-stream URL equal to this value skips the page fetch in isNewHtml and shows empty
	 * stream info; it is saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * When true, the next player connection or setupAdapter call starts track 0; onCreate resets
	 * it to false.
	 */
	private boolean pendingRefresh;
	private boolean playlistExpandable;
	/**
	 * Null until the options menu is created, or when the refresh action is removed;
	 * startRefreshAnimation can then only record progressPending.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the refresh item existed; onCreateOptionsMenu replays
	 * it.
	 */
	private boolean progressPending;
	private boolean needRefreshAction;

	/**
	 * Set in onRetainCustomNonConfigurationInstance while a configuration change is under way, and
	 * reset in onPause.
	 */
	private boolean configChanging;


	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName aName, final IBinder aService) {

			// The binder carries a reference to the service object; the cast relies on the player
			// service returning a ServiceBinder.
			ServiceBinder serviceBinder = (ServiceBinder)aService;
			audioService = (AudioService)serviceBinder.serviceReference.get();
			serviceBound = true;
			// Controls are refreshed first with the activity's own playlist; the reconciliation
			// below may then swap in the service's copy.
			refreshPlayerControls();

			// A service that is already paused on connect starts the time text blinking at once.
			if (audioService.getState() == AudioService.State.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// The playlist is reconciled with the service only when the activity has one; with
			// none, only the shuffle and repeat icons are updated.
			if (playlist != null) {
				if (null != audioService) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					// An empty service takes this activity's playlist without autoplay. The
					// startPosition and autoplay flag are reset each time a playlist is handed over.
					if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
						// attach locally cached playlist to player service:
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
					} else if (playlist.isSameAs(audioServicePlaylist)) {
						// switch to same playlist used by player service
						playlist = audioServicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
					// A refresh requested before the service was connected starts track 0 now, and
					// only once.
					if (pendingRefresh) {
						playTrackAt(0);
						pendingRefresh = false;
					}
				}
			}

			// Icons are set from the stored preferences, because the service connection may arrive
			// after the playlist was built with other modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName aName) {

			// Only the bound flag is cleared; audioService keeps its reference, and onDestroy is
			// what sets it to null.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName aName, final IBinder aService) {

			ServiceBinder serviceBinder = (ServiceBinder)aService;
			// On connect the cache service is pointed at this activity's own cache file, so
			// contains, getItem and setProgress calls act on this playlist's entries.
			cacheService = (AudioCacheService)serviceBinder.serviceReference.get();
			cacheBound = true;
			cacheService.selectCache("Audio278991_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName aName) {

			cacheBound = false;
			// cacheStore is cleared together with the flag when the cache service goes away.
			cacheStore = null;
		}
	};

	/**
	 * Each blinker tick toggles the current time text; the Preparing, Stopped and Playing handlers
	 * stop it and set the text back to VISIBLE, since a stop can land on the hidden phase.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {

			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {

			// Runs every 1000 ms only while the service reports isPlaying; the first run that
			// finds it not playing does not post itself again, which ends the loop until
			// refreshPlayerControls posts it anew.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// -1 means the service has no position yet; the time text then shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item and wraps it with the listening_to string. With a title,
	 * metadata goes in brackets: title "Song", artist "A", no album, year "1999" gives "Song (A,
	 * 1999)", followed by " " and the URI when the URI is shareable. Without a title the URI
	 * stands alone and no metadata is added; a null item formats an empty string.
	 */
	private String getNowPlayingText(AudioItem aItem) {

		String nowPlayingText = "";

		if (aItem != null) {
			String trackTitle = aItem.title;
			if (trackTitle == null || trackTitle.length() == 0) {
				trackTitle = aItem.uri;
				if (trackTitle != null && trackTitle.length() > 0) {
					nowPlayingText = aItem.uri;
				}
			}
			else {
				String artist = aItem.artist;
				String album = aItem.album;
				String year = aItem.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Commas come only between parts that are present, so album and year alone give
				// "Song (B, 1999)", and year alone gives "Song (1999)".
				nowPlayingText = trackTitle;
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText += " (";
					if (hasArtist) {
						nowPlayingText += artist;
						if (hasAlbum) {
							nowPlayingText += ", " + album;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlayingText += album;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				if (aItem.isShareableUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += aItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Runs a sound request once storage access is settled. The action and row are recorded first,
	 * because the permission paths finish later in a dialog callback or in
	 * onRequestPermissionsResult. When access is missing, the action number becomes the permission
	 * request code. When it is granted, the sound is set at once and the pending values are
	 * cleared.
	 */
	private void handleSoundRequest(int aAction, int aListIndex) {

		pendingAction = aAction;
		pendingTrackIndex = aListIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When the system advises explaining the request, the confirm dialog comes first; OK
			// asks for the permission, and Cancel or dismissal drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface aDialog, int aWhich) {

								switch (aWhich) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Audio278991.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingAction);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE: {
										pendingAction = -1;
										pendingTrackIndex = -1;
										break;
									}
									default: {
										pendingAction = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {

								pendingAction = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						aAction);
			}
		} else {
			// Action values outside 1 to 3 set nothing, and the pending values are still cleared
			// below.
			switch (aAction) {
				case 1: {
					setAsSound(aListIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				} case 2: {
					setAsSound(aListIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				} case 3: {
					setAsSound(aListIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingAction = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the playlist saved in "Audio278991_playlist.json",
	 * honouring aMaxAge in milliseconds. onCreate passes 0 when a track info dialog is being
	 * restored, or one day (86,400,000 ms); onRestart passes one day. The outcome comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long aMaxAge) {

		Intent loadIntent = new Intent("com.elvezo.inc.persela.Audio278991.PlaylistManager.action.LOAD", null, this, Audio278991_PlaylistManager.class);
		loadIntent.putExtra("com.elvezo.inc.persela.PlaylistManager.extra.FILENAME", "Audio278991_playlist.json");
		loadIntent.putExtra("com.elvezo.inc.persela.PlaylistManager.extra.MAX_AGE_MILLISECS", aMaxAge);
		startService(loadIntent);
	}

	/**
	 * Takes the result of a track info lookup. The task and pending item are cleared at once so a
	 * later cancel has nothing to stop, while the dialog work is posted to handler. There the
	 * progress dialog 3 is removed, the fields read by onPrepareDialog are filled, and the info
	 * dialog 2 is shown.
	 */
	void onTrackInfoLoaded(final AudioItem aAudioItem, final TrackInfo aTrackInfo) {

		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {

					removeDialog(3);

					// Stream details are shown only for a non-null result that is not the same
					// reference that TrackInfo.empty() returns; with an empty result only the
					// item's own title and description are shown.
					if (aTrackInfo != null && aTrackInfo != TrackInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (aTrackInfo.getSongTitle().length() > 0) {
							// With a stream song title the dialog title reads as the item title, a
							// blank line, then the song title, for example "Radio" + separator +
							// separator + "Live Song".
							trackTitle = aAudioItem.title + lineSeparator + lineSeparator + aTrackInfo.getSongTitle();
						} else {
							trackTitle = aAudioItem.title;
						}
						// The stream section has five lines: online or offline (online nonzero
						// means online), current and unique listeners, peak listeners, maximum
						// listeners and bitrate.
						trackShoutcast =
							(aTrackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
							getString(R.string.metadata_current_listeners, aTrackInfo.currentListeners, aTrackInfo.uniqueListeners) + lineSeparator +
							getString(R.string.metadata_peak_listeners, aTrackInfo.peakListeners) + lineSeparator +
							getString(R.string.metadata_max_listeners, aTrackInfo.maxListeners) + lineSeparator +
							getString(R.string.metadata_bitrate, aTrackInfo.bitrate);
					} else {
						trackTitle = aAudioItem.title;
						trackShoutcast = "";
					}
					// Artist, album and year are blanked because this path has no tag data, so
					// onPrepareDialog hides those three sections.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = aAudioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	// The steps of onTrackInfoLoaded that the track info helpers take one by one.
	void clearTrackInfoTask() {
		trackInfoTask = null;
	}

	/**
	 * A zero offset makes the description open at the top the next time dialog 2 is prepared.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	void clearPendingTrackInfoItem() {
		pendingTrackItem = null;
	}

	/**
	 * Recolours the shuffle button. SHUFFLE only switches the tint to activeColor and keeps the
	 * drawable already set, while SEQUENTIAL and any other value reload the shuffle drawable with
	 * inactiveColor. A layout without the button makes this a no-op.
	 */
	private void updateShuffleIcon(Playlist.PlayOrder aShuffleMode) {

		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (aShuffleMode) {
				case SEQUENTIAL: {
					Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffle.setImageDrawable(drawable);
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffle.setImageDrawable(drawable);
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies a play order to the activity playlist, shuffling it for SHUFFLE, and to the service
	 * playlist. The service list is shuffled separately only when there is no activity playlist or
	 * hasSameTracks reports a difference. The mode is stored as PLAYLIST_MODE in the shared
	 * "AudioActivity" preferences, which getShuffleMode reads, and the toast appears only for
	 * non-empty text, so menu callers pass null to stay silent.
	 */
	private void setShuffleMode(Playlist.PlayOrder aShuffleMode, String aToast) {

		if (playlist != null) {
			playlist.playOrder = aShuffleMode;
			if (aShuffleMode == Playlist.PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		if (audioServicePlaylist != null) {
			audioServicePlaylist.playOrder = aShuffleMode;

			if (aShuffleMode == Playlist.PlayOrder.SHUFFLE && (playlist != null ? !audioServicePlaylist.hasSameTracks(playlist) : true)) {
				audioServicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(aShuffleMode);

		SharedPreferences prefs = getSharedPreferences("com.elvezo.inc.persela.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", aShuffleMode.name());
				// commit writes synchronously, so a getShuffleMode call made right after sees the
				// new value.
				editor.commit();
			}
		}

		if (aToast != null && aToast.length() > 0) {
			showToast(aToast);
		}
	}

	/**
	 * OFF shows the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in
	 * activeColor, and ALL_TRACKS the plain icon in activeColor; any other value is drawn like
	 * OFF.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode aRepeatMode) {

		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (aRepeatMode) {
				case OFF: {
					Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeat.setImageDrawable(drawable);
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					repeat.setImageDrawable(drawable);
					repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeat.setImageDrawable(drawable);
					repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeat.setImageDrawable(drawable);
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * The repeat mode goes to the service, then to the activity playlist, the icon and the shared
	 * preferences under REPEAT_MODE, which getRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode aRepeatMode, String aToast) {

		if (audioService != null) {
			audioService.setRepeatMode(aRepeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = aRepeatMode;
		}

		updateRepeatIcon(aRepeatMode);

		SharedPreferences prefs = getSharedPreferences("com.elvezo.inc.persela.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", aRepeatMode.name());
				editor.commit();
			}
		}

		if (aToast != null && aToast.length() > 0) {
			showToast(aToast);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; back or
	 * an outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String aDialogMessage, DialogInterface.OnClickListener aClickListener, DialogInterface.OnCancelListener aCancelListener) {

		(new AlertDialog.Builder(this))
			.setMessage(aDialogMessage)
			.setPositiveButton(android.R.string.ok, aClickListener)
			.setNegativeButton(android.R.string.cancel, aClickListener)
			.setOnCancelListener(aCancelListener)
			.create().show();
	}

	/**
	 * The pause button shows only when the caller reports playing and the service holds this
	 * playlist; otherwise the play button shows. Example: the service plays a playlist from
	 * another screen, so aIsPlaying is true but the second test fails and play stays visible. The
	 * button fields are filled lazily when null.
	 */
	private void updatePlayPauseButtons(boolean aIsPlaying) {

		boolean currentPlaylistIsPlaying = (aIsPlaying && isCurrentPlaylistPlaying());

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (currentPlaylistIsPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (currentPlaylistIsPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null URL counts as not new, so onPrepareDialog shows empty stream info rather than
	 * starting a fetch.
	 */
	private boolean isNewHtml(String aUrl) {

		boolean htmlIsNew = false;

		if (aUrl != null && !aUrl.equals(lastBadHtml)) {
			htmlIsNew = true;
		}

		return htmlIsNew;
	}

	/**
	 * Before asking, the request is recorded, because the answer arrives in onActivityResult under
	 * request code 50. OK opens the system write-settings screen for this package; Cancel or
	 * dismissal drops the pending request.
	 */
	private void requestWriteSettingsAccess(final int aAction, final int aListIndex) {

		pendingAction = aAction;
		pendingTrackIndex = aListIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.elvezo.inc.persela"));
							startActivityForResult(intent, 50);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE: {
							pendingAction = -1;
							pendingTrackIndex = -1;
							break;
						}
						default: {
							pendingAction = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {

					pendingAction = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Hands aPlaylist to the player service, keeping the service's current track where it can.
	 * When the service already holds another list that is not isSameAs aPlaylist, the method
	 * returns and the service keeps its own list. When the lists match, the current index is
	 * carried over and aPlaylist takes the service's playback state.
	 */
	private void attachPlaylistToService(Playlist aPlaylist) {

		if (audioService != null && aPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.sync();
				// The test compares with the playlist field, which both receiver callers pass as
				// aPlaylist.
				if (!audioServicePlaylist.isIdenticalTo(playlist)) {
					if (!audioServicePlaylist.isSameAs(aPlaylist)) {
						return;
					}
					// The service list's own index is trusted only if it still points at the
					// service's current item; otherwise the item is searched in aPlaylist by
					// identity and then by URI. Example: the service index is -1 but its current
					// item has URI U at row 5 of aPlaylist, so row 5 becomes current.
					int newIndex = audioServicePlaylist.getCurrentIndex();
					if (newIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem currentAudioServiceItem = audioService.getCurrentItem();
						if (currentAudioServiceItem != null) {
							newIndex = aPlaylist.indexOf(currentAudioServiceItem);
							if (newIndex == -1) {
								newIndex = aPlaylist.indexOfUri(currentAudioServiceItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					// An index of -1, or one outside aPlaylist, leaves the playlist's current
					// index unchanged.
					if (aPlaylist.isValidIndex(newIndex)) {
						aPlaylist.setCurrentIndex(newIndex);
					}
				}
				aPlaylist.state = audioService.getState();
			}
			// Reached both after reconciliation and when the service had no playlist yet; the
			// start position is reset each time a list is handed over.
			audioService.setPlaylist(aPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * The Toast is created once with empty text and reused; null or empty messages show nothing.
	 */
	private void showToast(String message) {

		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Derives the control colours and tints the player controls. The value -1 asks for the toolbar
	 * theme's control colour; any other value is used as given. inactiveColor starts equal to
	 * activeColor and is replaced by the theme's inactive variant when the theme exists. The
	 * shuffle and repeat icons get inactiveColor here until updateShuffleIcon or updateRepeatIcon
	 * colours them by mode.
	 */
	private void applyToolbarColors(int aControlColor) {
		// system UI elements, such as play/pause buttons:
		if (aControlColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		} else {
			activeColor = aControlColor;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}


	@Override
	public void onRequestPermissionsResult(int aRequestCode, String[] aPermissions, int[] aGrantResults) {

		switch (aRequestCode) {
			case 1: {
				if (aGrantResults.length > 0 && aGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (aGrantResults.length > 0 && aGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (aGrantResults.length > 0 && aGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: super.onRequestPermissionsResult(aRequestCode, aPermissions, aGrantResults); break;
		}

		pendingAction = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onClick(View v) {

        if (v != null) {
            switch (v.getId()) {
                // Play hands the activity playlist to the service and starts it at the playlist's
                // current index, or 0 without a playlist, with player type 0.
                case R.id.play: {
                    if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
						intent.putExtra("com.elvezo.inc.persela.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.elvezo.inc.persela.extra.PLAYER_TYPE", 0);
						startService(intent);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.pause: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.stop: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				// While the service holds this playlist the service moves to the previous track;
				// otherwise only the local cursor moves and the list is redrawn, with no playback.
				case R.id.prev: {
					if (isCurrentPlaylistPlaying()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				// Same split as previous: the service advances when it holds this playlist;
				// otherwise the local cursor steps with a MANUAL trigger.
				case R.id.next: {
					if (isCurrentPlaylistPlaying()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.next(Playlist.Trigger.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				// Shuffle toggles between the two orders; SEQUENTIAL switches to SHUFFLE, and any
				// other stored order switches back to SEQUENTIAL.
				case R.id.indicator_shuffle: {
					if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
						setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				case R.id.indicator_repeat: {
					// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, showing a toast
					// for each step.
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) {
						case OFF: {
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK: {
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS: {
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Background pass that reconciles the cache service's entries for this playlist with the files
	 * on disk and with what the player is doing. owner has to be set before execute, since
	 * doInBackground reads everything through it. The result is a Boolean telling whether any
	 * entry changed, and onPostExecute redraws the list only then. Each loop checks isCancelled
	 * per item, so the cancel in onStop ends the pass early.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio278991 owner;

		@Override
		protected final Object doInBackground(Object[] params) {

			boolean cacheChanged = false;

			// Nothing is checked without a playlist or a bound cache service; the result is then
			// false.
			if (owner.playlist != null && owner.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// For a playlist the service does not hold, the current item is the empty
					// item, so no row counts as current and every PLAYING or STREAMING entry is
					// stopped below.
					AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					for (int i = 0, n = owner.playlist.size(); i < n && !isCancelled(); i++) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String itemUri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameTrack(currentItem);
							if (owner.cacheService.contains(itemUri)) {
								CacheItem cacheItem = owner.cacheService.getItem(itemUri);
								if (cacheItem.available) {
									// With caching disabled this is false, so every entry marked
									// available becomes unavailable; otherwise the entry's file
									// path must exist on disk.
									boolean localFileExists = cacheEnabled && (owner.cacheService != null && itemUri != null && itemUri.length() > 0 && new File(owner.cacheService.getFilePath(itemUri)).exists());
									if (!localFileExists) {
										owner.cacheService.setAvailable(itemUri, false);
										cacheChanged = true;
									}
								}
								CacheItem.Status cacheStatus = cacheItem.status;
								// A queued entry is downloaded only when auto download is on and
								// the item is downloadable and not live; the two false flags match
								// the no-autoplay download of context action 12.
								if (autoDownload && cacheStatus == CacheItem.Status.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
										owner.cacheService.download(audioItem.uri, false, false);
									}
								} else if (cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING) {
									// A playing or streaming mark on a row that is not the
									// player's current track is replaced with STOPPED.
									if (!isCurrentPlaylist || !isCurrentItem) {
										owner.cacheService.setStatus(itemUri, CacheItem.Status.STOPPED);
										cacheChanged = true;
									}
								}
							}
							// The current row takes its status from the player: STREAMING or
							// PLAYING while it plays, PAUSED while paused, and no change when
							// stopped.
							if (isCurrentPlaylist && isCurrentItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setStatus(itemUri, CacheItem.Status.STREAMING);
										cacheChanged = true;
									} else {
										owner.cacheService.setStatus(itemUri, CacheItem.Status.PLAYING);
										cacheChanged = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(itemUri, CacheItem.Status.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				} else {
					// Without a player service only the availability check runs; play statuses are
					// left as they are.
					for (int i = 0, n = owner.playlist.size(); i < n && !isCancelled(); i++) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String itemUri = audioItem.uri;
							if (owner.cacheService.contains(itemUri)) {
								CacheItem cacheItem = owner.cacheService.getItem(itemUri);
								if (cacheItem.available) {
									boolean localFileExists = cacheEnabled && (owner.cacheService != null && itemUri != null && itemUri.length() > 0 && (new File(owner.cacheService.getFilePath(itemUri))).exists());
									if (!localFileExists) {
										owner.cacheService.setAvailable(itemUri, false);
										cacheChanged = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(cacheChanged);
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object aResult) {

			Boolean cacheChanged = (Boolean)aResult;

			// A cancelled task does not touch the list, even if its background pass changed
			// entries.
			if (!isCancelled()) {
				if (cacheChanged) {
					if (owner.recyclerView != null) {
						RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context aContext, Intent aIntent) {

		}
	}

	/**
	 * Applies player broadcasts to the controls. Every broadcast is ignored unless the service
	 * holds this activity's playlist, so a player running another list does not change this
	 * screen, and nothing happens before the service is bound. STATE_CHANGED switches on the
	 * state, then redraws the list so row icons follow it.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context aContext, Intent aIntent) {

			String action = aIntent.getAction();

			boolean readyToUpdate = (
				isCurrentPlaylistPlaying()
			);

			if (!readyToUpdate) {
				return;
			}

			if ("com.elvezo.inc.persela.broadcast.STATE_CHANGED".equals(action)) {
				String state = aIntent.getStringExtra("com.elvezo.inc.persela.extra.STATE");
				// valueOf throws if the STATE extra is missing or is not a State name.
				AudioService.State playbackState = AudioService.State.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the new track's text, shows pause, stops blinking and resets
                    // progress to zero.
                    case Preparing: {
                		if (audioService != null) {
                			setTrackTitle(audioService.getNowPlayingText());
                		}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
                        break;
					}
                    case Stopped: {
						// The seek bar may have been dropped in onStop, so it is looked up again.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
                		if (seekBar != null) {
                			seekBar.setProgress(0);
						}
                		setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is cleared unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
                        break;
					}
					// Paused leaves the position as it is and starts the time text blinking.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					}
					case Playing: {
						// refreshPlayerControls sets the duration, time texts and seek listener,
						// and posts progressUpdater again, since that loop ends once playback
						// stops.
						refreshPlayerControls();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
                        break;
					}
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.elvezo.inc.persela.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek position is also used as the time text; a missing extra counts as 0.
				if (seekBar != null) {
					int seekPosition = aIntent.getIntExtra("com.elvezo.inc.persela.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.elvezo.inc.persela.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = aIntent.getStringExtra("com.elvezo.inc.persela.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text that arrives while the service is
				// stopped is blanked, unless the title currently shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.elvezo.inc.persela.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.elvezo.inc.persela.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title; a missing message leaves the title
				// unchanged.
				String errorMessage = aIntent.getStringExtra("com.elvezo.inc.persela.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context aContext, Intent aIntent) {

			String action = aIntent.getAction();

			if ("com.elvezo.inc.persela.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.elvezo.inc.persela.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles playlist manager results. Loaded and expanded playlists replace the activity's list,
	 * receive the stored modes, go to the player service and adapter, and refresh the icons. A
	 * failed load starts an expansion, and an expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context aContext, Intent aIntent) {

			String action = aIntent.getAction();

			if ("com.elvezo.inc.persela.Audio278991.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced: true when the service has no list or
				// holds the old local one, so the new list can safely replace it below.
				boolean servicePlaylistMatchesCachedPlaylist =
					(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				// The modes come from the preferences and override whatever the loaded playlist
				// carries.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayOrder shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio278991_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;
					attachPlaylistToService(playlist);
					setupAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded list is saved straight back through the manager.
					savePlaylist();

					if (servicePlaylistMatchesCachedPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerControls();

					// A service paused on this playlist restarts the blinking, since the new list
					// arrived after the paused state.
					if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
				}
			}
			else if ("com.elvezo.inc.persela.Audio278991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so a fresh one is built by expansion.
				expandPlaylist();
			}
			else if ("com.elvezo.inc.persela.Audio278991.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Follows the same steps as PLAYLIST_LOADED but skips the save, because
				// expandPlaylist already asks the manager to save after expanding; the spinner
				// stops even when no playlist came back.
				boolean servicePlaylistMatchesCachedPlaylist =
					(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayOrder shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio278991_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;
					attachPlaylistToService(playlist);
					setupAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (servicePlaylistMatchesCachedPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.elvezo.inc.persela.Audio278991.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.elvezo.inc.persela.Audio278991.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusMessage = aIntent.getStringExtra("com.elvezo.inc.persela.PlaylistManager.extra.STATUS");
				if (statusMessage != null) {
					// valueOf throws if the status text is not a PlaylistStatus name; only
					// ERROR_EXPANDING changes the screen.
					PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}


	/**
	 * Fills the long-press menu for one row. The group id is the action (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share) and the item id is the row index, which
	 * onContextItemSelected decodes. An invalid index or missing playlist adds nothing; a missing
	 * item gets the generic header and no info entry.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu aContextMenu, int aIndex) {

		if (playlist != null) {
			if (playlist.isValidIndex(aIndex)) {
				AudioItem audioItem = playlist.getItem(aIndex);
				if (audioItem != null) {
					aContextMenu.setHeaderTitle(audioItem.title);
					aContextMenu.add(6, aIndex, 0, R.string.audio_context_menu_track_info);
				} else {
					aContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry needs both the flag and a telephony-capable device.
				if (ringtoneEnabled && isPhoneDevice()) {
					aContextMenu.add(1, aIndex, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					aContextMenu.add(2, aIndex, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					aContextMenu.add(3, aIndex, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					aContextMenu.add(4, aIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {

		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {

		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {

		return getString(R.string.Audio278991_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {

		return "Audio";
	}

	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {

		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {

		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The parent screen is reachable only when the shared resolver accepts the "material" parent.
	 */
	@Override
	protected boolean isParentReachable() {

		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	/**
	 * A toolbar colour of -1 leaves the controls background alone, while the control colour is
	 * always passed on; there -1 means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int aToolbarColor, int aControlColor) {

		if (aToolbarColor != -1) {
			toolbarColor = aToolbarColor;
			LinearLayout controlArea = (LinearLayout)findViewById(R.id.music_controls);
			if (controlArea != null) {
				controlArea.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(aControlColor);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem aMenuItem) {

		boolean processed = false;

		switch (aMenuItem.getItemId()) {
            // The list position is saved first, so setupAdapter can scroll back once the expanded
            // playlist arrives.
            case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
        		getActivityTitleForAnalytics();
				processed = true;
				break;
			}
            case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			}
			// Share text prefers the service's current track: "listening to" plus its now-playing
			// text, then its shareable URI. Example: text "Song" and a shareable URI U give
			// listening_to("Song") + " U". With no service track the activity's current item is
			// used, and the app name when both give nothing.
			case R.id.share: {
				String textAboutNow = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String currentTitle = audioService.getNowPlayingText();
					if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
						textAboutNow = getString(R.string.listening_to, currentTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareableUri()) {
						if (textAboutNow.length() > 0) {
							textAboutNow += " ";
						}
						textAboutNow += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					textAboutNow = getNowPlayingText(currentItem);
				}
				if (textAboutNow.length() == 0) {
					textAboutNow = getString(R.string.listening_to, AppNameResolver.resolveName(this, appNameResId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, textAboutNow);
				startActivity(sendIntent);
				processed = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off: {
				// The repeat items act and count as handled only when a playlist exists.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				processed = true;
				break;
			}
		}

		return processed || super.onOptionsItemSelected(aMenuItem);
	}

	/**
	 * Checks the submenu entries that match the stored modes before the menu opens; an unknown
	 * repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu aMenu) {

		MenuItem shuffleMenuItem = aMenu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subShuffleMenu = shuffleMenuItem.getSubMenu();
			if (subShuffleMenu != null) {
				Playlist.PlayOrder shuffleMode = getShuffleMode();
				MenuItem menuItem = subShuffleMenu.findItem(shuffleMode == Playlist.PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = aMenu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subRepeatMenu = repeatMenuItem.getSubMenu();
			if (subRepeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				MenuItem menuItem = subRepeatMenu.findItem(
					repeatMode == Playlist.RepeatMode.OFF ? R.id.repeat_mode_off :
						(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single :
							(repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off)));
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(aMenu);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Request 50 returns from the system write-settings screen. With access granted, the
		// recorded request resumes through handleSoundRequest, which then checks storage access;
		// without it, the request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingAction != -1 && pendingTrackIndex != -1) {
					handleSoundRequest(pendingAction, pendingTrackIndex);
				}
			} else {
				pendingAction = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onCreate(Bundle aSavedInstanceState) {

		super.onCreate(aSavedInstanceState);

		setToolbarTitle(R.string.Audio278991_activity_title);

		// make the controls layout visible:
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			// The stub is swapped for the music_controls layout; NO_ID lets the inflated root keep
			// its own id.
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View inflatedView = controlsStub.inflate();
			if (inflatedView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Every control button sends its clicks to onClick; buttons missing from the layout are
		// skipped.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets the list skip re-measuring itself when its content changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppNameResolver.resolveId(this);
		}

		boolean needRefreshTrackInfo = false;
		// Restores the dialog and status fields written by onSaveInstanceState under the same
		// keys.
		if (aSavedInstanceState != null) {
			showingTrackInfo = aSavedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = aSavedInstanceState.getString("LastBad7Html");
			pendingTrackItem = aSavedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup still running, or an open info dialog, counts as needing track info again;
			// this forces the playlist load below to ignore cached age.
			needRefreshTrackInfo = (pendingTrackItem != null || showingTrackInfo);
			trackTitle = aSavedInstanceState.getString("TrackInfoTitle");
			trackAlbum = aSavedInstanceState.getString("TrackInfoAlbum");
			trackArtist = aSavedInstanceState.getString("TrackInfoArtist");
			trackYear = aSavedInstanceState.getString("TrackInfoYear");
			trackShoutcast = aSavedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = aSavedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = aSavedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = aSavedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = aSavedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = aSavedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = aSavedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A refresh must not carry over from a previous instance; only code run after this can
		// request one.
		pendingRefresh = false;
		boolean isPlaylistManagerBusy = Audio278991_PlaylistManager.isLoading(this);
		// While the manager is idle, an expandable playlist is loaded from its cache file, and a
		// plain one is built synchronously from the resource arrays with the stored modes.
		if (!isPlaylistManagerBusy) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio278991_track_types,
				R.array.Audio278991_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis = 0;
				if (!showingTrackInfo && !needRefreshTrackInfo) {
					// 60 * 60 * 24 * 1000 = 86,400,000 ms, so a saved playlist up to one day old
					// is reused.
					maxAgeMillis = (60 * 60 * 24) * 1000;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.playlistId = "Audio278991/playlist_759983_633959_278991";
				Playlist.PlaylistExpander tracksExpander = playlistExpander.fromResources(this,
						R.array.Audio278991_track_files,
						R.array.Audio278991_track_titles,
						R.array.Audio278991_track_descriptions,
						R.array.Audio278991_track_types);
				tracksExpander.expansion = Playlist.Expansion.AUTOMATIC;
				tracksExpander.playOrder = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.activityClassName = getClass().getName();
				playlist = tracksExpander.build();
				setupAdapter();
			}
		} else {
			// While the manager is busy, no new load starts; the running job's broadcast arrives
			// through the receiver registered in onStart. On a fresh start the expandable flag is
			// recomputed, and a running expansion shows the spinner.
			if (aSavedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio278991_track_types,
					R.array.Audio278991_track_files);
			}
			if (Audio278991_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.setUp(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// get initial orientation:
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation at creation is recorded in lastRotation.
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyToolbarColors take the control colour from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 is the track info view, whose fields onPrepareDialog fills each time; OK or cancel
	 * clears showingTrackInfo so it is not reopened after recreation. Dialog 3 is the progress
	 * dialog; cancelling it stops the lookup and removes the dialog, so the next showDialog(3)
	 * builds a new one and prepares it again.
	 */
	@Override
	protected Dialog onCreateDialog(int aId) {

		Dialog dialog = null;

		switch (aId) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface aDialog, int aWhich) {

							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface aDialog) {

							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface aDialog) {

						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default: {
				dialog = super.onCreateDialog(aId);
				break;
			}
		}

		return dialog;
	}

	/**
	 * Share is pinned as an always-visible action with its icon, or removed. The refresh item is
	 * kept only when needRefreshAction is set, and a spinner requested earlier through
	 * progressPending starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu aMenu) {

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, aMenu);
		if (shareMenuVisible) {
			MenuItem menuItem = aMenu.findItem(R.id.share);
			if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
		} else {
			aMenu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = aMenu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			aMenu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, aMenu, false);
	}

	@Override
	protected void onDestroy() {

		// A running lookup is cancelled, so no result arrives for this destroyed activity.
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	protected void onPause() {

		super.onPause();

		// Saving the list position here lets setupAdapter scroll back when the activity returns.
		saveListPosition();

		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int aId, Dialog aDialog) {

		super.onPrepareDialog(aId, aDialog);

		// Dialog 2 is filled from the fields set by onTrackInfoLoaded, the tag callbacks or the
		// restored state; dialog 3 starts the lookup for pendingTrackItem.
		switch (aId) {
			case 2: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView trackTitleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (trackTitleTextView != null) {
						// A missing title falls back to the track_has_no_title text.
						if (trackTitle != null && trackTitle.length() > 0) {
							trackTitleTextView.setText(trackTitle);
						} else {
							trackTitleTextView.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistTitleView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView trackArtistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each optional section (artist, album, year, stream info, description) shows
					// its heading, divider and text only when its text is non-empty, and is hidden
					// otherwise.
					if (trackArtist != null && trackArtist.length() > 0) {
						if (artistTitleView != null) artistTitleView.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (trackArtistTextView != null) {
							trackArtistTextView.setText(trackArtist);
							trackArtistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistTitleView != null) artistTitleView.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (trackArtistTextView != null) trackArtistTextView.setVisibility(View.GONE);
					}
					View albumTitleView = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView trackAlbumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (albumTitleView != null) albumTitleView.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (trackAlbumTextView != null) {
							trackAlbumTextView.setText(trackAlbum);
							trackAlbumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumTitleView != null) albumTitleView.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (trackAlbumTextView != null) trackAlbumTextView.setVisibility(View.GONE);
					}
					View yearTitleView = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView trackYearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (yearTitleView != null) yearTitleView.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (trackYearTextView != null) {
							trackYearTextView.setText(trackYear);
							trackYearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearTitleView != null) yearTitleView.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (trackYearTextView != null) trackYearTextView.setVisibility(View.GONE);
					}
					View shoutcastTitleView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView trackShoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (shoutcastTitleView != null) shoutcastTitleView.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (trackShoutcastTextView != null) {
							trackShoutcastTextView.setText(trackShoutcast);
							trackShoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastTitleView != null) shoutcastTitleView.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (trackShoutcastTextView != null) trackShoutcastTextView.setVisibility(View.GONE);
					}
					View descriptionTitleView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView trackDescriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (descriptionTitleView != null) descriptionTitleView.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (trackDescriptionTextView != null) {
							trackDescriptionTextView.setText(trackDescription);
							trackDescriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog content is laid
								// out, when the restored offset can be reached.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {

										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionTitleView != null) descriptionTitleView.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (trackDescriptionTextView != null) trackDescriptionTextView.setVisibility(View.GONE);
					}
				}
				break;
			}
			case 3: {
				// Live streams fetch page info unless the URL was last recorded as bad. Assets
				// read the file descriptor. Other items go through the URL task. The page path ends in
				// onTrackInfoLoaded, the others in the tags callback, its fallback or the error toast.
				if (pendingTrackItem != null) {
					if (pendingTrackItem.type.isLive()) {
						if (isNewHtml(pendingTrackItem.uri)) {
							// The item is copied into a final local, so the listener keeps it even
							// after pendingTrackItem is cleared.
							final AudioItem trackItem = pendingTrackItem;
							HtmlFetchTask.Listener htmlListener = new Audio278991HtmlListener(Audio278991.this, trackItem);
							HtmlFetchTask htmlFetchTask = new HtmlFetchTask(htmlListener);
							trackInfoTask = htmlFetchTask;
							htmlFetchTask.execute(new String[]{trackItem.uri});
						} else {
							onTrackInfoLoaded(pendingTrackItem, TrackInfo.empty());
						}
					} else {
						final AudioItem trackItem = pendingTrackItem;

						TrackInfoCallback tagsCallback = new Audio278991TrackInfoCallback(Audio278991.this, trackItem);

						if (trackItem.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(tagsCallback);
							trackInfoTask = assetInfoTask;
							try {
								String audioUrl = trackItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Asset paths are relative to the playlist folder: folder "music"
								// and URI "a.mp3" open "music/a.mp3".
								if (folder != null && !"".equals(folder)) {
									audioUrl = folder + "/" + audioUrl;
								}
								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(audioUrl);
								assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
							} catch (IOException e) {
								// If the asset cannot be opened, the lookup state is cleared and a
								// fallback runnable is posted for the item.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Audio278991FallbackRunnable(this, trackItem));
								}
							}
						} else {
							UrlInfoTask urlInfoTask = new UrlInfoTask(tagsCallback);
							trackInfoTask = urlInfoTask;
							urlInfoTask.execute(new String[]{trackItem.uri});
						}
					}
				}
				else if (handler != null) {
					// With no item to look up, an error runnable is posted instead.
					handler.post(new Audio278991ErrorRunnable(this));
				}
			}
		}
	}

	@Override
	protected void onRestart() {

		super.onRestart();

		// Only expandable playlists are refreshed on return. An EXPANDED status expands again, and
		// SAVED reloads the file accepting one day of age; other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio278991_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(60 * 60 * 24 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle aInstanceState) {

		super.onRestoreInstanceState(aInstanceState);
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Runs during a configuration change before the activity is torn down, so configChanging
		// is true in the following teardown until onPause resets it.
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle aOutState) {

		super.onSaveInstanceState(aOutState);

		if (pendingTrackItem != null) {
			aOutState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		aOutState.putString("LastBad7Html", lastBadHtml);
		aOutState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is open;
		// otherwise no offset is written, and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				aOutState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		aOutState.putString("TrackInfoTitle", trackTitle);
		aOutState.putString("TrackInfoAlbum", trackAlbum);
		aOutState.putString("TrackInfoArtist", trackArtist);
		aOutState.putString("TrackInfoYear", trackYear);
		aOutState.putString("TrackInfoShoutcast", trackShoutcast);
		aOutState.putString("TrackInfoDescription", trackDescription);
		aOutState.putBoolean("StartProgressWhenActionReady", progressPending);
		aOutState.putBoolean("NeedRefreshAction", needRefreshAction);
		aOutState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		aOutState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {

		super.onStart();

		// playerType is read from PodcastPreferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		// One bind per start: serviceBinding blocks a second bindService while the first
		// connection is still pending.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.elvezo.inc.persela.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.elvezo.inc.persela.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null; onStop unregisters them and
		// sets the fields back to null.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.elvezo.inc.persela.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.elvezo.inc.persela.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.elvezo.inc.persela.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.elvezo.inc.persela.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.elvezo.inc.persela.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.elvezo.inc.persela.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.elvezo.inc.persela.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			// Create a filter by which you will receive notifications:
			IntentFilter playlistFilter = new IntentFilter("com.elvezo.inc.persela.Audio278991.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.elvezo.inc.persela.Audio278991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.elvezo.inc.persela.Audio278991.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.elvezo.inc.persela.Audio278991.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.elvezo.inc.persela.Audio278991.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// Instantiate a new playlistReceiver:
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// audioService keeps its value through onStop, so this refresh may use the service from
		// the earlier binding until the new connection calls it again.
		refreshPlayerControls();
	}

	@Override
	protected void onStop() {

		super.onStop();

		// An expandable playlist is saved unless the manager is already saving it.
		if (playlistExpandable) {
			if (!Audio278991_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		// The cache pass is cancelled so it does not touch the list while the activity is stopped.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so the next refresh finds them again, and refreshPlayerControls
		// resets the title from the service when trackTitleView is null.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public boolean onContextItemSelected(MenuItem aMenuItem) {

		boolean processed = false;

		int listIndex = aMenuItem.getItemId();
		if (listIndex != -1) {
			switch (aMenuItem.getGroupId()) {
				// Groups 14 and 15 both play the chosen row.
				case 14: {
					playTrackAt(listIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					processed = true;
					break;
				}
				case 15: {
					playTrackAt(listIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					processed = true;
					break;
				}
				case 16: {
					// pause
					if (audioService != null && playlist != null) {
						// Pause acts only when the service holds this playlist and the row is its
						// current track; start position and autoplay are reset first.
						boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
						if (isCurrentPlaylist) {
							if (playlist.isCurrent(listIndex)) {
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					processed = true;
					break;
				}
				case 17: {
					// stop
					if (audioService != null && playlist != null) {
						boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
						if (isCurrentPlaylist) {
							if (playlist.isCurrent(listIndex)) {
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					processed = true;
					break;
				}
				case 18: {
					// rewind to the beginning and reset the saved progress
					if (audioService != null && playlist != null) {
						boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
						boolean refreshPlaylist = false;
						// Rewinding the current track seeks the player to 0 and also clears its
						// saved cache progress; another row only has its saved progress cleared,
						// which needs a bound cache service.
						if (isCurrentPlaylist && playlist.isCurrent(listIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								String uri = playlist.getUri(listIndex);
								cacheService.setProgress(uri, 0);
							}
							refreshPlaylist = true;
						} else {
							if (cacheService != null) {
								String uri = playlist.getUri(listIndex);
								cacheService.setProgress(uri, 0);
								refreshPlaylist = true;
							}
						}
						if (refreshPlaylist) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					processed = true;
					break;
				}
				case 12: {
					// queue a download without autoplay
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(listIndex);
						// Downloads apply only to downloadable, non-live items. Without a bound
						// cache service the request goes as a DOWNLOAD intent carrying the URI and
						// autoplay flag; group 12 queues without autoplay, group 11 with it.
						if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLive()) {
							String cacheUri = cacheItem.uri;
							if (cacheService != null) {
								cacheService.download(cacheUri, false, false);
							} else {
								Intent cacheIntent = new Intent("com.elvezo.inc.persela.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.elvezo.inc.persela.extra.FROM_URI", cacheUri);
								cacheIntent.putExtra("com.elvezo.inc.persela.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					processed = true;
					break;
				}
				case 11: {
					// download with autoplay
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							String audioUri = audioItem.uri;
							if (cacheService != null) {
								cacheService.download(audioUri, false, true);
							} else {
								Intent cacheIntent = new Intent("com.elvezo.inc.persela.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.elvezo.inc.persela.extra.FROM_URI", audioUri);
								cacheIntent.putExtra("com.elvezo.inc.persela.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					processed = true;
					break;
				}
				case 13: {
					// cancel download
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(listIndex);
						if (audioItem != null) {
							String audioUri = audioItem.uri;
							cacheService.cancelDownload(audioUri);
						}
					}
					processed = true;
					break;
				}
				case 19: {
					// delete the cached file
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listIndex);
						if (audioItem != null) {
							String itemUri = audioItem.uri;
							if (cacheService != null) {
								cacheService.deleteFile(itemUri);
							} else {
								Intent cacheIntent = new Intent("com.elvezo.inc.persela.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.elvezo.inc.persela.extra.FROM_URI", itemUri);
								startService(cacheIntent);
							}
						}
					}
					processed = true;
					break;
				}
				case 1: {
					// Sound actions 1 to 3 first need write-settings access, which
					// canWriteSettings reports as granted before Android M; without it the user is
					// sent to the settings screen, and the request resumes in onActivityResult.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							handleSoundRequest(1, listIndex);
						} else {
							requestWriteSettingsAccess(1, listIndex);
						}
					}
					processed = true;
					break;
				}
				case 2: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							handleSoundRequest(2, listIndex);
						} else {
							requestWriteSettingsAccess(2, listIndex);
						}
					}
					processed = true;
					break;
				}
				case 3: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							handleSoundRequest(3, listIndex);
						} else {
							requestWriteSettingsAccess(3, listIndex);
						}
					}
					processed = true;
					break;
				}
				case 4: {
					if (shareEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(listIndex);
							if (audioItem != null) {
								String textAboutNow = getNowPlayingText(audioItem);
								if (textAboutNow.length() == 0) {
									textAboutNow = getString(R.string.listening_to, AppNameResolver.resolveName(this, appNameResId));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, textAboutNow);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					processed = true;
					break;
				}
				case 6: {
					// Track info stores the item and shows the progress dialog; onPrepareDialog
					// for dialog 3 then starts the lookup.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listIndex);
						if (audioItem != null) {
							pendingTrackItem = audioItem;
							showDialog(3);
						}
					}
					processed = true;
					break;
				}
				default: {
					return super.onContextItemSelected(aMenuItem);
				}
			}
		} else {
			processed = super.onContextItemSelected(aMenuItem);
		}

		return processed;
	}

	/**
	 * Rebuilds the playback controls from the service. The seek bar is looked up on every call and
	 * is enabled only while the service holds this playlist. Its maximum becomes the track
	 * duration, the position and total times are filled, the seek listener is replaced, and the
	 * play/pause buttons follow isPlaying.
	 */
	private void refreshPlayerControls() {

		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean seekBarEnabled =
				(audioService != null &&
					isCurrentPlaylistPlaying());
			if (seekBarEnabled) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed only when its view field is null, as after onStop or
					// playTrackAt; otherwise broadcasts keep it current.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					// -1 from the service means no position or duration is known, and 0:00 is
					// shown.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// update the progress display:
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar aSeekBar, int aProgress, boolean aIsFromUser) {

						// Only user drags count. The player seeks only while it still holds this
						// playlist, but the time text follows the thumb either way.
						if (aIsFromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(aProgress);
							}
							setCurrentTimeText(TimeFormatter.format(aProgress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar aSeekBar) {

					}

					@Override
					public final void onStopTrackingTouch(SeekBar aSeekBar) {

					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Write-settings access is a runtime grant only from Android M on, and counts as granted on
	 * older versions.
	 */
	private boolean canWriteSettings() {

		boolean permissionGranted = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			permissionGranted = Settings.System.canWrite(this);
		}

		return permissionGranted;
	}

	/**
	 * Stores the first fully visible row as listIndex in the activity's own preferences; with none
	 * fully visible, 0 is stored. Example: rows 4 to 9 fully visible store 4. With a playlist it
	 * also stores its state name and current track index; setupAdapter reads listIndex back.
	 */
	private void saveListPosition() {

		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					AudioService.State playbackState;
					if (playlist != null) {
						playbackState = playlist.state;
						editor.putString("playerState", playbackState.name());
						int trackIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", trackIndex);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds a playlist that isSameAs this one, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {

		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int aSoundType) {

		String soundTypeName = null;

		switch (aSoundType) {
			case RingtoneManager.TYPE_RINGTONE: soundTypeName = getString(R.string.ringtone); break;
			case RingtoneManager.TYPE_NOTIFICATION: soundTypeName = getString(R.string.notification_sound); break;
			case RingtoneManager.TYPE_ALARM: soundTypeName = getString(R.string.alarm_sound); break;
			default: throw new IllegalArgumentException("Invalid type: " + aSoundType);
		}

		return soundTypeName;
	}

	/**
	 * Hands a track to SetRingtoneService as ringtone, notification or alarm sound. Checks run in
	 * order: external storage mounted, playlist present, row valid, item not live, and ringtones
	 * only on a telephony device. Each failure shows its own toast. The service receives the item,
	 * the playlist folder and the sound type.
	 */
	private void setAsSound(int aListIndex, int aSoundType) {

		String state = Environment.getExternalStorageState();
		boolean externalStorageIsAccessible =
				(Environment.MEDIA_MOUNTED.equals(state));
		if (externalStorageIsAccessible) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(aListIndex)) {
					audioItem = playlist.getItem(aListIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(aSoundType)), Toast.LENGTH_LONG).show();
					} else {
						boolean isPhoneDevice = isPhoneDevice();
						if (!isPhoneDevice && aSoundType==RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.elvezo.inc.persela.SetRingtoneService.AUDIO_ITEM", audioItem);
							ringtoneIntent.putExtra("com.elvezo.inc.persela.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.elvezo.inc.persela.SetRingtoneService.RINGTONE_TYPE", aSoundType);
							startService(ringtoneIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(aSoundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A device with no TelephonyManager counts as a phone; otherwise any phone type other than
	 * NONE does.
	 */
	private boolean isPhoneDevice() {

		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setTotalTimeText(String aText) {

		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(aText);
		}
	}

	/**
	 * Shows the spinner in the refresh action. Before onCreateOptionsMenu has stored the item, it
	 * only sets progressPending, which the menu creation replays. Example: onCreate while the
	 * manager expands sets the flag, and the menu creation starts the spinner.
	 */
	private void startRefreshAnimation() {

		boolean actionItemNotReady = (refreshMenuItem == null);
		if (actionItemNotReady) {
			progressPending = true;
		} else {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressPending = false;
		}
	}

	private void stopRefreshAnimation() {

		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressPending = false;
	}

	/**
	 * Makes a row current and asks the service to play it. The item comes from the adapter, so a
	 * missing adapter or row plays nothing, although the playlist cursor has already moved.
	 * trackTitleView is cleared so the next refresh shows the service's title. When the service is
	 * not bound, the same intent is used to bind again, and the connection then refreshes the
	 * controls.
	 */
	private void playTrackAt(int aListIndex) {

		if (playlist != null) {
			playlist.setCurrentIndex(aListIndex);
		}

		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		audioItem = (adapter != null ? adapter.getItem(aListIndex) : null);

		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.elvezo.inc.persela.extra.TRACK_INDEX", aListIndex);
				startService(intent);
				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayerControls();
				}
			}
		}
	}

	private void setCurrentTimeText(String aText) {

		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(aText);
		}
	}

	private static String getAnalyticsEventName() {

		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The text is stored in statusText even when the view is missing, so it survives into the
	 * saved state.
	 */
	private void setTrackTitle(String aText) {

		statusText = aText;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(aText);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays. An expander
	 * carrying only id, expansion, modes and activity class becomes the manager's current playlist
	 * before the EXPAND intent is sent. The intent names the four resource arrays and the file to
	 * save to after expanding. The result arrives as PLAYLIST_EXPANDED or ERROR, and the spinner
	 * starts at once.
	 */
	private void expandPlaylist() {

		Intent expandIntent = new Intent("com.elvezo.inc.persela.Audio278991.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio278991_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.playlistId = "Audio278991/playlist_759983_633959_278991";
		playlistExpander.expansion = Playlist.Expansion.AUTOMATIC;
		playlistExpander.playOrder = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.activityClassName = getClass().getName();
		Audio278991_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		expandIntent.putExtra("com.elvezo.inc.persela.PlaylistManager.extra.FILES_RES_ID", R.array.Audio278991_track_files);
		expandIntent.putExtra("com.elvezo.inc.persela.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio278991_track_titles);
		expandIntent.putExtra("com.elvezo.inc.persela.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio278991_track_descriptions);
		expandIntent.putExtra("com.elvezo.inc.persela.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio278991_track_types);
		expandIntent.putExtra("com.elvezo.inc.persela.PlaylistManager.extra.FILENAME", "Audio278991_playlist.json");
		expandIntent.putExtra("com.elvezo.inc.persela.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshAnimation();
	}

	/**
	 * The adapter is created on first use and fed the new playlist afterwards, so scroll state and
	 * listeners carry over. The list then scrolls to the row saved by saveListPosition.
	 */
	private void setupAdapter() {

		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio278991);
				recyclerView.setAdapter(adapter);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// A pending refresh starts track 0 only when the service is stopped, or paused on
			// another playlist; the flag is cleared either way once the service is bound.
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrackAt(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * The stored REPEAT_MODE wins, defaulting to OFF; valueOf throws if the stored name is not a
	 * RepeatMode. Only without preferences does the mode come from the playlist, then the service,
	 * then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		Playlist.RepeatMode currentRepeatMode = null;

		SharedPreferences prefs = getSharedPreferences("com.elvezo.inc.persela.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			currentRepeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (currentRepeatMode == null) {
			if (playlist != null) {
				currentRepeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				currentRepeatMode = audioService.getRepeatMode();
			} else {
				currentRepeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return currentRepeatMode;
	}

	/**
	 * Same lookup for PLAYLIST_MODE, defaulting to SEQUENTIAL, with the playlist and service
	 * orders as fallbacks.
	 */
	private Playlist.PlayOrder getShuffleMode() {

		Playlist.PlayOrder currentShuffleMode = null;

		SharedPreferences prefs = getSharedPreferences("com.elvezo.inc.persela.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			currentShuffleMode = Playlist.PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name()));
		}
		if (currentShuffleMode == null) {
			if (playlist != null) {
				currentShuffleMode = playlist.playOrder;
			} else if (audioService != null) {
				currentShuffleMode = audioService.getPlayOrder();
			} else {
				currentShuffleMode = Playlist.PlayOrder.SEQUENTIAL;
			}
		}

		return currentShuffleMode;
	}

	/**
	 * The manager saves whatever it holds as its current playlist, so the activity's list is set
	 * there before the SAVE intent names the file; the receiver listens for PLAYLIST_SAVED.
	 */
	private void savePlaylist() {

		Intent saveIntent = new Intent("com.elvezo.inc.persela.Audio278991.PlaylistManager.action.SAVE", null, this, Audio278991_PlaylistManager.class);
		saveIntent.putExtra("com.elvezo.inc.persela.PlaylistManager.extra.FILENAME", "Audio278991_playlist.json");
		Audio278991_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);

	}

	@Override
	public final void onTrackClick(int aListIndex) {

		// Negative indices, such as a row without an adapter position, are ignored.
		if (aListIndex >= 0) {
			playTrackAt(aListIndex);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

}
