// Stand-in for the Google Mobile Ads SDK, an ad service, which gets a plain stand-in here:
// callbacks for a full-screen ad.
package com.google.android.gms.ads;

/**
 * The SDK's callback also has onAdClicked and onAdImpression.
 */
public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
