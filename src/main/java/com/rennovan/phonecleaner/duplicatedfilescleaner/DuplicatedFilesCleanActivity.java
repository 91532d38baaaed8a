/*
 * Runs the duplicate file cleaner screen as a small state machine: it starts a background scan,
 * shows the found groups for selection and deletes the checked files in the background. It ends
 * either on a cleaned screen or on a reselection of the files that were left. The scan and delete
 * tasks sit in static fields so they outlive a recreated activity and are handed the new instance
 * through setActivity. They call back into onScanFinished, onDeleteFinished and the progress
 * methods. The current state, and the groups themselves while they are on screen, go into the
 * instance state bundle and are rebuilt in onCreate. Banner and native ads load alongside, and the
 * native ad view is passed to the promo area on the finished screens.
 */
package com.rennovan.phonecleaner.duplicatedfilescleaner;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.rennovan.phonecleaner.R;
import com.rennovan.phonecleaner.junkcleaner.JunkCleanActivity;
import com.rennovan.phonecleaner.nativefileutil.NativeFileUtil;
import com.rennovan.phonecleaner.promos.PromoHelper;
import com.rennovan.phonecleaner.utils.FileSizeUtils;
import com.rennovan.phonecleaner.widget.RingProgressBar;
import com.enlightment.admoblib.AdSizeHelper;
import com.enlightment.admoblib.AdViewBinder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class DuplicatedFilesCleanActivity extends AppCompatActivity implements View.OnClickListener, DuplicatedFilesAdapter.OnItemCheckedListener {
    /**
     * Static so a running scan survives the activity being recreated; onCreate reattaches or
     * replaces it, and onScanFinished and stopOrFinish clear it.
     */
    static DuplicateFilesScanTask scanTask;
    /**
     * Static for the same reason as scanTask; onDeleteFinished and stopOrFinish clear it.
     */
    static DuplicateFilesDeleteTask deleteTask;

    /**
     * Screen states saved under the key "state"; each one decides which views, menu items and
     * saved data apply.
     */
    private static final int STATE_SCANNING = 0;
    private static final int STATE_RESULTS = 1;
    private static final int STATE_DELETING = 2;
    private static final int STATE_CLEANED = 3;
    private static final int STATE_SELECTING = 4;
    FrameLayout bannerContainer;
    AdView bannerAdView;
    TextView stopButton;
    TextView deleteButton;
    TextView infoText;
    CollapsingToolbarLayout collapsingToolbar;
    AppBarLayout appBarLayout;
    AppCompatImageView resultIcon;
    RingProgressBar progressBar;
    AppCompatImageView scanAnimImage;
    AnimatedVectorDrawableCompat scanAnimation;
    DuplicatedFilesAdapter adapter;
    /**
     * Time in ms of the last progress text update, shared by scan and delete progress for
     * throttling.
     */
    long lastProgressUpdate;
    int state;
    /**
     * Latest loaded native ad and its filled view. The view is null until a load succeeds, and
     * PromoHelper gets whatever is there when a finished screen is shown.
     */
    NativeAd nativeAd;
    NativeAdView nativeAdView;

    /**
     * Builds a fresh banner each time and replaces whatever the container held. The adaptive size
     * is computed from the container, and its height is reserved as the minimum so the layout does
     * not jump when the ad arrives.
     */
    private void loadBannerAd() {
        bannerAdView = new AdView(this);
        bannerAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        bannerContainer.removeAllViews();
        bannerContainer.addView(bannerAdView);
        AdSize adSize = AdSizeHelper.getAdaptiveBannerSize(this, bannerContainer);
        bannerAdView.setAdSize(adSize);
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        // Start loading the ad in the background.
        bannerAdView.loadAd(adRequest);
        bannerContainer.setMinimumHeight(adSize.getHeightInPixels(this));
    }


    /**
     * Requests one native ad. On arrival, any previous ad is destroyed before the new ad and its
     * inflated view take its place, so at most one is held.
     */
    private void loadNativeAd() {
        AdLoader.Builder builder = new AdLoader.Builder(this, "ca-app-pub-0000000000000000/1111111111");

        builder.forNativeAd(
                new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd ad) {
                        // If this callback occurs after the activity is destroyed, you must call
                        // destroy and return or you may get a memory leak.
                        if (isDestroyed() || isFinishing() || isChangingConfigurations()) {
                            ad.destroy();
                            return;
                        }
                        NativeAd oldAd = nativeAd;
                        if (oldAd != null) {
                            oldAd.destroy();
                        }
                        NativeAdView adView = (NativeAdView) getLayoutInflater()
                                .inflate(R.layout.ad_unified_packed, null);
                        AdViewBinder.populateNativeAdView(ad, adView);
                        JunkCleanActivity.styleNativeAd(DuplicatedFilesCleanActivity.this, adView);
                        nativeAd = ad;
                        nativeAdView = adView;
                    }
                });

        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(false)
                .build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();

        builder.withNativeAdOptions(adOptions);

        // Load failures are ignored, which leaves nativeAd and nativeAdView as they were.
        AdLoader adLoader = builder.withAdListener(
                new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                    }
                })
                .build();

        AdRequest req = new AdRequest.Builder()
                .build();

        adLoader.loadAd(req);
        if(req.isTestDevice(this)) {
            Toast.makeText(this, "is test", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duplicated_files_clean);
        nativeAdView = null;
        lastProgressUpdate = 0;
        try {
            // Keeps the screen on while scanning. onScanFinished and onDeleteFinished clear the flag.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable ignored){}
        bannerContainer = findViewById(R.id.bannerContainer);

        stopButton = findViewById(R.id.stop_button);
        stopButton.setOnClickListener(this);
        deleteButton = findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(this);

        infoText = findViewById(R.id.info_text);
        collapsingToolbar = findViewById(R.id.tb_layout);
        appBarLayout = findViewById(R.id.appbar_layout);
        resultIcon = findViewById(R.id.result_icon);
        progressBar = findViewById(R.id.progress_bar);
        scanAnimImage = findViewById(R.id.scan_anim_image);
        scanAnimation = AnimatedVectorDrawableCompat.create(this, R.drawable.scan_anim);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // Three tiles per row; the adapter is given the same manager.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);

        // Starts empty so the list has an adapter before any results exist; onScanFinished fills
        // it.
        adapter = new DuplicatedFilesAdapter(layoutManager, new ArrayList<List<DuplicateFilesScanTask.DuplicatedFileInfo>>(),
                this);
        adapter.setItemCheckListener(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        FileSizeUtils.setupRecyclerView(this, recyclerView);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> DuplicatedFilesCleanActivity.this.onNavigationClick(v));

        // Example: a rotation while scanning keeps the static scanTask, so the else branch
        // reattaches it. After the process is killed, scanTask is null and the saved state is
        // STATE_SCANNING, so a new scan starts.
        DuplicatedFilesCleanActivity activity = this;
        // Fresh start, or a restore whose scan or delete was lost with its process. A scan left
        // over from an earlier instance is told to stop, both through NativeFileUtil and the task,
        // before the static field is replaced.
        if(savedInstanceState == null || (scanTask == null && deleteTask == null
                && (savedInstanceState.getInt("state") == STATE_SCANNING || savedInstanceState.getInt("state") == STATE_DELETING))) {
            if(scanTask != null) {
                NativeFileUtil.stopRunning();
                scanTask.cancel(true);
            }
            startScanAnimation();
            scanTask = new DuplicateFilesScanTask(activity);
            scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            state = STATE_SCANNING;
        }
        else {
            // The restored state is set on the field; the branches below may change it again.
            state = savedInstanceState.getInt("state");
            // A scan still running keeps the screen on and gets this instance for its callbacks;
            // the animation restarts only in the scanning state.
            if(scanTask != null) {
                try {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } catch (Throwable ignored){}
                scanTask.setActivity(activity);
                if(state == STATE_SCANNING) {
                    startScanAnimation();
                }
            }
            // A running delete is given this instance so that onDeleteFinished reaches the new
            // views.
            if(deleteTask != null) {
                deleteTask.setActivity(activity);
            }
            if(state == STATE_RESULTS) {
                onScanFinished(restoreResults(savedInstanceState));
            }
            else if(state == STATE_SELECTING) {
                // Selecting is restored as a result, so the list and delete button show again even
                // with none checked (onDeleteFinished would then show the cleaned screen).
                onScanFinished(restoreResults(savedInstanceState));
            }
            else if(state == STATE_CLEANED) {
                // Null counts as nothing left checked, so this goes to the cleaned screen. The
                // adapter is still empty here, so the freed size is 0 and the info text is
                // cleared.
                onDeleteFinished(null);
            }
        }

        loadNativeAd();
        bannerAdView = null;
        // The banner load is posted so it runs after onCreate returns, when the container can
        // already have the size that the adaptive banner is computed from.
        bannerContainer.post(()->activity.loadBannerLater());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu exists while scanning, on the results and while selecting. With an empty list
        // both isAllChecked and isNoneChecked are true, so only select_all is removed.
        if(state == STATE_SCANNING || state == STATE_RESULTS || state == STATE_SELECTING) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.duplicated_files_cleaner_menu, menu);
            if(adapter.isAllChecked())
                menu.removeItem(R.id.select_all);
            else if(adapter.isNoneChecked())
                menu.removeItem(R.id.unselect_all);
        }
        else {
            return super.onCreateOptionsMenu(menu);
        }
        return true;
    }

    private void loadBannerLater() {
        loadBannerAd();
    }

    /**
     * Releases both ads and clears the references.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(bannerAdView != null) {
            bannerAdView.destroy();
            bannerAdView = null;
        }
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
        nativeAdView = null;
    }

    /**
     * Each selection change refreshes the selected size and, through invalidateOptionsMenu, which
     * of select_all and unselect_all is offered.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            case R.id.select_all:
                adapter.selectAll();
                updateSelectedInfo();
                break;
            case R.id.unselect_all:
                adapter.deselectAll();
                updateSelectedInfo();
                break;
            case R.id.auto_select:
                // Leaves the first file of every group unchecked and checks the rest.
                adapter.selectAllExceptFirst();
                updateSelectedInfo();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The banner may still be null here if the posted load has not run yet.
     */
    @Override
    protected void onPause() {
        if(bannerAdView != null) {
            bannerAdView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(bannerAdView != null) {
            bannerAdView.resume();
        }
    }

    /**
     * Only the results and selecting states save the groups; the other states are rebuilt from the
     * state value alone or start again.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("state", state);
        if(state == STATE_RESULTS) {
            saveResults(outState, adapter.getGroups());
        }
        else if(state == STATE_SELECTING) {
            saveResults(outState, adapter.getGroups());
        }
    }

    /**
     * Each group goes under its own key, data_0, data_1 and so on, with the count under data_size.
     * Each group must be an ArrayList, because it is cast for putParcelableArrayList.
     */
    private void saveResults(Bundle outState, List<List<DuplicateFilesScanTask.DuplicatedFileInfo>> results) {
        outState.putInt("data_size", results.size());
        for (int i = 0; i < results.size(); ++i) {
            ArrayList<DuplicateFilesScanTask.DuplicatedFileInfo> subArray = (ArrayList<DuplicateFilesScanTask.DuplicatedFileInfo>) results.get(i);
            outState.putParcelableArrayList("data_" + i, subArray);
        }
    }

    /**
     * Returns null when no groups were saved, which onScanFinished shows as no duplicates found.
     * Groups whose key is missing are skipped, so the result can hold fewer than data_size groups.
     */
    private List<List<DuplicateFilesScanTask.DuplicatedFileInfo>> restoreResults(Bundle savedInstanceState) {
        int groupCount = savedInstanceState.getInt("data_size", 0);
        if(groupCount == 0) {
            return null;
        }

        List<List<DuplicateFilesScanTask.DuplicatedFileInfo>> ret = new ArrayList<>();
        for(int i = 0; i < groupCount; ++i) {
            ArrayList<DuplicateFilesScanTask.DuplicatedFileInfo> subArray = savedInstanceState.getParcelableArrayList("data_" + i);
            if(subArray != null) {
                ret.add(subArray);
            }
        }

        return ret;
    }

    /**
     * Receives the groups the delete left behind, or null. If any file in them is still checked,
     * the screen goes back to selection over those groups; otherwise it shows the cleaned screen.
     */
    public void onDeleteFinished(List<List<DuplicateFilesScanTask.DuplicatedFileInfo>> deleteFailed) {
        deleteTask = null;
        try {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable ignored){}
        stopButton.setVisibility(View.INVISIBLE);
        deleteButton.setVisibility(View.INVISIBLE);
        // The scan stops at the first checked file found, and null groups are skipped. Example:
        // [[a unchecked], [b checked]] gives noneChecked false.
        boolean noneChecked = true;
        if(deleteFailed != null) {
            for(List<DuplicateFilesScanTask.DuplicatedFileInfo> g: deleteFailed) {
                if(!noneChecked) {
                    break;
                }
                if(g == null) {
                    continue;
                }
                for(DuplicateFilesScanTask.DuplicatedFileInfo item: g) {
                    if(item.checked) {
                        noneChecked = false;
                        break;
                    }
                }
            }
        }
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        if(noneChecked) {
            progressBar.setVisibility(View.INVISIBLE);
            resultIcon.setVisibility(View.VISIBLE);
            AnimatedVectorDrawableCompat okAnimation = AnimatedVectorDrawableCompat.create(DuplicatedFilesCleanActivity.this, R.drawable.anim_progress2ok);
            resultIcon.setImageDrawable(okAnimation);
            okAnimation.start();
            state = STATE_CLEANED;
            PromoHelper.showPromos(this, recyclerView, this.findViewById(R.id.tv_good_condition), nativeAdView);
            // Sums the sizes still marked checked in the adapter's groups; two checked files of
            // 3000 and 1000 bytes give 4000, which FileSizeUtils formats.
            long freedByte = sumCheckedSize(adapter.getGroups());
            // Zero, as after a restore into the cleaned state, leaves the info text empty.
            if(freedByte != 0) {
                String infoString = getResources().getString(R.string.duplicated_files_cleaned_fmt, FileSizeUtils.formatSize(freedByte));
                infoText.setText(infoString);
            }
            else {
                infoText.setText("");
            }
            collapsingToolbar.setTitle(getResources().getString(R.string.operation_cleaning_completed));
        }
        else {
            state = STATE_SELECTING;
            progressBar.setVisibility(View.INVISIBLE);
            collapsingToolbar.setTitle(getResources().getString(R.string.duplicate_files_cleaner));
            recyclerView.setVisibility(View.VISIBLE);
            // The leftover groups replace the adapter's list, so later saves and deletes work on
            // them.
            adapter.setGroups(deleteFailed);
            adapter.notifyDataSetChanged();
            // Shows the size still selected and rebuilds the menu.
            updateSelectedInfo();
            deleteButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ends the scan: it clears the static task, hides the scan views and banner, and shows the
     * all-clear screen for null or empty results or the grid with the delete button otherwise. The
     * selected size comes from the check flags the results arrive with.
     */
    public void onScanFinished(List<List<DuplicateFilesScanTask.DuplicatedFileInfo>> results) {
        scanTask = null;
        bannerContainer.setVisibility(View.INVISIBLE);
        stopButton.setVisibility(View.INVISIBLE);
        scanAnimation.stop();
        scanAnimImage.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        state = STATE_RESULTS;
        try {
            // The keep-screen-on flag set in onCreate is cleared here and in onDeleteFinished.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch(Throwable ignored){}
        RecyclerView recyclerView = findViewById(R.id.recyclerView);

        if(results == null || results.size() == 0) {
            resultIcon.setVisibility(View.VISIBLE);
            AnimatedVectorDrawableCompat okAnimation = AnimatedVectorDrawableCompat.create(DuplicatedFilesCleanActivity.this, R.drawable.anim_progress2ok);
            resultIcon.setImageDrawable(okAnimation);
            okAnimation.start();
            PromoHelper.showPromos(this, recyclerView, this.findViewById(R.id.tv_good_condition), nativeAdView);
            infoText.setText(R.string.no_duplicated_files_found);
            collapsingToolbar.setTitle(getResources().getString(R.string.duplicate_files_cleaner));
        }
        else {
            recyclerView.setVisibility(View.VISIBLE);
            String infoString = getResources().getString(R.string.duplicate_files_selected_fmt, FileSizeUtils.formatSize(sumCheckedSize(results)));
            infoText.setText(infoString);
            collapsingToolbar.setTitle(getResources().getString(R.string.duplicate_files_cleaner));
            adapter.setGroups(results);
            deleteButton.setVisibility(View.VISIBLE);
        }
        // Rebuilds the menu now that the state is STATE_RESULTS.
        invalidateOptionsMenu();
    }

    void onScanCancelled() {
    }

    void onDeleteCancelled() {
    }

    /**
     * Throttles UI updates to about one every 100 ms: with the last update at 1000 ms, a call at
     * 1050 is dropped and one at 1101 is shown. A negative difference, from a clock set back, also
     * updates so that progress cannot stall.
     */
    public void updateScanProgress(String path, int percentage) {
        long now = System.currentTimeMillis();
        if(now - lastProgressUpdate < 0 || now - lastProgressUpdate > 100) {
            infoText.setText(path);
            progressBar.setProgress(percentage);
            lastProgressUpdate = now;
        }
    }

    /**
     * Same throttle as updateScanProgress, sharing lastProgressUpdate with it.
     */
    public void updateDeleteProgress(String path, int percentage) {
        long now = System.currentTimeMillis();
        if(now - lastProgressUpdate < 0 || now - lastProgressUpdate > 100) {
            infoText.setText(path);
            progressBar.setProgress(percentage);
            lastProgressUpdate = now;
        }
    }

    private void onNavigationClick(View v) {
        stopOrFinish();
    }

    /**
     * Adds the sizes of checked files across all groups; results must not be null. Example: groups
     * [10 checked, 20 unchecked] and [5 checked] give 15.
     */
    long sumCheckedSize(List<List<DuplicateFilesScanTask.DuplicatedFileInfo>> results) {
        long sum = 0;
        for(List<DuplicateFilesScanTask.DuplicatedFileInfo> g: results) {
            for(DuplicateFilesScanTask.DuplicatedFileInfo item: g) {
                if(item.checked) {
                    sum += item.size;
                }
            }
        }
        return sum;
    }

    /**
     * Rewrites the selected size and rebuilds the menu so that select_all and unselect_all match
     * the new flags.
     */
    void updateSelectedInfo() {
        String infoString = getResources().getString(R.string.duplicate_files_selected_fmt,
                FileSizeUtils.formatSize(sumCheckedSize(adapter.getGroups())));
        infoText.setText(infoString);
        invalidateOptionsMenu();
    }

    /**
     * Called by the adapter after a tile's flag flips.
     */
    @Override
    public void onItemChecked(int groupPos, int childItemPos) {
        updateSelectedInfo();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.stop_button:
                stopOrFinish();
                break;
            case R.id.delete_button:
                deleteSelected();
                break;
        }
    }

    /**
     * Only shows a snackbar when nothing is checked. Otherwise the task gets the adapter's own
     * groups list, and the grid is hidden while progress shows.
     */
    void deleteSelected() {
        if(adapter.isNoneChecked()) {
            Snackbar.make(findViewById(R.id.parent_layout), R.string.no_item_selected, Snackbar.LENGTH_SHORT).show();
            return;
        }
        state = STATE_DELETING;
        // No menu while deleting: the task reads the check marks as it goes.
        invalidateOptionsMenu();
        appBarLayout.setExpanded(true);
        deleteTask = new DuplicateFilesDeleteTask(this);
        deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adapter.getGroups());
        deleteButton.setVisibility(View.INVISIBLE);
        stopButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        collapsingToolbar.setTitle(getResources().getString(R.string.operation_cleaning));
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setVisibility(View.INVISIBLE);
    }

    /**
     * Back, navigation and the stop button all come here. A running task is cancelled without
     * interrupting and the screen stays; a task not running, or no task, finishes the activity.
     * The field is cleared either way, so with no delete task a second press finishes.
     */
    private void stopOrFinish() {
        if(scanTask != null) {
            if(scanTask.getStatus() == AsyncTask.Status.RUNNING) {
                scanTask.cancel(false);
            }
            else {
                finish();
            }
            scanTask = null;
        }
        else if(deleteTask != null) {
            if(deleteTask.getStatus() == AsyncTask.Status.RUNNING) {
                deleteTask.cancel(false);
            }
            else {
                finish();
            }
            deleteTask = null;
        }
        else
            finish();
    }

    /**
     * Back is consumed and routed to stopOrFinish; other keys return false without reaching the
     * superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(((keyCode == KeyEvent.KEYCODE_BACK))) {
            stopOrFinish();
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Plays the scan drawable in a loop: each time it ends, a restart is posted on the image view,
     * once the callback has checked that both fields are set.
     */
    private void startScanAnimation() {
        scanAnimation.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
            @Override
            public void onAnimationStart(Drawable drawable) {
                super.onAnimationStart(drawable);
            }

            @Override
            public void onAnimationEnd(Drawable drawable) {
                super.onAnimationEnd(drawable);
                View view = DuplicatedFilesCleanActivity.this.scanAnimation == null || DuplicatedFilesCleanActivity.this.scanAnimImage == null ? null : scanAnimImage;
                if (view != null) {
                    view.post(() -> restartAnimation());
                }
            }

            private void restartAnimation() {
                DuplicatedFilesCleanActivity.this.scanAnimation.start();
            }
        });
        scanAnimImage.setImageDrawable(scanAnimation);
        scanAnimation.start();
    }
}
