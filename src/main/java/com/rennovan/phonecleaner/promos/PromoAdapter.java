/*
 * Binds a list of PromoItem to three row kinds: promo rows, a rate row with three buttons, and one
 * shared native ad row. Each click on a promo row goes to the PromoClickListener, and each click
 * on a rate button updates CleanerPrefs. Either way, the first item of the clicked type is then
 * removed from the list and the RecyclerView is told which position went away. The list is the
 * caller's own list, changed in place, so getItemCount and every position lookup track those
 * removals. The context is held softly; once it is cleared, binding does nothing and row creation
 * stops.
 */
package com.rennovan.phonecleaner.promos;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.rennovan.phonecleaner.CleanerPrefs;
import com.rennovan.phonecleaner.R;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.lang.ref.SoftReference;
import java.util.List;

import compat.VersionCompat;

public class PromoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  List<PromoItem> items;
  PromoClickListener listener;
  /**
   * Each use of this reference calls get() and checks for null before touching views or
   * preferences.
   */
  SoftReference<Context> contextRef;
  /**
   * A single ad view instance is moved into every ad row that onCreateViewHolder creates.
   */
  NativeAdView adView;

  public PromoAdapter(Context context, List<PromoItem> items, PromoClickListener listener, NativeAdView adView) {
    this.items = items;
    this.contextRef = new SoftReference<>(context);
    this.listener = listener;
    this.adView = adView;
  }

  public interface PromoClickListener {
    public void onPromoClick(PromoItem.PromoType type);
  }

  public void setListener(PromoClickListener listener) {
    this.listener = listener;
  }

  /**
   * The item is removed only when a listener is set; with no listener, a tap does nothing at all.
   */
  private void notifyPromoClicked(PromoItem item, View view) {
    if (this.listener != null) {
      this.listener.onPromoClick(item.type);
      removeItemOfType(item.type);
    }
  }

  /**
   * All three rate handlers first update preferences with the context captured at bind time, then
   * drop the rate row from the list.
   */
  private void onRateActionClicked(Context context, View view) {
    handleRateAction(context);
    removeItemOfType(PromoItem.PromoType.PROMO_RATE_5_STARS);
  }

  private void onRateNoThanksClicked(Context context, View view) {
    dismissRatePrompt(context);
    removeItemOfType(PromoItem.PromoType.PROMO_RATE_5_STARS);
  }

  private void onRateMaybeLaterClicked(Context context, View view) {
    postponeRatePrompt(context);
    removeItemOfType(PromoItem.PromoType.PROMO_RATE_5_STARS);
  }

  // 0 = promo row, 1 = rate row, 2 = ad row
  @Override
  public int getItemViewType(int position) {
    // Only the rate and ad types get their own codes; every other PromoType, including PROMO_NONE,
    // is treated as a promo row.
    if (items.get(position).type == PromoItem.PromoType.PROMO_RATE_5_STARS) return 1;
    if (items.get(position).type == PromoItem.PromoType.PROMO_AD) return 2;
    return 0;
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    // If the context has been cleared, the holder keeps whatever text and listeners it was last
    // bound with.
    if (holder == null) return;
    final Context context = contextRef.get();
    if (context == null) return;

    if (holder instanceof PromoViewHolder) {
      PromoViewHolder promoViewHolder = (PromoViewHolder) holder;
      PromoItem item = items.get(position);
      promoViewHolder.iconImage.setImageResource(item.iconRes);
      promoViewHolder.textView.setText(item.titleRes);
      promoViewHolder.actionText.setText(item.actionRes);
      // The lambda captures the item, not the position. Removal then goes by type, so the first
      // list entry with that type is the one removed.
      promoViewHolder.actionText.setOnClickListener(view -> notifyPromoClicked(item, view));
    } else if (holder instanceof RateViewHolder) {
      RateViewHolder rateHolder = (RateViewHolder) holder;
      PromoItem item = items.get(position);
      rateHolder.actionText.setText(item.actionRes);
      // Every rate button ends by removing the PROMO_RATE_5_STARS row, so a single tap hides the
      // prompt whichever choice is made.
      rateHolder.actionText.setOnClickListener(view -> onRateActionClicked(context, view));
      rateHolder.noThanksText.setOnClickListener(view -> onRateNoThanksClicked(context, view));
      rateHolder.maybeLaterText.setOnClickListener(view -> onRateMaybeLaterClicked(context, view));
    }
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    final Context context = contextRef.get();
    if (context == null) return null;
    LayoutInflater layoutInflater = LayoutInflater.from(context);
    // viewType comes from getItemViewType: 0 gives a promo layout, 1 gives the rate layout, and
    // anything else is an ad row.
    if (viewType == 0) {
      View rowView = layoutInflater.inflate(R.layout.row_promote, parent, false);
      PromoViewHolder viewHolder = new PromoViewHolder(rowView);
      return viewHolder;
    } else if (viewType == 1) {
      View rowView = layoutInflater.inflate(R.layout.row_rate_us, parent, false);
      RateViewHolder viewHolder = new RateViewHolder(rowView);
      return viewHolder;
    } else if (adView != null) {
      // detach the ad view from any previous container before reusing it
      if (adView.getParent() != null) {
        try {
          ((ViewGroup)adView.getParent()).removeAllViews();
        } catch (Exception ignored) {
        }
      }
      // The container is inflated without attaching to the parent; the RecyclerView attaches it.
      // The shared ad view becomes its child.
      ViewGroup rowView = (ViewGroup) layoutInflater.inflate(R.layout.row_ad_container, parent, false);
      rowView.addView(adView);
      AdViewHolder viewHolder = new AdViewHolder(rowView);
      return viewHolder;
    } else {
      // When no ad view was supplied, an ad-type row gets the rate layout and a RateViewHolder, so
      // its buttons are wired to the rate handlers on bind.
      View rowView = layoutInflater.inflate(R.layout.row_rate_us, parent, false);
      RateViewHolder viewHolder = new RateViewHolder(rowView);
      return viewHolder;
    }
  }

  void postponeRatePrompt(Context context) {
    // Stores the current time as the last rate-prompt time; any check that reads it lives in
    // CleanerPrefs.
    CleanerPrefs.setLastRatePromptTime(context, System.currentTimeMillis());
  }

  void dismissRatePrompt(Context context) {
    CleanerPrefs.setNeverPromptRate(context,true);
  }

  /**
   * The first press sets the press count to 1 and stamps the prompt time. Any later press, when
   * the count is already 1 or more, sets never-prompt instead. For example, with a count of 0 the
   * count is set to 1; on the next press the count is 1, so never-prompt is set.
   */
  void handleRateAction(Context context) {
    VersionCompat.openRatePage(context);
    int pressRateCount = CleanerPrefs.getPressRateCount(context);
    if (pressRateCount >= 1) {
      CleanerPrefs.setNeverPromptRate(context,true);
    } else {
      CleanerPrefs.setPressRateCount(context, 1);
      CleanerPrefs.setLastRatePromptTime(context, System.currentTimeMillis());
    }
  }

  void removeItemOfType(PromoItem.PromoType type) {
    // Only the first matching item is removed. notifyItemRemoved uses that index before the break,
    // while it still matches the list.
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).type == type) {
        items.remove(i);
        notifyItemRemoved(i);
        break;
      }
    }
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  /**
   * R.id.tv_action is looked up in both the promo and rate layouts, so each layout must contain a
   * view with that id.
   */
  class PromoViewHolder extends RecyclerView.ViewHolder {
    AppCompatImageView iconImage;
    TextView textView;
    TextView actionText;

    PromoViewHolder(View view) {
      super(view);
      this.iconImage = view.findViewById(R.id.img_promo);
      this.textView = view.findViewById(R.id.tv_promo_text);
      this.actionText = view.findViewById(R.id.tv_action);
    }
  }

  class RateViewHolder extends RecyclerView.ViewHolder {
    TextView maybeLaterText;
    TextView noThanksText;
    TextView actionText;

    RateViewHolder(View view) {
      super(view);
      this.maybeLaterText = view.findViewById(R.id.tv_maybe_later);
      this.noThanksText = view.findViewById(R.id.tv_no_thanks);
      this.actionText = view.findViewById(R.id.tv_action);
    }
  }

  /**
   * Holds no view references; onBindViewHolder has no branch for it, so the ad row is never
   * rebound.
   */
  class AdViewHolder extends RecyclerView.ViewHolder {
    AdViewHolder(View view) {
      super(view);
    }
  }
}
