package com.miletia.trumpetsound.trumpetmusic;

import android.os.AsyncTask;

/**
 * The base of the screen's track-info lookups, which it keeps to cancel them.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
