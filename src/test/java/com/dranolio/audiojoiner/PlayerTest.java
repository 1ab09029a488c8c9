/*
 * Robolectric tests of the player dialog opened by tapping a join-list row: it plays a 3 s song
 * while the looper clock moves the seek bar and time, pauses, seeks by dragging and stops at the
 * end. When playback fails, the row is passed to another app through ACTION_VIEW, and with no app
 * able to take it the error dialog is shown instead.
 */
package com.dranolio.audiojoiner;

import static com.dranolio.audiojoiner.AppStart.settle;
import static com.dranolio.audiojoiner.AppStart.dialog;
import static com.dranolio.audiojoiner.AppStart.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import androidx.recyclerview.widget.RecyclerView;
import app.audio2.AlertDialog;
import app.audio2.PlayerDialog;
import com.dranolio.audiojoiner.stubs.Device;
import java.io.File;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerTest {
    MainActivity a;

    /**
     * Clicks the i-th child view of the list, so i counts rows on screen; returns the player
     * dialog, or null when none opened.
     */
    PlayerDialog tapRow(int i) throws Exception {
        ((RecyclerView) a.findViewById(R.id.recycler_view)).getChildAt(i).performClick();
        settle();
        return dialog(a, "AudioPlayer");
    }

    static int icon(View root) {
        // The resource id the button's current drawable was made from, which tells the play icon
        // from the pause icon.
        return shadowOf(((ImageButton) root.findViewById(R.id.player_play_pause)).getDrawable()).getCreatedFromResId();
    }

    static void drag(SeekBar s, float from, float to) {
        long t = SystemClock.uptimeMillis();
        float y = s.getHeight() / 2f;
        // Down at the from fraction of the width, then a move 50 ms and an up 100 ms later at the
        // to fraction, all along the bar's vertical centre.
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, s.getWidth() * from, y, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, s.getWidth() * to, y, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, s.getWidth() * to, y, 0));
    }

    // A join-list row opens the player on a 3 s song: title, total time, playing with the seek bar and time moving;
    // pause, drag to seek, play on to the end (back to 0:0, play icon)
    @Test
    public void playItem() throws Exception {
        a = AppStart.launch();
        AppStart.addSongs(a, "song");
        // Writes a 3000 ms wav into the Music folder as song.wav.
        Device.writeWav(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "song.wav"), 3000);
        PlayerDialog p = tapRow(0);
        View v = p.getView();
        SeekBar bar = v.findViewById(R.id.player_slider);
        assertEquals("song", text(v, R.id.player_title));
        assertEquals("0:03", text(v, R.id.player_tot_time));
        assertEquals(3000, bar.getMax());
        assertTrue(p.player.isPlaying());
        assertEquals(R.drawable.ic_pause_24dp, icon(v));
        // Moving the looper clock 1.2 s moves the bar to 1200 give or take 20 and the time shown
        // to 0:01.
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        assertEquals(1200, bar.getProgress(), 20);
        assertEquals("0:01", text(v, R.id.player_curr_time));
        AppStart.screenshot(p.getDialog().getWindow().getDecorView(), new File("target/player.png"));
        v.findViewById(R.id.player_play_pause).performClick();
        settle();
        assertFalse(p.player.isPlaying());
        assertEquals(R.drawable.ic_play_24dp, icon(v));
        drag(bar, 0.4f, 0.7f);
        settle();
        int to = bar.getProgress();
        // 0.7 of a 3000 range is 2100, but the bar's padding shifts where a touch lands, so a
        // range around it is accepted.
        assertTrue(to > 1800 && to < 2600);
        assertEquals(to, p.player.getCurrentPosition());
        assertEquals("0:02", text(v, R.id.player_curr_time));
        assertFalse(p.player.isPlaying());
        v.findViewById(R.id.player_play_pause).performClick();
        assertTrue(p.player.isPlaying());
        // Runs the clock through the rest of the song plus 100 ms, so playback reaches its end.
        ShadowLooper.idleMainLooper(3000 - to + 100, TimeUnit.MILLISECONDS);
        assertFalse(p.player.isPlaying());
        assertEquals(0, bar.getProgress());
        assertEquals(0, p.player.getCurrentPosition());
        assertEquals("0:00", text(v, R.id.player_curr_time));
        assertEquals(R.drawable.ic_play_24dp, icon(v));
    }

    // playback that fails (the file is gone) hands the item to another app (ACTION_VIEW, read grant);
    // with no app for it the error is shown
    @Test
    public void failedPlaybackFallsBack() throws Exception {
        a = AppStart.launch();
        AppStart.addSongs(a, "gone", "kept");
        File gone = new File(a.joinList.get(0).path);
        assertTrue(gone.delete());
        // A failed playback opens no player dialog.
        assertNull(tapRow(0));
        Intent view = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(gone), view.getData());
        assertEquals("audio/*", view.getType());
        // The flags must be exactly the read grant, with no other flag set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());
        // With activity checking on, starting an intent that no app resolves throws
        // ActivityNotFoundException, so the fallback has nowhere to go.
        AppStart.shadowApp().checkActivities(true);
        assertNull(tapRow(0));
        // Nothing is started, and the error dialog is shown instead.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        AlertDialog e = dialog(a, "MyAlertDialog");
        assertEquals(a.getString(R.string.something_went_wrong), e.body);
    }
}
