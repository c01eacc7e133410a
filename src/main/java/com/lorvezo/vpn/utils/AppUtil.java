/*
 * Static helpers that read the app's own package data from a Context; the lookups that can fail
 * log the error and return null instead of throwing.
 */
package com.lorvezo.vpn.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AppUtil {

    public static String getMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing bundle or key gives null; other types come back via toString, e.g. an
            // integer 5 gives "5".
            Object value = info.metaData == null ? null : info.metaData.get(name);
            return value == null ? null : value.toString();
        } catch (Exception e) {
            LogUtil.e(e);
            return null;
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getPackagePath(Context context) {
        // Parent of the files directory, the app's private data folder.
        return context.getFilesDir().getParent();
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            LogUtil.e(e);
            return null;
        }
    }
}
