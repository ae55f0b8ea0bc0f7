/*
 * Maps a colour to the name of the closest entry of a small palette held in two parallel arrays,
 * NAMES and COLORS, which must keep the same length and order.
 */
package com.dralerio.toplagumalaysia;

import android.content.Context;
import android.graphics.Color;

/**
 * Names a colour after the nearest of a few basic colours.
 */
public final class ColorNames {

    private static final String[] NAMES = {
        "black", "white", "grey", "red", "orange", "yellow", "green", "cyan", "blue", "purple", "pink", "brown"
    };

    private static final int[] COLORS = {
        0x000000, 0xFFFFFF, 0x808080, 0xF44336, 0xFF9800, 0xFFEB3B, 0x4CAF50, 0x00BCD4, 0x2196F3, 0x9C27B0, 0xE91E63, 0x795548
    };

    private ColorNames() {
    }

    /**
     * The theme's accent colour.
     */
    public static int getAccent(Context context) {
        return ThemeUtils.getColorAttr(context, R.attr.colorAccent);
    }

    /**
     * Picks the palette entry with the smallest squared RGB distance and ignores alpha; on a tie
     * the earlier entry wins, because only a strictly smaller distance replaces the best. For
     * 0xFF0000 the red entry scores 7526 and beats pink at 11185.
     */
    public static String getName(Context context, int color) {
        int best = 0;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < COLORS.length; i++) {
            long red = Color.red(color) - Color.red(COLORS[i]);
            long green = Color.green(color) - Color.green(COLORS[i]);
            long blue = Color.blue(color) - Color.blue(COLORS[i]);
            long distance = red * red + green * green + blue * blue;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return NAMES[best];
    }
}
