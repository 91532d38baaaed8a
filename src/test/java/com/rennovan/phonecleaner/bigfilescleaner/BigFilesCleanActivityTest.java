/*
 * Runs the big files screen over sparse files made on external storage, with the size threshold
 * set through CleanerPrefs. startAndScan sets the screen up and waits on the static scanTask,
 * delete waits on the static cleanTask, and the info text shows the selected or cleaned size.
 * Because Robolectric does not lay views out, row and page first measure and lay out the list or
 * preview at 1080 by 1920 so that view holders and pager pages exist.
 */
package com.rennovan.phonecleaner.bigfilescleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.rennovan.phonecleaner.Screens.idle;
import static com.rennovan.phonecleaner.Screens.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.rennovan.phonecleaner.AppTestRunner;
import com.rennovan.phonecleaner.CleanerPrefs;
import com.rennovan.phonecleaner.R;
import com.rennovan.phonecleaner.promos.PromoAdapter;
import com.rennovan.phonecleaner.utils.FileSizeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.function.BooleanSupplier;

@RunWith(AppTestRunner.class)
public class BigFilesCleanActivityTest {
    static final long MB = 1024L * 1024;

    /** Sets up the screen the way the app starts it and waits for its scan. */
    public static <T extends Activity> T startAndScan(Class<T> screen, BooleanSupplier scanning) throws Exception {
        // setup runs the activity through create, start, resume and becoming visible.
        T activity = Robolectric.buildActivity(screen).setup().get();
        // Callers pass a test that stays true while a scan is running.
        waitFor(() -> !scanning.getAsBoolean());
        return activity;
    }

    static <V extends View> V laidOut(V view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        // Without this layout the RecyclerView binds no holders, findViewHolderForAdapterPosition
        // returns null and row throws.
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    public static View row(Activity activity, int position) {
        RecyclerView rv = laidOut(activity.findViewById(R.id.recyclerView));
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The preview's current page, which must show path (the SliderView stand-in's pager is its first child). */
    public static View page(Activity activity, int position, String path) {
        ViewGroup slider = laidOut((ViewGroup) activity.findViewById(R.id.result_parent)).findViewById(R.id.result_gallery);
        ViewPager pager = (ViewPager) slider.getChildAt(0);
        assertEquals(position, pager.getCurrentItem());
        // The pager's children are not in page order, so the page is found by the path it shows.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (path.equals(((TextView) pager.getChildAt(i).findViewById(R.id.tv_gallery_item)).getText().toString()))
                return pager.getChildAt(i);
        }
        // Fails when the pager has no page for the path.
        throw new AssertionError("no page for " + path);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static File sparse(String name, long size) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // Names such as "Movies/deep/five.mp4" need their folders to exist first.
        file.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // setLength gives the file its size without writing data, so even 101 MB costs no real
            // disk space.
            raf.setLength(size);
        }
        return file;
    }

    static String selected(Activity a, long size) {
        return a.getString(R.string.big_files_selected_fmt, FileSizeUtils.formatSize(size));
    }

    @Test
    public void listsFilesOverTheThresholdLargestFirstAndDeletesTheCheckedOne() throws Exception {
        // With a threshold of 2, three.bin and five.bin are kept and one.bin at 1 MB is left out.
        CleanerPrefs.setBigFilesThreshold(RuntimeEnvironment.getApplication(), 2);
        File three = sparse("Download/three.bin", 3 * MB);
        File one = sparse("one.bin", MB);
        File five = sparse("Movies/deep/five.mp4", 5 * MB);

        BigFilesCleanActivity a = startAndScan(BigFilesCleanActivity.class, () -> BigFilesCleanActivity.scanTask != null);
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        assertEquals(2, rv.getAdapter().getItemCount());
        // Largest first: five.bin at 5 MB takes the first row, three.bin the second.
        assertEquals(five.getAbsolutePath(), ((TextView) row(a, 0).findViewById(R.id.tv_child_value)).getText().toString());
        assertEquals("5.00 MB", ((TextView) row(a, 0).findViewById(R.id.tv_child_title)).getText().toString());
        assertEquals(three.getAbsolutePath(), ((TextView) row(a, 1).findViewById(R.id.tv_child_value)).getText().toString());
        assertEquals(selected(a, 0), text(a, R.id.info_text));
        // The options menu sits on the screen's toolbar and is rebuilt for the results and for each selection.
        idle();
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        assertNull(menu.findItem(R.id.auto_select));
        // Selecting all sums 5 + 3 = 8 MB.
        assertTrue(menu.performIdentifierAction(R.id.select_all, 0));
        assertEquals(selected(a, 8 * MB), text(a, R.id.info_text));
        idle();
        assertTrue(menu.performIdentifierAction(R.id.unselect_all, 0));
        assertEquals(selected(a, 0), text(a, R.id.info_text));
        idle();
        // Once nothing is selected, the menu offers select_all again and no longer shows
        // unselect_all.
        assertNotNull(menu.findItem(R.id.select_all));
        assertNull(menu.findItem(R.id.unselect_all));

        // Row 1 is three.bin, so checking it selects 3 MB.
        row(a, 1).findViewById(R.id.img_checkbox).performClick();
        assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.selected_mask).getVisibility());
        assertEquals(selected(a, 3 * MB), text(a, R.id.info_text));

        a.findViewById(R.id.delete_button).performClick();
        waitFor(() -> BigFilesCleanActivity.cleanTask == null);
        assertFalse(three.exists());
        // Only the checked file is deleted; the unlisted one.bin stays too.
        assertTrue(five.exists() && one.exists());
        assertEquals(a.getString(R.string.big_files_cleaned_fmt, "3.00 MB"), text(a, R.id.info_text));
        // After cleaning, the list keeps showing with a PromoAdapter in place of the results.
        assertTrue(rv.getAdapter() instanceof PromoAdapter);
        assertEquals(View.VISIBLE, rv.getVisibility());
    }

    @Test
    public void keepsOnlyFilesWhoseWholeMegabytesExceedTheThreshold() throws Exception {
        // Default threshold 100 MB: 100.99 MB is left out, 101 MB is kept.
        File under = sparse("under.bin", 101 * MB - 1);
        // 101 MB minus one byte is 100.99 MB, whose 100 whole megabytes do not exceed the default
        // threshold of 100.
        BigFilesCleanActivity a = startAndScan(BigFilesCleanActivity.class, () -> BigFilesCleanActivity.scanTask != null);
        assertEquals(a.getString(R.string.no_big_files_found), text(a, R.id.info_text));
        assertEquals(View.GONE, a.findViewById(R.id.delete_button).getVisibility());

        // Made after the first scan, so only a fresh scan can find it.
        File over = sparse("over.bin", 101 * MB);
        // Restored as scanning after its process was gone, so with no scan left: it scans again.
        Bundle scanning = new Bundle();
        scanning.putInt("state", 0);
        // setup(Bundle) restores the saved state of 0 before resuming, which leads to a fresh
        // scan.
        a = Robolectric.buildActivity(BigFilesCleanActivity.class).setup(scanning).get();
        waitFor(() -> BigFilesCleanActivity.scanTask == null);
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals(over.getAbsolutePath(), ((TextView) row(a, 0).findViewById(R.id.tv_child_value)).getText().toString());
        assertTrue(under.exists());

        // A checked file that cannot be deleted (a folder has taken its name) stays listed and checked for another pass.
        row(a, 0).findViewById(R.id.img_checkbox).performClick();
        // A non-empty folder now holds the path, so deleting it fails.
        assertTrue(over.delete() && new File(over, "x").mkdirs());
        a.findViewById(R.id.delete_button).performClick();
        waitFor(() -> BigFilesCleanActivity.cleanTask == null);
        // The failed file keeps its 101 MB selection.
        assertEquals(selected(a, 101 * MB), text(a, R.id.info_text));
        assertEquals(View.VISIBLE, a.findViewById(R.id.delete_button).getVisibility());
        // The progress bar is hidden, not gone, once the failed clean ends.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void checkToggledInThePreviewReachesTheList() throws Exception {
        // With a threshold of 1, big.bin at 4 MB is row 0 and small.bin at 2 MB is row 1.
        CleanerPrefs.setBigFilesThreshold(RuntimeEnvironment.getApplication(), 1);
        sparse("big.bin", 4 * MB);
        File small = sparse("small.bin", 2 * MB);
        BigFilesCleanActivity a = startAndScan(BigFilesCleanActivity.class, () -> BigFilesCleanActivity.scanTask != null);

        // Clicking a row opens the preview on that file's page, which page then checks is position
        // 1.
        row(a, 1).performClick();
        ViewGroup preview = a.findViewById(R.id.result_parent);
        assertEquals(View.VISIBLE, preview.getVisibility());
        // Clicking the page toggles the file's check, which must show in the list row and the info
        // text.
        page(a, 1, small.getAbsolutePath()).performClick();
        assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.selected_mask).getVisibility());
        assertEquals(selected(a, 2 * MB), text(a, R.id.info_text));

        // Back closes the preview first, then leaves.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // Waits for the preview to hide and remove its pages before the second back.
        waitFor(() -> preview.getVisibility() == View.INVISIBLE && preview.getChildCount() == 0);
        assertFalse(a.isFinishing());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(a.isFinishing());
    }
}
