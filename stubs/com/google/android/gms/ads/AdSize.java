// Stand-in for the Google Mobile Ads SDK, an ad service, which gets a plain stand-in here: a banner
// size in dp.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    private final int height;

    /**
     * Width is dropped, unlike the SDK's AdSize, which keeps it and can report it.
     */
    public AdSize(int width, int height) {
        this.height = height;
    }

    public int getHeightInPixels(Context context) {
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }
}
