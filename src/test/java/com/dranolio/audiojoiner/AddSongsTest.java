/*
 * Robolectric tests of adding audios to the join list. One test uses the library list with its
 * search and check boxes. The others use the document picker, whose answer is either used in
 * place, found by name in Downloads, or copied into the current audio folder. Each test starts the
 * app with AppStart.launch and keeps it in the field a. The helpers pick, song, row and rows then
 * drive and read that activity, so a must be set before they are called. Failed picks must leave
 * the join list unchanged and show the something-went-wrong dialog.
 */
package com.dranolio.audiojoiner;

import static com.dranolio.audiojoiner.AppStart.settle;
import static com.dranolio.audiojoiner.AppStart.dialog;
import static com.dranolio.audiojoiner.AppStart.titles;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import app.audio.AudioUtils;
import com.dranolio.audiojoiner.stubs.Device;
import com.dranolio.fragments.ChooseSongFragment;
import com.dranolio.fragments.MainFragment;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddSongsTest {
    /**
     * Set by each test before any helper runs, because every helper reads it.
     */
    MainActivity a;

    // The library list with kind icons, search, several checked, confirm: they join the list in place
    @Test
    public void addSongsFromLibrary() throws Exception {
        a = AppStart.launch();
        // saveChanges is static, so it is cleared here. The later assertTrue then shows that the
        // confirm itself set it, rather than an earlier run.
        MainActivity.saveChanges = false;
        File bells = song("Bells", "Ann", "is_ringtone");
        song("Morning", "Bob", "is_alarm");
        song("Ping", "<unknown>", "is_notification");
        File sunset = song("Sunset", "Cid", null);
        shadowOf(a).clickMenuItem(R.id.action_add_songs);
        settle();
        assertTrue(a.currentFragment instanceof ChooseSongFragment);
        assertEquals(a.getString(R.string.choose_audios), a.getTitle().toString());
        assertEquals(View.GONE, a.findViewById(R.id.loadingPanel).getVisibility());
        // Nothing is checked yet, so the confirm button starts disabled.
        assertFalse(a.findViewById(R.id.fab_check).isEnabled());
        assertEquals("Bells Morning Ping Sunset", rows(R.id.row_title));
        // The double space is Ping's empty artist: it was stored as "<unknown>" and its row shows
        // no text.
        assertEquals("Ann Bob  Cid", rows(R.id.row_artist));
        // In row order, the expected icons match the flags given to song: is_ringtone gives the
        // phone icon, is_alarm the alarm, is_notification the bell, and no flag the music note.
        int[] icons = {R.drawable.ic_phone_24dp, R.drawable.ic_alarm_24dp, R.drawable.ic_notifications_24dp, R.drawable.ic_music_note_24dp};
        for (int i = 0; i < 4; i++) assertEquals(icons[i], shadowOf(((ImageView) row(i).findViewById(R.id.row_icon)).getDrawable()).getCreatedFromResId());
        AppStart.screenshot(a, new File("target/choose-song.png"));

        SearchView search = (SearchView) shadowOf(a).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // "SUN" finds Sunset, so the filter ignores case. settleUntil is used because the list
        // updates only after settling.
        search.setQuery("SUN", false);
        AppStart.settleUntil(() -> rows(R.id.row_title).equals("Sunset"));
        assertEquals("Sunset", rows(R.id.row_title));
        search.setQuery("nothing like it", false);
        AppStart.settleUntil(() -> rows(R.id.row_title).equals(""));
        assertEquals("", rows(R.id.row_title));
        // With no match, the list is empty and the no-audio label is shown.
        assertEquals(View.VISIBLE, a.findViewById(R.id.loading_no_audio).getVisibility());
        search.setQuery("", false);
        AppStart.settleUntil(() -> rows(R.id.row_title).equals("Bells Morning Ping Sunset"));
        assertEquals("Bells Morning Ping Sunset", rows(R.id.row_title));

        // Two ways of checking a row are covered: the checkbox container on Bells, and a tap on
        // the whole Sunset row.
        row(0).findViewById(R.id.row_checkbox_cont).performClick();
        row(3).performClick();
        assertTrue(a.findViewById(R.id.fab_check).isEnabled());
        a.findViewById(R.id.fab_check).performClick();
        settle();
        assertTrue(a.currentFragment instanceof MainFragment);
        assertEquals("Bells Sunset", titles(a.joinList));
        // The entries point at the files song wrote in Music/, so library songs are not copied.
        assertEquals(bells.getPath(), a.joinList.get(0).path);
        assertEquals(sunset.getPath(), a.joinList.get(1).path);
        assertEquals(2, a.audioSources.size());
        assertTrue(MainActivity.saveChanges);
        assertEquals("Bells Sunset", rows(R.id.title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.fab_check).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.press_plus).getVisibility());
        // Confirming also writes the session file.
        assertTrue(AudioUtils.getSessionFile(a).exists());
        AppStart.screenshot(a, new File("target/songs-added.png"));
    }

    // The document picker's file is copied into the working project when its provider gives no path; a copy that
    // breaks off partway is no import
    @Test
    public void importThroughDocumentPicker() throws Exception {
        a = AppStart.launch();
        // The document sits in Downloads and is reached through the app's own FileProvider URI.
        File doc = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Voice memo.wav");
        Device.writeWav(doc, 800);
        pick(FileProvider.getUriForFile(a, "com.dranolio.audiojoiner.provider", doc));
        assertTrue(a.currentFragment instanceof MainFragment);
        assertEquals("Voice memo", titles(a.joinList));
        File copy = new File(AudioUtils.getCurrentAudioDir(a), "Voice memo.wav");
        assertEquals(copy.getPath(), a.joinList.get(0).path);
        // The copy must match the source byte for byte.
        assertArrayEquals(Files.readAllBytes(doc.toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals("Voice memo", rows(R.id.title));

        File cut = new File(doc.getParentFile(), "Cut take.wav");
        Device.writeWav(cut, 800);
        Uri uri = FileProvider.getUriForFile(a, "com.dranolio.audiojoiner.provider", cut);
        // This stream gives 3000 zero bytes and then throws, so the copy fails partway through.
        shadowOf(a.getContentResolver()).registerInputStream(uri, new java.io.InputStream() {
            int left = 3000;
            @Override public int read() throws java.io.IOException {
                if (left-- <= 0) throw new java.io.IOException("read error");
                return 0;
            }
        });
        pick(uri);
        // After the failed copy, the join list still holds only the first import.
        assertEquals("Voice memo", titles(a.joinList));
        assertEquals(a.getString(R.string.something_went_wrong), ((app.audio2.AlertDialog) dialog(a, "MyAlertDialog")).body);
        // The partial copy must not be left in the audio folder.
        assertFalse(new File(AudioUtils.getCurrentAudioDir(a), "Cut take.wav").exists());
    }

    // A Downloads document whose id is no download row ("msf:…", or a bare name) is found by its name in
    // the Downloads folder and used in place
    @Test
    public void downloadsDocumentFoundByName() throws Exception {
        a = AppStart.launch();
        // The platform Downloads documents authority is registered to the Downloads class below,
        // so document ids in this URI are resolved through that class.
        String authority = "com.android.providers.downloads.documents";
        android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
        info.authority = authority;
        info.packageName = a.getPackageName();
        info.name = Downloads.class.getName();
        shadowOf(a.getPackageManager()).addOrUpdateProvider(info);
        // The provider is registered under the documents-provider action, which is how a documents
        // provider is declared.
        shadowOf(a.getPackageManager()).addIntentFilterForProvider(new android.content.ComponentName(info.packageName, info.name), new android.content.IntentFilter(android.provider.DocumentsContract.PROVIDER_INTERFACE));
        org.robolectric.Robolectric.buildContentProvider(Downloads.class).create(info);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        Device.writeWav(new File(dir, "msf take.wav"), 500);
        Device.writeWav(new File(dir, "bare take.wav"), 500);
        // For the id "msf:take", Downloads.query splits at ':' and keeps "msf", giving the name
        // "msf take.wav". For "bare", which has no colon, the name is "bare take.wav". Both names
        // match files written above.
        pick(android.provider.DocumentsContract.buildDocumentUri(authority, "msf:take"));
        pick(android.provider.DocumentsContract.buildDocumentUri(authority, "bare"));
        assertEquals("msf take bare take", titles(a.joinList));
        // The second entry is the Downloads file itself, not a copy.
        assertEquals(new File(dir, "bare take.wav").getPath(), a.joinList.get(1).path);
    }

    // the Downloads documents provider: names a document after the first part of its id
    public static class Downloads extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Returns one row with only DISPLAY_NAME, whatever projection or selection is asked for.
         */
        @Override public android.database.Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            android.database.MatrixCursor c = new android.database.MatrixCursor(new String[]{android.provider.OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[]{android.provider.DocumentsContract.getDocumentId(uri).split(":")[0] + " take.wav"});
            return c;
        }
        /**
         * The other operations do nothing; the tests only query.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    // A picked media-store file is used in place (no copy); an unreadable pick shows the error and adds nothing
    @Test
    public void pickedFileInPlaceOrUnreadable() throws Exception {
        a = AppStart.launch();
        File track = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Side A+B.wav");
        Device.writeWav(track, 500);
        ContentValues v = new ContentValues();
        // Only _data is set, so the media row points at the track file.
        v.put("_data", track.getPath());
        pick(a.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v));
        assertEquals(track.getPath(), a.joinList.get(0).path);
        // A media-store pick is used in place, so nothing with that name appears in the audio
        // folder.
        assertFalse(new File(AudioUtils.getCurrentAudioDir(a), "Side A+B.wav").exists());

        // This URI names a file that was never written, so it cannot be read.
        pick(Uri.parse("content://com.dranolio.audiojoiner.provider/external/Download/gone.wav"));
        // After the failed pick, the app stays on the choose-song screen.
        assertTrue(a.currentFragment instanceof ChooseSongFragment);
        assertEquals("Side A+B", titles(a.joinList));
        app.audio2.AlertDialog alert = dialog(a, "MyAlertDialog");
        assertEquals(a.getString(R.string.something_went_wrong), alert.body);
    }

    // the open-file button on the choose-song screen, the picker answering with uri
    void pick(Uri uri) throws Exception {
        shadowOf(a).clickMenuItem(R.id.action_add_songs);
        settle();
        a.findViewById(R.id.fab_open_saf).performClick();
        Intent intent = shadowOf(a).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, intent.getAction());
        assertEquals("audio/*", intent.getType());
        assertTrue(intent.hasCategory(Intent.CATEGORY_OPENABLE));
        // Answers that request with RESULT_OK and the URI as data, then settles so the import can
        // finish.
        shadowOf(a).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
    }

    /**
     * Writes title.wav in Music/ and adds a MediaStore row pointing at it, with its title and
     * artist. When a flag is given, the row gets that flag set to 1 and is_music set to 0. Returns
     * the file so tests can compare paths.
     */
    File song(String title, String artist, String flag) throws Exception {
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), title + ".wav");
        Device.writeWav(f, 500);
        ContentValues v = new ContentValues();
        v.put("_data", f.getPath());
        v.put("title", title);
        v.put("artist", artist);
        if (flag != null) {
            v.put(flag, 1);
            v.put("is_music", 0);
        }
        a.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        return f;
    }

    /**
     * Returns child i of the visible list: recycler_view under MainFragment, otherwise
     * my_list_view. The index counts laid-out child views.
     */
    View row(int i) {
        return ((RecyclerView) a.findViewById(a.currentFragment instanceof MainFragment ? R.id.recycler_view : R.id.my_list_view)).getChildAt(i);
    }

    /**
     * Joins, with single spaces, the text of view textId from each laid-out row of the visible
     * list. With no rows the result is "".
     */
    String rows(int textId) {
        RecyclerView list = a.findViewById(a.currentFragment instanceof MainFragment ? R.id.recycler_view : R.id.my_list_view);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) s.append(i > 0 ? " " : "").append(((TextView) list.getChildAt(i).findViewById(textId)).getText());
        return s.toString();
    }
}
