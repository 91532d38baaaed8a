/*
 * Builds a titled slider row for the big-files size threshold and saves the user's changes through
 * CleanerPrefs. The constructor inflates a shared slider layout, sets a whole-number range, seeds
 * the slider with the given value and attaches a listener. Callers get an instance through create
 * and place getView in their own screen. The Context is held only softly, so saves stop once it
 * has been cleared.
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

public class BigFilesSliderSetting {
    public View getView() {
        return view;
    }

    View view;
    BubbleSeekBar seekBar;

    /**
     * A soft reference keeps this object from holding the Context strongly, so get can return null
     * after garbage collection.
     */
    SoftReference<Context> contextRef;

    BigFilesSliderSetting(Context context, int val) {
        contextRef = new SoftReference<>(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        // With a null parent, the caller has to attach the returned view to a container.
        view = inflater.inflate(R.layout.simple_slider_setting, null);
        TextView title = view.findViewById(R.id.tv_setting_title);
        title.setText(R.string.big_files_threshold_hint);
        seekBar = view.findViewById(R.id.value_slider);
        // The range is 10 to 512 in whole steps, and the int progress is the value stored.
        seekBar.getConfigBuilder().min(10f).max(512f).build();
        seekBar.setProgress(val);
        seekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                // Calls with fromUser false save nothing, so only changes made by the user are
                // written.
                if(fromUser) {
                    Context context = contextRef.get();
                    if(context == null)
                        return;
                    CleanerPrefs.setBigFilesThreshold(context, progress);
                }
            }

            // Saves the same setting again for the value this callback reports.
            @Override
            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                if(fromUser) {
                    Context context = contextRef.get();
                    if(context == null)
                        return;
                    CleanerPrefs.setBigFilesThreshold(context, progress);
                }
            }

            @Override
            public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {

            }
        });
    }

    public static BigFilesSliderSetting create(Context context, int val) {
        return new BigFilesSliderSetting(context, val);
    }
}
