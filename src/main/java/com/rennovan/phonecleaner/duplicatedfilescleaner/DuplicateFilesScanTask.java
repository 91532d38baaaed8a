/*
 * Finds media files on external storage that share a CRC32 checksum and byte size, and groups them
 * as duplicates on a background thread. doInBackground first asks NativeFileUtil for a file count
 * to scale progress, then walks the directory tree depth-first and checksums each non-empty file
 * with a listed extension. A map from checksum to the first file seen pairs later matches, and
 * matches are gathered into a list of groups. Progress, the final groups and cancellation are
 * passed to the activity held in a soft reference, which setActivity can replace.
 */
package com.rennovan.phonecleaner.duplicatedfilescleaner;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.rennovan.phonecleaner.nativefileutil.NativeFileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public class DuplicateFilesScanTask extends
        AsyncTask<Void, DuplicateFilesScanTask.ProgressUpdate, List<List<DuplicateFilesScanTask.DuplicatedFileInfo>>> {

    /**
     * External storage root, where both the native count and the directory walk start.
     */
    String rootPath;
    /**
     * Soft so the task does not keep the activity alive; every callback does nothing once it has
     * been cleared.
     */
    SoftReference<DuplicatedFilesCleanActivity> activityRef;
    /**
     * Denominator for progress percentages, set at the start of doInBackground.
     */
    int totalFiles;

    public DuplicateFilesScanTask(DuplicatedFilesCleanActivity activity) {
        activityRef = new SoftReference<DuplicatedFilesCleanActivity>(activity);
        totalFiles = 0;
        rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    @Override
    protected void onPostExecute(List<List<DuplicatedFileInfo>> result) {
        super.onPostExecute(result);
        DuplicatedFilesCleanActivity activity = activityRef.get();
        if (activity != null) {
            activity.onScanFinished(result);
        }
    }

    @Override
    protected void onCancelled(List<List<DuplicatedFileInfo>> result) {
        super.onCancelled(result);
        NativeFileUtil.stopRunning();
        if (result != null && result.size() > 0) {
            onPostExecute(result);
        } else {
            DuplicatedFilesCleanActivity activity = activityRef.get();
            if (activity != null) {
                activity.onScanFinished(null);
            }
        }
    }

    @Override
    protected void onProgressUpdate(ProgressUpdate... values) {
        super.onProgressUpdate(values);
        DuplicatedFilesCleanActivity activity = activityRef.get();
        ProgressUpdate progress = values[0];
        if (progress != null && activity != null) {
            activity.updateScanProgress(progress.text, progress.percent);
        }
    }

    /**
     * Linear search over every file in every group for a matching crc and size; returns the first
     * such group, or null.
     */
    private List<DuplicatedFileInfo> findDuplicateGroup(List<List<DuplicatedFileInfo>> duplicate,
            DuplicatedFileInfo file) {
        for (List<DuplicatedFileInfo> group : duplicate) {
            for (DuplicatedFileInfo fileInGroup : group) {
                if (fileInGroup.crc == file.crc && fileInGroup.size == file.size) {
                    return group;
                }
            }
        }
        return null;
    }

    @Override
    protected List<List<DuplicatedFileInfo>> doInBackground(Void... params) {
        // The count is used only to turn files seen into a percentage.
        totalFiles = NativeFileUtil.countFiles(rootPath);
        NativeFileUtil.stopRunning();
        // A zero or negative count would make the percentage below divide by zero, so 10000 is
        // used instead; 50 files seen then reports 0.
        if (totalFiles <= 0) {
            totalFiles = 10000;
        }
        List<List<DuplicatedFileInfo>> duplicated = new ArrayList<List<DuplicatedFileInfo>>();
        List<String> folders = new ArrayList<String>();
        folders.add(rootPath);
        Map<Long, DuplicatedFileInfo> scanned = new HashMap<Long, DuplicatedFileInfo>();

        int filesSeen = 0;
        // Subdirectories are inserted at index 0 and the next folder is taken from index 0, so the
        // list works as a stack and the walk is depth-first.
        while (folders.size() > 0 && !isCancelled()) {
            String folder = folders.get(0);
            folders.remove(0);
            File dir = new File(folder);
            if (dir.exists() && dir.isDirectory()) {
                File[] files = dir.listFiles();
                // listFiles returns null for a folder that cannot be read; it is skipped.
                if (files == null) {
                    continue;
                }
                for (File f : files) {
                    // Checked per file so a cancel returns promptly with the groups built so far.
                    if (isCancelled()) {
                        return duplicated;
                    } else if (f != null && f.isDirectory()) {
                        folders.add(0, f.getAbsolutePath());
                    } else if (f != null) {
                        long size = f.length();
                        if (size <= 0 || !isMediaFile(f)) {
                            // Skipped files still advance progress, which counts files seen, so
                            // 250 of 1000 reports 25, and it can pass 100 if more files exist than
                            // were counted.
                            filesSeen++;
                            publishProgress(new ProgressUpdate(f.getAbsolutePath(), filesSeen * 100
                                    / totalFiles));
                            continue;
                        }
                        filesSeen++;
                        publishProgress(new ProgressUpdate(f.getAbsolutePath(), filesSeen * 100
                                / totalFiles));
                        Long crc = computeCrc(f);
                        // 0 is what a failed read gives: such a file is never compared.
                        if (crc == 0L) {
                            continue;
                        }
                        DuplicatedFileInfo fileInfo = new DuplicatedFileInfo(f.getAbsolutePath(),
                                crc, size, false);
                        // Only the first file seen for each CRC is stored; a later file with that
                        // CRC but another size is neither grouped nor stored.
                        if (scanned.containsKey(crc)) {
                            DuplicatedFileInfo anotherFile = scanned.get(crc);
                            if (anotherFile != null && anotherFile.size == fileInfo.size) {
                                // Example: A, B and C share crc and size. B finds no group and
                                // creates [A, B]; C finds that group through A and is appended,
                                // giving [A, B, C] with only A unchecked.
                                List<DuplicatedFileInfo> group = findDuplicateGroup(duplicated,
                                        anotherFile);
                                if (group != null) {
                                    fileInfo.checked = true;
                                    group.add(fileInfo);
                                } else {
                                    group = new ArrayList<DuplicatedFileInfo>();
                                    group.add(anotherFile);
                                    group.add(fileInfo);
                                    fileInfo.checked = true;
                                    duplicated.add(group);
                                }
                            }
                        } else {
                            scanned.put(crc, fileInfo);
                        }
                    }
                }
            }
        }
        return duplicated;
    }

    /**
     * Suffix match is case-sensitive, so a name ending in ".JPG" is not treated as media.
     */
    boolean isMediaFile(File f) {
        String fullName = f.getName();
        if (fullName.endsWith(".png") || fullName.endsWith(".jpg") || fullName.endsWith(".jpeg")
                || fullName.endsWith(".mp4") || fullName.endsWith(".wmv")
                || fullName.endsWith(".mkv") || fullName.endsWith(".avi")
                || fullName.endsWith(".mpg") || fullName.endsWith(".mpeg")) {
            return true;
        }
        return false;
    }

    public void setActivity(DuplicatedFilesCleanActivity activity) {
        // With null, the old reference is cleared and a reference to null is stored, so callbacks
        // do nothing until another activity is set.
        if (activity == null) {
            activityRef.clear();
        }
        activityRef = new SoftReference<DuplicatedFilesCleanActivity>(activity);
    }

    /**
     * Reads the whole file through a CheckedInputStream that updates the CRC32 as bytes pass;
     * returns 0 for a missing file or a read error, the same value a file whose checksum is really
     * 0 would give.
     */
    public static long computeCrc(File f) {
        CheckedInputStream cis = null;
        FileInputStream fis = null;
        long checkSum = 0L;
        CRC32 fileCRC32;
        fileCRC32 = new CRC32();
        if (f.exists()) {
            // Files larger than 32 MB are read with a 32 MB buffer, others with 8 MB
            int multiplier = 32;
            if (f.length() > (1024 * 1024 * multiplier)) {

            } else {
                multiplier = 8;
            }
            byte[] buffer = new byte[1024 * 1024 * multiplier];

            try {
                fis = new FileInputStream(f);
                cis = new CheckedInputStream(fis, fileCRC32);
                // The empty body is intended: reading alone feeds the checksum, and read returns
                // -1 at end of file.
                while (cis.read(buffer) > 0) {
                }
            } catch (FileNotFoundException e) {
                return 0L;
            } catch (IOException e) {
                return 0L;
            } finally {
                // Both streams are closed in finally so an early return on error still releases
                // the file.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (cis != null) {
                    try {
                        cis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // CRC32 values are unsigned 32-bit, held in the low bits of the long.
            checkSum = fileCRC32.getValue();
        }
        return checkSum;
    }

    /**
     * Carries the current file path and a percentage that can exceed 100.
     */
    public static class ProgressUpdate {
        public String text;
        public int percent;

        public ProgressUpdate(String text, int percent) {
            this.text = text;
            this.percent = percent;
        }
    }

    /**
     * After a scan, checked is false for the first file of each group and true for every file
     * added after it.
     */
    public static class DuplicatedFileInfo implements Parcelable, Comparable<DuplicatedFileInfo> {
        public String path;
        public long crc;
        public long size;
        public boolean checked;

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(path);
            dest.writeLong(crc);
            dest.writeLong(size);
            // Parcel has no boolean write here, so checked is stored as 1 or 0.
            if (checked) {
                dest.writeInt(1);
            } else {
                dest.writeInt(0);
            }
        }

        public DuplicatedFileInfo(String path, long crc, long size, boolean isChecked) {
            this.path = path;
            this.crc = crc;
            this.size = size;
            checked = isChecked;
        }

        private DuplicatedFileInfo(Parcel source) {
            path = source.readString();
            crc = source.readLong();
            size = source.readLong();
            // Any value other than 1 reads back as unchecked.
            if (source.readInt() == 1) {
                checked = true;
            } else {
                checked = false;
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public int compareTo(DuplicatedFileInfo another) {
            return this.path.compareTo(another.path);
        }

        @Override
        public String toString() {
            // Example: path "/a.png" with crc 255 gives "[/a.png,FF]".
            return "[" + path + "," + Long.toHexString(crc).toUpperCase() + "]";
        }

        /**
         * Parcelable needs this static CREATOR to rebuild instances and arrays from a Parcel.
         */
        public static final Creator<DuplicatedFileInfo> CREATOR =
                new Creator<DuplicatedFileInfo>() {
                    @Override
                    public DuplicatedFileInfo createFromParcel(Parcel source) {
                        return new DuplicatedFileInfo(source);
                    }

                    @Override
                    public DuplicatedFileInfo[] newArray(int size) {
                        return new DuplicatedFileInfo[size];
                    }
                };
    }
}
