// Stand-in for the Google Mobile Ads SDK, an ad service, which gets a plain stand-in here: video
// settings for native ads, unused by a stand-in that serves no ads.
package com.google.android.gms.ads;

public class VideoOptions {
    public static class Builder {
        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
