/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. A load reads a playlist
 * file and checks how old it is. An expand rebuilds the current playlist from string-array
 * resources, keeping its playback state, and can then save it. The playlist held in the static
 * field is what save and expand work on, and load and expand replace it. Progress is kept in a
 * volatile field and also written to SharedPreferences so that other components can poll it
 * through the static helpers. Cancel requests are caught in onStartCommand on the main thread, so
 * they can reach work that is already running on the worker thread.
 */
package com.miletia.trumpetsound.trumpetmusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio453470_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread but read and changed from onStartCommand and onDestroy on the
	 * main thread, so it is volatile; load and save both reuse it.
	 */
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Set by a cancel intent and checked on the worker thread after a load and around an expand;
	 * nothing in this class clears it.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared across service instances. Load and expand set it before they broadcast, and save and
	 * expand read it.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;

	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio453470_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Passing MAX_AGE_ANY turns off the staleness check. A load intent without this extra is
		// held to one day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_ANY);
		return intent;
	}

	private static final String ACTION_CANCEL =
			"com.miletia.trumpetsound.trumpetmusic.Audio453470.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE =
			"com.miletia.trumpetsound.trumpetmusic.Audio453470.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND =
			"com.miletia.trumpetsound.trumpetmusic.Audio453470.PlaylistManager.action.EXPAND";

	private static final String EXTRA_FILENAME =
			"com.miletia.trumpetsound.trumpetmusic.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.miletia.trumpetsound.trumpetmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
			"com.miletia.trumpetsound.trumpetmusic.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
			"com.miletia.trumpetsound.trumpetmusic.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.miletia.trumpetsound.trumpetmusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
			"com.miletia.trumpetsound.trumpetmusic.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.miletia.trumpetsound.trumpetmusic.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.miletia.trumpetsound.trumpetmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.miletia.trumpetsound.trumpetmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.miletia.trumpetsound.trumpetmusic.Audio453470.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.miletia.trumpetsound.trumpetmusic.Audio453470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.miletia.trumpetsound.trumpetmusic.Audio453470.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.miletia.trumpetsound.trumpetmusic.Audio453470.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR =
			"com.miletia.trumpetsound.trumpetmusic.Audio453470.PlaylistManager.broadcast.ERROR";

	/**
	 * Actions and broadcasts use this prefix; the extras use a different one.
	 */
	public static String keyPrefix() {
		return "com.miletia.trumpetsound.trumpetmusic.Audio453470.PlaylistManager.";
	}

	private static final String STATUS = "STATUS";

	private static final String ACTION_LOAD =
			"com.miletia.trumpetsound.trumpetmusic.Audio453470.PlaylistManager.action.LOAD";

	public Audio453470_PlaylistManager() {
		super("Audio453470_PlaylistManager");
	}

	/**
	 * Returns null when the load is cancelled, fails, finds no file or finds a stale file. In each
	 * case other than cancel or failure the reason is left in status. On the cancel or failure
	 * path status stays LOADING, and the caller checks the cancel flags.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				long nowMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() ||
						loader.state == Playlist.PlaylistFile.State.FAILED) {
					// Loader cancelled or error
				} else {
					long savedMillisecs = loader.savedMillis;
					long ageMillisecs = nowMillisecs - savedMillisecs;
					// Worked example: with a one-day limit (86,400,000 ms), a file saved
					// 90,000,000 ms ago is stale and so is one stamped in the future; with
					// MAX_AGE_ANY any age is accepted.
					if (maxAgeMillisecs > MAX_AGE_ANY &&
							(ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						// Saved longer than maxAgeMillisecs ago, or with a time in the future: stale
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the LOADED broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Any limit at or below this value disables the age check in loadPlaylist.
	 */
	public static final long MAX_AGE_ANY = 0;

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn why the request failed from the current status name; the filename and
		// playlist id are added only when known.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set up before any intent is handled, since every broadcast helper uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					// No file name
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// This local shadows the static field; broadcastLoaded is what stores it.
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// The cancel checks come before the null check, so a cancelled load reports
					// CANCELLED_LOADING even though loadPlaylist left status at LOADING.
					if (cancelled || (loader != null && loader.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						broadcastLoaded(loadedPlaylist, filename);
					} else {
						broadcastNotLoaded(filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				Playlist toExpand = Audio453470_PlaylistManager.getLoadedPlaylist();
				setStatus(PlaylistStatus.EXPANDING);
				if (toExpand != null) {
					String playlistId = toExpand.id;
					// Resource ids default to 0 when the extra is absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still lets save be true; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
					} else if (toExpand != null) {
						Resources res = getResources();
						if (res != null) {
							String[] files;
							String[] titles;
							String[] descriptions;
							String[] trackTypes;
							expander = new Playlist.PlaylistBuilder(toExpand.id, toExpand.name);
							if (expander != null) {
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								// The playback position, track, shuffle and repeat settings are
								// copied so the expanded playlist resumes where the old one was.
								expander.currentTrack = toExpand.currentTrack;
								expander.shuffleMode = toExpand.shuffleMode;
								expander.currentPosition = toExpand.currentPosition;
								expander.repeatMode = toExpand.repeatMode;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so a receiver
							// that calls getLoadedPlaylist sees the expanded one.
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (playlist != null && save) {
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// toExpand == null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = Audio453470_PlaylistManager.getLoadedPlaylist();
				// Saves whatever playlist is held statically; if none is held, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing here. If expanding or loading, onStartCommand() will handle cancelling.
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Every rejected input or IOException falls through to the ERROR_SAVING broadcast below;
		// only success returns early.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Sharing the loader field means a cancel arriving mid-save sets this file's state;
			// onDestroy skips that while status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The status is kept both in memory for this instance's broadcasts and onDestroy, and in
	 * SharedPreferences for readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored value must be the name of a
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.miletia.trumpetsound.trumpetmusic.Audio453470.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = this.getSharedPreferences("com.miletia.trumpetsound.trumpetmusic.Audio453470.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editPrefs = prefs.edit();
			if (editPrefs != null) {
				editPrefs.putString(key, value.name());
				// commit writes synchronously, so the status is stored before the worker moves to
				// its next step.
				editPrefs.commit();
			}
		}
	}

	private void broadcastNotLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastLoaded(Playlist loadedPlaylist, String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		Audio453470_PlaylistManager.loadedPlaylist = loadedPlaylist;
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	@Override
	public void onDestroy() {
		// Only a loader that is pending or running is cancelled, so a finished load is left alone.
		if (this.status != PlaylistStatus.SAVING) {
			// A save in progress is left to finish.
			if (loader != null &&
					(loader.state == Playlist.PlaylistFile.State.PENDING ||
							loader.state == Playlist.PlaylistFile.State.RUNNING)) {
				loader.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}
		if (expander != null &&
				(expander.state == Playlist.PlaylistBuilder.BuildState.PENDING ||
						expander.state == Playlist.PlaylistBuilder.BuildState.BUILDING)) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
