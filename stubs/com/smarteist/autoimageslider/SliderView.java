// Stand-in for the image slider library com.smarteist.autoimageslider (not served): a pager showing
// one page of its SliderViewAdapter at a time, swiped by hand.
package com.smarteist.autoimageslider;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

public class SliderView extends FrameLayout {
    private final ViewPager pager;

    public SliderView(Context context) {
        this(context, null);
    }

    /**
     * Only the pager is added and the slider attributes in attrs are not read, while the library's
     * SliderView also shows a page indicator by default.
     */
    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The pager that holds the pages.
     */
    public ViewPager getSliderPager() {
        return pager;
    }

    public void setSliderAdapter(SliderViewAdapter<?> adapter) {
        pager.setAdapter(adapter);
    }

    /**
     * Auto-cycling on (true) or off (false); callers only switch it off, and the pager never cycles.
     */
    public void setAutoCycle(boolean autoCycle) {
    }

    /**
     * Shows the page at position.
     */
    public void setCurrentPagePosition(int position) {
        pager.setCurrentItem(position, false);
    }

    /**
     * The number of pages.
     */
    public int getPageCount() {
        return pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
    }

    public void setSliderTransformAnimation(SliderAnimations animation) {
        pager.setPageTransformer(false, animation);
    }
}
