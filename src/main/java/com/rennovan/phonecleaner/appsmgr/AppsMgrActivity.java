/*
 * Scans installed apps in a background AppscanTask, showing progress on a ring bar and a looping
 * animation, then lists the apps and their combined size. The task lives in a static field, so an
 * activity recreated during a scan reattaches to the same task instead of starting another. The
 * state is written to the saved bundle, and in result state the app list is stored there too as
 * parcelables, so a recreated activity shows results without rescanning. The back key and the
 * toolbar navigation both cancel the scan and finish.
 */
package com.rennovan.phonecleaner.appsmgr;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.rennovan.phonecleaner.R;
import com.rennovan.phonecleaner.nativefileutil.NativeFileUtil;
import com.rennovan.phonecleaner.utils.FileSizeUtils;
import com.rennovan.phonecleaner.widget.RingProgressBar;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.util.ArrayList;
import java.util.List;

public class AppsMgrActivity extends AppCompatActivity implements View.OnClickListener {


    /**
     * Shared by every instance of the activity. It is null when no scan is in progress:
     * showResults clears it when a scan completes, and cancelScanAndFinish clears it on exit.
     */
    static AppscanTask runningScanTask = null;
    private static final int STATE_SCANNING = 0;
    private static final int STATE_SHOWING_RESULT = 1;
    /**
     * Either STATE_SCANNING or STATE_SHOWING_RESULT. It is saved in onSaveInstanceState and read
     * back in onCreate.
     */
    int state;
    TextView infoText;
    AppListAdapter adapter;
    CollapsingToolbarLayout toolbarLayout;
    RingProgressBar progressBar;
    AppBarLayout appBarLayout;
    AnimatedVectorDrawableCompat scanAnimDrawable;
    AppCompatImageView scanAnimImage;

    /**
     * Registers a callback that restarts the drawable each time it ends, then starts it. onCreate
     * calls this at most once per instance, so only one callback is registered.
     */
    private void startScanAnimation() {
        this.scanAnimDrawable.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
            @Override
            public void onAnimationStart(Drawable drawable) {
                super.onAnimationStart(drawable);
            }
            private void restartAnimation()
            {
                scanAnimDrawable.start();
            }
            @Override
            public void onAnimationEnd(Drawable drawable) {
                super.onAnimationEnd(drawable);
                // Loop the scan animation until it is stopped
                if (scanAnimDrawable != null && scanAnimImage != null) {
                    // Posting defers the restart until the current end callback has returned and
                    // runs it on the view's UI thread.
                    scanAnimImage.post(() -> {restartAnimation();});
                }
            }
        });
        scanAnimImage.setImageDrawable(this.scanAnimDrawable);
        scanAnimDrawable.start();
    }


    void onScanCleared()
    {

    }

    void onScanReset()
    {

    }

    /**
     * cancel(false) lets a running task finish its current work without interruption. Clearing the
     * static field makes the next onCreate start a fresh scan.
     */
    private void cancelScanAndFinish() {
        if (runningScanTask != null) {
            if (runningScanTask.getStatus() == AsyncTask.Status.RUNNING) {
                runningScanTask.cancel(false);
            }
            runningScanTask = null;
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_apps_mgr);

        infoText = findViewById(R.id.info_text);
        toolbarLayout = findViewById(R.id.tb_layout);
        progressBar = findViewById(R.id.progress_bar);
        appBarLayout = findViewById(R.id.appbar_layout);
        scanAnimImage = findViewById(R.id.scan_anim_image);
        scanAnimDrawable = AnimatedVectorDrawableCompat.create(this, R.drawable.scan_anim);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);

        // The adapter starts empty. showResults later fills it through setApps.
        adapter = new AppListAdapter(new ArrayList<>(), this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.group_divider));
        recyclerView.addItemDecoration(itemDecoration);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);


        // Fresh start, or restored as scanning with the scan lost with its process. Any scan left
        // over from an earlier instance is stopped natively and cancelled before a new one begins.
        if (savedInstanceState == null
                || (runningScanTask == null && savedInstanceState.getInt("state") == STATE_SCANNING)) {
            // The native scan is stopped before the task is cancelled with interruption, so that
            // neither one keeps working after the new scan starts.
            if (runningScanTask != null) {
                NativeFileUtil.stopRunning();
                runningScanTask.cancel(true);
            }

            // The screen is kept on for the length of the scan. showResults clears this flag
            // again.
            try {
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Throwable ignored) {

            }
            startScanAnimation();
            // executeOnExecutor with THREAD_POOL_EXECUTOR runs the scan in parallel instead of
            // queuing it behind other AsyncTasks on the serial default executor.
            runningScanTask = new AppscanTask(this);
            runningScanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            state = STATE_SCANNING;
        }
        else
        {
            // This is a restored instance, reached when a scan is still alive or a result was
            // already shown.
            state = savedInstanceState.getInt("state");
            if (runningScanTask != null) {
                try {
                    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } catch (Throwable ignored) {

                }
                // Passes this new instance to the surviving task so that its later progress
                // reaches the current views.
                runningScanTask.attachActivity(this);
                if (state == STATE_SCANNING) {
                    this.startScanAnimation();
                }
            }
            // Results are rebuilt from the bundle rather than rescanned.
            if (state == STATE_SHOWING_RESULT)
            {
                showResults(restoreResults(savedInstanceState));
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter.cancelFilter();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.duplicated_files_cleaner_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.select_all) {
            return true;
        }
        else if (id == R.id.unselect_all) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The adapter filter only starts once no scan is running.
        if (runningScanTask == null) {
            adapter.startFilter();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back cancels and finishes. Every other key returns false without calling super, so
        // default key handling does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancelScanAndFinish();
            return (true);
        }
        return (false);
    }
    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("state", state);
        // Only the result state saves data. During a scan, recreation relies on the static task
        // instead.
        if (state == STATE_SHOWING_RESULT) {
            saveResults(outState, adapter.getApps());
        }
    }

    /**
     * Adds the total size of every app in the adapter's list. An empty list gives 0.
     */
    public long getTotalAppsSize()
    {
        long totalSize = 0;
        for (AppscanTask.AppInfo appInfo: adapter.getApps()) {
            totalSize += appInfo.getTotalSize();
        }
        return (totalSize);
    }


    /**
     * Clearing the static task here means a later recreation will not try to reattach, and
     * onResume's filter may start.
     */
    public void showResults(List<AppscanTask.AppInfo> appInfos) {
        runningScanTask = null;
        scanAnimDrawable.stop();
        progressBar.setVisibility(View.GONE);
        scanAnimImage.setVisibility(View.INVISIBLE);
        state = STATE_SHOWING_RESULT;
        try {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable e) {

        }
        findViewById(R.id.recyclerView).setVisibility(View.VISIBLE);
        adapter.setApps(appInfos);
        // The summary shows the summed size of every listed app, formatted by FileSizeUtils.
        String infoTextString = getResources().getString(R.string.apps_storage_fmt, FileSizeUtils.formatSize(getTotalAppsSize()));
        infoText.setText(infoTextString);
        toolbarLayout.setTitle(getResources().getString(R.string.apps_storage_analytics));

    }

    private void onNavigationClick(View view) {
        cancelScanAndFinish();
    }

    /**
     * Called with the current app name and the progress value for the ring bar.
     */
    public void updateScanProgress(String appName, int progress) {
        progressBar.setProgress(progress);
        String infoTextString = getResources().getString(R.string.app_scan_fmt, appName);
        infoText.setText(infoTextString);
    }


    private void saveResults(Bundle bundle, List<AppscanTask.AppInfo> data) {
        // The raw cast only succeeds when the adapter's list is an ArrayList, and every AppInfo
        // must be Parcelable to be stored.
        bundle.putParcelableArrayList("data", (ArrayList)data);
    }

    private List<AppscanTask.AppInfo> restoreResults(Bundle bundle) {
        // Returns null when the bundle has no "data" entry.
        return (bundle.getParcelableArrayList("data"));
    }
}
