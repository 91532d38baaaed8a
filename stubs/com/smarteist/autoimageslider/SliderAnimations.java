// Stand-in for the image slider library com.smarteist.autoimageslider (not served): the page
// transitions a SliderView can use.
package com.smarteist.autoimageslider;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Holds only ZOOMOUTTRANSFORMATION, while the library's enum lists many transitions.
 */
public enum SliderAnimations implements ViewPager.PageTransformer {
    /**
     * Pages shrink to 85% and fade to half as they move out of the centre.
     */
    ZOOMOUTTRANSFORMATION {
        @Override
        public void transformPage(View page, float position) {
            float offset = Math.min(Math.abs(position), 1f);
            float scale = 1f - 0.15f * offset;
            page.setScaleX(scale);
            page.setScaleY(scale);
            page.setAlpha(1f - 0.5f * offset);
        }
    }
}
