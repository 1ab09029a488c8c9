/*
 * Robolectric tests drive the app's recordings and my-audios screens end to end. Each test
 * launches MainActivity with AppStart.launch and seeds WAV files with MediaStore rows through put.
 * It then opens a screen through the navigation handler and clicks rows, menu items and dialogs,
 * calling settle after each action. Results are read back from the RecyclerView's child views
 * (titles, row), the fragment's options menu (visible), the content resolver (rows) and the files
 * on disk. Every helper goes through field a, so launch must run first in each test.
 */
package com.dranolio.audiojoiner;

import static com.dranolio.audiojoiner.AppStart.settle;
import static com.dranolio.audiojoiner.AppStart.dialog;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import app.audio2.DetailsDialog;
import app.audio2.PlayerDialog;
import com.dranolio.audiojoiner.stubs.Device;
import com.dranolio.fragments.MainFragment;
import com.dranolio.fragments.MyAudiosFragment;
import com.dranolio.fragments.RecordingsFragment;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingsTest {
    /**
     * REC lies inside MAIN, yet the tests expect the two screens to be disjoint: recordings shows
     * only REC files and my audios only MAIN's own files. The trailing slash is needed because put
     * builds paths by plain concatenation.
     */
    static final String REC = "Music/Audio Joiner/Recordings/", MAIN = "Music/Audio Joiner/";
    /**
     * Set by each test from AppStart.launch; put, open and the view helpers all read through it,
     * so none may run before launch.
     */
    MainActivity a;

    // a file in that Music folder with its MediaStore row, as MediaExporter leaves it (the store fills _size); newer rows list first
    File put(String rel, String name, long added) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), rel + name);
        // A 2000 ms WAV is 88200 samples, or 176400 data bytes at a byte rate of 88200.
        // Device.mediaInfo turns that into 176400*1000/88200 = 2000 ms, which shows as "0:02".
        Device.writeWav(f, 2000);
        ContentValues v = new ContentValues();
        v.put("_display_name", name);
        v.put("relative_path", rel);
        // date_added is in seconds, so the offset only orders rows: added 300 lists above 200,
        // which lists above 100.
        v.put("date_added", 1700000000L + added);
        // No _data is given, so the provider builds it from relative_path plus _display_name under
        // external storage, which equals f's absolute path; rows() and the path assertions depend
        // on that match.
        a.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        return f;
    }

    /**
     * A RoboMenuItem carrying the id stands in for the drawer item; the my-audios item yields a
     * MyAudiosFragment, which the cast accepts as a RecordingsFragment.
     */
    RecordingsFragment open(int navItem) throws Exception {
        a.onNavigationItemSelected(new RoboMenuItem(navItem));
        settle();
        return (RecordingsFragment) a.currentFragment;
    }

    List<String> titles() {
        List<String> t = new ArrayList<>();
        // Stops at the first null child, so only rows attached to the RecyclerView are counted, in
        // on-screen order.
        for (int i = 0; row(i) != null; i++) t.add(((TextView) row(i).findViewById(R.id.audio_title)).getText().toString());
        return t;
    }

    View row(int i) {
        return ((RecyclerView) a.findViewById(R.id.my_list_view)).getChildAt(i);
    }

    static boolean visible(RecordingsFragment f, int id) {
        // Reads the fragment's optionsMenu, so the screen must already be open and its menu built.
        return f.optionsMenu.findItem(id).isVisible();
    }

    void search(RecordingsFragment f, String q) throws Exception {
        ((SearchView) f.optionsMenu.findItem(R.id.action_search).getActionView()).setQuery(q, false);
        settle();
    }

    void menu(RecordingsFragment f, int row, int item) throws Exception {
        // show_more is clicked first to tie the row menu to this row; the menu item is then handed
        // straight to the fragment instead of through a popup.
        row(row).findViewById(R.id.show_more).performClick();
        f.onMenuItemClick(new RoboMenuItem(item));
        settle();
    }

    void rename(String name) throws Exception {
        // Finds the rename dialog by its tag, types the new name and confirms with its rename
        // button.
        View d = dialog(a, "RenameAudio").getView();
        ((EditText) d.findViewById(R.id.video_name)).setText(name);
        d.findViewById(R.id.rename_audio).performClick();
        settle();
    }

    void yes() throws Exception {
        // Confirms the alert shown by a delete or trash action.
        dialog(a, "MyAlertDialog").getView().findViewById(R.id.alert_ok).performClick();
        settle();
    }

    int rows(String data) {
        // Counts MediaStore rows whose _data equals the path; 0 after a delete proves the row went
        // with the file.
        try (Cursor c = a.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data=?", new String[]{data}, null)) {
            return c.getCount();
        }
    }

    // List, search, play, multi-select select all / deselect / trash, mic button
    @Test
    public void myRecordings() throws Exception {
        a = AppStart.launch();
        // Gamma, with the largest offset, should list first; Joined mix sits in MAIN and must stay
        // off this screen.
        File alpha = put(REC, "Alpha talk.m4a", 100), beta = put(REC, "Beta song.m4a", 200), gamma = put(REC, "Gamma talk.m4a", 300);
        put(MAIN, "Joined mix.m4a", 400);
        RecordingsFragment f = open(R.id.nav_recordings);
        assertEquals(a.getString(R.string.my_recordings), a.getTitle().toString());
        // Titles show without the .m4a extension.
        assertEquals(List.of("Gamma talk", "Beta song", "Alpha talk"), titles());
        assertEquals(View.VISIBLE, a.findViewById(R.id.fab_mic).getVisibility());
        assertTrue(visible(f, R.id.action_search) && visible(f, R.id.action_enable_multi_select) && !visible(f, R.id.action_trash));
        AppStart.screenshot(a, new File("target/recordings.png"));

        // The upper-case query still matches "talk", so the filter ignores case; two of the three
        // rows remain.
        search(f, "TALK");
        // Waits until the filtered list has two rows before comparing.
        AppStart.settleUntil(() -> titles().size() == 2);
        assertEquals(List.of("Gamma talk", "Alpha talk"), titles());
        search(f, "");
        AppStart.settleUntil(() -> titles().size() == 3);
        assertEquals(3, titles().size());

        // With the filter cleared, row 1 is Beta song, so the player must open Beta's path.
        row(1).findViewById(R.id.audio_play).performClick();
        settle();
        PlayerDialog player = dialog(a, "AudioPlayer");
        assertEquals(beta.getAbsolutePath(), player.track.path);
        assertEquals("0:02", ((TextView) player.getView().findViewById(R.id.player_tot_time)).getText().toString());
        player.dismiss();
        settle();

        shadowOf(a).clickMenuItem(R.id.action_enable_multi_select);
        settle();
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_checkbox).getVisibility());
        shadowOf(a).clickMenuItem(R.id.action_select_all);
        settle();
        assertTrue(visible(f, R.id.action_deselect_all) && visible(f, R.id.action_trash) && !visible(f, R.id.action_select_all));
        AppStart.screenshot(a, new File("target/recordings-multi-select.png"));
        shadowOf(a).clickMenuItem(R.id.action_deselect_all);
        settle();
        assertTrue(!visible(f, R.id.action_trash) && visible(f, R.id.action_select_all));
        // Ticks Gamma and Alpha, two of three rows, so trash appears while select all stays
        // visible.
        row(0).findViewById(R.id.checkbox_cont).performClick();
        row(2).findViewById(R.id.checkbox_cont).performClick();
        settle();
        assertTrue(visible(f, R.id.action_trash) && visible(f, R.id.action_select_all));
        assertTrue(((CheckBox) row(2).findViewById(R.id.row_checkbox)).isChecked() && !((CheckBox) row(1).findViewById(R.id.row_checkbox)).isChecked());
        // Trash asks for confirmation; yes then deletes both files and their MediaStore rows while
        // Beta is kept.
        shadowOf(a).clickMenuItem(R.id.action_trash);
        settle();
        yes();
        assertEquals(List.of("Beta song"), titles());
        assertFalse(gamma.exists() || alpha.exists());
        assertTrue(beta.exists());
        assertEquals(0, rows(gamma.getAbsolutePath()) + rows(alpha.getAbsolutePath()));
        // the selection count starts over after the trash: ticking the one left selects them all
        row(0).findViewById(R.id.checkbox_cont).performClick();
        settle();
        assertTrue(visible(f, R.id.action_deselect_all) && !visible(f, R.id.action_select_all));

        // The mic button switches to the record-voice screen, as the new title shows.
        a.findViewById(R.id.fab_mic).performClick();
        settle();
        assertEquals(a.getString(R.string.record_voice), a.getTitle().toString());
    }

    // Row menu: share, rename, details, delete, add to track
    @Test
    public void rowMenu() throws Exception {
        a = AppStart.launch();
        // Two is added later, so it is row 0 and One is row 1.
        File one = put(REC, "One.m4a", 100), two = put(REC, "Two.m4a", 200);
        RecordingsFragment f = open(R.id.nav_recordings);

        menu(f, 0, R.id.audio_menu_share);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream must be the same URI the list item resolves to.
        assertEquals(f.items.get(0).resolveUri(a), send.getParcelableExtra(Intent.EXTRA_STREAM));

        menu(f, 0, R.id.audio_menu_rename);
        DialogFragment d = dialog(a, "RenameAudio");
        // The rename field is prefilled with the title, without its extension.
        assertEquals("Two", ((EditText) d.getView().findViewById(R.id.video_name)).getText().toString());
        rename("Second");
        // Second stays above One, so the order does not follow the title.
        assertEquals(List.of("Second", "One"), titles());
        // The row is still found by Two's original path, so renaming a media row changes its title
        // and not its _data.
        try (Cursor c = a.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"title"}, "_data=?", new String[]{two.getAbsolutePath()}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Second", c.getString(0));
        }

        menu(f, 1, R.id.audio_menu_details);
        DetailsDialog details = dialog(a, "AudioDetails");
        assertEquals("One", details.title);
        assertEquals(one.getAbsolutePath(), details.path);
        assertEquals("0:02", ((TextView) details.getView().findViewById(R.id.details_duration)).getText().toString());
        // The size shown is the activity's own formatting of the file length.
        assertEquals(a.formatFileSize(one.length()), details.size);
        AppStart.screenshot(details.getDialog().getWindow().getDecorView(), new File("target/details.png"));
        details.dismiss();
        settle();

        // Deletes row 1 (One) after confirmation; the file and its row both go.
        menu(f, 1, R.id.audio_menu_delete);
        yes();
        assertEquals(List.of("Second"), titles());
        assertFalse(one.exists());
        assertEquals(0, rows(one.getAbsolutePath()));

        // Add to track switches to the main screen with exactly one join entry carrying the title
        // and path.
        menu(f, 0, R.id.audio_add_to_track);
        assertTrue(a.currentFragment instanceof MainFragment);
        assertEquals(1, a.joinList.size());
        assertEquals("Second", a.joinList.get(0).title);
        assertEquals(two.getAbsolutePath(), a.joinList.get(0).path);
    }

    // My audios lists the main audio folder only, without the mic button
    @Test
    public void myAudios() throws Exception {
        a = AppStart.launch();
        put(MAIN, "Joined mix.m4a", 100);
        // Party is newer, so it lists above Joined mix; Voice in REC must not appear.
        put(MAIN, "Party.mp3", 200);
        put(REC, "Voice.m4a", 300);
        RecordingsFragment f = open(R.id.nav_my_audios);
        assertTrue(f instanceof MyAudiosFragment);
        assertEquals(a.getString(R.string.my_audios), a.getTitle().toString());
        assertEquals(List.of("Party", "Joined mix"), titles());
        // Row 0 is Party.mp3, so the extension label reads mp3.
        assertEquals("mp3", ((TextView) row(0).findViewById(R.id.row_extension)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.fab_mic).getVisibility());
        AppStart.screenshot(a, new File("target/my-audios.png"));
        row(1).findViewById(R.id.audio_play).performClick();
        settle();
        assertNotNull(dialog(a, "AudioPlayer"));
    }

    // files kept in the app's recordings folder (no MediaStore row) list after the media rows; rename moves the
    // file unless the name is taken; back leaves multi-select first; deleting every item ends multi-select
    @Test
    public void appFolderFiles() throws Exception {
        a = AppStart.launch();
        // The two files in the recordings dir have no MediaStore row; only Media one does.
        File media = put(REC, "Media one.m4a", 100), dir = app.audio.AudioUtils.getRecordingsDir(a), local = new File(dir, "Local take.m4a");
        Device.writeWav(local, 1000);
        Device.writeWav(new File(dir, "Other.m4a"), 1000);
        RecordingsFragment f = open(R.id.nav_recordings);
        // The media row lists first, ahead of the files without a row.
        assertEquals("Media one", titles().get(0));
        assertTrue(titles().containsAll(List.of("Local take", "Other")));
        // The index is saved so the renamed file can be checked at the same position.
        int i = titles().indexOf("Local take");
        menu(f, i, R.id.audio_menu_rename);
        // Other.m4a already exists, so this rename must leave Local take in place.
        rename("Other");
        assertTrue(local.exists());
        menu(f, i, R.id.audio_menu_rename);
        // A free name moves the file on disk, and the list keeps it at index i.
        rename("Renamed");
        assertFalse(local.exists());
        assertTrue(new File(dir, "Renamed.m4a").exists());
        assertEquals("Renamed", titles().get(i));

        shadowOf(a).clickMenuItem(R.id.action_enable_multi_select);
        row(0).findViewById(R.id.checkbox_cont).performClick();
        settle();
        // Back first only leaves multi-select: the same fragment stays, the selection clears and
        // checkboxes hide.
        a.onBackPressed();
        settle();
        assertSame(f, a.currentFragment);
        assertFalse(f.multiSelectMode || f.items.get(0).selected);
        assertEquals(View.GONE, row(0).findViewById(R.id.row_checkbox).getVisibility());
        assertTrue(visible(f, R.id.action_enable_multi_select) && !visible(f, R.id.action_trash));

        shadowOf(a).clickMenuItem(R.id.action_enable_multi_select);
        shadowOf(a).clickMenuItem(R.id.action_select_all);
        // Select all then trash covers both kinds of item, so afterwards the folder is empty and
        // the media row is gone.
        shadowOf(a).clickMenuItem(R.id.action_trash);
        settle();
        yes();
        assertEquals(0, f.items.size());
        assertEquals(0, dir.listFiles().length);
        assertFalse(media.exists());
        assertEquals(0, rows(media.getAbsolutePath()));
        // Deleting every item ends multi-select on its own.
        assertFalse(f.multiSelectMode);
        // With no items, search and select all are hidden as well as trash.
        assertTrue(!visible(f, R.id.action_trash) && !visible(f, R.id.action_select_all) && !visible(f, R.id.action_search));
        // Now that multi-select is off, back leaves the screen for the main fragment.
        a.onBackPressed();
        settle();
        assertTrue(a.currentFragment instanceof MainFragment);
    }

    // with nothing to list: recordings say so and keep the mic; my audios say "No audio found" without it
    @Test
    public void emptyLists() throws Exception {
        a = AppStart.launch();
        RecordingsFragment f = open(R.id.nav_recordings);
        // With nothing seeded, the recordings screen shows its own empty message.
        assertEquals(a.getString(R.string.any_recording_yet), ((TextView) a.findViewById(R.id.loading_no_audio)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.loading_no_audio).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.fab_mic).getVisibility());
        // Search and multi-select are hidden while the list is empty.
        assertTrue(!visible(f, R.id.action_search) && !visible(f, R.id.action_enable_multi_select));
        // Goes back to the main screen before opening my audios.
        a.onBackPressed();
        settle();
        f = open(R.id.nav_my_audios);
        // My audios uses a different empty message and hides the mic.
        assertEquals(a.getString(R.string.no_audio_found), ((TextView) a.findViewById(R.id.loading_no_audio)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.loading_no_audio).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.fab_mic).getVisibility());
        AppStart.screenshot(a, new File("target/my-audios-empty.png"));
    }
}
