package com.zenlanor.client.UpAndAuLib.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtil {

    private static final String GOOGLE_PLAY_PACKAGE = "com.android.vending";

    /**
     * Whether the Google Play store app is installed.
     */
    public static boolean isGPAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GOOGLE_PLAY_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
