/*
 * Shows scanned apps in a RecyclerView, one row per entry, largest total size first. The list is
 * sorted in place when it is passed to the constructor or to setApps. Each bound row loads the app
 * icon with Glide and shows the name, total size and days since last use; tapping the detail view
 * opens the app's details. startFilter runs a background task on a copy of the list that drops
 * packages no longer installed, and onFilterDone swaps that result in. The filterTask field keeps
 * at most one filter running, and cancelFilter throws away a pending result.
 */
package com.rennovan.phonecleaner.appsmgr;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.rennovan.phonecleaner.R;
import com.rennovan.phonecleaner.utils.FileSizeUtils;

import compat.VersionCompat;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
   /**
    * Kept sorted by total size, largest first; getApps returns this same list object, and sorting
    * reorders it in place.
    */
   private List<AppscanTask.AppInfo> apps;
   /**
    * Non-null only while a filter is running; cancelFilter and onFilterDone both clear it.
    */
   private InstalledAppsFilterTask filterTask;
   private Context context;

   public AppListAdapter(List<AppscanTask.AppInfo> apps, Context context) {
      this.apps = apps;
      // Reorders the caller's own list rather than a copy; sorting does not use the context, so it
      // can run before the assignment below.
      this.sortBySize();
      this.context = context;
   }

   private void openAppDetails(AppViewHolder holder, View view) {
      int position = holder.getAdapterPosition();
      // NO_POSITION means the row is no longer bound to an item.
      if (position == RecyclerView.NO_POSITION) {
         return;
      }
      FileSizeUtils.showAppDetails(this.context.getApplicationContext(), this.apps.get(position).pkgName);
   }

   /**
    * Orders by appSize + dataSize + cacheSize, descending: totals of 300 and 100 give -1, so the
    * 300 entry sorts first. Equal totals give 0, and Collections.sort is stable, so tied entries
    * keep their order.
    */
   private static int compareBySize(AppscanTask.AppInfo first, AppscanTask.AppInfo second) {
      long firstSize = first.appSize + first.dataSize + first.cacheSize;
      long secondSize = second.appSize + second.dataSize + second.cacheSize;
      if (firstSize > secondSize) {
         return -1;
      } else {
         return firstSize != secondSize ? 1 : 0;
      }
   }

   @Override
   public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
      AppViewHolder viewHolder = (AppViewHolder) holder;
      AppscanTask.AppInfo info = this.apps.get(position);
      PackageManager packageManager = this.context.getPackageManager();

      // If the package was uninstalled, the lookup throws and the row shows the APK icon.
      try {
         Glide.with(this.context).load(packageManager.getApplicationInfo(info.pkgName, 0))
               .placeholder(R.drawable.ic_apk).into(viewHolder.iconView);
      } catch (Throwable e) {
         Glide.with(this.context).load(R.drawable.ic_apk).into(viewHolder.iconView);
      }

      // The title is the app name followed by the formatted total size in parentheses.
      viewHolder.titleView.setText(this.apps.get(position).appName + "(" + FileSizeUtils.formatSize(this.apps.get(position).getTotalSize()) + ")");
      // 0 is the value set at construction and is only raised when usage stats report a later
      // time, so it means no use was recorded.
      if (this.apps.get(position).lastUsedTime == 0L) {
         viewHolder.valueView.setText(R.string.app_never_used);
      } else {
         // Whole days by integer division: a last use 36 hours ago gives 1, and anything under 24
         // hours gives 0, which shows the today text.
         long days = (System.currentTimeMillis() - this.apps.get(position).lastUsedTime) / DateUtils.DAY_IN_MILLIS;
         if (days == 0L) {
            viewHolder.valueView.setText(R.string.last_used_today);
         } else {
            viewHolder.valueView.setText(this.context.getResources().getString(R.string.last_used_fmt, days));
         }
      }

      // The listener reads the holder's position when the click happens rather than capturing
      // position, which can be stale after the list changes.
      viewHolder.detailView.setOnClickListener(view -> openAppDetails(viewHolder, view));
   }

   /**
    * Ascending by lastUsedTime, so never-used entries (0) come first.
    */
   private static int compareByLastUsed(AppscanTask.AppInfo first, AppscanTask.AppInfo second) {
      long firstTime = first.lastUsedTime;
      long secondTime = second.lastUsedTime;
      if (firstTime < secondTime) {
         return -1;
      } else {
         return firstTime != secondTime ? 1 : 0;
      }
   }

   @Override
   @NonNull
   public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      return new AppViewHolder(LayoutInflater.from(this.context).inflate(R.layout.row_app_mgr, parent, false));
   }

   /**
    * cancel(false) does not interrupt the background work, but AsyncTask then skips onPostExecute,
    * so the filtered list is never applied.
    */
   public void cancelFilter() {
      if (this.filterTask != null) {
         this.filterTask.cancel(false);
         this.filterTask = null;
      }

   }

   /**
    * A null list becomes an empty one; otherwise the given list itself is kept and sorted in
    * place, then every row is redrawn.
    */
   public void setApps(List<AppscanTask.AppInfo> list) {
      this.apps = list == null ? new ArrayList<>() : list;
      this.sortBySize();
      this.notifyDataSetChanged();
   }

   public void startFilter() {
      // At most one filter runs at a time. It edits a copy of the adapter's current list, then
      // hands it back through onFilterDone.
      if (this.filterTask == null) {
         this.filterTask = new InstalledAppsFilterTask(this.context, this);
         this.filterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList<>(this.getApps()));
      }

   }

   /**
    * Clearing filterTask first lets a later startFilter call run again.
    */
   public void onFilterDone(List<AppscanTask.AppInfo> list) {
      this.filterTask = null;
      this.setApps(list);
   }

   private void sortByLastUsed() {
      Collections.sort(this.apps, (first, second) -> compareByLastUsed(first, second));
   }

   private void sortBySize() {
      Collections.sort(this.apps, (first, second) -> compareBySize(first, second));
   }

   @Override
   public int getItemCount() {
      return this.apps.size();
   }

   public List<AppscanTask.AppInfo> getApps() {
      return this.apps;
   }

   static class AppViewHolder extends RecyclerView.ViewHolder {
      TextView detailView;
      AppCompatImageView iconView;
      TextView titleView;
      TextView valueView;

      public AppViewHolder(View view) {
         super(view);
         this.titleView = view.findViewById(R.id.tv_child_title);
         this.valueView = view.findViewById(R.id.tv_child_value);
         this.iconView = view.findViewById(R.id.img_child_item);
         this.detailView = view.findViewById(R.id.tv_view_detail);
      }
   }

   // Drops entries whose package is no longer installed
   static class InstalledAppsFilterTask extends AsyncTask<List<AppscanTask.AppInfo>, Void, List<AppscanTask.AppInfo>> {
      /**
       * Soft references let the adapter and context be reclaimed while the task runs; each is
       * checked for null before use.
       */
      SoftReference<AppListAdapter> adapterRef;
      SoftReference<Context> contextRef;

      public InstalledAppsFilterTask(Context context, AppListAdapter adapter) {
         this.contextRef = new SoftReference<>(context);
         this.adapterRef = new SoftReference<>(adapter);
      }

      @Override
      protected List<AppscanTask.AppInfo> doInBackground(List<AppscanTask.AppInfo>... lists) {
         List<AppscanTask.AppInfo> list = lists[0];
         Context context = this.contextRef.get();
         if (context == null) {
            return null;
         }
         PackageManager packageManager = context.getPackageManager();
         List<PackageInfo> installedPackages;
         if (VersionCompat.canQueryPackages()) {
            installedPackages = packageManager.getInstalledPackages(0);
         } else {
            installedPackages = AppscanTask.queryInstalledPackages(context, 0);
         }

         if (installedPackages != null) {
            Set<String> installed = new HashSet<>();
            for (PackageInfo info : installedPackages) {
               installed.add(info.packageName);
            }

            // Walks backwards so that removing index i does not shift the entries still to be
            // checked.
            for (int i = list.size() - 1; i >= 0; --i) {
               if (!installed.contains(list.get(i).pkgName)) {
                  list.remove(i);
               }
            }
         }

         return list;
      }

      @Override
      protected void onPostExecute(List<AppscanTask.AppInfo> list) {
         super.onPostExecute(list);
         AppListAdapter adapter = this.adapterRef.get();
         // A null result means the context was gone, so the adapter keeps its current list.
         if (adapter != null && list != null) {
            adapter.onFilterDone(list);
         }

      }
   }
}
