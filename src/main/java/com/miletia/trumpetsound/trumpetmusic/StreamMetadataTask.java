package com.miletia.trumpetsound.trumpetmusic;

/**
 * Placeholder: track info lands with its own issue.
 */
public class StreamMetadataTask extends MetadataTask<String, TrackMetadata> {
    public StreamMetadataTask(MetadataCallback callback) {
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        return null;
    }
}
