package com.miletia.trumpetsound.trumpetmusic;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file (an http or https uri) or of a local path, and calls back with
 * them, or with null when the source cannot be read. No call back once cancelled.
 */
public class FileMetadataTask extends MetadataTask<String, AudioItem> {
    private final TrackTagsCallback callback;

    public FileMetadataTask(TrackTagsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected AudioItem doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
        } catch (RuntimeException e) {
            release(retriever);
            return null;
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(AudioItem tags) {
        callback.onTagsResult(tags);
    }
}
