/*
 * Flags the soft keyboard as shown when the window's visible frame is more than 256 pixels shorter
 * than the display. For example, a 1920-pixel display with a 1200-pixel visible frame gives 720,
 * so keyboardVisible becomes true.
 */
package app.audio;

import android.graphics.Rect;
import android.view.ViewTreeObserver;

import com.dranolio.audiojoiner.MainActivity;

public final class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final MainActivity activity;

    public KeyboardVisibilityListener(MainActivity a) { activity = a; }

    @Override
    public void onGlobalLayout() {
        MainActivity a = activity;
        Rect r = new Rect();
        a.drawerLayout.getWindowVisibleDisplayFrame(r);
        a.keyboardVisible = AudioUtils.getDisplaySize(a.getWindowManager().getDefaultDisplay()).y - r.height() > 256;
    }
}
