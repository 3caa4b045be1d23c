package com.torlelor.synthesizersoundboard;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

final class ThemeUtils
{
    // The resource id the current theme gives attr, 0 when unset
    static int getThemeResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    // The primary colour of the given theme style
    static int getThemeColor(Context context, int themeResId)
    {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[] {android.R.attr.colorPrimary});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    // Black on light colours, white on dark ones
    static int getContrastColor(int color)
    {
        return ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    // The foreground colour halfway toward the background
    static int getMutedColor(int background, int foreground)
    {
        return ColorUtils.blendARGB(foreground, background, 0.5f);
    }

    // The colour the current theme gives attr, -1 when unset
    static int getAttributeColor(Context context, int attr)
    {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }
}
