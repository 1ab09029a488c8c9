/*
 * Robolectric tests of saved projects: Save as and Save writing a project folder and its database
 * row, and the My projects screen with search, open, rename, see route, single and multi delete.
 * They also cover a cancelled open and a list rebuilt from info.txt files. Tests put WAV files
 * into the join list with add and save through the drawer. They then read the folders under
 * AudioUtils.getProjectsDir and the project table through rows. Work that finishes later is waited
 * for with until, which settles until a condition holds and then asserts it; every helper acts on
 * the activity held in a.
 */
package com.dranolio.audiojoiner;

import static com.dranolio.audiojoiner.AppStart.settle;
import static com.dranolio.audiojoiner.AppStart.dialog;
import static com.dranolio.audiojoiner.AppStart.drawer;
import static org.junit.Assert.*;

import android.database.Cursor;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import app.audio.AudioUtils;
import app.audio2.AlertDialog;
import app.audio2.RenameProjectDialog;
import app.audio2.SaveAsDialog;
import app.model.RecordedAudio;
import com.dranolio.audiojoiner.stubs.Device;
import com.dranolio.fragments.MainFragment;
import com.dranolio.fragments.MyProjectsFragment;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectsTest {
    /**
     * Activity launched by each test; saveAs, popup, add and rows all read it.
     */
    MainActivity a;

    // Save as asks for a title (empty shows the error), writes the project folder and its row; save updates it
    @Test
    public void saveAsAndSave() throws Exception {
        a = AppStart.launch();
        // One song from a device folder and one take imported into the working project; only the
        // take is later expected in the project's audio folder, while the session lists both.
        add("song", false);
        add("take", true);
        drawer(a, R.id.nav_save_as);
        SaveAsDialog d = (SaveAsDialog) dialog(a, "SaveAs");
        EditText title = d.getView().findViewById(R.id.title_input);
        // Saving with an empty title sets an error on the field and leaves the dialog open.
        click(d.getView().findViewById(R.id.save));
        assertEquals(a.getString(R.string.empty_name), String.valueOf(title.getError()));
        assertNotNull(dialog(a, "SaveAs"));
        png(d, "save-as.png");
        title.setText("My Mix");
        click(d.getView().findViewById(R.id.save));
        // The save runs behind a progress dialog; once it is gone the folder is expected to be
        // written.
        until(() -> dialog(a, "MyProgressDialog") == null);
        File dir = new File(AudioUtils.getProjectsDir(a), "My Mix");
        // info.txt holds title, folder name and size, one per line; the size is read back rather
        // than assumed.
        String[] info = read(new File(dir, "info.txt")).split("\n");
        assertEquals("My Mix", info[0]);
        assertEquals("My Mix", info[1]);
        assertTrue(new File(dir, "audio/take.wav").exists());
        // The pattern requires song.wav before take.wav in the saved session, the order they were
        // joined.
        assertTrue(read(new File(dir, "session.txt")).matches(".*song\\.wav.*take\\.wav.*"));
        assertEquals(a.getString(R.string.saved_exc), ShadowToast.getTextOfLatestToast());
        assertEquals("My Mix", a.currentProject.title);
        assertEquals("My Mix", a.getTitle().toString());
        assertFalse(MainActivity.saveChanges);
        // rows renders "id title path size"; the single row has id 1 and the size written to
        // info.txt.
        assertEquals("1 My Mix My Mix " + info[2], rows());
        add("take2", true);
        // Save reuses the current project's folder, so take2 must appear there with no new title
        // given.
        drawer(a, R.id.nav_save);
        until(() -> dialog(a, "MyProgressDialog") == null);
        assertTrue(new File(dir, "audio/take2.wav").exists());
        String size = read(new File(dir, "info.txt")).split("\n")[2];
        // The added take changes the size, and the row is updated in place: still one row with id
        // 1.
        assertNotEquals(info[2], size);
        assertEquals("1 My Mix My Mix " + size, rows());
    }

    // My projects lists the saved projects; search, open (unsaved changes asked first), rename, path, delete one and many
    @Test
    public void myProjects() throws Exception {
        a = AppStart.launch();
        add("take", true);
        // Old Mix holds only the take; My Mix and Third are saved after the song is added, Third
        // straight after My Mix with no change.
        saveAs("Old Mix");
        add("song", false);
        saveAs("My Mix");
        saveAs("Third");
        // The extra take leaves unsaved changes, so opening a project later asks the save
        // question.
        add("extra", true);
        drawer(a, R.id.nav_my_projects);
        MyProjectsFragment f = (MyProjectsFragment) a.currentFragment;
        until(() -> f.recyclerView.getChildCount() == 3);
        // Newest first: Third, saved last, is at index 0 and Old Mix, saved first, at index 2.
        assertEquals("Third", f.projects.get(0).title);
        assertEquals("Old Mix", f.projects.get(2).title);
        AppStart.screenshot(a, new File("target/my-projects.png"));
        // The search field is the action view of the fragment's own menu; setting the query
        // without submitting filters the list.
        SearchView search = (SearchView) f.menu.findItem(R.id.action_search).getActionView();
        search.setQuery("old", false);
        // the list is loaded on a worker and shown later on the UI thread, so the rows are waited for too
        until(() -> f.projects.size() == 1 && f.projects.get(0).title.equals("Old Mix") && f.recyclerView.getChildCount() == 1);
        search.setQuery("", false);
        until(() -> f.projects.size() == 3 && f.recyclerView.getChildCount() == 3);
        // Opening with unsaved changes asks first; "no" drops the extra take and loads Old Mix.
        click(row(f, "Old Mix"));
        AlertDialog q = (AlertDialog) dialog(a, "MyAlertDialog");
        assertEquals(a.getString(R.string.save_changes_quest), q.body);
        click(q.getView().findViewById(R.id.alert_cancel));
        until(() -> a.currentFragment instanceof MainFragment);
        assertEquals("Old Mix", a.currentProject.title);
        // Old Mix was saved with the take alone, so exactly that one entry is loaded.
        assertEquals(1, a.joinList.size());
        assertEquals("take", a.joinList.get(0).title);
        AppStart.screenshot(a, new File("target/project-opened.png"));
        drawer(a, R.id.nav_my_projects);
        MyProjectsFragment g = (MyProjectsFragment) a.currentFragment;
        until(() -> g.recyclerView.getChildCount() == 3);
        // Old Mix is the open project, so renaming it must also update currentProject.
        popup(g, "Old Mix", R.string.rename);
        RenameProjectDialog r = (RenameProjectDialog) dialog(a, "RenameProject");
        // An empty title sets the error and keeps the dialog, so the same dialog is filled again
        // below.
        r.titleInput.setText("");
        click(r.getView().findViewById(R.id.rename));
        assertEquals(a.getString(R.string.empty_title), String.valueOf(r.titleInput.getError()));
        r.titleInput.setText("Best Mix");
        click(r.getView().findViewById(R.id.rename));
        File best = new File(AudioUtils.getProjectsDir(a), "Best Mix");
        // Rename moves the folder and rewrites the first two lines of info.txt; both are waited
        // for.
        until(() -> best.isDirectory() && read(new File(best, "info.txt")).startsWith("Best Mix\nBest Mix\n"));
        assertFalse(new File(AudioUtils.getProjectsDir(a), "Old Mix").exists());
        assertEquals("Best Mix", a.currentProject.path);
        assertTrue(rows().contains(" Best Mix Best Mix "));
        // See route shows the folder's absolute path as the alert body.
        popup(g, "Best Mix", R.string.see_route);
        assertEquals(best.getAbsolutePath(), ((AlertDialog) dialog(a, "MyAlertDialog")).body);
        click(dialog(a, "MyAlertDialog").getView().findViewById(R.id.alert_ok));
        // Delete asks for confirmation; OK removes both the folder and the row.
        popup(g, "My Mix", R.string.delete);
        click(dialog(a, "MyAlertDialog").getView().findViewById(R.id.alert_ok));
        until(() -> !new File(AudioUtils.getProjectsDir(a), "My Mix").exists() && !rows().contains("My Mix"));
        assertEquals(2, g.recyclerView.getAdapter().getItemCount());
        // The menu items are passed straight to the activity's handler; after select all the trash
        // action must be visible.
        a.onMenuItemSelected(0, g.menu.findItem(R.id.action_enable_multi_select));
        a.onMenuItemSelected(0, g.menu.findItem(R.id.action_select_all));
        settle();
        assertTrue(g.menu.findItem(R.id.action_trash).isVisible());
        AppStart.screenshot(a, new File("target/projects-multi-select.png"));
        a.onMenuItemSelected(0, g.menu.findItem(R.id.action_trash));
        settle();
        click(dialog(a, "MyAlertDialog").getView().findViewById(R.id.alert_ok));
        // Deleting all, the open Best Mix included, empties table and folder and also clears
        // currentProject.
        until(() -> rows().isEmpty() && AudioUtils.getProjectsDir(a).list().length == 0);
        assertNull(a.currentProject);
    }

    // Cancelling the load of a project keeps the work in hand, files included
    @Test
    public void cancelledOpenKeepsWork() throws Exception {
        a = AppStart.launch();
        add("take", true);
        saveAs("Mix");
        // A 48 MiB file (48 << 20 = 50,331,648 bytes) makes copying the project slow enough for
        // the cancel to land while it runs.
        try (java.io.RandomAccessFile r = new java.io.RandomAccessFile(new File(AudioUtils.getProjectsDir(a), "Mix/audio/big.wav"), "rw")) {
            r.setLength(48 << 20);
        }
        // The extra take is the work in hand that the cancelled open must keep.
        add("extra", true);
        drawer(a, R.id.nav_my_projects);
        MyProjectsFragment f = (MyProjectsFragment) a.currentFragment;
        until(() -> f.recyclerView.getChildCount() == 1);
        click(row(f, "Mix"));
        // "No" to the save question goes on to load Mix without saving.
        dialog(a, "MyAlertDialog").getView().findViewById(R.id.alert_cancel).performClick();
        // cancel once the copy is under way
        for (int i = 0; i < 5000 && !copying(a.getFilesDir()); i++) Thread.sleep(1);
        dialog(a, "MyProgressDialog").getView().findViewById(R.id.alert_cancel).performClick();
        settle();
        assertNull(dialog(a, "MyProgressDialog"));
        // Both entries remain and extra.wav is still in the working audio folder, so nothing of
        // the work in hand was replaced.
        assertEquals(2, a.joinList.size());
        assertTrue(new File(AudioUtils.getCurrentAudioDir(a), "extra.wav").exists());
        assertTrue(new File(a.getFilesDir(), "currProj/session.txt").exists());
    }

    /**
     * Searches dir and its subfolders depth first for a file named big.wav, which shows the copy
     * under the files dir has begun. listFiles gives null for a plain file, which ends the
     * recursion there.
     */
    static boolean copying(File dir) {
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) if (f.getName().equals("big.wav") || copying(f)) return true;
        return false;
    }

    // an empty table (new install, cleared data) is rebuilt from the info.txt files of the project folders; a folder
    // without one or with a short one is left out
    @Test
    public void listRebuiltFromInfoFiles() throws Exception {
        a = AppStart.launch();
        drawer(a, R.id.nav_my_projects);
        View root = ((MyProjectsFragment) a.currentFragment).rootView;
        // With no projects the empty state is shown; waiting for it makes sure the first load
        // finished before going back.
        until(() -> root.findViewById(R.id.loading_no_images).getVisibility() == View.VISIBLE);
        a.onBackPressed();
        settle();
        // Kept has all three lines (title, folder, size), so it is the one folder expected in the
        // rebuilt list.
        AudioUtils.writeTextFile(new File(AudioUtils.getProjectsDir(a), "Kept/info.txt"), "Kept Title\nKept\n1.2 MB");
        new File(AudioUtils.getProjectsDir(a), "No info").mkdir();
        // A single line is too short, so Short is left out.
        AudioUtils.writeTextFile(new File(AudioUtils.getProjectsDir(a), "Short/info.txt"), "Only a title");
        drawer(a, R.id.nav_my_projects);
        MyProjectsFragment f = (MyProjectsFragment) a.currentFragment;
        until(() -> f.recyclerView.getChildCount() == 1);
        // The rebuilt row takes title and size from info.txt and gets id 1.
        assertEquals("1 Kept Title Kept 1.2 MB", rows());
        assertEquals(View.GONE, f.rootView.findViewById(R.id.loadingPanel).getVisibility());
    }

    /**
     * Opens Save as from the drawer, types the name and waits for the progress dialog to close.
     */
    void saveAs(String name) throws Exception {
        drawer(a, R.id.nav_save_as);
        SaveAsDialog d = (SaveAsDialog) dialog(a, "SaveAs");
        ((EditText) d.getView().findViewById(R.id.title_input)).setText(name);
        click(d.getView().findViewById(R.id.save));
        until(() -> dialog(a, "MyProgressDialog") == null);
    }

    /**
     * Finds the row whose title view shows the title; only laid-out children are searched, so
     * callers wait for the child count first. A missing title fails with the title as message.
     */
    View row(MyProjectsFragment f, String title) {
        for (int i = 0; i < f.recyclerView.getChildCount(); i++) {
            View v = f.recyclerView.getChildAt(i);
            if (((TextView) v.findViewById(R.id.video_title)).getText().toString().equals(title)) return v;
        }
        throw new AssertionError(title);
    }

    // the row's "more" button, then the item of the popup menu it opens
    void popup(MyProjectsFragment f, String title, int item) throws Exception {
        click(row(f, title).findViewById(R.id.video_show_more));
        // The popup menu is a PopupWindow whose content is a ListView of MenuItems, the latest one
        // the shadow application saw.
        ListView list = (ListView) AppStart.shadowApp().getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((MenuItem) list.getAdapter().getItem(i)).getTitle().equals(a.getString(item))) list.performItemClick(null, i, i);
        settle();
    }

    // a WAV added to the join list: a device song in place, or an imported copy in the working project
    void add(String name, boolean imported) throws Exception {
        // Imported files go into the working project's audio folder; device songs into a songs
        // folder under the parent of the external files dir.
        File f = new File(imported ? AudioUtils.getCurrentAudioDir(a) : new File(a.getExternalFilesDir(null).getParentFile(), "songs"), name + ".wav");
        Device.writeWav(f, 500);
        a.addSound(new RecordedAudio(a, f.getPath(), name, -1L, true));
        settle();
    }

    /**
     * Settles until done holds, then asserts it, so a condition that never came true fails here
     * instead of passing silently.
     */
    static void until(java.util.function.BooleanSupplier done) throws Exception {
        AppStart.settleUntil(done);
        assertTrue(done.getAsBoolean());
    }

    static void click(View v) throws Exception {
        v.performClick();
        settle();
    }

    /**
     * Reads the project table ordered by id and joins each row as "id title path size", separated
     * by ";"; an empty table gives "".
     */
    String rows() {
        StringBuilder s = new StringBuilder();
        try (Cursor c = a.database.getOpenHelper().getReadableDatabase().query("select id, title, path, size from project order by id")) {
            while (c.moveToNext()) s.append(s.length() > 0 ? ";" : "").append(c.getInt(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3));
        }
        return s.toString();
    }

    /**
     * Reads the whole file as UTF-8; a missing or unreadable file gives "", so until conditions
     * can poll files that do not exist yet.
     */
    static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), "UTF-8");
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /**
     * Screenshot of the dialog's window into the target folder.
     */
    static void png(DialogFragment d, String name) throws Exception {
        AppStart.screenshot(d.getDialog().getWindow().getDecorView(), new File("target/" + name));
    }
}
