/*
 * Subclasses fill in the abstract methods, and onCreate asks them in a fixed order: first
 * setContentView, then isToolbarEnabled, then isParentReachable. onPostCreate runs only after the
 * subclass's own onCreate has finished, so it reads the toolbar background the subclass may have
 * changed. ParentChecker is a separate helper that a subclass can use to answer isParentReachable
 * from the class names it lists.
 */
package com.miletia.trumpetsound.trumpetmusic;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: it sets the subclass's layout, makes the layout's Toolbar the
 * support action bar and reports the toolbar's colour once the layout is up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar lookup below, or findViewById would find no
        // toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // The up arrow appears only when the subclass reports that its parent can be
                    // reached.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * Runs after the subclass's onCreate, when its layout, stubs included, is up.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // This stays -1 when there is no toolbar or when its background is not a plain
        // ColorDrawable, for example a gradient or an image.
        int toolbarColor = -1;
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable) {
                toolbarColor = ((ColorDrawable) background).getColor();
            }
        }
        // The second argument is always -1 here.
        onToolbarSwatchReady(toolbarColor, -1);
    }

    /**
     * Without a support action bar, for example when the toolbar is disabled or absent, the
     * activity's own title is set instead.
     */
    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * What Activity's own onCreateOptionsMenu returns.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean unused) {
        // The menuInflater and the boolean are ignored; only the menu is passed on.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Does nothing here.
     */
    public void onDelayedAdLoad() {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int toolbarSwatchColor, int primaryDarkColor);

    protected abstract void setContentView();

    public static class ParentChecker {
        /**
         * True when the activity names a parent activity class that can be loaded and is not its
         * own class.
         */
        public boolean isParentReachable(AndromoActivity activity, String themeName) {
            String[] classNames = activity.getParentClassNamesArray();
            if (classNames != null) {
                for (String className : classNames) {
                    // Blank names and the activity's own class are skipped, so an activity that
                    // lists itself never counts as its own parent.
                    if (className == null || className.length() == 0
                            || className.equals(activity.getClass().getName())) {
                        continue;
                    }
                    try {
                        // A class that loads but is not an Activity subclass is passed over, and
                        // the next name is tried.
                        if (Activity.class.isAssignableFrom(Class.forName(className))) {
                            return true;
                        }
                    } catch (ClassNotFoundException e) {
                        // not in this app
                    }
                }
            }
            // Also reached for a null array or one with no usable name; themeName takes no part in
            // the result.
            return false;
        }
    }
}
