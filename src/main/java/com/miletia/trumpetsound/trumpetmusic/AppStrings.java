/*
 * Static helpers that read the application's label: its resource id from the application info, and
 * the string for that id.
 */
package com.miletia.trumpetsound.trumpetmusic;

import android.content.Context;

public final class AppStrings {
    private AppStrings() {
    }

    /**
     * The resource id of the application's label.
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
