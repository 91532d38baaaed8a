/*
 * Runs a background scan for groups of similar images, lists the groups in a three-column
 * expandable grid where files are checked for deletion, and then runs a background clean over
 * those groups. The scan and clean tasks live in static fields, so they outlast recreation of the
 * screen; onCreate points any live task at the new instance and rebuilds the screen from the saved
 * state number and the parcelled groups. The state number moves from scanning to result, then
 * cleaning, then either cleaned or selecting, and decides what onSaveInstanceState writes. Tapping
 * a grid item opens a full-screen gallery preview that grows out of the tapped icon; back shrinks
 * it again. A native ad and a banner ad are loaded alongside.
 */
package com.rennovan.phonecleaner.similarimagescleaner;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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

import org.opencv.android.OpenCVLoader;

/**
 * The activity is itself the click listener for the stop and delete buttons, the item listener for
 * the grid adapter and the check listener for the gallery preview.
 */
public class SimilarImagesCleanActivity extends AppCompatActivity implements View.OnClickListener, ExpandableDuplicateAdapter.ItemActionListener, GalleryAdapter.OnItemCheckListener{
    AppBarLayout appBarLayout;
    NativeAd nativeAd = null;
    NativeAdView nativeAdView = null;
    AdView bannerAdView;
    FrameLayout bannerContainer;
    AppCompatImageView resultIcon;
    TextView deleteButton;
    TextView stopButton;
    RingProgressBar progressBar;
    ExpandableDuplicateAdapter resultAdapter;
    CollapsingToolbarLayout toolbarLayout;
    TextView infoText;
    AppCompatImageView scanAnimImage;
    AnimatedVectorDrawableCompat scanAnimation;
    /**
     * Time of the last progress redraw, shared by the scan and clean throttles; onCreate sets it
     * to 0 so the first report always draws.
     */
    long lastUpdateTime = 0;
    // UI states, saved across configuration changes
    private static final int STATE_SCANNING = 0;
    private static final int STATE_RESULT = 1;
    private static final int STATE_CLEANING = 2;
    private static final int STATE_CLEANED = 3;
    private static final int STATE_SELECTING = 4;
    /**
     * Holds one of the STATE_ values; it is saved under the key "state" and read back in onCreate.
     */
    int state;
    /**
     * Group whose preview is open; onItemChecked writes the gallery's check marks back into this
     * group, so it must match the open preview.
     */
    int groupIndex;
    /**
     * Non-null while a preview is shown; handleBack checks it before finishing the activity.
     */
    GalleryView preview;
    FrameLayout resultParent;
    /**
     * Set by animateExpand so animateCollapse can shrink the preview back to the same icon
     * rectangle.
     */
    private float startTranslationX;
    private float startTranslationY;
    private float startScaleX;
    private float startScaleY;

    /**
     * Static so a running scan outlives recreation of the activity; null means no scan is
     * attached, and onScanFinished and handleBack clear it.
     */
    static SimilarImagesScanTask scanTask = null;
    /**
     * Same lifetime rule as scanTask, for the delete task; onOptionsItemSelected also uses it to
     * block selection changes during a clean.
     */
    static ScanCleanTask cleanTask = null;
    void onScanReset() {

    }
    void onCleanReset() {

    }

    @Override
    public void onClick(View v) {
        // Stop behaves exactly like back, so a running task is cancelled the same way from either
        // control.
        int id = v.getId();
        if (id == R.id.stop_button) {
            handleBack();
        } else if (id == R.id.delete_button) {
            startClean();
        }
    }

    @Override
    public void onCheckChanged(int groupIndex, int itemIndex) {
        updateSelectedInfo();
    }

    @Override
    public void onItemChecked(int idx, boolean checked) {
        List<SimilarImagesScanTask.SimilarFileInfo> list = resultAdapter.getGroups().get(groupIndex);
        list.get(idx).checked = checked;
        resultAdapter.notifyChildChanged(groupIndex, idx);
        onCheckChanged(groupIndex, idx);
    }

    @Override
    public void onItemClick(View icon, int groupIndex, int headIndex) {
        // groupIndex is stored before the preview is built so later checks from the gallery map
        // back to this group.
        this.groupIndex = groupIndex;
        preview = GalleryView.create(this, this, buildPreviewItems(groupIndex), headIndex);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The preview fills resultParent, and the expand animation below shrinks it first to the
        // icon's size and place.
        resultParent.addView(preview.getView(), layoutParams);
        animateExpand(icon);
    }

    /**
     * Reverses animateExpand over 300 ms: the background fades from the main colour to white while
     * resultParent slides and shrinks back to the stored icon rectangle.
     */
    void animateCollapse() {
        int end_color = getResources().getColor(R.color.main_bg_color);
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), end_color, Color.WHITE);
        colorAnimation.setDuration(300);
        colorAnimation.addUpdateListener(this::onCollapseColorUpdate);
        colorAnimation.start();

        // Pivot values are in pixels, so scaling is anchored at the top-left corner, and the
        // translation therefore places that corner on the icon.
        resultParent.setPivotX(0.5f);
        resultParent.setPivotY(0.5f);

        PropertyValuesHolder propertyTranslateY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, startTranslationY);
        PropertyValuesHolder propertyTranslateX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f , startTranslationX);
        PropertyValuesHolder propertyScaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, startScaleX);
        PropertyValuesHolder propertyScaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, startScaleY);

        ObjectAnimator transformAnimator = ObjectAnimator.ofPropertyValuesHolder(resultParent,
                propertyTranslateX, propertyTranslateY,
                propertyScaleX, propertyScaleY);
        transformAnimator.setDuration(300);
        transformAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Once shrunk, the preview view is dropped and every transform is reset to
                // identity, so the next expand starts from a full-size, unmoved parent.
                resultParent.removeAllViews();
                resultParent.setVisibility(View.INVISIBLE);
                resultParent.setTranslationX(0f);
                resultParent.setTranslationY(0f);
                resultParent.setScaleX(1f);
                resultParent.setScaleY(1f);
                preview = null;
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        transformAnimator.start();
    }

    /**
     * Shows resultParent and animates it from the tapped icon's rectangle to full size over 300
     * ms, fading the background from white to the main colour.
     */
    void animateExpand(View icon) {
        resultParent.setVisibility(View.VISIBLE);
        int start_color = getResources().getColor(R.color.main_bg_color);
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), Color.WHITE, start_color);
        colorAnimation.setDuration(300);
        colorAnimation.addUpdateListener(this::onExpandColorUpdate);
        colorAnimation.start();

        resultParent.setPivotX(0.5f);
        resultParent.setPivotY(0.5f);

        int[] location = new int[2];
        icon.getLocationOnScreen(location);

        int[] parent_location = new int[2];
        resultParent.getLocationOnScreen(parent_location);

        // Vertical start is relative to the parent, e.g. icon at screen y 640 and parent at y 240
        // give 400; horizontal start uses the icon's raw screen x.
        startTranslationY = location[1] - parent_location[1];
        PropertyValuesHolder propertyTranslateY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, startTranslationY, 0f);
        startTranslationX = location[0];
        PropertyValuesHolder propertyTranslateX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, startTranslationX, 0f);
        // Start scale is icon size over parent size, e.g. a 120 px icon in a 1080 px parent starts
        // at about 0.111 and grows to 1.
        startScaleX = (float)(icon.getWidth()) / (float)resultParent.getMeasuredWidth();
        PropertyValuesHolder propertyScaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, startScaleX, 1f);
        startScaleY = (float)(icon.getHeight()) / (float)resultParent.getMeasuredHeight();
        PropertyValuesHolder propertyScaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, startScaleY, 1f);

        ObjectAnimator transformAnimator = ObjectAnimator.ofPropertyValuesHolder(resultParent,
                propertyTranslateX, propertyTranslateY,
                propertyScaleX, propertyScaleY);
        transformAnimator.setDuration(300);
        transformAnimator.start();
    }

    /**
     * Applies each interpolated ARGB value as the background colour during the collapse.
     */
    private void onCollapseColorUpdate(final ValueAnimator animator) {
        resultParent.setBackgroundColor((int)animator.getAnimatedValue());
    }

    private void onExpandColorUpdate(final ValueAnimator animator) {
        resultParent.setBackgroundColor((int)animator.getAnimatedValue());
    }

    /**
     * The toolbar's up arrow follows the same path as the back key.
     */
    private void onNavigationClick(View v) {
        handleBack();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // OpenCV is set up before anything else; if the bundled initialisation fails, the native
        // library is loaded by name.
        if (!OpenCVLoader.initDebug()) {
            Log.d("ERROR", "Unable to load OpenCV");
            System.loadLibrary("opencv_java4");
        } else {
            Log.d("SUCCESS", "OpenCV loaded");
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_similar_images_clean);
        nativeAdView = null;
        lastUpdateTime = 0;
        resultParent = findViewById(R.id.result_parent);
        try {
            // Keeps the display on while the scan runs; a failure here is ignored and the screen
            // still works.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable ex) {

        }

        bannerContainer = findViewById(R.id.bannerContainer);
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
        final RecyclerView resView = findViewById(R.id.recyclerView);
        // The same grid manager is handed to the adapter, which needs it for its expandable group
        // layout.
        final GridLayoutManager layoutMan = new GridLayoutManager(this, 3);
        resultAdapter = new ExpandableDuplicateAdapter(layoutMan,
                new ArrayList<>(), this);
        resultAdapter.setListener(this);
        resView.setLayoutManager(layoutMan);
        resView.setAdapter(resultAdapter);
        FileSizeUtils.setupRecyclerView(this, resView);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        if ( savedInstanceState == null || ( scanTask == null && cleanTask == null
                && ( savedInstanceState.getInt("state") == STATE_SCANNING || savedInstanceState.getInt("state") == STATE_CLEANING ) ) ) {
            // A fresh launch, or a restore whose scan or clean was lost with its process. An older
            // scan still held statically has its native file walk stopped first, then that task is
            // cancelled, so two scans never feed one screen.
            if (scanTask != null) {
                NativeFileUtil.stopRunning();
                scanTask.cancel(true);
            }
            startScanAnimation();
            scanTask = new SimilarImagesScanTask(this);
            scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            state = STATE_SCANNING;
        } else {
            // Restore path: any task still held statically is pointed at this new instance so its
            // callbacks reach live views.
            state = savedInstanceState.getInt("state");
            if (scanTask != null) {
                try {
                    // The scan is still running, so the screen stays on again for this new window.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } catch (Throwable ex) {
                }
                scanTask.setActivity(this);
                if ( state == STATE_SCANNING )
                    startScanAnimation();
            }
            if ( cleanTask != null ) {
                cleanTask.setActivity(this);
            }
            if ( state == STATE_RESULT ) {
                // Result screen is rebuilt from the parcelled groups; a null list shows the
                // nothing-found screen.
                List<List<SimilarImagesScanTask.SimilarFileInfo>> deduplicateList = restoreResultList(savedInstanceState);
                onScanFinished(deduplicateList);
            } else if ( state == STATE_SELECTING ) {
                // Shown as a result: with nothing checked, onCleanFinished would report it cleaned.
                List<List<SimilarImagesScanTask.SimilarFileInfo>> deduplicateList = restoreResultList(savedInstanceState);
                onScanFinished(deduplicateList);
            } else if ( state == STATE_CLEANED ) {
                // A null list leaves noneSelected true in onCleanFinished, which routes straight
                // to the completed screen.
                onCleanFinished(null);
            }
        }
        // Ads are requested on every create, fresh or restored.
        loadNativeAd();
        loadBannerAd();
    }

    private List<List<SimilarImagesScanTask.SimilarFileInfo>> restoreResultList(Bundle savedInstanceState) {
        // A missing or zero "data_size" returns null, which onScanFinished treats as no results;
        // otherwise keys "data_0" to "data_(size-1)" are read, e.g. size 3 reads data_0, data_1,
        // data_2.
        int size = savedInstanceState.getInt("data_size", 0);
        if ( size == 0 )
            return null;
        List<List<SimilarImagesScanTask.SimilarFileInfo>> resultList = new ArrayList<>();
        for ( int i = 0; i < size; i++ ) {
            ArrayList<SimilarImagesScanTask.SimilarFileInfo> fileList = savedInstanceState.getParcelableArrayList("data_" + i);
            // A missing group is skipped, so the rebuilt list can be shorter than data_size.
            if ( fileList != null ) {
                resultList.add(fileList);
            }
        }
        return resultList;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the result and selecting states also save the groups; scanning and cleaning save
        // just the state and rely on the static task surviving.
        outState.putInt("state", state);
        if ( state == STATE_RESULT )
            saveResultList(outState, resultAdapter.getGroups());
        else if ( state == STATE_SELECTING )
            saveResultList(outState, resultAdapter.getGroups());
    }

    private void loadNativeAd() {
        // The loaded ad is not shown at once: it is inflated into nativeAdView, which PromoHelper
        // receives when the nothing-found or cleaned screen is shown.
        AdLoader.Builder builder = new AdLoader.Builder(this, "YOUR_NATIVE_AD_UNIT_ID");
        builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd ad) {
                // An ad that arrives while the activity is going away or being recreated is
                // destroyed rather than kept.
                if (isDestroyed() || isFinishing() || isChangingConfigurations()) {
                    ad.destroy();
                } else {
                    // Show the nativeAd.
                    if (nativeAd != null) {
                        // The previous ad is destroyed before being replaced, so at most one
                        // native ad is held.
                        nativeAd.destroy();
                    }
                    NativeAdView adContainer = (NativeAdView)getLayoutInflater().inflate(R.layout.ad_unified_packed, null);
                    AdViewBinder.populateNativeAdView(ad, adContainer);
                    JunkCleanActivity.styleNativeAd(SimilarImagesCleanActivity.this, adContainer);
                    nativeAd = ad;
                    nativeAdView = adContainer;
                }
            }
        });
        // Video ads in the native ad start with sound on.
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(false)
                .build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();

        builder.withNativeAdOptions(adOptions);

        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
            }
        }).build();

        AdRequest adRequest = new AdRequest.Builder().build();
        adLoader.loadAd(adRequest);
        // A toast appears only on a registered test device.
        if (adRequest.isTestDevice(this)) {
            Toast.makeText(this, "is test", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Writes "data_size" and one parcelable list per group, e.g. two groups give data_size 2,
     * data_0 and data_1; each group must be an ArrayList or the cast throws.
     */
    private void saveResultList(Bundle outState, List<List<SimilarImagesScanTask.SimilarFileInfo>> list) {
        int size = list.size();
        outState.putInt("data_size", size);
        for ( int i = 0; i < size; i++ ) {
            ArrayList<SimilarImagesScanTask.SimilarFileInfo> fileList = (ArrayList<SimilarImagesScanTask.SimilarFileInfo>) list.get(i);
            outState.putParcelableArrayList("data_" + i, fileList);
        }
    }

    private void startScanAnimation() {
        // The end callback restarts the drawable so the scan icon loops until onScanFinished stops
        // it.
        scanAnimation.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
            @Override
            public void onAnimationStart(Drawable drawable) {
                super.onAnimationStart(drawable);
            }

            @Override
            public void onAnimationEnd(Drawable drawable) {
                super.onAnimationEnd(drawable);
                // Restart the animation so it keeps looping
                if (scanAnimation != null) {
                    if (scanAnimImage != null) {
                        // The restart is posted to the image's queue so it runs after the current
                        // end callback returns.
                        scanAnimImage.post(() -> scheduleStartAnimation());
                    }
                }
            }

            private void scheduleStartAnimation() {
                scanAnimation.start();
            }
        });
        scanAnimImage.setImageDrawable(scanAnimation);
        scanAnimation.start();
    }

    /**
     * Builds the banner at an adaptive size fitted to its container.
     */
    private void loadBannerAd() {
        bannerAdView = new AdView(this);
        bannerAdView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        bannerContainer.addView(bannerAdView);
        AdRequest adRequest = new AdRequest.Builder().build();
        if (adRequest.isTestDevice(this)) {
            Toast.makeText(this, "is test", Toast.LENGTH_SHORT).show();
        }
        AdSize adSize = AdSizeHelper.getAdaptiveBannerSize(this, bannerContainer);
        bannerAdView.setAdSize(adSize);
        bannerAdView.loadAd(adRequest);
        // The container reserves the banner's height at once so the layout does not jump when the
        // ad arrives.
        bannerContainer.setMinimumHeight(adSize.getHeightInPixels(this));
    }

    /**
     * Redraws the path and percentage at most once per 100 ms; a negative gap, from the clock
     * going back, also forces a redraw.
     */
    public void onScanProgress(String path, final int percent) {
        long curTime = System.currentTimeMillis();
        // Update the UI at most once every 100 ms
        if ( curTime - lastUpdateTime < 0 || curTime - lastUpdateTime > 100 ) {
            infoText.setText(path);
            progressBar.setProgress(percent);
            lastUpdateTime = curTime;
        }
    }
    /**
     * Clears the static task, hides the scanning views, moves to the result state and lets the
     * screen turn off again.
     */
    public void onScanFinished(List<List<SimilarImagesScanTask.SimilarFileInfo>> deduplicateList) {
        scanTask = null;
        bannerContainer.setVisibility(View.INVISIBLE);
        stopButton.setVisibility(View.INVISIBLE);
        scanAnimation.stop();
        scanAnimImage.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        state = STATE_RESULT;
        try {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable ex) {

        }
        final RecyclerView resView = findViewById(R.id.recyclerView);
        // Null or empty means no groups: the success animation, promos with the held native ad,
        // and the nothing-found text are shown.
        if ( deduplicateList == null || deduplicateList.size() == 0) {
            resultIcon.setVisibility(View.VISIBLE);
            AnimatedVectorDrawableCompat scan2ok = AnimatedVectorDrawableCompat.create(this, R.drawable.anim_progress2ok);
            resultIcon.setImageDrawable(scan2ok);
            scan2ok.start();
            PromoHelper.showPromos(this, resView, findViewById(R.id.tv_good_condition), nativeAdView);
            infoText.setText(R.string.no_similar_images_found);
            toolbarLayout.setTitle(getResources().getString(R.string.similar_images_cleaner));
        } else {
            resView.setVisibility(View.VISIBLE);
            // Files already checked in the incoming groups count toward the size shown at once.
            long selectedTotalSize = sumCheckedSize(deduplicateList);
            String infoString = getResources().getString(R.string.similar_images_selected_fmt,
                    FileSizeUtils.formatSize(selectedTotalSize));
            infoText.setText(infoString);
            toolbarLayout.setTitle(getResources().getString(R.string.similar_images_cleaner));
            resultAdapter.setData(deduplicateList);
            deleteButton.setVisibility(View.VISIBLE);
        }
        // Rebuilds the menu so the select-all and unselect-all entries match the new data.
        invalidateOptionsMenu();
    }

    /**
     * Sums the size of every checked file over all groups, e.g. [[2 MB checked, 2 MB unchecked],
     * [1 MB checked]] gives 3 MB; the list must not be null.
     */
    long sumCheckedSize(List<List<SimilarImagesScanTask.SimilarFileInfo>> deduplicateList) {
        long totalSize = 0;
        for (List<SimilarImagesScanTask.SimilarFileInfo> fileInfos: deduplicateList) {
            for (SimilarImagesScanTask.SimilarFileInfo info: fileInfos) {
                if (info.checked) {
                    totalSize += info.size;
                }
            }

        }
        return totalSize;
    }

    /**
     * Same 100 ms throttle as onScanProgress, sharing lastUpdateTime with it.
     */
    public void onCleanProgress(String path, final int percent) {
        long curTime = System.currentTimeMillis();
        // Update the UI at most once every 100 ms
        if ( curTime - lastUpdateTime < 0 || curTime - lastUpdateTime > 100 ) {
            infoText.setText(path);
            progressBar.setProgress(percent);
            lastUpdateTime = curTime;
        }
    }
    /**
     * Builds gallery items from each file's path and current check flag; gallery changes return
     * through onItemChecked, not through these items.
     */
    List<GalleryAdapter.GalleryItem> buildPreviewItems(int groupIndex) {
        List<SimilarImagesScanTask.SimilarFileInfo> group = resultAdapter.getGroups().get(groupIndex);
        List<GalleryAdapter.GalleryItem> items = new ArrayList<>();
        for (SimilarImagesScanTask.SimilarFileInfo info: group) {
            items.add(new GalleryAdapter.GalleryItem(info.path, info.checked));
        }
        return items;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.duplicated_files_cleaner_menu, menu);
        if ( resultAdapter.isAllChecked() ) {
            menu.removeItem(R.id.select_all);
        } else if ( resultAdapter.isNoneChecked() ) {
            menu.removeItem(R.id.unselect_all);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The delete task reads the check marks as it goes, so they stay as they are meanwhile.
        if (cleanTask != null) return true;
        int id = item.getItemId();

        // Each menu branch changes the adapter's checks, then recomputes the selected size and the
        // menu.
        if (id == R.id.select_all) {
            resultAdapter.selectAll();
            updateSelectedInfo();
            return true;
        } else if (id == R.id.unselect_all) {
            resultAdapter.deselectAll();
            updateSelectedInfo();
            return true;
        } else if (id == R.id.auto_select) {
            resultAdapter.selectAllExceptFirst();
            updateSelectedInfo();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Recomputes the checked size over the adapter's groups, shows it, and rebuilds the menu to
     * match.
     */
    void updateSelectedInfo() {
        long selectedTotalSize = sumCheckedSize(resultAdapter.getGroups());
        String infoString = getResources().getString(R.string.duplicate_files_selected_fmt,
                FileSizeUtils.formatSize(selectedTotalSize));
        infoText.setText(infoString);
        invalidateOptionsMenu();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is always consumed here; handleBack decides whether to cancel, collapse or
                // finish.
                return handleBack();
            default:
                break;
        }
        return false;
    }

    /**
     * Order matters: a scan is handled first, then a clean, then an open preview, and only then
     * does the activity finish.
     */
    private boolean handleBack() {
        if ( scanTask != null ) {
            // A running task is cancelled without interrupting its thread and the activity stays
            // open; a pending or already finished task finishes the activity.
            if ( scanTask.getStatus() == AsyncTask.Status.RUNNING )
                scanTask.cancel(false);
            else
                finish();
            // The static reference is cleared either way, so e.g. a first back during a scan
            // cancels it and a second back finishes the activity.
            scanTask = null;
            return true;
        } else if ( cleanTask != null ) {
            if ( cleanTask.getStatus() == AsyncTask.Status.RUNNING )
                cleanTask.cancel(false);
            else
                finish();
            cleanTask = null;
            return true;
        } else {
            if ( preview != null ) {
                // preview is cleared before the collapse starts, so a second back during the
                // animation finishes instead of starting another collapse.
                preview = null;
                animateCollapse();
                return true;
            }
            finish();
            return true;
        }
    }

    void startClean() {
        // With nothing checked only a snackbar is shown and the state stays unchanged.
        if (resultAdapter.isNoneChecked()) {
            Snackbar.make(findViewById(R.id.parent_layout), R.string.no_item_selected, Snackbar.LENGTH_LONG).show();
        } else {
            state = STATE_CLEANING;
            // The app bar is expanded so the progress ring is visible during the clean.
            appBarLayout.setExpanded(true);
            cleanTask = new ScanCleanTask(this);
            // The adapter's groups are passed to the task as its parameter, and the grid is hidden
            // so the checks cannot change while it runs.
            cleanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, resultAdapter.getGroups());
            deleteButton.setVisibility(View.INVISIBLE);
            stopButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            toolbarLayout.setTitle(getResources().getString(R.string.operation_cleaning));
            final RecyclerView resView = findViewById(R.id.recyclerView);
            resView.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Decides the end screen from the returned groups: if no group still has a checked file, or
     * the list is null, the cleaned screen is shown, otherwise the remaining groups return for
     * more selection.
     */
    public void onCleanFinished(List<List<SimilarImagesScanTask.SimilarFileInfo>> deduplicateList) {
        cleanTask = null;
        stopButton.setVisibility(View.INVISIBLE);
        deleteButton.setVisibility(View.INVISIBLE);
        boolean noneSelected = true;
        if ( deduplicateList != null ) {
            for (List<SimilarImagesScanTask.SimilarFileInfo> group : deduplicateList) {
                // Stops scanning groups once one checked file is found, e.g. [[unchecked],
                // [checked]] sets noneSelected false at the second group.
                if (!noneSelected) {
                    break;
                }
                if (group != null) {
                    for (SimilarImagesScanTask.SimilarFileInfo file : group) {
                        if (file.checked) {
                            noneSelected = false;
                            break;
                        }
                    }
                }
            }
        }
        final RecyclerView resView = findViewById(R.id.recyclerView);
        if ( noneSelected ) {
            progressBar.setVisibility(View.INVISIBLE);
            resultIcon.setVisibility(View.VISIBLE);
            AnimatedVectorDrawableCompat scan2ok = AnimatedVectorDrawableCompat.create(this, R.drawable.anim_progress2ok);
            resultIcon.setImageDrawable(scan2ok);
            scan2ok.start();
            state = STATE_CLEANED;
            PromoHelper.showPromos(this, resView, findViewById(R.id.tv_good_condition), nativeAdView);
            // The cleaned amount is read from the checks still held in the adapter's groups; a
            // zero total leaves the info text empty.
            long totalSize = sumCheckedSize(resultAdapter.getGroups());
            if ( totalSize != 0 ) {
                String infoString = getResources().getString(R.string.similar_images_cleaned_fmt,
                        FileSizeUtils.formatSize(totalSize));
                infoText.setText(infoString);
            } else {
                infoText.setText("");
            }
            toolbarLayout.setTitle(getResources().getString(R.string.operation_cleaning_completed));
        } else {
            // Checked files remain, so the screen returns to the grid in the selecting state,
            // which is saved like the result state.
            state = STATE_SELECTING;
            progressBar.setVisibility(View.INVISIBLE);
            toolbarLayout.setTitle(getResources().getString(R.string.similar_images_cleaner));
            resView.setVisibility(View.VISIBLE);
            resultAdapter.setData(deduplicateList);
            resultAdapter.notifyDataSetChanged();
            String infoString = getResources().getString(R.string.similar_images_selected_fmt,
                    FileSizeUtils.formatSize(sumCheckedSize(resultAdapter.getGroups())));
            infoText.setText(infoString);
            deleteButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if ( nativeAd != null ) {
            nativeAd.destroy();
            nativeAd = null;
        }
        if ( bannerAdView != null ) {
            bannerAdView.destroy();
            bannerAdView = null;
        }
        nativeAdView = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if ( bannerAdView != null ) {
            bannerAdView.resume();
        }
    }

    @Override
    protected void onPause() {
        if ( bannerAdView != null ) {
            bannerAdView.pause();
        }
        super.onPause();
    }
}
