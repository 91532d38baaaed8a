package com.rennovan.phonecleaner.duplicatedfilescleaner;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Deletes the checked files of every duplicate group in the background. Progress goes to the
 * activity through a soft reference, so the task does not keep the activity alive.
 */
public class DuplicateFilesDeleteTask extends AsyncTask<List<List<DuplicateFilesScanTask.DuplicatedFileInfo>>, DuplicateFilesDeleteTask.DeleteProgress, List<List<DuplicateFilesScanTask.DuplicatedFileInfo>>> {

    SoftReference<DuplicatedFilesCleanActivity> activityRef;
    int checkedCount;
    String rootPath;

    public DuplicateFilesDeleteTask(DuplicatedFilesCleanActivity activity) {
        this.activityRef = new SoftReference<>(activity);
        this.checkedCount = 0;
        rootPath =  Environment.getExternalStorageDirectory().getAbsolutePath();

    }

    @Override
    protected List<List<DuplicateFilesScanTask.DuplicatedFileInfo>> doInBackground(List<List<DuplicateFilesScanTask.DuplicatedFileInfo>>... lists) {
        int percent = 0;
        int prev = 0;
        int deleted = 0;
        // Each inner list is copied so the removals below leave the caller's lists unchanged. The
        // file entries themselves are shared.
        List<List<DuplicateFilesScanTask.DuplicatedFileInfo>> groups = new ArrayList<>();
        List<List<DuplicateFilesScanTask.DuplicatedFileInfo>> ui_groups = lists[0];

        checkedCount = 0;

        for (List<DuplicateFilesScanTask.DuplicatedFileInfo> items : ui_groups) {
            List<DuplicateFilesScanTask.DuplicatedFileInfo> groupCopy = new ArrayList<>();
            groups.add(groupCopy);

            for (DuplicateFilesScanTask.DuplicatedFileInfo file: items) {
                groupCopy.add(file);
                if (file.checked)
                    checkedCount++;
            }
        }

        // Avoids a division by zero when nothing is checked
        if (checkedCount <= 0)
            checkedCount = 10000;

        int count = groups.size();
        // Groups and entries are walked from the end, so remove(i) and remove(j) never shift an
        // index still to be visited. On cancel, groups then holds the entries not yet visited and
        // those whose file stayed.
        for (int i = count-1; i >= 0; i--) {
            List<DuplicateFilesScanTask.DuplicatedFileInfo> items = groups.get(i);
            for (int j = items.size()-1; j >= 0; j--)  {
                if (isCancelled())
                    return groups;

                DuplicateFilesScanTask.DuplicatedFileInfo file = items.get(j);
                // Every visited entry is removed, checked or not, unless its file stayed. A group
                // ends up empty, and is dropped, once fully visited.
                items.remove(j);
                if (file.checked) {
                    File f = new File(file.path);

                    // A file that stays is put back in its group for the caller.
                    if (!f.delete() && f.exists()) items.add(j, file);
                    deleted++;

                    // With 7 checked files, the third deletion gives 300 / 7 = 42. Progress is
                    // published only when this integer percent grows.
                    percent = deleted*100 / checkedCount;
                    if (percent > prev) {
                        publishProgress(new DeleteProgress(file.path, percent));
                        // Pause in proportion to the progress step so the UI can show it
                        int delta = (percent - prev) * 10;
                        try {
                            // A jump from 28 to 42 percent sleeps 140 ms. The deltas sum to at
                            // most 100, so a full run sleeps at most 1000 ms.
                            Thread.sleep(delta);
                        } catch (Throwable e) {

                        }
                        prev = percent;
                    }
                }
            }

            if (items.size() == 0) {
                groups.remove(i);
            }
        }

        return groups.isEmpty() ? null : groups;
    }

    /**
     * Receives the groups returned at cancellation: the entries not yet visited and those whose
     * file stayed.
     */
    @Override
    protected void onCancelled(List<List<DuplicateFilesScanTask.DuplicatedFileInfo>> lists) {
        super.onCancelled(lists);
        DuplicatedFilesCleanActivity activity = activityRef.get();
        if (activity != null) {
            activity.onDeleteFinished(lists);
        }
    }

    @Override
    protected void onPostExecute(List<List<DuplicateFilesScanTask.DuplicatedFileInfo>> lists) {
        super.onPostExecute(lists);
        DuplicatedFilesCleanActivity activity = activityRef.get();
        if (activity != null) {
            activity.onDeleteFinished(lists);
        }
    }

    @Override
    protected void onProgressUpdate(DeleteProgress... values) {
        super.onProgressUpdate(values);
        DuplicatedFilesCleanActivity activity = activityRef.get();
        DeleteProgress progress = values[0];

        if (progress != null && activity != null) {
            activity.updateDeleteProgress(progress.path, progress.percent);
        }
    }

    /**
     * Changes which activity receives progress and completion callbacks. With null, the callbacks
     * find no target.
     */
    public void setActivity(DuplicatedFilesCleanActivity activity) {
        if (activity == null) {
            activityRef.clear();
        }

        this.activityRef = new SoftReference<>(activity);
    }


    /**
     * Holds the path of the file just deleted and the overall percent, from 0 to 100.
     */
    public static class DeleteProgress {
        public String path;
        public int percent;

        public DeleteProgress(String path, int percent) {
            this.path = path;
            this.percent = percent;
        }
    }
}
