package com.mivorio.dev781143.app1039984;

import android.content.Context;

/**
 * The app's name, as share texts name it.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /**
     * The string resource of the app's label, for getName.
     */
    public static int getLabelRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int labelRes) {
        return context.getString(labelRes);
    }
}
