/*
 * Starts the app with a new AppHost and prints to standard output the toolbar title, each laid-out
 * row's title and description, the now-playing title with its current and total time, and every
 * toolbar menu title. It asserts nothing, so it passes whenever startup does not throw.
 */
package com.miletia.trumpetsound.trumpetmusic;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app through AppHost and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Audio453470 screen = new AppHost().start();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        System.out.println("Toolbar: " + toolbar.getTitle());
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Only rows the RecyclerView has laid out as children are printed.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            System.out.println("Row " + i + ": "
                    + ((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText() + " - "
                    + ((TextView) recycler.getChildAt(i).findViewById(R.id.row_description)).getText());
        }
        System.out.println("Now playing: " + text(screen, R.id.track_title)
                + "  " + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total));
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle());
        }
    }

    private static CharSequence text(Audio453470 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText();
    }
}
