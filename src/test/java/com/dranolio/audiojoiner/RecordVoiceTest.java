/*
 * Robolectric tests of the voice recorder screen: recording with pause and resume, playing and
 * naming a take, saving it to the public Music folder and the MediaStore, and leaving without a
 * take. Tests reach the recorder through openRecorder or from My recordings. They press its
 * buttons with tap, which can advance the main looper's fake clock by whole seconds so the
 * recorder's timer moves. They then check which buttons are visible, the time text, the output
 * file and the join list. record wraps one whole take, from start to the naming dialog.
 */
package com.dranolio.audiojoiner;

import static com.dranolio.audiojoiner.AppStart.dialog;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import app.audio2.PlayerDialog;
import com.dranolio.fragments.ChooseSongFragment;
import com.dranolio.fragments.MainFragment;
import com.dranolio.fragments.RecordVoiceFragment;
import com.dranolio.fragments.RecordingsFragment;
import java.io.File;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordVoiceTest {
    /**
     * Activity under test, set by openRecorder or by the test itself.
     */
    MainActivity a;

    /**
     * Launches, picks add songs in the main fragment's menu, then the mic button of the screen
     * that opens; the fragment current after that is expected to be the recorder.
     */
    RecordVoiceFragment openRecorder() throws Exception {
        a = AppStart.launch();
        ((MainFragment) a.currentFragment).onOptionsItemSelected(new RoboMenuItem(R.id.action_add_songs));
        AppStart.settle();
        a.currentFragment.getView().findViewById(R.id.fab_mic).performClick();
        AppStart.settle();
        return (RecordVoiceFragment) a.currentFragment;
    }

    /**
     * With seconds above 0 the main looper idles that many seconds of fake time, so timers posted
     * there fire as if the time had passed; settle runs in every case.
     */
    void tap(View root, int id, int seconds) throws Exception {
        root.findViewById(id).performClick();
        if (seconds > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        AppStart.settle();
    }

    // records some seconds and saves the take under that name; returns the name the dialog offered
    String record(int seconds, String name) throws Exception {
        View v = a.currentFragment.getView();
        tap(v, R.id.start_recording, seconds);
        tap(v, R.id.stop_recording, 0);
        tap(v, R.id.accept_recording, 0);
        // After accept the name dialog is open; its offered name is read before it is replaced.
        View d = dialog(a, "RecordingName").getView();
        EditText text = d.findViewById(R.id.video_name);
        String offered = text.getText().toString();
        text.setText(name);
        d.findViewById(R.id.rename_audio).performClick();
        AppStart.settle();
        return offered;
    }

    static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    // Record 3 s, pause 2 s, resume 2 s, stop, play, accept, name it: saved under Music/Audio Joiner/Recordings/ and joined
    @Test
    public void recordVoice() throws Exception {
        RecordVoiceFragment f = openRecorder();
        View v = f.getView();
        assertTrue(shown(v, R.id.start_recording) && !shown(v, R.id.accept_recording) && !shown(v, R.id.play_recording));
        tap(v, R.id.start_recording, 3);
        // Three seconds of looper time show as 0:03.
        assertEquals("0:03", f.timeText.getText().toString());
        assertTrue(shown(v, R.id.pause_recording) && shown(v, R.id.stop_recording) && !shown(v, R.id.start_recording));
        AppStart.screenshot(a, new File("target/recording.png"));
        tap(v, R.id.pause_recording, 2);
        assertTrue(shown(v, R.id.resume_recording) && !shown(v, R.id.pause_recording));
        // Paused time does not count: two seconds paused leave 0:03, and two more seconds
        // recording bring it to 0:05.
        assertEquals("0:03", f.timeText.getText().toString());
        tap(v, R.id.resume_recording, 2);
        assertEquals("0:05", f.timeText.getText().toString());
        tap(v, R.id.stop_recording, 0);
        assertTrue(shown(v, R.id.accept_recording) && shown(v, R.id.play_recording) && shown(v, R.id.start_recording));
        // the microphone wrote 5 s of 16-bit mono 44.1 kHz
        assertEquals(44 + 5 * 88200, f.outputFile.length(), 88200 / 5);
        AppStart.screenshot(a, new File("target/stopped.png"));

        tap(v, R.id.play_recording, 0);
        PlayerDialog player = dialog(a, "AudioPlayer");
        // The player gets the raw take and measures it as 5 seconds, within 0.2.
        assertEquals(f.outputFile.getAbsolutePath(), player.track.path);
        assertEquals(5, player.durationSeconds, 0.2);
        player.dismiss();
        AppStart.settle();

        tap(v, R.id.accept_recording, 0);
        DialogFragment d = dialog(a, "RecordingName");
        View dv = d.getView();
        EditText name = dv.findViewById(R.id.video_name);
        // The first take is offered as the recording string plus " 1".
        assertEquals(a.getString(R.string.recording) + " 1", name.getText().toString());
        // an empty name shows the error and keeps the dialog
        name.setText("");
        dv.findViewById(R.id.rename_audio).performClick();
        AppStart.settle();
        assertTrue(shown(dv, R.id.error_msg_cont));
        assertEquals(a.getString(R.string.empty_name), ((TextView) dv.findViewById(R.id.error_msg)).getText().toString());
        assertTrue(d.isAdded());
        name.setText("My voice");
        AppStart.screenshot(d.getDialog().getWindow().getDecorView(), new File("target/name-dialog.png"));
        dv.findViewById(R.id.rename_audio).performClick();
        AppStart.settle();

        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Audio Joiner/Recordings/My voice.m4a");
        assertTrue(saved.exists());
        // Saving moves the take: the m4a is in the public folder and the temporary output file is
        // gone.
        assertFalse(f.outputFile.exists());
        // The MediaStore row is found by its _data path; its title and relative_path show the take
        // was registered in the recordings folder.
        try (Cursor c = a.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"title", "relative_path"}, "_data=?", new String[]{saved.getAbsolutePath()}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("My voice", c.getString(0));
            assertEquals("Music/Audio Joiner/Recordings/", c.getString(1));
        }
        // back on the join list with the recording added
        assertTrue(a.currentFragment instanceof MainFragment);
        assertEquals(1, a.joinList.size());
        assertEquals("My voice", a.joinList.get(0).title);
        assertEquals(saved.getAbsolutePath(), a.joinList.get(0).path);
        AppStart.screenshot(a, new File("target/joined.png"));
    }

    // stop at once fails on the microphone: the error is shown and the screen is idle again; cancel in the name dialog
    // keeps the take; back while recording stops the recorder and its clock, deletes the file and joins nothing
    @Test
    public void leaveRecorder() throws Exception {
        RecordVoiceFragment f = openRecorder();
        View v = f.getView();
        tap(v, R.id.start_recording, 0);
        // Stop comes with no time recorded; the second idled after it lets pending timer work run
        // before the checks.
        tap(v, R.id.stop_recording, 1);
        assertEquals(a.getString(R.string.something_went_wrong), ((app.audio2.AlertDialog) dialog(a, "MyAlertDialog")).body);
        assertTrue(shown(v, R.id.start_recording) && !shown(v, R.id.stop_recording) && !shown(v, R.id.accept_recording));
        assertFalse(f.outputFile.exists());
        String time = f.timeText.getText().toString();
        // Two more seconds leave the time text unchanged, so the clock stopped with the failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(time, f.timeText.getText().toString());
        dialog(a, "MyAlertDialog").dismiss();
        tap(v, R.id.start_recording, 2);
        tap(v, R.id.stop_recording, 0);
        tap(v, R.id.accept_recording, 0);
        // Cancel closes the name dialog but keeps the output file and the recorder screen.
        dialog(a, "RecordingName").getView().findViewById(R.id.cancel_renaming).performClick();
        AppStart.settle();
        assertNull(dialog(a, "RecordingName"));
        assertTrue(f.outputFile.exists());
        assertSame(f, a.currentFragment);
        tap(v, R.id.start_recording, 1);
        a.onBackPressed();
        AppStart.settle();
        // elapsedTime does not move over two more seconds, so back stopped the clock as well as
        // the recorder.
        long elapsed = f.elapsedTime;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(elapsed, f.elapsedTime);
        assertFalse(f.outputFile.exists());
        assertTrue(a.currentFragment instanceof ChooseSongFragment);
        assertEquals(0, a.joinList.size());
        // The output folder is left with no files, so no earlier take remains there either.
        assertEquals(0, f.outputFile.getParentFile().listFiles().length);
    }

    // from my recordings the take is saved but not joined and the list shows it; the next take is offered as
    // "Recording 2", and a name already taken in the folder gets " (1)"
    @Test
    public void recordFromMyRecordings() throws Exception {
        a = AppStart.launch();
        // The drawer handler is called directly; the mic button of My recordings opens the
        // recorder from there.
        a.onNavigationItemSelected(new RoboMenuItem(R.id.nav_recordings));
        AppStart.settle();
        a.findViewById(R.id.fab_mic).performClick();
        AppStart.settle();
        assertEquals(a.getString(R.string.recording) + " 1", record(2, "Take"));
        RecordingsFragment list = (RecordingsFragment) a.currentFragment;
        // A take recorded from here returns to the recordings list, which shows it at once.
        assertEquals(1, list.items.size());
        assertEquals("Take", list.items.get(0).title);
        a.findViewById(R.id.fab_mic).performClick();
        AppStart.settle();
        // The second take is offered as 2 though the first was named Take; naming it Take again
        // saves it as Take (1).
        assertEquals(a.getString(R.string.recording) + " 2", record(1, "Take"));
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Audio Joiner/Recordings");
        assertTrue(new File(dir, "Take.m4a").exists() && new File(dir, "Take (1).m4a").exists());
        assertSame(list, a.currentFragment);
        assertEquals(2, list.items.size());
        // The list order is not checked, only that both names are present.
        assertTrue(List.of(list.items.get(0).title, list.items.get(1).title).containsAll(List.of("Take", "Take (1)")));
        // Takes from My recordings are never added to the join list.
        assertEquals(0, a.joinList.size());
    }
}
