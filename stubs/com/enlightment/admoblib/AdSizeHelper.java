// Stand-in for the maker's ad helper library com.enlightment.admoblib (not served): banner sizing
// and the test-device list.
package com.enlightment.admoblib;

import android.app.Activity;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;

import java.util.ArrayList;
import java.util.List;

public class AdSizeHelper {
    /**
     * A banner as wide as the container (the display when the container is not laid out yet), with
     * the height of the largest standard banner that fits that width: 728 dp and up 90, 468 dp and
     * up 60, else 50.
     */
    public static AdSize getAdaptiveBannerSize(Activity activity, FrameLayout container) {
        float density = activity.getResources().getDisplayMetrics().density;
        int widthPixels = container.getWidth();
        if (widthPixels == 0)
            widthPixels = activity.getResources().getDisplayMetrics().widthPixels;
        int width = (int) (widthPixels / density);
        int height = width >= 728 ? 90 : (width >= 468 ? 60 : 50);
        return new AdSize(width, height);
    }

    /**
     * No test devices are registered.
     */
    public static List<String> getTestDeviceIds() {
        return new ArrayList<>();
    }
}
