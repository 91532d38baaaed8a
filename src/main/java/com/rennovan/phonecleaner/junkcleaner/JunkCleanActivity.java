/*
 * Runs a junk scan and clean screen. On a fresh open it starts the shared JunkScanner with a
 * looping animation if CleanerPrefs says a clean is due; otherwise it goes straight to the done
 * screen. Scanner callbacks drive the ring and title, with the cache phase mapped to 0–50% and the
 * path phase to 50–100%, and when scanning ends the list is refreshed and Clean is offered. Clean
 * runs CleanTask on a thread pool, and its per-category updates come back through onCleanProgress,
 * which advances the adapter's cleaning state until the APK category reaches 100 and
 * finishCleaning runs. The state and cleaned byte count survive recreation through the saved
 * bundle, while the task itself is held in a static field.
 */
package com.rennovan.phonecleaner.junkcleaner;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.rennovan.phonecleaner.R;
import com.rennovan.phonecleaner.CleanerPrefs;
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

import java.io.File;
import java.util.List;

/**
 * Gets scanner events while resumed, since onResume adds it as a listener and onPause removes it,
 * and gets both button clicks through onClick.
 */
public class JunkCleanActivity extends AppCompatActivity implements View.OnClickListener, JunkScanner.ScanListener {

    /**
     * Screen states. STATE_CLEANING_PAUSED is set only by onSaveInstanceState for a clean in
     * progress; on restore it is treated like STATE_SCANNED, so the list and Clean button come
     * back.
     */
    private static final int STATE_INIT = 0;
    private static final int STATE_SCANNED = 1;
    private static final int STATE_CLEANING = 2;
    private static final int STATE_DONE = 3;
    private static final int STATE_CLEANING_PAUSED = 4;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_KEY = "state";
    private static final String CLEANED_SIZE_KEY = "cleaned_size";

    private int state;
    /**
     * Running byte total from the latest CleanTask update; it is formatted into the info text
     * during and after a clean.
     */
    private long cleanedSize;
    /**
     * Time of the last path shown by onPathScanned; updates arriving within 100 ms of it are
     * dropped.
     */
    private long lastUpdateTime = 0;
    AnimatedVectorDrawableCompat scanAnimDrawable;
    AppBarLayout appBarLayout;
    AppCompatImageView scanAnimImage;
    CollapsingToolbarLayout collapsingToolbar;
    TextView infoText;

    RingProgressBar progressRing;

    JunkCleanAdapter junkAdapter;
    /**
     * Static, so a task outlives the activity instance that started it. onCreate cancels whatever
     * is left here, finishCleaning and stopOrExit clear it, and refreshButtons reads non-null as a
     * clean in progress.
     */
    static CleanTask cleanTask;

    private AdView adView;
    /**
     * The loaded ad is kept so it can be destroyed when replaced or in onDestroy; nativeAdView is
     * the populated view handed to PromoHelper and stays null until an ad arrives.
     */
    private NativeAd nativeAd;
    private NativeAdView nativeAdView;
    private FrameLayout bannerContainer;

    /**
     * Requests one native ad. On success, the ad is inflated into a view, populated, styled and
     * kept for later PromoHelper calls. Load failures are ignored, so the view simply stays null.
     */
    private void setUpNativeAd() {
        AdLoader.Builder builder = new AdLoader.Builder(this, "ca-app-pub-0000000000000000/0000000002");
        builder.forNativeAd(ad -> {
            // Drop the ad if the activity is going away
            if (isDestroyed() || isFinishing() || isChangingConfigurations()) {
                ad.destroy();
                return;
            }

            // Only the newest ad is kept, so the earlier one is released before the fields are
            // replaced.
            if (nativeAd != null)
                nativeAd.destroy();

            //Inflate View
            NativeAdView adView = (NativeAdView)getLayoutInflater()
                    .inflate(R.layout.ad_unified_packed, null);
            //Populate View with the data we have
            AdViewBinder.populateNativeAdView(ad,adView);
            styleNativeAd(this,adView);
            nativeAd = ad;
            nativeAdView = adView;
        });
        // Video in the native ad starts with sound on.
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(false).build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();

        builder.withNativeAdOptions(adOptions);

        AdLoader adLoader = builder.withAdListener(
                        new AdListener() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {}
                        })
                .build();

        AdRequest request = new AdRequest.Builder().build();

        adLoader.loadAd(request);
        if (request.isTestDevice(this)) {
            Toast.makeText(this,"is test",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates the banner with an adaptive size computed from the container through AdSizeHelper,
     * then reserves that height in pixels on the container. bannerContainer must already be found,
     * which onCreate does before calling this.
     */
    private void setUpBannerAd() {
        // Create a new ad view.
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000001");
        bannerContainer.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        if (adRequest.isTestDevice(this)) {
            Toast.makeText(this,"is test",Toast.LENGTH_SHORT).show();
        }
        AdSize adSize = AdSizeHelper.getAdaptiveBannerSize(this, bannerContainer);
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
        bannerContainer.setMinimumHeight(adSize.getHeightInPixels(this));
    }

    /**
     * Looks up the image view and builds a fresh drawable each call; used when a new scan starts
     * and when a restored activity finds the scanner still running.
     */
    void startScanAnimation() {
        scanAnimImage = findViewById(R.id.scan_anim_image);
        scanAnimDrawable = AnimatedVectorDrawableCompat.create(this, R.drawable.scan_anim);
        scanAnimDrawable.start();
        // Restart the animation each time it ends so it loops
        scanAnimDrawable.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
            @Override
            public void onAnimationEnd(Drawable drawable) {
                // The restart is posted to the view instead of being called directly inside the
                // end callback.
                scanAnimImage.post(() -> scanAnimDrawable.start());
            }
        });
        scanAnimImage.setImageDrawable(scanAnimDrawable);
    }

    /**
     * The state is set and the Clean button hidden before the task starts, so refreshButtons
     * cannot show Clean again during the clean. A previous task is cancelled with interrupt. With
     * nothing selected, only a snackbar appears.
     */
    void startCleaning() {
        if (!hasJunkToClean()) {
            Snackbar.make(findViewById(R.id.parent_layout), R.string.no_item_selected, Snackbar.LENGTH_SHORT).show();
            return;
        }
        state = STATE_CLEANING;
        appBarLayout.setExpanded(true);
        findViewById(R.id.clean_button).setVisibility(View.INVISIBLE);

        if (cleanTask != null) {
            cleanTask.cancel(true);
        }

        // Each category's selected paths come from the adapter; the final flag is true when every
        // app cache is selected and is stored in the task as includeSystem.
        cleanTask = new CleanTask(this,
                junkAdapter.getSelectedPaths(JunkCleanAdapter.CleaningState.CLEANING_APP_CACHE),
                junkAdapter.getSelectedPaths(JunkCleanAdapter.CleaningState.CLEANING_JUNK_FOLDER),
                junkAdapter.getSelectedPaths(JunkCleanAdapter.CleaningState.CLEANING_JUNK_FILE),
                junkAdapter.getSelectedPaths(JunkCleanAdapter.CleaningState.CLEANING_APKS),
                junkAdapter.allAppCacheSelected());

        cleanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // The adapter starts on the first category, and onCleanProgress moves it on each time a
        // category reports 100.
        junkAdapter.setCleaningState(JunkCleanAdapter.CleaningState.CLEANING_APP_CACHE);
        // cleanTask is now set, so refreshButtons takes its cleaning branch and keeps both buttons
        // hidden.
        refreshButtons();
    }

    /**
     * Switches to the done screen. justNow is true only from onCreate when no clean was due, and
     * it shows the cleaned-just-now text instead of the byte count.
     */
    private void finishCleaning(boolean justNow) {
        state = STATE_DONE;
        junkAdapter.setCleaningState(JunkCleanAdapter.CleaningState.CLEANING_DONE);
        // Clearing the static task sends refreshButtons to its idle branch, where STATE_DONE keeps
        // both buttons hidden.
        cleanTask = null;
        if (cleanedSize == 0) {
            cleanedSize = 4;
        }
        findViewById(R.id.stop_button).setVisibility(View.INVISIBLE);
        findViewById(R.id.clean_button).setVisibility(View.INVISIBLE);
        if (justNow)
            infoText.setText(R.string.cleaned_just_now);
        else
            infoText.setText(getResources().getString(R.string.junk_cleaned_fmt,
                    FileSizeUtils.formatSize(cleanedSize)));

        // The promos get the list view, the good-condition view and the native ad view, which may
        // still be null if no ad has loaded yet.
        PromoHelper.showPromos(this,
                findViewById(R.id.recyclerView),
                findViewById(R.id.tv_good_condition),
                nativeAdView);

        AppCompatImageView resultView = findViewById(R.id.result_icon);
        // Plays the alert-to-ok animation on the result icon.
        AnimatedVectorDrawableCompat drawable = AnimatedVectorDrawableCompat.create(this, R.drawable.anim_alert2ok);
        resultView.setImageDrawable(drawable);
        drawable.start();
        collapsingToolbar.setTitle(getResources().getString(R.string.operation_cleaning_completed));
    }

    /**
     * There are three cases. While scanning, only Stop shows and the ring restarts at 0. While
     * idle, the list is refreshed and Clean shows only if there is junk and the screen is not done;
     * with no junk, Stop (labelled Back) stays until done. While cleaning, both buttons are hidden.
     */
    void refreshButtons() {
        if (JunkScanner.getOrCreate(this).isScanning()) {
            progressRing.setProgress(0);
            progressRing.setVisibility(View.VISIBLE);
            findViewById(R.id.stop_button).setVisibility(View.VISIBLE);
            findViewById(R.id.clean_button).setVisibility(View.INVISIBLE);
        } else {
            if (cleanTask == null) {
                // This refresh also runs on every onResume, so the list is rebuilt from the
                // adapter each time the screen returns.
                junkAdapter.refresh();
                junkAdapter.notifyDataSetChanged();
                progressRing.setVisibility(View.INVISIBLE);

                if (state != STATE_DONE && junkAdapter.hasSelection()) {
                    findViewById(R.id.stop_button).setVisibility(View.INVISIBLE);
                    findViewById(R.id.clean_button).setVisibility(View.VISIBLE);
                } else {
                    // With nothing selected before done, Stop stays visible; after a scan with no
                    // junk, onScanFinished has relabelled it Back.
                    findViewById(R.id.stop_button).setVisibility(state != STATE_DONE ? View.VISIBLE : View.INVISIBLE);
                    findViewById(R.id.clean_button).setVisibility(View.INVISIBLE);
                }
            } else {
                findViewById(R.id.stop_button).setVisibility(View.INVISIBLE);
                findViewById(R.id.clean_button).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Called when cache results are ready; it pins the display at the 50% midpoint between the two
     * scan phases.
     */
    @Override
    public void onResultsPublished() {
        collapsingToolbar.setTitle(getText(R.string.scanning_junk) + "(50%)");
        infoText.setText(R.string.prepare_junk_scan_hint);
        progressRing.setProgress(50);
    }

    @Override
    public void onItemScanned(JunkScanner.ItemProgress progress) {
        // Cache-phase progress fills the first half of the ring: a reported 80 becomes 80 * 50 /
        // 100 = 40. Progress without an item only shows its file path, if one is given.
        if (progress.item != null) {
            infoText.setText("");
            int percent = progress.percent * 50 / 100;
            collapsingToolbar.setTitle(getText(R.string.scanning_cache) + ":" + progress.item.label);
            progressRing.setProgress(percent);

        } else {
            if (progress.filePath != null) {
                infoText.setText(progress.filePath);
            }
        }
    }

    /**
     * Path-phase progress fills the second half: a reported 60 becomes 50 + 30 = 80. Updates
     * within 100 ms of the last one shown are dropped, so some paths never appear.
     */
    @Override
    public void onPathScanned(JunkScanner.PathProgress progress) {

        long now = System.currentTimeMillis();
        if ((now - lastUpdateTime) > 100) {
            int percent = 50 + progress.percent * 50 / 100;
            lastUpdateTime = now;
            infoText.setText(progress.path);
            collapsingToolbar.setTitle(getText(R.string.scanning_junk) + "(" + percent + "%)");
            progressRing.setProgress(percent);
        }

    }

    @Override
    public void onScanCancelled() {
        // Nothing is touched once the activity is finishing or destroyed. Otherwise a cancelled
        // scan ends the same way as a finished one, and refreshButtons runs again at the end of
        // onScanFinished.
        if (!isFinishing() && !isDestroyed()) {
            refreshButtons();
            state = STATE_SCANNED;
            onScanFinished();
        }
    }

    /**
     * Ends the scan phase after a completed or cancelled scan, and rebuilds the result screen when
     * onCreate restores a scanned or paused state. It hides the banner, lets the screen sleep,
     * stops the animation and shows the result icon before choosing between the no-junk and
     * junk-found layouts.
     */
    @Override
    public void onScanFinished() {
        state = STATE_SCANNED;
        bannerContainer.setVisibility(View.INVISIBLE);

        try {
            // Undoes the keep-screen-on flag set in onCreate; any failure is swallowed.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable ignored) {
        }

        junkAdapter.refresh();
        junkAdapter.notifyDataSetChanged();
        progressRing.setVisibility(View.INVISIBLE);

        AppCompatImageView resultView = findViewById(R.id.result_icon);
        // The animation may never have been created, for example on restore with no scan running,
        // so both references are null-checked.
        if (scanAnimDrawable != null)
            scanAnimDrawable.stop();
        if (scanAnimImage != null)
            scanAnimImage.setVisibility(View.INVISIBLE);
        resultView.setVisibility(View.VISIBLE);

        TextView stopButton = findViewById(R.id.stop_button);

        collapsingToolbar.setTitle(getResources().getString(R.string.junk_cleaner));

        // With no selection, the list is hidden, Stop becomes Back and promos take its place;
        // otherwise the selected total is formatted into the found message.
        if (!junkAdapter.hasSelection()) {
            findViewById(R.id.recyclerView).setVisibility(View.INVISIBLE);
            resultView.setImageResource(R.drawable.ic_ok_icon);
            infoText.setText(getResources().getString(R.string.no_junk_found));

            stopButton.setText(R.string.back);
            PromoHelper.showPromos(this,
                    findViewById(R.id.recyclerView),
                    findViewById(R.id.tv_good_condition),
                    nativeAdView);
        } else {
            findViewById(R.id.recyclerView).setVisibility(View.VISIBLE);
            resultView.setImageResource(R.drawable.ic_alert_icon);
            infoText.setText(getResources().getString(R.string.junk_found_fmt,
                    FileSizeUtils.formatSize(junkAdapter.getTotalSelectedSize())));
        }

        refreshButtons();
    }

    @Override
    public void onClick(View view) {
        // Clean starts a clean; Stop goes through stopOrExit, which stops a scan, abandons a clean
        // or closes the screen. Other ids are ignored.
        int id = view.getId();
        if (id != R.id.clean_button) {
            if (id == R.id.stop_button) {
                stopOrExit();
            }
        } else {
            startCleaning();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cancels and drops any task left in the static field by an earlier instance, whose clean
        // was saved as paused.
        if (cleanTask != null) {
            cleanTask.cancel(false);
        }
        cleanTask = null;
        try {
            // Keeps the screen on while scanning; onScanFinished clears the flag again.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable ignored) {
        }

        setContentView(R.layout.activity_junk_clean);

        nativeAdView = null;

        appBarLayout = findViewById(R.id.appbar_layout);
        bannerContainer = findViewById(R.id.bannerContainer);
        // Find the toolbar view inside the activity layout
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Sets the Toolbar to act as the ActionBar for this Activity window.
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(view -> onNavigateBack(view) );

        findViewById(R.id.stop_button).setOnClickListener(this);
        findViewById(R.id.clean_button).setOnClickListener(this);

        progressRing = findViewById(R.id.progress_bar);

        infoText = findViewById(R.id.info_text);

        collapsingToolbar = findViewById(R.id.tb_layout);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // FileSizeUtils applies the app's own setup to the list.
        FileSizeUtils.setupRecyclerView(this, recyclerView);

        junkAdapter = new JunkCleanAdapter();
        recyclerView.setAdapter(junkAdapter);

        scanAnimImage = null;
        scanAnimDrawable = null;

        // Starts at zero and is overwritten from the bundle on restore.
        cleanedSize = 0;
        if (savedInstanceState == null) {
            state = STATE_INIT;
            // A fresh open scans only when a clean is due. The time is saved before the scan
            // starts, so reopening soon after shows the done screen through finishCleaning(true).
            if (CleanerPrefs.isJunkCleanDue(this)) {
                CleanerPrefs.setLastJunkCleanTime(this, System.currentTimeMillis());
                JunkScanner.getOrCreate(this).startScan();
                startScanAnimation();
            } else {
                finishCleaning(true);
            }
        } else {
            // A saved STATE_CLEANING never appears here, because onSaveInstanceState turns it into
            // STATE_CLEANING_PAUSED.
            state = savedInstanceState.getInt(STATE_KEY, STATE_INIT);
            cleanedSize = savedInstanceState.getLong(CLEANED_SIZE_KEY, 0);

            // If the shared scanner is still running, only the animation is restarted; its
            // callbacks resume once onResume re-adds this activity as a listener.
            if (!JunkScanner.getOrCreate(this).isScanning()) {
                if (state == STATE_SCANNED ||
                        state == STATE_CLEANING_PAUSED) {
                    onScanFinished();
                } else if (state == STATE_DONE) {
                    finishCleaning(false);
                }
            } else {
                startScanAnimation();
            }
        }
        // Ads are requested last, after every view they depend on has been found.
        setUpNativeAd();
        setUpBannerAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases both ads and drops the view reference so none of them is kept past the
        // activity.
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }

        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        nativeAdView = null;
    }

    @Override
    protected void onPause() {
        // Pauses the banner, then unregisters from the scanner so no callbacks arrive while
        // paused. getInstance may return null when no scanner exists, hence the check.
        if (adView != null) {
            adView.pause();
        }

        super.onPause();

        JunkScanner junkScanner = JunkScanner.getInstance();
        if (junkScanner != null) {
            junkScanner.removeListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }
        // Buttons are synced with the current scanner and task state before the listener is
        // re-added.
        refreshButtons();

        JunkScanner junkScanner = JunkScanner.getInstance();
        if (junkScanner != null) {
            junkScanner.addListener(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A clean in progress is saved as paused, and this also changes the live state field. The
        // task carries on in the static field, but the next onCreate cancels it and the restored
        // screen shows the scan result again.
        if (state == STATE_CLEANING) {
            state = STATE_CLEANING_PAUSED;
        }
        outState.putInt(STATE_KEY, state);
        outState.putLong(CLEANED_SIZE_KEY, cleanedSize);
    }

    /**
     * Runs on the main thread from CleanTask.onProgressUpdate. The update's running total replaces
     * cleanedSize. A category's 100 comes only from its closing or empty-list update, because the
     * loops cap at 99, and it moves the adapter to the next category; APKs at 100 finish the
     * screen.
     */
    public void onCleanProgress(CleanTask.ProgressUpdate progressUpdate) {
        cleanedSize = progressUpdate.bytesCleaned;
        infoText.setText(getResources().getString(R.string.junk_cleaned_fmt,
                FileSizeUtils.formatSize(cleanedSize)));
        if (progressUpdate.currentPath != null) {
            // The current path is shown while items are processed; closing updates carry null and
            // show the generic cleaning title.
            collapsingToolbar.setTitle(progressUpdate.currentPath);
        } else {
            collapsingToolbar.setTitle(getResources().getString(R.string.operation_cleaning));
        }

        switch (progressUpdate.category) {
            case CLEANING_APP_CACHE:
                junkAdapter.setProgress(
                        JunkCleanAdapter.CleaningState.CLEANING_APP_CACHE,
                        progressUpdate.progress);
                if (progressUpdate.progress == 100) {
                    junkAdapter.setCleaningState( JunkCleanAdapter.CleaningState.CLEANING_JUNK_FOLDER);
                }
                break;
            case CLEANING_JUNK_FOLDER:
                junkAdapter.setProgress(
                        JunkCleanAdapter.CleaningState.CLEANING_JUNK_FOLDER,
                        progressUpdate.progress);
                if (progressUpdate.progress == 100) {
                    junkAdapter.setCleaningState( JunkCleanAdapter.CleaningState.CLEANING_JUNK_FILE);
                }
                break;
            case CLEANING_JUNK_FILE:
                junkAdapter.setProgress(
                        JunkCleanAdapter.CleaningState.CLEANING_JUNK_FILE,
                        progressUpdate.progress);
                if (progressUpdate.progress == 100) {
                    junkAdapter.setCleaningState( JunkCleanAdapter.CleaningState.CLEANING_APKS);
                }
                break;
            case CLEANING_APKS:
                junkAdapter.setProgress(
                        JunkCleanAdapter.CleaningState.CLEANING_APKS,
                        progressUpdate.progress);
                if (progressUpdate.progress == 100) {
                    finishCleaning(false);
                }
                break;
            default:
                break;
        }

        junkAdapter.notifyDataSetChanged();
    }


    void stopOrExit() {
        JunkScanner scanner = JunkScanner.getInstance();
        // A running scan is stopped and the screen stays open. A running clean is cancelled
        // without interrupt, cleared and the screen closes. With neither running, the screen just
        // closes.
        if (scanner != null && scanner.isScanning()) {
            JunkScanner.getInstance().stopScan();
        } else if (cleanTask != null) {
            cleanTask.cancel(false);
            cleanTask = null;
            finish();
        } else {
            finish();
        }
    }

    /**
     * True when any of the four categories has at least one selected path; a null list counts as
     * empty.
     */
    boolean hasJunkToClean() {
        List<String> cachePaths = junkAdapter.getSelectedPaths(JunkCleanAdapter.CleaningState.CLEANING_APP_CACHE);
        if (cachePaths != null && cachePaths.size() > 0) {
            return true;
        }

        List<String> junkFoldersPaths = junkAdapter.getSelectedPaths(JunkCleanAdapter.CleaningState.CLEANING_JUNK_FOLDER);
        if (junkFoldersPaths != null && junkFoldersPaths.size() > 0) {
            return true;
        }

        List<String> junkFilesPaths = junkAdapter.getSelectedPaths(JunkCleanAdapter.CleaningState.CLEANING_JUNK_FILE);
        if (junkFilesPaths != null && junkFilesPaths.size() > 0) {
            return true;
        }

        List<String> apkFilePaths = junkAdapter.getSelectedPaths(JunkCleanAdapter.CleaningState.CLEANING_APKS);
        return apkFilePaths != null && apkFilePaths.size() > 0;
    }

    /**
     * Cleans the four categories in a fixed order: app caches, junk folders, junk files, then
     * APKs, and stops before the next item once cancelled. Updates go to the activity given at
     * construction through onProgressUpdate on the main thread.
     */
    static class CleanTask extends AsyncTask<Void, CleanTask.ProgressUpdate, Void> {
        /**
         * Sum of all four list sizes, used as the divisor for the overall percent.
         */
        int totalItems;
        /**
         * Per-category counts of processed items; the overall percent adds the counts of all
         * finished categories to the current one.
         */
        int appCacheDone = 0;
        int junkFolderDone = 0;
        int junkFileDone = 0;
        int apkDone = 0;
        long cleanedBytes;
        List<String> appCachePaths;
        List<String> junkFolderPaths;
        List<String> junkFilePaths;
        List<String> apkPaths;
        final boolean includeSystem;

        /**
         * Receives every progress update and also serves as the Context for JunkScanner calls.
         */
        JunkCleanActivity activity;

        public CleanTask(JunkCleanActivity activity,
                         List<String> appCachePaths,
                         List<String> junkFolderPaths,
                         List<String> junkFilePaths,
                         List<String> apkPaths,
                         boolean includeSystem) {
            this.activity = activity;
            this.appCachePaths = appCachePaths;
            this.junkFolderPaths = junkFolderPaths;
            this.junkFilePaths = junkFilePaths;
            this.apkPaths = apkPaths;
            this.includeSystem = includeSystem;

            totalItems = 0;
            cleanedBytes = 0;

            if (appCachePaths != null) totalItems += appCachePaths.size();
            if (junkFolderPaths != null) totalItems += junkFolderPaths.size();
            if (junkFilePaths != null) totalItems += junkFilePaths.size();
            if (apkPaths != null) totalItems += apkPaths.size();

            // Forced to at least 1, so the percent divisions in doInBackground never divide by
            // zero.
            if (totalItems == 0) {
                totalItems = 1;
            }
        }

        /**
         * Every category follows one pattern. An empty list publishes 100 at once and sleeps 500
         * ms. Otherwise each item is processed, the category value is capped at 99, an update goes
         * out when the overall percent rises, and the thread sleeps 10 ms per point gained. A
         * final update with 100 then closes the category.
         */
        @Override
        protected Void doInBackground(Void... args) {
            long last = System.currentTimeMillis();
            long now;
            int categoryProgress;
            int percent = 0;
            int publishedPercent;

            if (appCachePaths.size() == 0) {
                publishProgress(new ProgressUpdate(JunkCleanAdapter.CleaningState.CLEANING_APP_CACHE, null, 100, 0, cleanedBytes));

                try {
                    Thread.sleep(500);
                } catch (Throwable ignored) {
                }
            } else {
                // publishedPercent restarts at 0 for each category while percent continues from
                // earlier ones, so the first item of a later category nearly always publishes.
                publishedPercent = 0;
                for (String packageName : appCachePaths) {
                    if (isCancelled()) return null;
                    // Bytes returned by the scanner's package clean are added to the running
                    // total.
                    long bytes = JunkScanner.getOrCreate(activity).cleanPackage(packageName);

                    cleanedBytes += bytes;

                    appCacheDone++;

                    categoryProgress = appCacheDone * 100 / appCachePaths.size();
                    if (categoryProgress >= 100) categoryProgress = 99;
                    // With 3 caches among 10 items, after the second cache percent is 2 * 100 / 10
                    // = 20 and the category value is 2 * 100 / 3 = 66.
                    percent = (appCacheDone) * 100 / totalItems;
                    if (percent > publishedPercent) {
                        publishProgress(new ProgressUpdate(JunkCleanAdapter.CleaningState.CLEANING_APP_CACHE, packageName, categoryProgress, percent, cleanedBytes));
                        try {
                            // Rising from 10 to 20 sleeps 100 ms, so larger jumps pause longer.
                            Thread.sleep(10 * (percent - publishedPercent));
                        } catch (Throwable ignored) {
                        }
                        publishedPercent = percent;
                    }
                }
                // The last percent is carried into the following categories, including their
                // empty-list updates.
                publishProgress(new ProgressUpdate(JunkCleanAdapter.CleaningState.CLEANING_APP_CACHE, null, 100, percent, cleanedBytes));
            }

            if (junkFolderPaths.size() == 0) {
                publishProgress(new ProgressUpdate(JunkCleanAdapter.CleaningState.CLEANING_JUNK_FOLDER, null, 100, percent, cleanedBytes));
                try {
                    Thread.sleep(500);
                } catch (Throwable ignored) {
                }
            } else {
                publishedPercent = 0;
                for (String path : junkFolderPaths) {
                    if (isCancelled()) return null;
                    try {
                        // A failed folder deletion is swallowed, and the folder still counts as
                        // done with no bytes added.
                        long bytes = JunkScanner.getOrCreate(activity).deleteFolder(path);
                        cleanedBytes += bytes;
                    } catch (Throwable ignored) {
                    }
                    junkFolderDone++;
                    categoryProgress = junkFolderDone * 100 / junkFolderPaths.size();
                    if (categoryProgress >= 100) categoryProgress = 99;
                    percent = (appCacheDone + junkFolderDone) * 100 / totalItems;
                    now = System.currentTimeMillis();
                    // Folders and files also publish after 100 ms without an update, so the shown
                    // path moves even while the percent holds; the sleep applies only when the
                    // percent rose.
                    if (percent > publishedPercent || now - last > 100) {
                        publishProgress(new ProgressUpdate(JunkCleanAdapter.CleaningState.CLEANING_JUNK_FOLDER, path, categoryProgress, percent, cleanedBytes));
                        if (percent > publishedPercent) {
                            try {
                                Thread.sleep(10 * (percent - publishedPercent));
                            } catch (Throwable ignored) {
                            }
                        }
                        publishedPercent = percent;
                        last = now;
                    }
                }
                publishProgress(new ProgressUpdate(JunkCleanAdapter.CleaningState.CLEANING_JUNK_FOLDER, null, 100, percent, cleanedBytes));
            }

            if (junkFilePaths.size() == 0) {
                publishProgress(new ProgressUpdate(JunkCleanAdapter.CleaningState.CLEANING_JUNK_FILE, null, 100, percent, cleanedBytes));
                try {
                    Thread.sleep(500);
                } catch (Throwable ignored) {
                }
            } else {
                publishedPercent = 0;
                for (String path : junkFilePaths) {
                    if (isCancelled()) return null;
                    File f = new File(path);
                    // The size is read before deleting and is added whether or not the delete
                    // succeeds.
                    long bytes = f.length();
                    cleanedBytes += bytes;
                    //noinspection ResultOfMethodCallIgnored
                    f.delete();
                    junkFileDone++;

                    categoryProgress = junkFileDone * 100 / junkFilePaths.size();
                    if (categoryProgress >= 100) categoryProgress = 99;
                    percent = (appCacheDone + junkFolderDone + junkFileDone) * 100 / totalItems;
                    now = System.currentTimeMillis();
                    if (percent > publishedPercent || now - last > 100) {
                        publishProgress(new ProgressUpdate(JunkCleanAdapter.CleaningState.CLEANING_JUNK_FILE, path, categoryProgress, percent, cleanedBytes));
                        if (percent > publishedPercent) {
                            try {
                                Thread.sleep(10 * (percent - publishedPercent));
                            } catch (Throwable ignored) {
                            }
                        }
                        publishedPercent = percent;
                        last = now;
                    }
                }
                publishProgress(new ProgressUpdate(JunkCleanAdapter.CleaningState.CLEANING_JUNK_FILE, null, 100, percent, cleanedBytes));
            }

            if (apkPaths.size() == 0) {
                publishProgress(new ProgressUpdate(JunkCleanAdapter.CleaningState.CLEANING_APKS, null, 100, percent, cleanedBytes));
                try {
                    Thread.sleep(500);
                } catch (Throwable ignored) {
                }
            } else {
                publishedPercent = 0;
                for (String path : apkPaths) {
                    if (isCancelled()) return null;
                    File f = new File(path);
                    long bytes = f.length();
                    cleanedBytes += bytes;

                    //noinspection ResultOfMethodCallIgnored
                    f.delete();
                    apkDone++;
                    categoryProgress = apkDone * 100 / apkPaths.size();
                    if (categoryProgress >= 100) categoryProgress = 99;
                    // After the last APK, the four counts sum to totalItems, so percent reaches
                    // 100 unless every list was empty.
                    percent = (appCacheDone + junkFolderDone + junkFileDone + apkDone) * 100 / totalItems;
                    if (percent > publishedPercent) {
                        publishProgress(new ProgressUpdate(JunkCleanAdapter.CleaningState.CLEANING_APKS, path, categoryProgress, percent, cleanedBytes));
                        try {
                            Thread.sleep(10 * (percent - publishedPercent));
                        } catch (Throwable ignored) {
                        }
                        publishedPercent = percent;
                    }
                }
                publishProgress(new ProgressUpdate(JunkCleanAdapter.CleaningState.CLEANING_APKS, null, 100, percent, cleanedBytes));
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(ProgressUpdate... progress) {
            super.onProgressUpdate(progress);
            // Only the first element is read; every publishProgress call in this task passes
            // exactly one update.
            ProgressUpdate update = progress[0];
            if (activity != null) activity.onCleanProgress(update);
        }

        @Override
        protected void onPostExecute(Void dummy) {
            super.onPostExecute(dummy);
        }

        /**
         * progress is the category's 0–100 value, totalProgress the overall percent, bytesCleaned
         * the running total so far, and currentPath is null on category-closing updates.
         */
        static class ProgressUpdate {
            public JunkCleanAdapter.CleaningState category;
            public int progress;
            public int totalProgress;
            public long bytesCleaned;
            public String currentPath;


            public ProgressUpdate(JunkCleanAdapter.CleaningState category,
                                  String currentPath,
                                  int progress,
                                  int totalProgress,
                                  long bytesCleaned) {
                this.category = category;
                this.progress = progress;
                this.totalProgress = totalProgress;
                this.bytesCleaned = bytesCleaned;
                this.currentPath = currentPath;
            }
        }

    }

    // Applies the app's colours and button style to a native ad view.
    public static void styleNativeAd(Context context, NativeAdView adView) {
        AdViewBinder.styleNativeAdView(context,adView, R.color.native_ad_bg, R.color.textColorAD, R.color.textColorAD, R.color.textColorAction, R.drawable.ad_button_selector, R.color.textColorAD);
    }

    /**
     * The toolbar's navigation button behaves exactly like Back, going through stopOrExit.
     */
    private void onNavigateBack(View view) {
        stopOrExit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through stopOrExit, so during a scan it stops the scan instead of leaving.
        // Other keys return false without reaching the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            stopOrExit();
            return true;
        }
        return false;
    }
}
