/*
 * Runs a playlist screen for audio tracks. It builds or loads a playlist, shows it in a
 * RecyclerView, and drives playback through a bound AudioService and download state through a
 * bound AudioCacheService. onStart binds both services and registers three local receivers, and
 * onStop undoes each of those steps, so every visible period pairs one bind with one unbind. The
 * connection callbacks and broadcasts update the shared fields playlist, audioService and
 * audioCacheService, and the UI helpers read those fields to redraw the seek bar, times, title,
 * buttons and mode icons. Context-menu actions either set a track as a system sound after a
 * permission chain or share, download and control it, while a two-stage dialog flow fetches and
 * shows track metadata.
 */
package com.miletia.trumpetsound.trumpetmusic;

import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
import java.util.ArrayList;

/**
 * Acts as the adapter's row-click and context-menu listener and as the click listener for the
 * player controls. Each callback is dispatched by view id or by menu group inside this class.
 */
public class Audio453470 extends AndromoActivity implements
        TrackListAdapter.ItemClickListener,
        TrackListAdapter.ContextMenuListener,
        View.OnClickListener {
    private static boolean sShowHints = true;
    /**
     * One checker is shared by every instance of the activity. isParentReachable passes it this
     * activity and the "material" argument on each call.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    /**
     * Holds the toolbar swatch color. It is set only when onToolbarSwatchReady receives a value
     * other than -1, and it is then painted onto the music controls overlay.
     */
    private int toolbarColor;
    /**
     * Holds the last text passed to setTrackTitleText. It is stored even when the title view is
     * not found, so broadcasts and updatePlaybackUi can compare it with the no_track string. It is
     * saved as StatusText and reapplied in onCreate.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected. It is cleared only in onDestroy, not when the
     * service disconnects, so most callers test it for null and some also test isServicePlaylist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache connection callback and its disconnect or onStop. The cache bind
     * itself is guarded by cacheBindRequested, not by this flag.
     */
    private boolean cacheBound;
    /**
     * Set before bindService in onStart and reset when onStop unbinds. It keeps onStart from
     * binding the cache service twice and onStop from unbinding a connection that was never
     * requested.
     */
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A sync task is created on every cache connection and cancelled in onStop, so at most one
     * started from this field runs at a time.
     */
    private PlaylistCacheSyncTask currentSyncTask;
    /**
     * Inflated once per TRACK_INFO dialog in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text. It is reset to 0 for each new fetch, captured in
     * onSaveInstanceState while the dialog shows, and reapplied by a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the dialog's content. They are written by the metadata callbacks,
     * saved under matching keys, and read in onPrepareDialog, where an empty or null value hides
     * that row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a metadata fetch is in progress for this item. It is saved as
     * GettingTrackInfo, so a recreated activity shows the progress dialog again and
     * onPrepareDialog restarts the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when a result arrives.
     */
    MetadataTask trackInfoTask;
    /**
     * Marked volatile. hasChangedHtml compares a live stream's uri with it, and it is saved and
     * restored as LastBad7Html.
     */
    volatile String lastBad7Html;
    /**
     * When true, the playlist comes from the playlist manager service (load or expand) instead of
     * the resource arrays, and onStop saves it. It is restored from saved state.
     */
    private boolean playlistExpandable;
    /**
     * Requests one play of track 0 once both the playlist and the service are ready.
     * refreshPlaylistAdapter or onServiceConnected consumes it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the options menu. It is null before the menu exists and whenever
     * needRefreshAction is false, so the show and hide helpers check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to expand the refresh action before the menu item exists.
     * onCreateOptionsMenu applies it, and it is saved as StartProgressWhenActionReady.
     */
    private boolean progressActive;
    /**
     * Keeps the refresh item in the options menu. It is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is, or should be, on screen. Its OK button and its cancel
     * listener clear it, and onCreate restores it from saved state.
     */
    boolean showingTrackInfo;
    /**
     * The list's playlist. It may be replaced by the service's own instance when isSamePlaylist
     * matches, so both then share one current index and state.
     */
    private Playlist playlist;
    /**
     * The cache service, once connected. It is handed to the audio service as its status updater
     * and nulled on disconnect.
     */
    private AudioCacheApi statusUpdater;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;
    /**
     * -1 means not yet looked up. onCreate resolves it once, and the share fallbacks read the app
     * name through it.
     */
    int appNameResId = -1;
    /**
     * The pending request code and position describe one set-sound request waiting for a
     * permission. -1 in both means none is pending. onRequestPermissionsResult and
     * onActivityResult read and then reset them.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast.
     */
    private Toast toast = null;
    /**
     * These are the starting tints until applyThemeColors replaces them. primaryColor is kept as
     * is when the theme cannot be resolved.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * serviceBound tracks the live connection, and bindRequested tracks an outstanding bindService
     * call. onStart binds only when both are false.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * All five flags start true. The first four gate both the context menu entries and their
     * handlers, and shareActionEnabled gates the toolbar share action.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true,
            shareEnabled = true, shareActionEnabled = true;
    /**
     * The visibility the next blink tick applies to the elapsed-time view. Because it starts
     * false, the first tick hides the view.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so Runnables posted to it run on the activity's thread. The
     * metadata callbacks post their dialog changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation is read in onCreate. It stays -1 if no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Comes from the AutoPlayTrack intent extra. -1 means none, and a consumer resets it to -1
     * after playing once.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles the service's playlist with this activity's playlist once the audio service
     * connects, then runs any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a LocalBinder; the service instance is taken from its
            // serviceReference.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;
            // The cache service may have connected first. Whichever connection finishes second
            // links the status updater.
            if (statusUpdater != null && audioService != null) {
                audioService.setStatusUpdater(statusUpdater);
            }

            updatePlaybackUi();

            // A service paused on this playlist makes the elapsed time blink, the same as a Paused
            // broadcast does.
            if (audioService != null && isServicePlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist matched by isSamePlaylist is adopted, so the
                // adapter shows the service's index and state. A different non-empty playlist is
                // left alone, and the else branch hands over this activity's playlist only when
                // the service has none or an empty one.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit autoPlayTrack takes precedence over autoPlayPending. Both are
                // cleared so the track plays only once, and playTrackAt here does not check the
                // player state.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes here. audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Points the bound cache service at "audio_cache.dat". If another non-empty file is loaded,
     * that cache is registered and saved under its old name before the switch, so its entries are
     * kept. The length test is always true for this literal. The service then becomes the audio
     * service's status updater, and a PlaylistCacheSyncTask brings the list's entries up to date.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;

            String filename = "audio_cache.dat";
            if (filename.length() > 0) {
                if (audioCacheService.cache != null) {
                    if (!filename.equals(audioCacheService.currentFilename)) {
                        if ((audioCacheService.currentFilename == null) ||
                                (audioCacheService.currentFilename.length() <= 0)) {
                            audioCacheService.setCurrentFile(filename, true);
                        } else {
                            AudioCacheService.registerCache(audioCacheService.currentFilename, audioCacheService.cache);
                            audioCacheService.saveCache(audioCacheService.currentFilename);
                            audioCacheService.setCurrentFile(filename, false);
                        }
                    }
                } else {
                    audioCacheService.setCurrentFile(filename, false);
                }
            }

            // Merge the activity's own cache file into the shared one
            String legacyCacheFilename = "Audio453470_cache.dat";
            if ((legacyCacheFilename.length() > 0) &&
                    (!AudioCacheService.isNotFound(audioCacheService, legacyCacheFilename)) &&
                    (!legacyCacheFilename.equals(audioCacheService.currentFilename))) {
                // AudioCacheLoader is started on the cache service's context with the legacy file
                // name and MERGE_AND_DELETE set to true.
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.miletia.trumpetsound.trumpetmusic.extra.FILENAME", legacyCacheFilename);
                intent.putExtra("com.miletia.trumpetsound.trumpetmusic.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }

            statusUpdater = audioCacheService;
            if (audioService != null) {
                audioService.setStatusUpdater(statusUpdater);
            }

            // A new sync task runs on every cache connection, reading the activity's playlist and
            // both services in the background.
            currentSyncTask = new PlaylistCacheSyncTask();
            currentSyncTask.activity = Audio453470.this;
            currentSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            statusUpdater = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible. startBlink posts the
     * first tick after intervalMillis, and stopTrackBlink stops the scheduler and leaves the view
     * visible.
     */
    private BlinkScheduler blinkScheduler = new BlinkScheduler(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Applies blinkVisible, then inverts it. Starting from false, the ticks go hide,
                // show, hide, and so on, giving the blink.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runs the seek bar's progress loop. Each run copies the service position into the bar and the
     * elapsed text, then reposts itself one second later only while isPlaying is true, so a pause
     * or stop ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int currentMillisecs = audioService.getCurrentPosition();
                // -1 means the service has no position. The text shows 0:00 instead of formatting
                // -1.
                if (currentMillisecs != -1) {
                    seekBar.setProgress(currentMillisecs);
                    setElapsedTimeText(TimeFormat.format(currentMillisecs));
                } else {
                    seekBar.setProgress(currentMillisecs);
                    setElapsedTimeText("0:00");
                }
                // The repost goes through the seek bar's own queue, so the loop only lives while a
                // seek bar was found.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * These ids are shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    protected static class DialogId {
        static final int TRACK_INFO = 2;
        static final int GETTING_TRACK_INFO = 3;
    }

    /**
     * Codes 1 to 3 serve both as permission request codes and as keys for the sound type in the
     * switches. Code 50 marks the return from the system write-settings screen.
     */
    static class RequestCode {
        static final int RINGTONE = 1;
        static final int NOTIFICATION = 2;
        static final int ALARM = 3;
        static final int WRITE_SETTINGS = 50;
    }

    /**
     * These values are sent to SetRingtoneService as RINGTONE_TYPE. ALARM is 4 while
     * RequestCode.ALARM is 3, so request codes are always mapped through a switch, never passed on
     * directly.
     */
    static class RingtoneType {
        static final int RINGTONE = 1;
        static final int NOTIFICATION = 2;
        static final int ALARM = 4;
    }

    /**
     * Each context menu item's group says which action it is, and its item id carries the list
     * position. Groups 11 to 19 appear as plain literals in onCreateItemContextMenu and
     * onContextItemSelected.
     */
    static class ContextMenuGroup {
        static final int RINGTONE = 1;
        static final int NOTIFICATION_SOUND = 2;
        static final int ALARM_SOUND = 3;
        static final int SHARE = 4;
        static final int TRACK_INFO = 6;
    }

    /**
     * Builds a "listening to" share text for one item. A titled item gets its title plus optional
     * details in parentheses and, when it shares its uri, the uri. An untitled item falls back to
     * its uri. A null item, or one with no title and no uri, leaves the label empty, and the empty
     * label still goes through the listening_to format.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";
        if (item != null) {
            String desc = item.title;
            if (desc != null && desc.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Example: title "Solo", artist "A", no album, year "1999" gives "Solo (A, 1999)".
                // With only an album "B", it gives "Solo (B)".
                if (haveArtist || haveAlbum || haveYear) {
                    desc += " (";
                    if (haveArtist) {
                        desc += artist;
                        if (haveAlbum) {
                            desc += ", " + album;
                        }
                        if (haveYear) {
                            desc += ", " + year;
                        }
                    } else if (haveAlbum) {
                        desc += album;
                        if (haveYear) {
                            desc += ", " + year;
                        }
                    } else if (haveYear) {
                        desc += year;
                    }
                    desc += ")";
                }
                // The uri is appended only on the titled path. Example: "Solo (A) " followed by
                // the item's uri.
                if (item.shouldShareUri()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
                trackLabel = desc;
            } else {
                // The untitled path uses the bare uri without consulting shouldShareUri.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackLabel = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * The request code and list position are stored before any prompt, because the permission
     * result arrives later in onRequestPermissionsResult, which reads pendingPosition back as
     * the position. When the permission is already granted, the sound is set at once and both
     * fields return to -1. A request code outside RequestCode 1 to 3 sets nothing.
     */
    private void checkStoragePermissionThenSet(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the explanation dialog comes first. Its OK
            // button makes the same request using the stored pendingRequestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Cancel, and any button other than OK, drops the pending request so no
                        // later result acts on it.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio453470.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };

                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                // With no rationale needed, the system prompt appears at once. Its answer arrives
                // in onRequestPermissionsResult with this same request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        } else {
            // With the permission already held, the request code maps straight to the matching
            // RingtoneType.
            switch (requestCode) {
                case RequestCode.RINGTONE: {
                    setAsSound(position, RingtoneType.RINGTONE);
                    break;
                }
                case RequestCode.NOTIFICATION: {
                    setAsSound(position, RingtoneType.NOTIFICATION);
                    break;
                }
                case RequestCode.ALARM: {
                    setAsSound(position, RingtoneType.ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Starts the playlist manager's LOAD action for the JSON file, passing maxAgeMilliSecs as
     * MAX_AGE_MILLISECS. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, and the second triggers expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.miletia.trumpetsound.trumpetmusic.Audio453470.PlaylistManager.action.LOAD",
                null, this, Audio453470_PlaylistManager.class);
        intent.putExtra("com.miletia.trumpetsound.trumpetmusic.PlaylistManager.extra.FILENAME",
                "Audio453470_playlist.json");
        intent.putExtra("com.miletia.trumpetsound.trumpetmusic.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. Artist, album and year are always emptied, so
     * those rows hide in onPrepareDialog, and the description comes from the item.
     */
    private void setStreamTrackInfo(AudioItem item, TrackMetadata metadata) {
        // The comparison is by reference to what TrackMetadata.empty() returns. That result takes
        // the plain branch: the item title and an empty trackInfoShoutcast, which hides that row.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String nl = System.getProperty("line.separator");
            // Example: item "Radio" with song "X" gives "Radio", two line separators, then "X".
            // With an empty song title, only "Radio" is shown.
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero status picks the online string and zero picks offline. Listener counts,
            // peak, max and bitrate follow, one per line, through their format strings.
            trackInfoShoutcast =
                    getString((metadata.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline)) +
                            nl + getString(R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners) + nl +
                            getString(R.string.metadata_peak_listeners,
                                    metadata.peakListeners) + nl +
                            getString(R.string.metadata_max_listeners,
                                    metadata.maxListeners) + nl +
                            getString(R.string.metadata_bitrate,
                                    metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Replaces the progress dialog with the track-info dialog for a stream. The task and pending
     * item are cleared at once, so a save taken after this point does not restart the fetch, and
     * the dialog change is posted to the handler.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog before the info dialog is shown. removeDialog
                    // drops the cached instance, so a later fetch creates a fresh progress dialog.
                    removeDialog(DialogId.GETTING_TRACK_INFO);
                    setStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DialogId.TRACK_INFO);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL gets the shuffle icon in the accent tint. SHUFFLE keeps the current drawable and
     * only switches to the primary tint, and any other mode falls back to the accent icon. A
     * layout without the button is skipped.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }
        int filterColor;
        switch (shuffle) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                filterColor = accentColor;
                break;
            case SHUFFLE:
                filterColor = primaryColor;
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleButton.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, updates
     * the icon, persists PLAYLIST_MODE in the shared preferences file, and shows the toast when
     * text is given. Passing SHUFFLE always creates a new order in the activity's playlist.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffle, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse this activity's shuffle order when it fits the service's playlist
                if ((playlist == null) ||
                        (playlist.shuffleOrder == null) ||
                        ((currentPlaylist.items != null) &&
                                (currentPlaylist.items.size() != 0) &&
                                (playlist.shuffleOrder.size() !=
                                        currentPlaylist.items.size()))) {
                    currentPlaylist.shuffle();
                } else {
                    currentPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                }
            }
        }
        updateShuffleIcon(shuffle);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                // commit writes synchronously, so the next getShuffleModeOrDefault already reads
                // the new mode.
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the repeat icon in the accent tint. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both ending with the primary tint. A missing view is skipped.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton == null) {
            return;
        }
        int filterColor;
        switch (repeat) {
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                filterColor = accentColor;
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                filterColor = primaryColor;
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                filterColor = primaryColor;
                break;
            default:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatButton.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the repeat mode on the service first, then on the activity's playlist. It then updates
     * the icon, persists REPEAT_MODE, and shows the optional toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeat, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIcon(repeat);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * cancel listener covers back or outside taps, so every exit path reaches one of the two
     * listeners.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause shows only when playback is running on this activity's playlist; otherwise play shows.
     * Both buttons are looked up lazily and cached, and when both exist exactly one is visible.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isServicePlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a bound cache service or with a null or empty name. Otherwise checks for the
     * file of that name in the cache service's folder.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getAudioCacheDir(), fileName).exists();
    }

    /**
     * A null string gives false, and any other string gives true unless it equals lastBad7Html.
     * The track-info flow uses this to decide whether to fetch stream metadata.
     */
    private boolean hasChangedHtml(String html) {
        return (html != null && !html.equals(lastBad7Html));
    }

    /**
     * Stores the request, then explains why the app needs write-settings access. OK opens the
     * system screen for this package with request code 50, and onActivityResult continues to the
     * storage step if access was granted. Cancel or dismiss clears the pending request.
     */
    private void requestWriteSettingsThenSet(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent goToSettings =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        goToSettings.setData(Uri.parse("package:com.miletia.trumpetsound.trumpetmusic"));
                        startActivityForResult(goToSettings, RequestCode.WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };

        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the track that is
     * playing. If the service holds a different playlist that isSamePlaylist does not match, the
     * service is left untouched. The new playlist also takes the service's player state, and the
     * error count resets.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.ensureInitialized();
                boolean samePlaylist = true;
                // Identity or equality of all ten listed fields counts as the same playlist. A
                // null playlist fails the instanceof test, so it counts as different.
                if (playlist != existingPlaylist) {
                    if (playlist instanceof Playlist) {
                        if (!ObjectUtils.equal(existingPlaylist.name, playlist.name)
                                || !ObjectUtils.equal(existingPlaylist.id, playlist.id)
                                || !ObjectUtils.equal(existingPlaylist.source, playlist.source)
                                || !ObjectUtils.equal(existingPlaylist.folder, playlist.folder)
                                || !ObjectUtils.equal(existingPlaylist.shuffleMode, playlist.shuffleMode)
                                || !ObjectUtils.equal(existingPlaylist.buildState, playlist.buildState)
                                || !ObjectUtils.equal(existingPlaylist.repeatMode, playlist.repeatMode)
                                || !ObjectUtils.equal(existingPlaylist.timestamp, playlist.timestamp)
                                || !ObjectUtils.equal(existingPlaylist.items, playlist.items)
                                || !ObjectUtils.equal(existingPlaylist.shuffleOrder, playlist.shuffleOrder)) {
                            samePlaylist = false;
                        }
                    } else {
                        samePlaylist = false;
                    }
                }
                if (!samePlaylist) {
                    // Stops here when the service plays some other playlist, so loading this list
                    // never takes over unrelated playback.
                    if (!existingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = existingPlaylist.getCurrentIndex();
                    // Example: if existing index 3 holds the service's current item, 3 is reused.
                    // If the index is -1 or holds another item, the new list is searched instead.
                    if ((trackIndex == -1) ||
                            (!AudioItem.isSame(existingPlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem()))) {
                        // Find the playing track in the new playlist, first by item, then by URI
                        AudioItem nowPlayingSong = audioService.getCurrentItem();
                        trackIndex = -1;
                        if (nowPlayingSong != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    // The search tries equals first, then a case-insensitive uri
                                    // match, so "Song.MP3" finds "song.mp3". Without a current
                                    // item, the index stays -1.
                                    if (nowPlayingSong.equals(newPlaylist.items.get(i))) {
                                        trackIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (trackIndex == -1) {
                                String itemUri = nowPlayingSong.uri;
                                if (newPlaylist.items != null && itemUri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (itemUri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            trackIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new playlist's own
                    // current index as it is.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Null or empty messages are ignored. One Toast is reused, so a new message replaces the text
     * of the previous one instead of stacking toasts.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * -1 means no explicit color. primaryColor then takes the toolbar theme's primary text color,
     * or keeps its old value if the theme attribute does not resolve. The accent starts equal to
     * the primary and becomes the theme's secondary text color when available. Play, pause, prev,
     * next, title and times get the primary color, and shuffle and repeat get the accent.
     */
    private void applyThemeColors(int defaultPrimaryColor) {
        if (defaultPrimaryColor == -1) {
            int resId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                defaultPrimaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resId));
                primaryColor = defaultPrimaryColor;
            }
        } else {
            primaryColor = defaultPrimaryColor;
        }
        accentColor = primaryColor;
        int resId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }

        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeView = findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeLabel = findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(primaryColor);
        }
    }

    /**
     * Checks, in order: storage mounted, a playlist present, a valid row, not a live stream, and
     * telephony for ringtones. Each failure shows a long toast and stops. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the type, and it answers with
     * RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsSound(int rowId, int soundType) {
        if (!isExternalStorageMounted()) {
            // The type must be one of the three RingtoneType values, because getSoundTypeLabel
            // throws for anything else.
            String soundTypeName = getSoundTypeLabel(soundType);
            String toastMessage = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(rowId)) {
                audioItem = playlist.getItem(rowId);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String soundTypeName = getSoundTypeLabel(soundType);
                    String toastMessage = getString(R.string.unable_to_set_live_stream, soundTypeName);
                    Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                    return;
                }
                boolean hasTelephony = hasTelephony();
                if (!hasTelephony && (soundType == RingtoneType.RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.miletia.trumpetsound.trumpetmusic.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.miletia.trumpetsound.trumpetmusic.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.miletia.trumpetsound.trumpetmusic.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the view once and caches it. Without the view, the text is dropped.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Makes position current, then takes the item from the adapter. With no adapter item or no
     * service, nothing plays. The service gets this playlist with its error count and autoplay
     * reset, and the play action starts with TRACK_INDEX.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.miletia.trumpetsound.trumpetmusic.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes the next setTrackTitleText look the view up
            // again.
            trackTitleView = null;
            // audioService survives a disconnect, so this can run while unbound. It rebinds with
            // the play intent and leaves the UI refresh to onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setElapsedTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneType value to its label string. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType) {
        int soundTypeRes;
        switch (soundType) {
            case RingtoneType.RINGTONE:
                soundTypeRes = R.string.ringtone;
                break;
            case RingtoneType.NOTIFICATION:
                soundTypeRes = R.string.notification_sound;
                break;
            case RingtoneType.ALARM:
                soundTypeRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(soundTypeRes);
    }

    /**
     * statusText is stored before the view lookup, so it is kept even when the title view is
     * missing.
     */
    private void setTrackTitleText(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Starts the manager's EXPAND action, which builds the playlist from the four resource arrays
     * and saves it to the JSON file. Before the intent starts, an empty playlist with this name,
     * source, modes and id is set as the manager's loaded playlist. The refresh action shows until
     * a PLAYLIST_EXPANDED or ERROR broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.miletia.trumpetsound.trumpetmusic.Audio453470.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio453470_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio453470/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleModeOrDefault();
        builder.repeatMode = getRepeatModeOrDefault();
        builder.playlistId = getClass().getName();
        Audio453470_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.miletia.trumpetsound.trumpetmusic.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio453470_track_files);
        intent.putExtra("com.miletia.trumpetsound.trumpetmusic.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio453470_track_titles);
        intent.putExtra("com.miletia.trumpetsound.trumpetmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio453470_track_descriptions);
        intent.putExtra("com.miletia.trumpetsound.trumpetmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio453470_track_types);
        intent.putExtra("com.miletia.trumpetsound.trumpetmusic.PlaylistManager.extra.FILENAME",
                "Audio453470_playlist.json");
        intent.putExtra("com.miletia.trumpetsound.trumpetmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenuItem();
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, then restores the scroll.
     * Autoplay runs only when the service is stopped, or paused on a different playlist, so it
     * never interrupts this list's playback. The flags are left untouched when the playlist or
     * service is missing, so onServiceConnected can consume them later.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter receives this activity for its context and for both listener roles.
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // RecyclerView doesn't automatically restore scroll position, so do it manually.
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrackAt(autoPlayTrack);
                }
                // autoPlayTrack is cleared even when the player state keeps it from playing.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * This shared file holds the shuffle and repeat modes. It is separate from getPreferences(),
     * the per-activity file used for list scroll and last player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.miletia.trumpetsound.trumpetmusic.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadSavedRepeatMode returns null only when getPrefs does, since otherwise it yields the
     * stored value or OFF. So the playlist, service and OFF fallbacks apply only in that case. The
     * same holds for the shuffle version.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode repeat = loadSavedRepeatMode();
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode shuffle = loadSavedShuffleMode();
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. A stored name must match a RepeatMode constant
     * for valueOf.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences settings = getPrefs();
        return settings != null
                ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default. A stored name must match a ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences settings = getPrefs();
        return settings != null
                ? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the listIndex saved in this activity's own preferences, with 0 when none is
     * stored.
     */
    private void restoreListScroll() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row. -1, for example on an empty list, becomes 0. With a
     * playlist, the player state name and current index are saved too. The commit happens only if
     * the layout manager exists.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Puts the seek bar at 0 and the elapsed text at 0:00. The bar is looked up lazily if it was
     * dropped in onStop.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setElapsedTimeText("0:00");
    }

    /**
     * Player state is not checked; this is true whenever the service holds this activity's
     * playlist, even if it is paused or stopped.
     */
    private boolean isServicePlaylist() {
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Below API 23 (M) this is always true. From M onward, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    /**
     * The device counts as a phone unless a TelephonyManager exists and reports PHONE_TYPE_NONE. A
     * missing manager counts as telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * The running flag prevents a second first tick while one is already scheduled.
     */
    private void startBlink() {
        if (blinkScheduler != null) {
            if (!blinkScheduler.running) {
                blinkScheduler.handler.postDelayed(blinkScheduler.runnable, blinkScheduler.intervalMillis);
                blinkScheduler.running = true;
            }
        }
    }

    /**
     * Only MEDIA_MOUNTED passes. Read-only storage is rejected here, whereas the sync task accepts
     * it.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present, its action view is expanded and nothing is left pending. Without
     * it, progressActive records the request for onCreateOptionsMenu.
     */
    private void showRefreshMenuItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Collapses the refresh action view if it exists and always drops a pending request.
     */
    private void hideRefreshMenuItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Has two outcomes. When the service holds this playlist, it enables and fills the seek bar,
     * times and title, starts the progress loop if playing, and installs the seek listener.
     * Otherwise it disables the bar, resets everything to 0:00 and no_track, stops the blink and
     * redraws the list. The seek bar is looked up on every call, and nothing happens without it.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isServicePlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasActiveTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view is not cached, no status exists, or
                    // the placeholder shows, so an error or broadcast title is kept.
                    if ((trackTitleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    String currentTimeText;
                    // -1 means no position yet, so the bar goes to 0 and the text to 0:00.
                    // Duration uses the same rule for the total time.
                    int currentTimeMillisecs = audioService.getCurrentPosition();
                    if (currentTimeMillisecs != -1) {
                        seekBar.setProgress(currentTimeMillisecs);
                        currentTimeText = TimeFormat.format(currentTimeMillisecs);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setElapsedTimeText(currentTimeText);

                    String totalTimeText;
                    int totalTimeMillisecs = audioService.getDuration();
                    if (totalTimeMillisecs != -1) {
                        totalTimeText = TimeFormat.format(totalTimeMillisecs);
                    } else {
                        totalTimeText = "0:00";
                    }
                    setTotalTimeText(totalTimeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call. Only user drags act, and a drag seeks
                // only while the service holds this playlist, though the elapsed text follows
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isServicePlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setElapsedTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayButtons(isPlaying);
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayButtons(false);
            setElapsedTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopTrackBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stores the current playlist as the manager's loaded playlist, then starts its SAVE action
     * for the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.miletia.trumpetsound.trumpetmusic.Audio453470.PlaylistManager.action.SAVE",
                null, this, Audio453470_PlaylistManager.class);
        intent.putExtra("com.miletia.trumpetsound.trumpetmusic.PlaylistManager.extra.FILENAME",
                "Audio453470_playlist.json");
        Audio453470_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The icons reflect the saved modes, or the fallbacks when no preferences exist.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleModeOrDefault());
        updateRepeatIcon(getRepeatModeOrDefault());
    }

    /**
     * Does nothing until the elapsed-time view has been found, so the scheduler keeps running in
     * that case.
     */
    private void stopTrackBlink() {
        if ((blinkScheduler != null) && (currentTimeView != null)) {
            blinkScheduler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ContextMenuGroup.TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and telephony, matching the check setAsSound
            // makes.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(ContextMenuGroup.RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(ContextMenuGroup.NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ContextMenuGroup.ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(ContextMenuGroup.SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // The download and playback items of groups 11 to 19, each offered when its handler
            // in onContextItemSelected would act.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            // Cancel appears only while the cache reports QUEUED or DOWNLOADING, the same states
            // case 13 re-checks.
            if (item != null && audioCacheService != null && audioCacheService.cache != null) {
                CacheItem.CacheItemState state = audioCacheService.cache.getState(item.uri);
                if (state == CacheItem.CacheItemState.QUEUED || state == CacheItem.CacheItemState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
            }
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            // Pause and stop are offered only for the current track of the playlist the service is
            // playing.
            boolean isCurrentTrack = isServicePlaylist() && playlist.isCurrentIndex(position);
            if (isCurrentTrack) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Rewind also appears for other tracks when the cache service is bound, because case
            // 18 then resets their saved position.
            if (isCurrentTrack || audioCacheService != null) {
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
            if (item != null && audioCacheService != null && audioCacheService.hasFile(item.uri)) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio453470_activity_title);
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
        return sParentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles only the return from the write-settings screen. The result code is ignored and
     * canWriteSettings decides. When access is granted and both pending fields are set, the same
     * request code and position continue to the storage step; otherwise the pending request is
     * cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RequestCode.WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    checkStoragePermissionThenSet(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. A null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play: {
                // Hands this playlist to the service and plays its current index, or index 0
                // without a playlist, with PLAYER_TYPE 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.miletia.trumpetsound.trumpetmusic.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.miletia.trumpetsound.trumpetmusic.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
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
            case R.id.prev: {
                // While the service plays this playlist, prev and next go to the service.
                // Otherwise only the activity's playlist index moves and the list redraws, without
                // starting playback.
                if (isServicePlaylist()) {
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
            case R.id.next: {
                if (isServicePlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AddReason.MANUAL);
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
            case R.id.indicator_shuffle: {
                // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE, and any other mode
                // becomes SEQUENTIAL.
                Playlist.ShuffleMode shuffle = getShuffleModeOrDefault();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeat = getRepeatModeOrDefault();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                switch (repeat) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu. An id of -1 goes to the
        // superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info is handled before the switch. It stores the item and shows the progress
        // dialog, whose onPrepareDialog starts the fetch.
        if (groupId == ContextMenuGroup.TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(DialogId.GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case ContextMenuGroup.RINGTONE: {
                // Each set-sound entry first needs write-settings access. Without it, the system
                // screen is requested and onActivityResult continues. With it, the
                // storage-permission step runs, and setAsSound follows.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(RequestCode.RINGTONE, position);
                    } else {
                        requestWriteSettingsThenSet(RequestCode.RINGTONE, position);
                    }
                }
                break;
            }
            case ContextMenuGroup.NOTIFICATION_SOUND: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(RequestCode.NOTIFICATION, position);
                    } else {
                        requestWriteSettingsThenSet(RequestCode.NOTIFICATION, position);
                    }
                }
                break;
            }
            case ContextMenuGroup.ALARM_SOUND: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(RequestCode.ALARM, position);
                    } else {
                        requestWriteSettingsThenSet(RequestCode.ALARM, position);
                    }
                }
                break;
            }
            case ContextMenuGroup.SHARE: {
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message = buildTrackLabel(audioItem);
                            // Falls back to "listening to" with the app name if the label came out
                            // empty.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppStrings.getAppName(this, appNameResId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            // Download the track, then play it
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Builds a PLAY intent wrapped in a PendingIntent that the download fires
                        // when it completes. Separate ids from IdGenerator keep this PendingIntent
                        // and the playlist-reload one from matching each other.
                        int requestCode = IdGenerator.nextId();
                        String trackTitle = audioItem.title;
                        Intent intent = new Intent("com.miletia.trumpetsound.trumpetmusic.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.miletia.trumpetsound.trumpetmusic.extra.TRACK_INDEX", position);
                        intent.putExtra("com.miletia.trumpetsound.trumpetmusic.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.miletia.trumpetsound.trumpetmusic.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.miletia.trumpetsound.trumpetmusic.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio453470_PlaylistManager.keyPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.miletia.trumpetsound.trumpetmusic.extra.TITLE", trackTitle);
                        }
                        // A second PendingIntent reloads the playlist JSON through the manager; it
                        // travels inside the PLAY intent as PLAYLIST_LOAD_INTENT.
                        Intent loadIntent = Audio453470_PlaylistManager.newLoadIntent(this, "Audio453470_playlist.json");
                        intent.putExtra("com.miletia.trumpetsound.trumpetmusic.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service gets the download call directly. Otherwise a
                            // DOWNLOAD intent with AUTOPLAY true starts the service and carries
                            // the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                        audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.miletia.trumpetsound.trumpetmusic.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.miletia.trumpetsound.trumpetmusic.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.miletia.trumpetsound.trumpetmusic.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.miletia.trumpetsound.trumpetmusic.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download the track
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Same as case 11 but without playback: the bound service downloads
                        // directly, or a DOWNLOAD intent is sent with AUTOPLAY false.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.miletia.trumpetsound.trumpetmusic.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.miletia.trumpetsound.trumpetmusic.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.miletia.trumpetsound.trumpetmusic.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancel a queued or running download
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        // The state is re-checked because it may have changed since the menu was
                        // built. CANCEL goes to FileDownloader with the uri, the current time and
                        // the cache's file name.
                        if (audioCacheService.cache != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheItemState state = audioCacheService.cache.getState(uri);
                            if (state == CacheItem.CacheItemState.QUEUED
                                    || state == CacheItem.CacheItemState.DOWNLOADING) {
                                Intent intent = new Intent("com.miletia.trumpetsound.trumpetmusic.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.miletia.trumpetsound.trumpetmusic.extra.FROM_URI", uri);
                                intent.putExtra("com.miletia.trumpetsound.trumpetmusic.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                intent.putExtra("com.miletia.trumpetsound.trumpetmusic.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFilename);
                                audioCacheService.startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            // Play the track
            case 14:
            // Group 15 is handled the same way as group 14.
            case 15: {
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause the track
            case 16: {
                // Pause and stop repeat the menu's guard, so a stale menu cannot act on a track
                // that is no longer current.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Stop the track
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Rewind the track to the start
            case 18: {
                // For the current track, it seeks the player to 0 and resets the saved position
                // too. For another track, only the saved position resets, which requires the cache
                // service. The list redraws after either change.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setSavedPosition(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setSavedPosition(playlist.getItemUri(position), 0);
                        changed = true;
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
            // Delete the downloaded file
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletes through the bound cache service, or through a DELETE intent when
                        // it is not bound.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.miletia.trumpetsound.trumpetmusic.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.miletia.trumpetsound.trumpetmusic.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio453470_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of giving it a new one.
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppStrings.getAppNameResId(this);
        }

        boolean isLoading = false;

        if (savedInstanceState != null) {
            // The assignment restores showingTrackInfo and sets isLoading at the same time. A
            // shown dialog or a pending fetch both force a load age of 0.
            isLoading |= (showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"));
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                isLoading = true;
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
                setTrackTitleText(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // Skipped while the manager is busy, so onCreate does not start a second load or expand.
        if (!Audio453470_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A day is used normally; 0 is used while track-info state is being restored.
                long maxAge = (!showingTrackInfo && !isLoading) ? DateUtils.DAY_IN_MILLIS : 0L;
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio453470/playlist_0";
                builder.state = Playlist.PlaylistBuilder.BuildState.BUILDING;
                Resources res = getResources();
                String[] trackFilesArray = res.getStringArray(R.array.Audio453470_track_files);
                String[] trackTitlesArray = res.getStringArray(R.array.Audio453470_track_titles);
                String[] trackDescArray = res.getStringArray(R.array.Audio453470_track_descriptions);
                String[] trackTypesArray = res.getStringArray(R.array.Audio453470_track_types);
                builder.items = null;
                builder.state = Playlist.PlaylistBuilder.BuildState.BUILDING;
                // A labelled block: CANCELLED breaks out, skipping the timestamp and the DONE
                // state. The four arrays must have equal lengths; otherwise items stays null and
                // the playlist is marked DONE with no tracks. Example: 5 files, titles and
                // descriptions but 4 types gives no items.
                buildItems:
                {
                    if (trackFilesArray != null && trackTitlesArray != null && trackDescArray != null
                            && trackTypesArray != null
                            && (trackFilesArray.length == trackTitlesArray.length)
                            && (trackFilesArray.length == trackDescArray.length)
                            && (trackFilesArray.length == trackTypesArray.length)) {
                        builder.items = new ArrayList<>(trackFilesArray.length);
                        for (int i = 0, n = trackFilesArray.length; i < n; ++i) {
                            if (builder.state == Playlist.PlaylistBuilder.BuildState.CANCELLED) {
                                break buildItems;
                            }
                            // Each type string must name an ItemType constant for valueOf.
                            AudioItem.ItemType itemType = AudioItem.ItemType.valueOf(trackTypesArray[i]);
                            AudioItem.ItemBuilder itemBuilder = new AudioItem.ItemBuilder();
                            itemBuilder.uri = trackFilesArray[i];
                            itemBuilder.title = trackTitlesArray[i];
                            itemBuilder.description = trackDescArray[i];
                            itemBuilder.type = itemType;
                            AudioItem item = itemBuilder.build();
                            builder.items.add(item);
                        }
                    }
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.PlaylistBuilder.BuildState.DONE;
                }
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleModeOrDefault();
                builder.repeatMode = getRepeatModeOrDefault();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start, the menu flags are recomputed. After recreation, the restored
            // values are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio453470_PlaylistManager.isExpanding(this)) {
                showRefreshMenuItem();
            }
        }

        // The hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DialogId.TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DialogId.GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DialogId.GETTING_TRACK_INFO);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String message = "";
                // Share prefers the service's now-playing text plus a shareable uri. Without an
                // active track, it uses the label of the playlist's current item, and the app name
                // is the last fallback.
                if (audioService != null && audioService.hasActiveTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildTrackLabel(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppStrings.getAppName(this, appNameResId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DialogId.TRACK_INFO: {
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView view = trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    view = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    view = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    view = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    View descHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descLineView = trackInfoView.findViewById(R.id.description_line);
                    view = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeadingView != null) {
                            descHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descLineView != null) {
                            descLineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the description's
                            // height is known.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeadingView != null) {
                            descHeadingView.setVisibility(View.GONE);
                        }
                        if (descLineView != null) {
                            descLineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DialogId.GETTING_TRACK_INFO: {
                // Live streams take the stream metadata path. Assets open a file descriptor under
                // the playlist folder, and any other item goes to FileMetadataTask with its uri.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String html = item.uri;
                        // A uri that passes hasChangedHtml starts a StreamMetadataTask. Any other
                        // uri, including null, shows the dialog at once with empty metadata.
                        if (hasChangedHtml(html)) {
                            pendingTrackInfoItem = item;
                            MetadataCallback metadataCallback = new MetadataCallback() {
                                @Override
                                public void onMetadataResult(TrackMetadata metadata) {
                                    showTrackInfoDialog(item, metadata);
                                }
                            };
                            StreamMetadataTask task = new StreamMetadataTask(metadataCallback);
                            trackInfoTask = task;
                            task.execute(new String[]{html});
                        } else {
                            showTrackInfoDialog(item, TrackMetadata.empty());
                        }
                        return;
                    }
                    pendingTrackInfoItem = item;
                    TrackTagsCallback tagsCallback = new TrackTagsCallback() {
                        @Override
                        public void onTagsResult(final AudioItem tags) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DialogId.GETTING_TRACK_INFO);
                                        if (tags != null) {
                                            // A non-empty tag title wins over the item title. Null
                                            // tags give the item title and empty artist, album and
                                            // year.
                                            trackInfoTitle = tags.title != null && tags.title.length() > 0
                                                    ? tags.title : item.title;
                                            trackInfoArtist = tags.artist;
                                            trackInfoAlbum = tags.album;
                                            trackInfoYear = tags.year;
                                        } else {
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                        }
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DialogId.TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(tagsCallback);
                        trackInfoTask = assetMetadataTask;
                        try {
                            String filePath = item.uri;
                            String assetPath = playlist.folder;
                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3". A null
                            // or empty folder opens "a.mp3".
                            String fullPath = assetPath != null && !"".equals(assetPath)
                                    ? assetPath + "/" + filePath : filePath;
                            assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DialogId.GETTING_TRACK_INFO);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DialogId.TRACK_INFO);
                                    }
                                });
                            }
                        }
                        return;
                    }
                    FileMetadataTask fileMetadataTask = new FileMetadataTask(tagsCallback);
                    trackInfoTask = fileMetadataTask;
                    fileMetadataTask.execute(new String[]{item.uri});
                } else {
                    // With no pending item, as after a fetch that finished before recreation, the
                    // progress dialog is simply removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DialogId.GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffle = getShuffleModeOrDefault();
                int checkedItem;
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedItem = R.id.shuffle_mode_off;
                } else {
                    checkedItem = R.id.shuffle_mode_on;
                }
                MenuItem item = shuffleSubMenu.findItem(checkedItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeat = getRepeatModeOrDefault();
                int checkedItem = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        checkedItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(checkedItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RequestCode.RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneType.RINGTONE);
                }
                break;
            }
            case RequestCode.NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneType.NOTIFICATION);
                }
                break;
            }
            case RequestCode.ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneType.ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio453470_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);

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

        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.miletia.trumpetsound.trumpetmusic.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.miletia.trumpetsound.trumpetmusic.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent(AudioCacheService.Actions.START, null, this, AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miletia.trumpetsound.trumpetmusic.broadcast.STATE_CHANGED");
            filter.addAction("com.miletia.trumpetsound.trumpetmusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.miletia.trumpetsound.trumpetmusic.broadcast.POSITION_CHANGED");
            filter.addAction("com.miletia.trumpetsound.trumpetmusic.broadcast.TRACK_CHANGED");
            filter.addAction("com.miletia.trumpetsound.trumpetmusic.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.miletia.trumpetsound.trumpetmusic.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.miletia.trumpetsound.trumpetmusic.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.miletia.trumpetsound.trumpetmusic.Audio453470.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.miletia.trumpetsound.trumpetmusic.Audio453470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.miletia.trumpetsound.trumpetmusic.Audio453470.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.miletia.trumpetsound.trumpetmusic.Audio453470.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.miletia.trumpetsound.trumpetmusic.Audio453470.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding. A bind
     * that was requested is released even if it never connected or has disconnected. Unbinding
     * resets bindRequested, and cacheBindRequested for the cache service, so the next onStart
     * binds again.
     * The cached title view and seek bar are dropped so they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio453470_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (currentSyncTask != null) {
            currentSyncTask.cancel(true);
            currentSyncTask = null;
        }
        if (bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshMenuItem();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int primaryDarkColor) {
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout playerOverlay = findViewById(R.id.music_controls);
            if (playerOverlay != null) {
                playerOverlay.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryDarkColor);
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

            if ("com.miletia.trumpetsound.trumpetmusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            } else if ("com.miletia.trumpetsound.trumpetmusic.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Handles manager results. LOADED and EXPANDED adopt the manager's playlist with the saved
     * modes; LOADED also saves it and redraws the player. NOT_LOADED falls back to expanding, and
     * an ERROR with status ERROR_EXPANDING hides the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.miletia.trumpetsound.trumpetmusic.Audio453470.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced, so it compares against the old list. True
                // when the service has no playlist or holds this one.
                boolean isCurrent = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffle = getShuffleModeOrDefault();
                Playlist loadedPlaylist = Audio453470_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    savePlaylist();
                    // This runs even if syncServicePlaylist returned early, handing the loaded
                    // list to a service that was on this playlist.
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && isServicePlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.miletia.trumpetsound.trumpetmusic.Audio453470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.miletia.trumpetsound.trumpetmusic.Audio453470.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isCurrent = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffle = getShuffleModeOrDefault();
                Playlist loadedPlaylist = Audio453470_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                hideRefreshMenuItem();
                return;
            }
            // Only the ERROR action reaches the body. Its STATUS extra must name a PlaylistStatus
            // constant.
            if (!"com.miletia.trumpetsound.trumpetmusic.Audio453470.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.miletia.trumpetsound.trumpetmusic.Audio453470.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String playlistStatusStr = intent.getStringExtra(
                        "com.miletia.trumpetsound.trumpetmusic.PlaylistManager.extra.STATUS");
                if (playlistStatusStr != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusStr);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshMenuItem();
                            break;
                        }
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
     * Updates the player UI from the service's broadcasts: state changes, position, now-playing
     * text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If it isn't our play list then ignore messages
            if (!isServicePlaylist()) {
                return;
            }

            if ("com.miletia.trumpetsound.trumpetmusic.broadcast.STATE_CHANGED".equals(action)) {
                String songStateStr = intent.getStringExtra("com.miletia.trumpetsound.trumpetmusic.extra.STATE");
                intent.getIntExtra("com.miletia.trumpetsound.trumpetmusic.extra.PLAYER_TYPE", 0);
                // Preparing counts as playing for the buttons and resets the time. Stopped resets
                // the bar and blanks any non-placeholder title. Playing redraws fully, and Paused
                // starts the blink. Every state change then redraws the list.
                switch (AudioService.PlayerState.valueOf(songStateStr)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTrackBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopTrackBlink();
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopTrackBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayButtons(false);
                        startBlink();
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.miletia.trumpetsound.trumpetmusic.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.miletia.trumpetsound.trumpetmusic.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setElapsedTimeText(TimeFormat.format(seekPosition));
                }
                return;
            }
            if ("com.miletia.trumpetsound.trumpetmusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra(
                        "com.miletia.trumpetsound.trumpetmusic.extra.NOW_PLAYING_TEXT");
                // An empty or null text shows no_track. Example: while Stopped with status "Song
                // A", a new "Song B" is shown as an empty title instead.
                if ((title != null) && (title.length() != 0)) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitleText(title);
                return;
            }
            // Only the ERROR action reaches the body, and a non-null message replaces the title.
            if (!"com.miletia.trumpetsound.trumpetmusic.broadcast.TRACK_CHANGED".equals(action)
                    && "com.miletia.trumpetsound.trumpetmusic.broadcast.ERROR".equals(action)) {
                String songErrorMsg = intent.getStringExtra("com.miletia.trumpetsound.trumpetmusic.extra.ERROR_MESSAGE");
                if (songErrorMsg != null) {
                    setTrackTitleText(songErrorMsg);
                }
            }
        }
    }

    /**
     * Reconciles cache entries with files on storage and with the player, off the main thread,
     * reading the activity's fields directly. With a service, it pins or unpins entries by file
     * presence, starts queued downloads when allowed, stops stale playing states and marks the
     * current item. Without one, only pinning is adjusted. A true result makes onPostExecute
     * redraw the list.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, as cacheConnection does, because doInBackground dereferences
         * it.
         */
        Audio453470 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean result = false;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                boolean extStorageAvailable = false;
                String extStorageState = Environment.getExternalStorageState();
                // Unlike isExternalStorageMounted, read-only storage also counts here, since only
                // file presence is checked.
                if (Environment.MEDIA_MOUNTED.equals(extStorageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
                    extStorageAvailable = true;
                }
                boolean allowDownloads = CacheSettings.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // For another playlist, the current item is AudioItem.empty(), so no row
                        // is treated as current.
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String filePath = item.uri;
                        boolean isCurrentItem;
                        if ((currentItem != null) &&
                                (item.uri != null) &&
                                (currentItem.uri != null)) {
                            // Items match the current one when their file names, taken by
                            // AudioItem.getFileName, are equal ignoring case.
                            isCurrentItem = AudioItem.getFileName(item.uri)
                                    .equalsIgnoreCase(AudioItem.getFileName(currentItem.uri));
                        } else {
                            isCurrentItem = false;
                        }
                        if (activity.audioCacheService.isCached(filePath)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(filePath);
                            // A pinned entry whose file is missing, or whose storage is
                            // unavailable, is unpinned. An unpinned DOWNLOADED entry is pinned if
                            // its file exists and reset to NONE if not.
                            if (cacheItem.pinned) {
                                if (!(extStorageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemPinned(filePath, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                if (extStorageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemPinned(filePath, true);
                                } else {
                                    activity.audioCacheService.setItemState(filePath,
                                            CacheItem.CacheItemState.NONE);
                                }
                                result = true;
                            }
                            CacheItem.CacheItemState itemState = cacheItem.state;
                            // Queued entries download only when the settings allow it and the item
                            // is downloadable and not a live stream.
                            if (allowDownloads && (itemState == CacheItem.CacheItemState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((itemState == CacheItem.CacheItemState.PLAYING) ||
                                    (itemState == CacheItem.CacheItemState.STREAMING)) {
                                // PLAYING or STREAMING on any row other than the service's current
                                // one becomes STOPPED.
                                if (!isCurrentPlaylist || !isCurrentItem) {
                                    activity.audioCacheService.setItemState(filePath, CacheItem.CacheItemState.STOPPED);
                                    result = true;
                                }
                            }
                        }
                        // The current row takes STREAMING or PLAYING while playing, or PAUSED
                        // while paused. A stopped player leaves its state unchanged.
                        if (isCurrentPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(filePath, CacheItem.CacheItemState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(filePath, CacheItem.CacheItemState.PLAYING);
                                }
                                result = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(filePath, CacheItem.CacheItemState.PAUSED);
                                result = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String filePath = item.uri;
                        if (activity.audioCacheService.isCached(filePath)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(filePath);
                            // Without the service, an entry is left alone when pinned with its
                            // file present, or unpinned and not DOWNLOADED. Every other entry
                            // changes and sets the result.
                            if (cacheItem.pinned) {
                                if (extStorageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemPinned(filePath, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
                                    continue;
                                }
                                if (extStorageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemPinned(filePath, true);
                                } else {
                                    activity.audioCacheService.setItemState(filePath,
                                            CacheItem.CacheItemState.NONE);
                                }
                            }
                            result = true;
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean result = (Boolean) object;
            // A cancelled task, a false result or a missing list skips the redraw.
            if (!isCancelled() && result && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
