/*
 * Checks the blurry-image cleaner on real JPEG files. Checkerboards, sharp or Gaussian-blurred,
 * are written under external storage with chosen modification times. The first test starts the
 * screen through the helpers shared with the big-files test, then checks which files are listed
 * and in what order. It then checks the file selected in the preview, and that a delete removes
 * only that file. The second test calls the scan task's variance score directly on images whose
 * score is known.
 */
package com.rennovan.phonecleaner.blurimagescleaner;

import static com.rennovan.phonecleaner.bigfilescleaner.BigFilesCleanActivityTest.page;
import static com.rennovan.phonecleaner.bigfilescleaner.BigFilesCleanActivityTest.row;
import static com.rennovan.phonecleaner.bigfilescleaner.BigFilesCleanActivityTest.startAndScan;
import static com.rennovan.phonecleaner.bigfilescleaner.BigFilesCleanActivityTest.text;
import static com.rennovan.phonecleaner.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennovan.phonecleaner.AppTestRunner;
import com.rennovan.phonecleaner.R;
import com.rennovan.phonecleaner.promos.PromoAdapter;
import com.rennovan.phonecleaner.utils.FileSizeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;

import java.io.File;

@RunWith(AppTestRunner.class)
public class BlurImagesCleanActivityTest {
    /** A 200x200 black and white checkerboard of square-pixel squares, blurred with a kernel of blur pixels (0: sharp). */
    static Mat board(int square, int blur) {
        // Three bytes per pixel and 600 bytes per row, so i / 3 % 200 is the column and i / 600
        // the row. The parity of the two square indices sets all three channels to 255 or 0.
        // Example: with square 20, column 25 and row 5 give 1 + 0, odd, so black.
        byte[] px = new byte[200 * 200 * 3];
        for (int i = 0; i < px.length; i++)
            px[i] = (byte) (((i / 3 % 200 / square + i / 600 / square) % 2 == 0) ? 255 : 0);
        Mat mat = new Mat(200, 200, CvType.CV_8UC3);
        mat.put(0, 0, px);
        // Callers pass 15, an odd kernel size as OpenCV's Gaussian blur requires. Blurring in
        // place is what turns the hard edges into soft ramps.
        if (blur > 0)
            Imgproc.GaussianBlur(mat, mat, new Size(blur, blur), 0);
        return mat;
    }

    /** Writes image as JPEG data under external storage, whatever the name's extension. */
    static File jpeg(String name, Mat image, long modified) {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // Writing to a .jpg name first makes imwrite pick its JPEG encoder. The rename then lets a
        // name such as older.heic hold JPEG data.
        File tmp = new File(file.getParentFile(), "tmp.jpg");
        file.getParentFile().mkdirs();
        // The && chain stops at the first failing step, and the assertion reports it. The set time
        // is what fixes the newest-first order checked below.
        assertTrue(Imgcodecs.imwrite(tmp.getPath(), image) && tmp.renameTo(file) && file.setLastModified(modified));
        return file;
    }

    @Test
    public void listsBlurryImagesNewestFirstAndDeletesTheOneCheckedInThePreview() throws Exception {
        // Times run sharp > flat > newer > older > tooDeep. Only newer and older are expected in
        // the list: the sharp board and the flat grey image are not, and neither is the file one
        // folder below DCIM/Camera.
        File sharp = jpeg("DCIM/sharp.jpg", board(1, 0), 5000_000L);
        File flat = jpeg("flat.jpg", new Mat(200, 200, CvType.CV_8UC3, new Scalar(128, 128, 128)), 4000_000L);
        File newer = jpeg("DCIM/Camera/newer.jpeg", board(20, 15), 3000_000L);
        File older = jpeg("older.heic", board(20, 15), 2000_000L);
        File tooDeep = jpeg("DCIM/Camera/deep/blurred.jpg", board(20, 15), 1000_000L);

        BlurImagesCleanActivity a = startAndScan(BlurImagesCleanActivity.class, () -> BlurImagesCleanActivity.scanTask != null);
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        // The results are shown as a grid of three columns.
        assertEquals(3, ((GridLayoutManager) rv.getLayoutManager()).getSpanCount());
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals(newer.getAbsolutePath(), a.adapter.getFileInfos().get(0).path);
        assertEquals(older.getAbsolutePath(), a.adapter.getFileInfos().get(1).path);
        // Nothing is checked after the scan, so the selected size reads 0 B.
        assertEquals(a.getString(R.string.blur_images_selected_fmt, "0 B"), text(a, R.id.info_text));

        // Tapping the second tile opens the preview, and tapping the page for older checks it. The
        // tile's mask and the selected size both follow.
        row(a, 1).performClick();
        page(a, 1, older.getAbsolutePath()).performClick();
        assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.selected_mask).getVisibility());
        String size = FileSizeUtils.formatSize(older.length());
        assertEquals(a.getString(R.string.blur_images_selected_fmt, size), text(a, R.id.info_text));
        // Back closes the preview rather than the screen. The wait lasts until the overlay is gone
        // and the result area is hidden again.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> a.previewOverlay == null && a.findViewById(R.id.result_parent).getVisibility() == View.INVISIBLE);

        a.findViewById(R.id.delete_button).performClick();
        // The clean runs as a task; its static field is cleared once it ends.
        waitFor(() -> BlurImagesCleanActivity.cleanTask == null);
        assertFalse(older.exists());
        assertTrue(newer.exists() && sharp.exists() && flat.exists() && tooDeep.exists());
        assertEquals(a.getString(R.string.blur_images_cleaned_fmt, size), text(a, R.id.info_text));
        // After a clean, the list shows promotions instead of the files.
        assertTrue(rv.getAdapter() instanceof PromoAdapter);
    }

    @Test
    public void scoresTheFilteredVarianceOfKnownImages() {
        // The activity is only built, never set up; it just satisfies the task's constructor.
        BlurImagesScanTask task = new BlurImagesScanTask(Robolectric.buildActivity(BlurImagesCleanActivity.class).get());
        // The 4-neighbour Laplacian on 8 bits clamps a 0/255 checkerboard to itself: variance 127.5^2.
        assertEquals(16256.25, task.filteredVariance(board(1, 0)), 1e-6);
        // A uniform grey image has no edges, so its filtered variance is exactly zero.
        assertEquals(0.0, task.filteredVariance(new Mat(50, 50, CvType.CV_8UC3, new Scalar(90, 90, 90))), 0.0);
        double blurred = task.filteredVariance(board(20, 15));
        // The blurred board keeps only faint gradients, so its score falls far below the sharp
        // board's 16256.25.
        assertTrue(blurred > 0 && blurred < 50);
        // An empty Mat scores 0 instead of throwing.
        assertEquals(0.0, task.filteredVariance(new Mat()), 0.0);
    }
}
