package com.miletia.trumpetsound.trumpetmusic;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Copies a track into the public folder of a sound type, adds it to the media store and makes it
 * the default ringtone, notification sound or alarm sound. Reports RINGTONE_SET or ERROR as local
 * broadcasts.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.miletia.trumpetsound.trumpetmusic.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.miletia.trumpetsound.trumpetmusic.SetRingtoneService.AUDIO_FOLDER";
    /**
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    static final String EXTRA_RINGTONE_TYPE = "com.miletia.trumpetsound.trumpetmusic.SetRingtoneService.RINGTONE_TYPE";
    static final String EXTRA_ERROR_MESSAGE = "com.miletia.trumpetsound.trumpetmusic.SetRingtoneService.ERROR_MESSAGE";

    static final String BROADCAST_RINGTONE_SET = "com.miletia.trumpetsound.trumpetmusic.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.miletia.trumpetsound.trumpetmusic.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * A failure at any step deletes the partly or wholly copied file and sends ERROR.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        File file = null;
        try {
            File dir = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
            dir.mkdirs();
            file = new File(dir, item.title + AudioItem.getExtension(item.uri));
            copy(openSource(item, folder), file);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(getFlagColumn(type), true);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("Unable to add " + file + " to the media store");
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(new Intent(BROADCAST_RINGTONE_SET));
        } catch (Exception e) {
            if (file != null) {
                file.delete();
            }
            Intent error = new Intent(BROADCAST_ERROR);
            error.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
            broadcast(error);
        }
    }

    /**
     * An asset is read from the app's assets, under the folder when it is set: folder "audio" and
     * uri "a.mp3" give "audio/a.mp3". A file is read from its path, anything else from its uri.
     */
    private InputStream openSource(AudioItem item, String folder) throws IOException {
        switch (item.type) {
            case ASSET: {
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                return getAssets().open(path);
            }
            case FILE:
                return new FileInputStream(item.uri);
            default:
                return new URL(item.uri).openStream();
        }
    }

    /**
     * The source is closed also when the file cannot be opened.
     */
    private static void copy(InputStream in, File file) throws IOException {
        try {
            Streams.copy(in, new FileOutputStream(file));
        } finally {
            in.close();
        }
    }

    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static String getFlagColumn(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            case RingtoneManager.TYPE_ALARM:
                return MediaStore.Audio.AudioColumns.IS_ALARM;
            default:
                return MediaStore.Audio.AudioColumns.IS_RINGTONE;
        }
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
