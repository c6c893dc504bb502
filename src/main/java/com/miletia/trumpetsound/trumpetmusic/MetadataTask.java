package com.miletia.trumpetsound.trumpetmusic;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The base of the screen's track-info lookups, which it keeps to cancel them.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /**
     * The title, artist, album and year a retriever with its data source set reports, then
     * releases it. Tags it does not report stay null.
     */
    static AudioItem readTags(MediaMetadataRetriever retriever) {
        AudioItem.ItemBuilder builder = new AudioItem.ItemBuilder();
        builder.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        builder.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        builder.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        builder.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        release(retriever);
        return builder.build();
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
