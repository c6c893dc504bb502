package com.miletia.trumpetsound.trumpetmusic;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's tags through its file descriptor, which it closes, and calls back with them,
 * or with null when the asset cannot be read. No call back once cancelled.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, AudioItem> {
    private final TrackTagsCallback callback;

    public AssetMetadataTask(TrackTagsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (RuntimeException e) {
            release(retriever);
            return null;
        } finally {
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(AudioItem tags) {
        callback.onTagsResult(tags);
    }
}
