/*
 * Runs the task killer screen against Robolectric shadows. Installed packages with daily usage
 * entries make up the apps to list, ShadowActivityManager records which package was killed, and
 * setMemory fixes total and available memory. A scan lists the recently used apps. The kill button
 * then kills them one by one over animation frames and reports the memory freed. A boost within
 * the last five minutes gives a timed fake scan instead, and ProcessHelper picks its usage window
 * from the last scan time.
 */
package com.rennovan.phonecleaner.taskkiller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.rennovan.phonecleaner.Screens.setMemory;
import static com.rennovan.phonecleaner.Screens.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rennovan.phonecleaner.AppTestRunner;
import com.rennovan.phonecleaner.CleanerPrefs;
import com.rennovan.phonecleaner.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(AppTestRunner.class)
public class TaskKillerActivityTest {
    static final long MIN = 60 * 1000L;
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Its getBackgroundPackage gives the package of the latest killBackgroundProcesses call, which
     * the boost test uses to follow the kills.
     */
    ShadowActivityManager am = shadowOf(app.getSystemService(ActivityManager.class));
    /**
     * Taken when the test instance is made; JUnit makes one instance per test, so each test has
     * its own now.
     */
    long now = System.currentTimeMillis();

    @Before
    public void setUp() {
        // 4L << 30 is 4 GiB.
        CleanerPrefs.setTotalMem(app, 4L << 30);
        setAvailMem(1500);
    }

    void setAvailMem(long mb) {
        // mb << 20 turns megabytes into bytes; 1500 gives 1572864000.
        setMemory(4L << 30, mb << 20);
    }

    /** Installs the package and records a daily usage entry at the given time. */
    void used(String pkg, long time) {
        // The app's own package is already installed, so only other packages are added.
        if (!pkg.equals(app.getPackageName())) install(pkg);
        // The first, last and last-used times are all set to time, recording a single use at that
        // moment.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(time)
                        .setLastTimeStamp(time).setLastTimeUsed(time).build());
    }

    void install(String pkg) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        // The L- label lets a row's text be told apart from the package name.
        pi.applicationInfo.nonLocalizedLabel = "L-" + pkg;
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    static String text(TaskKillerActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static TaskKillerActivity startAndScan() throws InterruptedException {
        TaskKillerActivity a = Robolectric.buildActivity(TaskKillerActivity.class).setup().get();
        // The result icon showing marks the end of the scan.
        waitFor(() -> a.resultIcon.getVisibility() == View.VISIBLE);
        return a;
    }

    @Test
    public void scanListsRecentAppsAndBoostKillsThemAndShowsFreedMemory() throws Exception {
        used("com.alpha", now - 8 * MIN);
        used("com.android.phone", now - 5 * MIN); // protected: listed, never killed
        used("com.beta", now - 2 * MIN);
        // Although it was used most recently, the app itself is expected to be left off the list.
        used(app.getPackageName(), now - MIN);

        TaskKillerActivity a = startAndScan();
        RecyclerView list = a.findViewById(R.id.main_task_list);
        // A RecyclerView creates row views only when it is laid out, so the list is measured and
        // laid out at 480x2000 to get every row as a child.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.task_name)).getText().toString());
        assertEquals(Arrays.asList("L-com.alpha", "L-com.android.phone", "L-com.beta"), rows);
        assertEquals("3 apps are slowing down your phone", text(a, R.id.info_text));

        a.findViewById(R.id.kill_button).performClick();
        // The list is expected to empty at once on the press.
        assertEquals(0, list.getAdapter().getItemCount());
        List<String> killed = new ArrayList<>();
        // The first kill happens within the click. Later kills come on later looper tasks, at most
        // 200 of them, and each new package is recorded once.
        killed.add(am.getBackgroundPackage());
        for (int i = 0; i < 200 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask(); // one animation frame at a time
            if (!killed.contains(am.getBackgroundPackage())) killed.add(am.getBackgroundPackage());
        }
        // com.android.phone is never killed, and neither is the app itself.
        assertEquals(Arrays.asList("com.alpha", "com.beta"), killed);
        assertTrue(CleanerPrefs.getLastBoostTime(app) >= now);

        // The kill frees 120 MB; the rocket's end (reached by drawing it) shows the result.
        setAvailMem(1620);
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        View decor = a.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        // Idling 1100 ms more lets the result show.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals("120 MB of memory freed", text(a, R.id.info_text));
        // The boost is expected to stamp the last scan time as well.
        assertTrue(ScanPrefs.getLastScanTime(app) >= now);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertTrue(list.getAdapter().getItemCount() > 0); // promos fill the list
    }

    @Test
    public void boostCooldownShowsBoostedJustNowAfterFakeScanOnlyWithinFiveMinutes() throws Exception {
        used("com.alpha", now - 2 * MIN);
        // Four minutes back falls inside the five-minute window, so a fake scan runs; at 4.9 s the
        // text is still empty and the scan animation still shows.
        CleanerPrefs.setLastBoostTime(app, now - 4 * MIN);
        TaskKillerActivity a = Robolectric.buildActivity(TaskKillerActivity.class).setup().get();
        ShadowLooper.idleMainLooper(4900, TimeUnit.MILLISECONDS);
        assertEquals("", text(a, R.id.info_text));
        assertEquals(View.VISIBLE, a.scanAnimImage.getVisibility());
        // By 5.1 s the just-boosted text has replaced it, the animation and kill button are
        // hidden, and no scan task was created.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("Your phone was just boosted", text(a, R.id.info_text));
        assertEquals(View.INVISIBLE, a.scanAnimImage.getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.kill_button).getVisibility());
        assertNull(a.scanTask);

        // Six minutes back falls outside the window, so a real scan runs and lists com.alpha.
        CleanerPrefs.setLastBoostTime(app, now - 6 * MIN);
        assertEquals("1 apps are slowing down your phone", text(startAndScan(), R.id.info_text));
    }

    @Test
    public void usageWindowStartsAtLastScanWithinTenMinutesElseTenMinutesBack() {
        used("com.old", now - 15 * MIN);
        used("com.mid", now - 5 * MIN);
        used("com.new", now - MIN);
        // With the last scan 3 minutes ago, the window starts there and leaves only com.new, used
        // 1 minute ago.
        ScanPrefs.setLastScanTime(app, now - 3 * MIN);
        assertEquals(Arrays.asList("com.new"), packages());
        // 25 minutes ago is more than ten minutes back, so the window opens ten minutes back. That
        // takes in com.mid (5 minutes) and com.new (1 minute), but not com.old (15 minutes).
        ScanPrefs.setLastScanTime(app, now - 25 * MIN);
        assertEquals(Arrays.asList("com.mid", "com.new"), packages());
        // A last scan time in the future also gives the ten-minute window.
        ScanPrefs.setLastScanTime(app, now + 60 * MIN); // clock set back
        assertEquals(Arrays.asList("com.mid", "com.new"), packages());
    }

    List<String> packages() {
        // Takes the first package of each running process entry.
        List<String> names = new ArrayList<>();
        for (ActivityManager.RunningAppProcessInfo p : ProcessHelper.listRunningProcesses(app))
            names.add(p.pkgList[0]);
        return names;
    }
}
