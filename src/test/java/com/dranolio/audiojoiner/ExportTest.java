/*
 * Robolectric tests of the join-and-export flow: each one launches the app, adds two songs and
 * starts a render through AppStart.export, then follows it to success, to a user cancel or to an
 * engine failure. They check the fragment shown, the output file in Music/Audio Joiner, the
 * temporary render file at AudioConstants.outputPath and the notifications posted by
 * AudioCreatorService. The render runs while the activity is paused and resumed through
 * ActivityReflector, and settleUntil waits for its end.
 */
package com.dranolio.audiojoiner;

import static com.dranolio.audiojoiner.AppStart.settle;
import static com.dranolio.audiojoiner.AppStart.settleUntil;
import static com.dranolio.audiojoiner.AppStart.dialog;
import static com.dranolio.audiojoiner.AppStart.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import app.audio.AudioConstants;
import app.audio2.AlertDialog;
import app.audio2.PlayerDialog;
import com.dranolio.fragments.CreatingAudioFragment;
import com.dranolio.fragments.MainFragment;
import java.io.File;
import java.io.FileInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ActivityReflector;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportTest {
    /**
     * Set by each test; notifications() reads the system service from it, so it must be assigned
     * first.
     */
    MainActivity a;

    /**
     * Where an exported file is expected: the public Music directory, in its Audio Joiner folder.
     */
    File joined(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Audio Joiner/" + name);
    }

    ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) a.getSystemService(android.content.Context.NOTIFICATION_SERVICE));
    }

    /**
     * Only VISIBLE counts, so both INVISIBLE and GONE read as hidden.
     */
    static boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE;
    }

    // Name + format dialog (empty name: error), the app paused while two 1 s songs render to mp3, done notification,
    // result in Music/Audio Joiner/ (~2 s at 128 kbit/s), done panel with play and share
    @Test
    public void joinAndExport() throws Exception {
        a = AppStart.launch();
        AppStart.addSongs(a, "tone one", "tone two");
        a.findViewById(R.id.fab_check).performClick();
        settle();
        View d = a.currentDialog.getView();
        // The dialog proposes a name that starts with "Audio-" and M4A as the format.
        assertTrue(text(d, R.id.video_name).startsWith("Audio-"));
        assertEquals("M4A", ((Spinner) d.findViewById(R.id.quality_spinner)).getSelectedItem().toString());
        ((TextView) d.findViewById(R.id.video_name)).setText("");
        d.findViewById(R.id.create_video).performClick();
        settle();
        // With an empty name the create button shows the error instead of starting a render, so
        // the main fragment stays current.
        assertTrue(shown(d.findViewById(R.id.error_msg_cont)));
        assertEquals(a.getString(R.string.empty_name), text(d, R.id.error_msg));
        AppStart.screenshot(a.currentDialog.getDialog().getWindow().getDecorView(), new File("target/export-dialog.png"));
        assertTrue(a.currentFragment instanceof MainFragment);
        d.findViewById(R.id.cancel_creation).performClick();
        settle();
        // Cancel closes the dialog and clears currentDialog.
        assertNull(a.currentDialog);

        // The third argument picks the format: with 0 this test expects an .mp3, while
        // cancelStopsRender passes 1 and looks for an .m4a.
        CreatingAudioFragment f = AppStart.export(a, "Joined", 0);
        View v = f.getView();
        assertEquals("Joined", a.getTitle().toString());
        // The reflector calls the activity's own pause and resume steps directly, so the render
        // finishes while the app is in the background.
        ActivityReflector life = reflector(ActivityReflector.class, a);
        life.performPause();
        settleUntil(() -> shown(v.findViewById(R.id.completed_panel)));
        // The done notice uses NOTIFICATION_ID + 1, and the progress notice under NOTIFICATION_ID
        // must be gone by then.
        Notification done = notifications().getNotification(AudioCreatorService.NOTIFICATION_ID + 1);
        assertEquals(a.getString(R.string.completed), done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(a.getString(R.string.successfully_completed), done.extras.getString(Notification.EXTRA_TEXT));
        assertNull(notifications().getNotification(AudioCreatorService.NOTIFICATION_ID));
        life.performResume(false, "back");
        settle();
        File out = joined("Joined.mp3");
        byte[] head = new byte[3];
        try (FileInputStream in = new FileInputStream(out)) {
            in.read(head);
        }
        // An MP3 starts either with an ID3 tag or with an MPEG frame sync: a first byte of 0xFF
        // and the top three bits of the second byte set.
        assertTrue(new String(head, "ISO-8859-1").equals("ID3") || (head[0] & 0xFF) == 0xFF && (head[1] & 0xE0) == 0xE0);
        // 2 s at 128 kbit/s is 256000 bits, that is 32000 bytes, give or take 3000 for headers and
        // frame rounding.
        assertEquals(2 * 16000, out.length(), 3000);
        // The temporary render file is removed once the result is saved.
        assertFalse(new File(AudioConstants.outputPath).exists());
        assertFalse(shown(v.findViewById(R.id.creating_panel)));
        assertEquals("mp3", text(v, R.id.extension));
        AppStart.screenshot(a, new File("target/export-done.png"));

        v.findViewById(R.id.but_play_audio).performClick();
        settle();
        PlayerDialog p = dialog(a, "AudioPlayer");
        assertEquals("Joined", text(p.getView(), R.id.player_title));
        assertTrue(p.player.isPlaying());
        p.dismiss();
        settle();
        v.findViewById(R.id.but_share_audio).performClick();
        // Share opens a chooser that wraps the ACTION_SEND intent carrying the saved file's uri.
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(f.audioUri, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    // cancel asks first (the render waits at its progress), yes stops the engine (-1024): partial file and notifications
    // removed, nothing saved, back to the join list
    @Test
    public void cancelStopsRender() throws Exception {
        a = AppStart.launch();
        AppStart.addSongs(a, "tone one", "tone two");
        CreatingAudioFragment f = AppStart.export(a, "Stopped", 1);
        View v = f.getView();
        v.findViewById(R.id.cancel_creation).performClick();
        settle();
        AlertDialog q = dialog(a, "MyAlertDialog");
        assertEquals(a.getString(R.string.cancel_audio_creation), q.body);
        // The render is held at its start while the question is open: 0% and 0 of 1000 on the
        // panel, matching the progress notification.
        assertEquals("0%", text(v, R.id.left_text));
        assertEquals("0/1000", text(v, R.id.right_text));
        Notification n = notifications().getNotification(AudioCreatorService.NOTIFICATION_ID);
        assertEquals("Stopped", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(a.getString(R.string.rendering) + "0%", n.extras.getString(Notification.EXTRA_TEXT));
        File partial = new File(AudioConstants.outputPath);
        // The render file exists while the render runs, so its removal after yes can be checked.
        assertTrue(partial.exists());
        AppStart.screenshot(a, new File("target/creating.png"));
        q.getView().findViewById(R.id.alert_ok).performClick();
        // Waits for the stop to bring the main fragment back.
        settleUntil(() -> a.currentFragment instanceof MainFragment);
        assertTrue(a.currentFragment instanceof MainFragment);
        assertFalse(partial.exists());
        assertFalse(joined("Stopped.m4a").exists());
        assertEquals(0, notifications().size());
    }

    // a source gone before the render: the engine fails (-100) while the app is in the background, the error is shown,
    // nothing is saved and no notice tells of success
    @Test
    public void failedRenderShowsError() throws Exception {
        a = AppStart.launch();
        AppStart.addSongs(a, "tone one", "tone two");
        CreatingAudioFragment f = AppStart.export(a, "Broken", 0);
        // The second source file is removed after the export began, so the engine fails on it.
        assertTrue(new File(a.joinList.get(1).path).delete());
        ActivityReflector life = reflector(ActivityReflector.class, a);
        life.performPause();
        // The error dialog must come while the activity is still paused.
        settleUntil(() -> dialog(a, "MyAlertDialog") != null);
        life.performResume(false, "back");
        settle();
        AlertDialog e = dialog(a, "MyAlertDialog");
        assertEquals(a.getString(R.string.something_went_wrong), e.body);
        assertFalse(joined("Broken.mp3").exists());
        assertFalse(shown(f.getView().findViewById(R.id.completed_panel)));
        // After the failure the activity no longer holds a progress receiver.
        assertNull(a.progressReceiver);
        assertEquals(0, notifications().size());
    }
}
