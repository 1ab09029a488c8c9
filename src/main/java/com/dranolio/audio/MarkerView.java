/*
 * A focusable image marker that turns D-pad keys, touches, focus gains and draw passes into calls
 * on its MarkerListener. Repeated key-downs move it by a growing step until any key-up resets the
 * count. A touch takes focus first, so later D-pad keys reach the touched marker. Touch positions
 * are raw screen X values.
 */
package com.dranolio.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A focusable marker image that reports its key, touch, focus and draw events to a listener.
 */
public class MarkerView extends AppCompatImageView {

    /**
     * Counts key-downs since the last key-up, for every key whether handled or not, and sets the
     * move step.
     */
    public int pressCount = 0;

    public MarkerListener listener = null;

    /**
     * Marker listener
     * */
    public interface MarkerListener {
        void press(MarkerView marker, float x);

        void drag(MarkerView marker, float x);

        void drop(MarkerView marker);

        void select(MarkerView marker);

        /**
         * cnt is the step computed in onKeyDown and is at least 1.
         */
        void moveLeft(MarkerView marker, int cnt);

        void moveRight(MarkerView marker, int cnt);

        /**
         * Called on every key-up, whichever key it was.
         */
        void release();

        void focusGained(MarkerView marker);

        void draw();
    }

    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without focus the view would receive no key events.
        setFocusable(true);
    }

    public int getParamHeight() {
        return getLayoutParams().height;
    }

    public int getParamWidth() {
        return getLayoutParams().width;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (listener != null)
            listener.draw();
    }

    @Override
    public void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        if (gainFocus && listener != null) {
            listener.focusGained(this);
        }

        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // the step grows with the number of presses since the last key release
        pressCount++;
        // Integer division comes first, then the square root is truncated: counts 1 and 2 give 1,
        // count 6 gives sqrt(4) = 2, and count 16 gives sqrt(9) = 3.
        int step = (int) Math.sqrt(1 + pressCount / 2);

        if (listener != null) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                listener.moveLeft(this, step);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                listener.moveRight(this, step);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                listener.select(this);
                return true;
            }
        }

        // Other keys, and any key when no listener is set, fall through to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        pressCount = 0;

        if (listener != null) {
            listener.release();
        }

        return super.onKeyUp(keyCode, event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getRawX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // If the marker was not focused, focusGained reaches the listener before press.
                requestFocus();
                listener.press(this, x);
                break;
            case MotionEvent.ACTION_MOVE:
                listener.drag(this, x);
                break;
            case MotionEvent.ACTION_UP:
                listener.drop(this);
                break;
        }

        // Returning true for the down event keeps the later move and up events coming to this
        // view.
        return true;
    }

    /**
     * Sets the listener that will receive notifications
     *
     * @param listener the listener
     */
    public void setListener(MarkerListener listener) {
        this.listener = listener;
    }
}
