package com.miletia.trumpetsound.trumpetmusic;

/**
 * Placeholder: track info lands with its own issue.
 */
public class AssetMetadataTask extends MetadataTask<android.content.res.AssetFileDescriptor, AudioItem> {
    public AssetMetadataTask(TrackTagsCallback callback) {
    }

    @Override
    protected AudioItem doInBackground(android.content.res.AssetFileDescriptor... params) {
        return null;
    }
}
