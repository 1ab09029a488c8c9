/*
 * Robolectric tests that put each custom view on a launched activity's window at a fixed size,
 * draw it into a bitmap, check chosen pixels, then feed it synthetic touches or key presses and
 * compare what its listener received. launch() must run before show(), since show() adds the view
 * to the content of the activity kept in a; each test gets that order by building its view with
 * launch() as the context argument. Listeners are dynamic proxies from record() that append one
 * line per call to events, so every expected string is the call order with its numeric arguments.
 */
package com.dranolio.audiojoiner;

import static com.dranolio.audiojoiner.AppStart.settle;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.dranolio.audio.MarkerView;
import com.dranolio.audio.WaveformView;
import com.dranolio.myviews.Envolvente;
import com.dranolio.myviews.ProgressCircle;
import com.dranolio.myviews.RulerDecimal;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Each custom view, on the activity's window, draws and reports its touches to its listener
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {
    /**
     * Filled by the record() proxies; drawn() strips draw reports from it so the assertions
     * compare only touch and key reports.
     */
    final List<String> events = new ArrayList<>();
    MainActivity a;
    /**
     * t0 is the base clock that every event time is added to; down keeps the time of the latest
     * ACTION_DOWN, so all events of one gesture share the same down time.
     */
    long t0 = SystemClock.uptimeMillis(), down;

    @Test
    public void progressCircle() throws Exception {
        ProgressCircle v = show(new ProgressCircle(launch(), null), 200, 200, "progress-circle");
        v.setProgress(25);
        Bitmap b = draw(v, "progress-circle");
        // 25 % is a quarter ring clockwise from 3 o'clock: the lower right is the progress colour, the upper left the ring
        int r = (int) (100 - v.strokeWidth);
        assertEquals(v.progressColor, b.getPixel(100 + (int) (r * 0.7071), 100 + (int) (r * 0.7071)));
        assertEquals(v.backgroundColor, b.getPixel(100 - (int) (r * 0.7071), 100 - (int) (r * 0.7071)));
    }

    @Test
    public void rulerDecimal() throws Exception {
        RulerDecimal v = show(new RulerDecimal(launch(), null), 320, 80, null);
        v.setRulerListener(record(RulerDecimal.RulerListener.class));
        Bitmap b = draw(v, "ruler");
        // Columns 144 to 175 are the middle 32 of the 320-pixel width, around the centre at 160.
        assertTrue(green(b, 144, 176) > 0);
        // a drag: the first scroll starts it, the next ones move the value under the centre; a tap picks the tick it hits
        touch(v, MotionEvent.ACTION_DOWN, 200, 0);
        touch(v, MotionEvent.ACTION_MOVE, 150, 50);
        touch(v, MotionEvent.ACTION_MOVE, 100, 100);
        touch(v, MotionEvent.ACTION_MOVE, 100, 900);
        touch(v, MotionEvent.ACTION_UP, 100, 1000);
        assertTrue(v.snapping);
        // A new down 1000 ms after the drag ended, with an up 50 ms later, is a short tap at x 64.
        touch(v, MotionEvent.ACTION_DOWN, 64, 2000);
        touch(v, MotionEvent.ACTION_UP, 64, 2050);
        assertEquals("[onDragStart, onValueChanged 5.0, onValueChanged 7.0, onDragStart, onValueChanged 4.0]", events.toString());
        // laid out wider, as after a rotation, it draws the ticks of the new width
        v.setLayoutParams(new FrameLayout.LayoutParams(640, 80));
        settle();
        assertTrue(green(draw(v, "ruler-wide"), 0, 640) > green(b, 0, 320));
    }

    @Test
    public void envolvente() throws Exception {
        Envolvente v = show(new Envolvente(launch(), null), 200, 100, null);
        v.setOnFingerTouchListener(record(Envolvente.FingerTouchListener.class));
        Path p = new Path();
        p.moveTo(0, 80);
        p.lineTo(200, 20);
        v.setPath(p);
        v.setTrimPath(p);
        v.setControlPoints(new int[]{40, 40, 160, 60});
        v.setSelected(true);
        Bitmap b = draw(v, "envolvente");
        // Opaque magenta is expected at both control points set above, which lie at (40,40) and
        // (160,60).
        assertEquals(0xFFFF00FF, b.getPixel(40, 40));
        assertEquals(0xFFFF00FF, b.getPixel(160, 60));
        // the first move snaps to the touched point, the next ones report its vertical drag
        assertFalse(v.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 40, 40, 0)));
        v.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 40, 60, 20));
        v.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 40, 80, 40));
        assertFalse(v.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 40, 80, 50)));
        assertEquals("[onFingerDrag 0 60, onFingerUp]", events.toString());
    }

    @Test
    public void markerView() throws Exception {
        MarkerView v = show(new MarkerView(launch(), null), 48, 48, null);
        v.setImageResource(R.drawable.ic_play_24dp);
        v.setListener(record(MarkerView.MarkerListener.class));
        draw(v, "marker");
        // Drawing reports "draw" to the listener; it must have come at least once and is then
        // removed before the touch reports are compared.
        drawn("draw");
        touch(v, MotionEvent.ACTION_DOWN, 10, 0);
        touch(v, MotionEvent.ACTION_MOVE, 30, 50);
        touch(v, MotionEvent.ACTION_UP, 30, 100);
        // held arrow keys move in growing steps until released
        for (int i = 0; i < 6; i++) v.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        v.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        v.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        v.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals("[press 10.0, drag 30.0, drop, moveRight 1, moveRight 1, moveRight 1, moveRight 1, moveRight 1, moveRight 2, release, moveLeft 1, select]", events.toString());
    }

    @Test
    public void waveformView() throws Exception {
        WaveformView v = show(new WaveformView(launch(), null), 320, 120, null);
        v.setListener(record(WaveformView.WaveformListener.class));
        Bitmap b = draw(v, "waveform");
        // The same draw-report check as for the marker, here for the onRedraw call.
        drawn("onRedraw");
        assertEquals(v.noSignalBgColor, b.getPixel(2, 2));
        touch(v, MotionEvent.ACTION_DOWN, 100, 0);
        touch(v, MotionEvent.ACTION_MOVE, 60, 50);
        touch(v, MotionEvent.ACTION_MOVE, 60, 900);
        touch(v, MotionEvent.ACTION_UP, 60, 1000);
        touch(v, MotionEvent.ACTION_DOWN, 200, 2000);
        touch(v, MotionEvent.ACTION_UP, 200, 2050);
        touch(v, MotionEvent.ACTION_DOWN, 300, 3000);
        touch(v, MotionEvent.ACTION_MOVE, 200, 3010);
        touch(v, MotionEvent.ACTION_UP, 100, 3020);
        // Only the first seven reports are compared exactly, because the fling velocity depends on
        // the event timing.
        assertEquals("[onDown 100.0 10.0, onScroll 60.0, onRelease 60.0, onDown 200.0 10.0, onSingleTap 10.0, onDown 300.0 10.0, onScroll 200.0]", events.subList(0, 7).toString());
        // The eighth and last report must be a fling with a negative decimal velocity at x 100.0;
        // on failure the message shows the report itself.
        assertTrue(events.get(7), events.size() == 8 && events.get(7).matches("onFling -\\d+\\.\\d+ 100\\.0"));
        // a zoom level out of reach of the start level leaves it there instead of spinning
        Thread zoom = new Thread(() -> v.setZoomLevel(2));
        zoom.setDaemon(true);
        zoom.start();
        zoom.join(5000);
        assertFalse(zoom.isAlive());
        assertEquals(-1, v.getZoomLevel());
    }

    /**
     * Stores the activity in a for show() and returns it, so it can be passed straight to a view
     * constructor.
     */
    MainActivity launch() throws Exception {
        return a = AppStart.launch();
    }

    // the view on top of the activity's content, laid out by its window
    <V extends View> V show(V v, int w, int h, String png) throws Exception {
        ((ViewGroup) a.findViewById(android.R.id.content)).addView(v, new FrameLayout.LayoutParams(w, h));
        // Lets the window measure and lay out the new view so it has the requested size before
        // draw().
        settle();
        return v;
    }

    Bitmap draw(View v, String png) throws Exception {
        // The view must already be laid out: with a width or height of 0, createBitmap throws.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // Also written as target/<png>.png for inspection.
        AppStart.screenshot(v, new File("target/" + png + ".png"));
        return b;
    }

    // the draw pass reported (the window draws too), then left out of the touch reports
    void drawn(String report) {
        assertTrue(events.contains(report));
        // removeIf drops every copy, since the window can draw the view more than once.
        events.removeIf(report::equals);
    }

    static int green(Bitmap b, int x0, int x1) {
        int n = 0;
        // The mask keeps only the red and green bytes, so a pixel counts when red is 0 and green
        // is 0xFF, whatever its blue and alpha.
        for (int x = x0; x < x1; x++) for (int y = 0; y < b.getHeight(); y++) if ((b.getPixel(x, y) & 0xFFFF00) == 0xFF00) n++;
        return n;
    }

    MotionEvent event(int action, float x, float y, long t) {
        if (action == MotionEvent.ACTION_DOWN) down = t0 + t;
        // obtain takes the down time, the event time, the action, x, y and the meta state, here 0.
        return MotionEvent.obtain(down, t0 + t, action, x, y, 0);
    }

    void touch(View v, int action, float x, long t) {
        // y is fixed at 10, which is why the waveform reports show 10.0 as the second number.
        v.dispatchTouchEvent(event(action, x, 10, t));
    }

    // a listener that writes each call with its number arguments into events
    <T> T record(Class<T> c) {
        // Each listener call is recorded and answered with null, which fits listener methods that
        // return void or an object; a primitive return type would fail on unboxing null.
        return c.cast(Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[]{c}, (p, m, args) -> {
            StringBuilder s = new StringBuilder(m.getName());
            // args is null for methods without parameters; arguments that are not numbers, such as
            // views, are left out, and floats print with a decimal, so onValueChanged(5f) is
            // recorded as "onValueChanged 5.0".
            if (args != null) for (Object o : args) if (o instanceof Number) s.append(' ').append(o);
            events.add(s.toString());
            return null;
        }));
    }
}
