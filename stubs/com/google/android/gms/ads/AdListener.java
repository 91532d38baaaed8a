// Stand-in for the Google Mobile Ads SDK, an ad service, which gets a plain stand-in here:
// callbacks for an ad load.
package com.google.android.gms.ads;

/**
 * Only onAdFailedToLoad is here; the SDK's AdListener also has onAdLoaded, onAdClicked and other
 * callbacks.
 */
public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }
}
