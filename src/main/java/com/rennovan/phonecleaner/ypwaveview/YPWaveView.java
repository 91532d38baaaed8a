/*
 * Renders a round water-level gauge. The setters store progress or a colour and invalidate the
 * view. onDraw clips to a circle, fills two sine-shaped waves up to the level, then strokes the
 * border outside the clip. One Path is reused for both waves and another for the clip, so no Path
 * is allocated while drawing.
 */
package com.rennovan.phonecleaner.ypwaveview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round gauge: a border circle holding a behind and a front wave whose water line stands at the
 * progress percentage of the height.
 */
public class YPWaveView extends View {
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint frontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint behindPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private final Path wave = new Path();
    private int progress = 0;

    public YPWaveView(Context context) {
        this(context, null);
    }

    public YPWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        // The border is 3 dp wide, and onDraw shrinks the radius by this same width.
        borderPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        borderPaint.setColor(0xFF1E88E5);
        frontPaint.setColor(0xFF64B5F6);
        behindPaint.setColor(0xFFBBDEFB);
    }

    /**
     * Values are clamped to 0..100.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    public void setFrontWaveColor(int color) {
        frontPaint.setColor(color);
        invalidate();
    }

    public void setBehindWaveColor(int color) {
        behindPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float border = borderPaint.getStrokeWidth();
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius leaves room for the border; a view too small for that draws nothing at all.
        float radius = Math.min(cx, cy) - border;
        if (radius <= 0) return;

        // save and restore limit the clip to the waves, so the border drawn after restore is not
        // cut off.
        canvas.save();
        clip.reset();
        clip.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.clipPath(clip);
        // The water line rises from the bottom (0) to the top (100) of the circle.
        float level = cy + radius - 2 * radius * progress / 100f;
        // Example: radius 120 gives a 10 px swing, and at progress 25 the water line sits at cy +
        // 60.
        float amplitude = radius / 12;
        // The behind wave is shifted a quarter period, so its crests fall between the front
        // wave's; it is drawn first so the front paints over it.
        drawWave(canvas, cx - radius, 2 * radius, cy + radius, level, amplitude, (float) Math.PI / 2, behindPaint);
        drawWave(canvas, cx - radius, 2 * radius, cy + radius, level, amplitude, 0, frontPaint);
        canvas.restore();

        canvas.drawCircle(cx, cy, radius, borderPaint);
    }

    /**
     * Builds a closed shape: from the bottom-left corner, along the sine curve sampled every 4 px,
     * down to the bottom-right corner, then back along the bottom.
     */
    private void drawWave(Canvas canvas, float left, float width, float bottom, float level, float amplitude, float phase, Paint paint) {
        wave.reset();
        wave.moveTo(left, bottom);
        for (float x = 0; x <= width; x += 4) {
            // One full sine period spans the width; when the width is not a multiple of 4 the last
            // sample stops short of the right edge, and the next lineTo joins it to the corner.
            wave.lineTo(left + x, level + amplitude * (float) Math.sin(2 * Math.PI * x / width + phase));
        }
        wave.lineTo(left + width, bottom);
        wave.close();
        canvas.drawPath(wave, paint);
    }
}
