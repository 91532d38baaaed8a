/*
 * Runs a screen that scans for blurry images, lists them in a three-column grid with check marks,
 * deletes the checked ones and then shows a result with promos. The scan and delete tasks are held
 * in static fields, so they outlive a recreated activity; onCreate either starts a fresh scan or
 * hands the surviving task the new activity through setActivity. The public progress and finish
 * methods move the int state between scanning, result, cleaning, cleaned and selecting.
 * onSaveInstanceState stores that state, and in the result and selecting states it also stores the
 * file list. Tapping a tile opens a full-screen gallery overlay that grows out of the tile and
 * shrinks back into it, while a native ad and a banner load alongside.
 */
package com.rennovan.phonecleaner.blurimagescleaner;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.rennovan.phonecleaner.R;
import com.rennovan.phonecleaner.gallery.GalleryAdapter;
import com.rennovan.phonecleaner.gallery.GalleryView;
import com.rennovan.phonecleaner.junkcleaner.JunkCleanActivity;
import com.rennovan.phonecleaner.nativefileutil.NativeFileUtil;
import com.rennovan.phonecleaner.promos.PromoHelper;
import com.rennovan.phonecleaner.utils.FileSizeUtils;
import com.rennovan.phonecleaner.widget.RingProgressBar;
import com.enlightment.admoblib.AdSizeHelper;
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

public class BlurImagesCleanActivity extends AppCompatActivity implements View.OnClickListener, BlurImagesAdapter.OnItemActionListener, GalleryAdapter.OnItemCheckListener {
    /**
     * Screen phases. STATE_SELECTING is reached only when a finished clean returns a list that
     * still has checked entries, and it looks like STATE_RESULT except for its name.
     */
    private static final int STATE_SCANNING = 0, STATE_RESULT = 1, STATE_CLEANING = 2, STATE_CLEANED = 3, STATE_SELECTING = 4;
    /**
     * One of the STATE_ values. It is saved under "state" and read back in onCreate to pick how
     * the screen is rebuilt.
     */
    int state;
    /**
     * Static so that a running scan survives activity recreation. It is null when no scan is
     * tracked, and onScanFinished and handleBackAction both clear it.
     */
    static BlurImagesScanTask scanTask = null;
    /**
     * Static for the same reason as scanTask. onCleanFinished and handleBackAction clear it, and a
     * non-null value blocks select-all and unselect-all.
     */
    static DeleteFilesTask cleanTask = null;
    TextView stopButton, deleteButton, infoText;
    CollapsingToolbarLayout collapsingToolbar;
    AppBarLayout appBarLayout;
    AppCompatImageView resultIcon, scanAnimImage;
    RingProgressBar progressBar;
    BlurImagesAdapter adapter;
    /**
     * Time in milliseconds of the last progress repaint. Scan and clean progress share it, so both
     * are throttled against the same clock.
     */
    long lastProgressTime;
    AdView adView;
    /**
     * The loaded native ad this activity owns. It is destroyed when a newer ad replaces it and in
     * onDestroy.
     */
    NativeAd nativeAd;
    /**
     * View for nativeAd, inflated with no parent. It stays null until an ad loads, and showPromos
     * receives it as it is at that moment.
     */
    NativeAdView nativeAdView;
    /**
     * Container for the gallery preview overlay. The same view is moved, scaled and recoloured by
     * the show and hide animations.
     */
    FrameLayout resultParent;
    FrameLayout bannerContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blur_images_clean);
        nativeAdView = null;
        resultParent = findViewById(R.id.result_parent);
        bannerContainer = findViewById(R.id.bannerContainer);
        lastProgressTime = 0;
        previewOverlay = null;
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
        // Created once per activity instance and shared by startScanAnimation and onScanFinished,
        // which stops it.
        scanAnimDrawable = AnimatedVectorDrawableCompat.create(this, R.drawable.scan_anim);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        adapter = new BlurImagesAdapter(new ArrayList<>(), this);
        adapter.setOnItemActionListener(this);

        // setup recycler view
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));

        // adapter
        recyclerView.setAdapter(adapter);

        FileSizeUtils.setupRecyclerView(this, recyclerView);

        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        ((Toolbar)findViewById(R.id.toolbar)).setNavigationOnClickListener(this::onNavigationClick);

        // A fresh start, or a restore whose scan or clean was lost with its process.
        if (savedInstanceState == null || (scanTask == null && cleanTask == null
                && (savedInstanceState.getInt("state") == STATE_SCANNING || savedInstanceState.getInt("state") == STATE_CLEANING))) {
            // Configure task
            if(scanTask != null) {
                // A scan task left over from an earlier instance has its native work stopped and
                // is cancelled before a new one replaces it in the static field.
                NativeFileUtil.stopRunning();
                scanTask.cancel(true);
            }
            try {
                // Keeps the display awake while scanning. onScanFinished clears the flag, and any
                // failure to set it is ignored.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Throwable ignored) {
            }
            startScanAnimation();
            scanTask = new BlurImagesScanTask(this);
            scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            state = STATE_SCANNING;
        } else {
            // Restore path: at least one task survived, or the saved state did not involve running
            // work.
            int savedState = savedInstanceState.getInt("state");
            state = savedState;
            if (scanTask != null) {
                try {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } catch (Throwable ignored) {
                }
                // Points the surviving task at this new instance, so its later progress and finish
                // calls reach live views.
                scanTask.setActivity(this);
                if (savedState == STATE_SCANNING) {
                    startScanAnimation();
                }
            }
            if (cleanTask != null) {
                cleanTask.setActivity(this);
            }
            if (savedState == STATE_RESULT) {
                List<BlurImagesScanTask.BlurFileInfo> list = getSavedFileList(savedInstanceState);
                // Rebuilds the grid straight from the list saved in onSaveInstanceState, without
                // scanning again.
                onScanFinished(list);
            } else if (savedState == STATE_SELECTING) {
                // Shown as a result: with nothing checked, onCleanFinished would report it cleaned.
                List<BlurImagesScanTask.BlurFileInfo> list = getSavedFileList(savedInstanceState);
                onScanFinished(list);
            } else if (savedState == STATE_CLEANED) {
                // A null result counts as everything cleaned. The adapter still holds its fresh
                // empty list, so the freed total comes out as 0 and the info text is left empty.
                onCleanFinished(null);
            }
        }

        // The native ad starts loading early, so it may be ready when a result screen hands
        // nativeAdView to showPromos.
        loadNativeAd();
        adView = null;
        // Posted so the banner is built after onCreate returns, once the container is attached,
        // because the adaptive size is computed from that container.
        bannerContainer.post(this::loadBannerAdDeferred);
    }

    private void onNavigationClick(View v) {
        handleBackAction();
    }

    /**
     * Inflates the shared menu and removes auto_select in every case. When all entries are checked
     * it drops select_all, and when none are checked it drops unselect_all; invalidateOptionsMenu
     * triggers a rebuild after each selection change.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.duplicated_files_cleaner_menu, menu);
        menu.removeItem(R.id.auto_select);
        if (adapter.isAllChecked()) {
            menu.removeItem(R.id.select_all);
        } else if (adapter.isNoneChecked()) {
            menu.removeItem(R.id.unselect_all);
        }
        return true;
    }

    /**
     * Back is routed through handleBackAction so it cancels work before leaving. Any other key
     * returns false without calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackAction();
            return true;
        }
        return false;
    }

    private void loadBannerAdDeferred() {
        loadBannerAd();
    }

    /**
     * Adds the AdView to the container before sizing it, then sets the container's minimum height
     * to the ad height so the layout reserves that space.
     */
    private void loadBannerAd() {
        adView = new AdView(this);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        bannerContainer.removeAllViews();
        bannerContainer.addView(adView);
        AdSize adSize = AdSizeHelper.getAdaptiveBannerSize(this, bannerContainer);
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        bannerContainer.setMinimumHeight(adSize.getHeightInPixels(BlurImagesCleanActivity.this));
    }

    private void loadNativeAd() {
        AdLoader.Builder builder = new AdLoader.Builder(this, "YOUR_NATIVE_AD_UNIT_ID");
        builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd unifiedNativeAd) {
                // An ad that arrives after the activity is finishing, destroyed or recreating is
                // destroyed at once, so it is never attached to a dead screen.
                if (BlurImagesCleanActivity.this.isDestroyed() || BlurImagesCleanActivity.this.isFinishing() || BlurImagesCleanActivity.this.isChangingConfigurations()) {
                    unifiedNativeAd.destroy();
                    return;
                }
                // Any earlier ad is destroyed before the new one replaces it, so only one NativeAd
                // is held.
                NativeAd natAd = BlurImagesCleanActivity.this.nativeAd;
                if (natAd != null) {
                    natAd.destroy();
                }
                // Inflated without a parent. It is attached later by showPromos, which
                // receives null if no ad has arrived by the time a result is shown.
                NativeAdView adView = (NativeAdView) BlurImagesCleanActivity.this.getLayoutInflater().inflate(R.layout.ad_unified_packed, null);
                com.enlightment.admoblib.AdViewBinder.populateNativeAdView(unifiedNativeAd, adView);
                JunkCleanActivity.styleNativeAd(BlurImagesCleanActivity.this, adView);
                BlurImagesCleanActivity.this.nativeAd = unifiedNativeAd;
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

        // A failed load does nothing, so nativeAdView stays null and showPromos gets null.
        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
            }
        }).build();

        AdRequest adRequest = new AdRequest.Builder().build();
        adLoader.loadAd(adRequest);
        // When the request reports a test device, a short toast saying so appears.
        if (adRequest.isTestDevice(this))
            Toast.makeText(this, "is test", Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The delete task reads the check marks as it goes, so they stay as they are meanwhile.
        if (cleanTask != null) return true;
        int itemId = item.getItemId();
        // Each branch changes every check mark, then calls onSelectionChanged to refresh the size
        // summary and the menu.
        if (itemId == R.id.unselect_all) {
            adapter.deselectAll();
            onSelectionChanged();
            return true;
        } else if (itemId == R.id.select_all) {
            adapter.selectAll();
            onSelectionChanged();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Works through in priority order: a scan, then a clean, then an open preview, and only then
     * finishes. A running task gets cancel(false), which does not interrupt its thread, and its
     * field is nulled at once. For example, a first back press during a scan cancels it and nulls
     * scanTask, and a second press finishes the activity when no preview is open. A task that
     * exists but is not RUNNING finishes the activity directly.
     */
    private void handleBackAction() {
        if (scanTask != null) {
            if (scanTask.getStatus() == AsyncTask.Status.RUNNING) {
                scanTask.cancel(false);
            } else {
                finish();
            }
            scanTask = null;
        } else if (cleanTask != null) {
            if (cleanTask.getStatus() == AsyncTask.Status.RUNNING) {
                cleanTask.cancel(false);
            } else {
                finish();
            }
            cleanTask = null;
        } else if (previewOverlay != null) {
            // Cleared before the hide animation starts, so a second back press during the 300 ms
            // shrink finishes the activity rather than hiding again.
            previewOverlay = null;
            hidePreviewOverlay();
        } else {
            finish();
        }
    }

    AnimatedVectorDrawableCompat scanAnimDrawable;

    /**
     * Makes the one-shot vector animation loop. The end callback posts a restart to the image view
     * instead of restarting inside the callback itself.
     */
    private void startScanAnimation() {
        scanAnimDrawable.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
            @Override
            public void onAnimationStart(Drawable drawable) {
                super.onAnimationStart(drawable);
            }

            @Override
            public void onAnimationEnd(Drawable drawable) {
                super.onAnimationEnd(drawable);
                // Restarts only while both the drawable and the image view are still set.
                if (BlurImagesCleanActivity.this.scanAnimDrawable != null && BlurImagesCleanActivity.this.scanAnimImage != null)
                    BlurImagesCleanActivity.this.scanAnimImage.post(() -> { restartAnimation(); });
            }

            private void restartAnimation() {
                scanAnimDrawable.start();
            }
        });
        scanAnimImage.setImageDrawable(scanAnimDrawable);
        scanAnimDrawable.start();
    }

    void onScanStartedHook() {}

    /**
     * Returns the list stored under "data", or null when there is none. onScanFinished treats null
     * the same as an empty list.
     */
    private List<BlurImagesScanTask.BlurFileInfo> getSavedFileList(Bundle state) {
        List<BlurImagesScanTask.BlurFileInfo> result = state.getParcelableArrayList("data");
        return result;
    }

    /**
     * Adds up the size of checked entries only. For example, checked files of 2 MB and 3 MB plus
     * an unchecked 1 MB give 5 MB, and an empty list gives 0.
     */
    long totalCheckedSize(List<BlurImagesScanTask.BlurFileInfo> list) {
        long ret = 0;
        for(BlurImagesScanTask.BlurFileInfo info : list)
            if (info.checked)
                ret += info.size;
        return ret;
    }

    void onCleanStartedHook() {

    }

    void startCleaning() {
        // With nothing checked, a snackbar appears and the state stays unchanged.
        if (adapter.isNoneChecked()) {
            Snackbar.make(findViewById(R.id.parent_layout), R.string.no_item_selected, Snackbar.LENGTH_LONG).show();
            return;
        }
        state = STATE_CLEANING;
        // Expands the app bar so the progress ring in it can be seen during the delete.
        appBarLayout.setExpanded(true);

        cleanTask = new DeleteFilesTask(this);
        // The task receives the adapter's own list, not a copy.
        cleanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adapter.getFileInfos());

        deleteButton.setVisibility(View.INVISIBLE);
        stopButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        collapsingToolbar.setTitle(getResources().getString(R.string.operation_cleaning));
        // The grid is hidden rather than removed, so onCleanFinished can show it again in the
        // selecting case.
        findViewById(R.id.recyclerView).setVisibility(View.INVISIBLE);
    }

    private void saveFileList(Bundle state, List<BlurImagesScanTask.BlurFileInfo> list) {
        // The raw cast needs the list to actually be an ArrayList, otherwise it throws
        // ClassCastException. The adapter starts with an ArrayList, and setData may replace it
        // with a task result or a restored list.
        state.putParcelableArrayList("data", (ArrayList)list);
    }

    /**
     * Makes one gallery item for every entry, checked or not, in adapter order. This lets a tile
     * position from onItemClick and a position coming back in onItemChecked refer to the same
     * file.
     */
    List<GalleryAdapter.GalleryItem> buildSelectedItems() {
        List<BlurImagesScanTask.BlurFileInfo> list = adapter.getFileInfos();
        List<GalleryAdapter.GalleryItem> result = new ArrayList<>();
        for(BlurImagesScanTask.BlurFileInfo info : list)
            result.add(new GalleryAdapter.GalleryItem(info.path, info.checked));
        return result;
    }

    /**
     * Ends the scan phase: clears scanTask, stops the looping animation, hides the banner and lets
     * the screen sleep again. A non-empty result fills the grid and shows the checked total. A
     * null or empty one shows the success icon and promos with whatever native ad view has loaded
     * so far.
     */
    public void onScanFinished(List<BlurImagesScanTask.BlurFileInfo> result) {
        scanTask = null;
        bannerContainer.setVisibility(View.INVISIBLE);
        stopButton.setVisibility(View.INVISIBLE);
        scanAnimDrawable.stop();
        scanAnimImage.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        state = STATE_RESULT;
        try {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable ignored) {
        }
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        if (result != null && result.size() != 0) {
            recyclerView.setVisibility(View.VISIBLE);
            String summary = getResources().getString(R.string.blur_images_selected_fmt, FileSizeUtils.formatSize(totalCheckedSize(result)));
            infoText.setText(summary);
            collapsingToolbar.setTitle(getResources().getString(R.string.blur_images_cleaner));
            adapter.setData(result);
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            // no item was found
            resultIcon.setVisibility(View.VISIBLE);
            AnimatedVectorDrawableCompat drawable = AnimatedVectorDrawableCompat.create(this, R.drawable.anim_progress2ok);
            resultIcon.setImageDrawable(drawable);
            drawable.start();
            PromoHelper.showPromos(this, recyclerView, findViewById(R.id.tv_good_condition), nativeAdView);
            infoText.setText(R.string.no_blur_images_found);
            collapsingToolbar.setTitle(getResources().getString(R.string.blur_images_cleaner));
        }
        // Rebuilds the menu so the select options match the check marks just loaded.
        invalidateOptionsMenu();
    }

    /**
     * Drops any update that comes within 100 ms of the last shown one. For example, after a
     * repaint at t=1000, a call at t=1050 is skipped and one at t=1101 is shown. A negative
     * difference, from a clock moved back, is shown and resets the timer. The last percent before
     * the finish call can be skipped as a result.
     */
    public void showScanProgress(String filename, int percent) {
        long now = System.currentTimeMillis();
        long diff = now - lastProgressTime;
        if (diff >= 0 && diff <= 100) {
            // too fast to update UI
            return;
        }
        lastProgressTime = now;
        infoText.setText(filename);
        progressBar.setProgress(percent);
    }

    /**
     * A null result, or one with no entry still checked, leads to the cleaned screen. Any checked
     * entry in the result puts the screen back into selecting, with that list in the grid.
     */
    public void onCleanFinished(List<BlurImagesScanTask.BlurFileInfo> result) {
        cleanTask = null;
        stopButton.setVisibility(View.INVISIBLE);
        deleteButton.setVisibility(View.INVISIBLE);
        boolean cleanAll = true;
        if (result != null) {
            for (BlurImagesScanTask.BlurFileInfo info : result) {
                if (info.checked) {
                    cleanAll = false;
                    break;
                }
            }
        }
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        if (cleanAll) {
            progressBar.setVisibility(View.INVISIBLE);
            resultIcon.setVisibility(View.VISIBLE);
            AnimatedVectorDrawableCompat drawable = AnimatedVectorDrawableCompat.create(this, R.drawable.anim_progress2ok);
            resultIcon.setImageDrawable(drawable);
            drawable.start();
            state = STATE_CLEANED;
            PromoHelper.showPromos(this, recyclerView, findViewById(R.id.tv_good_condition), nativeAdView);
            // The freed size is the checked total of the adapter's current list, not of result,
            // and a zero total leaves the info text empty.
            long saved = totalCheckedSize(adapter.getFileInfos());
            if (saved != 0) {
                String saveString = getResources().getString(R.string.blur_images_cleaned_fmt, FileSizeUtils.formatSize(saved));
                infoText.setText(saveString);
            } else {
                infoText.setText("");
            }
            collapsingToolbar.setTitle(getResources().getString(R.string.operation_cleaning_completed));
        } else {
            state = STATE_SELECTING;
            progressBar.setVisibility(View.INVISIBLE);
            collapsingToolbar.setTitle(getResources().getString(R.string.blur_images_cleaner));
            recyclerView.setVisibility(View.VISIBLE);
            // The list is swapped in and the whole grid is redrawn, because positions and check
            // marks may all have changed.
            adapter.setData(result);
            adapter.notifyDataSetChanged();
            String summary = getResources().getString(R.string.blur_images_selected_fmt, FileSizeUtils.formatSize(totalCheckedSize(adapter.getFileInfos())));
            infoText.setText(summary);
            deleteButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the same 100 ms throttle as showScanProgress and the same lastProgressTime.
     */
    public void showCleanProgress(String filename, int percent) {
        long now = System.currentTimeMillis();
        long diff = now - lastProgressTime;
        if (diff >= 0 && diff <= 100) {
            // too fast to update UI
            return;
        }
        lastProgressTime = now;
        infoText.setText(filename);
        progressBar.setProgress(percent);
    }

    @Override
    protected void onPause() {
        // The banner exists only once the posted loadBannerAd has run, hence the null checks here
        // and in onResume and onDestroy.
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
        nativeAdView = null;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.stop_button) {
            // The stop button shares the back logic, so it cancels the running task the same way.
            handleBackAction();
        } else if (id == R.id.delete_button) {
            startCleaning();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("state", state);
        // A file list is saved only when a grid is on show. Scanning and cleaning rely on the
        // surviving static task, or on a fresh scan when that task is gone, and the cleaned state
        // needs no list.
        if (state == STATE_RESULT) {
            saveFileList(outState, adapter.getFileInfos());
        } else if(state == STATE_SELECTING) {
            saveFileList(outState, adapter.getFileInfos());
        }
    }

    @Override
    public void onSelectionChanged() {
        String summary = getResources().getString(R.string.blur_images_selected_fmt, FileSizeUtils.formatSize(totalCheckedSize(adapter.getFileInfos())));
        infoText.setText(summary);
        invalidateOptionsMenu();
    }

    /**
     * Non-null while the preview overlay is open, and handleBackAction reads it to decide whether
     * back closes the preview.
     */
    GalleryView previewOverlay;
    /**
     * Start transform captured by showPreviewOverlayFrom, so hidePreviewOverlay can shrink the
     * overlay back onto the same tile.
     */
    private float startTranslationY, startTranslationX, startScaleX, startScaleY;

    @Override
    public void onItemClick(int pos, View view) {
        // Gives the gallery every entry along with this activity as its check listener, then fills
        // resultParent with it and animates it out of the tapped tile.
        previewOverlay = GalleryView.create(this, this, buildSelectedItems(), pos);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        resultParent.addView(previewOverlay.getView(), layoutParams);
        showPreviewOverlayFrom(view);
    }

    /**
     * Fades the overlay background from the main background colour back to white while reversing
     * the grow animation over 300 ms. Only when the animation ends are the overlay views removed,
     * the transforms reset and previewOverlay cleared.
     */
    void hidePreviewOverlay() {
        int colorFrom = getResources().getColor(R.color.main_bg_color);
        int colorTo = Color.WHITE;
        ValueAnimator colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimator.setDuration(300);
        colorAnimator.addUpdateListener(this::onOverlayColorOut);
        colorAnimator.start();

        // Pivot values are in pixels, so 0.5 puts the pivot practically at the top-left corner.
        // Scaling then shrinks toward the corner that the translation moves onto the tile.
        resultParent.setPivotX(0.5f);
        resultParent.setPivotY(0.5f);
        PropertyValuesHolder translationY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, startTranslationY);
        PropertyValuesHolder translationX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, startTranslationX);
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1, startScaleX);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1, startScaleY);
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(resultParent, translationX, translationY, scaleX, scaleY);
        objectAnimator.setDuration(300);
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                resultParent.removeAllViews();
                resultParent.setVisibility(View.INVISIBLE);
                resultParent.setTranslationX(0);
                resultParent.setTranslationY(0);
                resultParent.setScaleX(1);
                resultParent.setScaleY(1);
                previewOverlay = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        objectAnimator.start();
    }

    /**
     * Starts resultParent at the tile's position and size, then animates it to fill the container
     * in 300 ms. With a 360 px wide tile in a 1080 px wide container, startScaleX is 0.333, which
     * grows to 1. The Y offset is measured from the container's top on screen, while the X offset
     * uses the tile's screen x as it is.
     */
    void showPreviewOverlayFrom(View view) {
        resultParent.setVisibility(View.VISIBLE);

        int colorFrom = Color.WHITE;
        int colorTo = getResources().getColor(R.color.main_bg_color);
        ValueAnimator colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimator.setDuration(300);
        colorAnimator.addUpdateListener(this::onOverlayColorIn);
        colorAnimator.start();

        resultParent.setPivotX(0.5f);
        resultParent.setPivotY(0.5f);
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        int[] parentLoc = new int[2];
        resultParent.getLocationOnScreen(parentLoc);
        startTranslationY = loc[1] - parentLoc[1];
        PropertyValuesHolder translationY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, startTranslationY, 0);
        startTranslationX = loc[0];
        PropertyValuesHolder translationX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, startTranslationX, 0);
        // Uses measured sizes, so the container must already have been laid out. An INVISIBLE view
        // still is.
        startScaleX = ((float)view.getWidth()) / resultParent.getMeasuredWidth();
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, startScaleX, 1);
        startScaleY = ((float)view.getHeight()) / resultParent.getMeasuredHeight();
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, startScaleY, 1);
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(resultParent, translationX, translationY, scaleX, scaleY);
        objectAnimator.setDuration(300);
        objectAnimator.start();
    }

    /**
     * Sets the overlay background to each colour the evaluator produces on the way in.
     * onOverlayColorOut does the same on the way out.
     */
    private void onOverlayColorIn(ValueAnimator animator) {
        resultParent.setBackgroundColor((Integer) animator.getAnimatedValue());
    }

    private void onOverlayColorOut(ValueAnimator animator) {
        resultParent.setBackgroundColor((Integer) animator.getAnimatedValue());
    }

    /**
     * Called with a position in gallery order, which matches adapter order. It writes the flag
     * into the adapter's list, redraws that tile and refreshes the summary and menu.
     */
    @Override
    public void onItemChecked(int pos, boolean checked) {
        List<BlurImagesScanTask.BlurFileInfo> list = adapter.getFileInfos();
        list.get(pos).checked = checked;
        adapter.notifyItemChanged(pos);
        onSelectionChanged();
    }
}
