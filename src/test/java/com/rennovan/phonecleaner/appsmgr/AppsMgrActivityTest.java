/*
 * Drives the apps manager screen over faked packages, storage stats and usage stats. install
 * registers a package with the package manager and its code, data and cache sizes with the
 * StorageStatsManager reached through the activity controller, and usage adds entries to
 * UsageStatsManager. setUp adds a daily entry for another package so the screen finds usage access
 * granted, then the test reads rows as title|value after the scan.
 */
package com.rennovan.phonecleaner.appsmgr;

import static org.junit.Assert.assertEquals;
import static com.rennovan.phonecleaner.Screens.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rennovan.phonecleaner.AppTestRunner;
import com.rennovan.phonecleaner.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(AppTestRunner.class)
public class AppsMgrActivityTest {
    /**
     * HOUR is in milliseconds and MB in bytes, matching what the stats fields hold.
     */
    static final long HOUR = 3600 * 1000L, MB = 1L << 20;
    Application app = RuntimeEnvironment.getApplication();
    long now = System.currentTimeMillis();
    /**
     * Built at construction but only set up in the test, so install can reach the activity's
     * StorageStatsManager before the screen starts.
     */
    ActivityController<AppsMgrActivity> c = Robolectric.buildActivity(AppsMgrActivity.class);

    @Before
    public void setUp() {
        // The stats below are filed under UUID_DEFAULT, and this mounted primary volume has a null
        // fsUuid.
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("primary",
                Environment.getExternalStorageDirectory(), "Internal", Process.myUserHandle(), "mounted")
                .setIsPrimary(true).setFsUuid(null).build());
        // Usage access: the last day's usage is readable.
        usage(UsageStatsManager.INTERVAL_DAILY, "com.android.settings", now - HOUR);
    }

    void install(String pkg, long code, long data, long cache) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        // The label drops the first four characters, so "com.cache" is listed as "cache".
        pi.applicationInfo.nonLocalizedLabel = pkg.substring(4);
        shadowOf(app.getPackageManager()).installPackage(pi);
        StorageStats st = new StorageStats();
        st.codeBytes = code;
        st.dataBytes = data;
        st.cacheBytes = cache;
        shadowOf(c.get().getSystemService(StorageStatsManager.class))
                .addStorageStats(StorageManager.UUID_DEFAULT, pkg, Process.myUserHandle(), st);
    }

    void usage(int interval, String pkg, long time) {
        // One timestamp serves as first, last and last-used time, so each entry stands for a
        // single use at that moment.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(interval, UsageStatsBuilder.newBuilder()
                .setPackageName(pkg).setFirstTimeStamp(time).setLastTimeStamp(time).setLastTimeUsed(time).build());
    }

    /** The shown rows as "title|value". */
    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The lookups assume every child of the list is a row holding both text views.
            rows.add(((TextView) row.findViewById(R.id.tv_child_title)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.tv_child_value)).getText());
        }
        return rows;
    }

    @Test
    public void scanListsAppsLargestFirstWithLastUseAndTotalAndOpensDetails() throws Exception {
        // Sizes sum code, data and cache; the last use counts whole days from the latest entry.
        install("com.cache", MB, 0, 3 * MB);
        install("com.code", 3 * MB, 0, 0);
        install("com.data", 0, 2 * MB, 0);
        install("com.small", MB, 0, 0);
        // com.cache uses 36 and 240 hours ago; the later one gives 36 / 24 = 1 whole day, while
        // com.code at 23 hours gives 0, shown as today.
        usage(UsageStatsManager.INTERVAL_BEST, "com.cache", now - 36 * HOUR);
        usage(UsageStatsManager.INTERVAL_BEST, "com.cache", now - 240 * HOUR);
        usage(UsageStatsManager.INTERVAL_BEST, "com.code", now - 23 * HOUR);
        // 481 / 24 = 20.04, shown as 20 days; com.small has no entry and is shown as never used.
        usage(UsageStatsManager.INTERVAL_BEST, "com.data", now - 481 * HOUR);

        AppsMgrActivity a = c.setup().get();
        RecyclerView list = a.findViewById(R.id.recyclerView);
        // Waits until the scan has bound all four installed apps.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 4);
        // Sizes are 1 + 3 = 4 MB, 3 MB, 2 MB and 1 MB, listed largest first and totalling 10 MB.
        assertEquals(Arrays.asList("cache(4.00 MB)|Last used 1 day(s) ago", "code(3.00 MB)|Last used today",
                "data(2.00 MB)|Last used 20 day(s) ago", "small(1.00 MB)|Never used"), rows(list));
        assertEquals("Apps take 10.00 MB in total", ((TextView) a.findViewById(R.id.info_text)).getText().toString());

        // The first row is com.cache, so its detail button must open the settings page for that
        // package.
        list.getChildAt(0).findViewById(R.id.tv_view_detail).performClick();
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.cache", details.getDataString());

        // Back on the screen after uninstalling an app: its row drops out. The filter works on a
        // copy, so the list the rows are bound from is not edited off the main thread.
        List<AppscanTask.AppInfo> bound = ((AppListAdapter) list.getAdapter()).getApps();
        shadowOf(app.getPackageManager()).deletePackage("com.cache");
        // Pausing and resuming makes the screen check the installed packages again, so the deleted
        // package drops out.
        c.pause().resume();
        waitFor(() -> list.getChildCount() == 3);
        assertEquals(Arrays.asList("code(3.00 MB)|Last used today", "data(2.00 MB)|Last used 20 day(s) ago",
                "small(1.00 MB)|Never used"), rows(list));
        assertEquals(4, bound.size());
    }
}
