package com.dranolio.audiojoiner;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import com.dranolio.audiojoiner.stubs.Device;
import com.google.android.material.navigation.NavigationView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/** The start: runs the app in Robolectric with the device stand-ins and writes target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        screenshot(launch(), new File("target/start.png"));
    }

    /**
     * Set by each launch, so it always holds the controller of the most recently launched
     * activity.
     */
    public static org.robolectric.android.controller.ActivityController<MainActivity> controller;

    // the device stand-ins, the permissions granted, MainActivity started and settled
    public static MainActivity launch() throws Exception {
        Device.install();
        // Granted before the activity is built, so its permission checks already pass during
        // setup.
        shadowApp().grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO);
        // setup() runs create, start, resume and makes the window visible, so views have a size
        // after the settle.
        MainActivity activity = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
        settle();
        return activity;
    }

    // device songs (MediaStore rows over 1 s WAVs in Music/), checked on the choose-song screen and confirmed into the join list
    public static void addSongs(MainActivity a, String... titles) throws Exception {
        java.util.List<String> names = java.util.Arrays.asList(titles);
        for (String t : titles) {
            File f = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MUSIC), t + ".wav");
            Device.writeWav(f, 1000);
            android.content.ContentValues v = new android.content.ContentValues();
            // Only the file path and title columns are filled; the song picker shows the title,
            // which the loop below matches.
            v.put("_data", f.getPath());
            v.put("title", t);
            a.getContentResolver().insert(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        }
        org.robolectric.Shadows.shadowOf(a).clickMenuItem(R.id.action_add_songs);
        settle();
        android.view.ViewGroup list = a.findViewById(R.id.my_list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only rows the list has created are visited, and a click toggles, so each title
            // should be asked for once.
            if (names.contains(((android.widget.TextView) row.findViewById(R.id.row_title)).getText().toString())) row.findViewById(R.id.row_checkbox_cont).performClick();
        }
        // The same button confirms the picked songs here; on the join list it opens the export
        // dialog.
        a.findViewById(R.id.fab_check).performClick();
        settle();
    }

    // the join button, the export dialog with this name and format (0 mp3, 1 m4a), create: the creating screen, its service not yet run
    public static com.dranolio.fragments.CreatingAudioFragment export(MainActivity a, String name, int format) throws Exception {
        a.findViewById(R.id.fab_check).performClick();
        settle();
        View d = a.currentDialog.getView();
        ((android.widget.EditText) d.findViewById(R.id.video_name)).setText(name);
        ((android.widget.Spinner) d.findViewById(R.id.quality_spinner)).setSelection(format);
        // The spinner reports its selection through a posted callback, so it is idled through
        // before create reads it.
        ShadowLooper.idleMainLooper();
        d.findViewById(R.id.create_video).performClick();
        // Only the main looper runs here, not settle(), so the started service intent stays queued
        // and the render has not begun.
        ShadowLooper.idleMainLooper();
        return (com.dranolio.fragments.CreatingAudioFragment) a.currentFragment;
    }

    // the dialog shown under that tag, or null
    @SuppressWarnings("unchecked")
    public static <T extends DialogFragment> T dialog(MainActivity a, String tag) {
        return (T) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    // a drawer item chosen, as a tap in the open drawer does
    public static void drawer(MainActivity a, int id) throws Exception {
        a.onNavigationItemSelected(((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(id));
        settle();
    }

    // the titles of a list of audios, space separated
    public static String titles(java.util.List<app.model.RecordedAudio> list) {
        StringBuilder s = new StringBuilder();
        // Separators go only between titles; an empty list gives "".
        for (app.model.RecordedAudio r : list) s.append(s.length() > 0 ? " " : "").append(r.title);
        return s.toString();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // settles until done holds (renders and copies run on their own threads), at most ~30 s
    public static void settleUntil(java.util.function.BooleanSupplier done) throws Exception {
        // Each settle() takes about 1 s, so 30 rounds give about 30 s; on timeout it returns
        // quietly and the caller's assertion reports it.
        for (int i = 0; i < 30 && !done.getAsBoolean(); i++) settle();
    }

    public static ShadowApplication shadowApp() {
        return org.robolectric.Shadows.shadowOf((Application) RuntimeEnvironment.getApplication());
    }

    // lets the main looper, background threads and started services run as on a device
    public static void settle() throws Exception {
        ShadowApplication shadow = shadowApp();
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            // Robolectric does not run started services itself; each intent is taken from the
            // queue once and run here in an AudioCreatorService, whatever component it names.
            Intent service = shadow.getNextStartedService();
            if (service != null) Robolectric.buildService(AudioCreatorService.class, service).create().startCommand(0, 1);
            // The sleep lets render and copy threads progress between idles: 50 rounds of 20 ms
            // come to about 1 s.
            Thread.sleep(20);
        }
        // One more idle delivers what the threads posted during the last sleep.
        ShadowLooper.idleMainLooper();
    }

    public static void screenshot(android.app.Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the activity must be laid out first.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // a dialog's window or a single view (measured and laid out by the caller or its window)
    public static void screenshot(View root, File png) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
