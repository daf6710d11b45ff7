package com.blankj.utilcode.util;

import android.content.Context;

/**
 * Stand-in for the one member of the utilcode library that the project calls (no registry serves
 * that library with it).
 */
public final class AppUtils {
    private AppUtils() {
    }

    /**
     * The app's label, from the PackageManager.
     */
    public static String getAppName(Context context) {
        return String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
    }
}
