// Stand-in for the Google Mobile Ads SDK, an ad service, which gets a plain stand-in here: an ad
// request. The stand-in has no ad network, so every load made with a request ends in a no-fill
// error.
package com.google.android.gms.ads;

import android.content.Context;

public class AdRequest {
    AdRequest() {
    }

    /**
     * No device is registered as a test device with the stand-in.
     */
    public boolean isTestDevice(Context context) {
        return false;
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
