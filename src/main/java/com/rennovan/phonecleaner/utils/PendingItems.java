/*
 * Queries UsageStatsManager for daily buckets covering the past 24 hours, and always returns a
 * non-null list, whether the platform is too old, the service is missing or the query yields
 * nothing.
 */
package com.rennovan.phonecleaner.utils;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import compat.VersionCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Usage-stats records of the last day. The list is empty when usage access is not granted, so
 * callers take an empty list as missing usage access.
 */
public class PendingItems {

    public static List<UsageStats> getAll(Context context) {
        if (!VersionCompat.isUsageStatsSupported()) {
            return new ArrayList<>();
        }
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usm == null) {
            return new ArrayList<>();
        }
        long now = System.currentTimeMillis();
        // The window is 86,400,000 ms back from now, and the records come from the daily buckets.
        List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 24 * 3600 * 1000L, now);
        return stats != null ? stats : new ArrayList<>();
    }
}
