/*
 * Draws an envelope curve, a dashed trim path over a blurred black shadow, and round handles at
 * the control points, and turns vertical finger drags on a handle into listener callbacks. Callers
 * push geometry through setPath, setTrimPath and setControlPoints, and each of them triggers a
 * redraw. Every touch goes first to a GestureDetector: onDown picks the handle whose square hit
 * box holds the touch, then onScroll reports the dragged y for that handle, while onTouchEvent
 * itself only reports the finger lifting. The view never moves a handle on its own; it follows
 * only when the listener sends new control points.
 */
package com.dranolio.myviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.dranolio.audiojoiner.R;

import app.audio.AudioUtils;

public class Envolvente extends View {
    public int notSelectedColor = 0xaa44cc66;
    public int selectedColor = 0xff209c60;
    public int trimColor = 0xffff0000;

    /**
     * Flat array of x,y pairs: handle k sits at indices 2k and 2k+1. While it is null, no handles
     * are drawn or hit-tested.
     */
    public int[] controlPoints = null;
    /**
     * Half the side of the square hit box around each handle, in pixels; the constructor replaces
     * it with 16dp.
     */
    public int hitRadius = 16;                                 // Area de toque
    public int strokeWidth = getResources().getDimensionPixelSize(R.dimen.envolvente_stroke);    // Grosor del trazo de los paths

    public int currentColor = notSelectedColor;
    public int touchX = 0;    // Coordenadas del último
    public int touchY = 0;    // o del único toque

    /**
     * Pair index of the handle under the last down, or -1 when none; 3 means controlPoints[6] and
     * controlPoints[7].
     */
    public int selectedIndex;
    public Paint paint = new Paint();
    public Path controlPath = new Path();
    public Path trimPath = new Path();

    public FingerTouchListener fingerTouchListener = null;
    public GestureDetector gestureDetector;
    /**
     * Set on every down so that the first scroll only moves the touch coordinates onto the chosen
     * handle instead of reporting a drag.
     */
    public boolean snapPending = false;
    public DashPathEffect dashEffect = new DashPathEffect(new float[] { 8, 8 }, 0);
    public BlurMaskFilter blurFilter = new BlurMaskFilter(4, BlurMaskFilter.Blur.OUTER);

    public static int baseRadius = 8;
    public int radiusOffset = 0;

    public interface FingerTouchListener {
        public void onFingerDrag(int index, int y);
        public void onFingerUp();
    }

    public Envolvente(Context context, AttributeSet attrs) {
        super(context, attrs);

        // baseRadius is static, so each construction rewrites it for every instance, using that
        // context's density.
        baseRadius = (int) (8 * context.getResources().getDisplayMetrics().density);
        hitRadius = (int) (16 * context.getResources().getDisplayMetrics().density);
        selectedColor = AudioUtils.getColorCompat(context, R.color.env_selected);
        notSelectedColor = AudioUtils.getColorCompat(context, R.color.env_not_selected);
        trimColor = AudioUtils.getColorCompat(context, R.color.env_trim_color);

        currentColor = notSelectedColor;
        paint.setAntiAlias(true);
        gestureDetector = new GestureDetector(context, onGestureListener);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Paint order matters: the envelope first, then the blurred trim shadow, then the dashed
        // trim line over it, then the handles on top of everything.
        paint.setColor(currentColor);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(controlPath, paint);

        paint.setStrokeWidth(strokeWidth * 2);
        paint.setColor(Color.BLACK);
        paint.setMaskFilter(blurFilter);
        canvas.drawPath(trimPath, paint);

        // The mask filter and the dash effect are cleared because the same Paint draws the
        // handles, which would otherwise come out blurred or dashed.
        paint.setMaskFilter(null);
        paint.setPathEffect(dashEffect);
        paint.setColor(trimColor);
        canvas.drawPath(trimPath, paint);
        paint.setPathEffect(null);

        // Los puntos de control de la envolvente
        if (controlPoints != null) {
            for (int i = 0; i < controlPoints.length; i += 2) {
                int cx = controlPoints[i];
                int cy = controlPoints[i + 1];
                // With a round cap, a point of stroke width w is drawn as a disc of diameter w.
                // The black disc is 1.125 times wider and leaves a thin outline: radius 16 gives
                // an 18 px black disc under a 16 px magenta one.
                paint.setStrokeCap(Paint.Cap.ROUND);
                int radius = baseRadius + radiusOffset;
                paint.setStrokeWidth(radius * 1.125f);
                paint.setColor(Color.BLACK);
                canvas.drawPoint(cx, cy, paint);
                paint.setColor(Color.MAGENTA);
                paint.setStrokeWidth(radius);
                canvas.drawPoint(cx, cy, paint);
                paint.setStrokeCap(Paint.Cap.SQUARE);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees each event first, so onDown has already set selectedIndex before
        // ACTION_UP is checked below.
        gestureDetector.onTouchEvent(event);
        int action = event.getAction();
        action &= MotionEvent.ACTION_MASK;

        switch (action) {
            case MotionEvent.ACTION_UP:
                if (selectedIndex != -1 && fingerTouchListener != null) fingerTouchListener.onFingerUp();
                break;
        }
        return false;
    }

    /**
     * reset followed by set copies the given path's contours, so later edits to the caller's Path
     * do not show here.
     */
    public void setPath(Path path) {
        controlPath.reset();
        controlPath.set(path);
        this.invalidate();
    }

    @Override
    public void setSelected(boolean selected) {
        if (selected) {
            currentColor = selectedColor;
            this.invalidate();
        } else {
            currentColor = notSelectedColor;
        }
        this.invalidate();
    }

    public void setControlPoints(int[] points) {
        // Only the reference is stored, so changes the caller makes to this array show in the next
        // draw and hit test.
        controlPoints = points;
        this.invalidate();
    }

    public void setTrimPath(Path trimPath) {
        this.trimPath.reset();
        this.trimPath.set(trimPath);
        this.invalidate();
    }

    private GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            snapPending = true;
            touchX = (int)e.getX();
            touchY = (int)e.getY();

            int x = touchX;
            int y = touchY;

            boolean found = false;
            if (controlPoints != null) {
                for (int i = 0; i < controlPoints.length; i += 2) {
                    int cx = controlPoints[i];
                    int cy = controlPoints[i + 1];
                    // Área de detección
                    if ((Math.abs(cx - x) <= hitRadius ) && (Math.abs(cy - y) <= hitRadius)) {
                        selectedIndex = i / 2;
                        found = true;
                        break;
                    }
                }
            }

            if (!found) selectedIndex = -1;
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            if (snapPending) {
                snapPending = false;
                // Moves the touch origin to the handle's centre, so later drags count from the
                // handle and not from where the finger landed.
                touchX = controlPoints[selectedIndex * 2];
                touchY = controlPoints[selectedIndex * 2 + 1];

                return true;
            } else if (selectedIndex != -1) {
                // distanceY is the previous y minus the current y, so subtracting it follows the
                // finger: a 5 px move down gives -5 and touchY grows by 5. Only y is reported,
                // truncated to int.
                touchY -= distanceY;
                if (fingerTouchListener != null) fingerTouchListener.onFingerDrag(selectedIndex, touchY);
                return true;
            }
            return false;
        }
    };

    public void setOnFingerTouchListener(FingerTouchListener fingerTouchListener) {
        this.fingerTouchListener = fingerTouchListener;
    }
}
