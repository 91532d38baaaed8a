/*
 * Drives MainActivity and its neighbouring screens end to end under Robolectric. setUp gives every
 * test a primary storage volume and a fixed memory state. Tests then launch the screen, act on the
 * waves, grid rows, drawer items and options menu, and assert on dialog text or on the next
 * started screen. Access is switched through shadows: runtime permissions, the all-files app op
 * and a fake usage-stats record. This lets the same taps be checked once for the prompt and once
 * for opening the feature. Clicking, idling and reading started screens and dialogs are done by
 * the helpers imported from Screens.
 */
package com.rennovan.phonecleaner;

import static com.rennovan.phonecleaner.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.app.usage.UsageStatsManager;
import android.content.*;
import android.graphics.*;
import android.os.Environment;
import android.provider.Settings;
import android.view.*;
import android.widget.*;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.google.android.material.navigation.NavigationView;
import com.rennovan.phonecleaner.utils.FileSizeUtils;
import com.rennovan.phonecleaner.ypwaveview.YPWaveView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(AppTestRunner.class)
public class MainActivityTest {
    /**
     * The shared application; its shadow holds the permission grants that the activity checks.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final String pkg = app.getPackageName();

    @Before
    public void setUp() {
        ShadowEnvironment.addExternalDir("emulated/0"); // a device's primary storage volume
        // 4 GiB in total with 512 MiB available, which the dashboard test expects to show as 3.5
        // GiB in use, 87 percent after truncating 87.5.
        setMemory(4L << 30, 1L << 29);
    }

    private MainActivity main() {
        // setup() takes the activity through create, start and resume, so the views exist when a
        // test begins.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Storage permissions granted; all-files and usage access as given. */
    private void grantAccess(boolean access) {
        // Both storage permissions are granted in either state, so only the all-files op and usage
        // access differ.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // MODE_ERRORED makes the all-files check fail, which is what brings up the manage-storage
        // prompt.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, pkg, access ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        long now = System.currentTimeMillis();
        // One record inside the last day makes PendingItems.getAll non-empty, which the app takes
        // as usage access. A false call adds nothing but does not remove a record added earlier.
        if (access) shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.example.app")
                        .setFirstTimeStamp(now - 3600000).setLastTimeStamp(now).setLastTimeUsed(now).build());
    }

    /** The wave's fill level, and its front colour, as drawn. */
    private static int level(YPWaveView wave) {
        // Reads the private progress field by name, so renaming it in YPWaveView breaks these
        // tests.
        return ReflectionHelpers.getField(wave, "progress");
    }

    private static int color(YPWaveView wave) {
        // The front paint's colour is the one that turns red when usage is high.
        return ((Paint) ReflectionHelpers.getField(wave, "frontPaint")).getColor();
    }

    /** Runs the drawer's slide: it moves only as its window is drawn. */
    private static void settle(Activity activity) {
        // idle() runs in the loop's update clause, so it follows every frame, the last one
        // included.
        for (int frame = 0; frame < 3; frame++, idle()) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        }
    }

    private static void pressOk() {
        // Taps the positive button of the latest dialog, which must be a MaterialDialog.
        click(DialogActionExtKt.getActionButton((MaterialDialog) ShadowDialog.getLatestDialog(), WhichButton.POSITIVE));
    }

    @Test
    public void launcherSplashHandsOverToMain() {
        // A MAIN/LAUNCHER query limited to this package checks that the manifest makes the splash
        // the launcher entry.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        assertEquals(MySplashActivity.class.getName(), app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name);
        // A device creates the manifest's providers at process start; Robolectric leaves that to the host.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        MySplashActivity splash = Robolectric.buildActivity(MySplashActivity.class, launch).setup().get();
        assertNotNull(((ImageView) splash.findViewById(R.id.splash_logo)).getDrawable());
        idle(); // the app-open ad fails to load: AppOpenManager stops the loader and moves on
        // The progress indicator is hidden once the ad attempt has ended.
        assertEquals(View.GONE, splash.findViewById(R.id.splash_progress).getVisibility());
        assertEquals(MainActivity.class.getName(), startedScreen(splash));
        // The splash finishes after handing over, so it does not stay in the back stack under
        // main.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void dashboardWavesShowStorageAndMemoryInUse() {
        // The controller is kept so the same activity can be paused and resumed later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The waves are read only after 1.1 s of main-looper time has run.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        int red = app.getColor(R.color.wave_color_red);
        // 87 is at or above the red threshold, so the memory wave turns red.
        assertEquals(87, level(main.waveView2));
        assertEquals(red, color(main.waveView2));
        assertEquals("Memory\n(3.50 GB/4.00 GB)", main.memoryInfoText.getText().toString());
        // The storage is the machine's disk, which other processes may be filling meanwhile.
        File storage = Environment.getExternalStorageDirectory();
        // The expected fill is used space over total, truncated to a whole percent because the
        // view stores an int.
        long total = storage.getTotalSpace(), percent = (total - storage.getFreeSpace()) * 100 / total;
        // A delta of 1 absorbs any change on the disk between the activity's read and this one.
        assertEquals(percent, level(main.waveView1), 1);
        // 80 percent is the point at which the test expects the storage wave to switch to red.
        assertEquals(percent >= 80 ? red : app.getColor(R.color.wav1_front), color(main.waveView1));
        // Only the total is pinned; the used part may be any number with a unit, and the total's
        // dots are escaped for the regex.
        assertTrue(main.storageInfoText.getText().toString().matches("Storage\n\\([0-9.]+ [KMG]?B/"
                + FileSizeUtils.formatSize(total).replace(".", "\\.") + "\\)"));

        // 3 GiB available out of 4 leaves 1 GiB in use, which is 25 percent.
        setMemory(4L << 30, 3L << 30);
        // Pausing and resuming makes the activity read memory again without being recreated.
        controller.pause().resume();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        // 25 is under the threshold, so the front colour goes back to its normal value.
        assertEquals(25, level(main.waveView2));
        assertEquals(app.getColor(R.color.wav2_front), color(main.waveView2));
        assertEquals("Memory\n(1.00 GB/4.00 GB)", main.memoryInfoText.getText().toString());
    }

    @Test
    public void waveTapsAskForAccessThenOpenCleaners() {
        MainActivity main = main();
        // Storage permissions are granted, but there is no all-files access and no usage record.
        grantAccess(false);
        click(main.waveView1);
        // The hint embeds the permission's name in quotes, so the fully formatted string is
        // compared.
        assertTrue(latestDialogText().contains(app.getString(R.string.allow_manage_external_storage_hint,
                "\"" + app.getString(R.string.permit_manage_external_storage) + "\"")));
        pressOk();
        // Pressing OK on the prompt opens the system all-files access settings.
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, startedScreen(main));
        // The memory wave asks for usage access because the usage-stats list is empty.
        click(main.waveView2);
        assertTrue(latestDialogText().contains(app.getString(R.string.permit_usage_access)));
        pressOk();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, startedScreen(main));

        // Access now includes the usage record, so the same taps open the feature screens.
        grantAccess(true);
        click(main.waveView1);
        // Screens are compared by full class name, built on the package name.
        assertEquals(pkg + ".junkcleaner.JunkCleanActivity", startedScreen(main));
        click(main.waveView2);
        assertEquals(pkg + ".taskkiller.TaskKillerActivity", startedScreen(main));
    }

    @Test
    public void featureGridRowsPromptOrOpenTheirScreens() {
        MainActivity main = main();
        RecyclerView grid = main.findViewById(R.id.recyclerView);
        int[] titles = {R.string.junk_cleaner, R.string.apps_storage_analytics, R.string.big_files_cleaner,
                R.string.similar_images_cleaner, R.string.duplicate_files_cleaner, R.string.blur_images_cleaner};
        String[] screens = {"junkcleaner.JunkCleanActivity", "appsmgr.AppsMgrActivity", "bigfilescleaner.BigFilesCleanActivity",
                "similarimagescleaner.SimilarImagesCleanActivity", "duplicatedfilescleaner.DuplicatedFilesCleanActivity",
                "blurimagescleaner.BlurImagesCleanActivity"};
        // Six rows are expected, in the order of titles and screens above.
        assertEquals(6, grid.getAdapter().getItemCount());
        View[] rows = new View[6];
        for (int i = 0; i < 6; i++) {
            // Scrolling first lays the row out, so the view holder lookup finds it even when it
            // starts off screen.
            grid.scrollToPosition(i);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            rows[i] = grid.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(app.getString(titles[i]), ((TextView) rows[i].findViewById(R.id.tv_main_button)).getText().toString());
            assertNotNull(((ImageView) rows[i].findViewById(R.id.img_main_button)).getDrawable());
        }
        // Without access, each row must start nothing and show a prompt.
        grantAccess(false);
        for (int i = 0; i < 6; i++) {
            click(rows[i]);
            assertNull(startedScreen(main));
            // Row 1, apps storage analytics, asks for usage access; every other row asks for
            // all-files access.
            assertTrue(latestDialogText().contains(app.getString(i == 1 ? R.string.permit_usage_access : R.string.permit_manage_external_storage)));
        }
        grantAccess(true);
        for (int i = 0; i < 6; i++) {
            click(rows[i]);
            assertEquals(pkg + "." + screens[i], startedScreen(main));
        }
        // Opening each of these features records its time; the junk clean time is not part of this
        // check.
        assertTrue(CleanerPrefs.getLastAppsAnalyzeTime(app) > 0 && CleanerPrefs.getLastBigFilesCleanTime(app) > 0
                && CleanerPrefs.getLastSimilarImagesCleanTime(app) > 0 && CleanerPrefs.getLastDuplicatedFilesCleanTime(app) > 0
                && CleanerPrefs.getLastBlurryImagesCleanTime(app) > 0);
        // With write permission taken back, the big files row asks for it at runtime, which
        // Robolectric records as an activity started with the request-permissions action.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(rows[2]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", startedScreen(main));
    }

    @Test
    public void drawerItemsActAndCloseAndBackClosesDrawerFirst() {
        MainActivity main = main();
        DrawerLayout drawer = main.findViewById(R.id.parent_layout);
        NavigationView nav = main.findViewById(R.id.nav_main);
        // Feedback, share, about and privacy policy, in the same order as started.
        int[] items = {R.id.nav_menu_feedback, R.id.nav_menu_share, R.id.nav_menu_about, R.id.nav_menu_privacy_policy};
        Intent[] started = new Intent[4];
        for (int i = 0; i < 4; i++) {
            // The drawer is reopened each round, because every item closes it.
            drawer.openDrawer(GravityCompat.START);
            settle(main);
            assertTrue(drawer.isDrawerOpen(GravityCompat.START));
            // performIdentifierAction runs the item's listener as a tap would.
            nav.getMenu().performIdentifierAction(items[i], 0);
            settle(main);
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
            // This is null when the item started no activity.
            started[i] = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_SENDTO + " mailto:contact@mail.example", started[0].getAction() + " " + started[0].getData());
        // Share goes through a chooser, so the real intent is the chooser's EXTRA_INTENT.
        Intent share = started[1].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " https://play.google.com/store/apps/details?id=" + pkg,
                share.getAction() + " " + share.getStringExtra(Intent.EXTRA_TEXT));
        // About starts no activity; it shows the dialog checked on the next line.
        assertNull(started[2]);
        assertTrue(latestDialogText().contains("Version 1.1.26\nsample_dev"));
        assertEquals(Intent.ACTION_VIEW + " https://policy.example/privacy.html", started[3].getAction() + " " + started[3].getData());

        drawer.openDrawer(GravityCompat.START);
        settle(main);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press closes the open drawer and must not finish the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        settle(main);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START) || main.isFinishing());
        // With the drawer closed, back finishes main.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsFromOptionsMenuShowAndSaveValues() {
        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        // SettingsActivity is built from the intent that the menu item started, so the test checks
        // the screen the menu actually opens.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        int[] values = {R.id.tv_big_file_threshold_value, R.id.tv_blurry_image_threshold_value,
                R.id.tv_similar_image_threshold_value, R.id.tv_show_notification_value};
        // These are the defaults shown before any change.
        String[] shown = {"100MB", "5.0", "2.0", "Every 3 day(s)"};
        for (int i = 0; i < 4; i++) assertEquals(shown[i], ((TextView) settings.findViewById(values[i])).getText().toString());

        int[] sliders = {R.id.btn_big_files_threshold, R.id.btn_blurry_image_threshold, R.id.btn_similar_images_threshold};
        // Each slider position is paired with the text its row must show once saved.
        int[] steps = {190, 25, 20};
        String[] saved = {"200MB", "3.5", "3.0"};
        for (int i = 0; i < 3; i++) {
            click(settings.findViewById(sliders[i]));
            // The slider dialog holds the SeekBar as the first child of value_slider.
            SeekBar bar = (SeekBar) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.value_slider)).getChildAt(0);
            bar.setProgress(steps[i]);
            // The listener is called directly with fromUser true, as a drag would call it.
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, steps[i], true);
            pressOk(); // the row shows the value saved
            assertEquals(saved[i], ((TextView) settings.findViewById(values[i])).getText().toString());
        }

        String[] labels = {"Every 5 day(s)", "Never"};
        // Choices 4 and 5 are list positions, and the saved option must equal the position.
        for (int choice = 4; choice <= 5; choice++) {
            settings.findViewById(R.id.btn_show_notification).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
            assertEquals(choice, CleanerPrefs.getNotificationOptions(settings));
            assertEquals(labels[choice - 4], ((TextView) settings.findViewById(values[3])).getText().toString());
        }
    }
}
