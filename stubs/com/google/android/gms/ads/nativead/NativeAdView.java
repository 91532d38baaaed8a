// Stand-in for the Google Mobile Ads SDK, an ad service, which gets a plain stand-in here: the view
// a native ad is shown in, a plain FrameLayout usable as a layout root.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Has no setNativeAd or asset-view setters, unlike the SDK's NativeAdView.
 */
public class NativeAdView extends FrameLayout {
    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
