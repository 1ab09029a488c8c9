/*
 * Turns GestureDetector callbacks on a WaveformView into calls on its listener and keeps a running
 * scroll position in view.scrollX. Every callback returns true, which claims the gesture.
 */
package com.dranolio.audio;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * The {@link WaveformView}'s gesture listener
 */
public class WaveformGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final WaveformView view;

    public WaveformGestureListener(WaveformView view) {
        this.view = view;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        view.scrollX = e.getX();
        view.listener.onDown(e.getX(), e.getY());
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        view.listener.onFling(velocityX, e2.getX());
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // distanceX is the previous X minus the current X, so scrollX follows the finger: a down
        // at 100 followed by distanceX -20 gives 120.
        view.scrollX -= distanceX;
        view.listener.onScroll(view.scrollX);
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        view.listener.onSingleTap(e.getY());
        return true;
    }
}
