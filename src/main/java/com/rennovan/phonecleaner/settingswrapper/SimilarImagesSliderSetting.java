package com.rennovan.phonecleaner.settingswrapper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.rennovan.phonecleaner.CleanerPrefs;
import com.rennovan.phonecleaner.R;
import com.enlightment.common.seekbar.BubbleSeekBar;

import java.lang.ref.SoftReference;

/**
 * Slider row for the similar-images threshold; changes are written straight to CleanerPrefs.
 */
public class SimilarImagesSliderSetting {
    public View getView() {
        return view;
    }

    View view;
    BubbleSeekBar seekBar;

    /**
     * Soft so the row does not keep the Context alive; after it is cleared, changes are silently
     * dropped.
     */
    SoftReference<Context> contextRef;

    SimilarImagesSliderSetting(Context context, float val) {
        contextRef = new SoftReference<>(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        // No parent given, so layout_* attributes on the layout's root are ignored until the
        // caller attaches the view.
        view = inflater.inflate(R.layout.simple_slider_setting, null);
        TextView title = view.findViewById(R.id.tv_setting_title);
        title.setText(R.string.similar_images_threshold_hint);
        seekBar = view.findViewById(R.id.value_slider);
        seekBar.I().U(1f).T(5f).i().i0(true).h();
        seekBar.Z(val);
        seekBar.Y(new BubbleSeekBar.k_2() {
            @Override
            public void a(BubbleSeekBar bubbleSeekBar, int i, float v, boolean b) {
                if(b) {
                    Context context = contextRef.get();
                    if(context == null)
                        return;
                    // Saves the float argument, as the blurry-images slider does.
                    CleanerPrefs.setSimilarImagesThreshold(context, v);
                }
            }

            @Override
            public void c(BubbleSeekBar bubbleSeekBar, int i, float v, boolean b) {
                if(b) {
                    Context context = contextRef.get();
                    if(context == null)
                        return;
                    CleanerPrefs.setSimilarImagesThreshold(context, v);
                }
            }

            @Override
            public void b(BubbleSeekBar bubbleSeekBar, int i, float v, boolean b) {

            }
        });
    }

    public static SimilarImagesSliderSetting create(Context context, float val) {
        return new SimilarImagesSliderSetting(context, val);
    }
}
