// Stand-in for the Google Mobile Ads SDK, an ad service, which gets a plain stand-in here: SDK set-
// up. The stand-in serves no ads, so there is nothing to initialize or configure.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
