/*
 * Shows a list of audio tracks and drives a bound playback service by sending it start-service
 * intents, keeping the seek bar, time labels, title and play/pause buttons in step with the
 * service's broadcasts. onCreate builds the playlist straight from array resources, or, when the
 * playlist is expandable, asks a playlist manager service to load or expand it;
 * PlaylistManagerReceiver then swaps the result into the shared playlist field and passes it to
 * the service. onStart binds the service and registers three receivers, and onStop saves, unbinds
 * and unregisters them, so the two must stay paired. Shuffle and repeat modes live in a shared
 * preferences file and are read back whenever they are needed. Long-press menus on a track lead to
 * ringtone setting (after write-settings and storage permission steps), sharing, cache actions and
 * a track info dialog filled by background fetch tasks.
 */
package com.elvezo.inc.persela;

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
 * Serves as its own click listener for the control buttons and as the adapter's row-click and
 * row-menu callback. The playlist field and audioService must be compared with isSameAs before
 * acting on the service, because the service may hold a different activity's playlist.
 */
public class Audio278978 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Last text passed to setTrackTitle; it is written to the instance state and shown again after
     * recreation.
     */
    private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	/**
	 * Set only by cacheConnection's callbacks; cacheService itself is the reference every cache
	 * action checks before falling back to an intent.
	 */
	private boolean cacheBound;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    /**
     * Records that a refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean showProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
	 * when it is computed in onCreate.
	 */
	private boolean refreshNeeded;
    private MenuItem refreshMenuItem;
	/**
	 * True when the track arrays describe a playlist that must be loaded or expanded through the
	 * playlist manager rather than built directly from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track starts as soon as both a playlist and the service are available,
	 * either in onServiceConnected or in bindPlaylistList, and the flag is then cleared.
	 */
	private boolean playlistPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;
	/**
	 * Track whose info the progress dialog (id 3) is fetching; it is saved in the instance state
	 * so a recreated activity shows the progress dialog and starts the fetch again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * View of the track info dialog, inflated in onCreateDialog and read again by onPrepareDialog
	 * and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo strings feed the sections of dialog 2 in onPrepareDialog; an empty or null
	 * value hides that section, and all of them are saved with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the info dialog's scroll view, captured on save and reapplied
	 * after the dialog is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * True while dialog 2 is meant to be on screen; its OK button and cancel clear it, so a
	 * dismissed dialog is not reopened after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Fetch task started by onPrepareDialog for dialog 3; kept so the progress dialog's cancel and
	 * onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI checked by isNewErrorHtml; a live track whose URI equals it skips the HTML fetch and
	 * gets empty info. It survives recreation through the instance state.
	 */
	volatile String lastBadHtml;

    private Playlist playlist;
    private CacheStateTask cacheTask;
    /**
     * -1 means the resource id of the app name has not been resolved yet; onCreate resolves it
     * once and the share fallbacks use it.
     */
    int appNameResId = -1;
    /**
     * Ringtone kind (1 ringtone, 2 notification, 3 alarm) and list index of a ringtone request
     * that is waiting on a dialog, the settings screen or a permission result; -1 in either means
     * nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;
    private static boolean defaultFlag = true;
    private PlayerType playerType = PlayerType.STREAM;
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Starting tint values; applyColorTheme replaces both in onCreate and again when the toolbar
     * swatch arrives.
     */
    private int accentColor = -536870913;
    private int iconTintColor = -536870913;

    private AudioCacheStore cacheHelper;

    private TextView totalTimeView;

    private TextView currentTimeView;

    private SeekBar seekBar;

    /**
     * serviceBound is true between onServiceConnected and unbinding; serviceBinding marks a
     * bindService call in flight so onStart does not bind twice, and onStop unbinds when either is
     * set.
     */
    private boolean serviceBound;

    private boolean serviceBinding;

	private ServiceConnection audioConnection;

	private ServiceConnection cacheConnection;

    private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean showShareAction;
	private TextView titleView;
	private boolean blinkOn;
	private Blinker blinker;
	private final Handler handler;
	private Runnable progressUpdater;
	private int displayRotation;

	/**
	 * Builds the runnables and service connections up front so they exist before onCreate and
	 * onStart use them; the Handler is created on the thread that constructs the activity.
	 */
	public Audio278978() {
		serviceBound = false;
		serviceBinding = false;
		ringtoneEnabled = true;
		notificationEnabled = true;
		alarmEnabled = true;
		shareEnabled = true;
        showShareAction = true;
		cacheBound = false;
		blinkOn = false;
		// Each run flips the current time label between visible and invisible, which makes the
		// time blink while playback is paused; it does nothing until the label has been looked up.
		blinker = new Blinker(new Runnable() {
			public final void run() {
				if (currentTimeView != null) {
					if (blinkOn) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}

					blinkOn = !blinkOn;
				}
			}
		});
		handler = new Handler();
		// Copies the service's position into the seek bar and time label, then reposts itself one
		// second later only while the service is playing, so the loop ends by itself on pause or
		// stop. A position of -1 shows "0:00".
		progressUpdater = new Runnable() {
			public final void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int position = audioService.getCurrentPosition();
						if (position != -1) {
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.format(position));
						} else {
							seekBar.setProgress(position);
							setCurrentTimeText("0:00");
						}

						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000L);
						}
					}

				}
			}
		};
		displayRotation = -1;
		audioConnection = new ServiceConnection() {
			public final void onServiceConnected(ComponentName className, IBinder binder) {
				// The binder carries a reference to the service object; the activity calls it
				// directly once connected, while commands such as play and pause still go through
				// startService intents.
				audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
				serviceBound = true;
				updateProgressBar();
				// A service that is already paused when the activity connects starts the time
				// label blinking, as the Paused broadcast would.
				if (audioService.getState() == AudioService.State.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}

				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// When the service already holds a non-empty playlist equal to ours, the
					// service's object is adopted so the current index and state are shared; when
					// it holds none or an empty one, ours is handed over. Either way autoplay is
					// turned off so connecting does not start playback.
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.isSameAs(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
					}

					// A playback request made before the service connected is carried out now,
					// starting at the first track.
					if (playlistPending) {
						playTrackAt(0);
						playlistPending = false;
					}
				}

				// Indicators are refreshed from the stored preferences, since the service
				// connection is the first moment the service's playlist is known.
				updateShuffleIndicator(loadShuffleMode());
				updateRepeatIndicator(loadRepeatMode());
			}

			public final void onServiceDisconnected(ComponentName className) {
				serviceBound = false;
			}
		};
		cacheConnection = new ServiceConnection() {
			public final void onServiceConnected(ComponentName className, IBinder binder) {
				cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
				cacheBound = true;
				// Points the cache service at this screen's own cache file before any cache action
				// is sent to it.
				cacheService.selectCache("Audio278978_cache.dat");
			}

			public final void onServiceDisconnected(ComponentName className) {
				cacheBound = false;
				// Dropping cacheHelper here keeps it from outliving the connection it came from.
				cacheHelper = null;
			}
		};
	}

	/**
	 * Builds the share text for a track. With a title, details follow in brackets in artist,
	 * album, year order, skipping empty ones: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)". A shareable URI is then appended after a space. Without a title the
	 * URI alone is used. The label is wrapped in the listening_to string.
	 */
	private String trackLabel(AudioItem item) {
		String label = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				label = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					String info = " (";
					if (hasArtist) {
						info += artist;
						if (hasAlbum) {
							info += ", " + album;
						}
						if (hasYear) {
							info += ", " + year;
						}
					} else if (hasAlbum) {
						info += album;
						if (hasYear) {
							info += ", " + year;
						}
					} else if (hasYear) {
						info += year;
					}
					info += ")";
					label += info;
				}

				if (item.isShareableUri()) {
					if (label.length() > 0) {
						label += " ";
					}
					label += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					label = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, label);
	}

	/**
	 * Second step of a ringtone request, after write-settings access is available. Without storage
	 * permission it either shows a rationale dialog first or asks directly, using requestCode as
	 * the permission request code so onRequestPermissionsResult can map 1, 2 or 3 back to a
	 * ringtone type. With permission it starts the service at once and clears the pending request.
	 */
	private void requestStoragePermissionAndSet(final int requestCode, final int index) {
		pendingRequestType = requestCode;
		pendingRequestIndex = index;
		boolean writePermissionGranted = android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
		if (!writePermissionGranted) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio278978.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Declining drops the pending request so a later
										// permission result or settings return cannot act on it.
										pendingRequestType = -1;
										pendingRequestIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingRequestIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case 1: {
					startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2: {
					startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3: {
					startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingRequestType = -1;
			pendingRequestIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON copy, passing how old that copy may be. The
	 * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter makes
	 * the receiver expand the playlist afresh. onCreate and onRestart pass one day, 24 * 60 * 60 *
	 * 1000 = 86,400,000 ms.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.elvezo.inc.persela.Audio278978.PlaylistManager.action.LOAD", null, Audio278978.this, Audio278978_PlaylistManager.class);
		loadIntent.putExtra("com.elvezo.inc.persela.PlaylistManager.extra.FILENAME", "Audio278978_playlist.json");
		loadIntent.putExtra("com.elvezo.inc.persela.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Final step of a track info fetch: clears the task and pending item, then on the handler's
	 * thread removes the progress dialog and fills the fields that dialog 2 displays. A null info
	 * or the empty instance (compared by identity) gives only the track title. Otherwise a song
	 * title is placed under the track title after a blank line, e.g. "Radio" and "Song" become
	 * "Radio", blank line, "Song", and the status block lists online state, listeners and bitrate
	 * one per line.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(3);
					if (info == null || info == TrackInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String separator = System.getProperty("line.separator");
						final String title = info.getSongTitle();
						if (title.length() > 0) {
							trackInfoTitle = item.title + separator + separator + title;
						} else {
							trackInfoTitle = item.title;
						}

						String statusString;
						if (info.online != 0) {
							statusString = getString(R.string.metadata_status_online);
						} else {
							statusString = getString(R.string.metadata_status_offline);
						}

						trackInfoShoutcast = statusString + separator
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + separator
								+ getString(R.string.metadata_bitrate, info.bitrate);
					}

					// Artist, album and year are blanked so those sections stay hidden; only
					// title, the status block and the item's description can show.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog(2) reuses the dialog once created, and onPrepareDialog copies the
					// fields above into it on every show.
					showDialog(2);
				}
			});
		}
	}

	// The steps of showTrackInfo that the track info helpers take one by one.
	void clearTrackInfoTask() {
		trackInfoTask = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	void clearPendingTrackInfoItem() {
		pendingTrackInfoItem = null;
	}

	/**
	 * Applies a play order to the local playlist and to the service's playlist, then stores it
	 * under PLAYLIST_MODE. The service copy is reshuffled only when it does not hold the same
	 * tracks as the local one, so a shared playlist object is not shuffled twice. A null or empty
	 * toast text shows nothing, which the menu handlers rely on.
	 */
	private void setPlaylistMode(Playlist.PlayOrder mode, String toastText) {
		if (playlist != null) {
			playlist.playOrder = mode;
			if (mode == Playlist.PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.playOrder = mode;
			if (mode == Playlist.PlayOrder.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);
		SharedPreferences sharedPrefs = getSharedPreferences("com.elvezo.inc.persela.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so loadShuffleMode called right afterwards already
				// sees the new value.
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the accent color; SEQUENTIAL and any
	 * other value restore the shuffle icon in the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.PlayOrder mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(
				R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon, ALL_TRACKS tints the plain repeat icon with the
	 * accent color, and OFF or any other value shows the plain icon in the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatButton =
				(ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (mode) {
				case OFF:
					repeatButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the repeat mode to the service first and then to the local playlist, redraws the
	 * indicator and stores the mode under REPEAT_MODE; toast text behaves as in setPlaylistMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);
		SharedPreferences sharedPrefs = getSharedPreferences("com.elvezo.inc.persela.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Both buttons share one click listener, so callers must switch on the button index; dismissal
	 * by back or outside touch goes only to the cancel listener.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener onClickListener,
								   DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create().show();
	}

	/**
	 * The pause button is shown only when the service is playing and holds this screen's playlist;
	 * otherwise the play button is shown. Exactly one of the two is visible after each call, and
	 * missing views are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showingPause = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showingPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showingPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a null URI and for the URI recorded as the last failed page, so only fresh live
	 * URIs trigger an HTML fetch.
	 */
	boolean isNewErrorHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	@Override
	public final void onTrackClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
			getEventKey();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			String headerTitle;
			if (item != null) {
				headerTitle = item.title;
				menu.setHeaderTitle(headerTitle);
				menu.add(6,
						position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled) {
				if (hasTelephony()) {
					menu.add(1, position, 0,
							R.string.audio_context_menu_ringtone);
				}
			}

			if (notificationEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio278978_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (pendingRequestType != -1 && pendingRequestIndex != -1) {
					this.requestStoragePermissionAndSet(pendingRequestType, pendingRequestIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingRequestIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.elvezo.inc.persela.extra.TRACK_INDEX", currentIndex);
					playIntent.putExtra("com.elvezo.inc.persela.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventKey();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}

			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.Trigger.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.PlayOrder mode = loadShuffleMode();
				if (mode == Playlist.PlayOrder.SEQUENTIAL) {
					setPlaylistMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = loadRepeatMode();
				switch (mode) {
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(mode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(mode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						setRepeatMode(mode, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean retval = false;
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				// Ringtone, notification and alarm all pass through two permission steps:
				// write-settings access first, then storage permission; each step records the type
				// and index so the later result can continue.
				case 1: { // ringtone
					if (ringtoneEnabled) {
						if (this.canWriteSettings()) {
							this.requestStoragePermissionAndSet(1, position);
						} else {
							this.requestWriteSettingsPermission(1, position);
						}
					}
					break;
				}
				case 2: { // notification sound
					if (notificationEnabled) {
						if (this.canWriteSettings()) {
							this.requestStoragePermissionAndSet(2, position);
						} else {
							this.requestWriteSettingsPermission(2, position);
						}
					}
					break;
				}
				case 3: { // alarm sound
					if (alarmEnabled) {
						if (this.canWriteSettings()) {
							this.requestStoragePermissionAndSet(3, position);
						} else {
							this.requestWriteSettingsPermission(3, position);
						}
					}
					break;
				}
				case 4: { // share
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String titleText = trackLabel(audioItem);
								if (titleText.length() == 0) {
									titleText = getString(R.string.listening_to,
											AppNameResolver.resolveName(this, appNameResId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, titleText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				// Downloads a non-live, downloadable track. With the cache service connected the
				// call goes direct; otherwise a DOWNLOAD intent starts the service with the same
				// URI and autoplay choice, false here and true in group 11.
				case 12: { // download without playing
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable()) {
							if (!audioItem.type.isLive()) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, false);
								} else {
									Intent downloadIntent = new Intent("com.elvezo.inc.persela.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.elvezo.inc.persela.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.elvezo.inc.persela.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
					break;
				}
				case 11: { // download and play
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null && track.isDownloadable()) {
							if (!track.type.isLive()) {
								if (cacheService != null) {
									cacheService.download(track.uri, false, true);
								} else {
									Intent cacheIntent = new Intent("com.elvezo.inc.persela.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.elvezo.inc.persela.extra.FROM_URI", track.uri);
									cacheIntent.putExtra("com.elvezo.inc.persela.extra.AUTOPLAY", true);
									startService(cacheIntent);
								}

								getEventKey();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				}
				// Cancelling needs a connected cache service; without one the request is silently
				// skipped.
				case 13: {
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				case 19: { // delete from cache
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteFile(audioItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.elvezo.inc.persela.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.elvezo.inc.persela.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				}
				// If the track is the service's current track in this playlist, the service seeks
				// to 0 and the stored cache progress is reset; for any other track only the stored
				// progress is reset. The list is redrawn only when something changed.
				case 18: { // rewind to start
					if (audioService != null && playlist != null) {
						boolean changed;
						boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
						if (isCurrent && playlist.isCurrent(position)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
							}

							changed = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
							changed = true;
						} else {
							changed = false;
						}

						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Pause and stop (group 17) act only on the track the service is currently on
				// within this playlist; other rows do nothing.
				case 16: { // pause
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrent(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				}
				case 14: {
					playTrackAt(position);
					getEventKey();
					getActivityTitleForAnalytics();
					break;
				}
				case 15: {
					playTrackAt(position);
					getEventKey();
					getActivityTitleForAnalytics();
					break;
				}
				// Stores the track and shows the progress dialog; onPrepareDialog for id 3 then
				// starts the matching fetch task.
				case 6: { // track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				}
				case 17: { // stop
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrent(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				}
				default: {
					return super.onContextItemSelected(item);
				}
			}

			retval = true;
		} else {
			retval = super.onContextItemSelected(item);
		}
		return retval;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio278978_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// An inflated id of NO_ID keeps the inflated layout's own id, so later lookups of
			// R.id.music_controls still find the controls.
			controlsStub.setInflatedId(View.NO_ID);
			// A null result from inflating hides the stub so the empty area takes no space.
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The list is looked up without a null check; the layout must provide R.id.recycler, or
		// the calls below fail.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppNameResolver.resolveId(this);
		}

		boolean showTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				showTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			showProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		playlistPending = false;
		// After a configuration change the earlier load is still running, so only its refresh
		// animation is restored; recomputing expandability is left to a fresh start because the
		// saved flags already hold it.
		if (Audio278978_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio278978_track_types,
						R.array.Audio278978_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Audio278978_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio278978_track_types,
					R.array.Audio278978_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// A track info dialog that was showing or loading gets a max age of 0 instead of
				// the usual one day.
				loadPlaylistWithMaxAge(showingTrackInfo || showTrackInfo ? 0L : 24L * 60L * 60L * 1000L);
			} else {
				Playlist.PlaylistExpander expander = new
						Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio278978/playlist_759983_633959_278978";

				Playlist.PlaylistExpander filledExpander =
						expander
								.fromResources(this,
										R.array.Audio278978_track_files,
										R.array.Audio278978_track_titles,
										R.array.Audio278978_track_descriptions,
										R.array.Audio278978_track_types);
				filledExpander.expansion = Playlist.Expansion.AUTOMATIC;
				filledExpander.playOrder = loadShuffleMode();
				filledExpander.repeatMode = loadRepeatMode();
				filledExpander.activityClassName = getClass().getName();
				// A fixed playlist uses the stored shuffle and repeat modes and records this
				// activity's class name before the adapter is attached.
				playlist = filledExpander.build();
				bindPlaylistList();
			}
		}


		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.setUp(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyColorTheme read the accent from the toolbar theme attribute instead of a
		// swatch color.
		applyColorTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(Audio278978.this)
						.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(Audio278978.this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case 3: {
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progress;
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = false;
		switch (item.getItemId()) {
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(
							this.audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				retval = true;
				break;
			}
			// Share text prefers the service's now-playing text, skipping the no_track
			// placeholder, plus the current item's shareable URI; without a current track in the
			// service it uses the local current item. An empty result falls back to the app name
			// in the listening_to string.
			case R.id.share: {
				{
					String titleText = "";
					if (audioService != null && audioService.hasCurrentTrack()) {
						String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0 &&
								!title.equals(getString(R.string.no_track))) {
							titleText = getString(R.string.listening_to, title);
						}

						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null && currentItem.isShareableUri()) {
							String itemUri = currentItem.uri;
							if (titleText.length() > 0) {
								titleText += " ";
							}

							titleText += itemUri;
						}
					} else if (playlist != null && playlist.getCurrentIndex() != -1) {
						titleText = trackLabel(playlist.getCurrentItem());
					}

					if (titleText.length() == 0) {
						titleText = getString(R.string.listening_to,
								AppNameResolver.resolveName(this, appNameResId));
					}

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, titleText);
					startActivity(shareIntent);
				}

				retval = true;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				retval = true;
				break;
			}
			// The list position is saved before expanding so the refreshed list can scroll back to
			// it in bindPlaylistList.
			case R.id.refresh: {
				saveListState();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				retval = true;
				break;
			}

			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					retval = true;
				} else {
					retval = false;
				}

				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					retval = true;
				} else {
					retval = false;
				}

				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					retval = true;
				} else {
					retval = false;
				}

				break;
			}
			default: {
				break;
			}
		}

		if (!retval) {
			retval = super.onOptionsItemSelected(item);
		}

		return retval;
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView =
						(TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Scrolling is posted because the scroll view has not been laid out yet,
						// and an immediate scrollTo would not hold.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (id == 3) {
			AudioItem inProgress = pendingTrackInfoItem;
			if (inProgress != null) {
				String inProgressUri = inProgress.uri;
				if (inProgress.type.isLive()) {
					if (isNewErrorHtml(inProgressUri)) {
						Audio278978HtmlListener htmlCallback = new Audio278978HtmlListener(Audio278978.this, inProgress);
						HtmlFetchTask htmlFetchTask = new HtmlFetchTask(htmlCallback);
						trackInfoTask = htmlFetchTask;
						htmlFetchTask.execute(new String[]{inProgressUri});
					} else {
						showTrackInfo(inProgress, TrackInfo.empty());
					}
				} else {
					Audio278978TrackInfoCallback assetCallback = new Audio278978TrackInfoCallback(Audio278978.this, inProgress);
					if (inProgress.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(assetCallback);
						trackInfoTask = assetInfoTask;
						try {
							String assetPath = inProgressUri;
							// Assets sit under the playlist's folder when it has one: folder
							// "music" and URI "a.mp3" open "music/a.mp3".
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
								assetPath = playlist.folder + "/" + inProgressUri;
							}

							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException ioException) {
							ioException.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio278978FallbackRunnable(this, inProgress));
							}
						}
					} else {
						UrlInfoTask urlInfoTask = new UrlInfoTask(assetCallback);
						trackInfoTask = urlInfoTask;
						urlInfoTask.execute(new String[]{inProgressUri});
					}
				}
			} else if (handler != null) {
				// With no pending item, e.g. after a restore that lost it, the error runnable is
				// posted instead.
				handler.post(new Audio278978ErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				int selectedShuffleModeItemId;
				Playlist.PlayOrder mode = loadShuffleMode();
				if (mode == Playlist.PlayOrder.SEQUENTIAL) {
					selectedShuffleModeItemId = R.id.shuffle_mode_off;
				} else {
					selectedShuffleModeItemId = R.id.shuffle_mode_on;
				}

				MenuItem selectedShuffleModeItem = shuffleModeMenu.findItem(selectedShuffleModeItemId);
				if (selectedShuffleModeItem != null) {
					selectedShuffleModeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.RepeatMode mode = loadRepeatMode();
				int selectedRepeatModeItemId;
				switch (mode) {
					case OFF:
						selectedRepeatModeItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						selectedRepeatModeItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selectedRepeatModeItemId = R.id.repeat_mode_all;
						break;
					default:
						selectedRepeatModeItemId = R.id.repeat_mode_off;
						break;
				}

				MenuItem selectedRepeatModeItem = repeatModeMenu.findItem(selectedRepeatModeItemId);
				if (selectedRepeatModeItem != null) {
					selectedRepeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestType = -1;
		pendingRequestIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio278978_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(24L * 60L * 60L * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", showProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.elvezo.inc.persela.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra("com.elvezo.inc.persela.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection,
					BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.elvezo.inc.persela.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.elvezo.inc.persela.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.elvezo.inc.persela.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.elvezo.inc.persela.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.elvezo.inc.persela.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.elvezo.inc.persela.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction(
					"com.elvezo.inc.persela.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.elvezo.inc.persela.Audio278978.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
					"com.elvezo.inc.persela.Audio278978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
					"com.elvezo.inc.persela.Audio278978.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
					"com.elvezo.inc.persela.Audio278978.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
					"com.elvezo.inc.persela.Audio278978.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Updates the seek bar right away with the old service reference if one is still set;
		// onServiceConnected calls it again when the binding completes.
		updateProgressBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable &&
				!Audio278978_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}


		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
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

		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int bestColor, int toolbarTheme) {
		if (bestColor != -1) {
			this.toolbarColor = bestColor;
			LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyColorTheme(toolbarTheme);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}

    /**
     * First step of a ringtone request when write-settings access is missing: confirming opens the
     * system screen for this package with request code 50, which onActivityResult watches for;
     * declining or cancelling drops the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        this.pendingRequestType = requestCode;
        this.pendingRequestIndex = index;
        this.showConfirmDialog(getString(R.string.write_settings_permission_request),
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
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                }
        );
    }

    /**
     * One Toast is reused, so repeated taps replace its text instead of queueing a new toast each
     * time.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Picks the accent color, from the toolbar theme's control color when given -1 or from the
     * passed color otherwise, then derives the inactive tint from it. The accent must be set first
     * because the inactive tint is computed from it. Buttons and time labels take the accent, and
     * the shuffle and repeat indicators take the inactive tint.
     */
    private void applyColorTheme(int toolbarThemeColor) {
        int themeColorAccent = this.accentColor;
        if (toolbarThemeColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColorAccent = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            themeColorAccent = toolbarThemeColor;
        }

        this.accentColor = themeColorAccent;
        this.iconTintColor = this.accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.iconTintColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.accentColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the track is not a live stream, and, for the ringtone type only, that the
     * device has telephony; each failed check shows its own toast instead of starting the service.
     */
    private void startSetRingtoneService(int index, int ringtoneType) {
        boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (!hasExternalStorage) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                            this.getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else if (this.playlist != null) {
            AudioItem item = null;
            if (this.playlist.isValidIndex(index)) {
                item = this.playlist.getItem(index);
            }

            if (item != null) {
                if (!item.type.isLive()) {
                    if (this.hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent ringtoneIntent = new Intent(Audio278978.this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.elvezo.inc.persela.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.elvezo.inc.persela.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        ringtoneIntent.putExtra("com.elvezo.inc.persela.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                                    this.getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE
        // counts as none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Moves the local cursor to the index, then plays only if the adapter has an item there and
     * the service is connected. If the service is not bound yet, the same play intent is used to
     * bind, and onServiceConnected updates the progress bar once the binding completes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = null;
        if (adapter != null) {
            currentItem = adapter.getItem(index);
        }

        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.elvezo.inc.persela.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing titleView makes the next updateProgressBar reload the title from the
            // service.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateProgressBar();
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = this.getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return typeName;
    }

    /**
     * Below Android 6.0 (API 23) no runtime grant exists, so writing system settings counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }

        return granted;
    }

    /**
     * Stores the text in statusText as well as showing it, so it survives recreation and the
     * Stopped handling can compare against it.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Builds an empty playlist shell with this playlist's id, stored modes and activity class, and
     * hands it to the manager through its static current-playlist slot. The intent carries the
     * track array resource ids and asks the manager to save after expanding. The result arrives as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.elvezo.inc.persela.Audio278978.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio278978_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio278978/playlist_759983_633959_278978";
        expander.expansion = Playlist.Expansion.AUTOMATIC;
        expander.playOrder = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio278978_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.elvezo.inc.persela.PlaylistManager.extra.FILES_RES_ID", R.array.Audio278978_track_files);
        expandIntent.putExtra("com.elvezo.inc.persela.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio278978_track_titles);
        expandIntent.putExtra("com.elvezo.inc.persela.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio278978_track_descriptions);
        expandIntent.putExtra("com.elvezo.inc.persela.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio278978_track_types);
        expandIntent.putExtra("com.elvezo.inc.persela.PlaylistManager.extra.FILENAME", "Audio278978_playlist.json");
        expandIntent.putExtra("com.elvezo.inc.persela.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and swaps the playlist into it afterwards, then scrolls
     * back to the saved position. A pending playback request starts the first track only if the
     * service is stopped, or paused on a different playlist.
     */
    private void bindPlaylistList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio278978));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            if (playlistPending && playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrackAt(0);
                }
                playlistPending = false;
            }
        }

    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when it was never stored; loadShuffleMode does the same
     * for PLAYLIST_MODE with SEQUENTIAL.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPrefs = this.getSharedPreferences("com.elvezo.inc.persela.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            mode = Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.PlayOrder loadShuffleMode() {
        Playlist.PlayOrder mode = null;
        SharedPreferences sharedPrefs = this.getSharedPreferences("com.elvezo.inc.persela.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            mode = Playlist.PlayOrder.valueOf(sharedPrefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playOrder;
            } else if (audioService != null) {
                mode = audioService.getPlayOrder();
            } else {
                mode = Playlist.PlayOrder.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1), together with
     * the playlist's state and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist equal to this one, whether or not anything is
     * playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before the options menu exists refreshMenuItem is null, so the request is kept in
     * showProgressWhenReady and carried out in onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            this.showProgressWhenReady = false;
        } else {
            this.showProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        this.showProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again each time, since onStop clears it. The bar is enabled only while
     * the service holds this playlist; with a current track it takes the track's duration as its
     * maximum, shows position and total time (-1 shows "0:00"), and restarts the one-second
     * updater when playing.
     */
    private void updateProgressBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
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

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek the service, and only when it holds this playlist; progress
                // set by code is ignored here.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the playlist to the manager through its static slot before starting SAVE, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.elvezo.inc.persela.Audio278978.PlaylistManager.action.SAVE", null, this, Audio278978_PlaylistManager.class);
        saveIntent.putExtra("com.elvezo.inc.persela.PlaylistManager.extra.FILENAME", "Audio278978_playlist.json");
        Audio278978_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands the newly loaded playlist to the service, keeping the track that is currently playing selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service's playlist is not identical to the old local one, the new list
                // is used only if it matches the service's; otherwise the method returns and
                // leaves the service untouched.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's index does not point at the item it is playing, that item
                    // is looked up in the new list, first by identity and then by URI; for
                    // example, an item at position 3 of the new list yields index 3.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            index = newPlaylist.indexOf(track);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes on the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.elvezo.inc.persela.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.elvezo.inc.persela.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles cache entries with files on disk and with playback,
     * returning a Boolean that is true when any entry changed; onPostExecute then redraws the
     * list. The owner field must be set before execute. The loop stops early once the task is
     * cancelled.
     */
    final class CacheStateTask extends AsyncTask {
        Audio278978 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            String track;
            if (owner.playlist != null && owner.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isCurrent = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    changed = false;

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            track = item.uri;
                            boolean currentItemEquals = item.isSameTrack(currentItem);
                            if (owner.cacheService.contains(track)) {
                                CacheItem cacheItem = owner.cacheService.getItem(track);
                                // An entry marked available is marked unavailable when caching is
                                // disabled, the URI is empty or its cached file no longer exists.
                                if (cacheItem.available && !(cacheEnabled && owner.cacheService != null && track != null && track.length() > 0 && (new File(owner.cacheService.getFilePath(track))).exists())) {
                                    owner.cacheService.setAvailable(track, false);
                                    changed = true;
                                }

                                CacheItem.Status status = cacheItem.status;
                                // With auto download on, a queued, downloadable non-live track
                                // starts downloading; otherwise an entry left as playing or
                                // streaming that is not the service's current track is reset to
                                // stopped.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        owner.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!isCurrent || !currentItemEquals)) {
                                    owner.cacheService.setStatus(track, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets its status from the service:
                            // streaming or playing while it plays, paused while paused.
                            if (isCurrent && currentItemEquals) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(track, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        owner.cacheService.setStatus(track, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(track, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected audio service only the availability check runs.
                    int i = owner.playlist.size();
                    changed = false;

                    for (int count = 0; count < i && !isCancelled(); ++count) {
                        AudioItem currentItem = owner.playlist.getItem(count);
                        if (currentItem != null) {
                            track = currentItem.uri;
                            if (owner.cacheService.contains(track) && owner.cacheService.getItem(track).available && (!cacheEnabled || owner.cacheService == null || track == null || track.length() <= 0 || !(new File(owner.cacheService.getFilePath(track))).exists())) {
                                owner.cacheService.setAvailable(track, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }
    }

	/**
	 * Turns playlist manager broadcasts into the shared playlist. LOADED and EXPANDED replace the
	 * local playlist with the manager's copy, apply the stored modes, sync it into the service and
	 * rebind the list. NOT_LOADED starts an expansion, SAVED is ignored, and an ERROR with status
	 * ERROR_EXPANDING stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.elvezo.inc.persela.Audio278978.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service was holding the old playlist (or none) is decided before the
				// playlist field is replaced, because the comparison needs the old object.
				boolean shouldApplyToService = false;
				if (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					shouldApplyToService = true;
				}

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.PlayOrder shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio278978_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// The stored modes override the saved copy's own modes so the controls and the
					// list agree.
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;
					syncServicePlaylist(playlist);

					bindPlaylistList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// A freshly loaded copy is saved again right away; the EXPANDED branch skips
					// this because its expansion request already asked the manager to save.
					savePlaylist();
					if (shouldApplyToService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateProgressBar();
					if (audioService != null &&
							isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.State.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.elvezo.inc.persela.Audio278978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.elvezo.inc.persela.Audio278978.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean shouldApplyToService = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					shouldApplyToService = true;
				}

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.PlayOrder shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio278978_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;
					syncServicePlaylist(playlist);

					bindPlaylistList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (shouldApplyToService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if (!"com.elvezo.inc.persela.Audio278978.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				if ("com.elvezo.inc.persela.Audio278978.PlaylistManager.broadcast.ERROR".equals(action)) {
					String statusName = intent.getStringExtra("com.elvezo.inc.persela.PlaylistManager.extra.STATUS");
					if (statusName != null) {
						PlaylistStatus status = PlaylistStatus.valueOf(statusName);
						switch (status) {
							case ERROR_EXPANDING: {
								stopRefreshAnimation();
								break;
							}

							default:
								break;
						}
					}
				}
			}
		}
	}

	/**
	 * Updates the controls from playback broadcasts, ignoring any broadcast while the service
	 * holds a different playlist. Each state change ends with a list redraw so row states follow
	 * the service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.elvezo.inc.persela.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.elvezo.inc.persela.extra.STATE");
					switch (AudioService.State.valueOf(state)) {
						// Preparing shows the new title, the pause button and a steady zeroed
						// time, ready for the track to start.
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
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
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

							// Stopping clears the title, except when it already shows the no_track
							// placeholder.
							if (statusText != null &&
									!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						}
						case Playing: {
							// Playing restarts the one-second progress updater through
							// updateProgressBar and stops the blinking.
							Audio278978.this.updateProgressBar();
							Audio278978.this.updatePlayPauseButtons(true);
							if (Audio278978.this.blinker != null && Audio278978.this.currentTimeView != null) {
								Audio278978.this.blinker.stop();
								Audio278978.this.currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						}

						case Paused: {
							Audio278978.this.updatePlayPauseButtons(false);
							if (Audio278978.this.blinker != null) {
								Audio278978.this.blinker.start();
							}

							break;
						}

						default:
							break;
					}
					RecyclerView.Adapter adapter = Audio278978.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else if ("com.elvezo.inc.persela.broadcast.POSITION_CHANGED".equals(action)) {
					if (Audio278978.this.seekBar != null) {
						int position = intent.getIntExtra("com.elvezo.inc.persela.extra.SEEK_POSITION", 0);
						Audio278978.this.seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.elvezo.inc.persela.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String title = intent.getStringExtra("com.elvezo.inc.persela.extra.NOW_PLAYING_TEXT");
					// An empty now-playing text shows the no_track placeholder; while stopped, a
					// real title is replaced by an empty one unless the placeholder is already
					// shown.
					if (title == null || title.length() == 0) {
						title = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
								statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
					setTrackTitle(title);
				} else if (!"com.elvezo.inc.persela.broadcast.TRACK_CHANGED".equals(action)) {
					// An error message from the service is shown in place of the track title.
					if ("com.elvezo.inc.persela.broadcast.ERROR".equals(action)) {
						String errorMessage = intent.getStringExtra("com.elvezo.inc.persela.extra.ERROR_MESSAGE");
						if (errorMessage != null) {
							setTrackTitle(errorMessage);
						}
					}
				}
			}
		}
	}
}
