/*
 * Stores the last scan time as a long under one key through CleanerPrefs.getPrefs, and answers the
 * protected check from the static AppProcess.protectedPackages map.
 */
package com.rennovan.phonecleaner.taskkiller;

import android.content.Context;

import com.rennovan.phonecleaner.CleanerPrefs;

/**
 * The task killer's own preferences, kept in the app's default SharedPreferences.
 */
public class ScanPrefs {

    /**
     * Renaming this key orphans the stored time, so getLastScanTime would fall back to 0.
     */
    private final static String KEY_LAST_SCAN_TIME = "last_scan_time";

    /**
     * The last boost; ProcessHelper starts its usage-stats window there.
     */
    public static long getLastScanTime(Context context) {
        // Returns 0 until setLastScanTime has run once.
        return CleanerPrefs.getPrefs(context).getLong(KEY_LAST_SCAN_TIME, 0);
    }

    public static void setLastScanTime(Context context, long lastScanTime) {
        CleanerPrefs.getPrefs(context).edit().putLong(KEY_LAST_SCAN_TIME, lastScanTime).apply();
    }

    /**
     * Protected packages are listed in AppProcess.protectedPackages and are never killed.
     */
    public static boolean isProtected(Context context, String packageName) {
        // Only the map's keys count, and the context argument is not read.
        return AppProcess.protectedPackages.containsKey(packageName);
    }
}
