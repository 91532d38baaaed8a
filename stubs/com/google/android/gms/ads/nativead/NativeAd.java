// Stand-in for the Google Mobile Ads SDK (not served): a loaded native ad and its assets. The
// stand-in's loads never fill, so no instance is made; the type is what callers and AdViewBinder
// are written against.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {
    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract Drawable getIcon();

    public abstract void destroy();

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }
}
