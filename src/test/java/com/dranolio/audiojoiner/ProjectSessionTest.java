/*
 * Robolectric tests of how the main activity handles its working session and the save question:
 * starting a new project, restoring or declining the last session on the next launch, and leaving
 * with the back button. Each test launches a MainActivity through AppStart and adds songs. It then
 * drives drawer items and dialog buttons, and checks the join list, the recycler view, the session
 * file from AudioUtils and the static MainActivity.saveChanges flag. All helpers read the shared
 * field a, so they act on whichever activity the last launch or recreate produced. Dialogs are
 * found by their fragment tag and clicked through their own views.
 */
package com.dranolio.audiojoiner;

import static com.dranolio.audiojoiner.AppStart.settle;
import static com.dranolio.audiojoiner.AppStart.dialog;
import static com.dranolio.audiojoiner.AppStart.drawer;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import app.audio.AudioUtils;
import app.audio2.AlertDialog;
import app.audio2.ExitAdDialog;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode lets the screenshots of dialogs taken below render real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectSessionTest {
    /**
     * Activity under test; relaunches and recreate reassign it, and question and saveAs read it
     * instead of taking an activity parameter.
     */
    MainActivity a;

    // New project with unsaved changes asks to save; "no" clears the list and the session
    @Test
    public void newProjectAsksThenClears() throws Exception {
        a = AppStart.launch();
        AppStart.addSongs(a, "A", "B");
        // Adding songs must both set the unsaved flag and write the session file, or the new
        // project step would not ask the save question.
        assertTrue(MainActivity.saveChanges);
        assertTrue(AudioUtils.getSessionFile(a).exists());
        drawer(a, R.id.nav_new_project);
        // alert_cancel is the "no" answer, so nothing is saved before the list is cleared.
        click(question(R.string.save_changes_quest), R.id.alert_cancel);
        assertEquals(0, a.joinList.size());
        assertEquals(0, a.audioSources.size());
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        // With the session file gone, a later launch has nothing to offer for restore.
        assertFalse(AudioUtils.getSessionFile(a).exists());
        assertFalse(MainActivity.saveChanges);
        assertEquals(View.VISIBLE, a.findViewById(R.id.press_plus).getVisibility());
        assertEquals("Audios to join", a.getTitle().toString());
    }

    // The next start asks to restore the last session; "yes" rebuilds the join list and its saved project
    @Test
    public void restoreLastSession() throws Exception {
        // The two songs are saved as project Mix before the relaunch, so the restored session must
        // also bring the project back.
        restart("Mix", "A", "B");
        AlertDialog q = question(R.string.restore_last_session_question);
        AppStart.screenshot(q.getDialog().getWindow().getDecorView(), new File("target/restore-question.png"));
        click(q, R.id.alert_ok);
        assertEquals("A B", AppStart.titles(a.joinList));
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        // Checking the entry at index 1 shows that restored entries past the first are loaded into
        // JNI, not only listed.
        assertTrue(JNI.isSourceLoaded(a.joinList.get(1).path));
        assertEquals(View.VISIBLE, a.findViewById(R.id.fab_check).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.press_plus).getVisibility());
        // The project path is the folder name it was saved under, here the same as the title Mix.
        assertEquals("Mix", a.currentProject.path);
        assertEquals("Mix", a.getTitle().toString());
    }

    // "no" deletes the session file, the list stays empty and the start after that asks nothing
    @Test
    public void declinedRestoreDeletesSession() throws Exception {
        // A null project skips Save as, so only the session is left for the next start.
        restart(null, "A");
        click(question(R.string.restore_last_session_question), R.id.alert_cancel);
        assertFalse(AudioUtils.getSessionFile(a).exists());
        assertEquals(0, a.joinList.size());
        // The activity is finished and launched once more to show the declined session does not
        // come back.
        a.finish();
        a = AppStart.launch();
        assertNull(dialog(a, "MyAlertDialog"));
    }

    // Back on the join list shows the exit dialog with the native ad; "no" stays, OK finishes, also once the
    // dialog has been recreated with the screen (rotation)
    @Test
    public void exitDialogWithAd() throws Exception {
        a = AppStart.launch();
        // Clearing the static flag makes back take the exit dialog path instead of the save
        // question.
        MainActivity.saveChanges = false;
        a.onBackPressed();
        settle();
        ExitAdDialog d = (ExitAdDialog) dialog(a, "ConfirmExitWithAd");
        View v = d.getView();
        assertEquals(a.getString(R.string.exit_confirmation), ((TextView) v.findViewById(R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, v.findViewById(R.id.native_ad_card).getVisibility());
        // The headline text shows the ad view was filled in, not only made visible.
        assertEquals("Placeholder ad", ((TextView) v.findViewById(R.id.ad_headline)).getText().toString());
        AppStart.screenshot(d.getDialog().getWindow().getDecorView(), new File("target/exit-dialog.png"));
        click(d, R.id.cancel);
        assertNull(dialog(a, "ConfirmExitWithAd"));
        // Cancel only dismisses; the activity keeps running, so back can be pressed again below.
        assertFalse(a.isFinishing());
        a.onBackPressed();
        settle();
        // recreate rebuilds the activity as a configuration change would; the new instance goes
        // into a so later dialog lookups use its fragment manager.
        a = AppStart.controller.recreate().get();
        settle();
        v = dialog(a, "ConfirmExitWithAd").getView();
        assertEquals(a.getString(R.string.exit_confirmation), ((TextView) v.findViewById(R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, v.findViewById(R.id.ok).getVisibility());
        click(dialog(a, "ConfirmExitWithAd"), R.id.ok);
        assertTrue(a.isFinishing());
    }

    // With unsaved changes back asks to save first; "no" leaves without a project, keeping the session
    @Test
    public void exitWithUnsavedChangesNo() throws Exception {
        a = AppStart.launch();
        AppStart.addSongs(a, "A");
        a.onBackPressed();
        settle();
        // With unsaved changes the exit dialog with the ad is not shown; the save question comes
        // instead.
        assertNull(dialog(a, "ConfirmExitWithAd"));
        click(question(R.string.save_changes_quest), R.id.alert_cancel);
        assertTrue(a.isFinishing());
        // "No" writes nothing to the projects folder, yet the session file stays, so the next
        // start can still offer to restore it.
        assertEquals(0, AudioUtils.getProjectsDir(a).list().length);
        assertTrue(AudioUtils.getSessionFile(a).exists());
    }

    // rules: "yes" to the save question saves the project first, then starts the new project / exits
    @Test
    public void saveQuestionYesSavesFirst() throws Exception {
        a = AppStart.launch();
        AppStart.addSongs(a, "A");
        drawer(a, R.id.nav_new_project);
        // alert_ok is "yes", which opens Save as before the new project starts.
        click(question(R.string.save_changes_quest), R.id.alert_ok);
        saveAs("First");
        assertTrue(new File(AudioUtils.getProjectsDir(a), "First/audio").exists());
        assertEquals(0, a.joinList.size());
        // Once saved, the new project starts: empty list and no current project.
        assertNull(a.currentProject);
        AppStart.addSongs(a, "B");
        a.onBackPressed();
        settle();
        // The unsaved song B makes back ask again, and the save as Second happens before the
        // activity finishes.
        click(question(R.string.save_changes_quest), R.id.alert_ok);
        saveAs("Second");
        assertTrue(new File(AudioUtils.getProjectsDir(a), "Second/info.txt").exists());
        assertTrue(a.isFinishing());
    }

    // songs added (and saved as project) and the session saved, then the app started again as a new process
    void restart(String project, String... songs) throws Exception {
        a = AppStart.launch();
        AppStart.addSongs(a, songs);
        // With a project name the songs go through Save as, which sets the current project the
        // restore test expects back.
        if (project != null) {
            drawer(a, R.id.nav_save_as);
            saveAs(project);
        }
        a.finish();
        // saveChanges is static and would carry into the next launch as if the process had lived
        // on; clearing it lets the second launch act like a fresh process.
        MainActivity.saveChanges = false;
        a = AppStart.launch();
    }

    /**
     * Fills the Save as dialog that is already open and waits until the save's progress dialog has
     * gone, so callers can check files on disk next.
     */
    void saveAs(String title) throws Exception {
        DialogFragment d = dialog(a, "SaveAs");
        ((EditText) d.getView().findViewById(R.id.title_input)).setText(title);
        click(d, R.id.save);
        AppStart.settleUntil(() -> dialog(a, "MyProgressDialog") == null);
    }

    /**
     * Fetches the open MyAlertDialog and asserts its body is the given string, so a click is never
     * sent to the wrong question.
     */
    AlertDialog question(int message) {
        AlertDialog d = (AlertDialog) dialog(a, "MyAlertDialog");
        assertEquals(a.getString(message), ((TextView) d.getView().findViewById(R.id.alert_body)).getText().toString());
        return d;
    }

    /**
     * Clicks the dialog's view with the given id, then calls settle before the caller asserts.
     */
    static void click(DialogFragment d, int id) throws Exception {
        d.getView().findViewById(id).performClick();
        settle();
    }
}
