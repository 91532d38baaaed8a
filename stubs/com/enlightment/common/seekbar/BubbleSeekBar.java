// Stand-in for the maker's common library com.enlightment.common (not served): a slider showing
// its value beside the bar.
package com.enlightment.common.seekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

public class BubbleSeekBar extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
    /**
     * Value callbacks: onProgressChanged while the value changes, getProgressOnActionUp when the
     * finger lifts, getProgressOnFinally once the change is final (finger lifted, or a change made
     * without dragging).
     */
    public interface OnProgressChangedListener {
        void onProgressChanged(BubbleSeekBar bar, int progress, float progressFloat, boolean fromUser);

        void getProgressOnActionUp(BubbleSeekBar bar, int progress, float progressFloat, boolean fromUser);

        void getProgressOnFinally(BubbleSeekBar bar, int progress, float progressFloat, boolean fromUser);
    }

    /**
     * Settings built by getConfigBuilder() and applied by build(): floatType() for steps of 0.1
     * instead of 1, showProgressInFloat(true) to show the value with one decimal.
     */
    public class Config {
        private float min = 0f;
        private float max = 100f;
        private boolean floatType = false;
        private boolean showFloat = false;

        public Config min(float min) {
            this.min = min;
            return this;
        }

        public Config max(float max) {
            this.max = max;
            return this;
        }

        public Config floatType() {
            floatType = true;
            return this;
        }

        public Config showProgressInFloat(boolean showFloat) {
            this.showFloat = showFloat;
            return this;
        }

        public void build() {
            config = this;
            seekBar.setMax(Math.round((max - min) * stepsPerUnit()));
            showValue();
        }

        private int stepsPerUnit() {
            return floatType ? 10 : 1;
        }
    }

    private final SeekBar seekBar;
    private final TextView valueText;
    private Config config = new Config();
    private OnProgressChangedListener listener;
    private boolean tracking = false;

    public BubbleSeekBar(Context context) {
        this(context, null);
    }

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        seekBar = new SeekBar(context);
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        valueText = new TextView(context);
        addView(valueText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        seekBar.setOnSeekBarChangeListener(this);
        config.build();
    }

    public Config getConfigBuilder() {
        return new Config();
    }

    /**
     * Sets the value, kept within min and max.
     */
    public void setProgress(float progress) {
        seekBar.setProgress(Math.round((progress - config.min) * config.stepsPerUnit()));
        showValue();
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    private float getProgressFloat() {
        return config.min + (float) seekBar.getProgress() / config.stepsPerUnit();
    }

    private void showValue() {
        float value = getProgressFloat();
        valueText.setText(config.showFloat ? String.format(Locale.getDefault(), "%.1f", value)
                : String.valueOf(Math.round(value)));
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        showValue();
        if (listener == null)
            return;
        listener.onProgressChanged(this, Math.round(getProgressFloat()), getProgressFloat(), fromUser);
        if (!tracking)
            listener.getProgressOnFinally(this, Math.round(getProgressFloat()), getProgressFloat(), fromUser);
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
        tracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        tracking = false;
        if (listener == null)
            return;
        listener.getProgressOnActionUp(this, Math.round(getProgressFloat()), getProgressFloat(), true);
        listener.getProgressOnFinally(this, Math.round(getProgressFloat()), getProgressFloat(), true);
    }
}
