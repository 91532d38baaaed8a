/*
 * Walks external storage on a background thread to find files above a user-set size threshold,
 * reporting each scanned file to the owning screen as it goes. The constructor reads the threshold
 * and the storage root from the activity. doInBackground first counts the files through
 * NativeFileUtil to scale the progress percentage, then walks the folders depth first, collecting
 * BigFileInfo entries. Results, including partial results after cancellation, reach the activity
 * through showScanResult, and progress reaches it through updateScanProgress; every callback
 * re-reads the soft reference and skips a vanished activity.
 */
package com.rennovan.phonecleaner.bigfilescleaner;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.util.Pair;

import com.rennovan.phonecleaner.CleanerPrefs;
import com.rennovan.phonecleaner.nativefileutil.NativeFileUtil;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

// This is where the real scanning of big files happens
public class BigFilesScanTask extends AsyncTask<Void, BigFilesScanTask.ScanProgress, List<BigFilesScanTask.BigFileInfo>> {
    /**
     * A soft reference, so the task alone does not keep the screen alive; setActivity can swap in
     * a new screen.
     */
    SoftReference<BigFilesCleanActivity> activityRef;
    /**
     * Threshold in whole mebibytes, read from CleanerPrefs.
     */
    int minSizeMb;

    int screenHeight;
    int screenWidth;
    String rootPath;
    int totalFiles;

    /**
     * Entry for one found file: its path, its size in bytes and whether the user has checked it
     * for deletion. It is Parcelable so it can be passed between components.
     */
    public static class BigFileInfo implements Parcelable, Comparable<BigFileInfo> {
        // Class for holding identification and informational
        // details for big files
        public long size;
        public String path;
        public boolean checked;

        @Override
        public int compareTo(BigFileInfo o) {
            // The natural order is by path string, whereas the adapter orders entries by size.
            return this.path.compareTo(o.path);
        }

        BigFileInfo(String path, long size, boolean checked) {
            this.path = path;
            // The size is taken from the file's length on disk at the moment the entry is built.
            this.size = (new File(path)).length();
            this.checked = checked;
        }

        /**
         * Reads the fields in the same order writeToParcel writes them: path, size, then the
         * checked flag stored as 1 or 0.
         */
        private BigFileInfo(Parcel in) {
            this.path = in.readString();
            this.size = in.readLong();
            if(in.readInt() == 1) {
                this.checked = true;
            }else{
                this.checked = false;
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.path);
            dest.writeLong(this.size);
            if(this.checked)
                dest.writeInt(1);
            else
                dest.writeInt(0);
        }

        public static final Parcelable.Creator<BigFileInfo> CREATOR = new Parcelable.Creator<BigFileInfo>() {
            @Override
            public BigFileInfo createFromParcel(Parcel in) {
                return new BigFileInfo(in);
            }

            @Override
            public BigFileInfo[] newArray(int size) {
                return new BigFileInfo[size];
            }
        };
    };


    public static class ScanProgress {
        public String path;
        public int percent;

        public ScanProgress(String path, int percent){
            this.path = path;
            this.percent = percent;
        }
    };

    public BigFilesScanTask(BigFilesCleanActivity activity) {
        super();
        this.activityRef = new SoftReference<>(activity);
        this.totalFiles = 0;
        this.minSizeMb = CleanerPrefs.getBigFilesThreshold(activity);
        this.screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        this.screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        this.rootPath =  Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    @Override
    protected List<BigFilesScanTask.BigFileInfo> doInBackground(Void... voids) {
        // If the activity is already gone nothing is scanned, and the null result makes
        // onPostExecute show nothing.
        BigFilesCleanActivity activity = this.activityRef.get();
        if(activity == null) {
            return null;
        }
        // The total serves only as the divisor for progress percentages.
        this.totalFiles = NativeFileUtil.countFiles(this.rootPath);
        NativeFileUtil.stopRunning();
        if(this.totalFiles <= 0) {
            // Fall back to a fixed estimate when the files could not be counted
            this.totalFiles = 10000;
        }
        List<BigFilesScanTask.BigFileInfo> results = new ArrayList<>();
        // Walk the tree of folders searching for big files
        List<Pair<String, Integer>> dirsToScan = new ArrayList<>();
        int scannedFiles = 0;
        // Each queued entry pairs a folder path with its depth below the root, which starts at 0.
        dirsToScan.add(new Pair<>(this.rootPath, 0));
        while(dirsToScan.size() > 0 && !isCancelled()) {
            String dir = dirsToScan.get(0).first;
            int dirLevel = dirsToScan.get(0).second;
            // Taking from the front while subfolders are inserted at the front makes this a stack,
            // so the walk goes depth first and sibling folders are visited in the reverse of their
            // listing order.
            dirsToScan.remove(0);
            if(dir == null) continue;
            File file = new File(dir);
            if(!file.exists() || !file.isDirectory()) continue;
            File[] files = file.listFiles();
            // listFiles gives null for an unreadable folder, which is then skipped.
            if(files == null) continue;
            for(File f: files) {
                if(isCancelled()) break;
                if(f.isDirectory()) {
                    dirsToScan.add(0, new Pair<>(f.getAbsolutePath(), dirLevel+1));
                } else {
                    if(!f.isDirectory()) {
                        long length = f.length();
                        if(length <= 0) {
                            // Ignore empty files and update progress
                            scannedFiles++;
                            // Percent of the counted total, so 50 files scanned out of 200 gives
                            // 25; integer division rounds down.
                            publishProgress(new BigFilesScanTask.ScanProgress(f.getAbsolutePath(), scannedFiles*100/this.totalFiles));
                            continue;
                        }else{
                            scannedFiles++;
                            publishProgress(new BigFilesScanTask.ScanProgress(f.getAbsolutePath(), scannedFiles*100/this.totalFiles));
                        }
                        // Length is truncated to whole mebibytes before the comparison, so with a
                        // threshold of 10 a 10.9 MiB file counts as 10 and is left out, while an
                        // 11 MiB file is added.
                        if(length/(1024L*1024L) > this.minSizeMb) {
                            // Only add files that are bigger than the given threshold
                            results.add(new BigFilesScanTask.BigFileInfo(f.getAbsolutePath(), length, false));
                        }
                    }
                }
            }
        }
        return results;
    }

    @Override
    protected void onCancelled(List<BigFilesScanTask.BigFileInfo> paths) {
        super.onCancelled(paths);
        NativeFileUtil.stopRunning();
        // An empty or missing result shows the no-result state by passing null; otherwise the
        // partial results go through onPostExecute exactly like a finished scan.
        if(paths == null || paths.size() <= 0) {
            // Nothing found or canceled
            BigFilesCleanActivity activity = this.activityRef.get();
            if(activity != null) {
                activity.showScanResult(null);
            }
        }else{
            // Scan canceled, but we have results
            onPostExecute(paths);
        }
    }

    @Override
    protected void onPostExecute(List<BigFilesScanTask.BigFileInfo> paths) {
        super.onPostExecute(paths);
        BigFilesCleanActivity activity = this.activityRef.get();
        // A null list, from a scan that never started, is not shown.
        if(activity != null && paths != null) {
            activity.showScanResult(paths);
        }
    }

    @Override
    protected void onProgressUpdate(BigFilesScanTask.ScanProgress... values) {
        super.onProgressUpdate(values);
        BigFilesCleanActivity activity = this.activityRef.get();
        // Only the first progress item of each batch is shown.
        BigFilesScanTask.ScanProgress progress = values[0];
        if(progress != null && activity != null) {
            activity.updateScanProgress(progress.path, progress.percent);
        }
    }


    /**
     * Lets a recreated screen take over the callbacks of a task that is still running.
     */
    public void setActivity(BigFilesCleanActivity activity) {
        if(activity == null)
            this.activityRef.clear();
        this.activityRef = new SoftReference<>(activity);
    }
}
