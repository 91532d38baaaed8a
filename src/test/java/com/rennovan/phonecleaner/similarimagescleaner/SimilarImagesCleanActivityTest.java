/*
 * Writes JPEG photos to external storage with OpenCV, adds EXIF capture times, then runs the
 * similar images scan over them. scene turns a seeded random grid into a smooth texture, and photo
 * crops a 640x480 window from it at a diagonal shift. Two photos of one scene at different shifts
 * therefore overlap heavily. The first test takes the screen through scanning, checking, the
 * preview, auto select, a delete that cannot remove the file, a recreate and a real delete. The
 * second calls the scan task directly to check the date, extension and depth rules for grouping.
 */
package com.rennovan.phonecleaner.similarimagescleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.rennovan.phonecleaner.Screens.paths;
import static com.rennovan.phonecleaner.Screens.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.rennovan.phonecleaner.AppTestRunner;
import com.rennovan.phonecleaner.R;
import com.rennovan.phonecleaner.utils.FileSizeUtils;
import com.smarteist.autoimageslider.SliderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;
import java.util.Set;

@RunWith(AppTestRunner.class)
public class SimilarImagesCleanActivityTest {
    final File root = Environment.getExternalStorageDirectory();

    /** Scene number `scene`: a seeded random texture. */
    static Mat scene(int scene) {
        // 68x52 random pixels scaled up tenfold with bicubic interpolation give smooth blobs
        // rather than noise at the pixel level.
        Mat grid = new Mat(52, 68, CvType.CV_8UC1), canvas = new Mat();
        // Seeding OpenCV's global generator with the scene number makes scene(n) the same image on
        // every call. The first test relies on this to copy a corner of scene 1 into the still
        // life.
        Core.setRNGSeed(scene);
        Core.randu(grid, 0, 256);
        Imgproc.resize(grid, canvas, new Size(680, 520), 0, 0, Imgproc.INTER_CUBIC);
        return canvas;
    }

    File photo(String name, int scene, int shift, String taken) throws Exception {
        return photo(name, scene(scene), shift, taken);
    }

    /** Writes canvas cropped at (shift, shift), with EXIF capture time `taken` unless null. */
    File photo(String name, Mat canvas, int shift, String taken) throws Exception {
        File f = new File(root, name);
        f.getParentFile().mkdirs();
        // The 680x520 canvas leaves 40 pixels of margin, so shift can range from 0 to 40; shift 12
        // moves the view 12 pixels right and down. imwrite returns false when it cannot write,
        // which fails the test.
        assertTrue(Imgcodecs.imwrite(f.getPath(), canvas.submat(new Rect(shift, shift, 640, 480))));
        if (taken != null) {
            // The EXIF date is added after encoding, by rewriting the saved file's attributes.
            ExifInterface exif = new ExifInterface(f.getPath());
            exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, taken);
            exif.saveAttributes();
        }
        return f;
    }

    @Test
    public void scanGroupsTheShiftedPairAutoSelectKeepsTheFirstAndDeleteRemovesTheChecked() throws Exception {
        File a = photo("DCIM/a.jpg", 1, 0, "2024:05:01 10:00:00");
        File b = photo("DCIM/b.jpg", 1, 12, "2024:05:01 11:00:00");
        // A still life shot the same day, with a corner of the scene in view: a few percent of its features match.
        Mat stillLife = scene(2);
        // Copies the top-left 200x200 of scene 1 over scene 2, so c shares a corner with a and b
        // but must still stay out of their group.
        scene(1).submat(new Rect(0, 0, 200, 200)).copyTo(stillLife.submat(new Rect(0, 0, 200, 200)));
        File c = photo("c.jpg", stillLife, 0, "2024:05:01 10:30:00");
        // setup runs the activity up to resumed; the test then waits for the scan to end, which
        // the delete button's appearance signals.
        ActivityController<SimilarImagesCleanActivity> screen = Robolectric.buildActivity(SimilarImagesCleanActivity.class).setup();
        SimilarImagesCleanActivity activity = screen.get();
        waitFor(() -> activity.deleteButton.getVisibility() == View.VISIBLE);

        List<List<SimilarImagesScanTask.SimilarFileInfo>> groups = activity.resultAdapter.getGroups();
        // paths reduces the groups to a set of path sets, so neither the order of groups nor the
        // order of members matters.
        assertEquals(Set.of(Set.of(a.getPath(), b.getPath())), paths(groups, i -> i.path));
        List<SimilarImagesScanTask.SimilarFileInfo> group = groups.get(0);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // One header row, plus a tile for each of the two photos.
        assertEquals(3, list.getAdapter().getItemCount());
        TextView header = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.group_title);
        // The header shows the group's day, followed by the group's size in parentheses.
        assertEquals("May 1, 2024(2)", header.getText().toString());

        // The first tile's check mark, then the menu's auto select: only the second stays checked.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.img_checkbox).performClick();
        assertTrue(group.get(0).checked);
        // The info text sums the sizes of the checked photos; only the first is checked here.
        assertEquals(FileSizeUtils.formatSize(group.get(0).size) + " selected", activity.infoText.getText().toString());
        // A tap on the second tile opens the preview at its page; a tap on that page checks it too.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        // Idling 400 ms lets the preview open and lay out its pages.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        ViewPager pager = ((SliderView) activity.preview.getView().findViewById(R.id.result_gallery)).getSliderPager();
        // The pager holds only some pages as children, so the second photo's page is found by the
        // path it shows rather than by index.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (((TextView) page.findViewById(R.id.tv_gallery_item)).getText().toString().equals(group.get(1).path))
                page.performClick();
        }
        assertTrue(group.get(1).checked);
        // Auto select is expected to uncheck the group's first photo and keep the second checked.
        shadowOf(activity).clickMenuItem(R.id.auto_select);
        assertFalse(group.get(0).checked);
        assertTrue(group.get(1).checked);

        String kept = group.get(0).path, deleted = group.get(1).path;
        // Saved now, because the delete that follows may drop the entry from the group.
        long deletedSize = group.get(1).size;
        // While a folder has taken the checked photo's name, it stays listed and checked; unchecked
        // then, the list is still shown on the turned screen.
        File moved = new File(root, "moved.jpg"), folder = new File(deleted, "x");
        // A directory holding a file now sits at the photo's path, so the delete cannot remove it.
        // The selection and its size are expected to stay as before.
        assertTrue(new File(deleted).renameTo(moved) && folder.mkdirs());
        activity.deleteButton.performClick();
        waitFor(() -> activity.deleteButton.getVisibility() == View.VISIBLE);
        assertEquals(FileSizeUtils.formatSize(deletedSize) + " selected", activity.infoText.getText().toString());
        shadowOf(activity).clickMenuItem(R.id.unselect_all);
        // recreate destroys and rebuilds the activity, as a configuration change does.
        SimilarImagesCleanActivity turned = screen.recreate().get();
        assertEquals(View.VISIBLE, turned.deleteButton.getVisibility());
        assertEquals(FileSizeUtils.formatSize(0) + " selected", turned.infoText.getText().toString());

        // The child x goes first because a directory must be empty to be deleted; then the photo
        // moves back to its path.
        assertTrue(folder.delete() && folder.getParentFile().delete() && moved.renameTo(new File(deleted)));
        shadowOf(turned).clickMenuItem(R.id.select_all);
        turned.deleteButton.performClick();
        // The result icon appearing marks the end of the delete.
        waitFor(() -> turned.resultIcon.getVisibility() == View.VISIBLE);
        // Even after select all, only the second photo's size is reported as freed and only that
        // photo disappears. c, which was never grouped, is untouched.
        assertEquals(turned.getString(R.string.similar_images_cleaned_fmt, FileSizeUtils.formatSize(deletedSize)),
                turned.infoText.getText().toString());
        assertTrue(new File(kept).exists());
        assertFalse(new File(deleted).exists());
        assertTrue(c.exists());
    }

    @Test
    public void groupsOnlyPhotosLessThanADayApartWithExifDatesImageExtensionsAndDepth() throws Exception {
        // Under 24 hours apart across midnight, upper-case extension, three folders deep: grouped.
        File n1 = photo("n1.jpg", 1, 0, "2024:05:01 00:30:00");
        File n2 = photo("x/y/z/N2.JPG", 1, 12, "2024:05:02 00:29:00");
        // 24 hours and a minute apart: not grouped.
        photo("f1.jpeg", 2, 0, "2024:05:01 10:00:00");
        photo("f2.jpeg", 2, 12, "2024:05:02 10:01:00");
        // No EXIF date, not an image extension, four folders deep: none of these is read.
        photo("e1.jpg", 3, 0, "2024:05:01 10:00:00");
        // e2 has no EXIF date, but its file time is set half an hour after e1. It is expected to
        // stay ungrouped, so the file time does not take the place of the capture time.
        photo("e2.jpg", 3, 12, null).setLastModified(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse("2024:05:01 10:30:00").getTime());
        photo("e3.png", 3, 12, "2024:05:01 10:00:00");
        photo("x/y/z/w/e4.jpg", 3, 12, "2024:05:01 10:00:00");

        // Built without setup, so no lifecycle method runs and no scan starts by itself.
        // doInBackground is then called on the test thread and returns the groups directly.
        SimilarImagesCleanActivity activity = Robolectric.buildActivity(SimilarImagesCleanActivity.class).get();
        List<List<SimilarImagesScanTask.SimilarFileInfo>> groups = new SimilarImagesScanTask(activity).doInBackground();
        // Only n1 and n2 group: f1 and f2 are more than a day apart, and the e photos' possible
        // partners are each ruled out.
        assertEquals(Set.of(Set.of(n1.getPath(), n2.getPath())), paths(groups, i -> i.path));
    }
}
