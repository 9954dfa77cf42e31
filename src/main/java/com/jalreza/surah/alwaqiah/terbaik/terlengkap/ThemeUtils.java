/*
 * Resolves attributes of a context's theme. resolveResourceId looks an attribute up without
 * following references, and the colour methods all go through color, which reads one attribute
 * into a TypedArray and recycles it. createThemedContext wraps a context so later lookups use
 * another theme.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads colours and styles from a context's theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource that the theme attribute attr points at, or 0. */
    public static int resolveResourceId(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        // With resolveRefs false a reference stays unresolved, so value.data is the referenced
        // resource id; a literal value or a missing attribute gives 0.
        return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    public static Context createThemedContext(final Context context, final int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The colour that the theme attribute attr gives, or 0. */
    public static int resolveColor(final Context context, final int attr) {
        return color(context, attr, 0);
    }

    public static int getPrimaryTextColor(final Context context) {
        return color(context, android.R.attr.textColorPrimary, 0);
    }

    /**
     * fallback is returned when the theme gives no usable textColorSecondary.
     */
    public static int getSecondaryTextColor(final Context context, final int fallback) {
        return color(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int color(final Context context, final int attr, final int fallback) {
        final TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            // A TypedArray must be recycled after use; finally does this even when getColor
            // throws.
            array.recycle();
        }
    }
}
