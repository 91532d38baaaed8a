package com.rennovan.phonecleaner.blurimagescleaner;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Deletes the checked files and reports percent progress. On cancel it returns the items not yet
 * visited and those whose file stayed; on completion, null if every checked file went, else the
 * files that stayed.
 */
public class DeleteFilesTask extends AsyncTask<List<BlurImagesScanTask.BlurFileInfo>, DeleteFilesTask.DeleteProgress, List<BlurImagesScanTask.BlurFileInfo>> {

    SoftReference<BlurImagesCleanActivity> activityRef;
    int deleteTotal;
    String rootPath;

    public DeleteFilesTask(BlurImagesCleanActivity activity) {
        activityRef = new SoftReference<>(activity);
        deleteTotal = 0;
        rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    @Override
    protected List<BlurImagesScanTask.BlurFileInfo> doInBackground(List<BlurImagesScanTask.BlurFileInfo>... params) {
        // Working on a copy leaves the caller's list untouched by the removals below.
        List<BlurImagesScanTask.BlurFileInfo> fileInfos = new ArrayList<>();

        List<BlurImagesScanTask.BlurFileInfo> listTagged = params[0];
        deleteTotal = 0;
        for (BlurImagesScanTask.BlurFileInfo fileInfo : listTagged) {
            fileInfos.add(fileInfo);
            if (fileInfo.checked) {
                deleteTotal++;
            }
        }
        // Guards the division below. When nothing is checked, no progress is ever published.
        if (deleteTotal <= 0) { //protection code
            deleteTotal = 10000;
        }

        int progress = 0;
        int oldProgress = progress;
        // Walking backwards keeps remove(i) from shifting unvisited items. On cancel, items 0..i
        // remain, with their files untouched, followed by any whose file stayed.
        for (int i = fileInfos.size() - 1; i >= 0; i--) {
            BlurImagesScanTask.BlurFileInfo fileInfo = fileInfos.get(i);
            if (isCancelled()) {
                return fileInfos;
            }

            fileInfos.remove(i);
            if (fileInfo.checked) {
                File targetFile = new File(fileInfo.path);
                // A file that stays is put back for the caller and still counts toward progress.
                if (!targetFile.delete() && targetFile.exists()) fileInfos.add(i, fileInfo);

                progress++;
                // For example, 3 of 7 checked files gives 42.
                int newProgress = progress * 100 / deleteTotal;
                // Publishes only when the percent rises. Sleeping 10 ms per point paces a full run
                // at about one second.
                if (newProgress > oldProgress) {
                    publishProgress(new DeleteProgress(fileInfo.path, newProgress));
                    long sleepInterval = 10L * (newProgress - oldProgress);
                    try {
                        Thread.sleep(sleepInterval);
                    } catch (Throwable ex) {
                    }
                    oldProgress = newProgress;
                }
            }
        }
        // A null result tells the activity every checked file went; otherwise the files that stayed
        // are passed, as onCancelled passes the leftover list.
        return fileInfos.isEmpty() ? null : fileInfos;
    }

    @Override
    protected void onCancelled(List<BlurImagesScanTask.BlurFileInfo> fileInfos) {
        super.onCancelled(fileInfos);

        BlurImagesCleanActivity activity = activityRef.get();
        if (activity != null) {
            activity.onCleanFinished(fileInfos);
        }
    }

    @Override
    protected void onPostExecute(List<BlurImagesScanTask.BlurFileInfo> fileInfos) {
        super.onPostExecute(fileInfos);

        BlurImagesCleanActivity activity = activityRef.get();
        if (activity != null) {
            activity.onCleanFinished(fileInfos);
        }
    }

    @Override
    protected void onProgressUpdate(DeleteProgress... values) {
        super.onProgressUpdate(values);
        BlurImagesCleanActivity activity = activityRef.get();
        DeleteProgress deleteProgress = values[0];
        if (deleteProgress != null && activity != null) {
            activity.showCleanProgress(deleteProgress.path, deleteProgress.progress);
        }
    }

    /**
     * Passing null leaves a reference that yields null, so callbacks skip the activity.
     */
    public void setActivity(BlurImagesCleanActivity activity) {
        if (activity == null) {
            activityRef.clear();
        }
        activityRef = new SoftReference<>(activity);
    }

    public static class DeleteProgress {
        public String path;
        public int progress;

        public DeleteProgress(String path, int progress) {
            this.path = path;
            this.progress = progress;
        }
    }
}
