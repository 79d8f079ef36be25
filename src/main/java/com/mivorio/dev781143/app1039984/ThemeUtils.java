package com.mivorio.dev781143.app1039984;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Colours of the activity theme and of the theme its toolbar_theme attribute names.
 */
public final class ThemeUtils {
    /** What getThemeById reads, sorted by id as obtainStyledAttributes needs. */
    private static final int[] THEME_COLORS = { android.R.attr.textColorPrimary, android.R.attr.textColorSecondary, R.attr.colorPrimary };
    private static final int TEXT = 0;
    private static final int SECONDARY_TEXT = 1;
    static final int BACKGROUND = 2;

    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the context's theme refers to, such as the theme of
     * R.attr.toolbar_theme; 0 when the attribute is unset.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The colours of the context's theme with the theme themeId laid over it, as a toolbar in
     * that theme shows them: text, secondary text and background (colorPrimary).
     */
    public static int[] getThemeById(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeId, true);
        TypedArray array = theme.obtainStyledAttributes(THEME_COLORS);
        int[] colors = new int[THEME_COLORS.length];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = array.getColor(i, 0);
        }
        array.recycle();
        return colors;
    }

    /**
     * The text and icon colour of getThemeById's colours.
     */
    public static int getPrimaryColor(int[] themeColors) {
        return themeColors[TEXT];
    }

    /**
     * The colour with the alpha of the theme's secondary text, for what is shown switched off.
     */
    public static int getSecondaryColor(int[] themeColors, int color) {
        return (themeColors[SECONDARY_TEXT] & 0xff000000) | (color & 0x00ffffff);
    }

    /**
     * The colour an attribute of the context's theme gives, such as R.attr.colorPrimary; 0 when
     * unset.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{ attr });
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }
}
