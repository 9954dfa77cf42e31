/*
 * Gives every screen one life cycle. onCreate runs the subclass's layout, then its title, then
 * loadAds when isAdEnabled says so, and onPostCreate passes the theme's primary color to
 * onToolbarColorChanged. The options menu uses each entry's position in getActivityClasses as its
 * item id, so a chosen item maps back to a class name that IntentHelper opens.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: lays it out, titles it, loads its ads when its gate allows, and offers
 * the app's screens (getActivityClasses) in the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** The options menu group that holds the navigation entries. */
    static final int NAVIGATION_GROUP = 0x4e4156;

    /** Decides whether a screen shows ads from the given ad network. */
    public static class AdGate {
        /**
         * True for any named network except the literal "none"; a null network counts as disabled,
         * and the context plays no part.
         */
        public boolean isEnabled(final Context context, final String network) {
            return network != null && !network.equals("none");
        }
    }

    protected abstract boolean isAdEnabled();

    protected abstract void setContentLayout();

    public abstract String[] getActivityClasses();

    protected abstract String getArchiveName();

    protected abstract String getActivityTitle();

    public void loadAds() {
    }

    protected void applyTitle(final int titleId) {
        setTitle(titleId);
    }

    /** Called once the screen is built with the toolbar's color, and -1 for a text color that the toolbar theme gives. */
    protected void onToolbarColorChanged(final int color, final int textColor) {
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout();
        setTitle(getActivityTitle());
        if (isAdEnabled()) {
            loadAds();
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        final TypedValue value = new TypedValue();
        final boolean found = getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, value, true);
        // When colorPrimary is not in the theme, -1 is passed as the color; since -1 is also
        // opaque white in ARGB, a white primary arrives the same way.
        onToolbarColorChanged(found ? value.data : -1, -1);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return inflateOptionsMenu(getMenuInflater(), menu);
    }

    /** Adds an entry for each of the app's screens, labelled with its "<SimpleName>_activity_title" string. */
    protected boolean inflateOptionsMenu(final MenuInflater inflater, final Menu menu) {
        final String[] classes = getActivityClasses();
        for (int i = 0; i < classes.length; i++) {
            final String simpleName = classes[i].substring(classes[i].lastIndexOf('.') + 1);
            final int titleId = getResources().getIdentifier(simpleName + "_activity_title", "string", getPackageName());
            // The item id is the index i, which onOptionsItemSelected uses to index
            // getActivityClasses again, so that array must keep its order; for "a.b.HomeActivity"
            // the label is the string HomeActivity_activity_title, or "HomeActivity" when no such
            // string exists.
            menu.add(NAVIGATION_GROUP, i, Menu.CATEGORY_SECONDARY + i, titleId != 0 ? getString(titleId) : simpleName);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getGroupId() == NAVIGATION_GROUP) {
            return IntentHelper.openScreen(this, getActivityClasses()[item.getItemId()], null);
        }
        return super.onOptionsItemSelected(item);
    }
}
