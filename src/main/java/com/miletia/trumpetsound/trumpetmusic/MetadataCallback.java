/*
 * Receives the result of one track metadata lookup.
 */
package com.miletia.trumpetsound.trumpetmusic;

public interface MetadataCallback {
    void onMetadataResult(TrackMetadata metadata);
}
