package com.miletia.trumpetsound.trumpetmusic;

/**
 * A live stream's SHOUTcast status: listeners, online status, bitrate and the song playing.
 * empty() is the one shared instance for "no status", which the screen compares by reference.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * Parses the body of a SHOUTcast 7.html page, "current listeners,stream status,peak
     * listeners,max listeners,unique listeners,bitrate,song title", where the song title may
     * itself hold commas. Tags around the line are dropped. Returns empty() when it does not parse.
     */
    public static TrackMetadata parse7Html(String html) {
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        TrackMetadata metadata = new TrackMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        metadata.songTitle = fields[6];
        return metadata;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
