package com.miletia.trumpetsound.trumpetmusic;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Placeholder: playback lands with its own issue.
 */
public class AudioService extends Service {
    public enum PlayerState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    public int errorCount;
    private Playlist playlist;

    public static void onPlaylistLoaded(Playlist playlist) {
    }

    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    public String getPlayAction() {
        return "com.miletia.trumpetsound.trumpetmusic.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.miletia.trumpetsound.trumpetmusic.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.miletia.trumpetsound.trumpetmusic.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.miletia.trumpetsound.trumpetmusic.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.miletia.trumpetsound.trumpetmusic.audio.action.NEXT";
    }

    public PlayerState getState() {
        return PlayerState.Stopped;
    }

    public boolean isPlaying() {
        return false;
    }

    public boolean isPaused() {
        return false;
    }

    public boolean isStopped() {
        return true;
    }

    public boolean isStreaming() {
        return false;
    }

    public boolean hasActiveTrack() {
        return false;
    }

    public AudioItem getCurrentItem() {
        return null;
    }

    public String getNowPlayingText() {
        return getString(R.string.no_track);
    }

    public int getCurrentPosition() {
        return -1;
    }

    public int getDuration() {
        return -1;
    }

    public void seekTo(int millis) {
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist.RepeatMode getRepeatMode() {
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

    public void setAutoPlay(boolean autoPlay) {
    }

    public void setStatusUpdater(AudioCacheApi statusUpdater) {
    }
}
