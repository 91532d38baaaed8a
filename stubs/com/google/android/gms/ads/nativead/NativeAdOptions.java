// Stand-in for the Google Mobile Ads SDK, an ad service, which gets a plain stand-in here: native
// ad settings, unused by a stand-in that serves no ads.
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.VideoOptions;

public class NativeAdOptions {
    public static class Builder {
        public Builder setVideoOptions(VideoOptions videoOptions) {
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
