/*
 * Stands in for the action bar in tests: of obtains an empty Menu from a PopupMenu and lets the
 * screen fill it through onCreateOptionsMenu and then onPrepareOptionsMenu, in that order. select
 * rebuilds the menu on each call, finds the entry by exact title and hands it to
 * onOptionsItemSelected; a missing title fails the test with an AssertionError.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;

/** Builds a screen's options menu the way the action bar does, and selects its items. */
final class OptionsMenu {
    private OptionsMenu() {
    }

    static Menu of(final Activity activity) {
        // The popup is never shown; it only supplies a menu the screen's inflater can fill.
        final Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Selects the entry titled title, and returns whether the screen handled it. */
    static boolean select(final Activity activity, final String title) {
        final Menu menu = of(activity);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            // Exact, case-sensitive comparison against the item's CharSequence title.
            if (title.contentEquals(item.getTitle())) {
                return activity.onOptionsItemSelected(item);
            }
        }
        throw new AssertionError("no menu entry " + title);
    }
}
