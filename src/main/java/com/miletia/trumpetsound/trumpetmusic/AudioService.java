/*
 * onStartCommand turns each action intent into play, pause, stop, previous or next. A play for a
 * playlist the service does not hold, and the playlist manager has not loaded, is parked in the
 * autoPlay fields while a load is requested; playlistArrived resumes it on the main thread. play
 * builds a new MediaPlayer for each track, picks its source in setSource and prepares it
 * asynchronously. onPrepared seeks to the cached position, onCompletion advances, and failures go
 * through playbackFailed. Positions are saved whenever a playing or paused track is left.
 */
package com.miletia.trumpetsound.trumpetmusic;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist through MediaPlayer, driven by the screen's intents, and reports
 * each change to the screen by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Each state is copied into Playlist.playerState and broadcast by name in STATE_CHANGED.
     */
    public enum PlayerState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String PREFIX = "com.miletia.trumpetsound.trumpetmusic.";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /**
     * The running service, for the playlist manager's static hooks.
     */
    private static volatile AudioService instance;

    /**
     * Raised by each playback failure; once it reaches the playlist's size, playbackFailed stops
     * instead of moving on.
     */
    public int errorCount;
    private Playlist playlist;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    private boolean streaming;
    /**
     * Taken from the last play intent and echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;
    private AudioCacheApi statusUpdater;
    /**
     * A play that waits for the playlist manager to load its playlist.
     */
    private boolean autoPlay;
    /**
     * The playlist id and track index the parked play wants; a track of -1 keeps that playlist's
     * own current index.
     */
    private String autoPlayPlaylistId;
    private int autoPlayTrack;

    /**
     * Called by the playlist manager on its worker thread; the service takes the playlist on the
     * main thread.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        postPlaylist(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        postPlaylist(playlist);
    }

    /**
     * Posting to the main looper swaps the playlist on the thread onStartCommand runs on. instance
     * is read inside the runnable, so a playlist that arrives after onDestroy is dropped.
     */
    private static void postPlaylist(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null) {
                    service.playlistArrived(playlist);
                }
            }
        });
    }

    /**
     * Plays the waiting track of the playlist it waits for; otherwise takes a new instance of the
     * playlist it holds, keeping the track it is on.
     */
    private void playlistArrived(Playlist arrived) {
        // A parked play takes priority: the arrived playlist replaces whatever is held, and the
        // parked track is played.
        if (autoPlay && ObjectUtils.equal(autoPlayPlaylistId, arrived.id)) {
            autoPlay = false;
            playlist = arrived;
            play(autoPlayTrack);
        } else if (arrived.isSamePlaylist(playlist)) {
            // indexOf uses AudioItem.equals, so the current track must match on every field, not
            // just the uri. If it is not found, the arrived playlist keeps its own current index.
            int index = arrived.items != null ? arrived.items.indexOf(currentItem) : -1;
            if (index != -1) {
                arrived.setCurrentIndex(index);
            }
            playlist = arrived;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            int track = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // The playlist is swapped only when the intent names a different one; with no id, the
            // held playlist is kept.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                Playlist loaded = Audio453470_PlaylistManager.getLoadedPlaylist();
                if (loaded != null && playlistId.equals(loaded.id)) {
                    playlist = loaded;
                } else {
                    // The play is parked here, and the sender's PendingIntent asks for the load.
                    autoPlay = true;
                    autoPlayPlaylistId = playlistId;
                    autoPlayTrack = track;
                    PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                    // Returns before play, so the held playlist and player stay as they were until
                    // the load arrives.
                    return START_NOT_STICKY;
                }
            }
            play(track);
        } else if (getPauseAction().equals(action)) {
            // Pause acts only while Playing; a Preparing track keeps preparing.
            if (state == PlayerState.Playing) {
                player.pause();
                // The position is saved while the state is still Playing, because savePosition
                // skips every other state.
                savePosition();
                setState(PlayerState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                // skipTo ignores an index of -1 from the playlist.
                skipTo(playlist.previous());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                skipTo(playlist.next(Playlist.AddReason.MANUAL));
            }
        }
        return START_NOT_STICKY;
    }

    private void skipTo(int index) {
        if (index != -1) {
            play(index);
        }
    }

    /**
     * Makes the track at index current (-1 keeps the playlist's own) and prepares it; a paused
     * current track plays on.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index != -1) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        // A paused track with the same uri resumes on its prepared player instead of being
        // rebuilt.
        if (state == PlayerState.Paused && AudioItem.isSame(item, currentItem)) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        // This is saved before the release, while player, state and currentItem still describe the
        // outgoing track.
        savePosition();
        releasePlayer();
        currentItem = item;
        send(broadcast("TRACK_CHANGED"));
        send(broadcast("NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        // Each track gets a new MediaPlayer, with this service as its listener for prepared,
        // completion and error.
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setSource(item);
        } catch (IOException e) {
            // A source that cannot be opened counts as a playback error, which may move on to the
            // next track.
            playbackFailed();
            return;
        }
        // Preparing is set before prepareAsync, so getCurrentPosition and seekTo leave the
        // unprepared player alone.
        setState(PlayerState.Preparing);
        player.prepareAsync();
    }

    /**
     * An asset from the playlist's folder, a downloaded file from the cache, a local file, or the
     * remote uri itself.
     */
    private void setSource(AudioItem item) throws IOException {
        // This is reset first, so only the remote branch below sets it.
        streaming = false;
        if (item.isAsset()) {
            String folder = playlist.folder;
            // With folder "music" and uri "a.mp3", the asset opened is "music/a.mp3"; a null or
            // empty folder uses the uri alone.
            AssetFileDescriptor fd = getAssets().openFd(
                    folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // The descriptor may be closed once setDataSource has returned.
            fd.close();
        } else if (item.type == AudioItem.ItemType.URL && statusUpdater != null
                && statusUpdater.hasFile(item.uri)) {
            // A URL track whose file the cache holds plays from that file instead of the network.
            player.setDataSource(statusUpdater.getFilePath(item.uri));
        } else {
            // Only FILE items are local here, so URL items without a cached file and LIVE_STREAM
            // items count as streaming.
            streaming = item.type != AudioItem.ItemType.FILE;
            player.setDataSource(item.uri);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (statusUpdater != null) {
            // This resumes where the track was last left; a value of 0 or less starts from the
            // beginning.
            int savedPosition = statusUpdater.getSavedPosition(currentItem.uri);
            if (savedPosition > 0) {
                mediaPlayer.seekTo(savedPosition);
            }
        }
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    /**
     * A finished track starts again from 0 next time.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (statusUpdater != null) {
            statusUpdater.setSavedPosition(currentItem.uri, 0);
        }
        // The player is released before play, so savePosition inside play finds no player and does
        // not overwrite the 0 just stored.
        releasePlayer();
        // An index of -1 ends playback through stop.
        int index = playlist != null ? playlist.next(Playlist.AddReason.AUTOMATIC) : -1;
        if (index != -1) {
            play(index);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        playbackFailed();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Moves on to the next track until as many errors as tracks were counted, then stops. The
     * error is broadcast after Stopped, so the screen keeps it as the title.
     */
    private void playbackFailed() {
        // The message is built before play changes currentItem, so it names the track that failed.
        String message = getString(R.string.error_playing_track, getNowPlayingText());
        releasePlayer();
        errorCount++;
        // With 3 tracks, errors 1 and 2 move on to the next track, and the third gives -1 and
        // stops.
        int index = errorCount < playlist.size() ? playlist.next(Playlist.AddReason.MANUAL) : -1;
        if (index == -1) {
            setState(PlayerState.Stopped);
        }
        send(broadcast("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
        if (index != -1) {
            play(index);
        }
    }

    private void stop() {
        // The position is saved before the release and before the state leaves Playing or Paused.
        savePosition();
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private void savePosition() {
        if (statusUpdater != null && player != null
                && (state == PlayerState.Playing || state == PlayerState.Paused)) {
            statusUpdater.setSavedPosition(currentItem.uri, player.getCurrentPosition());
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // The state is copied onto the playlist so that its other holders can read it.
            playlist.playerState = newState;
        }
        send(broadcast("STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private static Intent broadcast(String name) {
        // The action is PREFIX + "broadcast." + name, with the default category added.
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The action strings onStartCommand compares incoming intents with.
     */
    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /**
     * Whether the current source is a remote uri, not an asset or a local file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasActiveTrack() {
        // True while preparing, playing or paused.
        return currentItem != null && state != PlayerState.Stopped;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // Falls back to the uri when the title is null or empty.
        return currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : currentItem.uri;
    }

    /**
     * Milliseconds, -1 without a prepared player.
     */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    private boolean isPrepared() {
        // Only Playing and Paused count, so a player that is still preparing is never queried.
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused);
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
            // Broadcast only when a seek was made; the position is in milliseconds.
            send(broadcast("POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", millis));
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces the playlist without touching the player or the current track.
        this.playlist = playlist;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat reads as OFF and shuffle as SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * false drops a play that waits for its playlist to load.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * The audio cache: downloaded files and saved positions. Without it tracks play from their
     * source and from 0.
     */
    public void setStatusUpdater(AudioCacheApi statusUpdater) {
        this.statusUpdater = statusUpdater;
    }
}
