/*
 * Decides which promo rows to show from CleanerPrefs due checks and the presence of an ad, then
 * either shows them in a RecyclerView or shows an empty view. Control runs from showPromos through
 * buildPromoList to setupPromoList, which installs a new PromoAdapter and slides the list up from
 * below the screen. A tap on a promo row comes back through onPromoItemClicked to openPromoScreen.
 * openPromoScreen records the run time for most feature types, starts the matching activity and
 * finishes the calling one.
 */
package com.rennovan.phonecleaner.promos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennovan.phonecleaner.CleanerPrefs;
import com.rennovan.phonecleaner.R;
import com.rennovan.phonecleaner.appsmgr.AppsMgrActivity;
import com.rennovan.phonecleaner.bigfilescleaner.BigFilesCleanActivity;
import com.rennovan.phonecleaner.blurimagescleaner.BlurImagesCleanActivity;
import com.rennovan.phonecleaner.duplicatedfilescleaner.DuplicatedFilesCleanActivity;
import com.rennovan.phonecleaner.junkcleaner.JunkCleanActivity;
import com.rennovan.phonecleaner.similarimagescleaner.SimilarImagesCleanActivity;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.ArrayList;
import java.util.List;

public class PromoHelper {

  /**
   * Places the view one screen height below its resting spot, then animates it to 0 over 500 ms.
   * On a 2400-pixel-tall screen, for example, it starts at translationY 2400.
   */
  public static void slideInView(Context context, View view) {
    view.setTranslationY(context.getResources().getDisplayMetrics().heightPixels);
    view.animate().translationY(0).setDuration(500).start();
  }


  /**
   * A new adapter and layout manager are made on each call, replacing any previous ones. The list
   * uses the same 500 ms slide-in as slideInView.
   */
  public static void setupPromoList(Context context, RecyclerView recyclerView, List<PromoItem> items, PromoAdapter.PromoClickListener listener, NativeAdView adView) {
    LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
    PromoAdapter promoAdapter = new PromoAdapter(context, items, listener, adView);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(promoAdapter);
    recyclerView.setTranslationY(context.getResources().getDisplayMetrics().heightPixels);
    recyclerView.animate().translationY(0).setDuration(500).start();
  }


  private static void onPromoItemClicked(Activity activity, PromoItem.PromoType type) {
    openPromoScreen(activity, type);
  }

  public static boolean showPromos(Activity activity, RecyclerView recyclerView, View emptyView, NativeAdView adView) {
    // Junk clean is always skipped on this path, and the ad row is requested only when an ad view
    // exists.
    List<PromoItem> promoItems = buildPromoList(activity, PromoItem.PromoType.PROMO_JUNK_CLEAN, adView != null);
    // The list is empty when no rate prompt or feature promo is due and there is no ad. The empty
    // view then slides in in place of the list, and false tells the caller nothing was shown.
    if (promoItems == null || promoItems.size() <= 0) {
      recyclerView.setVisibility(View.INVISIBLE);
      emptyView.setVisibility(View.VISIBLE);

      slideInView(activity, emptyView);
      return false;
    }
    emptyView.setVisibility(View.INVISIBLE);
    recyclerView.setVisibility(View.VISIBLE);
    // Removes every item decoration already on the RecyclerView before the adapter is installed.
    while(recyclerView.getItemDecorationCount() > 0) {
      recyclerView.removeItemDecorationAt(0);
    }
    // The listener captures the activity, so a tap opens the chosen screen from it and then
    // finishes it.
    setupPromoList(activity, recyclerView, promoItems, type -> {
      onPromoItemClicked(activity, type);
    }, adView);
    return true;
  }

  public static List<PromoItem> buildPromoList(Context context, PromoItem.PromoType skipPromotingInScreen, boolean hasAd) {
    List<PromoItem> promoItemList = new ArrayList<>();
    long nowTime = System.currentTimeMillis();

    // Items are added in display order: the rate prompt first, then the ad row, then feature
    // promos in a fixed sequence.
    if (CleanerPrefs.isRatePromptDue(context)) {
      promoItemList.add(
        new PromoItem(PromoItem.PromoType.PROMO_RATE_5_STARS, R.string.common_give_5_start_prompt,
          R.drawable.ic_thumb_up, R.string.common_dialog_rate_us)
      );
    }

    if (hasAd) {
      // The ad item reuses the rate strings and icon; the adapter never binds them for ad rows.
      promoItemList.add(
        new PromoItem(PromoItem.PromoType.PROMO_AD, R.string.common_give_5_start_prompt,
          R.drawable.ic_thumb_up, R.string.common_dialog_rate_us)
      );
    }

    // Each feature promo is added only if it is not the skipped type and CleanerPrefs reports it
    // as due.
    if (skipPromotingInScreen != PromoItem.PromoType.PROMO_JUNK_CLEAN) {
      if (CleanerPrefs.isJunkCleanDue(context)) {
        promoItemList.add(
          new PromoItem(PromoItem.PromoType.PROMO_JUNK_CLEAN, R.string.junk_clean_promo, R.drawable.ic_junk, R.string.common_promo_action)
        );
      }
    }

    if (skipPromotingInScreen != PromoItem.PromoType.PROMO_APPS_ANALYZE) {
      if (CleanerPrefs.isAppsAnalyzeDue(context)) {
        promoItemList.add(
          new PromoItem(PromoItem.PromoType.PROMO_APPS_ANALYZE, R.string.apps_analyzing_promo, R.drawable.ic_analytics, R.string.common_promo_action)
        );
      }
    }

    if (skipPromotingInScreen != PromoItem.PromoType.PROMO_SIMILAR_IMAGES_CLEAN) {
      if (CleanerPrefs.isSimilarImagesCleanDue(context)) {
        promoItemList.add(
          new PromoItem(PromoItem.PromoType.PROMO_SIMILAR_IMAGES_CLEAN, R.string.similar_clean_promo, R.drawable.ic_similar_images, R.string.common_promo_action)
        );
      }
    }

    if (skipPromotingInScreen != PromoItem.PromoType.PROMO_BIG_FILES_CLEAN) {
      if (CleanerPrefs.isBigFilesCleanDue(context)) {
        promoItemList.add(
          new PromoItem(PromoItem.PromoType.PROMO_BIG_FILES_CLEAN, R.string.big_files_clean_promo, R.drawable.ic_big_files, R.string.common_promo_action)
        );
      }
    }

    if (skipPromotingInScreen != PromoItem.PromoType.PROMO_DUPLICATED_CLEAN) {
      if (CleanerPrefs.isDuplicatedFilesCleanDue(context)) {
        promoItemList.add(
          new PromoItem(PromoItem.PromoType.PROMO_DUPLICATED_CLEAN, R.string.duplicated_clean_promo, R.drawable.ic_duplicate, R.string.common_promo_action)
        );
      }
    }

    if (skipPromotingInScreen != PromoItem.PromoType.PROMO_BLURRY_IMAGES_CLEAN) {
      if (CleanerPrefs.isBlurryImagesCleanDue(context)) {
        promoItemList.add(
          new PromoItem(PromoItem.PromoType.PROMO_BLURRY_IMAGES_CLEAN, R.string.blur_clean_promo, R.drawable.ic_blur, R.string.common_promo_action)
        );
      }
    }

    return promoItemList;
  }

  public static void openPromoScreen(Activity activity, PromoItem.PromoType type) {
    Intent intent = null;
    // The junk clean case sets no last-run time before opening its screen. The rate, ad and none
    // types match no case, so intent stays null.
    switch (type) {
      case PROMO_JUNK_CLEAN:
        intent = new Intent(activity, JunkCleanActivity.class);
        break;
      case PROMO_APPS_ANALYZE:
        CleanerPrefs.setLastAppsAnalyzeTime(activity, System.currentTimeMillis());
        intent = new Intent(activity, AppsMgrActivity.class);
        break;
      case PROMO_SIMILAR_IMAGES_CLEAN:
        CleanerPrefs.setLastSimilarImagesCleanTime(activity, System.currentTimeMillis());
        intent = new Intent(activity, SimilarImagesCleanActivity.class);
        break;
      case PROMO_BIG_FILES_CLEAN:
        CleanerPrefs.setLastBigFilesCleanTime(activity, System.currentTimeMillis());
        intent = new Intent(activity, BigFilesCleanActivity.class);
        break;
      case PROMO_BLURRY_IMAGES_CLEAN:
        CleanerPrefs.setLastBlurryImagesCleanTime(activity, System.currentTimeMillis());
        intent = new Intent(activity, BlurImagesCleanActivity.class);
        break;
      case PROMO_DUPLICATED_CLEAN:
        CleanerPrefs.setLastDuplicatedFilesCleanTime(activity, System.currentTimeMillis());
        intent = new Intent(activity, DuplicatedFilesCleanActivity.class);
        break;
    }
    if (intent != null) {
      // The calling activity is finished right after the launch, so the promo screen does not stay
      // in the back stack.
      activity.startActivity(intent);
      activity.finish();
    }
  }
}
