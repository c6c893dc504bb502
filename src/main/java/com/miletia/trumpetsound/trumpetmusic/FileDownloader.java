/*
 * Fetches each queued uri over HTTP on the service's worker thread and writes it to the path in
 * its intent, while a CANCEL intent is intercepted on the main thread and recorded in cancelTimes.
 * The worker checks that map before connecting and before every read, so a cancel stops a running
 * download within one buffer. Each outcome goes out through the local broadcast manager as one of
 * the BROADCAST actions, built by newBroadcast so receivers can match it to its request. onCreate
 * obtains that manager, and the service lifecycle runs it before any intent is handled.
 */
package com.miletia.trumpetsound.trumpetmusic;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file at a time, in the order the intents arrive, and reports each step as a local
 * broadcast carrying the uri, the path and the audio cache file name of its intent. A download
 * that fails or is cancelled leaves no file behind.
 */
public class FileDownloader extends IntentService {
    /**
     * The action of intents that only record a cancel; onStartCommand acts on them and
     * onHandleIntent skips them.
     */
    private static final String ACTION_CANCEL = "com.miletia.trumpetsound.trumpetmusic.FileDownloader.action.CANCEL";

    /**
     * Optional value for the request's Accept header; no header is set when it is absent.
     */
    private static final String EXTRA_ACCEPT_HEADER = "com.miletia.trumpetsound.trumpetmusic.extra.ACCEPT_HEADER";
    /**
     * Optional list of MIME types that turn an otherwise successful response into an ERROR.
     */
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.miletia.trumpetsound.trumpetmusic.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Time the intent was sent, compared by isCancelled; a missing value reads as 0.
     */
    private static final String EXTRA_TIMESTAMP = "com.miletia.trumpetsound.trumpetmusic.extra.TIMESTAMP";
    private static final String EXTRA_PROGRESS_BYTES = "com.miletia.trumpetsound.trumpetmusic.extra.PROGRESS_BYTES";
    /**
     * Taken from getContentLength, so it is -1 when the server sends no length.
     */
    private static final String EXTRA_TOTAL_BYTES = "com.miletia.trumpetsound.trumpetmusic.extra.TOTAL_BYTES";

    private static final String BROADCAST_DOWNLOADING = "com.miletia.trumpetsound.trumpetmusic.FileDownloader.broadcast.DOWNLOADING";
    /**
     * Package-visible, unlike the other actions, so code in this package can name it.
     */
    static final String BROADCAST_PROGRESS = "com.miletia.trumpetsound.trumpetmusic.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.miletia.trumpetsound.trumpetmusic.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.miletia.trumpetsound.trumpetmusic.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.miletia.trumpetsound.trumpetmusic.FileDownloader.broadcast.ERROR";

    /**
     * At most one PROGRESS broadcast in this many milliseconds, and one when the file is complete.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Uri to the time of its latest CANCEL. Written on the main thread by onStartCommand and read
     * by the worker thread between reads of the download.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * Set in onCreate and used by every broadcast helper.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A CANCEL is handled here on the main thread, so it reaches the running download at once
     * instead of waiting behind it. The intent is still queued and ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fileURI = intent.getStringExtra(AudioCacheService.Actions.EXTRA_FROM_URI);
            if (fileURI != null) {
                // A missing timestamp records 0, which by isCancelled stops only downloads whose
                // own queued time is also 0. A later cancel of the same uri overwrites the earlier
                // time.
                cancelTimes.put(fileURI, intent.getLongExtra(EXTRA_TIMESTAMP, 0));
            }
        }
        // The superclass queues every intent, this cancel included, for onHandleIntent on the
        // worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A download is cancelled by a CANCEL of its uri sent at or after the time it was queued.
     */
    private boolean isCancelled(String fileURI, long queuedTime) {
        Long cancelTime = cancelTimes.get(fileURI);
        // Example: queued at 1000 and cancelled at 1200 gives 1000 <= 1200, so cancelled; the same
        // uri queued again at 1500 is not, since its entry stays 1200 until a newer cancel.
        return cancelTime != null && queuedTime <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or a cancel already handled in onStartCommand, does nothing here.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.Actions.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.Actions.EXTRA_TO_PATH);
        long queuedTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        // A cancel that came while this intent waited in the queue ends it before any connection
        // is made, so its receivers get CANCELLED without DOWNLOADING.
        if (isCancelled(fromUri, queuedTime)) {
            broadcast(BROADCAST_CANCELLED, intent);
            return;
        }
        broadcast(BROADCAST_DOWNLOADING, intent);

        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; an unreachable server throws IOException and ends
            // in the catch below.
            int responseCode = connection.getResponseCode();
            // Any status outside 200 to 299 is an ERROR such as "HTTP 404 Not Found"; the file has
            // not been opened yet, so nothing is left to delete.
            if (responseCode < 200 || responseCode > 299) {
                broadcastError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }
            // Servers answer a missing file with a web page; its content type refuses it.
            String contentType = connection.getContentType();
            ArrayList<String> unacceptables = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptables != null) {
                // Drops parameters, so "text/html; charset=UTF-8" is compared as "text/html",
                // ignoring case.
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptables) {
                    if (unacceptable.equalsIgnoreCase(mimeType)) {
                        broadcastError(intent, "Unacceptable content type " + mimeType);
                        return;
                    }
                }
            }

            long totalBytes = connection.getContentLength();
            long numBytes = 0;
            // Starting at 0 makes the first read always send PROGRESS, since now minus 0 exceeds
            // the interval.
            long lastProgressTime = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The cancel check comes before each read, so cancelled is true after the loop
                    // only when a cancel stopped it; at end of stream the last check was false.
                    while (!(cancelled = isCancelled(fromUri, queuedTime)) && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        numBytes += count;
                        long now = System.currentTimeMillis();
                        // Example: reads finishing at 0, 200 and 600 ms after the first send
                        // PROGRESS only at the first and at 600.
                        if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                            lastProgressTime = now;
                            broadcastProgress(intent, numBytes, totalBytes);
                        }
                    }
                } finally {
                    // Both streams are closed on every path, the file first, before the outcome is
                    // decided.
                    out.close();
                }
            } finally {
                in.close();
            }

            if (cancelled) {
                // The partial file is removed so the target path never holds a truncated track.
                file.delete();
                broadcast(BROADCAST_CANCELLED, intent);
            } else {
                // One last PROGRESS with the full count, because the throttle may have skipped the
                // final reads.
                broadcastProgress(intent, numBytes, totalBytes);
                broadcast(BROADCAST_DOWNLOADED, intent);
            }
        } catch (IOException e) {
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            // Runs on the early returns for HTTP status and content type as well.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Every broadcast carries the request's uri, path and cache file name, so receivers can tell
     * which queued track it belongs to.
     */
    private Intent newBroadcast(String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.Actions.EXTRA_FROM_URI,
                request.getStringExtra(AudioCacheService.Actions.EXTRA_FROM_URI));
        broadcast.putExtra(AudioCacheService.Actions.EXTRA_TO_PATH,
                request.getStringExtra(AudioCacheService.Actions.EXTRA_TO_PATH));
        broadcast.putExtra(AudioCacheService.Actions.EXTRA_AUDIO_CACHE_FILENAME,
                request.getStringExtra(AudioCacheService.Actions.EXTRA_AUDIO_CACHE_FILENAME));
        return broadcast;
    }

    private void broadcast(String action, Intent request) {
        Intent broadcast = newBroadcast(action, request);
        // Only DOWNLOADED carries the autoplay flag and, when the request had one, its
        // PendingIntent.
        if (BROADCAST_DOWNLOADED.equals(action)) {
            broadcast.putExtra(AudioCacheService.Actions.EXTRA_AUTOPLAY,
                    request.getBooleanExtra(AudioCacheService.Actions.EXTRA_AUTOPLAY, false));
            PendingIntent onSuccess = request.getParcelableExtra(AudioCacheService.Actions.EXTRA_AUTOPLAY_INTENT);
            if (onSuccess != null) {
                broadcast.putExtra(AudioCacheService.Actions.EXTRA_AUTOPLAY_INTENT, onSuccess);
            }
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastProgress(Intent request, long numBytes, long totalBytes) {
        Intent broadcast = newBroadcast(BROADCAST_PROGRESS, request);
        // Bytes written so far, next to the total, which may be -1.
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, numBytes);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(Intent request, String message) {
        Intent broadcast = newBroadcast(BROADCAST_ERROR, request);
        // For HTTP failures the status line, for refused content types the type, for exceptions
        // their toString.
        broadcast.putExtra(AudioCacheService.Actions.EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcast);
    }
}
