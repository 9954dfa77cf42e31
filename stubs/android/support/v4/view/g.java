package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's menu item helper under its shortened name: b puts the item
 * into its busy state (disabled while the page loads), a takes it out again.
 */
public final class g {
    private g() {
    }

    public static void b(MenuItem item) {
        item.setEnabled(false);
    }

    public static void a(MenuItem item) {
        item.setEnabled(true);
    }
}
