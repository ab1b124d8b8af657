package com.zenlanor.client.UpAndAuLib.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ManifestUtil {

    private static final String META_CHANNEL_ID = "channelid";

    /**
     * The app's own versionCode, or 0 when the PackageManager doesn't know it.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * The channel from the application's meta-data "channelid", or empty when the app declares none.
     */
    public static String getChannelID(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get(META_CHANNEL_ID) != null) {
                return String.valueOf(info.metaData.get(META_CHANNEL_ID));
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return "";
    }
}
