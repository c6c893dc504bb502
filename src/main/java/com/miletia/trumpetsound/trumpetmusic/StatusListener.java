/*
 * Receives a file URI together with its new cache item state.
 */
package com.miletia.trumpetsound.trumpetmusic;

public interface StatusListener {
    void onStatusChanged(String fileURI, CacheItem.CacheItemState status);
}
