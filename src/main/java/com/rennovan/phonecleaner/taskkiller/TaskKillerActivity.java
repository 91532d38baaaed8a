/*
 * Runs the memory-boost screen. When the boost cooldown is over, onCreate starts a background scan
 * of running apps; otherwise it plays the scan animation for five seconds and then shows the
 * just-boosted state. The scan fills the adapter, and the kill button then hands that list to
 * KillQueue, which kills one app per 200 ms slide animation before playing the rocket animation.
 * When the rocket animation ends, showBoostResult compares available memory before and after, in
 * megabytes, using MemoryMonitor's shared snapshot. A native ad loads in parallel and is passed to
 * PromoHelper when results appear, and onDestroy stops pending work and nulls views so late
 * callbacks find nothing to update.
 */
package com.rennovan.phonecleaner.taskkiller;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.rennovan.phonecleaner.CleanerPrefs;
import com.rennovan.phonecleaner.R;
import com.rennovan.phonecleaner.junkcleaner.JunkCleanActivity;
import com.rennovan.phonecleaner.promos.PromoHelper;
import com.rennovan.phonecleaner.utils.DisplayUtils;
import com.rennovan.phonecleaner.utils.PendingItems;
import com.enlightment.admoblib.AdViewBinder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.appbar.AppBarLayout;

import compat.VersionCompat;

import java.util.ArrayList;
import java.util.List;

public class TaskKillerActivity extends AppCompatActivity implements View.OnClickListener {

    private static final int DEFAULT_VALUE = 0;
    private static final long TIMEOUT_MS = 50;

    private boolean scanPending = false; // 是否有 扫描的等待任务
    /**
     * Held in bytes, copied from MemoryMonitor just before the kill queue starts; showBoostResult
     * converts it to megabytes.
     */
    private long baselineMemory; // 清理前的可用内存
    private RecyclerView taskList;
    private TextView infoText;
    private TaskListAdapter adapter;
    /**
     * Set when the activity is recreated from saved state; onResume counts it as one reason to
     * rescan.
     */
    boolean restored = false;
    AppBarLayout appBarLayout;
    AppCompatImageView scanAnimImage;
    AppCompatImageView killAnimImage; // 正在被清除的 app 的图标 animation
    AppCompatImageView resultIcon;
    AppCompatImageView rocketAnimImage;

    AnimatedVectorDrawableCompat boostAnim; // 清理输出动画
    AnimatedVectorDrawableCompat scanAnim;  // 扫描 动画
    /**
     * While this is non-null, startScan will not start another scan, and the kill button acts only
     * once this task has finished.
     */
    ProcessScanTask scanTask;
    /**
     * Kept so that a second tap cannot start another queue while one is running, and so that
     * onDestroy can stop it.
     */
    KillQueue killQueue;

    int slideOffset = 0; // 清除进度动画(左右移动 动画) 的偏移，由屏幕宽度决定
    Handler handler; // 用于，倒计时，几秒钟后，清理动画停止
    /**
     * Posted by scheduleCleanup with a five-second delay; clearing handler afterwards tells
     * onDestroy there is nothing left to remove.
     */
    Runnable cleanupRunnable = new Runnable() {
        @Override
        public void run() {
            // 展示“刚才去过”，“清理完成” 字样和 icon
            // 进行PROMO
            // 清理动画停止
            stopScanAnimation();
            showBoostedJustNow();
            handler = null;
        }
    };

    /**
     * Stays null until the ad loader delivers an ad, so PromoHelper may receive null if results
     * appear first.
     */
    NativeAdView adView;
    NativeAd nativeAd;

    private void setupAdapter() {
        // Starts with no list; the scan's onPostExecute supplies the processes.
        adapter = new TaskListAdapter(this, null);
        taskList.setAdapter(adapter);
    }

    private void initViews() {
        appBarLayout = findViewById(R.id.appbar_layout);
        resultIcon = findViewById(R.id.result_icon);
        scanAnimImage = findViewById(R.id.scan_anim_image);
        killAnimImage = findViewById(R.id.kill_anim_image);
        rocketAnimImage = findViewById(R.id.rocket_anim_image);
        rocketAnimImage.setVisibility(View.INVISIBLE);
        boostAnim = AnimatedVectorDrawableCompat.create(this, R.drawable.anim_boost);
        // The end of the rocket animation is the only path to showBoostResult, so the result
        // appears only after the boost animation finishes.
        boostAnim.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
            @Override
            public void onAnimationStart(Drawable drawable) {
                super.onAnimationStart(drawable);
            }

            @Override
            public void onAnimationEnd(Drawable drawable) {
                super.onAnimationEnd(drawable);

                showBoostResult();
            }
        });

        // 清理动画总体移动距离
        slideOffset = -(getResources().getDisplayMetrics().widthPixels - DisplayUtils.dpToPx(100.0F));

        taskList = findViewById(R.id.main_task_list);
        LinearLayoutManager layout = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        taskList.setLayoutManager(layout);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this,
                LinearLayoutManager.VERTICAL);
        Drawable divider = getResources().getDrawable(R.drawable.group_divider);
        dividerItemDecoration.setDrawable(divider);
        taskList.addItemDecoration(dividerItemDecoration);

        infoText = findViewById(R.id.info_text);

        findViewById(R.id.kill_button).setOnClickListener(this);
    }

    private void showFreedMemory(ValueAnimator valueAnimator) {
        // onDestroy nulls infoText while the animator may still be running, hence this check.
        if (infoText == null) return;

        // The animated value is a whole number of megabytes.
        int freedMemory = (Integer) valueAnimator.getAnimatedValue();
        String info = String.format(getResources().getString(R.string.memory_freed_info_fmt), freedMemory + "");
        infoText.setText(info);
    }

    void animateFreedMemory(long memSize) {
        // Counts from 0 up to the freed megabytes over one second, updating the text on each
        // frame; memSize is narrowed to int.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, (int) memSize);
        valueAnimator.setDuration(1000);
        valueAnimator.addUpdateListener(animation -> showFreedMemory(animation));
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        valueAnimator.start();
    }

    // 清理结束，展示清理结果
    private void showBoostResult() {
        // Glide's memory cache is cleared and a garbage collection is requested before available
        // memory is read again below.
        com.bumptech.glide.Glide.get(this).clearMemory();
        System.gc();
        // This timestamp becomes the start of the next usage-stats query window in ProcessHelper.
        ScanPrefs.setLastScanTime(this, System.currentTimeMillis());
        if (adapter == null) return;

        MemoryMonitor.captureBaseline(this);
        // Each reading is truncated to megabytes before subtracting. With 1536 MB available before
        // and 1792 MB after, the result is 256; no change or a drop gives 0 or less, which falls
        // through to the promo or good-condition text.
        long memSize = (MemoryMonitor.getBaseline() / (1024 * 1024)) - (baselineMemory / (1024 * 1024));

        // Promos are shown whatever the result; the return value only chooses the text when
        // nothing was freed.
        boolean promoted = PromoHelper.showPromos(this, findViewById(R.id.main_task_list),
                findViewById(R.id.tv_good_condition), adView);
        if (memSize > 0) {
            animateFreedMemory(memSize);

        } else if (promoted) {
            infoText.setText(R.string.phone_boosted);
        } else
            infoText.setText(R.string.phone_in_good_condition);

        showCompletedIcon();
        rocketAnimImage.setVisibility(View.INVISIBLE);
    }

    // 刚刚清理完成 或者 提示其他项目
    private void showBoostedJustNow() {
        // Used on the cooldown path, where no scan or kill has run, so no memory figure is shown.
        boolean promoed = PromoHelper.showPromos(this, findViewById(R.id.main_task_list),
                findViewById(R.id.tv_good_condition), adView);
        if (!promoed) {
            // 没有其他项目提示，显示手机清理的很干净
            TextView tv = findViewById(R.id.tv_good_condition);
            tv.setText(R.string.phone_in_good_condition);
        }

        infoText.setText(R.string.boosted_just_now);
        showCompletedIcon();
    }

    // 开始杀死选中的 后台程序
    private void startKill() {
        // Stamped before the guards, so the boost time is recorded even when the method then
        // returns early.
        CleanerPrefs.setLastBoostTime(this, System.currentTimeMillis());
        appBarLayout.setExpanded(true);

        if (adapter == null) return;
        // Ignores a second tap while a queue is still killing.
        if (killQueue != null && killQueue.isRunning()) return;

        List<AppProcess> processesToKill = adapter.getProcesses();
        adapter.clear();
        if (processesToKill == null) return;

        // 记录清理前的可用内存
        MemoryMonitor.captureBaseline(this);
        // Read right after a fresh capture, so the "before" figure reflects memory just before the
        // first kill.
        baselineMemory = MemoryMonitor.getBaseline();

        // The queue consumes this list from the front and removes each entry from the adapter as
        // it goes.
        killQueue = new KillQueue(this, processesToKill);
        killQueue.start();

        findViewById(R.id.kill_button).setVisibility(View.INVISIBLE);
        taskList.setVisibility(View.INVISIBLE);

        rocketAnimImage.setVisibility(View.VISIBLE);
    }

    private void finishScreen(View view) {
        finish();
    }

    @Override
    public void onClick(View v) {
        // While a scan is still running, or on the cooldown path where scanTask stays null, a tap
        // does nothing.
        if (v.getId() == R.id.kill_button) {
            // Ensure that the scan is completed
            if (scanTask != null && scanTask.getStatus() == AsyncTask.Status.FINISHED) {
                startKill();
            }
        }
    }

    // 显示 slow 程序的数量
    private void showSlowAppsCount() {
        // Shows nothing until total memory has been recorded in CleanerPrefs; otherwise it reports
        // the number of listed apps.
        if (CleanerPrefs.getTotalMem(this) == 0) return;

        String slowAppsInfo = getString(R.string.num_of_apps_slowing_down_fmt);
        String info = String.format(slowAppsInfo, adapter.getItemCount() + "");
        infoText.setText(info);
    }

    // 显示 扫描 检查 完成
    private void showCompletedIcon() {
        findViewById(R.id.kill_button).setVisibility(View.INVISIBLE);
        resultIcon.setVisibility(View.VISIBLE);

        // A new drawable is created on each call, so the check mark animates from the start every
        // time.
        AnimatedVectorDrawableCompat okMarkAnim = AnimatedVectorDrawableCompat.create(this, R.drawable.anim_progress2ok);
        resultIcon.setImageDrawable(okMarkAnim);
        okMarkAnim.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restored = (savedInstanceState == null) ? false : true;

        setContentView(R.layout.activity_task_killer);

        Toolbar appBar = findViewById(R.id.toolbar);
        setSupportActionBar(appBar);
        appBar.setNavigationOnClickListener(view -> finishScreen(view));

        adView = null;
        initViews();
        setupAdapter();

        scanPending = false;

        scanTask = null;
        killQueue = null;

        // Either a real scan runs, or a simulated five-second one ends in the just-boosted state;
        // on the simulated path the kill button has no effect.
        if (CleanerPrefs.isBoostCooldownOver(this)) {
            // 开始扫描进程
            startScan();
        } else {
            // 不到关闭的时间，出去和清理的结果
            scheduleCleanup();
        }

        // Loads in parallel with the scan; whichever finishes first decides whether PromoHelper
        // gets an ad view.
        loadNativeAd();
    }

    void startScan() {
        // Once a task exists, even a finished one, later calls do nothing; onDestroy clears the
        // field only for an unfinished task.
        if (scanTask == null) {
            scanTask = new ProcessScanTask(this);
            // Runs on the shared thread pool rather than on AsyncTask's serial executor.
            scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            startScanAnimation();
        }
    }

    // 是否应该开始扫描了，因为知道上一次扫描时间超过了 一定阈值
    boolean isScanDue() {
        long now = System.currentTimeMillis();
        long lastScan = ScanPrefs.getLastScanTime(this);
        // A scan is due after 60 seconds: a scan 90 seconds ago gives true, one 30 seconds ago
        // gives false.
        if (now - lastScan > 1 * 60 * 1000) {
            return true;
        } else {
            // A stored time in the future, such as after a clock change, is pulled back to now so
            // the check works again.
            if (now < lastScan)
                ScanPrefs.setLastScanTime(this, now);

            return false;
        }
    }

    // 模拟清理完成倒计时
    void scheduleCleanup() {
        startScanAnimation();
        // Created on the main thread from onCreate, so the runnable runs there; onDestroy removes
        // it if the activity ends first.
        handler = new Handler();
        handler.postDelayed(cleanupRunnable, 5000);
    }

    void stopScanAnimation() {
        if (scanAnim != null)
            scanAnim.stop();
        if (scanAnimImage != null)
            scanAnimImage.setVisibility(View.INVISIBLE);
    }

    /**
     * 搜索、扫描 动画
     */
    private void startScanAnimation() {
        // Builds a fresh drawable on each call; its end callback restarts it, so it keeps looping
        // until scanAnim is nulled in onDestroy.
        scanAnim = AnimatedVectorDrawableCompat.create(this, R.drawable.scan_anim);
        scanAnim.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
            @Override
            public void onAnimationStart(Drawable drawable) {
                super.onAnimationStart(drawable);
            }

            @Override
            public void onAnimationEnd(Drawable drawable) {
                super.onAnimationEnd(drawable);
                if (scanAnimImage != null) {
                    scanAnimImage.post(new Runnable() {
                        @Override
                        public void run() {
                            // 循环播放动画
                            if (scanAnim != null)
                                scanAnim.start();
                        }
                    });
                }
            }
        });
        scanAnimImage.setVisibility(View.VISIBLE);
        scanAnimImage.setImageDrawable(scanAnim);
        scanAnim.start();
    }

    @Override
    protected void onResume() {
        refreshState();

        super.onResume();

        // With usage stats, a rescan needs scanPending plus either pending items or a restored
        // activity, and startScan still does nothing if a task already exists. Otherwise the flag
        // is simply cleared.
        if (VersionCompat.isUsageStatsSupported()) {
            boolean needRescan = !PendingItems.getAll(this).isEmpty() || restored;
            if (needRescan && scanPending) {
                scanPending = false;
                startScan();
            }
        } else {
            scanPending = false;
        }
    }

    private void refreshState() {
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 逐个结束列表中的进程，并播放图标移出动画
     */
    class KillQueue {
        /**
         * Entries are taken from index 0 until the list is empty, and running gates each step so
         * that stop can end the chain.
         */
        Context context;
        PackageManager packageManager;
        List<AppProcess> pending;
        boolean running = false;
        /**
         * The current slide animation, kept so that stop can cancel it.
         */
        ValueAnimator progressAnimator;

        public KillQueue(Context context, List<AppProcess> pending) {
            this.context = context;
            this.packageManager = context.getPackageManager();
            this.pending = pending;
        }

        /**
         * Each step removes the head, kills it, drops it from the adapter, shows its icon and
         * starts a 200 ms slide; the last frame of that slide calls this method again. An empty or
         * null list ends the run and plays the rocket animation, whose end shows the result.
         */
        void killNext() {
            if (!running) return;

            if (pending == null || pending.size() <= 0) {
                running = false;
                if (boostAnim != null) {
                    rocketAnimImage.setImageDrawable(boostAnim);
                    boostAnim.start();
                }
                return;
            }
            try {
                // kill 正在被清除的 app 剩下的列表中的第一个
                AppProcess process = pending.get(0);
                pending.remove(0);
                ProcessHelper.killProcess(context, process);
                adapter.removeProcess(process);

                if (killAnimImage != null) {
                    // getApplicationInfo throws for a package that is not installed. The catch
                    // below then ends the whole run, so later entries are not killed.
                    ApplicationInfo app = packageManager.getApplicationInfo(process.getPackageName(), 0);
                    com.bumptech.glide.Glide.with(context).load(app).into(killAnimImage);
                }

                // start the progress
                progressAnimator = ValueAnimator.ofInt(0, 100);
                progressAnimator.setDuration(200);
                progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int value = (int) animation.getAnimatedValue();
                        // Slides toward slideOffset while fading out: at value 50 with a
                        // slideOffset of -780, the icon sits at -390 with alpha 0.5.
                        int offset = value * slideOffset / 100;
                        if (killAnimImage != null) {
                            killAnimImage.setTranslationX(offset);
                            killAnimImage.setAlpha((float) (100.0 - value) / 100.0f);
                            // Only the final frame continues the chain, and only while running, so
                            // stop or a nulled icon view ends it.
                            if (value == 100) {
                                if (running)
                                    killNext();
                            }
                        }
                    }
                });
                progressAnimator.start();
            } catch (Exception e) {
                // ignore and report the result
                running = false;
                if (boostAnim != null) {
                    rocketAnimImage.setImageDrawable(boostAnim);
                    boostAnim.start();
                }
            }
        }

        public void start() {
            running = true;
            killNext();
        }

        /**
         * Cancels the current slide so that no further step is started.
         */
        public void stop() {
            if (running) {
                running = false;
                if (progressAnimator != null) {
                    progressAnimator.cancel();
                }
            }
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * 扫描正在运行的程序
     */
    class ProcessScanTask extends AsyncTask<Void, Void, List<AppProcess>> {
        Context context;

        public ProcessScanTask(Context context) {
            this.context = context;
        }

        @Override
        protected List<AppProcess> doInBackground(Void... params) {
            // Builds one AppProcess per listed entry and skips this app's own package. An
            // exception for any entry, such as a missing package or a null pkgList, drops only
            // that entry.
            List<AppProcess> processes = new ArrayList<AppProcess>();
            ActivityManager activityMgr = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            PackageManager pkgManager = context.getApplicationContext().getPackageManager();

            // get a list of running processes
            List<ActivityManager.RunningAppProcessInfo> procList =
                    ProcessHelper.listRunningProcesses(context.getApplicationContext());
            String packageName = context.getApplicationContext().getPackageName();

            for (ActivityManager.RunningAppProcessInfo procInfo : procList) {
                // Cancellation from onDestroy is checked once per entry.
                if (isCancelled()) break;
                if (procInfo.pkgList != null && procInfo.pkgList.length > 0) {
                    if (packageName.equals(procInfo.pkgList[0])) continue;
                }

                AppProcess process = new AppProcess();

                process.setProcessName(procInfo.processName);
                process.setUid(procInfo.uid);

                process.setPid(procInfo.pid);
                try {
                    // set package name
                    process.setPackageName(procInfo.pkgList[0]);

                    if (ScanPrefs.isProtected(context, process.getPackageName())) {
                        process.setProtectedPackage(true);
                    } else {
                        process.setProtectedPackage(false);
                    }
                    // set package label
                    ApplicationInfo appInfo = pkgManager.getApplicationInfo(process.getPackageName(),
                            PackageManager.GET_META_DATA);
                    String label = appInfo.loadLabel(pkgManager).toString();
                    process.setLabel(label);
                    // Per-process PSS is read only below Android O; from O onward, totalPss stays
                    // 0.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        // set total pss
                        android.os.Debug.MemoryInfo[] memInfo = activityMgr.getProcessMemoryInfo(new int[]{procInfo.pid});
                        process.setTotalPss(memInfo[0].getTotalPss());
                    }
                    // contains uses AppProcess.equals, so when the service-based list repeats a
                    // package, only its first entry is kept.
                    if (!processes.contains(process)) {
                        processes.add(process);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return processes;
        }

        @Override
        protected void onPostExecute(List<AppProcess> processList) {
            super.onPostExecute(processList);

            // A cancelled task leaves the screen untouched.
            if (isCancelled()) return;

            if (adapter != null) {
                adapter.setProcesses(processList);
            }

            if (scanAnim != null) scanAnim.stop();
            if (scanAnimImage != null) scanAnimImage.setVisibility(View.INVISIBLE);

            // An empty result ends in the completed state. A non-empty one refreshes the memory
            // snapshot, shows the count and leaves the kill button visible.
            if (processList == null || processList.size() == 0) {
                TextView tv = findViewById(R.id.tv_good_condition);
                boolean promoted = PromoHelper.showPromos(TaskKillerActivity.this, findViewById(R.id.main_task_list), tv, adView);
                if (!promoted) {
                    tv.setText(R.string.phone_in_good_condition);
                }
                showCompletedIcon();
            } else {
                MemoryMonitor.captureBaseline(TaskKillerActivity.this);
                showSlowAppsCount();
                resultIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    // 为 PROMO 加载 Native Ad
    private void loadNativeAd() {
        // A delivered ad is dropped if the activity is finishing, destroyed or being recreated.
        // Otherwise it destroys and replaces any earlier ad, and its inflated view becomes adView
        // for PromoHelper.
        AdLoader.Builder builder = new AdLoader.Builder(this, "ca-app-pub-0000000000000000/0000000000");
        builder.forNativeAd(nativeAd -> {
            if (isDestroyed() || isFinishing() || isChangingConfigurations()) {
                nativeAd.destroy();
                return;
            }
            NativeAd oldAd = TaskKillerActivity.this.nativeAd;
            if (oldAd != null) oldAd.destroy();

            NativeAdView newAdView = (NativeAdView) getLayoutInflater().inflate(R.layout.ad_unified_packed, null);
            AdViewBinder.populateNativeAdView(nativeAd, newAdView);

            JunkCleanActivity.styleNativeAd(this, newAdView);

            TaskKillerActivity.this.nativeAd = nativeAd;
            TaskKillerActivity.this.adView = newAdView;
        });

        // Video ads start with sound on.
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(false).build();
        NativeAdOptions nao = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();
        builder.withNativeAdOptions(nao);

        // A failed load is ignored, which leaves adView null.
        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
            }
        }).build();
        AdRequest adRequest = new AdRequest.Builder().build();
        adLoader.loadAd(adRequest);
        // A short toast appears when the request reports this device as a test device.
        if (adRequest.isTestDevice(this)) {
            Toast.makeText(this, "is test", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            refreshState();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Stops the pending cleanup runnable, an unfinished scan (without interrupting its thread)
        // and a running kill queue before the adapter is released.
        if (handler != null) {
            handler.removeCallbacks(cleanupRunnable);
            handler = null;
        }
        if (scanTask != null && scanTask.getStatus() != AsyncTask.Status.FINISHED) {
            scanTask.cancel(false);
            scanTask = null;
        }

        if (killQueue != null && killQueue.isRunning()) {
            killQueue.stop();
            killQueue = null;
        }

        if (adapter != null) {
            adapter.release();
            adapter = null;
        }

        // Late callbacks, such as the freed-memory animator, the kill slide and the scan loop,
        // check these fields for null and then stop touching views.
        taskList = null;
        infoText = null;
        boostAnim = null;
        scanAnim = null;
        scanAnimImage = null;
        killAnimImage = null;

        // The ad is destroyed here because the loader callback only destroys ads that arrive after
        // the activity is finishing.
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
        adView = null;

        super.onDestroy();
    }
}
