/*
 * Scans external storage for JPEG and HEIC photos on a background thread and groups photos that
 * look alike for SimilarImagesCleanActivity. doInBackground walks the directories and reads each
 * photo's EXIF capture time. It shrinks the photo to screen size, extracts ORB keypoints and
 * descriptors, and places the photo into a group using isSameDay and isSimilar. Progress and the
 * final groups reach the activity through the soft activityRef, which setActivity can replace. The
 * grouped ImageEntry records become Parcelable SimilarFileInfo lists before they are delivered.
 */
package com.rennovan.phonecleaner.similarimagescleaner;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.util.Pair;
import androidx.exifinterface.media.ExifInterface;

import com.rennovan.phonecleaner.nativefileutil.NativeFileUtil;
import com.rennovan.phonecleaner.CleanerPrefs;
import com.rennovan.phonecleaner.DebugLog;
import com.rennovan.phonecleaner.utils.FileSizeUtils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.DMatch;
import org.opencv.core.KeyPoint;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.features2d.BFMatcher;
import org.opencv.features2d.Feature2D;
import org.opencv.features2d.ORB;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class SimilarImagesScanTask extends AsyncTask<Void, SimilarImagesScanTask.ScanProgress, List<List<SimilarImagesScanTask.SimilarFileInfo>>> {
    /**
     * Pipe-separated so the same string can go to the native counter and also be split into the
     * extensions list that isImageFile uses.
     */
    private static  final String IMAGE_EXTENSIONS = ".jpg|.jpeg|.heic";
    /**
     * A soft reference, so the task does not keep the activity alive; every callback reads it and
     * skips the activity when it is null.
     */
    SoftReference<SimilarImagesCleanActivity> activityRef;
    /**
     * Denominator for progress percentages: the native count, or 10000 when that count is zero or
     * negative, which also keeps the division from being by zero.
     */
    int totalCount;
    /**
     * Screen size in pixels is the bound an image is shrunk to before features are extracted.
     */
    int screenWidth;
    int screenHeight;
    /**
     * Percentage of good matches that a pair must exceed; the stored preference is multiplied by
     * 10, so a preference of 3 means more than 30 percent.
     */
    float similarityThreshold;
    String rootPath;
    private String[] extensions;


    public SimilarImagesScanTask(SimilarImagesCleanActivity activity){
        activityRef = new SoftReference<>(activity);
        totalCount = 0;
        screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        similarityThreshold = CleanerPrefs.getSimilarImagesThreshold(activity) * 10;
        // The bar is escaped because split takes a regular expression, where a bare | would split
        // between every character.
        extensions = IMAGE_EXTENSIONS.split("\\|");
    }


    /**
     * Matches descriptors d1 (query) against d2 (train) and keeps matches whose distance is at
     * most half the mean distance. It reports similarity when those good matches make up more than
     * similarityThreshold percent of all matches. It returns false when matching throws or finds
     * no matches.
     */
    private boolean isSimilar(BFMatcher matcher, Mat d1, Mat d2, MatOfKeyPoint kp1, MatOfKeyPoint kp2) {
        MatOfDMatch matches = new MatOfDMatch();
        try {
            matcher.match(d1, d2, matches);
        } catch (Exception e) {
            return false;
        }
        List<DMatch> matchesList = matches.toList();

        double maxDistance = 0;
        double minDistance = 100;
        double average = 0;
        int counter = 0;
        for (int i = 0; i < d2.rows() && i < matchesList.size(); i++) {
            Double distance = (double) matchesList.get(i).distance;
            counter++;
            average += distance;
            if (distance < minDistance) {
                minDistance = distance;
            }
            if (distance > maxDistance) {
                maxDistance = distance;
            }
        }
        average /= counter;
        // Example: distances averaging 40 give a cutoff of 20, so only matches at distance 20 or
        // less count as good.
        double threshold = average * 0.5;
        MatOfDMatch good_matches = new MatOfDMatch();
        LinkedList<DMatch> good_matches_List = new LinkedList<>();
        for (int i = 0; i < d2.rows() && i < matchesList.size(); i++) {
            if (matchesList.get(i).distance <= threshold) {

                good_matches_List.add(matchesList.get(i));
            }
        }

        good_matches.fromList(good_matches_List);

        LinkedList<Point> objList = new LinkedList<>();
        LinkedList<Point> sceneList = new LinkedList<>();

        MatOfPoint2f obj = new MatOfPoint2f();
        MatOfPoint2f scene = new MatOfPoint2f();

        // Matched point coordinates are gathered from kp2 by trainIdx and from kp1 by queryIdx;
        // the decision below uses only the match counts.
        List<KeyPoint> keypoints_objectList = kp2.toList();
        List<KeyPoint> keypoints_sceneList = kp1.toList();

        for (int i = 0; i < good_matches_List.size(); i++) {
            objList.addLast(keypoints_objectList.get(good_matches_List.get(i).trainIdx).pt);
            sceneList.addLast(keypoints_sceneList.get(good_matches_List.get(i).queryIdx).pt);
        }

        obj.fromList(objList);
        scene.fromList(sceneList);

        int similarKPCount = good_matches_List.size();
        int coutOfKP = matchesList.size();
        if (coutOfKP > 0) {
            // Example: 60 good out of 200 matches gives 30.0, which is not above a threshold of
            // 30, so the pair is not similar; 61 good matches would be.
            float rate = similarKPCount * 100.0f / coutOfKP;
            if (rate>similarityThreshold)
                return true;
            return false;
        }
        return false;
    }

    /**
     * A timestamp of 0 counts as unknown. The test is whether the two times are less than 24 hours
     * apart, not whether they share a calendar date. So 23:00 and 08:00 the next day (9 hours
     * apart) pass, while 10:00 on two consecutive days (exactly 24 hours apart) does not.
     */
    private boolean isSameDay(ImageEntry entry1, ImageEntry entry2) {
        if (entry1.timestamp == 0 || entry2.timestamp == 0) {
            return false;
        }
        long deltaTime = (entry1.timestamp > entry2.timestamp ? (entry1.timestamp - entry2.timestamp) : (entry2.timestamp - entry1.timestamp));
        if (deltaTime / (1000 * 60 * 60 * 24) == 0) {
            return true;
        }
        return false;
    }

    @Override
    protected List<List<SimilarFileInfo>> doInBackground(Void... params) {
        // The native count only sizes the progress figure; the native scan is stopped right after,
        // and the walk below is done with File.
        totalCount = NativeFileUtil.countFilesExtLimit(rootPath,IMAGE_EXTENSIONS, 2);
        DebugLog.logDebug("native count:" + totalCount);
        NativeFileUtil.stopRunning();
        DebugLog.logDebug("native stop");
        if (totalCount <= 0) {
            totalCount = 10000;
        }

        // similarImageListList holds groups of two or more alike images, and queueList holds
        // images not yet matched to anything. Each queue item pairs a directory path with its
        // depth, with the root at depth 0.
        List<List<ImageEntry>> similarImageListList = new ArrayList<>();
        List<ImageEntry> queueList = new ArrayList<>();
        List<Pair<String, Integer>> queue = new ArrayList<>();
        queue.add(new Pair<>(rootPath, 0));
        int sum = 0;
        DebugLog.logDebug("orb1");
        // Hamming distance suits ORB's binary descriptors. Cross-checking keeps only pairs that
        // are each other's best match in both directions, so there can be fewer matches than
        // keypoints.
        BFMatcher bf = BFMatcher.create(Core.NORM_HAMMING, true);
        DebugLog.logDebug("orb2");
        // Up to 500 features per image, 8 pyramid levels at scale 1.2, with Harris scoring. The
        // same detector and matcher are reused for every image.
        Feature2D feature2D = ORB.create(500, 1.2f, 8, 31, 0, 2, ORB.HARRIS_SCORE, 31, 20);
        DebugLog.logDebug("orb3");
        Mat descriptor;
        MatOfKeyPoint keypoints;
        Mat img;
        int width;
        int height;
        int ratio;
        while (queue.size() > 0) {
            if (isCancelled()) {
                DebugLog.logDebug("canceled");
                break;
            }

            // Items are taken from the front, and subdirectories are also inserted at the front.
            // The walk therefore goes depth-first and visits the last-listed subdirectory first.
            String entry = queue.get(0).first;
            int level = queue.get(0).second;
            queue.remove(0);
            File directory = new File(entry);
            if (!directory.exists() || !directory.isDirectory()) {
                continue;
            }
            File[] files = directory.listFiles();
            // listFiles returns null when a directory cannot be read, so unreadable directories
            // are skipped.
            if (files == null) {
                continue;
            }
            for (File file : files) {
                if (isCancelled()) {
                    break;
                }
                // Subdirectories are queued only from levels 0 to 2, so files are read from the
                // root and at most three nested levels below it. Deeper directories fall through
                // to the next check and are ignored.
                if (file.isDirectory() && level <= 2) {
                    queue.add(0, new Pair<>(file.getAbsolutePath(), level + 1));
                    continue;
                }
                if (file.isDirectory() || file.length() <= 0) {
                    continue;
                }
                if (!isImageFile(file)) {
                    continue;
                }
                sum++;
                // Example: the 25th image with totalCount 200 reports 12 percent (integer
                // division). The value is not capped at 100 when the real count exceeds
                // totalCount.
                ScanProgress progress = new ScanProgress(file.getAbsolutePath(), sum*100/totalCount);
                publishProgress(progress);
                // Paths containing "thumb" after the first character are counted for progress but
                // are never compared.
                if (file.getAbsolutePath().toLowerCase().lastIndexOf("thumb") > 0) {
                    continue;
                }
                ratio = 1;
                long fileCreatedTime;
                DebugLog.logDebug("test1");
                try {
                    ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());
                    // A missing or unparsable DateTimeOriginal throws here and is handled below.
                    String dateString = exifInterface.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                    Date date = sdf.parse(dateString);
                    fileCreatedTime = date.getTime();
                } catch (Exception e) {
                    // Only HEIC files fall back to the file's modification time. Other images
                    // without a readable capture time are skipped entirely.
                    if (file.getName().toLowerCase().endsWith(".heic")) {
                        fileCreatedTime = file.lastModified();
                    } else {
                        continue;
                    }
                }
                DebugLog.logDebug("test2");
                try {
                    if (file.getName().toLowerCase().endsWith(".heic")) {
                        // HEIC goes through an Android Bitmap sampled with a 1024x1024 target and
                        // is converted to a four-channel Mat, while JPEG is read directly as
                        // grayscale. The bitmap is recycled once it has been copied.
                        Bitmap bitmap = FileSizeUtils.decodeSampledBitmap(file.getAbsolutePath(), 1024, 1024);
                        img = new Mat();
                        Utils.bitmapToMat(bitmap, img);
                        bitmap.recycle();
                    } else {
                        img = Imgcodecs.imread(file.getAbsolutePath(), Imgcodecs.IMREAD_GRAYSCALE);
                    }
                } catch (Exception e) {
                    continue;
                }

                width = img.width();
                height = img.height();

                // Halves both sides until the image fits the screen. Example: 4000x3000 on a
                // 1080x2340 screen becomes 2000x1500, then 1000x750, with ratio 4.
                while ((width > screenWidth) || (height > screenHeight)) {
                    width /= 2;
                    height /= 2;
                    ratio *= 2;
                }
                DebugLog.logDebug("test3");

                // Resizes only when at least one halving happened, and releases the full-size Mat
                // once it has been replaced.
                if (ratio > 1) {
                    Mat resized = new Mat();
                    Imgproc.resize(img, resized, new Size(width, height));
                    img.release();
                    img = resized;
                }

                // New Mats are made for each image because ImageEntry keeps references to them for
                // later comparisons.
                descriptor = new Mat();
                keypoints = new MatOfKeyPoint();
                try {
                    feature2D.detect(img, keypoints);
                    feature2D.compute(img, keypoints, descriptor);
                } catch (Exception e) {
                    continue;
                } finally {
                    // Only the keypoints and descriptors are kept.
                    img.release();
                }
                DebugLog.logDebug("test4");

                // An image joins the first existing group whose newest member is within a day of
                // it and similar to it. Only that last member is compared, so a group can drift as
                // members are added.
                ImageEntry imageEntry = new ImageEntry(file.getAbsolutePath(), descriptor, keypoints, fileCreatedTime);
                //find in existed similar group
                boolean foundInSimilarList = false;
                for (List<ImageEntry> list : similarImageListList) {
                    if (list.size() > 0) {
                        int size = list.size();
                        ImageEntry last = list.get(size - 1);
                        if (isSameDay(last, imageEntry) && isSimilar(bf, last.descriptors, descriptor, last.keyPoints, keypoints)) {
                            list.add(imageEntry);
                            foundInSimilarList = true;
                            break;
                        }
                    }
                }
                DebugLog.logDebug("test5");
                if (foundInSimilarList) {
                    continue;
                }
                //find among the images not yet matched to any group
                boolean foundInQueueList = false;
                // Ungrouped images are checked newest first. A match removes that image from
                // queueList and starts a new two-member group.
                for (int i = queueList.size() - 1; i >= 0; i--) {
                    if (isCancelled()) {
                        break;
                    }
                    ImageEntry queueEntry = queueList.get(i);
                    if (isSameDay(queueEntry, imageEntry) && isSimilar(bf, queueEntry.descriptors, descriptor, queueEntry.keyPoints, keypoints)) {
                        List<ImageEntry> findItem = new ArrayList<>();
                        findItem.add(queueEntry);
                        findItem.add(imageEntry);
                        queueList.remove(i);
                        similarImageListList.add(findItem);
                        foundInQueueList = true;
                        break;
                    }
                }
                DebugLog.logDebug("test6");

                if (foundInQueueList) {
                    continue;
                }

                // With no match anywhere, the image waits in queueList as a candidate for later
                // images.
                queueList.add(imageEntry);
            }
        }

        DebugLog.logDebug("java count:" + sum);

        // Every file starts unchecked. Size is read from disk at this point, so a file removed
        // since it was scanned reports 0.
        List<List<SimilarFileInfo>> result = new ArrayList<>();
        for (List<ImageEntry> list : similarImageListList) {
            List<SimilarFileInfo> resultList = new ArrayList<>();
            boolean first = true;
            for (ImageEntry entry : list) {
                if(first){
                    resultList.add(new SimilarFileInfo(entry, false));
                    first = false;
                }
                else {
                    resultList.add(new SimilarFileInfo(entry, false));
                }
            }
            result.add(resultList);
        }
        return result;
    }

    /**
     * Case-insensitive suffix match against the extensions parsed from IMAGE_EXTENSIONS.
     */
    boolean isImageFile(File f){
        String filename = f.getName().toLowerCase();
        for (String extension : extensions) {
            if (filename.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCancelled(List<List<SimilarFileInfo>> result) {
        super.onCancelled(result);
        NativeFileUtil.stopRunning();
        if (result != null && result.size() > 0) {
            onPostExecute(result);
        } else {
            SimilarImagesCleanActivity activity = activityRef.get();
            if (activity != null) {
                activity.onScanFinished(null);
            }
        }
    }

    @Override
    protected void onPostExecute(List<List<SimilarFileInfo>> result) {
        super.onPostExecute(result);
        SimilarImagesCleanActivity activity = activityRef.get();
        if (activity != null) {
            activity.onScanFinished(result);
        }
    }

    @Override
    protected void onProgressUpdate(ScanProgress... progresses) {
        super.onProgressUpdate(progresses);
        SimilarImagesCleanActivity activity = activityRef.get();
        if (progresses[0] != null && activity != null) {
            activity.onScanProgress(progresses[0].path, progresses[0].progress);
        } else {
            DebugLog.logDebug("??");
        }
    }

    /**
     * Points callbacks at a new activity. With null, the old reference is cleared, and callbacks
     * then find no activity and skip it.
     */
    public void setActivity(SimilarImagesCleanActivity activity) {
        if (activity == null) {
            activityRef.clear();
        }
        activityRef = new SoftReference<>(activity);
    }

    /**
     * Per-image scan record. The descriptors and keyPoints are reused for each later comparison,
     * and a timestamp of 0 means unknown to isSameDay.
     */
    static class ImageEntry {
        Mat descriptors;
        MatOfKeyPoint keyPoints;
        String path;
        long timestamp;

        ImageEntry(String path, Mat descriptors, MatOfKeyPoint keyPoints, long timestamp) {
            this.path = path;
            this.descriptors = descriptors;
            this.keyPoints = keyPoints;
            this.timestamp = timestamp;
        }
    }

    /**
     * One progress report: the file being processed and the integer percentage computed against
     * totalCount.
     */
    public static class ScanProgress {
        public String path;
        public int progress;

        public ScanProgress(String path, int progress) {
            this.path = path;
            this.progress = progress;
        }
    }

    /**
     * Result entry passed to the activity. It is written to a Parcel as path, size, checked,
     * createdTime, and the Parcel constructor must read the fields in that same order.
     */
    public static class SimilarFileInfo implements Parcelable, Comparable<SimilarFileInfo> {
        public String path;
        public long size;
        public boolean checked;
        public long createdTime;

        SimilarFileInfo(ImageEntry imageEntry, boolean check) {
            path = imageEntry.path;
            size = new File(path).length();
            checked = check;
            createdTime = imageEntry.timestamp;
        }

        private SimilarFileInfo(Parcel in) {
            path = in.readString();
            size = in.readLong();
            // checked is stored as an int: 1 reads back as true, and any other value reads back as
            // false.
            if (in.readInt() == 1) {
                checked = true;
            } else {
                checked = false;
            }
            createdTime = in.readLong();
        }

        public static final Creator<SimilarFileInfo> CREATOR = new Creator<SimilarFileInfo>() {
            @Override
            public SimilarFileInfo createFromParcel(Parcel in) {
                return new SimilarFileInfo(in);
            }

            @Override
            public SimilarFileInfo[] newArray(int size) {
                return new SimilarFileInfo[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(path);
            dest.writeLong(size);
            if (checked) {
                dest.writeInt(1);
            } else {
                dest.writeInt(0);
            }
            dest.writeLong(createdTime);
        }

        /**
         * Orders entries by path string, which is lexicographic and case-sensitive.
         */
        @Override
        public int compareTo(SimilarFileInfo o) {
            return this.path.compareTo(o.path);
        }
    }
}
