/*
 * Runs a big-file scan and delete flow on one screen, driven by the state field and two static
 * background tasks. onCreate starts a BigFilesScanTask, or re-points surviving tasks at the new
 * instance after recreation. updateScanProgress and showScanResult, then updateCleanProgress and
 * showCleanResult, fill the progress and result views; each result method clears its static task
 * field. startCleaning hands the adapter's list to a DeleteFilesTask, and the list is saved to the
 * Bundle only in the scan-done and review states. Clicking a row opens a GalleryView overlay whose
 * grow and shrink animations share the start* fields, and banner and native ads are loaded
 * alongside.
 */
package com.rennovan.phonecleaner.bigfilescleaner;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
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

import com.rennovan.phonecleaner.R;
import com.rennovan.phonecleaner.gallery.GalleryAdapter;
import com.rennovan.phonecleaner.gallery.GalleryView;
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

public class BigFilesCleanActivity extends AppCompatActivity
        implements View.OnClickListener, BigFileAdapter.OnItemActionListener,
        GalleryAdapter.OnItemCheckListener
{
    /**
     * Static so a running task outlives a configuration change; the new instance reattaches it
     * with setActivity. Null means no scan is in progress or it was stopped.
     */
    static BigFilesScanTask scanTask;
    /**
     * Static for the same reason as scanTask; null once showCleanResult runs or the user stops the
     * clean.
     */
    static DeleteFilesTask cleanTask;
    private static final int STATE_SCANNING = 0;
    private static final int STATE_SCAN_DONE = 1;
    private static final int STATE_CLEANING = 2;
    private static final int STATE_CLEANED = 3;
    private static final int STATE_REVIEW = 4;  // after clean button clicked, there are more files left
    /**
     * One of the STATE_ constants; written by onCreate, showScanResult, startCleaning and
     * showCleanResult, and saved in onSaveInstanceState to choose what to rebuild.
     */
    int state;
    BigFileAdapter adapter;
    /**
     * Non-null while the gallery overlay is open, so stopOrFinish closes the overlay before
     * finishing the activity.
     */
    GalleryView detailPopup;
    TextView stopButton, deleteButton;
    TextView infoText;
    CollapsingToolbarLayout toolbarLayout;
    AppBarLayout appBarLayout;
    RingProgressBar progressBar;
    FrameLayout resultParent;
    AppCompatImageView resultIcon;
    AnimatedVectorDrawableCompat scanAnimation;
    AppCompatImageView scanAnimImage;
    /**
     * Time of the last progress repaint in milliseconds, shared by the scan and clean progress
     * methods to throttle updates.
     */
    long lastProgressUpdate;
    AdView bannerAdView;

    private static final String KEY_DATA = "data";
    private static final String KEY_STATE = "state";
    private static final String BANNER_AD_UNIT = "YOUR_BANNER_AD_UNIT_ID";

    private static final String NATIVE_AD_ID = "YOUR_NATIVE_AD_UNIT_ID";
    /**
     * Latest loaded native ad, kept so it can be destroyed when replaced or in onDestroy;
     * nativeAdView is its populated view, handed to PromoHelper on the result screen.
     */
    NativeAd nativeAd;
    NativeAdView nativeAdView;
    FrameLayout bannerContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_big_files_clean);

        resultParent = findViewById(R.id.result_parent);
        bannerContainer = findViewById(R.id.bannerContainer);

        detailPopup = null;
        lastProgressUpdate = 0;

        stopButton = findViewById(R.id.stop_button);
        stopButton.setOnClickListener(this);
        deleteButton = findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(this);
        infoText = findViewById(R.id.info_text);
        toolbarLayout = findViewById(R.id.tb_layout);
        appBarLayout = findViewById(R.id.appbar_layout);
        resultIcon = findViewById(R.id.result_icon);
        progressBar = findViewById(R.id.progress_bar);
        scanAnimImage = findViewById(R.id.scan_anim_image);
        scanAnimation = AnimatedVectorDrawableCompat.create(this, R.drawable.scan_anim);

        RecyclerView rv = findViewById(R.id.recyclerView);

        adapter = new BigFileAdapter(new ArrayList<>(), this);
        adapter.setOnItemActionListener(this);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.group_divider));
        rv.addItemDecoration(dividerItemDecoration);

        final BigFilesCleanActivity activity = this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onNavigationClicked(view));

        // On a fresh start, or a restore whose scan or clean was lost with its process, any scan
        // still left from an earlier instance is stopped first. Otherwise two scans would report
        // to this activity.
        if (savedInstanceState == null || (scanTask == null && cleanTask == null
                && (savedInstanceState.getInt(KEY_STATE) == STATE_SCANNING || savedInstanceState.getInt(KEY_STATE) == STATE_CLEANING))) {
            // A task kept in the static field from an earlier instance is cancelled, and the
            // native scanner is told to stop as well.
            if (scanTask != null) {
                NativeFileUtil.stopRunning();
                scanTask.cancel(true);
            }
            try {
                // The screen is kept on while scanning; showScanResult clears the flag. Errors
                // from the window are ignored.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Throwable e) {
            }
            startScanAnimation();
            scanTask = new BigFilesScanTask(this);
            // Runs on the thread pool rather than the default serial executor, so it does not wait
            // behind other AsyncTasks.
            scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            state = STATE_SCANNING;
        } else {
            // The restored state is set on the field; showScanResult or showCleanResult below may
            // change it again.
            state = savedInstanceState.getInt(KEY_STATE);
            if (scanTask != null) {
                try {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } catch (Throwable e) {
                }
                // Re-points the surviving scan at this instance so its progress and result reach
                // the new views.
                scanTask.setActivity(this);
                if (state == STATE_SCANNING)
                    startScanAnimation();
            }
            if (cleanTask != null) {
                cleanTask.setActivity(this);
            }
            if (state == STATE_SCAN_DONE) {
                // readSavedFiles may return null, which showScanResult treats the same as an empty
                // result.
                showScanResult(readSavedFiles(savedInstanceState));
            }
            else if (state == STATE_REVIEW)
                // Shown as a result: with nothing checked, showCleanResult would report it cleaned.
                showScanResult(readSavedFiles(savedInstanceState));
            else if (state == STATE_CLEANED)
                showCleanResult(null);
        }

        loadNativeAd();
        bannerAdView = null;
        // Posted so the banner is built after onCreate has returned and the container is attached;
        // the lambda captures the activity through the final local.
        bannerContainer.post(() -> activity.loadBannerAdDeferred());
    }

    private void onNavigationClicked(View view) {
        stopOrFinish();
    }

    /**
     * Separate method so the posted lambda has a single call target; it just forwards to
     * loadBannerAd.
     */
    private void loadBannerAdDeferred() {
        loadBannerAd();
    }

    void onCleanHookEmpty() {
    }

    void onScanHookEmpty() {
    }

    private void loadBannerAd() {
        // Replaces whatever the container holds with a fresh AdView; the adaptive size is computed
        // from the container before the request is made.
        bannerAdView = new AdView(this);
        bannerAdView.setAdUnitId(BANNER_AD_UNIT);
        bannerContainer.removeAllViews();
        bannerContainer.addView(bannerAdView);

        AdSize adSize = AdSizeHelper.getAdaptiveBannerSize(this, bannerContainer);
        bannerAdView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        bannerAdView.loadAd(adRequest);
        // Reserves the banner's height in the container up front so the layout does not jump when
        // the ad arrives.
        bannerContainer.setMinimumHeight(adSize.getHeightInPixels(this));
    }

    private void loadNativeAd() {
        AdLoader.Builder builder = new AdLoader.Builder(this, NATIVE_AD_ID);
        // Each loaded ad replaces the previous one, which is destroyed first, so at most one
        // native ad is held at a time.
        builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd ad) {
                // Discard the ad if the activity is going away
                if (isDestroyed() || isFinishing() || isChangingConfigurations()) {
                    ad.destroy();
                    return;
                }

                if (nativeAd != null) {
                    nativeAd.destroy();
                }

                // Inflated with a null parent because the view is not shown here; it is only
                // passed to PromoHelper when a result screen appears, and it stays null if no ad
                // has loaded by then.
                NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.ad_unified_packed, null);
                AdViewBinder.populateNativeAdView(ad, adView);
                JunkCleanActivity.styleNativeAd(BigFilesCleanActivity.this, adView);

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

        AdLoader adLoader = builder.withAdListener(new AdListener() {
            // Load failures are ignored; nativeAdView then stays null.
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
            }
        }).build();
        AdRequest request = new AdRequest.Builder().build();
        adLoader.loadAd(request);
        if (request.isTestDevice(this))
            Toast.makeText(this, "is test", Toast.LENGTH_SHORT).show();
    }

    /**
     * Loops the scan animation by starting it again each time it ends; showScanResult calls stop
     * to end the loop.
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

                if (scanAnimation != null && scanAnimImage != null) {
                    // The restart is posted rather than run inside the end callback, so it happens
                    // after the drawable finishes its own end handling.
                    scanAnimImage.post(this::restartAnimation);
                }
            }

            private void restartAnimation() {
                scanAnimation.start();
            }
        });

        scanAnimImage.setImageDrawable(scanAnimation);
        scanAnimation.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bannerAdView != null)
            bannerAdView.resume();
    }

    @Override
    protected void onPause() {
        if (bannerAdView != null)
            bannerAdView.pause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_STATE, state);

        switch (state) {
            case STATE_SCANNING:
                break;
            case STATE_SCAN_DONE:
                saveFileList(outState, adapter.getFiles());
                break;
            case STATE_CLEANING:
                break;
            case STATE_CLEANED:
                break;
            case STATE_REVIEW:
                saveFileList(outState, adapter.getFiles());
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bannerAdView != null) {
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
     * The cast requires the adapter's list to be an ArrayList; any other List type throws
     * ClassCastException here.
     */
    private void saveFileList(Bundle outState, List<BigFilesScanTask.BigFileInfo> files) {
        outState.putParcelableArrayList(KEY_DATA, (ArrayList<? extends Parcelable>) files);
    }

    /**
     * Returns null when no list was stored under KEY_DATA.
     */
    private List<BigFilesScanTask.BigFileInfo> readSavedFiles(Bundle savedInstanceState) {
        ArrayList<BigFilesScanTask.BigFileInfo> files = savedInstanceState.getParcelableArrayList(KEY_DATA);
        return files;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The shared menu's auto_select item is always removed. Of the other two, select_all goes
        // when everything is checked, and otherwise unselect_all goes when nothing is checked.
        // When only some items are checked, both stay.
        getMenuInflater().inflate(R.menu.duplicated_files_cleaner_menu, menu);
        menu.removeItem(R.id.auto_select);

        if (adapter.isAllChecked())
            menu.removeItem(R.id.select_all);
        else if (adapter.isNoneChecked())
            menu.removeItem(R.id.unselect_all);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The delete task reads the check marks as it goes, so they stay as they are meanwhile.
        if (cleanTask != null) return true;
        int id = item.getItemId();
        if (id == R.id.select_all) {
            adapter.checkAll();
            // Refreshes the selected-size text and rebuilds the menu so the select and unselect
            // items match the new state.
            onSelectionChanged();
            return true;
        }
        else if (id == R.id.unselect_all) {
            adapter.uncheckAll();
            onSelectionChanged();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Back and stop share this order: cancel a running scan, then a running clean, then close the
     * gallery overlay, and only then finish. The task field is nulled in either case, so a second
     * press skips past it.
     */
    private void stopOrFinish() {
        if (scanTask != null) {
            if (scanTask.getStatus() == AsyncTask.Status.RUNNING)
                scanTask.cancel(false);
            else
                finish();
            scanTask = null;
        }
        else if (cleanTask != null) {
            if (cleanTask.getStatus() == AsyncTask.Status.RUNNING)
                cleanTask.cancel(false);
            else
                finish();
            cleanTask = null;
        }
        else if (detailPopup != null) {
            detailPopup = null;
            hideDetailPopup();
        }
        else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through stopOrFinish instead of the default handling; other keys are reported
        // as unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            stopOrFinish();
            return true;
        }

        return false;
    }

    /**
     * Plays showDetailPopup in reverse over 300 ms using the start values it stored. If no popup
     * was shown first, those floats are still 0 and the overlay shrinks to nothing at the
     * top-left.
     */
    void hideDetailPopup() {
        Resources res = getResources();
        int color = res.getColor(R.color.main_bg_color);

        // The background fades from the main colour back to white, the reverse of the fade-in.
        ValueAnimator colorAnimator =
                ValueAnimator.ofObject(new ArgbEvaluator(), color, Color.WHITE);
        colorAnimator.setDuration(300);
        colorAnimator.addUpdateListener(this::applyFadeOutColor);
        colorAnimator.start();

        resultParent.setPivotX(0.5f);
        resultParent.setPivotY(0.5f);
        PropertyValuesHolder translationY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y,
                0, startTranslationY);
        PropertyValuesHolder translationX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X,
                0, startTranslationX);
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f, startScaleX);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f, startScaleY);

        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(resultParent, translationX, translationY,
                scaleX, scaleY);
        objectAnimator.setDuration(300);
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // After the shrink, the overlay is emptied and hidden, and its transforms are
                // reset to identity so the next showDetailPopup starts from a clean transform.
                resultParent.removeAllViews();
                resultParent.setVisibility(View.INVISIBLE);
                resultParent.setTranslationX(0);
                resultParent.setTranslationY(0);
                resultParent.setScaleX(1.0f);
                resultParent.setScaleY(1.0f);
                detailPopup = null;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        objectAnimator.start();
    }

    private float startTranslationY, startTranslationX, startScaleX, startScaleY;

    /**
     * Converts each BigFileInfo to a GalleryItem with the same path and check mark, keeping the
     * adapter's order so list positions match gallery positions.
     */
    List<GalleryAdapter.GalleryItem> toGalleryItems() {
        List<BigFilesScanTask.BigFileInfo> files = adapter.getFiles();
        List<GalleryAdapter.GalleryItem> items = new ArrayList<>();
        for (BigFilesScanTask.BigFileInfo info : files) {
            items.add(new GalleryAdapter.GalleryItem(info.path, info.checked));
        }
        return items;
    }

    /**
     * Grows the overlay from the clicked row to full size over 300 ms while the background fades
     * from white to the main colour. The start values are kept in fields for hideDetailPopup.
     */
    void showDetailPopup(View view) {
        resultParent.setVisibility(View.VISIBLE);

        Resources res = getResources();
        int color = res.getColor(R.color.main_bg_color);

        ValueAnimator valueAnimator =
                ValueAnimator.ofObject(new ArgbEvaluator(), Color.WHITE, color);
        valueAnimator.setDuration(300);
        valueAnimator.addUpdateListener(this::applyFadeInColor);
        valueAnimator.start();

        resultParent.setPivotX(0.5f);
        resultParent.setPivotY(0.5f);

        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int[] myLocation = new int[2];
        resultParent.getLocationOnScreen(myLocation);

        // Vertical offset of the row from the overlay's top on screen; for example, a row at y 600
        // over an overlay at y 200 gives a start translation of 400.
        startTranslationY = location[1] - myLocation[1];
        PropertyValuesHolder translationY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y,
                startTranslationY, 0);
        startTranslationX = location[0];
        PropertyValuesHolder translationX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X,
                startTranslationX, 0);

        // Start scale is the row's size as a fraction of the overlay's measured size; a 1080x200
        // row in a 1080x1800 overlay gives scaleX 1.0 and scaleY about 0.111.
        startScaleX = (float) view.getWidth() /resultParent.getMeasuredWidth();
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, startScaleX, 1.0f);
        startScaleY = (float) view.getHeight() / resultParent.getMeasuredHeight();
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, startScaleY, 1.0f);

        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(resultParent, translationX, translationY,
                scaleX, scaleY);
        objectAnimator.setDuration(300);
        objectAnimator.start();
    }

    private void applyFadeInColor(ValueAnimator animator) {
        resultParent.setBackgroundColor((Integer) animator.getAnimatedValue());
    }

    private void applyFadeOutColor(ValueAnimator animator) {
        resultParent.setBackgroundColor((Integer) animator.getAnimatedValue());
    }

    @Override
    public void onItemClick(int position, View view) {
        // Builds the gallery from the current list, opened at the clicked position, with this
        // activity as its check listener, and adds it full-size to the overlay before animating.
        detailPopup = GalleryView.create(this, this, toGalleryItems(), position);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        resultParent.addView(detailPopup.getView(), lp);
        showDetailPopup(view);
    }

    @Override
    public void onItemChecked(int position, boolean checked) {
        // The check mark is written into the adapter's own list object, so totals, saving and the
        // delete task all see it; only that row is redrawn.
        BigFilesScanTask.BigFileInfo info = adapter.getFiles().get(position);
        info.checked = checked;
        adapter.notifyItemChanged(position);
        onSelectionChanged();
    }

    @Override
    public void onSelectionChanged() {
        String totalBigFilesSelected = getResources().getString(R.string.big_files_selected_fmt,
                FileSizeUtils.formatSize(totalCheckedSize(adapter.getFiles())));
        infoText.setText(totalBigFilesSelected);
        invalidateOptionsMenu();
    }

    public void updateScanProgress(String filename, int percent) {
        long t = System.currentTimeMillis();
        // Repaints at most once every 100 ms. A negative difference, from the clock going
        // backwards, also forces a repaint; with the last update at 1000, a call at 1050 is
        // skipped and one at 1101 is shown.
        if (t - lastProgressUpdate < 0 || t - lastProgressUpdate > 100) {
            infoText.setText(filename);
            progressBar.setProgress(percent);
            lastProgressUpdate = t;
        }
    }

    public void showScanResult(List<BigFilesScanTask.BigFileInfo> files) {
        // Clearing the static field marks the scan as finished, so stopOrFinish and onCreate no
        // longer treat it as running.
        scanTask = null;

        stopButton.setVisibility(View.INVISIBLE);
        scanAnimation.stop();
        scanAnimImage.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        state = STATE_SCAN_DONE;
        bannerContainer.setVisibility(View.INVISIBLE);
        try {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable e) {
        }

        RecyclerView rv = findViewById(R.id.recyclerView);
        // An empty or null result shows the success icon and promos instead of the list; the
        // delete button stays hidden, so there is nothing to clean.
        if (files == null || files.size() == 0) {
            resultIcon.setVisibility(View.VISIBLE);
            AnimatedVectorDrawableCompat anim =
                    AnimatedVectorDrawableCompat.create(this, R.drawable.anim_progress2ok);
            resultIcon.setImageDrawable(anim);
            anim.start();
            PromoHelper.showPromos(this, rv, findViewById(R.id.tv_good_condition), nativeAdView);

            infoText.setText(R.string.no_big_files_found);
            toolbarLayout.setTitle(getResources().getString(R.string.big_files_cleaner));
        }
        else {
            rv.setVisibility(View.VISIBLE);
            String totalBigFilesSelected = getResources().getString(R.string.big_files_selected_fmt,
                    FileSizeUtils.formatSize(totalCheckedSize(files)));
            infoText.setText(totalBigFilesSelected);
            toolbarLayout.setTitle(getResources().getString(R.string.big_files_cleaner));
            // The list passed in becomes the adapter's list, and later check marks are written
            // into it.
            adapter.setFiles(files);
            deleteButton.setVisibility(View.VISIBLE);
        }
        invalidateOptionsMenu();
    }

    /**
     * Adds up the sizes of the checked entries only; for checked files of 300 and 200 bytes and an
     * unchecked one of 500, it returns 500.
     */
    long totalCheckedSize(List<BigFilesScanTask.BigFileInfo> files) {
        long totalSize = 0;
        for (BigFilesScanTask.BigFileInfo info : files) {
            if (info.checked) {
                totalSize += info.size;
            }
        }

        return totalSize;
    }

    void startCleaning() {
        // Nothing checked means nothing to delete, so a snackbar is shown and the state stays as
        // it was.
        if (adapter.isNoneChecked()) {
            Snackbar.make(findViewById(R.id.parent_layout), R.string.no_item_selected, Snackbar.LENGTH_SHORT)
                    .show();
            return;
        }
        state = STATE_CLEANING;
        appBarLayout.setExpanded(true);
        cleanTask = new DeleteFilesTask(this);
        // The task gets the adapter's own list, not a copy, which is why onOptionsItemSelected
        // ignores select and unselect while cleanTask is set.
        cleanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adapter.getFiles());
        deleteButton.setVisibility(View.INVISIBLE);
        stopButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        toolbarLayout.setTitle(getResources().getString(R.string.operation_cleaning));
        RecyclerView rv = findViewById(R.id.recyclerView);
        // The list is hidden during deletion so rows cannot be clicked or re-checked while the
        // task reads them.
        rv.setVisibility(View.INVISIBLE);
    }

    /**
     * Same 100 ms throttle as updateScanProgress, sharing lastProgressUpdate.
     */
    public void updateCleanProgress(String filename, int percent) {
        long t = System.currentTimeMillis();
        if (t - lastProgressUpdate < 0 || t - lastProgressUpdate > 100) {
            infoText.setText(filename);
            progressBar.setProgress(percent);
            lastProgressUpdate = t;
        }
    }

    public void showCleanResult(List<BigFilesScanTask.BigFileInfo> files) {
        cleanTask = null;

        stopButton.setVisibility(View.INVISIBLE);
        deleteButton.setVisibility(View.INVISIBLE);

        // Despite its name, this flag stays true only when files is null or no returned entry is
        // still checked. Both cases are treated as a full clean; onCreate passes null when
        // restoring the cleaned state.
        boolean allChecked = true;
        if (files != null)
            for(BigFilesScanTask.BigFileInfo info : files) {
                if (info.checked) {
                    allChecked = false;
                    break;
                }
            }

        RecyclerView rv = findViewById(R.id.recyclerView);
        if (allChecked) {   // everything is cleaned
            progressBar.setVisibility(View.INVISIBLE);
            resultIcon.setVisibility(View.VISIBLE);
            AnimatedVectorDrawableCompat anim =
                    AnimatedVectorDrawableCompat.create(this, R.drawable.anim_progress2ok);
            resultIcon.setImageDrawable(anim);
            anim.start();

            state = STATE_CLEANED;

            PromoHelper.showPromos(this, rv, findViewById(R.id.tv_good_condition), nativeAdView);

            // The size is read from the adapter's list, which still holds the checked entries
            // given to the task. After a restore that list is empty, so the total is 0 and the
            // text is cleared.
            long totalCleaned = totalCheckedSize(adapter.getFiles());
            if (totalCleaned != 0) {
                String totalBigFilesSelected = getResources().getString(R.string.big_files_cleaned_fmt,
                        FileSizeUtils.formatSize(totalCleaned));
                infoText.setText(totalBigFilesSelected);
            }
            else
                infoText.setText("");
            toolbarLayout.setTitle(getResources().getString(R.string.operation_cleaning_completed));
        }
        else {  // still some items left
            // Some entries are still checked, so the returned list is shown again for review, and
            // the delete button comes back for another attempt.
            state = STATE_REVIEW;
            progressBar.setVisibility(View.INVISIBLE);
            toolbarLayout.setTitle(getResources().getString(R.string.big_files_cleaner));
            rv.setVisibility(View.VISIBLE);
            adapter.setFiles(files);
            adapter.notifyDataSetChanged();

            String totalBigFilesSelected = getResources().getString(R.string.big_files_selected_fmt,
                    FileSizeUtils.formatSize(totalCheckedSize(adapter.getFiles())));
            infoText.setText(totalBigFilesSelected);

            deleteButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The delete button starts cleaning; the stop button cancels or leaves through the same
        // path as back.
        if (id == R.id.delete_button) {
            startCleaning();
            return;
        }

        else if (id == R.id.stop_button) {
            stopOrFinish();
            return;
        }
    }
}
