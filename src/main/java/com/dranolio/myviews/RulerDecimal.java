/*
 * A horizontal ruler the user scrolls to pick a value. Tick k sits at frame k*tickSpacing and
 * stands for the raw value k*valueStep. scrollOffset is the frame at the left edge, and
 * pixelToValue turns it into the value under the centre. Drags and flings arrive through
 * RulerGestureListener, which moves scrollOffset via scrollBy or the OverScroller. computeScroll
 * follows a fling and, when it ends, calls snapToNearest, whose 0.5 s linear glide is stepped
 * inside onDraw. Listeners get raw values divided by valueScale, and only when the integer
 * changes. The constructor posts a RulerInitializer to run later on the UI thread.
 */
package com.dranolio.myviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import ruler.RulerInitializer;

import java.util.Locale;

public class RulerDecimal extends View {
    public Paint paint;

    // Value & Dimensions
    public int valueStep = 1;
    /**
     * Raw value of the last tick. There are maxValue/valueStep+1 ticks, so 100 with step 1 gives
     * 101.
     */
    public int maxValue = 100;
    /**
     * Pixel distance between neighbouring ticks; the constructor sets it to 32dp.
     */
    public int tickSpacing = 50;
    /**
     * Width of the unshaded window in the middle. Half of it is also added before rounding a frame
     * to a tick.
     */
    public int centerGap = 50;

    // Scroller & State
    public OverScroller scroller;
    public GestureDetector gestureDetector;
    /**
     * Frame shown at the left edge. It can go negative, down to minOffset, so that tick 0 can
     * reach the centre.
     */
    public int scrollOffset = 0;
    public int minOffset = 0;
    public int maxOffset = 0;
    /**
     * flinging marks a scroller fling that should snap when it ends; snapping marks the timed
     * glide that onDraw advances.
     */
    public boolean flinging;
    public boolean snapping;

    // Drawing
    public float[] tickPoints = null;
    public int textSize = 12;
    /**
     * Divisor from the raw integer value to the shown and reported value: raw 25 with scale 10 is
     * 2.5.
     */
    public float valueScale = 1.0f;
    public int decimalPlaces = 1;
    public int textColor = 0xffffffff;
    public int backgroundColor = 0xff112233;

    // Snap/drag
    public boolean dragging = false;
    /**
     * When false, the gesture handlers ignore input and every label is drawn grey.
     */
    public boolean scrollEnabled = true;
    /**
     * Last raw value sent to the listener. Starting at -1 lets the first non-negative value
     * through.
     */
    public int lastValue = -1;
    /**
     * snapDelta is the start offset minus the target offset; onDraw removes it gradually from
     * snapStartOffset.
     */
    public int snapDelta = 0;
    public int snapStartOffset = 0;
    public long snapStartTime = 0;

    // Callbacks
    public RulerListener rulerListener = null;

    public interface RulerListener {
        void onValueChanged(RulerDecimal ruler, float value);
        void onDragStart();
    }

    public RulerDecimal(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setAntiAlias(true);
        scroller = new OverScroller(context);
        tickSpacing = dpToPx(context, 32);
        centerGap = dpToPx(context, 32);
        textSize = dpToPx(context, 12);
        gestureDetector = new GestureDetector(context, new RulerGestureListener(this));
        post(new RulerInitializer(this));
    }

    /**
     * The result is truncated toward zero, so 12dp at density 1.5 is 18 px.
     */
    public final int dpToPx(Context ctx, float dp) {
        return (int)(dp * ctx.getResources().getDisplayMetrics().density);
    }

    private int getTotalFrames() {
        // Frame of the last tick. The division comes first, so maxValue 105 with step 10 ends at
        // tick 10 and the leftover 5 is dropped.
        return maxValue / valueStep * tickSpacing;
    }

    // ------------------------------------------------------------
    // Conversion
    // ------------------------------------------------------------

    public final int pixelToValue(int px) {
        // Adds half the view width to get the centre frame, then adds half of centerGap before the
        // integer division. When the gap equals the tick spacing this rounds to the nearest tick:
        // spacing and gap 64, width 400, px 0 gives 200+32=232, and 232/64=3.
        int centeredFrame = px + getMeasuredWidth() / 2;
        return (centeredFrame + centerGap / 2) / tickSpacing * valueStep;
    }

    public final int valueToPixel(int value) {
        int centerOffset = getMeasuredWidth() / 2;
        // Inverse of pixelToValue: the offset that puts the value's tick at the centre. Value 3,
        // spacing 64, width 400 gives 192-200=-8.
        return value / valueStep * tickSpacing - centerOffset;
    }

    public final int getCurrentValue() {
        return pixelToValue(scrollOffset);
    }

    public final void notifyValueChanged(int value) {
        // Reporting only on change keeps the many frames of one scroll from repeating the same
        // value.
        if (value != lastValue) {
            lastValue = value;
            if (rulerListener != null) {
                rulerListener.onValueChanged(this, value / valueScale);
            }
        }
    }

    // ------------------------------------------------------------
    // Snapping & Scrolling Helpers
    // ------------------------------------------------------------

    public final void snapToNearest() {
        int nearest = getCurrentValue();
        // Glides toward the tick that pixelToValue already picks: start 10 and target -8 give
        // snapDelta 18, and offset 1 halfway through.
        int target = valueToPixel(nearest);

        snapStartOffset = scrollOffset;
        snapDelta = snapStartOffset - target;
        snapping = true;
        snapStartTime = System.currentTimeMillis();
        invalidate();
    }

    public int getVisibleValue() {
        return getCurrentValue();
    }

    public static void scrollBy(RulerDecimal ruler, float delta) {
        // The int compound assignment truncates the sum, so offset 10 plus 2.7 becomes 12. The
        // result is then clamped into minOffset..maxOffset.
        ruler.scrollOffset += delta;
        if (ruler.scrollOffset < ruler.minOffset) ruler.scrollOffset = ruler.minOffset;
        else if (ruler.scrollOffset > ruler.maxOffset) ruler.scrollOffset = ruler.maxOffset;
        ruler.notifyValueChanged(ruler.getCurrentValue());
        ruler.invalidate();
    }

    public static void clampOffset(RulerDecimal tmp) {
        final int view_width = tmp.getMeasuredWidth();
        final int total_frames = tmp.getTotalFrames();

        // The limits let both tick 0 and the last tick reach the centre: width 400 with total 6400
        // gives -200..6200.
        tmp.minOffset = -view_width / 2;
        tmp.maxOffset = total_frames - view_width + view_width / 2;
        if (tmp.scrollOffset > tmp.maxOffset) tmp.scrollOffset = tmp.maxOffset;
        else if (tmp.scrollOffset < tmp.minOffset) tmp.scrollOffset = tmp.minOffset;
        tmp.invalidate();
    }

    // ------------------------------------------------------------
    // Scroller Animation
    // ------------------------------------------------------------

    @Override
    public void computeScroll() {
        super.computeScroll();

        // The framework calls this while drawing. While the fling runs, its position is copied and
        // another frame is requested; the first call after it stops, with flinging still set,
        // starts the snap exactly once.
        if (scroller.computeScrollOffset()) {
            scrollOffset = scroller.getCurrX();
            notifyValueChanged(getCurrentValue());
            postInvalidateOnAnimation();
        } else if (flinging) {
            flinging = false;
            snapToNearest();
        }
    }

    // ------------------------------------------------------------
    // Drawing
    // ------------------------------------------------------------

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // Reciclar arrays
        if (tickPoints == null || tickPoints.length < (width / tickSpacing + 1) * 4) tickPoints = new float[(width / tickSpacing + 1) * 4];

        int total_frames = getTotalFrames();

        canvas.drawColor(backgroundColor);
        paint.setColor(textColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);

        int idx = 0;
        // Walks every pixel column and keeps the columns whose frame is a multiple of tickSpacing.
        // Frames outside 0..total_frames are skipped, so no ticks appear past either end.
        for (int x = 0; x < width; x++) {
            int rawFrame = scrollOffset + x;
            if (rawFrame < 0 || rawFrame > total_frames)
                continue;

            if (rawFrame % tickSpacing == 0) {
                int base = idx * 4;
                tickPoints[base] = x;
                tickPoints[base + 1] = 0;
                tickPoints[base + 2] = x;
                tickPoints[base + 3] = (float) height / 8;

                int value = rawFrame / tickSpacing * valueStep;
                if (scrollEnabled) {
                    // Labels up to raw 100 are green, and above that they shift toward red: 150
                    // gives t 0.5, which is red and green 127 each.
                    if (value <= 100) {
                        paint.setColor(0xff00ff00);
                    } else {
                        float t = (float) (value - 100) / 100f;
                        int r = (int) (t * 255);
                        int g = (int) ((1f - t) * 255);
                        int b = 0;
                        paint.setColor(0xff000000 | ((r << 16) & 0xff0000) | ((g << 8) & 0xff00) | b);
                    }
                } else {
                    paint.setColor(0xff444444);
                }

                // decimalPlaces 1 with scale 10 shows raw 25 as "2.5". Locale.US keeps the decimal
                // point.
                String s = decimalPlaces == 0 ? String.valueOf(value) :
                        String.format(Locale.US, "%." + decimalPlaces + "f", (float) value / valueScale);

                canvas.drawText(s, x, height / 2f + textSize / 4f, paint);

                idx++;
            }
        }

        // Limpiar el resto del array si no todos los puntos fueron usados
        for (int i = idx; i < tickPoints.length / 4; i++) {
            int j = i * 4;
            tickPoints[j] = tickPoints[j + 1] = tickPoints[j + 2] = tickPoints[j + 3] = 0;
        }

        // Center mask (CC) and tick lines (44)
        paint.setColor((backgroundColor & 0x00FFFFFF) | 0xCC000000);
        paint.setStyle(Paint.Style.FILL);
        float half = width / 2f;
        canvas.drawRect(0, 0, half - centerGap / 2f, height, paint);
        canvas.drawRect(half + centerGap / 2f, 0, width, height, paint);
        paint.setColor((textColor & 0x00FFFFFF) | 0x44000000);
        canvas.drawLines(tickPoints, paint);

        // calcular interpolación de snap si es necesario
        if (snapping) {
            // Linear glide over 0.5 s of wall time. Each draw sets the offset for the next frame
            // and requests it. Progress is capped at 1, so the last offset is exactly the target.
            long now = System.currentTimeMillis();
            float elapsed = (now - snapStartTime) / 1000f;
            float duration = 0.5f;

            float progress = elapsed / duration;

            if (progress >= 1f) {
                snapping = false;
                progress = 1f;
            }

            scrollOffset = (int) (snapStartOffset - snapDelta * progress);
            invalidate();
        }
    }

    // ------------------------------------------------------------
    // Touch & Gestures
    // ------------------------------------------------------------

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // GestureDetector returns true for an ACTION_UP it handles as a fling or tap, and then the
        // snap comes from computeScroll or the tap handler. Any other lift snaps here. Returning
        // true keeps the rest of the gesture coming to this view.
        if (gestureDetector.onTouchEvent(event)) return true;

        if (event.getAction() == MotionEvent.ACTION_UP) snapToNearest();
        return true;
    }

    public void setRulerListener(RulerListener listener) {
        rulerListener = listener;
    }

    public void setCurrentValue(final float value) {
        // Runs later through post on the UI thread; valueToPixel depends on getMeasuredWidth.
        post(new Runnable() {
            @Override
            public void run() {
                // The cast truncates, so 2.57 with scale 10 becomes raw 25. It cancels any fling
                // or glide, and the listener gets the float as passed, without lastValue being
                // updated.
                int rawValue = (int) (value * valueScale);

                scroller.forceFinished(true);
                flinging = false;
                snapping = false;
                scrollOffset = valueToPixel(rawValue);
                if (rulerListener != null) {
                    rulerListener.onValueChanged(RulerDecimal.this, value);
                }
                invalidate();
            }
        });
    }

    public void setTextColor(int textColor) {
        // Unlike setBgColor, this does not invalidate, so the colour shows on the next redraw.
        this.textColor = textColor;
    }

    public void setBgColor(int bgColor) {
        this.backgroundColor = bgColor;
        invalidate();
    }
}
