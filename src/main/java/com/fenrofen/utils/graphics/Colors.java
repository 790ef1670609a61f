package com.fenrofen.utils.graphics;

import android.graphics.Color;

import java.util.Locale;

public final class Colors {

    /**
     * The color with its alpha replaced by alpha (0-255).
     */
    public static int applyAlphaToColor(int color, int alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * For example 0x80FF0000 gives "rgba(255,0,0,0.50)".
     */
    public static String colorToCssRGBaFormat(int color) {
        return String.format(Locale.US, "rgba(%d,%d,%d,%.2f)",
                Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color) / 255f);
    }

    /**
     * "#RRGGBB", or "#AARRGGBB" with alpha.
     */
    public static String colorToHex(boolean alpha, int color) {
        return alpha ? String.format("#%08X", color) : String.format("#%06X", color & 0xFFFFFF);
    }
}
