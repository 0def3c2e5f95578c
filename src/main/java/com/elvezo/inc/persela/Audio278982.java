/*
 * Runs a screen that lists a playlist of audio tracks and controls a bound AudioService through
 * play, pause, seek, previous, next, shuffle and repeat. The playlist is built at once from
 * resource arrays, or, when it is expandable, it is loaded, expanded and saved by the
 * PlaylistManager service, whose results come back as broadcasts to PlaylistManagerReceiver. The
 * service is bound in onStart and released in onStop. AudioServiceReceiver copies the service's
 * state, position and now-playing text into the controls, but only while the service holds this
 * screen's playlist. Shuffle and repeat choices are kept in one preferences file and copied to
 * both the activity's playlist and the service's. A context menu on each track leads to sound
 * setting (write-settings access first, then storage permission), sharing, a track-info dialog
 * filled by background tasks, and cache downloads.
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
import android.content.res.Resources;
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
import android.text.format.DateUtils;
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
 * Acts as the click listener for the transport buttons and as the adapter's track click and
 * context-menu listener. Much of its state is plain fields, so anything that must survive
 * recreation is copied into the instance-state bundle in onSaveInstanceState and read back in
 * onCreate.
 */
public class Audio278982 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Keys into the instance-state bundle. Each one is written in onSaveInstanceState and read in
     * onCreate, so a key renamed in one place must be renamed in the other, or the value silently
     * comes back as null, false or zero.
     */
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Name of the preferences file that holds the shuffle and repeat modes. The list scroll index
     * and player state go to getPreferences instead, which is a separate per-activity file, so the
     * two sets of keys never meet.
     */
    private static final String PREFERENCE_FILE_KEY = "com.elvezo.inc.persela.AudioActivity";

    /**
     * Managed-dialog ids passed to showDialog. onCreateDialog builds each dialog once and
     * onPrepareDialog refills it on every show: EX shows the gathered track info, and GET is the
     * spinner shown while that info is fetched.
     */
    static final int EX_TRACK_INFO_DIALOG = 2;
    static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Context-menu group ids. Every entry stores the track position as its item id, so
     * onContextItemSelected takes the action from getGroupId and the track from getItemId. The ids
     * must stay distinct from each other.
     */
    private static final int RINGTONE_MENU_GROUP = 1;
    private static final int NOTIFICATION_MENU_GROUP = 2;
    private static final int ALARM_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int TRACK_INFO_MENU_GROUP = 6;
    private static final int DOWNLOAD_AND_PLAY_MENU_GROUP = 11;
    private static final int DOWNLOAD_MENU_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
    private static final int PLAY_MENU_GROUP = 14;
    private static final int RESUME_MENU_GROUP = 15;
    private static final int PAUSE_MENU_GROUP = 16;
    private static final int STOP_MENU_GROUP = 17;
    private static final int RESTART_MENU_GROUP = 18;
    private static final int REMOVE_FROM_CACHE_MENU_GROUP = 19;

    /**
     * Request codes for the sound-setting flow. They serve both as permission request codes and as
     * values of pendingPermissionType, and they are mapped to RingtoneManager types in
     * requestStorageAndSet and onRequestPermissionsResult.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It is kept
     * apart from the codes 1 to 3, so a returning settings screen is never mistaken for a
     * permission result.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * Preference keys. CURRENT_TRACK_KEY and LIST_INDEX_KEY are written by saveListState into the
     * per-activity preferences, and the LIST_INDEX_KEY value is read back by populateList. The
     * mode keys live in PREFERENCE_FILE_KEY and store enum names that are read back with valueOf.
     */
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static boolean sFirstRun = true;
    /**
     * Shared by every instance of this screen and consulted only by isParentReachable.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is recorded even when the title view is missing, so it
     * can be saved in the bundle and shown again after recreation. The receivers compare it with
     * the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set only when playerConnection connects, and dropped in onDestroy. Binding is asynchronous,
     * so nearly every use null-checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects. Each context-menu cache action checks it, and when it
     * is null falls back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheRefreshTask cacheTask;
    /**
     * Content view of the track-info dialog. It is inflated once in onCreateDialog, filled in
     * onPrepareDialog, and read in onSaveInstanceState for the scroll offset.
     */
    private View trackInfoView;
    /**
     * True from the moment showTrackInfo opens the info dialog until its OK button or cancel
     * clears it. onPrepareDialog fills the view only while this is true.
     */
    boolean showingTrackInfo;

    /**
     * Scroll offset of the info dialog. It is captured from the live view when state is saved and
     * reapplied after layout in onPrepareDialog. showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo text fields hold what the info dialog shows. showTrackInfo sets them,
     * onPrepareDialog renders them, and the bundle carries them across recreation. An empty or
     * null field hides its whole section.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;
    /**
     * Track whose info is being fetched. The context menu sets it before showDialog,
     * onPrepareDialog starts the fetch for it, and showTrackInfo clears it. It is saved as a
     * parcelable, so a fetch under way when the activity is recreated starts again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch. Cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI recorded as the last bad HTML source. isNewHtml compares against it so that a live
     * stream with this URI gets empty info at once instead of a new fetch. It is saved in the
     * bundle.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist is handled by PlaylistManager. It decides whether onCreate loads or
     * builds the list, whether onRestart reloads it, and whether onStop saves it.
     */
    private boolean playlistExpandable;
    private boolean pendingRefresh;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry of the options menu while the menu shows it, otherwise null.
     * expandRefreshAction and collapseRefreshAction swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the options menu existed.
     * onCreateOptionsMenu then shows the spinner once the item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh entry stays in the options menu. It is set whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * Resource id of the app name used in the fallback share text. The value -1 means it has not
     * been resolved yet, and onCreate resolves it once.
     */
    int appNameResId = -1;

    /**
     * The pending sound request (1 to 3) and the track position it applies to. Both are held
     * across the asynchronous settings and permission steps. -1 means nothing is pending, and
     * every exit path of those flows puts both back to -1.
     */
    private int pendingPermissionType = -1;

    private int pendingPosition = -1;
    /**
     * The activity's copy of the playlist. When the service already holds an equal list, this is
     * replaced by the service's instance, so both share one object with one current index and one
     * state.
     */
    private Playlist playlist;
    private AudioCacheStore cacheSync;
    /**
     * View references looked up lazily and cached. onStop sets seekBar and trackTitleView to null,
     * and playTrack sets trackTitleView to null, so the next use looks the view up again and, for
     * the title, reloads the text from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused Toast, so a new message replaces the one on screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tints for the controls, recomputed by applyThemeColor in onCreate and again when the toolbar
     * swatch is ready. The indicators use the active tint for an enabled mode and the inactive
     * tint otherwise.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound turns true on connection. serviceBinding turns true as soon as bindService is
     * called, so onStart does not bind twice and onStop unbinds whenever a bind was requested,
     * even before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Current phase of the paused-time blink. It is flipped on each blinker tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the UI thread. Track-info results are posted through it so
     * their dialog work runs on that thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Reconciles the two playlists when the service connects. If the service has no list or an
     * empty one, it gets this screen's list without autoplay. If it holds an equal list, the
     * activity adopts the service's instance. Otherwise the service keeps playing whatever it has,
     * and the controls stay inactive because isPlayingCurrentPlaylist is false.
     */
    private ServiceConnection playerConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName className, IBinder service) {
                    audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                    serviceBound = true;
                    // The seek bar is refreshed first, because audioService was null until now and
                    // every earlier call left the bar disabled.
                    updateSeekBar();
                    // The service may already be paused when the screen returns, so the blinking
                    // time display is restarted here; otherwise it would only start on the next
                    // state broadcast.
                    if (audioService.getState() == AudioService.State.Paused &&
                            blinker != null) {
                        blinker.start();
                    }
                    if (playlist != null &&
                            audioService != null) {
                        Playlist serviceList =
                                audioService.getPlaylist();
                        if (serviceList == null || serviceList.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                        } else if (playlist.isSameAs(serviceList)) {
                            playlist = serviceList;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter =
                                    (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                        // pendingRefresh asks that track 0 start as soon as both the playlist and
                        // the service exist. Whichever of this callback and populateList sees both
                        // first does it and clears the flag.
                        if (pendingRefresh) {
                            playTrack(0);
                            pendingRefresh =
                                    false;
                        }
                    }
                    // The indicators are drawn from the saved preferences, not from the service,
                    // so they show the user's last choice even if the service kept other modes.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                }

                @Override
                public final void onServiceDisconnected(ComponentName className) {
                    // Only the bound flag is cleared here. serviceBinding is reset by onStop.
                    serviceBound = false;
                }

            };
    /**
     * Once the cache service connects, it selects the cache file belonging to this screen.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName className, IBinder service) {
                    cacheService =
                            (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                    cacheBound = true;
                    cacheService.selectCache("Audio278982_cache.dat");
                }

                @Override
                public final void onServiceDisconnected(ComponentName className) {
                    cacheBound = false;
                    cacheSync = null;
                }
            };
    /**
     * Blinks the current-time label while playback is paused by flipping its visibility on each
     * tick. Every place that stops the blinker also forces the label visible, so it never stays
     * hidden.
     */
    private Blinker blinker =
            new Blinker(
                    new Runnable() {
                        @Override
                        public final void run() {
                            if (currentTimeView != null) {
                                if (blinkOn) {
                                    currentTimeView.setVisibility(View.VISIBLE);
                                } else {
                                    currentTimeView.setVisibility(View.INVISIBLE);
                                }
                                blinkOn =
                                        !blinkOn;
                            }
                        }
                    });
    /**
     * Refreshes the seek bar and the elapsed time, then posts itself again 1000 ms later for as
     * long as the service reports playing. Once playback stops, the chain ends by itself. A
     * position of -1 means no position, so the label shows 0:00.
     */
    private Runnable progressUpdater =
            new Runnable() {
                @Override
                public final void run() {
                    if (audioService != null) {
                        if (seekBar != null) {
                            int currentPosition = audioService.getCurrentPosition();
                            if (currentPosition != -1) {
                                seekBar.setProgress(currentPosition);
                                setCurrentTime(TimeFormatter.format(currentPosition));
                            } else {
                                seekBar.setProgress(currentPosition);
                                setCurrentTime("0:00");
                            }
                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(progressUpdater, 1000L);
                            }
                        }
                    }
                }

            };

    /**
     * Builds the share text "title (artist, album, year)" with missing parts and their commas left
     * out, adds the URI when the item allows sharing it, and wraps the result in the listening_to
     * string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        // Example: title "Song", no artist, album "LP", year "1999", URI not shareable gives "Song
        // (LP, 1999)". With only the title set there are no brackets at all.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                nowPlaying = title;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying =
                            nowPlaying + " (";
                    if (hasArtist) {
                        nowPlaying =
                                nowPlaying + artist;
                        if (hasAlbum) {
                            nowPlaying =
                                    nowPlaying + ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying =
                                    nowPlaying + ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying =
                                nowPlaying + album;

                        if (hasYear) {
                            nowPlaying =
                                    nowPlaying + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying =
                                nowPlaying + year;
                    }
                    nowPlaying += ')';
                }
                // The URI is appended after a space only when the item says it may be shared, so a
                // private file path is not exposed in the share text.
                if (item.isShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += ' ';
                    }
                    nowPlaying += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                nowPlaying =
                        item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }


    /**
     * Storage step of setting a track as ringtone, notification or alarm. The request is recorded
     * first, because the permission result arrives later in onRequestPermissionsResult and must
     * know which track and which sound type it was for. If permission is already granted, the
     * sound is set at once and the pending values are cleared.
     */
    private void requestStorageAndSet(int requestCode, int position) {
        pendingPermissionType = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When the user has refused before, a confirmation explains the need first. OK asks
            // again using pendingPermissionType as the request code, read at click time. Cancel,
            // any other button or dismissing the dialog drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio278982.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPosition = -1;
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        } else {
            switch (requestCode) {
                case RINGTONE_REQUEST:
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST:
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST:
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks PlaylistManager to load the saved playlist JSON no older than the given age. The
     * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the not-loaded
     * case triggers expandPlaylist.
     */
    private void loadPlaylist(long millisecs) {
        Intent intent =
                new Intent(
                        "com.elvezo.inc.persela.Audio278982.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio278982_PlaylistManager.class);
        intent.putExtra(
                "com.elvezo.inc.persela.PlaylistManager.extra.FILENAME",
                "Audio278982_playlist.json");
        intent.putExtra("com.elvezo.inc.persela.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecs);
        startService(intent);
    }

    /**
     * Final step of an info fetch, reached both when a fetch finishes and directly when nothing
     * needs fetching. The task and pending item are cleared at once, and the view work is posted
     * to the UI-thread handler, so whatever thread calls this, the dialog is touched only there.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask =
                null;
        pendingTrackInfoItem =
                null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            // removeDialog, not dismiss, also drops the spinner from the
                            // activity's managed dialogs, so it is not shown again after
                            // recreation.
                            removeDialog(GET_TRACK_INFO_DIALOG);
                            // A real result gives a title with the current song and a
                            // listener-statistics section. A missing or empty result leaves the
                            // title only and hides that section.
                            if (info != null && info != TrackInfo.empty()) {
                                String eol =
                                        System.getProperty("line.separator");
                                // Example: item title "Radio" and song title "Tune" give "Radio",
                                // a blank line, then "Tune".
                                if (info.getSongTitle().length() > 0) {
                                    trackInfoTitle =
                                            item.title + eol + eol + info.getSongTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }
                                // Builds five lines joined by the platform line separator: online
                                // or offline status, current and unique listeners, peak listeners,
                                // maximum listeners, and bitrate.
                                trackInfoShoutcast =
                                        (info.online != 0
                                                ? getString(R.string.metadata_status_online)
                                                : getString(R.string.metadata_status_offline))
                                                + eol
                                                + getString(
                                                R.string.metadata_current_listeners,
                                                info.currentListeners,
                                                info.uniqueListeners)
                                                + eol
                                                + getString(
                                                R.string.metadata_peak_listeners, info.peakListeners)
                                                + eol
                                                + getString(
                                                R.string.metadata_max_listeners, info.maxListeners)
                                                + eol
                                                + getString(R.string.metadata_bitrate, info.bitrate);
                            } else {

                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }
                            // Artist, album and year are cleared every time, so those sections
                            // stay hidden. The description comes from the playlist item itself.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            // Must be set before showDialog, because onPrepareDialog fills the
                            // view only when this flag is true.
                            showingTrackInfo = true;
                            showDialog(EX_TRACK_INFO_DIALOG);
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
     * Applies the order to this screen's playlist and to the service's list, shuffling each when
     * SHUFFLE is chosen. The service's list is not shuffled again when it already holds the same
     * tracks as ours, so the order is reshuffled only once. The choice is then saved, so
     * getShuffleMode returns it from now on.
     */
    private void setShuffleMode(Playlist.PlayOrder shuffleMode, String message) {
        if (playlist != null) {
            playlist.playOrder = shuffleMode;
            if (shuffleMode == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.playOrder = shuffleMode;
            if (shuffleMode == Playlist.PlayOrder.SHUFFLE) {
                if (playlist != null) {
                    if (!serviceList.hasSameTracks(playlist)) {
                        serviceList.shuffle();
                    }
                } else {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences appPrefs =
                getSharedPreferences(PREFERENCE_FILE_KEY, MODE_PRIVATE);
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                // commit writes at once, so a getShuffleMode call right after already reads the
                // new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL resets the icon and gives it the inactive tint. SHUFFLE keeps the current icon
     * and only switches to the active tint. Any other value is drawn like SEQUENTIAL.
     */
    private void updateShuffleIndicator(Playlist.PlayOrder shuffleMode) {
        Resources res;
        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    res = getResources();
                    shuffleIndicator.setImageDrawable(
                            res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    Resources shuffleResources = getResources();
                    shuffleIndicator.setImageDrawable(
                            shuffleResources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Sets the repeat mode through the service's setter and on the local playlist field, redraws
     * the indicator and saves the mode name. The toast is shown only when a non-empty message is
     * given, so the menu paths pass null to stay quiet.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences appPrefs =
                getSharedPreferences(PREFERENCE_FILE_KEY, MODE_PRIVATE);
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
     * active tint, and ALL_TRACKS the plain icon in the active tint. Any other value is drawn like
     * OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            Resources res;
            switch (repeatMode) {
                case OFF:
                    res = getResources();
                    repeatIndicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    res = getResources();
                    repeatIndicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    res = getResources();
                    repeatIndicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    res = getResources();
                    repeatIndicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button argument. Back or a
     * touch outside the dialog reaches only the cancel listener, which is why the callers also
     * clear their pending state there.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause only when the service is playing and holds this screen's playlist; otherwise
     * play is shown. Example: while the service plays another screen's list, this screen shows
     * play, and pressing it hands this list over.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingCurrent;
        playingCurrent = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Needs the connected cache service to map the URI to its file path. Without it, or for an
     * empty URI, the answer is false.
     */
    private boolean cachedFileExists(String trackUri) {
        return cacheService != null
                && trackUri != null
                && trackUri.length() > 0
                && new File(cacheService.getFilePath(trackUri)).exists();
    }

    /**
     * False for a null URI or for the URI last recorded as bad, which lets onPrepareDialog skip
     * the HTML fetch and show empty info instead.
     */
    private boolean isNewHtml(String itemUrl) {
        return itemUrl != null
                && !itemUrl.equals(lastBadHtml);
    }

    /**
     * Write-settings step of the sound flow. OK opens the system screen for this package, and the
     * return lands in onActivityResult under WRITE_SETTINGS_REQUEST, which moves on to the storage
     * step only if access was granted. Cancel, dismissal or any other button drops the pending
     * request.
     */
    private void requestWriteSettingsAndSet(int requestCode, int position) {
        pendingPermissionType = requestCode;
        pendingPosition = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.elvezo.inc.persela"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPosition = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Hands the playlist over to the service, keeping the service's current track selected
     * when it is also part of the new playlist.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // All callers assign the new list to playlist just before calling, so the identity test
        // compares the service's list with the new one. A service list that is neither identical
        // nor equal belongs to another screen, and the method returns without touching the
        // service.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.sync();
                if (!serviceList.isIdenticalTo(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while it points at the item the
                    // service reports as current. Otherwise that item is searched for in the new
                    // list, first as an item and then by URI. Example: index 3 is stale and the
                    // current item sits at 5 in the new list, so index becomes 5.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's state lets the rows show playing or paused for the right
                // track before any state broadcast arrives.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Empty or null messages are ignored. Otherwise the one cached toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means no color was given: the active tint is then taken from the toolbar theme's control
     * color, and if the theme attribute is missing the previous value is kept. The inactive tint
     * is derived from the active one through the same theme. Play, pause, previous, next and the
     * time and title texts use the active tint. Both indicators start with the inactive tint, and
     * the indicator methods switch an enabled mode to the active one.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeResId), activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, position valid, item
     * not a live stream, and, for a ringtone, a device with a phone radio. The first failure ends
     * the attempt with a long toast. Only a track that passes every check goes to
     * SetRingtoneService with the item, the playlist folder and the sound type.
     */
    private void setTrackAsSound(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                "com.elvezo.inc.persela.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra(
                                "com.elvezo.inc.persela.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra(
                                "com.elvezo.inc.persela.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Selects the position, then asks the service to play it. The adapter must return an item and
     * the service must already be known, otherwise only the selection changes. Autoplay is turned
     * off before the play action, and trackTitleView is set to null so the following seek-bar
     * refresh reloads the title from the service.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.elvezo.inc.persela.extra.TRACK_INDEX", position);
                startService(intent);
                trackTitleView = null;
                // If the connection was lost, the same play intent is used to bind again, and the
                // connection callback then refreshes the seek bar. Otherwise it is refreshed at
                // once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns a RingtoneManager type into its display name for messages. Any other type throws
     * IllegalArgumentException, so callers pass only the three sound types.
     */
    private String getSoundTypeName(int ringtoneType) {
        String soundType;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundType = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundType = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return soundType;
    }

    /**
     * statusText is stored before the view lookup, so the text survives in the bundle even if the
     * title view is not there.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Sets up an empty playlist with this screen's id, the saved play order and repeat mode, and
     * the activity class, and makes it PlaylistManager's current playlist before asking for
     * expansion. The intent carries only resource ids and the file name. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status collapses it, and the expanded list is saved
     * by the manager.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent(
                        "com.elvezo.inc.persela.Audio278982.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio278982_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId =
                "Audio278982/playlist_759983_633959_278982";
        builder.expansion = Playlist.Expansion.AUTOMATIC;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Playlist playlist = builder.build();
        Audio278982_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra(
                "com.elvezo.inc.persela.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio278982_track_files);
        intent.putExtra(
                "com.elvezo.inc.persela.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio278982_track_titles);
        intent.putExtra(
                "com.elvezo.inc.persela.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio278982_track_descriptions);
        intent.putExtra(
                "com.elvezo.inc.persela.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio278982_track_types);
        intent.putExtra(
                "com.elvezo.inc.persela.PlaylistManager.extra.FILENAME",
                "Audio278982_playlist.json");
        intent.putExtra("com.elvezo.inc.persela.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        expandRefreshAction();
    }

    /**
     * Creates the adapter on the first call, with the activity as context and as both listeners,
     * and later only swaps the playlist in. The list then scrolls back to the saved first visible
     * row, or the top when none was saved.
     */
    private void populateList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter =
                        new PlaylistAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio278982);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A requested refresh starts track 0 only when the service is stopped, or paused on
            // another screen's list. A service paused on this list is left alone so it can resume.
            // The flag is cleared either way.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean playingCurrentPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * getSharedPreferences returns an object, so in practice the stored name, or OFF when nothing
     * is stored, decides. The playlist, service and OFF fallbacks run only if that lookup gives
     * null. A stored name that is not a RepeatMode makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences appPrefs =
                getSharedPreferences(PREFERENCE_FILE_KEY, MODE_PRIVATE);
        if (appPrefs != null) {
            repeatMode =
                    Playlist.RepeatMode.valueOf(
                            appPrefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, for the play order: the stored name wins, SEQUENTIAL is the
     * default, and an unknown stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.PlayOrder getShuffleMode() {
        Playlist.PlayOrder shuffleMode = null;
        SharedPreferences appPrefs =
                getSharedPreferences(PREFERENCE_FILE_KEY, MODE_PRIVATE);
        if (appPrefs != null) {
            shuffleMode =
                    Playlist.PlayOrder.valueOf(
                            appPrefs.getString(PLAYLIST_MODE_KEY, Playlist.PlayOrder.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playOrder;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlayOrder();
            } else {
                shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, where -1 (nothing fully visible or an empty list) becomes
     * 0, together with the playlist's state and current index. It runs in onPause and before a
     * refresh, so returning to the screen scrolls back to the same place.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
            if (appPrefs != null) {
                SharedPreferences.Editor editor = appPrefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Says whether the service holds a playlist equal to this screen's, whatever its playback
     * state. This is what decides whether service broadcasts and the seek bar apply to this
     * screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings permission comes with installation, so only newer versions
     * ask the system.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as a phone. Only a reported PHONE_TYPE_NONE marks a device
     * without a phone radio, which cannot take a ringtone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh icon with a progress view. If the options menu has not been built yet,
     * the request is kept in startProgressWhenReady and onCreateOptionsMenu shows the spinner
     * later.
     */
    private void expandRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon and drops any deferred spinner request, so a menu built later does
     * not show a stale spinner.
     */
    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Finds the seek bar again on every call, because onStop drops the cached one. The bar is
     * enabled only while the service holds this screen's playlist. The title is loaded from the
     * service only when trackTitleView was dropped, so a title set by broadcasts is not
     * overwritten.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null &&
                    isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 from the service means no known position or duration, so the bar starts
                    // at 0 and both labels show 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(
                                TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(
                                TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second progress updater, which keeps rescheduling itself
                    // until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                SeekBar.OnSeekBarChangeListener seekBarChangeListener =
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress,
                                                                boolean fromUser) {
                                // Only user drags move playback, and only on this screen's list.
                                // Progress set from code does not seek, which would otherwise feed
                                // back into itself. The elapsed time still follows the thumb.
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }

                        };
                seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist is handed to PlaylistManager through its static setter, because the intent
     * carries only the file name. The PLAYLIST_SAVED broadcast that follows needs no handling.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent(
                        "com.elvezo.inc.persela.Audio278982.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio278982_PlaylistManager.class);
        intent.putExtra(
                "com.elvezo.inc.persela.PlaylistManager.extra.FILENAME",
                "Audio278982_playlist.json");
        Audio278982_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as a row with no adapter position, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry carries the track position as its item id for onContextItemSelected. The info
     * entry needs an item to show its title. The ringtone entry is offered only on devices with a
     * phone radio, matching the refusal in setTrackAsSound.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneDevice()) {
                menu.add(RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ALARM_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio278982_activity_title);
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

    /**
     * The system settings screen gives no useful result code, so write access is checked again
     * directly. If it is granted and a request is pending, the flow moves on to the storage step;
     * otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPosition != -1) {
                    requestStorageAndSet(pendingPermissionType, pendingPosition);
                }
            } else {
                pendingPermissionType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this screen's playlist to the service and starts it at the current index, or 0
     * without a playlist. Pause and stop go straight to the service. Previous and next move the
     * service only while it holds this list; otherwise they just move the highlighted row without
     * playing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.elvezo.inc.persela.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.elvezo.inc.persela.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                // Shuffle toggles between the two orders. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS
                // and back to OFF, each with a toast naming the new mode.
                if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * getItemId is the track position and getGroupId the action. An id of -1 and unknown groups go
     * to the superclass and return its answer; every known group reports true even when its checks
     * stop it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case RINGTONE_MENU_GROUP:
                    if (ringtoneMenuEnabled) {
                        // When write access is already there, the flow goes straight to the
                        // storage permission step. Otherwise the settings screen comes first, and
                        // onActivityResult continues the flow.
                        if (canWriteSettings()) {
                            requestStorageAndSet(RINGTONE_REQUEST, itemId);
                            break;
                        }
                        requestWriteSettingsAndSet(RINGTONE_REQUEST, itemId);
                    }
                    break;
                case NOTIFICATION_MENU_GROUP:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(NOTIFICATION_REQUEST, itemId);
                            break;
                        }
                        requestWriteSettingsAndSet(NOTIFICATION_REQUEST, itemId);
                    }
                    break;
                case ALARM_MENU_GROUP:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(ALARM_REQUEST, itemId);
                            break;
                        }
                        requestWriteSettingsAndSet(ALARM_REQUEST, itemId);
                    }
                    break;
                case SHARE_MENU_GROUP:
                    if (shareMenuEnabled) {
                        Intent intent;
                        // A track shares its own now-playing text. The app-name text is the
                        // fallback when that text is empty.
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                String nowPlaying = getNowPlayingText(track);
                                String shareText = nowPlaying.length() == 0
                                        ? getString(R.string.listening_to, AppNameResolver.resolveName(this, appNameResId))
                                        : nowPlaying;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only records the track and opens the spinner. onPrepareDialog starts the actual
                // fetch for the recorded track.
                case TRACK_INFO_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            pendingTrackInfoItem = track;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                case DOWNLOAD_AND_PLAY_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        // Only downloadable, non-live tracks are fetched. The bound call's last
                        // argument and the AUTOPLAY extra of the intent path carry the same
                        // play-after-download choice.
                        if (track != null && track.isDownloadable() && !track.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.elvezo.inc.persela.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elvezo.inc.persela.extra.FROM_URI", track.uri);
                                intent.putExtra("com.elvezo.inc.persela.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case DOWNLOAD_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null && track.isDownloadable() && !track.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.elvezo.inc.persela.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elvezo.inc.persela.extra.FROM_URI", track.uri);
                            intent.putExtra("com.elvezo.inc.persela.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case CANCEL_DOWNLOAD_MENU_GROUP:
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case PLAY_MENU_GROUP:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case RESUME_MENU_GROUP:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case PAUSE_MENU_GROUP:
                    // Pause and stop act only when the chosen row is the current track of the
                    // service's list, so a menu on another row cannot pause what is playing.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case STOP_MENU_GROUP:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // For the track the service is playing, playback seeks to 0 and the stored
                // progress is reset. For any other track, only the stored progress is reset, which
                // needs the cache service. Rows are redrawn only if something changed.
                case RESTART_MENU_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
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
                case REMOVE_FROM_CACHE_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(track.uri);
                                break;
                            }
                            Intent intent = new Intent("com.elvezo.inc.persela.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elvezo.inc.persela.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Inflates the control bar into its stub, wires the buttons, sets up the list and restores the
     * saved fields. It then chooses where the playlist comes from. Media volume is tied to the
     * hardware keys, and the tints are applied last, once the controls exist.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio278982_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // If the stub inflates nothing, it is hidden so it takes no space.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppNameResolver.resolveId(this);
        }
        boolean trackInfoPending;
        if (bundle != null) {
            // An info fetch or an open info dialog from before recreation counts as pending track
            // info.
            boolean wasShowing = showingTrackInfo = bundle.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = bundle.getString(LAST_BAD_7_HTML_KEY);
            pendingTrackInfoItem = (AudioItem) bundle.getParcelable(GETTING_TRACK_INFO_KEY);
            trackInfoPending = pendingTrackInfoItem != null || wasShowing;
            trackInfoTitle = bundle.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = bundle.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = bundle.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = bundle.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = bundle.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = bundle.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = bundle.getInt(TRACK_INFO_SCROLLY_KEY, 0);
            statusText = bundle.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = bundle.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = bundle.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        } else {
            trackInfoPending = false;
        }
        pendingRefresh = false;
        // When no load is under way, an expandable list is loaded through PlaylistManager, which
        // answers with a broadcast. A fixed list is built from the resource arrays right here and
        // shown at once.
        if (!Audio278982_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio278982_track_types,
                    R.array.Audio278982_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Only use the saved playlist when it is less than a day old, unless track info is being restored
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio278982/playlist_759983_633959_278982";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audio278982_track_files,
                        R.array.Audio278982_track_titles,
                        R.array.Audio278982_track_descriptions,
                        R.array.Audio278982_track_types);
                resourceBuilder.expansion = Playlist.Expansion.AUTOMATIC;
                resourceBuilder.playOrder = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                populateList();
            }
        } else {
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio278982_track_types, R.array.Audio278982_track_files);
            }
            if (Audio278982_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }
        // Makes the hardware volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setUp(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        applyThemeColor(-1);
    }

    /**
     * The info dialog is built once around trackInfoView, and onPrepareDialog refills it each time
     * it is shown. OK and cancel both clear showingTrackInfo so it is not reopened after
     * recreation. Cancelling the spinner cancels the running fetch, interrupting it, and drops the
     * spinner and the pending item.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case EX_TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int button) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case GET_TRACK_INFO_DIALOG:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(GET_TRACK_INFO_DIALOG);
                            }
                        }
                    });
                    break;
                }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is always shown as an icon action when enabled. Refresh stays only for an expandable
     * playlist, and its item is remembered so a spinner requested earlier can be shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                expandRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels any info fetch so no result is shown for a destroyed activity, and drops the service
     * reference.
     */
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
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved first, because expansion replaces the list and
            // populateList scrolls back to the saved row.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Prefers the service's now-playing text, unless it is the no_track placeholder, and
            // adds the item's URI when it may be shared. Without a current service track, the
            // playlist's current item is described instead, and the app name is the last fallback.
            case R.id.share:
                {
                    String nowPlaying = "";
                    if (audioService != null && audioService.hasCurrentTrack()) {
                        String serviceText = audioService.getNowPlayingText();
                        if (serviceText != null && serviceText.length() > 0
                                && !serviceText.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, serviceText);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isShareableUri()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying = nowPlaying + " ";
                            }
                            nowPlaying = nowPlaying + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                    }
                    String shareText = nowPlaying.length() == 0
                            ? getString(R.string.listening_to, AppNameResolver.resolveName(this, appNameResId))
                            : nowPlaying;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    /**
     * Runs on every showDialog. For the info dialog, each section (artist, album, year, listener
     * statistics, description) shows its heading, divider and text only when its text is
     * non-empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == EX_TRACK_INFO_DIALOG) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after layout, when the description's
                            // height is known. An earlier scrollTo would be clamped to a shorter
                            // view.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GET_TRACK_INFO_DIALOG) {
            // Picks the fetch for the pending track. A live stream reads HTML unless its URI was
            // the last bad one, in which case empty info is shown at once. An asset is read from
            // the app's assets, and anything else is read by URL.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isNewHtml(item.uri)) {
                        Audio278982HtmlListener listener = new Audio278982HtmlListener(this, item);
                        HtmlFetchTask shoutcastTask = new HtmlFetchTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    Audio278982TrackInfoCallback listener = new Audio278982TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "tracks" and URI "a.mp3" give "tracks/a.mp3". A null
                            // or empty folder leaves "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio278982FallbackRunnable(this, item));
                            }
                        }
                    } else {
                        UrlInfoTask remoteTask = new UrlInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio278982ErrorRunnable(this));
            }
        }
    }

    /**
     * Ticks the submenu entries that match the saved shuffle and repeat modes. Repeat values other
     * than the three known ones tick OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets the sound for the recorded position only when the first result is a grant. Empty
     * results, as from an interrupted request, count as a refusal. The pending values are cleared
     * in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPosition = -1;
    }

    /**
     * When an expandable screen returns from being stopped, it follows the manager's status: an
     * expanded playlist is expanded again, and a saved one is reloaded if it is less than a day
     * old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio278982_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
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

    /**
     * The scroll offset is read from the live view only while the info dialog is open. Otherwise
     * the earlier value stays in the field.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
        }
        bundle.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        bundle.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }
        bundle.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        bundle.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        bundle.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        bundle.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        bundle.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        bundle.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
        bundle.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        bundle.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        bundle.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the service unless a bind is already done or under way, and registers each receiver
     * only when none is registered. onStop sets the receiver fields to null, so every start
     * registers them again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.elvezo.inc.persela.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elvezo.inc.persela.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elvezo.inc.persela.broadcast.STATE_CHANGED");
            filter.addAction("com.elvezo.inc.persela.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elvezo.inc.persela.broadcast.POSITION_CHANGED");
            filter.addAction("com.elvezo.inc.persela.broadcast.TRACK_CHANGED");
            filter.addAction("com.elvezo.inc.persela.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elvezo.inc.persela.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elvezo.inc.persela.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elvezo.inc.persela.Audio278982.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elvezo.inc.persela.Audio278982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elvezo.inc.persela.Audio278982.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elvezo.inc.persela.Audio278982.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elvezo.inc.persela.Audio278982.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // The service may already be bound from before, so the seek bar is refreshed here and does
        // not wait for a broadcast.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on every stop, unless a save is already running.
        if (playlistExpandable && !Audio278982_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds whether the connection finished or is still pending, because bindService was
        // called in both cases.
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
        // The cached views are dropped, and the next start finds them again. The spinner is
        // collapsed because no menu update reaches a stopped screen.
        trackTitleView = null;
        seekBar = null;
        collapseRefreshAction();
    }

    /**
     * -1 as the background means no swatch color, and the control bar keeps its background. The
     * foreground is passed on, and there -1 means derive the tint from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    /**
     * Applies PlaylistManager results. A loaded or expanded list replaces this screen's list, gets
     * the saved modes, is synced with the service, shown and drawn. A list that could not be
     * loaded is rebuilt by expansion. An error with ERROR_EXPANDING status only collapses the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elvezo.inc.persela.Audio278982.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service takes the new list only if it
                // has none or holds an equal copy of the old one, so a list playing for another
                // screen is not replaced.
                boolean shouldApplyToService =
                        audioService != null &&
                                (audioService.getPlaylist() == null
                                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                        Audio278982_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    populateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved back at once, since it now carries the current modes.
                    savePlaylist();
                    if (shouldApplyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A service paused on this list resumes the blinking time display, just as
                    // onServiceConnected does.
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.elvezo.inc.persela.Audio278982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.elvezo.inc.persela.Audio278982.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldApplyToService =
                        audioService != null &&
                                (audioService.getPlaylist() == null
                                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                        Audio278982_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    populateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (shouldApplyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner collapses whether or not a list came back.
                collapseRefreshAction();
            } else if (!"com.elvezo.inc.persela.Audio278982.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.elvezo.inc.persela.Audio278982.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.elvezo.inc.persela.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name it does not know.
                    PlaylistStatus stat = PlaylistStatus.valueOf(status);
                    switch (stat) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this screen's playlist, so playback of
     * another list never drives these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.elvezo.inc.persela.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.elvezo.inc.persela.extra.STATE");
                    // The state extra must name an AudioService.State. A missing extra makes
                    // valueOf throw.
                    AudioService.State newState = AudioService.State.valueOf(stateName);
                    switch (newState) {
                        // Preparing shows the new title and the pause button, stops the blink with
                        // the time visible, and resets the time to 0:00 until playback starts.
                        case Preparing:
                            if (audioService != null) {
                                String title =
                                        audioService.getNowPlayingText();
                                setTrackTitle(title);
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            // Stopped resets the bar and time and shows play. The title is blanked
                            // unless it is the no_track placeholder.
                            if (seekBar == null) {
                                seekBar =
                                        (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing refreshes the whole seek bar, which also restarts the
                            // progress updater.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so each row's playing, paused or
                    // stopped marker matches the service.
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.elvezo.inc.persela.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int pos =
                                intent.getIntExtra("com.elvezo.inc.persela.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                } else if ("com.elvezo.inc.persela.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.elvezo.inc.persela.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track placeholder. While the service is stopped, new
                    // text is blanked unless the title already shows that placeholder, so the
                    // stopped screen does not show a stale track name.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null
                            &&
                            audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.elvezo.inc.persela.broadcast.TRACK_CHANGED".equals(action)
                        && "com.elvezo.inc.persela.broadcast.ERROR".equals(action)) {
                    // An error broadcast shows its message in place of the title.
                    String errorMsg = intent.getStringExtra("com.elvezo.inc.persela.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    /**
     * In the background, walks the playlist and brings each track's cache entry in line with the
     * files on disk and with the service's playback. It returns whether any entry changed, and
     * onPostExecute then redraws the rows. Cancellation is checked before each track.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Void, Boolean> {
        Audio278982 activity;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null &&
                    activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, an empty item stands in for the current
                    // one, so no track here is treated as the one playing.
                    AudioItem nowPlaying = playingCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int pos = 0; pos < trackCount && !isCancelled(); pos++) {
                        AudioItem item =
                                activity.playlist.getItem(pos);
                        if (item != null) {
                            String trackUri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(nowPlaying);
                            if (activity.cacheService.contains(trackUri)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(trackUri);
                                // A downloaded entry whose file is gone (or caching is off) is no longer downloaded
                                if (cacheItem.available && !(cacheEnabled && activity.cachedFileExists(trackUri))) {
                                    activity.cacheService.setAvailable(trackUri, false);
                                    changed = true;
                                }

                                CacheItem.Status status = cacheItem.status;
                                // With auto-download on, a queued downloadable non-live track
                                // starts downloading. Otherwise a PLAYING or STREAMING mark left
                                // on a track that is no longer current is put back to STOPPED.
                                if (autoDownload
                                        && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() &&
                                            !item.type.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING
                                        || status == CacheItem.Status.STREAMING)
                                        && (!playingCurrentPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setStatus(trackUri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry takes the service's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Other states leave it as
                            // it is.
                            if (playingCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(trackUri, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(trackUri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(trackUri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the availability pass runs: a downloaded entry whose
                    // file is gone, or any downloaded entry when caching is off, is marked
                    // unavailable.
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int pos = 0; pos < trackCount && !isCancelled(); pos++) {
                        AudioItem item =
                                activity.playlist.getItem(pos);
                        if (item != null) {
                            String trackUri = item.uri;
                            if (activity.cacheService.contains(trackUri)
                                    && activity.cacheService.getItem(trackUri).available
                                    && !(cacheEnabled && activity.cachedFileExists(trackUri))) {
                                activity.cacheService.setAvailable(trackUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Rows are redrawn only for a task that finished uncancelled and changed at least one
            // entry.
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
