/*
 * Checks the junk cleaner screen and its JunkScanner singleton. Each test gets a fresh temporary
 * folder as external storage and no scanner instance. Every AsyncTask is queued on a paused
 * executor, so a test decides when scans and cleans run. runTasks then idles the main looper so
 * their results reach the screen. Zero-filled files, minimal APK archives and packages registered
 * with Robolectric's package manager make up the junk. Rows are read back by laying out the list
 * at a fixed size.
 */
package com.rennovan.phonecleaner.junkcleaner;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.rennovan.phonecleaner.Screens.texts;
import static com.rennovan.phonecleaner.Screens.waitFor;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rennovan.phonecleaner.AppTestRunner;
import com.rennovan.phonecleaner.CleanerPrefs;
import com.rennovan.phonecleaner.R;
import com.rennovan.phonecleaner.utils.FileSizeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(AppTestRunner.class)
public class JunkCleanActivityTest {
    /**
     * The application whose package manager and preferences the screen uses.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    // Scan and clean tasks wait here until the test runs them, then their results reach the main looper.
    private final PausedExecutorService tasks = new PausedExecutorService();
    /**
     * A new folder for each test, deleted again in tearDown.
     */
    private File root;

    @Before
    public void setUp() throws Exception {
        // Robolectric's own external storage lies at /tmp/robolectric-*/external-cache, a path that the
        // scanner's "tmp" and "cache" folder filters match as a whole; a device's is /storage/emulated/0.
        // The home folder stands in, as the checkout may itself lie below a tmp folder.
        root = Files.createTempDirectory(Paths.get(System.getProperty("user.home")), "sdcard").toFile();
        // Points Environment.getExternalStorageDirectory() at the new folder for the whole test.
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        // Clears the singleton, so state from an earlier test's scan cannot leak into this one.
        ReflectionHelpers.setStaticField(JunkScanner.class, "instance", null);
        // Must run before any screen opens, because opening one starts a scan task.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    @After
    public void tearDown() throws Exception {
        // Cleared after the test too, so a scanner built here does not keep this test's folder.
        ReflectionHelpers.setStaticField(JunkScanner.class, "instance", null);
        try (Stream<Path> files = Files.walk(root.toPath())) {
            // Reverse order puts every path before its parent. Files and subfolders are deleted
            // before the folders holding them, as File.delete cannot remove a folder that is not
            // empty.
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    /**
     * Only the size matters to the scanner's totals, so the content is all zeros.
     */
    private File write(String path, int size) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    /** An archive whose binary manifest holds only the package name and version code. */
    private File apk(String path, String pkg, int versionCode) throws Exception {
        // The order fixes each string's index, from 0 to 5, which the chunks below refer to by
        // number. The package name is always string 5.
        String[] s = {"versionCode", "android", "http://schemas.android.com/apk/res/android", "manifest", "package", pkg};
        // Little-endian, as the binary XML format is. 1024 bytes hold the manifest for package
        // names of ordinary length.
        ByteBuffer b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0x00080003).putInt(0); // XML tree; the sizes are filled in below
        // The seven ints make a 28-byte pool header, so the string data starts after it and one
        // 4-byte offset per string: 28 + 4 * 6 = 52.
        b.putInt(0x001c0001).putInt(0).putInt(s.length).putInt(0).putInt(1 << 8).putInt(28 + 4 * s.length).putInt(0);
        int offset = 0;
        // Each entry takes its length plus 3 bytes, as the next loop writes them. For example,
        // "versionCode" sits at 0 and "android" at 14.
        for (String x : s) { b.putInt(offset); offset += x.length() + 3; }
        // Each entry is a length byte written twice, the bytes in the default charset, then a
        // zero.
        for (String x : s) b.put((byte) x.length()).put((byte) x.length()).put(x.getBytes()).put((byte) 0);
        while (b.position() % 4 != 0) b.put((byte) 0);
        // The pool starts at byte 8, so its size is the current position minus 8. It goes into the
        // pool header's size field at byte 12.
        b.putInt(12, b.position() - 8);
        b.putInt(0x00080180).putInt(12).putInt(0x0101021b); // string 0 is android:versionCode
        b.putInt(0x00100100).putInt(24).putInt(1).putInt(-1).putInt(1).putInt(2);
        b.putInt(0x00100102).putInt(76).putInt(1).putInt(-1).putInt(-1).putInt(3).putInt(0x00140014).putInt(2).putInt(0);
        b.putInt(2).putInt(0).putInt(-1).putInt(0x10000008).putInt(versionCode);
        b.putInt(-1).putInt(4).putInt(5).putInt(0x03000008).putInt(5);
        b.putInt(0x00100103).putInt(24).putInt(1).putInt(-1).putInt(-1).putInt(3);
        b.putInt(0x00100101).putInt(24).putInt(1).putInt(-1).putInt(1).putInt(2);
        // With every chunk written, the whole document's size goes into the header's second int at
        // byte 4.
        b.putInt(4, b.position());
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        // A single-entry zip is all that the version check reads. broken.apk in another test is
        // plain zeros instead.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(b.array(), 0, b.position());
        }
        return file;
    }

    /**
     * Adds the package to Robolectric's package manager with the given version. The scanner
     * compares an APK's version code against it.
     */
    private void install(String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private JunkCleanActivity open() {
        return Robolectric.buildActivity(JunkCleanActivity.class).setup().get();
    }

    /**
     * Background work runs first; the idle then delivers its results to the screen. Reversed, the
     * screen would still show the scan as running.
     */
    private void runTasks() {
        tasks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String info(JunkCleanActivity activity) {
        return ((TextView) activity.findViewById(R.id.info_text)).getText().toString();
    }

    /** The list's rows: group titles and child titles, top to bottom. */
    private List<View> rowViews(JunkCleanActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // An unattached RecyclerView creates no row views. The exact 8000-pixel height lets every
        // row in these tests be laid out at once.
        list.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(8000, EXACTLY));
        list.layout(0, 0, 1080, 8000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static String title(View row) {
        TextView title = row.findViewById(R.id.group_title);
        // Group rows carry group_title and child rows child_title, so whichever is present gives
        // the row's text.
        return (title != null ? title : (TextView) row.findViewById(R.id.child_title)).getText().toString();
    }

    private List<String> rows(JunkCleanActivity activity) {
        List<String> titles = new ArrayList<>();
        for (View row : rowViews(activity)) titles.add(title(row));
        return titles;
    }

    private List<String> relative(List<?> files) {
        List<String> paths = new ArrayList<>();
        for (Object f : files) paths.add(root.toPath().relativize(Paths.get(f.toString())).toString());
        // The TreeSet sorts and removes duplicates, so comparisons ignore the scanner's order.
        return new ArrayList<>(new TreeSet<>(paths));
    }

    @Test
    public void scanListsTheJunkAndCleanDeletesItAndKeepsTheRest() throws Exception {
        List<File> keep = Arrays.asList(write("DCIM/photo.jpg", 100), write("Documents/notes.txt", 200),
                write("Download/song.mp3", 300));
        File cache = write("Android/data/com.example.app/cache/img.dat", 1000);
        File log = write("Download/app.log", 400), tmp = write("Documents/draft.tmp", 500);
        File old = apk("Download/old.apk", "com.example.old", 7);
        install("com.example.old", 7);
        // Cache folder 1000 + log 400 + tmp 500 + the installed APK. The three kept files count
        // for nothing.
        long junk = 1000 + 400 + 500 + old.length();

        ActivityController<JunkCleanActivity> screen = Robolectric.buildActivity(JunkCleanActivity.class).setup();
        JunkCleanActivity activity = screen.get();
        // Opening the screen both records a clean time and starts a scan, as no clean was due.
        assertTrue(CleanerPrefs.getLastJunkCleanTime(app) > 0);
        assertTrue(JunkScanner.getInstance().isScanning());
        runTasks();

        assertEquals(app.getString(R.string.junk_found_fmt, FileSizeUtils.formatSize(junk)), info(activity));
        // Group titles read name(count)(total). A folder row shows the folder's full path, a file
        // row its name, and an APK row its installed state before the name.
        assertEquals(Arrays.asList(
                "Junk folders(1)(1000 B)", cache.getParent(),
                "Junk files(2)(900 B)", "app.log", "draft.tmp",
                "APK files(1)(" + FileSizeUtils.formatSize(old.length()) + ")", "(installed)old.apk"), rows(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clean_button).getVisibility());
        // The group's check mark clears, then selects again, its files' check marks.
        for (int tick = 0; tick < 2; tick++) {
            rowViews(activity).get(2).findViewById(R.id.group_check).performClick();
            assertEquals(tick == 0 ? R.drawable.ic_unchecked : R.drawable.ic_checked, shadowOf(((ImageView)
                    rowViews(activity).get(3).findViewById(R.id.child_check)).getDrawable()).getCreatedFromResId());
        }
        // With every group's check mark cleared, Clean only says that nothing is selected.
        int[] groups = {0, 2, 5};
        for (int group : groups) rowViews(activity).get(group).findViewById(R.id.group_check).performClick();
        activity.findViewById(R.id.clean_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The message is searched among all the window's text views. The null task shows that no
        // clean started.
        assertTrue(texts(activity.getWindow().getDecorView()).contains(app.getString(R.string.no_item_selected)));
        assertNull(JunkCleanActivity.cleanTask);
        // Checks all three groups again, so the clean below deletes everything found.
        for (int group : groups) rowViews(activity).get(group).findViewById(R.id.group_check).performClick();

        activity.findViewById(R.id.clean_button).performClick();
        runTasks();
        // A pause and resume must not bring the Clean button back after a finished clean.
        screen.pause().resume();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.clean_button).getVisibility());

        assertEquals(app.getString(R.string.junk_cleaned_fmt, FileSizeUtils.formatSize(junk)), info(activity));
        for (File f : Arrays.asList(cache, log, tmp, old)) assertFalse(f.getPath(), f.exists());
        for (File f : keep) assertTrue(f.getPath(), f.exists());
        // The screen stays open after cleaning.
        assertTrue(JunkCleanActivity.cleanTask == null && !activity.isFinishing());
    }

    @Test
    public void turningTheScreenOrBackDuringACleanStopsItsDeletingAndTheTurnedScreenOffersCleanAgain() throws Exception {
        // The installed APK is the only junk, so the three groups before it are empty.
        File old = apk("Download/old.apk", "com.example.old", 7);
        install("com.example.old", 7);
        ActivityController<JunkCleanActivity> screen = Robolectric.buildActivity(JunkCleanActivity.class).setup();
        runTasks();
        // The cleans run on a thread of their own; each waits half a second on each of the three empty
        // groups before the APKs.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
        screen.get().findViewById(R.id.clean_button).performClick();
        // Saved before the recreate, since the static field may then point at another task or at
        // none.
        JunkCleanActivity.CleanTask turned = JunkCleanActivity.cleanTask;
        // The recreate plays a screen turn while the clean waits on the empty groups, so it ends
        // before reaching the APK.
        screen.recreate();
        waitFor(() -> turned.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(old.exists());
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.clean_button).getVisibility());

        screen.get().findViewById(R.id.clean_button).performClick();
        // A second clean on the new screen, ended this time by Back.
        JunkCleanActivity.CleanTask stopped = JunkCleanActivity.cleanTask;
        screen.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> stopped.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(screen.get().isFinishing() && old.exists());
    }

    @Test
    public void folderAndFileFiltersAndProtectedNamesDecideWhatIsJunk() throws Exception {
        // Six folder names are expected to match: temp, TMP, logs, log, cache and WebCache.
        // catalog and tmpfiles only contain those letters, and backup/cache sits under a backup
        // folder.
        for (String dir : new String[]{"temp", "TMP", "logs", "log", "cache", "WebCache", "catalog", "tmpfiles", "backup/cache"})
            write("a/" + dir + "/x.dat", 10);
        // The first six match by extension, regardless of case. log.txt, x.log.txt and tmp do not
        // end in a junk extension. The rest do, but their names mark them as kept.
        for (String name : new String[]{"a.LOG", "b.temp", "c.thumb", "d.bak", "e.dmp", "f.tmp",
                "log.txt", "x.log.txt", "tmp", "my_copy.log", "Important.tmp", "do_not_edit.bak", "backups.dmp"})
            write("f/" + name, 10);
        // A junk extension inside a Copies folder is expected to stay out as well.
        write("Copies/g.log", 10);

        open();
        runTasks();

        JunkScanner scanner = JunkScanner.getInstance();
        assertEquals(Arrays.asList("a/TMP", "a/WebCache", "a/cache", "a/log", "a/logs", "a/temp"),
                relative(scanner.listFolderPaths()));
        assertEquals(Arrays.asList("f/a.LOG", "f/b.temp", "f/c.thumb", "f/d.bak", "f/e.dmp", "f/f.tmp"),
                relative(scanner.getJunkFiles()));
        // Six matched folders of one 10-byte file each: 6 * 10 = 60.
        assertEquals(60, scanner.getTotalFolderSize());
    }

    @Test
    public void apkOfAnInstalledOrOlderVersionIsSelectedANewerOneIsNotAndSurvivesTheClean() throws Exception {
        File same = apk("Download/same.apk", "com.example.same", 7);
        File older = apk("Download/older.apk", "com.example.older", 3);
        File newer = apk("Download/newer.apk", "com.example.newer", 9);
        File broken = write("Download/broken.apk", 100);
        install("com.example.same", 7);
        install("com.example.older", 5);
        install("com.example.newer", 8);

        JunkCleanActivity activity = open();
        runTasks();

        List<String> rows = rows(activity);
        // Archives are listed in the order the folder lists them.
        assertEquals(new TreeSet<>(Arrays.asList("(installed)same.apk", "(installed)older.apk", "(not installed)newer.apk",
                "(installed)broken.apk")), new TreeSet<>(rows.subList(1, 5)));
        assertEquals(relative(Arrays.asList(same, older, broken)),
                relative(activity.junkAdapter.getSelectedPaths(JunkCleanAdapter.CleaningState.CLEANING_APKS)));
        // The total counts the three readable archives only, not the 100 bytes of broken.apk.
        assertEquals(same.length() + older.length() + newer.length(), JunkScanner.getInstance().getApkSize());

        activity.findViewById(R.id.clean_button).performClick();
        runTasks();
        assertTrue(newer.exists());
        assertFalse(same.exists() || older.exists() || broken.exists());
    }

    @Test
    public void backDuringTheScanStopsItAndShowsWhatWasFoundThenBackLeaves() throws Exception {
        File log = write("Download/app.log", 400);
        // Opening queues the first scan on the paused executor.
        JunkCleanActivity activity = open();
        // A second start, as from a new screen, replaces the running scan, whose end reaches no screen.
        JunkScanner.getInstance().startScan();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.action_stop), ((TextView) activity.findViewById(R.id.stop_button)).getText().toString());
        tasks.runAll(); // the walk is over but its end has not reached the screen: still scanning

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();

        // The first Back only stops the scan and shows the found log; the screen stays.
        assertFalse(activity.isFinishing());
        assertFalse(JunkScanner.getInstance().isScanning());
        assertEquals(app.getString(R.string.junk_found_fmt, "400 B"), info(activity));
        assertEquals(Arrays.asList("Junk files(1)(400 B)", "app.log"), rows(activity));

        // With the scan stopped, the second Back leaves the screen without deleting anything.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertTrue(log.exists());
    }

    @Test
    public void stopWithNothingFoundShowsNoJunkAndTheButtonTurnsToBack() {
        JunkCleanActivity activity = open();
        // Stop before any task has run, so the scan has found nothing.
        activity.findViewById(R.id.stop_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.isFinishing());
        assertEquals(app.getString(R.string.no_junk_found), info(activity));
        TextView button = activity.findViewById(R.id.stop_button);
        assertEquals(app.getString(R.string.back), button.getText().toString());
        // Once the label reads Back, the same button closes the screen.
        button.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void whenACleanIsNotDueTheScreenSaysCleanedJustNowWithoutScanning() throws Exception {
        File log = write("Download/app.log", 400);
        // A clean one second ago is not yet due again.
        CleanerPrefs.setLastJunkCleanTime(app, System.currentTimeMillis() - 1000);

        JunkCleanActivity activity = open();

        assertEquals(app.getString(R.string.cleaned_just_now), info(activity));
        // No scan task is queued, and the scanner is idle.
        assertFalse(tasks.hasQueuedTasks() || JunkScanner.getInstance().isScanning());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.clean_button).getVisibility());
        assertTrue(log.exists());
    }

    @Test
    public void tappingAnAppCacheRowOpensThatAppsDetails() {
        JunkCleanActivity activity = open();
        // Below R the scan fills this from Android/data/<package>; from R on the group stays empty.
        JunkScanner.getInstance().dataItems.add(new JunkScanner.AppCacheItem("Example", "com.example.app", 100 << 10));
        runTasks();

        List<View> rows = rowViews(activity);
        assertEquals("App cache(1)(100.00 KB)", title(rows.get(0)));
        assertEquals("Example(100.00 KB)", title(rows.get(1)));
        rows.get(1).performClick();

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The details screen is opened for the row's own package, as a package: URI.
        assertEquals("package:com.example.app", intent.getDataString());
    }
}
