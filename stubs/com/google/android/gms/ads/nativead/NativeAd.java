// Stand-in for the Google Mobile Ads SDK, an ad service, which gets a plain stand-in here: a loaded
// native ad. The stand-in's loads never fill, so no instance is made.
package com.google.android.gms.ads.nativead;

/**
 * Only destroy is here, while the SDK's NativeAd also gives the headline, body, icon and other
 * assets.
 */
public abstract class NativeAd {
    public abstract void destroy();

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }
}
