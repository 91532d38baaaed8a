/*
 * Lists running apps and kills them, with one path for devices where VersionCompat reports
 * usage-stats support and another for the rest. On the usage-stats path, entries are the packages
 * used since the last scan, built as RunningAppProcessInfo objects with pid 0. On the other path,
 * entries come from running services and carry real pids and uids. killProcess follows the same
 * split: it always asks ActivityManager to kill the package's background processes, but kills by
 * pid only on the service path, where the pids are real.
 */
package com.rennovan.phonecleaner.taskkiller;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import compat.VersionCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class ProcessHelper {
	public ProcessHelper() {
		
	}

	/**
	 * get a list of running processes
	 * 
	 */
	public static List<ActivityManager.RunningAppProcessInfo> listRunningProcesses(Context context) {
		if (VersionCompat.isUsageStatsSupported()) {
			ArrayList<ActivityManager.RunningAppProcessInfo> res = new ArrayList<ActivityManager.RunningAppProcessInfo>();

			UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
			if (usm == null) return res;

			long lastScan = ScanPrefs.getLastScanTime(context);
			long now = System.currentTimeMillis();
			long delta = now - lastScan;
			// The query window starts at the last scan time, or 10 minutes back when that time is
			// older than 10 minutes or lies in the future. A scan 3 minutes ago queries from that
			// moment; a scan 25 minutes ago queries the last 10 minutes.
			List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, delta > 10 * 60 * 1000 || delta < 0 ? now - 10*60*1000 : lastScan, now);
			if (stats != null) {
				// Keyed by last-used time, so iteration runs from least to most recently used.
				// When two packages share a timestamp, only the later one is kept.
				TreeMap<Long, UsageStats> recent = new TreeMap<>();
				for (UsageStats st : stats) {
					recent.put(st.getLastTimeUsed(), st);
				}
				for (long t : recent.keySet()) {
					UsageStats st = recent.get(t);
					String pkgName = st.getPackageName();
					ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo(pkgName,
							0, null);
					appProcessInfo.pkgList = new String[]{pkgName};
					res.add(appProcessInfo);
				}
			}
			return res;
		} else {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Produces one entry per service, up to 0x100, so a process with several services
			// yields duplicates; the scan later merges these by package name.
			List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(0x100);
			List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();

			for (ActivityManager.RunningServiceInfo service : runningServices) {
				ActivityManager.RunningAppProcessInfo fakeProcess = new ActivityManager.RunningAppProcessInfo(service.process, service.pid, null);
				fakeProcess.uid = service.uid;
				fakeProcess.pkgList = new String[]{service.service.getPackageName()};
				processes.add(fakeProcess);
			}
			return processes;
		}
	}

	/**
	 * kill a running process
	 */
	public static void killProcess(Context context, AppProcess process) {
		ActivityManager actMgr = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		actMgr.killBackgroundProcesses(process.getPackageName());

		// Entries from the usage-stats path have pid 0, so a kill by pid is sent only on the
		// service path, and any error from it is swallowed.
		if (!VersionCompat.isUsageStatsSupported()) {
			try {
				android.os.Process.killProcess(process.getPid());
			} catch (Throwable t) {
			}
		}
	}
}
