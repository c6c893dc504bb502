package com.miletia.trumpetsound.trumpetmusic;

/**
 * Placeholder: track info lands with its own issue.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return "";
    }
}
