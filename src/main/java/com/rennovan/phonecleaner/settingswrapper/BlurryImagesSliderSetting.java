/*
 * Builds a titled slider row for the blurry-images threshold and saves user changes to
 * CleanerPrefs as a float. The constructor inflates the shared slider layout, sets a fractional
 * range, seeds it with the given value and attaches a listener. Callers get an instance through
 * create and show getView. The Context is held softly, so the listener skips saving once it has
 * been cleared.
 */
package com.rennovan.phonecleaner.settingswrapper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.rennovan.phonecleaner.CleanerPrefs;
import com.rennovan.phonecleaner.R;
import com.enlightment.common.seekbar.BubbleSeekBar;

import java.lang.ref.SoftReference;

public class BlurryImagesSliderSetting {
    public View getView() {
        return view;
    }

    View view;
    BubbleSeekBar seekBar;

    /**
     * A soft reference lets the Context be collected even though this object still exists. Its get
     * then returns null.
     */
    SoftReference<Context> contextRef;

    BlurryImagesSliderSetting(Context context, float val) {
        contextRef = new SoftReference<>(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.simple_slider_setting, null);
        TextView title = view.findViewById(R.id.tv_setting_title);
        title.setText(R.string.blurry_images_threshold_hint);
        seekBar = view.findViewById(R.id.value_slider);
        // The range is 1 to 10 with fractional values. Because progressFloat is stored rather than
        // the int progress, a setting such as 2.5 keeps its fraction.
        seekBar.getConfigBuilder().min(1f).max(10f).floatType().showProgressInFloat(true).build();
        seekBar.setProgress(val);
        seekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                // Writes only when fromUser is true; onProgressChanged and getProgressOnFinally perform
                // the same save.
                if(fromUser) {
                    Context context = contextRef.get();
                    // If the Context has been cleared, the slider still moves but nothing is
                    // written.
                    if(context == null)
                        return;
                    CleanerPrefs.setBlurImagesThreshold(context, progressFloat);
                }
            }

            @Override
            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                if(fromUser) {
                    Context context = contextRef.get();
                    if(context == null)
                        return;
                    CleanerPrefs.setBlurImagesThreshold(context, progressFloat);
                }
            }

            // Lifting the finger writes nothing, so saving depends on the two callbacks above.
            @Override
            public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {

            }
        });
    }

    public static BlurryImagesSliderSetting create(Context context, float val) {
        return new BlurryImagesSliderSetting(context, val);
    }
}
