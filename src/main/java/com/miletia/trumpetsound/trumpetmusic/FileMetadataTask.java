package com.miletia.trumpetsound.trumpetmusic;

/**
 * Placeholder: track info lands with its own issue.
 */
public class FileMetadataTask extends MetadataTask<String, AudioItem> {
    public FileMetadataTask(TrackTagsCallback callback) {
    }

    @Override
    protected AudioItem doInBackground(String... params) {
        return null;
    }
}
