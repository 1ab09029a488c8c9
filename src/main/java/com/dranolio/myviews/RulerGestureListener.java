/*
 * Turns gestures into ruler motion by writing RulerDecimal's public state directly. A down stops
 * any fling or glide and arms dragging; the first scroll after it only reports onDragStart with no
 * move, and later scrolls move by dx. A fling starts the OverScroller within minOffset..maxOffset
 * and sets flinging so that computeScroll snaps when it ends. A tap glides to the tick under the
 * finger. The fling, scroll and tap handlers do nothing when scrollEnabled is false.
 */
package com.dranolio.myviews;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class RulerGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final RulerDecimal ruler;

    public RulerGestureListener(RulerDecimal ruler) {
        this.ruler = ruler;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Stops motion even while scrolling is disabled; only the return value depends on
        // scrollEnabled.
        ruler.scroller.forceFinished(true);
        ruler.snapping = ruler.flinging = false;
        ruler.dragging = true;
        return ruler.scrollEnabled;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
        if (!ruler.scrollEnabled) return false;
        int initialX = ruler.scrollOffset;

        ruler.scroller.forceFinished(true);
        // dx is negated because moving the finger right must lower the offset. The y range 0..0
        // pins the scroller's y.
        ruler.scroller.fling(initialX, 0, -(int)vx, (int)vy, ruler.minOffset, ruler.maxOffset, 0, 0);

        ruler.flinging = true;
        ruler.postInvalidateOnAnimation();
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
        if (!ruler.scrollEnabled) return false;

        // The first scroll of each down spends its dx on onDragStart and scrollBy(ruler, 0), which
        // only reports the current value. Clearing dragging makes this happen once per gesture.
        if (ruler.dragging) {
            ruler.dragging = false;
            if (ruler.rulerListener != null) ruler.rulerListener.onDragStart();
            RulerDecimal.scrollBy(ruler, 0);
        } else {
            RulerDecimal.scrollBy(ruler, dx);
        }

        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (!ruler.scrollEnabled) return false;
        // Frame under the tap plus half centerGap, divided by the spacing: the same rounding as
        // pixelToValue. Spacing and gap 64, offset -8 and a tap at x 230 give 254, which is index
        // 3.
        float x = e.getX() + ruler.centerGap / 2f + ruler.scrollOffset;
        int halfWidth = ruler.getMeasuredWidth() / 2;
        int index = (int) (x / ruler.tickSpacing);
        int maxIndex = ruler.maxValue / ruler.valueStep;

        if (index >= 0 && index <= maxIndex) {
            // The offset that centres tick index, so pixelToValue returns index*valueStep as long
            // as half the gap is below the spacing.
            int snappedFrame = index * ruler.tickSpacing - halfWidth;
            int nearest = ruler.pixelToValue(snappedFrame);

            if (ruler.rulerListener != null)
                ruler.rulerListener.onDragStart();

            // Same glide as snapToNearest, but toward the tapped tick. The value is reported at
            // once, before the glide ends.
            int target = ruler.valueToPixel(nearest);
            ruler.snapStartOffset = ruler.scrollOffset;
            ruler.snapDelta = ruler.snapStartOffset - target;
            ruler.snapping = true;
            ruler.snapStartTime = System.currentTimeMillis();
            ruler.invalidate();

            ruler.notifyValueChanged(nearest);
            return true;
        }
        // Taps beyond either end are consumed without moving the ruler.
        return true;
    }
}
