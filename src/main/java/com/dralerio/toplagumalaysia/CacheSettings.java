/*
 * Two static checks: storage is usable when external storage reports mounted, and downloading also
 * needs NetworkState to find a usable interface.
 */
package com.dralerio.toplagumalaysia;

import android.os.Environment;

/**
 * Whether the cache can be used: its folder lives on external storage, and downloads also need a
 * network.
 */
public final class CacheSettings {

    private CacheSettings() {}

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean canDownload() {
        return isStorageAvailable() && NetworkState.isAvailable();
    }
}
