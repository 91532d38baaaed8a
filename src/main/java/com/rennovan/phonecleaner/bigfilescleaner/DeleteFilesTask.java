package com.rennovan.phonecleaner.bigfilescleaner;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class DeleteFilesTask extends AsyncTask<List<BigFilesScanTask.BigFileInfo>, DeleteFilesTask.DeleteProgress, List<BigFilesScanTask.BigFileInfo>> {
    SoftReference<BigFilesCleanActivity> activityRef;
    int totalChecked;
    String rootPath;

    public static class DeleteProgress{
        public String path;
        public int percent;

        public DeleteProgress(String path, int percent){
            this.path = path;
            this.percent = percent;
        }
    };
    public DeleteFilesTask(BigFilesCleanActivity activity) {
        super();
        this.activityRef = new SoftReference<>(activity);
        this.totalChecked = 0;
        this.rootPath =  Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    @Override
    protected List<BigFilesScanTask.BigFileInfo> doInBackground(List<BigFilesScanTask.BigFileInfo>... lists) {
        // Works on a copy, so removing processed entries never changes the caller's list.
        List<BigFilesScanTask.BigFileInfo> files = new ArrayList<>();
        List<BigFilesScanTask.BigFileInfo> callerFiles = lists[0];
        this.totalChecked = 0;
        for(BigFilesScanTask.BigFileInfo f: callerFiles) {
            files.add(f);
            if(f.checked) {
                this.totalChecked++;
            }
        }
        // With nothing checked no file is deleted, so the divisor only has to be nonzero.
        if(this.totalChecked <= 0) {
            // Fall back to a fixed divisor when nothing is checked
            this.totalChecked = 10000;
        }
        int deletedFilesCount = 0;
        int lastPercentage = 0;
        // Walks backwards so remove(i) never shifts an entry still to be visited.
        for(int i = files.size()-1; i >= 0; i--) {
            BigFilesScanTask.BigFileInfo f = files.get(i);
            // On cancel, hand back the files that were not processed yet
            if(isCancelled()) return files;

            // Remove from the list of files still to be processed
            files.remove(i);

            // Delete and update progress
            // Only if the items were checked; a file that stays is put back for the caller
            if(f.checked) {
                File file = new File(f.path);
                if(!file.delete() && file.exists()) files.add(i, f);
                // Percent after each deletion; 3 checked files give 33, 66, 100.
                int newPercentage = (++deletedFilesCount)*100/totalChecked;
                // Publishes and pauses only when the percent rises. At 10 ms per point, a full run
                // adds about one second.
                if(newPercentage > lastPercentage){
                    publishProgress(new DeleteProgress(f.path, newPercentage));
                    try{
                        // Wait for a while (to let the user see the progress)
                        Thread.sleep((newPercentage-lastPercentage)*10);
                    }catch(Throwable e) {

                    }
                    lastPercentage = newPercentage;
                }
            }
        }
        // Null means every checked file was deleted; otherwise the files that stayed are handed
        // back, as onCancelled receives the unprocessed remainder.
        return files.isEmpty() ? null : files;
    }

    @Override
    protected void onCancelled(List<BigFilesScanTask.BigFileInfo> paths) {
        super.onCancelled(paths);
        BigFilesCleanActivity activity = this.activityRef.get();
        if(activity != null) {
            activity.showCleanResult(paths);
        }
    }

    @Override
    protected void onPostExecute(List<BigFilesScanTask.BigFileInfo> paths) {
        super.onPostExecute(paths);
        BigFilesCleanActivity activity = this.activityRef.get();
        if(activity != null) {
            activity.showCleanResult(paths);
        }
    }

    @Override
    protected void onProgressUpdate(DeleteProgress... values) {
        super.onProgressUpdate(values);
        BigFilesCleanActivity activity = this.activityRef.get();
        DeleteFilesTask.DeleteProgress progress = values[0];
        if(progress != null && activity != null) {
            activity.updateCleanProgress(progress.path, progress.percent);
        }
    }

    public void setActivity(BigFilesCleanActivity activity) {
        if(activity == null)
            this.activityRef.clear();
        this.activityRef = new SoftReference<>(activity);
    }
}
