package com.rennovan.phonecleaner.similarimagescleaner;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Deletes every checked file in the background and reports progress to an activity held only
 * through a SoftReference.
 */
public class ScanCleanTask extends AsyncTask<List<List<SimilarImagesScanTask.SimilarFileInfo>>, ScanCleanTask.ProgressUpdate, List<List<SimilarImagesScanTask.SimilarFileInfo>>> {
    SoftReference<SimilarImagesCleanActivity> activityRef;
    String rootPath;
    int total;
    public static class ProgressUpdate {
        public String path;
        public int percent;

        public ProgressUpdate(String path, int percent) {
            this.path = path;
            this.percent = percent;
        }
    }

    public ScanCleanTask(SimilarImagesCleanActivity activity) {
        activityRef = new SoftReference<>(activity);
        total = 0;
        rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    @Override
    protected List<List<SimilarImagesScanTask.SimilarFileInfo>> doInBackground(List<List<SimilarImagesScanTask.SimilarFileInfo>>... lists) {
        int i = 0, j = 0;
        List<List<SimilarImagesScanTask.SimilarFileInfo>> result = new ArrayList<>();
        total = 0;
        // Copies each group into a new list so the removals below leave the caller's lists intact.
        // The item objects themselves are still shared.
        for (List<SimilarImagesScanTask.SimilarFileInfo> group : lists[0]) {
            List<SimilarImagesScanTask.SimilarFileInfo> groupCopy = new ArrayList<>();
            for (SimilarImagesScanTask.SimilarFileInfo f : group) {
                groupCopy.add(f);
                if (f.checked) {
                    total++;
                }
            }
            result.add(groupCopy);
        }
        // With nothing checked, 10000 avoids dividing by zero. progress then stays 0, so no
        // progress update is sent.
        if (total <= 0) {
            total = 10000;
        }
        int currentPercent = 0;
        int progress = 0;
        // Walks both lists backwards so remove(j) never shifts an index still to be visited.
        // Checked or not, every visited item is dropped unless its file stayed, and emptied groups
        // are removed.
        for (i = result.size() - 1; i >= 0; --i) {
            List<SimilarImagesScanTask.SimilarFileInfo> group = result.get(i);
            for (j = group.size() - 1; j >= 0; --j) {
                // On cancel, the partial result holds the items not yet visited (whole groups
                // before i and the front of group i) and those whose file stayed.
                if (isCancelled()) {
                    return result;
                }
                SimilarImagesScanTask.SimilarFileInfo f = group.get(j);
                group.remove(j);
                if (f.checked) {
                    // A file that stays is put back in its group for the caller.
                    File file = new File(f.path);
                    if (!file.delete() && file.exists()) group.add(j, f);
                    progress++;
                    // Integer percent, and progress is published only when it rises. For example,
                    // with 200 checked, the third deletion gives 1%, and the jump from 0 waits 10
                    // ms.
                    int percent = progress * 100 / total;
                    if (percent > currentPercent) {
                        publishProgress(new ProgressUpdate(f.path, percent));
                        // brief pause so the progress display can keep up
                        int waitTimeMillis = (percent - currentPercent) * 10;
                        try {
                            Thread.sleep(waitTimeMillis);
                        } catch (Throwable th) {
                        }
                        currentPercent = percent;
                    }

                }
            }
            if (group.size() == 0) {
                result.remove(i);
            }
        }
        return result.isEmpty() ? null : result;
    }

    @Override
    protected void onCancelled(List<List<SimilarImagesScanTask.SimilarFileInfo>> result) {
        super.onCancelled(result);
        SimilarImagesCleanActivity activity = activityRef.get();
        if (activity != null) {
            activity.onCleanFinished(result);
        }
    }

    /**
     * Passes null when every checked file went, else the groups of the files that stayed. A
     * cancelled run hands over its remaining items instead.
     */
    @Override
    protected void onPostExecute(List<List<SimilarImagesScanTask.SimilarFileInfo>> result) {
        super.onPostExecute(result);
        SimilarImagesCleanActivity activity = activityRef.get();
        if (activity != null) {
            activity.onCleanFinished(result);
        }
    }

    @Override
    protected void onProgressUpdate(ProgressUpdate... updates) {
        super.onProgressUpdate(updates);
        SimilarImagesCleanActivity activity = activityRef.get();
        // Only the first update in the batch is used.
        ProgressUpdate update = updates[0];
        if (update == null || activity == null) {
            return;
        }
        activity.onCleanProgress(update.path, update.percent);
    }

    /**
     * Points the task at a new activity. With null, the old reference is cleared and the task
     * holds no activity.
     */
    public void setActivity(SimilarImagesCleanActivity activity) {
        if (activity == null) {
            activityRef.clear();
        }
        activityRef = new SoftReference<>(activity);
    }
}
