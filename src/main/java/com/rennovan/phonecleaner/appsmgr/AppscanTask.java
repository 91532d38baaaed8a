/*
 * Scans installed packages in the background and builds one AppInfo per package, leaving out this
 * app, with app, data and cache sizes and the time it was last used. On API 26 and up,
 * StorageStatsManager supplies the sizes, summed across storage volumes. Below that, a hidden
 * PackageManager call reports sizes to an observer, and the loop waits on the running flag for
 * each reply. Usage stats from the past year then fill in lastUsedTime. Progress and the final
 * list go to the activity held in activityRef, which attachActivity can replace; a cancel finishes
 * the activity unless a non-empty list was produced.
 */
package com.rennovan.phonecleaner.appsmgr;

import android.app.Activity;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.rennovan.phonecleaner.DebugLog;
import com.rennovan.phonecleaner.nativefileutil.NativeFileUtil;
import com.rennovan.phonecleaner.utils.PendingItems;

import compat.VersionCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppscanTask extends AsyncTask<Void, AppscanTask.ProgressInfo, List<AppscanTask.AppInfo>> {
   /**
    * A soft reference, so the task does not keep the activity alive; every callback checks it for
    * null.
    */
   SoftReference<AppsMgrActivity> activityRef;
   /**
    * Set true before each pre-O size request and set false by the observer callback; the
    * background loop spins until it drops.
    */
   AtomicBoolean running;
   /**
    * Count of packages processed so far, used to compute the percent sent with each progress
    * update.
    */
   int progress;

   public AppscanTask(AppsMgrActivity activity) {
      this.running = new AtomicBoolean(false);
      this.progress = 0;
      this.activityRef = new SoftReference<>(activity);
   }

   /**
    * Returns PackageManager's list, or, if that call throws, the packages named by the pm shell
    * command. Each output line such as package:com.example.app is cut after the first colon and
    * looked up; a failed lookup or read ends parsing and returns what was collected so far.
    */
   public static List<PackageInfo> queryInstalledPackages(Context context, int flags) {
      PackageManager packageManager = context.getPackageManager();
      try {
         return packageManager.getInstalledPackages(flags);
      } catch (Exception e) {
         // Fall back to the package list printed by the "pm" shell command
         List<PackageInfo> list = new ArrayList<>();
         BufferedReader reader = null;
         try {
            Process process = Runtime.getRuntime().exec("pm list packages");
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
               // If a line has no colon, indexOf gives -1 and the whole line is used as the
               // package name.
               list.add(packageManager.getPackageInfo(line.substring(line.indexOf(':') + 1), flags));
            }
            process.waitFor();
         } catch (Exception e1) {
            e1.printStackTrace();
         } finally {
            if (reader != null) {
               try {
                  reader.close();
               } catch (IOException e1) {
                  e1.printStackTrace();
               }
            }
         }
         return list;
      }
   }

   @Override
   protected List<AppInfo> doInBackground(Void... params) {
      // If the activity was reclaimed, the scan ends with null.
      AppsMgrActivity context = this.activityRef.get();
      if (context == null) {
         return null;
      }
      PackageManager packageManager = context.getPackageManager();
      List<PackageInfo> installedPackages;
      if (VersionCompat.canQueryPackages()) {
         installedPackages = packageManager.getInstalledPackages(0);
      } else {
         installedPackages = queryInstalledPackages(context, 0);
      }

      // Keyed by package name so that usage stats can be matched to entries; a repeated name keeps
      // the last entry put.
      Map<String, AppInfo> appMap = new HashMap<>();
      this.progress = 0;
      String ownPackage = context.getPackageName();
      int sdkInt = Build.VERSION.SDK_INT;
      if (sdkInt >= Build.VERSION_CODES.O) {
         // When PendingItems returns no entries, the scan ends here with null, and onPostExecute
         // passes that null to showResults.
         if (PendingItems.getAll(context).isEmpty()) {
            return null;
         }

         StorageStatsManager statsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
         List<StorageVolume> storageVolumes = ((StorageManager) context.getSystemService(Context.STORAGE_SERVICE)).getStorageVolumes();
         UserHandle userHandle = android.os.Process.myUserHandle();
         for (PackageInfo info : installedPackages) {
            if (this.isCancelled()) {
               return null;
            }

            String packageName = info.packageName;
            if (packageName == null || packageName.equals(ownPackage)) {
               continue;
            }

            long appBytes = 0L;
            long dataBytes = 0L;
            long cacheBytes = 0L;
            // Totals are sums over every volume; a volume whose query throws adds nothing, so a
            // package can end with all three sizes at 0.
            for (StorageVolume volume : storageVolumes) {
               String uuid = volume.getUuid();
               try {
                  // A volume with no UUID string is queried as the default internal storage.
                  StorageStats stats = statsManager.queryStatsForPackage(uuid == null
                        ? StorageManager.UUID_DEFAULT : UUID.fromString(uuid), info.packageName, userHandle);
                  appBytes += stats.getAppBytes();
                  dataBytes += stats.getDataBytes();
                  cacheBytes += stats.getCacheBytes();
               } catch (Exception e) {
               }
            }

            String label = info.applicationInfo.loadLabel(packageManager).toString();
            appMap.put(info.packageName, new AppInfo(info.packageName, label, appBytes, dataBytes, cacheBytes));
            int size = installedPackages.size();
            // The percent uses the count before this package: with 200 packages, the 51st reports
            // 50*100/200 = 25, and the first reports 0.
            this.publishProgress(new ProgressInfo(label, this.progress * 100 / size));
            ++this.progress;
         }
      } else {
         // Called once per request. It matches the reported name against the package list ignoring
         // case, records each size as internal plus external, and clears running in every case so
         // the waiting loop moves on, even when no package matched.
         IPackageStatsObserver.Stub observer = new IPackageStatsObserver.Stub() {
            @Override
            public void onGetStatsCompleted(PackageStats stats, boolean succeeded) {
               if (stats.packageName != null) {
                  for (PackageInfo pkg : installedPackages) {
                     String name = pkg.packageName;
                     if (name == null || !name.equalsIgnoreCase(stats.packageName)) {
                        continue;
                     }

                     long cacheSize = stats.cacheSize + stats.externalCacheSize;
                     long codeSize = stats.codeSize + stats.externalCodeSize;
                     long dataSize = stats.dataSize + stats.externalDataSize;
                     String label;
                     try {
                        label = pkg.applicationInfo.loadLabel(packageManager).toString();
                        if (label == null) {
                           label = pkg.packageName;
                        }
                     } catch (Throwable e) {
                        label = pkg.packageName;
                     }

                     appMap.put(pkg.packageName, new AppInfo(pkg.packageName, label, codeSize, dataSize, cacheSize));
                     int size = installedPackages.size();
                     AppscanTask task = AppscanTask.this;
                     // Here progress is incremented first, so with 200 packages the first reply
                     // reports 1*100/200 = 0 and the last reports 100.
                     int current = ++task.progress;
                     task.publishProgress(new ProgressInfo(label, current * 100 / size));
                     break;
                  }
               }

               DebugLog.logDebug("appsmgr", "start notify:" + stats.packageName);
               AppscanTask.this.running.set(false);
            }
         };

         for (PackageInfo info : installedPackages) {
            if (this.isCancelled()) {
               return null;
            }

            String packageName = info.packageName;
            if (packageName != null && !packageName.equals(ownPackage)) {
               String targetPackage = info.packageName;
               try {
                  // Hidden PackageManager API, reached through reflection
                  Class<?> managerClass = packageManager.getClass();
                  // myUserId is static, so the packageManager argument to invoke is ignored.
                  int userId = (Integer) UserHandle.class.getDeclaredMethod("myUserId").invoke(packageManager);
                  // API 24 and up uses the AsUser variant; both variants take a package name, a
                  // user id and the observer.
                  Method method = sdkInt >= Build.VERSION_CODES.N
                        ? managerClass.getDeclaredMethod("getPackageSizeInfoAsUser", String.class, int.class,
                        IPackageStatsObserver.class)
                        : managerClass.getDeclaredMethod("getPackageSizeInfo", String.class, int.class,
                        IPackageStatsObserver.class);
                  // Set before the call so that a reply arriving before the loop starts still
                  // clears it.
                  this.running.set(true);
                  method.invoke(packageManager, targetPackage, userId, observer);

                  // Wait until the observer has reported this package
                  while (this.running.get()) {
                     try {
                        Thread.sleep(10L);
                     } catch (Exception e) {
                        DebugLog.logDebug("appsmgr", "wait err:" + e);
                     }
                  }
                  DebugLog.logDebug("appsmgr", "wait done");
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         }
      }

      // Without the usage service, every entry keeps lastUsedTime at 0.
      UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
      if (usageStatsManager == null) {
         return this.toAppList(appMap);
      }

      long now = System.currentTimeMillis();
      // 31536000000 ms is 365 days, so only use within the past year is seen.
      List<UsageStats> usageStats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, now - 31536000000L, now);
      if (usageStats != null) {
         for (UsageStats stats : usageStats) {
            AppInfo info = appMap.get(stats.getPackageName());
            if (info != null) {
               long lastTimeUsed = stats.getLastTimeUsed();
               // Usage stats can hold several records for one package; keeping the largest value
               // gives the latest use.
               if (lastTimeUsed > info.lastUsedTime) {
                  info.lastUsedTime = lastTimeUsed;
               }
            }
         }
      }

      return this.toAppList(appMap);
   }

   /**
    * The order follows HashMap iteration and carries no meaning; the adapter sorts the list
    * itself.
    */
   List<AppInfo> toAppList(Map<String, AppInfo> map) {
      List<AppInfo> list = new ArrayList<>();
      for (String key : map.keySet()) {
         list.add(map.get(key));
      }
      return list;
   }

   @Override
   protected void onCancelled(List<AppInfo> list) {
      super.onCancelled(list);
      NativeFileUtil.stopRunning();
      if (list != null && list.size() > 0) {
         this.onPostExecute(list);
      } else {
         Activity activity = this.activityRef.get();
         if (activity != null) {
            activity.finish();
         }
      }
   }

   @Override
   protected void onPostExecute(List<AppInfo> list) {
      super.onPostExecute(list);
      AppsMgrActivity activity = this.activityRef.get();
      if (activity != null) {
         activity.showResults(list);
      }
   }

   @Override
   protected void onProgressUpdate(ProgressInfo... values) {
      super.onProgressUpdate(values);
      AppsMgrActivity activity = this.activityRef.get();
      ProgressInfo info = values[0];
      if (info != null && activity != null) {
         activity.updateScanProgress(info.name, info.percent);
      }
   }

   /**
    * A null activity clears the old reference and stores an empty one, so later progress and
    * results are dropped; otherwise callbacks go to the new activity.
    */
   public void attachActivity(AppsMgrActivity activity) {
      if (activity == null) {
         this.activityRef.clear();
      }

      this.activityRef = new SoftReference<>(activity);
   }

   /**
    * One progress update: the label of the app just scanned and a percent computed as processed
    * count times 100 over the package count.
    */
   public static class ProgressInfo {
      public String name;
      public int percent;

      public ProgressInfo(String name, int percent) {
         this.name = name;
         this.percent = percent;
      }
   }

   /**
    * Scan result for one package; its natural order compares pkgName, while the adapter sorts by
    * total size. The parcel constructor reads fields in exactly the order writeToParcel writes
    * them.
    */
   public static class AppInfo implements Parcelable, Comparable<AppInfo> {
      public static final Parcelable.Creator<AppInfo> CREATOR = new Parcelable.Creator<AppInfo>() {
         @Override
         public AppscanTask.AppInfo createFromParcel(Parcel parcel) {
            return new AppscanTask.AppInfo(parcel);
         }

         @Override
         public AppscanTask.AppInfo[] newArray(int size) {
            return new AppscanTask.AppInfo[size];
         }
      };
      public long appSize;
      public String appName;
      public long cacheSize;
      public long dataSize;
      public long lastUsedTime;
      public String pkgName;

      /**
       * lastUsedTime starts at 0, meaning no use recorded, until usage stats raise it.
       */
      AppInfo(String pkgName, String appName, long appSize, long dataSize, long cacheSize) {
         this.pkgName = pkgName;
         this.appName = appName;
         this.appSize = appSize;
         this.dataSize = dataSize;
         this.cacheSize = cacheSize;
         this.lastUsedTime = 0L;
      }

      private AppInfo(Parcel parcel) {
         this.pkgName = parcel.readString();
         this.appName = parcel.readString();
         this.appSize = parcel.readLong();
         this.dataSize = parcel.readLong();
         this.cacheSize = parcel.readLong();
         this.lastUsedTime = parcel.readLong();
      }

      @Override
      public int compareTo(AppscanTask.AppInfo other) {
         return this.pkgName.compareTo(other.pkgName);
      }

      @Override
      public int describeContents() {
         return 0;
      }

      /**
       * The same sum that the adapter's size ordering uses.
       */
      public long getTotalSize() {
         return this.appSize + this.dataSize + this.cacheSize;
      }

      @Override
      public void writeToParcel(Parcel parcel, int flags) {
         parcel.writeString(this.pkgName);
         parcel.writeString(this.appName);
         parcel.writeLong(this.appSize);
         parcel.writeLong(this.dataSize);
         parcel.writeLong(this.cacheSize);
         parcel.writeLong(this.lastUsedTime);
      }
   }
}
