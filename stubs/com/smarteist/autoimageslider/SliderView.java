// Stand-in for the image slider library com.smarteist.autoimageslider (not served): a pager showing
// one page of its SliderViewAdapter at a time, swiped by hand or cycled automatically. Members keep
// the short names GalleryView calls them by.
package com.smarteist.autoimageslider;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

public class SliderView extends FrameLayout {
    private static final long AUTO_CYCLE_MILLIS = 3000;
    private final ViewPager pager;
    private final Runnable cycle = new Runnable() {
        @Override
        public void run() {
            int count = d();
            if (count > 0)
                pager.setCurrentItem((pager.getCurrentItem() + 1) % count, true);
            postDelayed(this, AUTO_CYCLE_MILLIS);
        }
    };

    public SliderView(Context context) {
        this(context, null);
    }

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The pager that holds the pages.
     */
    public ViewPager h() {
        return pager;
    }

    public void setSliderAdapter(SliderViewAdapter<?> adapter) {
        pager.setAdapter(adapter);
    }

    /**
     * Starts (true) or stops (false) moving to the next page every few seconds, wrapping round.
     */
    public void H(boolean autoCycle) {
        removeCallbacks(cycle);
        if (autoCycle)
            postDelayed(cycle, AUTO_CYCLE_MILLIS);
    }

    /**
     * Shows the page at position.
     */
    public void r(int position) {
        pager.setCurrentItem(position, false);
    }

    /**
     * The number of pages.
     */
    public int d() {
        return pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
    }

    public void setSliderTransformAnimation(SliderAnimations animation) {
        pager.setPageTransformer(false, animation);
    }
}
