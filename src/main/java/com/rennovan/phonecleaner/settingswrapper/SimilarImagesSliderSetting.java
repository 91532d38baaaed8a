/*
 * Builds a titled slider row for the similar-images threshold and saves user changes to
 * CleanerPrefs as a float. The constructor inflates the shared slider layout, sets a fractional
 * range, seeds it with the given value and attaches a listener. Callers get an instance through
 * create and display getView. Saves go through a softly held Context and are skipped once it has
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

public class SimilarImagesSliderSetting {
    public View getView() {
        return view;
    }

    View view;
    BubbleSeekBar seekBar;

    /**
     * The Context is held softly, so get may return null after collection.
     */
    SoftReference<Context> contextRef;

    SimilarImagesSliderSetting(Context context, float val) {
        contextRef = new SoftReference<>(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.simple_slider_setting, null);
        TextView title = view.findViewById(R.id.tv_setting_title);
        title.setText(R.string.similar_images_threshold_hint);
        seekBar = view.findViewById(R.id.value_slider);
        // The range is 1 to 5 with fractional values shown in the bubble. For example, 3.5 is
        // stored as 3.5 through progressFloat.
        seekBar.getConfigBuilder().min(1f).max(5f).floatType().showProgressInFloat(true).build();
        seekBar.setProgress(val);
        seekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                // Only changes made by the user are saved. Calls with fromUser false write
                // nothing.
                if(fromUser) {
                    Context context = contextRef.get();
                    if(context == null)
                        return;
                    CleanerPrefs.setSimilarImagesThreshold(context, progressFloat);
                }
            }

            @Override
            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                // Saves the same setting again for the value this callback reports.
                if(fromUser) {
                    Context context = contextRef.get();
                    if(context == null)
                        return;
                    CleanerPrefs.setSimilarImagesThreshold(context, progressFloat);
                }
            }

            // Lifting the finger writes nothing, so saving depends on the two callbacks above.
            @Override
            public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {

            }
        });
    }

    public static SimilarImagesSliderSetting create(Context context, float val) {
        return new SimilarImagesSliderSetting(context, val);
    }
}
