// Stand-in for the Google Mobile Ads SDK, an ad service, which gets a plain stand-in here: global
// request settings, unused by a stand-in that serves no ads.
package com.google.android.gms.ads;

import java.util.List;

public class RequestConfiguration {
    public static class Builder {
        public Builder setTestDeviceIds(List<String> ids) {
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
