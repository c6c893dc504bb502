/*
 * Reads values from a context's theme: resource ids through resolveAttribute, colors through
 * obtainStyledAttributes with a caller-chosen fallback, and a context wrapped in another theme.
 */
package com.miletia.trumpetsound.trumpetmusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id the theme gives the attribute, or 0 when it gives none.
     */
    public static int resolveThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute yields
        // the final resource's id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static int resolveColor(Context context, int attr) {
        // Fallback 0 is a fully transparent color, which is what the caller gets when the theme
        // lacks the attribute.
        return resolveColor(context, attr, 0);
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary, 0);
    }

    public static int getSecondaryTextColor(Context context, int fallback) {
        return resolveColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int resolveColor(Context context, int attr, int fallback) {
        // A one-entry attribute array, so index 0 in getColor stands for attr.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            // Runs in finally so the TypedArray goes back to the pool even when getColor throws;
            // it must not be read after this.
            a.recycle();
        }
    }
}
