/*
 * Builds a view holding a slider over the given items: it inflates the gallery layout with no
 * parent, attaches a GalleryAdapter that forwards check changes to the given listener, turns
 * auto-cycling off and opens at startPos with a zoom-out transition. create only reorders its
 * arguments into the constructor, getView returns the inflated root for the caller to add, and
 * getPageCount asks the slider.
 */
package com.rennovan.phonecleaner.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.rennovan.phonecleaner.R;
import com.smarteist.autoimageslider.SliderAnimations;
import com.smarteist.autoimageslider.SliderView;

import java.util.List;

public class GalleryView {
    public static final String TAG = "GalleryView";
    GalleryAdapter.OnItemCheckListener listener;
    Context context;
    private View root;
    SliderView slider;

    public GalleryView(Context context, GalleryAdapter.OnItemCheckListener listener, List<GalleryAdapter.GalleryItem> items, int startPos) {
        this.listener = listener;
        this.context = context;

        // With a null parent, the layout params of the XML root are not applied during inflation.
        root = LayoutInflater.from(context).inflate(R.layout.gallery_layout, null);
        this.slider = root.findViewById(R.id.result_gallery);
        // The pager itself is made non-clickable; taps are handled by each page's own click
        // listener set in the adapter.
        this.slider.getSliderPager().setClickable(false);

        GalleryAdapter adapter = new GalleryAdapter(context, items);
        adapter.setListener(listener);
        this.slider.setSliderAdapter(adapter);
        this.slider.setAutoCycle(false);

        this.slider.setCurrentPagePosition(startPos);
        this.slider.setSliderTransformAnimation(SliderAnimations.ZOOMOUTTRANSFORMATION);
    }

    public static GalleryView create(GalleryAdapter.OnItemCheckListener listener, Context context, List<GalleryAdapter.GalleryItem> items, int startPos) {
        return new GalleryView(context, listener, items, startPos);
    }

    public int getPageCount() {
        return slider.getPageCount();
    }

    public View getView() {
        return root;
    }
}
