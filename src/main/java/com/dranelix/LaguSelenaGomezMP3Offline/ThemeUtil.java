/*
 * Small helpers that read theme attributes. resolveAttr gives resource ids, getTheme builds a
 * layered copy of a theme, and the three colour getters all go through getThemeColor with their
 * own fallback.
 */
package com.dranelix.LaguSelenaGomezMP3Offline;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads colours and styles from themes. */
final class ThemeUtil {
    private ThemeUtil() {
    }

    /** The resource id the context's theme gives for attr, or 0 when it gives none. */
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so references are followed and resourceId names the final resource;
        // an attribute holding a literal value leaves resourceId at 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** A theme made of the context's theme with the style themeResId laid over it. */
    static Resources.Theme getTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying first means applyStyle changes only the new theme, never the context's own.
        theme.setTo(context.getTheme());
        // force is true, so the style's values override those the copied theme already set.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    static int getPrimaryColor(Resources.Theme theme) {
        return getThemeColor(theme, R.attr.colorPrimary, 0);
    }

    /** The theme's accent colour, or fallback when it has none. */
    static int getSecondaryColor(Resources.Theme theme, int fallback) {
        return getThemeColor(theme, R.attr.colorAccent, fallback);
    }

    /** The colour the context's theme gives for attr, or 0. */
    static int getColor(Context context, int attr) {
        return getThemeColor(context.getTheme(), attr, 0);
    }

    private static int getThemeColor(Resources.Theme theme, int attr, int fallback) {
        // The array holds the single requested attribute, hence index 0 below.
        TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            // Recycled in finally, so the array goes back to the pool even if getColor throws.
            values.recycle();
        }
    }
}
