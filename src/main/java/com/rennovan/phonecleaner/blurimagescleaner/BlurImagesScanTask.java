/*
 * Walks shared external storage depth-first to a fixed depth in the background, finds JPEG and
 * HEIC files, and keeps those whose sharpness score is below a user-set threshold. Each image is
 * decoded, halved until it fits the screen, turned grey and filtered with a Laplacian kernel. The
 * variance of that response is the score, and a low variance means few edges. Progress is reported
 * for each image file against a count from a native pass. Results, including a partial list on
 * cancel, go to the activity held in a soft reference that setActivity can replace.
 */
package com.rennovan.phonecleaner.blurimagescleaner;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.util.Pair;

import com.rennovan.phonecleaner.nativefileutil.NativeFileUtil;
import com.rennovan.phonecleaner.CleanerPrefs;
import com.rennovan.phonecleaner.DebugLog;
import com.rennovan.phonecleaner.utils.FileSizeUtils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class BlurImagesScanTask extends AsyncTask<Void, BlurImagesScanTask.ProgressUpdate, List<BlurImagesScanTask.BlurFileInfo>> {
    /**
     * The root is depth 0. Files are scanned in directories down to depth 2, such as
     * root/DCIM/Camera, but that directory's subfolders are not entered.
     */
    static final int MAX_DEPTH = 2;
    /**
     * The pipe-separated suffixes are passed whole to the native count, and the constructor splits
     * them into extensions for isImageFile.
     */
    private static final String IMAGE_EXTENSIONS = ".jpg|.jpeg|.heic";

    /**
     * Every callback reads this again and skips its work if the activity is gone.
     */
    SoftReference<BlurImagesCleanActivity> activityRef;
    String rootPath;
    /**
     * The screen size in pixels bounds downscaleToFit.
     */
    int screenWidth;
    int screenHeight;
    /**
     * This is the denominator for percent progress.
     */
    int fileCount;
    private String[] extensions;

    /**
     * Groups an image's path, its pixel data, its detected key points and a timestamp.
     */
    static class ImageFeatures {
        String path;
        Mat image;
        MatOfKeyPoint keyPoints;
        long timestamp;

        ImageFeatures(String path, Mat image, MatOfKeyPoint keyPoints, long timestamp) {
            this.path = path;
            this.image = image;
            this.keyPoints = keyPoints;
            this.timestamp = timestamp;
        }
    }

    public BlurImagesScanTask(BlurImagesCleanActivity activity) {
        activityRef = new SoftReference<>(activity);
        fileCount = 0;
        screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        extensions = IMAGE_EXTENSIONS.split("\\|");
    }

    /**
     * Returns the variance of the Laplacian, or 0.0 for an empty Mat. Input must be colour because
     * of the BGR-to-grey conversion. The depth argument is CV_16S, so negative responses are
     * kept.
     */
    double laplacianVariance(Mat src) {
        if (src.empty()) return 0.0;

        Mat lap = new Mat();
        Mat lapGrey = new Mat();
        Imgproc.cvtColor(src, lapGrey, Imgproc.COLOR_BGR2GRAY);
        Imgproc.Laplacian(lapGrey, lap, CvType.CV_16S);
        MatOfDouble mu = new MatOfDouble();
        MatOfDouble sigma = new MatOfDouble();
        Core.meanStdDev(lap, mu, sigma);
        return Math.pow(sigma.get(0, 0)[0], 2);
    }

    /**
     * Gives the same kind of score as laplacianVariance, using an explicit 4-neighbour kernel with
     * centre 4 and sides -1. Depth -1 keeps grey's depth, so for the 8-bit images read here
     * negative responses saturate to 0. The temporary Mats are released here, and src is left for
     * the caller to release. An empty Mat scores 0.
     */
    double filteredVariance(Mat src) {
        if (src.empty()) return 0.0;

        Mat filtered = new Mat();
        Mat grey = new Mat();
        Mat kernel = new Mat(3,3, CvType.CV_32F);
        kernel.put(0,0,0.0);       kernel.put(0,1,-1.0);      kernel.put(0,2,0.0);
        kernel.put(1,0,-1.0);       kernel.put(1,1,4.0);     kernel.put(1,2,-1.0);
        kernel.put(2,0,0.0);       kernel.put(2,1,-1.0);      kernel.put(2,2,0.0);
        Imgproc.cvtColor(src, grey, Imgproc.COLOR_BGR2GRAY);
        Imgproc.filter2D(grey, filtered, -1, kernel);
        MatOfDouble mu = new MatOfDouble();
        MatOfDouble sigma = new MatOfDouble();
        Core.meanStdDev(filtered, mu, sigma);
        filtered.release();
        grey.release();
        kernel.release();
        return Math.pow(sigma.get(0, 0)[0], 2);
    }

    /**
     * Converts src to grey in place, so the caller's Mat changes. Returns the square of the mean
     * grey level, so a mean of 128 gives 16384.
     */
    double grayVariance(Mat src) {
        Imgproc.cvtColor(src, src, Imgproc.COLOR_BGR2GRAY);
        MatOfDouble mu = new MatOfDouble();
        Core.meanStdDev(src, mu, new MatOfDouble());
        return Math.pow(mu.get(0, 0)[0], 2);
    }

    @Override
    protected List<BlurFileInfo> doInBackground(Void... voids) {
        BlurImagesCleanActivity activity = activityRef.get();
        if (activity == null) {
            return null;
        }
        // The stored preference is scaled by 10, so a setting of 5 gives a threshold of 50.
        float blurImagesThreshold = CleanerPrefs.getBlurImagesThreshold(activity) * 10;
        fileCount = NativeFileUtil.countFilesExtLimit(rootPath, IMAGE_EXTENSIONS, MAX_DEPTH);
        NativeFileUtil.stopRunning();
        DebugLog.logDebug("native count:" + fileCount);
        // Keeps the progress division from dividing by zero. With 1000 counted files, the 250th
        // image reports 25.
        if (fileCount <= 0) { //protection code
            fileCount = 10000;
        }

        List<BlurFileInfo> fileInfos = new ArrayList<>();
        int progress = 0;

        // A stack of (path, depth) pairs. Taking and pushing at index 0 makes the walk
        // depth-first.
        List<Pair<String, Integer>> dirs = new ArrayList<>();
        dirs.add(new Pair<>(rootPath, 0));

        while (dirs.size() > 0) {
            DebugLog.logDebug("test1");
            // Cancel is checked for each directory and each entry. The inner break falls back to
            // this outer check.
            if (isCancelled()) {
                break;
            }
            String dir = dirs.get(0).first;
            int depth = dirs.get(0).second;
            dirs.remove(0);

            File dirFile = new File(dir);
            // Directories that vanished or cannot be listed are skipped.
            if (!dirFile.exists() || !dirFile.isDirectory()) {
                continue;
            }
            File[] subFiles = dirFile.listFiles();
            if (subFiles == null) {
                continue;
            }
            for (File subFile : subFiles) {
                if (isCancelled()) {
                    break;
                }
                if (subFile.isDirectory()) {
                    // A subdirectory is pushed only while depth < MAX_DEPTH.
                    if (depth < MAX_DEPTH) {
                        dirs.add(0, new Pair<>(subFile.getAbsolutePath(), depth + 1));
                    }
                }
                else if (subFile.length() > 0) {
                    // Empty files are skipped before the name check. Progress counts every image,
                    // including the thumbnails skipped just below.
                    if (isImageFile(subFile)) {
                        progress++;
                        publishProgress(new ProgressUpdate(subFile.getAbsolutePath(), progress * 100 / fileCount));
                        // Any path with "thumb" after its first character, such as one inside a
                        // .thumbnails folder, is skipped.
                        if (subFile.getAbsolutePath().toLowerCase().lastIndexOf("thumb") > 0) { // skip thumbnails
                            continue;
                        }
                        DebugLog.logDebug("test2");
                        Mat mat = null;
                        try {
                            // HEIC goes through an Android Bitmap requested at 1024x1024, which is
                            // copied into a Mat and then recycled. Other files are read by OpenCV
                            // as colour. Any exception while decoding skips the file.
                            if (subFile.getName().toLowerCase().endsWith(".heic")) {
                                Bitmap bitmap = FileSizeUtils.decodeSampledBitmap(subFile.getAbsolutePath(), 1024, 1024);
                                mat = new Mat();
                                Utils.bitmapToMat(bitmap, mat);
                                bitmap.recycle();
                            }
                            else {
                                mat = Imgcodecs.imread(subFile.getAbsolutePath(), Imgcodecs.IMREAD_COLOR);
                            }
                            if (mat == null) {
                                continue;
                            }
                        } catch (Exception e) {
                            continue;
                        }
                        DebugLog.logDebug("test3");
                        // downscaleToFit releases the old Mat when it makes a new one, so only the
                        // returned Mat needs releasing here.
                        mat = downscaleToFit(mat);
                        double variance = filteredVariance(mat);
                        mat.release();
                        // An image is kept when 0 < variance < threshold, unchecked. With a
                        // threshold of 50, a score of 30 is kept but 80 is not. A score of 0, from
                        // an empty Mat or a uniform image, is left out.
                        if (variance < blurImagesThreshold && variance > 0) {
                            fileInfos.add(new BlurFileInfo(subFile.getAbsolutePath(), subFile.length(), subFile.lastModified(),false));
                        }
                    }
                }
            }
        }
        DebugLog.logDebug("java count:" + progress);
        return fileInfos;
    }

    /**
     * Matches lowercased name suffixes, so "photo.JPG" counts as an image.
     */
    boolean isImageFile(File f) {
        String name = f.getName().toLowerCase();
        for (String ext : extensions) {
            if (name.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCancelled(List<BlurFileInfo> fileInfos) {
        super.onCancelled(fileInfos);
        NativeFileUtil.stopRunning();

        if (fileInfos != null && fileInfos.size() > 0) {
            onPostExecute(fileInfos);
        }
        else {
            BlurImagesCleanActivity activity = activityRef.get();
            if (activity != null) {
                activity.onScanFinished(null);
            }
        }
    }

    @Override
    protected void onPostExecute(List<BlurFileInfo> fileInfos) {
        super.onPostExecute(fileInfos);
        BlurImagesCleanActivity activity = activityRef.get();
        if (activity != null && fileInfos != null) {
            activity.onScanFinished(fileInfos);
        }
    }

    @Override
    protected void onProgressUpdate(ProgressUpdate... values) {
        super.onProgressUpdate(values);
        BlurImagesCleanActivity activity = activityRef.get();
        ProgressUpdate update = values[0];
        if (update != null && activity != null) {
            activity.showScanProgress(update.path, update.progress);
        }
    }

    /**
     * Halves both sides until both fit the screen; ratio tracks the factor (1, 2, 4...). A
     * 4000x3000 image on a 1080x2340 screen becomes 1000x750 with factor 4. Shifts drop odd
     * pixels, and src is returned unchanged if it already fits; otherwise src is released.
     */
    Mat downscaleToFit(Mat src) {
        int ratio = 1;
        int width = src.width();
        int height = src.height();

        // halve the size until it fits the screen
        while (width > screenWidth || height > screenHeight) {
            ratio <<= 1;
            width >>= 1;
            height >>= 1;
        }

        if (ratio > 1) {
            Mat dst = new Mat();
            Imgproc.resize(src, dst, new Size(width, height));
            src.release();
            src = dst;
        }
        return src;
    }

    /**
     * Hands later callbacks to a new activity. With null, callbacks find no activity and are
     * dropped.
     */
    public void setActivity(BlurImagesCleanActivity activity) {
        if (activity == null) {
            activityRef.clear();
        }
        activityRef = new SoftReference<>(activity);
    }

    /**
     * The progress value is a percentage of fileCount.
     */
    public static class ProgressUpdate {
        public String path;
        public int progress;

        public ProgressUpdate(String path, int progress) {
            this.path = path;
            this.progress = progress;
        }
    }

    /**
     * Its natural order is by path, which is separate from the adapter's newest-first order.
     */
    public static class BlurFileInfo implements Parcelable, Comparable<BlurFileInfo> {
        public String path;
        public long size;
        public boolean checked;
        public long createdTime;

        BlurFileInfo(String path, long size, long createdTime, boolean checked) {
            this.path = path;
            this.size = new File(path).length();
            this.checked = checked;
            this.createdTime = createdTime;
        }

        /**
         * Reads fields in the order writeToParcel writes them: path, size, checked as 1 or 0, then
         * createdTime.
         */
        private BlurFileInfo(Parcel in) {
            path = in.readString();
            size = in.readLong();
            int checkedInt = in.readInt();
            if (checkedInt == 1) {
                checked = true;
            }
            else {
                checked = false;
            }
            createdTime = in.readLong();
        }

        public static final Creator<BlurFileInfo> CREATOR = new Creator<BlurFileInfo>() {
            @Override
            public BlurFileInfo createFromParcel(Parcel in) {
                return new BlurFileInfo(in);
            }

            @Override
            public BlurFileInfo[] newArray(int size) {
                return new BlurFileInfo[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The field order must match the Parcel constructor.
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(path);
            out.writeLong(size);
            if (checked) {
                out.writeInt(1);
            }
            else {
                out.writeInt(0);
            }
            out.writeLong(createdTime);
        }

        @Override
        public int compareTo(BlurFileInfo fileInfo) {
            return path.compareTo(fileInfo.path);
        }
    }
}
