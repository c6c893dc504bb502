package com.miletia.trumpetsound.trumpetmusic;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the bound services hand to their clients in this process. It holds the service
 * weakly, so a bound client does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
