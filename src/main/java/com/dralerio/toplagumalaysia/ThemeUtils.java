/*
 * Resolves colours and theme resources from a Context's current theme. getThemeContext wraps a
 * context in a given theme, and the colour getters then read that wrapped theme's text colours.
 */
package com.dralerio.toplagumalaysia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and themes from the current theme's attributes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    public static int getColorAttr(Context context, int attr) {
        // The array holds only the one attribute, so index 0 below is always attr.
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        try {
            // An attribute that the theme doesn't set gives Color.TRANSPARENT, which is 0.
            return values.getColor(0, Color.TRANSPARENT);
        }
        finally {
            // A recycled TypedArray can't be used again. The colour is already read by the time
            // the finally runs, so the return value is safe from the recycle.
            values.recycle();
        }
    }

    /**
     * The theme resource an attribute names, or 0 when it names none.
     */
    public static int getToolbarThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references to their final value. If the attribute holds a plain
        // value rather than a resource, resourceId can be 0 even though the lookup succeeded.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemeContext(Context context, int themeRes) {
        // The wrapper lays themeRes over the context's own theme. Attributes read through it see
        // the overlay first.
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The theme's primary text colour, which shows on its primary colour.
     */
    public static int getPrimaryColor(Context themeContext) {
        return getColorAttr(themeContext, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour, which sets off the given colour; the colour at half
     * opacity when the two are the same.
     */
    public static int getContrastColor(Context themeContext, int color) {
        int secondary = getColorAttr(themeContext, android.R.attr.textColorSecondary);
        // Only an exact match with the secondary colour changes the colour. For example,
        // 0xFFFFFFFF keeps its RGB and gets alpha 0x80, giving 0x80FFFFFF.
        return secondary != color ? secondary : (color & 0x00FFFFFF) | 0x80000000;
    }
}
