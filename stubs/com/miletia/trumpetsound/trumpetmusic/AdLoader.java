package com.miletia.trumpetsound.trumpetmusic;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads no ad and leaves the ad
 * layout empty and hidden.
 */
public final class AdLoader {
    private AdLoader() {
    }

    public static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
        if (contentAdLayout != null) {
            contentAdLayout.removeAllViews();
            contentAdLayout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
