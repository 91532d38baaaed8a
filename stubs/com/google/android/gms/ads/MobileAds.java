// Stand-in for the Google Mobile Ads SDK (not served): SDK set-up. The stand-in serves no ads, so
// there is nothing to initialize or configure.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
