/*
 * Draws a circular progress ring: a full background circle, an arc whose sweep matches the
 * percentage in progress, and the rounded percentage as centred text. Colours and stroke width
 * come from styled attributes read in the constructor, and setProgress stores a new value and
 * redraws.
 */
package com.dranolio.myviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.audio.AttrIds;

import java.util.Locale;

public class ProgressCircle extends View {
    public float progress = 30;
    public float strokeWidth = 16;
    public int backgroundColor = 0xff444444;
    public int progressColor = 0xff00ccff;
    public int textColor = 0xff00ccff;

    public RectF arcBounds = new RectF();
    public Paint paint = new Paint();

    public ProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The indices refer to positions in AttrIds.attrIdsFirst: 0 background, 1 stroke width, 2
        // progress colour, 3 text colour. The recycle in finally runs even if a read throws.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, AttrIds.attrIdsFirst, 0, 0);
        try {
            progressColor = ta.getInteger(2, 0xFF00CCFF);
            backgroundColor = ta.getInteger(0, 0xFF444444);
            textColor = ta.getInteger(3, 0xFF00CCFF);
            strokeWidth = ta.getDimensionPixelSize(1, 12);
        } finally {
            ta.recycle();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        float radius;
        float cx = getWidth() / 2;
        float cy = getHeight() / 2;

        // The stroke is centred on the circle, so subtracting a full stroke width leaves half a
        // stroke of margin: width 200 and stroke 16 give cx 100, radius 84 and an outer edge at
        // 92.
        radius = cx - strokeWidth;
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Cap.ROUND);
        paint.setTextAlign(Align.CENTER);
        paint.setTextSize(cx * 0.5f);
        paint.setColor(backgroundColor);
        canvas.drawOval(arcBounds, paint);
        // 30 percent gives a 108 degree sweep. The arc starts at 0 degrees, the three o'clock
        // position, and runs clockwise.
        float sweepAngle = (360 * (progress / 100.0f));
        paint.setColor(progressColor);
        canvas.drawArc(arcBounds, 0, sweepAngle, false, paint);

        // Texto del % de progreso
        paint.setColor(textColor);
        paint.setStyle(Style.FILL);
        paint.setStrokeWidth(1.5f);
        // "%.0f" rounds the value, so 29.6 shows as "30%". Locale.US fixes the number format.
        String text = String.format(Locale.US, "%.0f%%", progress);
        // The text size is cx*0.5, and moving the baseline down by 0.4 of that roughly centres the
        // digits: for cx 100 the size is 50 and the baseline sits at cy+20.
        canvas.drawText(text, cx, cy + cx * 0.5f * 0.4f, paint);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        this.invalidate();
    }
}
