// Stand-in for the Google Mobile Ads SDK (not served): an ad request. The stand-in has no ad
// network, so every load made with a request ends in ERROR_CODE_NO_FILL.
package com.google.android.gms.ads;

import android.content.Context;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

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
