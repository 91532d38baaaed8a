// Stand-in for the maker's ad helper library com.enlightment.admoblib (not served): fills and
// styles a native ad view inflated from ad_unified_packed.
package com.enlightment.admoblib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

public class AdViewBinder {
    /**
     * Puts the ad's headline, body, call to action and icon into their views, registers those views
     * on the ad view and hands it the ad. A missing body or icon hides its view.
     */
    public static void populateNativeAdView(NativeAd ad, NativeAdView adView) {
        TextView headline = adView.findViewById(R.id.ad_headline);
        TextView body = adView.findViewById(R.id.ad_body);
        TextView callToAction = adView.findViewById(R.id.ad_call_to_action);
        ImageView icon = adView.findViewById(R.id.ad_app_icon);
        headline.setText(ad.getHeadline());
        if (ad.getBody() == null) {
            body.setVisibility(View.INVISIBLE);
        } else {
            body.setVisibility(View.VISIBLE);
            body.setText(ad.getBody());
        }
        callToAction.setText(ad.getCallToAction());
        if (ad.getIcon() == null) {
            icon.setVisibility(View.GONE);
        } else {
            icon.setVisibility(View.VISIBLE);
            icon.setImageDrawable(ad.getIcon());
        }
        adView.setHeadlineView(headline);
        adView.setBodyView(body);
        adView.setCallToActionView(callToAction);
        adView.setIconView(icon);
        adView.setNativeAd(ad);
    }

    /**
     * Applies the given colours to a populated ad view: its background, the headline, body and
     * call-to-action texts, the call-to-action background drawable, and any other text in the view
     * (such as an ad badge).
     */
    public static void styleNativeAdView(Context context, NativeAdView adView, int backgroundColorRes,
                                         int headlineColorRes, int bodyColorRes, int callToActionColorRes,
                                         int callToActionDrawableRes, int otherTextColorRes) {
        adView.setBackgroundColor(ContextCompat.getColor(context, backgroundColorRes));
        setTextColor(adView, ContextCompat.getColor(context, otherTextColorRes));
        ((TextView) adView.getHeadlineView()).setTextColor(ContextCompat.getColor(context, headlineColorRes));
        ((TextView) adView.getBodyView()).setTextColor(ContextCompat.getColor(context, bodyColorRes));
        TextView callToAction = (TextView) adView.getCallToActionView();
        callToAction.setTextColor(ContextCompat.getColor(context, callToActionColorRes));
        callToAction.setBackgroundResource(callToActionDrawableRes);
    }

    private static void setTextColor(View view, int color) {
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                setTextColor(group.getChildAt(i), color);
        }
    }
}
