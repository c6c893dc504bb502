/*
 * Receives an AudioItem that holds a track's tags as its result.
 */
package com.miletia.trumpetsound.trumpetmusic;

public interface TrackTagsCallback {
    void onTagsResult(AudioItem tags);
}
