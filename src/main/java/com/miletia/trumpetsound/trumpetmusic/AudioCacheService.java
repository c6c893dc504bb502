/*
 * Keeps a map of downloaded audio items for the current cache file and runs as both a bound and a
 * started Android service. It starts helper services to download audio and to save, load and
 * update those maps, and relays their local broadcasts to the app as its own broadcasts. Commands
 * arrive through onStartCommand or through the binder's public methods. Downloads go to
 * FileDownloader, and FileDownloaderReceiver takes the results to update the current map, the
 * foreground notification and the pending set. A download that finishes for another cache file is
 * handed to AudioCacheUpdater, whose results AudioCacheUpdaterReceiver handles. Maps are
 * registered in a static registry keyed by cache filename, helpers get only that filename, and a
 * save starts when the foreground count falls to zero after a status change.
 */
package com.miletia.trumpetsound.trumpetmusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The receivers are inner classes, so they read and change this service's fields directly. All
 * four are registered with the local broadcast manager in onCreate.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Set in onCreate. Every broadcast this service sends or receives goes through it, so these
     * intents stay within the app's process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Names the cache file whose map is in cache, and is empty until setCurrentFile runs.
     * Downloads are tagged with it, and a result with a different tag is treated as belonging to
     * another map.
     */
    String currentFilename = "";
    /**
     * A cache file to load after the running save; the saver receiver loads it after any save
     * result, and load clears it when it starts that same file.
     */
    private String queuedFilename = "";

    /**
     * Optional extra listener; statusListener forwards each status change to it when it is
     * non-null.
     */
    private StatusListener listener;

    /**
     * Turns a map's delete results into DELETED or ERROR broadcasts. It must stay declared above
     * cache, because field initializers run in textual order and cache's initializer passes this
     * field; declared below it, the map would receive null.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String fileURI, String filePath, boolean wasDeleted) {
            if (wasDeleted) {
                broadcastDeleted(fileURI, filePath);
            } else {
                broadcastErrorMessage(fileURI, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Map for currentFilename. It is replaced when another file becomes current or a merged load
     * arrives, and set to null in onDestroy, which is why every public accessor checks it for
     * null.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);

    /**
     * Registry of maps by cache filename, static so it outlives a single service instance;
     * registerCache creates it lazily, and getCache returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Size argument passed to each AudioCacheMap this service constructs.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Counts showForeground calls not yet matched by a finished, cancelled or failed download. The
     * service leaves the foreground only when the count reaches zero, and it is clamped at zero so
     * extra completions cannot push it negative.
     */
    private int foregroundCount;
    /**
     * Every call uses the same notification id, so several downloads share one notification while
     * the counter records how many are running.
     */
    private void showForeground(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Cache file whose save is in flight. startSaver skips a second save of the same file, and
     * saver results for any other file are ignored.
     */
    private String savingFilename;
    /**
     * Start time of the running save, copied to lastSavedTime when the saver reports success.
     */
    private long savingTime;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Cache file being loaded. load ignores a new request for it while it is set, and non-merged
     * loader results for other files are ignored.
     */
    private String loadingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set only from savingTime, when a save succeeds; compared with lastStatusTime in isDirty.
     */
    private long lastSavedTime;
    /**
     * Stamped by statusListener on each status change and when a load has been applied.
     */
    private long lastStatusTime;
    /**
     * URIs of downloads started through startDownload or reported as DOWNLOADING. Each receiver
     * sets it back to null once it empties, so readers must check for null, as isPending does.
     */
    private Set<String> pendingDownloads;

    /**
     * Fetched in onCreate and used both to create the channel and to post progress updates.
     */
    private NotificationManager
            notificationManager;
    /**
     * Built once and reused, so each progress update only changes the text and bar of the same
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Attached to every map that becomes current. It stamps lastStatusTime, which makes the map
     * dirty, broadcasts STATUS_CHANGE and then forwards the change to listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String fileURI, CacheItem.CacheItemState status) {
            lastStatusTime = System.currentTimeMillis();
            broadcastStatusChange(fileURI, status);
            if (listener != null) {
                listener.onStatusChanged(fileURI, status);
            }
        }
    };

    /**
     * Adds the entry for filename or, with a null cache, removes it; a null or empty filename is
     * ignored.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            // Created lazily on the first registration; ConcurrentHashMap keeps concurrent reads
            // and writes consistent.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes in this service's private preferences under
     * notfound_ plus the filename, defaulting to false. An empty filename returns false without
     * reading; the filename must not be null.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                String key = "notfound_" + filename;
                notFound = settings.getBoolean(key, false);
            }
        }
        return notFound;
    }

    /**
     * Registers the map under filename before starting AudioCacheSaver, because the intent carries
     * only the filename. savingTime is taken here, so isDirty later compares against the moment
     * the save began.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cache != null && !filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                intent.putExtra(Actions.EXTRA_FILENAME, filename);
                savingFilename = filename;
                savingTime = System.currentTimeMillis();
                // ContextCompat starts a foreground service on API 26 and later and falls back to
                // a plain start below that.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Returns the registered map, or null for a null or empty filename, for an unregistered one,
     * or before the registry exists.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                cache = cacheMaps.get(filename);
            }
        }
        return cache;
    }

    /**
     * Sets the key that isNotFound reads; apply updates the in-memory preferences at once and
     * writes them to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts a save of the current map only if a status change came after the last successful
     * save. It is called when the foreground count reaches zero and in onDestroy.
     */
    private void saveCurrentIfChanged() {
        if (isDirty()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Sent by startDownload instead of starting a download when the item's file is already on
     * disk, with the item URI and path.
     */
    private void broadcastAlreadyInCache(String fileURI, String toPath) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(Broadcasts.ALREADY_IN_CACHE);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(Actions.EXTRA_FROM_URI, fileURI);
        statusIntent.putExtra(Actions.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Carries the source URI and the saved path. It is sent for downloads into the current map
     * and, through the updater, for downloads into other maps.
     */
    final void broadcastDownloaded(String fileURI, String toPath) {
        // send broadcast to application
        Intent statusIntent = new Intent();
        statusIntent.setAction(Broadcasts.DOWNLOADED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(Actions.EXTRA_FROM_URI, fileURI);
        statusIntent.putExtra(Actions.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Used both by the map's delete listener and by delete's own callback.
     */
    final void broadcastDeleted(String fileURI, String toPath) {
        // send broadcast to application
        Intent statusIntent = new Intent();
        statusIntent.setAction(Broadcasts.DELETED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(Actions.EXTRA_FROM_URI, fileURI);
        statusIntent.putExtra(Actions.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Reports a cancelled save or load by cache filename, not by item URI.
     */
    final void broadcastCancelled(String filename) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(Broadcasts.CANCELLED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(Actions.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Sent after a loaded map has been made current, either directly or by merging.
     */
    final void broadcastLoaded(String filename) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(Broadcasts.LOADED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(Actions.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Sent only for the save that savingFilename tracks.
     */
    private void broadcastSaved(String filename) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(Broadcasts.SAVED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(Actions.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Generic ERROR with no message and no item URI, unlike broadcastErrorMessage.
     */
    final void broadcastError() {
        // send broadcast to application
        Intent statusIntent = new Intent();
        statusIntent.setAction(Broadcasts.ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(Actions.EXTRA_FILE, "");
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Same ERROR action, but with the message and the item URI.
     */
    final void broadcastErrorMessage(String fileURI, String errorMessage) {
        // send broadcast to application
        Intent statusIntent = new Intent();
        statusIntent.setAction(Broadcasts.ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(Actions.EXTRA_ERROR_MESSAGE, errorMessage);
        statusIntent.putExtra(Actions.EXTRA_FILE, fileURI);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Sends the enum constant's name, so the state travels as a string that a receiver can turn
     * back with valueOf.
     */
    private void broadcastStatusChange(String fileURI, CacheItem.CacheItemState newState) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(Broadcasts.STATUS_CHANGE);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(Actions.EXTRA_STATUS, newState.name());
        statusIntent.putExtra(Actions.EXTRA_FILE, fileURI);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * True when a status change came after the start of the last successful save. Example: a save
     * starts at 100, a status change arrives at 150 and the save then succeeds; lastSavedTime
     * becomes 100, and 150 > 100 keeps the map dirty.
     */
    private boolean isDirty() {
        return this.lastStatusTime > this.lastSavedTime;
    }

    /**
     * Null-safe, because pendingDownloads is null whenever no download is pending.
     */
    final boolean isPending(String fileURI) {
        return pendingDownloads != null && fileURI != null && pendingDownloads.contains(fileURI);
    }

    /**
     * Uses the audio_cache channel created in onCreate. The notification is ongoing and alerts
     * only once, so repeated progress updates make no new sound.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Creates the set on first use, because receivers reset it to null when it empties. A URI
     * added twice is held once, so repeated DOWNLOADING reports keep a single entry.
     */
    private void addPending(String fileURI) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fileURI);
    }

    /**
     * Handles AudioCacheLoader results. With EXTRA_MERGE_AND_DELETE, a loaded map replaces the
     * current one after mergeFrom and its file is removed; otherwise only results for
     * loadingFilename or currentFilename are acted on.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            String action = intent.getAction();
            if ("com.miletia.trumpetsound.trumpetmusic.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra(Actions.EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeUpdates = intent.getBooleanExtra(Actions.EXTRA_MERGE_AND_DELETE, false);
                    if (mergeUpdates) {
                        // merge the loaded cache into the current one, then delete its file
                        if (filename != null && filename.length() > 0) {
                            // Skipped for the current file, because the steps below would delete
                            // that file and drop its registry entry.
                            if (!filename.equals(currentFilename)) {
                                AudioCacheMap loadedCache = getCache(filename);
                                if (loadedCache != null) {
                                    if (loadedCache != null) {
                                        // The loaded map takes over the listeners, so its status
                                        // changes and delete results reach this service.
                                        loadedCache.deleteListener = deleteListener;
                                        loadedCache.statusListener = statusListener;
                                        if (loadedCache != cache) {
                                            if (cache != null) {
                                                // mergeFrom is called on the loaded map with the
                                                // current one as its argument, so the loaded map is
                                                // the one kept.
                                                loadedCache.mergeFrom(cache);
                                            }
                                        }
                                        // The merged map becomes current and is registered under
                                        // the current filename, not under the file it was loaded
                                        // from.
                                        cache = loadedCache;
                                        registerCache(currentFilename, cache);
                                        // The source file is deleted in the background and the
                                        // result is ignored; the file is then recorded as not
                                        // found and its registry entry dropped.
                                        File f = getFileStreamPath(filename);
                                        String fullPath = f.getAbsolutePath();
                                        if (f.exists()) {
                                            FileDeleteTask delTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public final void onDeleteFinished(boolean succeeded) {
                                                }
                                            });
                                            delTask.execute(fullPath);
                                        }
                                        markNotFound(AudioCacheService.this, filename);
                                        registerCache(filename, null);
                                    }
                                    // Stamping the status time marks the merged map dirty, so
                                    // saveCurrentIfChanged will write it.
                                    lastStatusTime = System.currentTimeMillis();
                                    broadcastLoaded(filename);
                                }
                            }
                        }
                    } else {
                        // Only a load of the current file is applied; setCurrentFile picks up the
                        // map registered under that name and merges the in-memory entries into it.
                        if (filename.equals(currentFilename)) {
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastStatusTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared only after setCurrentFile. If no map is registered,
                            // setCurrentFile calls load for this same file, and load skips it
                            // while loadingFilename still names it.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.miletia.trumpetsound.trumpetmusic.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra(Actions.EXTRA_FILENAME);
                if (filename != null) {
                    // A cancel for a file other than the one being loaded is dropped.
                    if (filename.equals(loadingFilename)) {
                        broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.miletia.trumpetsound.trumpetmusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra(Actions.EXTRA_FILENAME);
                boolean mergeUpdates = intent.getBooleanExtra(Actions.EXTRA_MERGE_AND_DELETE, false);
                // For a merged load, a missing file is only recorded as not found, with no
                // broadcast.
                if (mergeUpdates) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null) {
                    if (filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.miletia.trumpetsound.trumpetmusic.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                boolean mergeUpdates = intent.getBooleanExtra(Actions.EXTRA_MERGE_AND_DELETE, false);
                // Errors in merged loads are not reported.
                if (!mergeUpdates) {
                    filename = intent.getStringExtra(Actions.EXTRA_FILENAME);
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belong to other cache files. Its SAVED
     * result sends the autoplay intent and the DOWNLOADED broadcast that FileDownloaderReceiver
     * withheld for such downloads, and releases the pending entry.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String key;
            String action = intent.getAction();
            if ("com.miletia.trumpetsound.trumpetmusic.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // KEY carries the item URI and PATH the saved path, as FileDownloaderReceiver set
                // them when forwarding.
                key = intent.getStringExtra("com.miletia.trumpetsound.trumpetmusic.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.miletia.trumpetsound.trumpetmusic.extra.PATH");

                    boolean autoPlay = intent.getBooleanExtra(Actions.EXTRA_AUTOPLAY, false);
                    if (autoPlay) {
                        PendingIntent onDownloadSuccess = intent.getParcelableExtra(Actions.EXTRA_AUTOPLAY_INTENT);
                        if (onDownloadSuccess != null) {
                            try {
                                onDownloadSuccess.send();
                            } catch (PendingIntent.CanceledException cancelled) {

                            }
                        }
                    }

                    // If FileDownloaderReceiver already removed this URI, isPending is false here
                    // and the count is not lowered a second time; DOWNLOADED is broadcast either
                    // way.
                    boolean changePending = isPending(key);
                    if (changePending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        // Leaves the foreground only when no started download remains, after first
                        // starting a save of the current map if it changed.
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.miletia.trumpetsound.trumpetmusic.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.miletia.trumpetsound.trumpetmusic.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled or failed update only releases the pending entry and the
                    // foreground count; no broadcast is sent.
                    boolean changePending = isPending(key);
                    if (changePending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.miletia.trumpetsound.trumpetmusic.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.miletia.trumpetsound.trumpetmusic.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean changePending = isPending(key);
                    if (changePending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the save that savingFilename tracks. Every outcome
     * clears savingFilename, so the next save of that file can start, and then starts any queued
     * load.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String filenameRaw;
            String action = intent.getAction();
            if ("com.miletia.trumpetsound.trumpetmusic.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filenameRaw = intent.getStringExtra(Actions.EXTRA_FILENAME);
                if (filenameRaw != null) {
                    if (filenameRaw.equals(savingFilename)) {
                        // This clears isDirty unless a status change came after the save started.
                        lastSavedTime = savingTime;
                        broadcastSaved(filenameRaw);
                        savingFilename = "";
                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            load(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            } else if ("com.miletia.trumpetsound.trumpetmusic.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filenameRaw = intent.getStringExtra(Actions.EXTRA_FILENAME);
                if (filenameRaw != null) {
                    if (filenameRaw.equals(savingFilename)) {
                        // A cancelled save is reported and leaves lastSavedTime unchanged, so the
                        // map stays dirty.
                        broadcastCancelled(filenameRaw);
                        savingFilename = "";
                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            load(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            } else if ("com.miletia.trumpetsound.trumpetmusic.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filenameRaw = intent.getStringExtra(Actions.EXTRA_FILENAME);
                if (filenameRaw != null) {
                    if (filenameRaw.equals(savingFilename)) {
                        // A failed save also leaves lastSavedTime unchanged, keeping the map dirty
                        // for the next saveCurrentIfChanged.
                        broadcastError();
                        savingFilename = "";
                        if (queuedFilename != null && queuedFilename.length() > 0) {
                            load(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. isCurrent means the download was tagged with the current
     * cache file; results for other files still update the current map when it holds the URI, and
     * DOWNLOADED is also forwarded to AudioCacheUpdater for the file the download was tagged with.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String receivedFilename = intent.getStringExtra(Actions.EXTRA_AUDIO_CACHE_FILENAME);
            boolean isCurrent = (receivedFilename != null && receivedFilename.equals(currentFilename));

            if ("com.miletia.trumpetsound.trumpetmusic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fileURI = intent.getStringExtra(Actions.EXTRA_FROM_URI);
                if (fileURI != null && fileURI.length() > 0) {
                    // Ignored unless the download was tagged with the current cache file or the
                    // current map holds the URI.
                    if (isCurrent || cache.isCached(fileURI)) {
                        String toPath = intent.getStringExtra(Actions.EXTRA_TO_PATH);
                        cache.setState(fileURI, CacheItem.CacheItemState.DOWNLOADING);

                        addPending(fileURI);

                        // send broadcast to application
                        Intent statusIntent = new Intent();
                        statusIntent.setAction(Broadcasts.DOWNLOADING);
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusIntent.putExtra(Actions.EXTRA_FROM_URI, fileURI);
                        statusIntent.putExtra(Actions.EXTRA_TO_PATH, toPath);
                        broadcastManager.sendBroadcast(statusIntent);
                    }
                }
            }

            // A separate if rather than else-if; it cannot also match DOWNLOADING, so both blocks
            // never run for one broadcast.
            if ("com.miletia.trumpetsound.trumpetmusic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fileURI = intent.getStringExtra(Actions.EXTRA_FROM_URI);
                if (fileURI != null && fileURI.length() > 0) {
                    if (isCurrent || cache.isCached(fileURI)) {
                        String toPath = intent.getStringExtra(Actions.EXTRA_TO_PATH);
                        // The file flag is set before the state changes to DOWNLOADED.
                        cache.setHasFile(fileURI, true);
                        cache.setState(fileURI, CacheItem.CacheItemState.DOWNLOADED);

                        // For another cache file, the updater's SAVED handler autoplays and
                        // broadcasts instead.
                        boolean autoPlay = intent.getBooleanExtra(Actions.EXTRA_AUTOPLAY, false);
                        if (autoPlay && isCurrent) {
                            PendingIntent onDownloadSuccess = intent.getParcelableExtra(Actions.EXTRA_AUTOPLAY_INTENT);
                            if (onDownloadSuccess != null) {
                                try {
                                    onDownloadSuccess.send();
                                } catch (PendingIntent.CanceledException cancelled) {

                                }
                            }
                        }

                        // A download tagged with the current file lowers the count even when it is
                        // not pending; the clamp at zero keeps the count from going negative.
                        boolean changePending = (isCurrent || isPending(fileURI));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // DOWNLOADED is broadcast here only for the current file; for other files
                        // the updater's SAVED handler sends it.
                        if (isCurrent) {
                            broadcastDownloaded(fileURI, toPath);
                        }

                        if (changePending) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download for another cache file is handed to AudioCacheUpdater with all
                    // original extras plus the cache filename, key and path, so that file's map
                    // can record it. The handoff is skipped when any of those values is missing or
                    // empty.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra(Actions.EXTRA_TO_PATH);
                        if (receivedFilename != null && receivedFilename.length() > 0 && fileURI != null && fileURI.length() > 0 && toPath != null && toPath.length() > 0) {

                            Intent updateIntent = new Intent("com.miletia.trumpetsound.trumpetmusic.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(),
                                    AudioCacheUpdater.class);

                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }

                            updateIntent.putExtra(Actions.EXTRA_AUDIO_CACHE_FILENAME, receivedFilename);
                            updateIntent.putExtra("com.miletia.trumpetsound.trumpetmusic.extra.KEY", fileURI);
                            updateIntent.putExtra("com.miletia.trumpetsound.trumpetmusic.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.miletia.trumpetsound.trumpetmusic.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileURI = intent.getStringExtra(Actions.EXTRA_FROM_URI);
                if (fileURI != null && fileURI.length() > 0) {
                    if (isCurrent || cache.isCached(fileURI)) {
                        // Missing byte counts default to 0, and both are cast to int for the
                        // progress bar.
                        long numBytes = intent.getLongExtra("com.miletia.trumpetsound.trumpetmusic.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.miletia.trumpetsound.trumpetmusic.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra(Actions.EXTRA_TO_PATH);

                        // Shows only the last path segment: /a/b/song.mp3 gives song.mp3. A
                        // backslash is tried when there is no slash, and a path with neither is
                        // shown whole.
                        String displayPath = "";
                        if (toPath != null) {
                            int lastSlashPosition = toPath.lastIndexOf('/');
                            if (lastSlashPosition < 0) {
                                lastSlashPosition = toPath.lastIndexOf('\\');
                            }
                            if (lastSlashPosition >= 0) {
                                displayPath = toPath.substring(lastSlashPosition + 1);
                            } else {
                                displayPath = toPath;
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(displayPath)
                                .setProgress((int) totalBytes, (int) numBytes, false)
                                .build();
                        // Posted with the same id as startForeground, so it updates the foreground
                        // notification rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.miletia.trumpetsound.trumpetmusic.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileURI = intent.getStringExtra(Actions.EXTRA_FROM_URI);
                if (fileURI != null && fileURI.length() > 0) {
                    // The map's state changes only for a relevant URI, but the pending entry and
                    // the count are released for any current or pending download.
                    if (isCurrent || cache.isCached(fileURI)) {
                        cache.setState(fileURI, CacheItem.CacheItemState.CANCELLED);
                    }

                    boolean changePending = (isCurrent || isPending(fileURI));
                    if (changePending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.miletia.trumpetsound.trumpetmusic.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileURI = intent.getStringExtra(Actions.EXTRA_FROM_URI);
                if (fileURI != null && fileURI.length() > 0) {
                    if (isCurrent || cache.isCached(fileURI)) {
                        cache.setState(fileURI, CacheItem.CacheItemState.ERROR);

                        // A message from the downloader is passed on with the URI; without one, a
                        // generic ERROR is sent.
                        String message = intent.getStringExtra(Actions.EXTRA_ERROR_MESSAGE);
                        if (message != null && message.length() > 0) {
                            Intent statusIntent = new Intent();
                            statusIntent.setAction(AudioCacheService.Broadcasts.ERROR);
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            statusIntent.putExtra(Actions.EXTRA_ERROR_MESSAGE, message);
                            statusIntent.putExtra(Actions.EXTRA_FILE, fileURI);
                            broadcastManager.sendBroadcast(statusIntent);
                        } else {
                            broadcastError();
                        }
                    }

                    boolean changePending = (isCurrent || isPending(fileURI));
                    if (changePending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Bound clients get a binder that wraps this instance, so they call the public methods
     * directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up the broadcast manager before anything is sent, creates the notification channel on
     * Android 8 and later, makes sure a usable map carries this service's status listener, and
     * registers the four receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Low importance, hidden on the lock screen, with no badge, lights or vibration; creating
        // a channel with an existing id again is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally supplies the map; this covers a null map or the shared
        // EMPTY instance.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
        }

        // The map constructor takes only the delete listener, so statusListener is attached here;
        // without it, status changes would neither broadcast nor mark the map dirty.
        this.cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.miletia.trumpetsound.trumpetmusic.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.miletia.trumpetsound.trumpetmusic.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.miletia.trumpetsound.trumpetmusic.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.miletia.trumpetsound.trumpetmusic.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.miletia.trumpetsound.trumpetmusic.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miletia.trumpetsound.trumpetmusic.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.miletia.trumpetsound.trumpetmusic.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.miletia.trumpetsound.trumpetmusic.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);

                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miletia.trumpetsound.trumpetmusic.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.miletia.trumpetsound.trumpetmusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.miletia.trumpetsound.trumpetmusic.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.miletia.trumpetsound.trumpetmusic.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);

                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miletia.trumpetsound.trumpetmusic.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.miletia.trumpetsound.trumpetmusic.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.miletia.trumpetsound.trumpetmusic.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregisters the receivers first, so helper results that arrive later are dropped. It then
     * starts a save if the map changed, which must happen while cache is still set, and only
     * afterwards detaches the listeners and releases the map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        this.saveCurrentIfChanged();

        // Detaching stops the map, which may stay in the static registry, from calling back into
        // the destroyed service.
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        this.cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM only start the service. START_NOT_STICKY
     * means the system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = START_NOT_STICKY;

        String action = intent.getAction();
        if (action.equals(Actions.START)) {
        } else if (action.equals(Actions.SAVE_CACHE)) {
            String filename = intent.getStringExtra(Actions.EXTRA_FILENAME);
            // A save or load without a filename falls back to the current file.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // With EXTRA_ONLY_IF_CHANGED the save is skipped unless isDirty; without it the save
            // is unconditional.
            boolean saveOnlyIfChanged = intent.getBooleanExtra(Actions.EXTRA_ONLY_IF_CHANGED, false);
            boolean doSave = (!saveOnlyIfChanged || isDirty());
            if (doSave) {
                this.saveCache(filename);
            }
        } else if (action.equals(Actions.LOAD_CACHE)) {
            String filename = intent.getStringExtra(Actions.EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            this.load(filename);
        } else if (action.equals(Actions.SET_ITEM)) {
        } else if (action.equals(Actions.DOWNLOAD)) {
            String fileURI = intent.getStringExtra(Actions.EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(Actions.EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(Actions.EXTRA_AUTOPLAY, false);
            PendingIntent onDownloadSuccess = intent.getParcelableExtra(Actions.EXTRA_AUTOPLAY_INTENT);

            this.startDownload(fileURI, overwrite, autoPlay, onDownloadSuccess);
        } else if (action.equals(Actions.DELETE)) {
            String fileURI = intent.getStringExtra(Actions.EXTRA_FROM_URI);
            this.delete(fileURI);
        }

        return result;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Saves the current map under the given name; this does nothing for an empty name or for a
     * file already being saved.
     */
    final void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Starts AudioCacheLoader for a cache file unless that file is already loading; the result
     * comes back to AudioCacheLoaderReceiver. Unlike the saver, it uses a plain startService.
     */
    final void load(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(Actions.EXTRA_FILENAME, filename);

                loadingFilename = filename;
                startService(intent);

                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Makes filename current. A registered map is reused, takes the listeners and, with merge,
     * absorbs the current map through mergeFrom. Without one, a fresh empty map is registered, a
     * load is started and the current entries are not carried over. currentFilename changes last,
     * after the map.
     */
    final void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap targetCache = getCache(filename);
        if (targetCache == null) {
            this.cache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);

            this.cache.statusListener = statusListener;

            registerCache(filename, cache);

            this.load(filename);
        } else {
            targetCache.deleteListener = deleteListener;
            targetCache.statusListener = statusListener;

            if (merge && this.cache != null) {
                if (targetCache != this.cache) {
                    targetCache.mergeFrom(cache);
                }
            }

            cache = targetCache;

        }

        currentFilename = filename;
    }

    /**
     * These setters forward to the current map and do nothing once onDestroy has cleared it.
     */
    public final void setProgress(String fileURI, int percent) {
        if (cache != null) {
            cache.setProgress(fileURI, percent);
        }
    }

    public final void setProgressAndState(String fileURI, int percent, CacheItem.CacheItemState state) {
        if (cache != null) {
            cache.setProgressAndState(fileURI, percent, state);
        }
    }

    public final void setItemState(String fileURI, CacheItem.CacheItemState state) {
        if (cache != null) {
            cache.setState(fileURI, state);
        }
    }

    /**
     * Pinning is stored in the map's has-file flag, the same flag that downloads and deletes
     * change.
     */
    public final void setItemPinned(String fileURI, boolean pinned) {
        if (cache != null) {
            cache.setHasFile(fileURI, pinned);
        }
    }

    /**
     * A plain download: no overwrite, no autoplay and no success intent.
     */
    public final boolean download(String fileURI) {
        return startDownload(fileURI, false, false, null);
    }

    /**
     * Returns true when a download is already pending, when the file is already on disk, or when a
     * new download was started. Returns false for a null map, an empty URI or storage that is not
     * ready.
     */
    public final boolean startDownload(String fileURI, boolean overwrite, boolean autoPlay, PendingIntent onSuccessPendingIntent) {
        if (isPending(fileURI)) {
            return true;
        }

        if (cache != null) {
            if (fileURI != null && fileURI.length() > 0) {
                // Without overwrite, an item whose file still exists is set to READY and not
                // downloaded again; if the flag is set but the file is gone, the download goes
                // ahead.
                if (!overwrite) {
                    boolean hasFile = cache.hasFile(fileURI);
                    if (hasFile) {
                        String toPath = cache.getFilePath(fileURI);
                        if (new File(toPath).exists()) {
                            cache.setState(fileURI, CacheItem.CacheItemState.READY);
                            // already in cache
                            this.broadcastAlreadyInCache(fileURI, toPath);
                            return true;
                        }
                    }
                }

                // A new file name is made and stored before the target path is read for the
                // intent.
                if (CacheSettings.isStorageReady()) {
                    cache.setState(fileURI, CacheItem.CacheItemState.QUEUED);

                    File saveDir = new File(cache.getCacheDir());
                    saveDir.mkdirs();

                    String filename = cache.makeFileName(fileURI);
                    cache.setFileName(fileURI, filename);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra(Actions.EXTRA_FROM_URI, fileURI);
                    intent.putExtra(Actions.EXTRA_TO_PATH, cache.getFilePath(fileURI));
                    intent.putExtra("com.miletia.trumpetsound.trumpetmusic.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra(Actions.EXTRA_AUTOPLAY, autoPlay);
                    // Tags the download with the current cache file, so the receivers can tell
                    // whether it still belongs to the current map.
                    intent.putExtra(Actions.EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                    intent.putExtra("com.miletia.trumpetsound.trumpetmusic.extra.TIMESTAMP", System.currentTimeMillis());
                    if (onSuccessPendingIntent != null) {
                        intent.putExtra(Actions.EXTRA_AUTOPLAY_INTENT, onSuccessPendingIntent);
                    }
                    // EXTRA_OVERWRITE is sent as false whatever overwrite was; overwrite only
                    // decides the on-disk check above.
                    intent.putExtra(Actions.EXTRA_OVERWRITE, false);

                    // The downloader is asked to accept audio and to refuse text/html.
                    ArrayList<String> unacceptables = new ArrayList<>();
                    unacceptables.add("text/html");
                    intent.putStringArrayListExtra("com.miletia.trumpetsound.trumpetmusic.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);

                    // Shown only for a download that is started, since only its completion
                    // takes the notification down again.
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    showForeground(notification);

                    startService(intent);
                    addPending(fileURI);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns true when the map says the item has a file, even if the path is empty or the file is
     * already gone; the actual delete runs in the background and reports by broadcast. A file that
     * no longer exists just resets the entry to READY, with no broadcast.
     */
    public final boolean delete(final String fileURI) {
        boolean success = false;

        if (cache != null) {
            if (fileURI != null && fileURI.length() > 0) {
                if (CacheSettings.isStorageReady()) {
                    boolean hasFile = cache.hasFile(fileURI);
                    if (hasFile) {
                        final String filePath = cache.getFilePath(fileURI);
                        if (filePath != null && filePath.length() > 0) {
                            File file = new File(filePath);
                            if (file.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onDeleteFinished(boolean succeeded) {
                                        // On success the entry loses its file and returns to READY
                                        // before DELETED is sent.
                                        if (succeeded) {
                                            cache.setHasFile(fileURI, false);
                                            cache.setState(fileURI, CacheItem.CacheItemState.READY);
                                            broadcastDeleted(fileURI, filePath);
                                        } else {
                                            broadcastErrorMessage(fileURI, getString(R.string.unable_to_delete_file, filePath));
                                        }
                                    }
                                });
                                deleteTask.execute(filePath);
                            } else {
                                cache.setHasFile(fileURI, false);
                                cache.setState(fileURI, CacheItem.CacheItemState.READY);
                            }
                        }

                        success = true;
                    }
                }
            }
        }

        return success;
    }

    /**
     * After onDestroy, the read methods return defaults: CacheItem.empty(), false, an empty string
     * or 0.
     */
    public final CacheItem getItem(String fileURI) {
        CacheItem result;
        if (cache != null) {
            result = cache.getItem(fileURI);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    public final boolean isCached(String fileURI) {
        boolean isCached = false;
        if (cache != null) {
            isCached = cache.isCached(fileURI);
        }
        return isCached;
    }

    public final boolean hasFile(String fileURI) {
        boolean hasFile = false;
        if (cache != null) {
            hasFile = cache.hasFile(fileURI);
        }
        return hasFile;
    }

    public final String getFilePath(String fileURI) {
        String result = "";
        if (cache != null) {
            result = cache.getFilePath(fileURI);
        }
        return result;
    }

    public final String getFileName(String fileURI) {
        String result = "";
        if (cache != null) {
            result = cache.getFileName(fileURI);
        }
        return result;
    }

    public final String getAudioCacheDir() {
        String result = "";
        if (cache != null) {
            result = cache.getCacheDir();
        }
        return result;
    }

    /**
     * Stores the position in milliseconds on the item in the current map.
     */
    public final void setSavedPosition(String fileURI, int millis) {
        if (cache != null) {
            cache.setSavedPosition(fileURI, millis);
        }
    }

    public final int getSavedPosition(String fileURI) {
        int result = 0;
        if (cache != null) {
            result = cache.getSavedPosition(fileURI);
        }
        return result;
    }

    /**
     * Intent actions this service accepts in onStartCommand, and the extra keys shared with the
     * helper services and receivers.
     */
    public static class Actions {
        public static final String START = "com.miletia.trumpetsound.trumpetmusic.AudioCache.action.START";
        public static final String DOWNLOAD = "com.miletia.trumpetsound.trumpetmusic.AudioCache.action.DOWNLOAD";
        public static final String DELETE = "com.miletia.trumpetsound.trumpetmusic.AudioCache.action.DELETE";
        public static final String LOAD_CACHE = "com.miletia.trumpetsound.trumpetmusic.AudioCache.action.LOAD_CACHE";
        public static final String SAVE_CACHE = "com.miletia.trumpetsound.trumpetmusic.AudioCache.action.SAVE_CACHE";
        public static final String SET_ITEM = "com.miletia.trumpetsound.trumpetmusic.AudioCache.action.SET_ITEM";
        public static final String EXTRA_OVERWRITE = "com.miletia.trumpetsound.trumpetmusic.extra.OVERWRITE";
        public static final String EXTRA_FILENAME = "com.miletia.trumpetsound.trumpetmusic.extra.FILENAME";
        public static final String EXTRA_FROM_URI = "com.miletia.trumpetsound.trumpetmusic.extra.FROM_URI";
        public static final String EXTRA_TO_PATH = "com.miletia.trumpetsound.trumpetmusic.extra.TO_PATH";
        public static final String EXTRA_AUTOPLAY = "com.miletia.trumpetsound.trumpetmusic.extra.AUTOPLAY";
        public static final String EXTRA_AUTOPLAY_INTENT = "com.miletia.trumpetsound.trumpetmusic.extra.AUTOPLAY_INTENT";
        public static final String EXTRA_FILE = "com.miletia.trumpetsound.trumpetmusic.extra.FILE";
        public static final String EXTRA_ERROR_MESSAGE = "com.miletia.trumpetsound.trumpetmusic.extra.ERROR_MESSAGE";
        public static final String EXTRA_STATUS = "com.miletia.trumpetsound.trumpetmusic.extra.STATUS";
        public static final String EXTRA_ONLY_IF_CHANGED = "com.miletia.trumpetsound.trumpetmusic.extra.ONLY_IF_CHANGED";
        public static final String EXTRA_MERGE_AND_DELETE = "com.miletia.trumpetsound.trumpetmusic.extra.MERGE_AND_DELETE";
        public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.miletia.trumpetsound.trumpetmusic.extra.AUDIO_CACHE_FILENAME";
    }

    /**
     * Local broadcast actions this service sends to the app; its own receivers listen instead to
     * the helpers' actions.
     */
    public static class Broadcasts {
        public static final String SAVED =
                "com.miletia.trumpetsound.trumpetmusic.AudioCache.broadcast.SAVED";
        public static final String DOWNLOADING =
                "com.miletia.trumpetsound.trumpetmusic.AudioCache.broadcast.DOWNLOADING";
        public static final String DOWNLOADED =
                "com.miletia.trumpetsound.trumpetmusic.AudioCache.broadcast.DOWNLOADED";
        public static final String DELETED =
                "com.miletia.trumpetsound.trumpetmusic.AudioCache.broadcast.DELETED";
        public static final String LOADED =
                "com.miletia.trumpetsound.trumpetmusic.AudioCache.broadcast.LOADED";
        public static final String ALREADY_IN_CACHE =
                "com.miletia.trumpetsound.trumpetmusic.AudioCache.broadcast.ALREADY_IN_CACHE";
        public static final String ERROR =
                "com.miletia.trumpetsound.trumpetmusic.AudioCache.broadcast.ERROR";
        public static final String CANCELLED =
                "com.miletia.trumpetsound.trumpetmusic.AudioCache.broadcast.CANCELLED";
        public static final String STATUS_CHANGE =
                "com.miletia.trumpetsound.trumpetmusic.AudioCache.broadcast.STATUS_CHANGE";
    }
}
