// Stand-in for the maker's ad helper library com.enlightment.admoblib (not served): binds and
// styles a native ad view. The ads stand-in never loads a native ad, so there is nothing to bind.
package com.enlightment.admoblib;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

public class AdViewBinder {
    public static void populateNativeAdView(NativeAd ad, NativeAdView adView) {
    }

    public static void styleNativeAdView(Context context, NativeAdView adView, int backgroundColorRes,
                                         int headlineColorRes, int bodyColorRes, int callToActionColorRes,
                                         int callToActionDrawableRes, int otherTextColorRes) {
    }
}
