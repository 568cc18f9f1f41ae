package com.teldatix.remixs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Colour look-ups in themes and small colour calculations for the toolbar and controls.
 */
public class ThemeUtils {

    /** Return the resource id the context's theme gives attr, 0 when none. */
    static int getAttrResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** Return colorPrimary of the theme themeResId, else the context theme's colorPrimary. */
    static int getToolbarColor(Context context, int themeResId) {
        if (themeResId != 0) {
            TypedArray a = context.obtainStyledAttributes(themeResId, new int[] { R.attr.colorPrimary });
            try {
                if (a.hasValue(0)) {
                    return a.getColor(0, 0);
                }
            } finally {
                a.recycle();
            }
        }
        return getAttrColor(context, R.attr.colorPrimary);
    }

    /** Return black for a light colour and white for a dark one. */
    static int getContrastColor(int color) {
        int luminance = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
        return luminance >= 128 ? Color.BLACK : Color.WHITE;
    }

    /** Return foreground blended halfway towards background. */
    static int getMutedColor(int background, int foreground) {
        return ColorUtils.blendARGB(foreground, background, 0.5f);
    }

    /** Return the colour the context's theme gives attr, 0 when none. */
    static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
