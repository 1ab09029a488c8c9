/*
 * Hosts the navigation screens of the audio joiner and owns the working project. That project is
 * the list of audio sources, the join order built from those sources, and the current saved
 * project. Sources and join order are turned into a Bundle for instance state and into a JSON
 * session file. They are restored into the same lists and then handed to the native engine through
 * loadSources, which numbers each source by its list index. Shared URIs are imported one at a time
 * through UriImport, which ends in importFinished: it reloads the sources, saves the join list if
 * it changed, and navigates up. The activity also loads ads, wires the drawer, back and search
 * handling, and shows the dialogs for playing, renaming, describing, sharing and deleting audios.
 */
package com.dranolio.audiojoiner;

import android.Manifest;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.fragment.NavHostFragment;
import androidx.room.Room;

import com.dranolio.db.AppDb;
import com.dranolio.db.Project;
import com.dranolio.fragments.MainFragment;
import com.dranolio.fragments.RecordingsFragment;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.material.navigation.NavigationView;

import app.audio.InterstitialCallback;
import app.audio.AdsInitializer;
import app.audio.AudioItem;
import app.audio.AudioListViewModel;
import app.audio.AudioUtils;
import app.audio.BackgroundTask;
import app.audio.ClickListener;
import app.audio.DeferredAction;
import app.audio.SaveProjectAsTask;
import app.audio.KeyboardVisibilityListener;
import app.audio.ProjectCallbackPair;
import app.audio.SaveProjectTask;
import app.audio.SearchMenuListener;
import app.audio2.AlertDialog;
import app.audio2.AlertListener;
import app.audio2.DetailsDialog;
import app.audio2.PlayerDialog;
import app.audio2.ProgressDialog;
import app.audio2.RenameAudioDialog;
import app.audio2.SaveAsDialog;
import app.model.RecordedAudio;
import app.ui.BaseFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, NavController.OnDestinationChangedListener, NativeAd.OnNativeAdLoadedListener {

    /**
     * Column read as the audio title in audioFromCursor, where any audio extension is stripped
     * from it.
     */
    public static final String displayNameColumn = MediaStore.Audio.Media.TITLE;
    public static final String INTERSTITIAL_ID = "ca-app-pub-3940256099942544/1033173712";
    public static final String NATIVE_ID = "ca-app-pub-3940256099942544/2247696110";
    /**
     * Static, so the flag outlives this activity instance. It is set when the join list changes or
     * a sound is added.
     */
    public static boolean saveChanges = false;
    /**
     * Filled only by prepareExport: the first reelLimit entries of reelIndices are source indexes
     * in join order, and any later slots stay 0.
     */
    public static int reelLimit = 0;
    public static int[] reelIndices = new int[0];

    public BaseFragment currentFragment;
    public DrawerLayout drawerLayout;
    public NavHostFragment navHost;
    /**
     * getStateBundle copies this into a local before reading its fields, so every field it writes
     * comes from one project object.
     */
    public volatile Project currentProject;
    /**
     * Most code here locks on this list before reading or changing it. After loadSources, a
     * source's index in this list is its nativeId.
     */
    public final ArrayList<RecordedAudio> audioSources = new ArrayList<>();
    /**
     * Entries are the same objects as in audioSources, and one source can appear several times,
     * because addSound appends whatever addSource returns.
     */
    public final ArrayList<RecordedAudio> joinList = new ArrayList<>();
    /**
     * Snapshot of joinList that saveIfReelChanged compares against. RecordedAudio does not
     * override equals, so the comparison is by object identity, element by element.
     */
    public final ArrayList<RecordedAudio> previousJoinList = new ArrayList<>();
    public boolean openCreatingAudio, restoreSessionPending, ignoreQueryChange, searchCollapsing, keyboardVisible, recordForJoinList, navigatingBack, needsPreparation;
    public int retryCount;
    public long lastAdTime;
    public DialogFragment currentDialog;
    public InterstitialAd interstitialAd;
    public NativeAd nativeAd;
    /**
     * Unregistered and cleared in finishProgress.
     */
    public ProgressReceiver progressReceiver;
    public UriImporter uriImporter;
    public AppDb database;

    /**
     * onGranted follows a finished save; onDenied is called here when no project folder could be
     * created.
     */
    public interface SaveCallback { void onGranted(); void onDenied(); }

    /**
     * Receives the local path of an imported URI, which may be null.
     */
    public interface ImportCallback { void onPathReady(String path); }

    public interface AudioCreatingListener {}

    // imports uris one after another through the UriImporter; with a callback only the first path is handed over
    public static final class UriImport implements UriImporter.ImportListener, AlertListener {
        public final MainActivity activity;
        public final ArrayList<Uri> uris;
        public final ProgressDialog progress;
        public final ImportCallback callback;
        /**
         * index is the next URI to start; failed counts imports that produced no usable file.
         */
        public int index = 0, failed = 0;

        /**
         * Registering as the progress dialog's listener routes its cancel button to onCancel
         * below.
         */
        public UriImport(MainActivity a, ArrayList<Uri> u, ProgressDialog p, ImportCallback c) { activity = a; uris = u; progress = p; callback = c; p.listener = this; }

        /**
         * The chain moves on only from onImportFinished, so imports never overlap. With two URIs:
         * next starts 0, its finish calls next to start 1, and that finish calls next, which
         * reaches importFinished. An empty list goes straight to importFinished.
         */
        public final void next() {
            if (index < uris.size()) activity.uriImporter.startImport(uris.get(index++), AudioUtils.getCurrentAudioDir(activity), this);
            else activity.importFinished(this);
        }

        /**
         * The progress bar exists only once the dialog's view is built, so earlier updates are
         * dropped.
         */
        @Override public void onImportProgress(int percent) { if (progress.progressBar != null) progress.setProgress(percent); }
        /**
         * In callback mode a cancel only closes the progress, and the callback is never called. In
         * list mode the import ends with whatever was added so far.
         */
        @Override public void onImportCancelled() { if (callback != null) progress.dismissAllowingStateLoss(); else activity.importFinished(this); }
        @Override public void onImportFinished(String path, boolean wasCopied) {
            if (callback != null) {
                progress.dismissAllowingStateLoss();
                callback.onPathReady(path);
                return;
            }
            // Going through addSource reuses a source that already has this path, so a re-imported
            // file becomes one more join entry, not a second source. A null path or a file that
            // does not exist counts as failed.
            if (path != null && new File(path).exists()) activity.joinList.add(activity.addSource(new RecordedAudio(activity, path, AudioUtils.getFileBaseName(path), -1L, true)));
            else failed++;
            next();
        }
        @Override public void onConfirm() {}
        /**
         * Only sets the static flag on UriImporter; nothing in this task is stopped here.
         */
        @Override public void onCancel() { UriImporter.cancelled = true; }
        @Override public void onDismiss() {}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Room database named audio_joiner_db, handed out through getDatabase.
        database = Room.databaseBuilder(getApplicationContext(), AppDb.class, "audio_joiner_db").build();
        uriImporter = new UriImporter(this);
        ensureProjectDir();
        // A recreated activity restores the lists straight from the "session" bundle written in
        // onSaveInstanceState. A fresh start reads the session file only to decide whether to
        // offer a restore.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBundle("session") != null) restoreState(savedInstanceState.getBundle("session"));
        } else {
            // A nonzero "fn" extra opens the creating screen, and in that case the session file is
            // not read at all.
            openCreatingAudio = getIntent().getIntExtra("fn", 0) != 0;
            Bundle b = openCreatingAudio ? null : readSessionBundle(this);
            // True only when the session file parsed and holds at least one path; the bundle read
            // here is not kept.
            restoreSessionPending = b != null && b.getStringArray("paths").length > 0;
        }
        setContentView(R.layout.activity_main);
        drawerLayout = findViewById(R.id.drawer_layout);
        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);
        // The global layout listener is added to the drawer layout's tree observer, which
        // drawerLayout must already hold.
        drawerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardVisibilityListener(this));
        // a tap on the action bar title shows the whole title
        View bar = findViewById(R.id.action_bar);
        // Every TextView child of the action bar gets the click listener.
        if (bar instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) bar).getChildCount(); i++)
                if (((ViewGroup) bar).getChildAt(i) instanceof TextView) ((ViewGroup) bar).getChildAt(i).setOnClickListener(new ClickListener(this));
        }
        // The destination listener is added after drawerLayout is set, because
        // onDestinationChanged uses it.
        navHost = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        navHost.getNavController().addOnDestinationChangedListener(this);

        MobileAds.initialize(this, new AdsInitializer(this));
        loadInterstitialAd();
        // The loaded ad arrives in onNativeAdLoaded.
        new AdLoader.Builder(this, NATIVE_ID).forNativeAd(this).build().loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent. openCreatingAudio is only ever
        // set here, never cleared.
        setIntent(intent);
        if (intent.getIntExtra("fn", 0) != 0) openCreatingAudio = true;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Key "session" is the one onCreate looks for.
        outState.putBundle("session", getStateBundle());
    }

    @Override
    public void onStop() {
        super.onStop();
        // the session is kept for the restore question of the next start
        if (!isChangingConfigurations() && audioSources.size() > 0) new Thread(new BackgroundTask(this)).start();
    }

    @Override
    public void onDestroy() {
        // Unregisters the progress receiver before the activity goes away.
        finishProgress();
        if (nativeAd != null) nativeAd.destroy();
        super.onDestroy();
    }

    @Override
    public void onNativeAdLoaded(NativeAd ad) {
        // The previous native ad is destroyed so only one is held at a time.
        if (nativeAd != null) nativeAd.destroy();
        nativeAd = ad;
    }

    public void loadInterstitialAd() {
        // Cleared first so no old ad is used while the new one loads; it stays null if loading
        // fails.
        interstitialAd = null;
        InterstitialAd.load(this, INTERSTITIAL_ID, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override public void onAdLoaded(InterstitialAd ad) {
                // The full screen callback is set before the ad becomes visible through the field.
                ad.setFullScreenContentCallback(new InterstitialCallback(MainActivity.this));
                interstitialAd = ad;
            }
            @Override public void onAdFailedToLoad(LoadAdError error) { interstitialAd = null; }
        });
    }

    @Override
    public void onDestinationChanged(@NonNull NavController controller, @NonNull NavDestination destination, Bundle arguments) {
        // the drawer and its hamburger belong to the home screen only; home shows the project name
        boolean home = destination.getId() == controller.getGraph().getStartDestination();
        if (home) setTitle(currentProject != null ? currentProject.title : getString(R.string.audios_to_join));
        else if (destination.getLabel() != null) setTitle(destination.getLabel());
        drawerLayout.setDrawerLockMode(home ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        if (getSupportActionBar() != null) {
            // Up is shown on every screen. Home gets the drawer arrow, and elsewhere a null
            // indicator falls back to the theme's up arrow.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(home ? new DrawerArrowDrawable(getSupportActionBar().getThemedContext()) : null);
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The current fragment gets the first chance at the item; the drawer is closed only when
        // the fragment did not handle it.
        boolean handled = currentFragment != null && currentFragment.handleMenuItem(item);
        if (!handled) drawerLayout.closeDrawer(GravityCompat.START);
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // home opens the drawer on the join list (MainFragment) and goes back elsewhere
        if (item.getItemId() == android.R.id.home && currentFragment != null && !(currentFragment instanceof MainFragment)) {
            currentFragment.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, then goes to the fragment, and only without a fragment
        // falls back to the default behavior.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout.closeDrawer(GravityCompat.START);
        else if (currentFragment != null) currentFragment.onBackPressed();
        else super.onBackPressed();
    }

    public NavController getNavController() {
        return navHost.getNavController();
    }

    public void navigateUp() {
        // my audios opened from the creating screen goes back home
        if (navigatingBack) {
            navigatingBack = false;
            navigateHome();
        } else {
            getNavController().navigateUp();
        }
    }

    public void navigateHome() {
        NavController c = getNavController();
        // Pops everything above the start destination while keeping the start destination itself.
        c.popBackStack(c.getGraph().getStartDestination(), false);
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(String permission, int requestCode) {
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
    }

    /**
     * True means the permission is already held. False means a request was sent, and the answer
     * comes in onRequestPermissionsResult.
     */
    public boolean requestPermissionIfNeeded(String permission, int requestCode) {
        if (hasPermission(permission)) return true;
        requestPermission(permission, requestCode);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, since each request here asks for one permission. An
        // empty result, a denial or no current fragment does nothing.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED || currentFragment == null) return;
        // navigation requests retry their destination, the others go back to the fragment by code
        switch (requestCode) {
            case 10: currentFragment.navigateTo(R.id.destination_my_audios); break;
            case 20: currentFragment.navigateTo(R.id.destination_creating_audio); break;
            case 30: currentFragment.navigateTo(R.id.destination_choose_song); break;
            case 40: currentFragment.navigateTo(R.id.destination_record_voice); break;
            case 50: currentFragment.navigateTo(R.id.destination_my_projects); break;
            case 140: currentFragment.navigateTo(R.id.destination_my_recordings); break;
            // Code 220 only marks the restore as pending, with no navigation.
            case 220: restoreSessionPending = true; break;
            // Any other code is passed to the fragment with its number.
            default: currentFragment.onPermissionGranted(requestCode);
        }
    }

    public void setupSearch(MenuItem searchItem) {
        if (searchItem == null) return;
        final SearchView searchView = (SearchView) searchItem.getActionView();
        // Both flags are reset for each newly created search item.
        ignoreQueryChange = false;
        searchCollapsing = false;
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Submitting only clears focus, which hides the keyboard; the text is already applied
            // as it changes.
            @Override public boolean onQueryTextSubmit(String query) { searchView.clearFocus(); return true; }
            @Override public boolean onQueryTextChange(String newText) {
                // the change made by collapsing the search view is skipped
                if (ignoreQueryChange) {
                    ignoreQueryChange = false;
                    return true;
                }
                if (currentFragment != null) currentFragment.onSearchTextChanged(newText);
                return true;
            }
        });
        searchItem.setOnMenuItemClickListener(new SearchMenuListener(searchView));
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override public boolean onMenuItemActionExpand(MenuItem item) { return true; }
            @Override public boolean onMenuItemActionCollapse(MenuItem item) {
                // the search stays open once while the player opened by a long press takes the focus
                if (searchCollapsing) {
                    searchCollapsing = false;
                    // Returning false keeps the action view expanded for this one collapse.
                    return false;
                }
                return true;
            }
        });
    }

    public void showDialog(String title, String message, String yes, String no, boolean cancelable, AlertListener listener) {
        AlertDialog d = new AlertDialog();
        d.setCancelable(cancelable);
        d.title = title;
        d.body = message;
        d.okText = yes;
        d.cancelText = no;
        d.listener = listener;
        // runOnUiThread lets callers on worker threads use this method; DeferredAction shows the
        // dialog there.
        runOnUiThread(new DeferredAction(this, d));
    }

    public void showAlert(String title, String message) {
        // A null cancel text and a null listener give a one-button dialog with no callbacks.
        showDialog(title, message, getString(R.string.ok), null, true, null);
    }

    public void showErrorMessage(String message) {
        showAlert(getString(R.string.sorry), message);
    }

    public void showError() {
        showErrorMessage(getString(R.string.something_went_wrong));
    }

    public void showToast(int resId, boolean success) {
        AudioUtils.showToast(this, resId, success);
    }

    public ProgressDialog showProgress(int textRes) {
        ProgressDialog p = new ProgressDialog();
        // Back cannot dismiss it; only the cancel button, through CancelCopyListener, can.
        p.setCancelable(false);
        p.topText = getString(textRes);
        p.cancelText = getString(R.string.cancel);
        p.listener = new CancelCopyListener(this);
        try {
            // showNow throws IllegalStateException once state is saved. The fallback adds the
            // dialog with a state-loss commit, so the caller still gets a shown dialog.
            p.showNow(getSupportFragmentManager(), "MyProgressDialog");
        } catch (IllegalStateException e) {
            getSupportFragmentManager().beginTransaction().add(p, "MyProgressDialog").commitAllowingStateLoss();
        }
        return p;
    }

    public void dismissDialog() {
        if (currentDialog != null) {
            currentDialog.dismissAllowingStateLoss();
            // Cleared so a second call does nothing.
            currentDialog = null;
        }
    }

    public void enableButton(View v) {
        v.setEnabled(true);
        v.setAlpha(1.0F);
    }

    public void disableButton(View v) {
        v.setEnabled(false);
        // Disabled views are dimmed to 0.4 alpha; enableButton restores full alpha.
        v.setAlpha(0.4F);
    }

    public void animatePress(View v) {
        // Press shrinks the view to 88% over 80 ms; animateUnpress returns it to full size in the
        // same time.
        v.animate().scaleX(0.88F).scaleY(0.88F).setDuration(80L).start();
    }

    public void animateUnpress(View v) {
        v.animate().scaleX(1.0F).scaleY(1.0F).setDuration(80L).start();
    }

    public void showSaveAsDialog(final SaveCallback callback) {
        SaveAsDialog d = new SaveAsDialog();
        d.setCancelable(true);
        // The title field starts with the current project title, or empty for an unsaved project.
        d.title = currentProject != null ? currentProject.title : null;
        d.listener = new SaveAsDialog.SaveAsListener() {
            @Override public void onAttemptSave(String title) {
                // A folder named after the title is created under the projects folder with a
                // unique name. On null the callback gets onDenied and no progress is shown.
                File dir = AudioUtils.createUniqueDir(new File(AudioUtils.getProjectsDir(MainActivity.this), title));
                if (dir == null) {
                    showError();
                    if (callback != null) callback.onDenied();
                    return;
                }
                ProgressDialog p = showProgress(R.string.save);
                // The save runs on its own thread and reports to the callback; the progress dialog
                // is passed along with it.
                new Thread(new SaveProjectAsTask(MainActivity.this, dir, p, callback, title)).start();
            }
            @Override public void onCancel() {}
            @Override public void onDismiss() {}
        };
        try {
            // If showing fails after state is saved, the dialog is skipped and the callback is
            // never called.
            d.show(getSupportFragmentManager(), "SaveAs");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void saveProject(SaveCallback callback) {
        // A project without a saved location first asks for a title; otherwise it is saved in
        // place.
        if (currentProject == null) {
            showSaveAsDialog(callback);
            return;
        }
        ProgressDialog p = showProgress(R.string.save);
        new Thread(new SaveProjectTask(this, p, callback, 0)).start();
    }

    // background save of the session (BackgroundTask type 1)
    public void saveProject() {
        // The folders are ensured before the session file is written into them.
        ensureProjectDir();
        saveState();
    }

    public void saveIfReelChanged() {
        // For example, joinList [A, B] against previousJoinList [B, A] differs, so the snapshot is
        // replaced and a save thread starts. Equal lists start nothing.
        if (!joinList.equals(previousJoinList)) {
            saveChanges = true;
            previousJoinList.clear();
            previousJoinList.addAll(joinList);
            new Thread(new BackgroundTask(this)).start();
        }
    }

    public void ensureProjectDir() {
        // The returned folders are discarded.
        AudioUtils.getCurrentProjectDir(this);
        AudioUtils.getCurrentAudioDir(this);
    }

    public AppDb getDatabase() {
        return database;
    }

    public String formatFileSize(long bytes) {
        return Formatter.formatFileSize(this, bytes);
    }

    public void writeInfoFile(File dir, String title, String folder, String details) {
        // info.txt holds title, folder and details on three lines.
        AudioUtils.writeTextFile(new File(dir, "info.txt"), title + "\n" + folder + "\n" + details);
    }

    // removes the audio files of a saved project that no source uses any more
    public void deleteUnusedFiles(File projectDir) {
        File[] files = new File(projectDir, "audio").listFiles();
        // listFiles returns null when the audio folder is missing or unreadable.
        if (files == null) return;
        HashSet<String> used = new HashSet<>();
        synchronized (audioSources) {
            // Only file names are compared, so a source in another folder with the same name still
            // keeps this file.
            for (RecordedAudio a : audioSources) used.add(AudioUtils.getFileName(a.path));
        }
        for (File f : files) {
            // Subfolders and .nomedia are left alone.
            if (f.isFile() && !f.getName().equals(".nomedia") && !used.contains(f.getName())) f.delete();
        }
    }

    // sources, join order and project of the working project
    public Bundle getStateBundle() {
        Bundle b = new Bundle();
        synchronized (audioSources) {
            // The four arrays are parallel: index i describes source i.
            int n = audioSources.size();
            String[] paths = new String[n], titles = new String[n];
            long[] ids = new long[n];
            boolean[] external = new boolean[n];
            for (int i = 0; i < n; i++) {
                RecordedAudio a = audioSources.get(i);
                paths[i] = a.path;
                titles[i] = a.title;
                ids[i] = a.mediaId;
                external[i] = a.isExternal;
            }
            // The join list is stored as positions in audioSources. For example, sources [A, B]
            // with join list [B, B, A] give reel [1, 1, 0], and an entry not among the sources
            // gives -1.
            ArrayList<RecordedAudio> reel = new ArrayList<>(joinList);
            int[] order = new int[reel.size()];
            for (int i = 0; i < order.length; i++) order[i] = audioSources.indexOf(reel.get(i));
            b.putStringArray("paths", paths);
            b.putStringArray("titles", titles);
            b.putLongArray("ids", ids);
            b.putBooleanArray("external", external);
            b.putIntArray("reel", order);
        }
        Project p = currentProject;
        // Project keys are written only when a project exists; restoreState checks for
        // projectPath.
        if (p != null) {
            b.putInt("projectId", p.id);
            b.putString("projectTitle", p.title);
            b.putString("projectPath", p.path);
            b.putString("projectSize", p.size);
            b.putLong("projectDate", p.date);
        }
        return b;
    }

    // the session file of the working project holds the state bundle as json
    public void saveState() {
        try {
            Bundle b = getStateBundle();
            JSONObject o = new JSONObject();
            // JSONObject.wrap turns the arrays into JSON arrays. Any failure is printed and the
            // session file is not written.
            for (String key : b.keySet()) o.put(key, JSONObject.wrap(b.get(key)));
            AudioUtils.writeTextFile(AudioUtils.getSessionFile(this), o.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Bundle readSessionBundle(Context context) {
        File f = AudioUtils.getSessionFile(context);
        // Null when there is no session file, and also when reading or parsing fails.
        if (!f.exists()) return null;
        try {
            // The whole file is read into memory, with its length cast to int.
            byte[] data = new byte[(int) f.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(f));
            in.readFully(data);
            in.close();
            JSONObject o = new JSONObject(new String(data, "UTF-8"));
            // A missing key makes getJSONArray throw, which returns null.
            JSONArray paths = o.getJSONArray("paths"), titles = o.getJSONArray("titles"), ids = o.getJSONArray("ids"), external = o.getJSONArray("external"), reel = o.getJSONArray("reel");
            int n = paths.length();
            String[] p = new String[n], t = new String[n];
            long[] id = new long[n];
            boolean[] ext = new boolean[n];
            for (int i = 0; i < n; i++) {
                p[i] = paths.getString(i);
                // Missing values fall back to the file base name, id -1 and external true.
                t[i] = titles.optString(i, AudioUtils.getFileBaseName(p[i]));
                id[i] = ids.optLong(i, -1L);
                ext[i] = external.optBoolean(i, true);
            }
            int[] order = new int[reel.length()];
            for (int i = 0; i < order.length; i++) order[i] = reel.getInt(i);
            Bundle b = new Bundle();
            b.putStringArray("paths", p);
            b.putStringArray("titles", t);
            b.putLongArray("ids", id);
            b.putBooleanArray("external", ext);
            b.putIntArray("reel", order);
            // Without projectPath no project keys are written, so restoreState keeps the current
            // project. A missing projectId becomes 0.
            if (o.has("projectPath")) {
                b.putInt("projectId", o.optInt("projectId"));
                b.putString("projectTitle", o.optString("projectTitle", null));
                b.putString("projectPath", o.optString("projectPath", null));
                b.putString("projectSize", o.optString("projectSize", null));
                b.putLong("projectDate", o.optLong("projectDate"));
            }
            return b;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void restoreState(Bundle b) {
        String[] paths = b.getStringArray("paths"), titles = b.getStringArray("titles");
        long[] ids = b.getLongArray("ids");
        boolean[] external = b.getBooleanArray("external");
        ArrayList<RecordedAudio> list = new ArrayList<>();
        // titles, ids and external must be at least as long as paths.
        for (int i = 0; i < paths.length; i++) list.add(new RecordedAudio(this, paths[i], titles[i], ids[i], external[i]));
        synchronized (audioSources) {
            audioSources.clear();
            audioSources.addAll(list);
        }
        joinList.clear();
        for (int i : b.getIntArray("reel")) {
            // Positions outside the list are skipped, such as -1 written for a join entry that was
            // not a source.
            if (i >= 0 && i < list.size()) joinList.add(list.get(i));
        }
        previousJoinList.clear();
        // The snapshot matches the restored list, so the next saveIfReelChanged does not save
        // again right away.
        previousJoinList.addAll(joinList);
        if (b.containsKey("projectPath")) {
            Project p = new Project();
            p.id = b.getInt("projectId");
            p.title = b.getString("projectTitle");
            p.path = b.getString("projectPath");
            p.size = b.getString("projectSize");
            p.date = b.getLong("projectDate");
            currentProject = p;
        }
        // The restored sources are sent to the engine at once.
        loadSources();
    }

    // hands the source table to the engine; nativeId is the index of a source there
    public int loadSources() {
        String[] paths;
        synchronized (audioSources) {
            paths = new String[audioSources.size()];
            for (int i = 0; i < paths.length; i++) {
                paths[i] = audioSources.get(i).path;
                // A source's nativeId becomes its current index. needsPreparation then forces
                // prepareExport to rebuild the join order.
                audioSources.get(i).nativeId = i;
            }
        }
        needsPreparation = true;
        // The engine's return value is passed through unchanged.
        return JNI.setAudioSources(paths);
    }

    public int countUnloadedSources() {
        int n = 0;
        synchronized (audioSources) {
            for (RecordedAudio a : audioSources) {
                // One engine check per source path, made while the list is locked.
                if (!JNI.isSourceLoaded(a.path)) n++;
            }
        }
        return n;
    }

    // the join order for the render: reelLimit source indexes in reelIndices
    public void prepareExport() {
        // Sources are reloaded first, so indexes here match the engine's table.
        loadSources();
        int[] indices = new int[joinList.size()];
        int n = 0;
        for (RecordedAudio a : joinList) {
            // Join entries that are not among the sources are skipped. For example, join list [A,
            // X, B] with sources [A, B] gives reelIndices [0, 1, 0] and reelLimit 2.
            int i = audioSources.indexOf(a);
            if (i >= 0) indices[n++] = i;
        }
        reelIndices = indices;
        reelLimit = n;
        needsPreparation = false;
    }

    // the source of that audio's path, added once
    public RecordedAudio addSource(RecordedAudio audio) {
        synchronized (audioSources) {
            for (RecordedAudio a : audioSources) {
                // Matching is by exact path string. When a match is found, the passed object is
                // not stored and the existing one is returned.
                if (a.path.equals(audio.path)) return a;
            }
            audioSources.add(audio);
            return audio;
        }
    }

    public void addSound(RecordedAudio audio) {
        // The whole source table is sent to the engine again after every add.
        joinList.add(addSource(audio));
        saveChanges = true;
        loadSources();
    }

    public ArrayList<Uri> extractSharedUris(Intent data) {
        ArrayList<Uri> uris = new ArrayList<>();
        if (data == null) return uris;
        // Collects the single data URI and every clip item, with duplicates skipped. A picker that
        // puts the same URI in both yields it once.
        if (data.getData() != null) uris.add(data.getData());
        // getClipData is only called on API 16 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && data.getClipData() != null) {
            ClipData clip = data.getClipData();
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri u = clip.getItemAt(i).getUri();
                if (u != null && !uris.contains(u)) uris.add(u);
            }
        }
        return uris;
    }

    public void importUris(ArrayList<Uri> uris) {
        ensureProjectDir();
        // A null callback puts the task in list mode, which adds every imported file to the join
        // list.
        new UriImport(this, uris, showProgress(R.string.loading), null).next();
    }

    public final void importFinished(UriImport task) {
        // Ends list mode: progress closed, sources reloaded, one error if any import failed, the
        // join list saved if it changed, then navigation up.
        task.progress.dismissAllowingStateLoss();
        loadSources();
        if (task.failed > 0) showError();
        saveIfReelChanged();
        navigateUp();
    }

    public void resolvePath(Uri uri, ImportCallback callback) {
        ensureProjectDir();
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(uri);
        // Callback mode gets one URI, and the callback receives its path.
        new UriImport(this, uris, showProgress(R.string.loading), callback).next();
    }

    public void saveToUri(Uri uri, ImportCallback callback) {
        resolvePath(uri, callback);
    }

    public void showPlayer(AudioItem audio) {
        PlayerDialog d = new PlayerDialog();
        d.track = audio;
        // The duration comes in milliseconds and is stored as seconds: 90500 becomes 90.5. A null
        // audio leaves it unset.
        if (audio != null) d.durationSeconds = AudioUtils.getAudioDuration(this, new File(audio.path)) / 1000.0F;
        d.listener = new ProjectCallbackPair(this, audio);
        try {
            d.show(getSupportFragmentManager(), "AudioPlayer");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void shareAudio(AudioItem audio) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        // The read permission flag lets the chosen app open the content URI.
        intent.putExtra(Intent.EXTRA_STREAM, audio.resolveUri(this));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // A failure to start the chooser is printed and shown as a generic error.
            startActivity(Intent.createChooser(intent, getString(R.string.share)));
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    public void showRenameDialog(final AudioItem audio) {
        final RenameAudioDialog d = new RenameAudioDialog();
        d.setCancelable(true);
        d.showExtension = false;
        d.name = audio.title;
        d.okText = getString(R.string.rename);
        d.listener = new RenameAudioDialog.AudioRenameListener() {
            @Override public void onRename(String name, String extension) {
                // The keyboard is shown again if it was visible, before the dialog closes.
                if (keyboardVisible) AudioUtils.showSoftKeyboard(MainActivity.this);
                d.dismissAllowingStateLoss();
                // media store rows change their title, files of the app folders are renamed
                if (audio.mediaId != -1L) {
                    AudioUtils.updateMediaTitle(MainActivity.this, name, audio.mediaId);
                } else {
                    File f = new File(audio.path);
                    // The new name keeps the old extension. The rename is skipped if the target
                    // exists, and path changes only on success, while the title is updated either
                    // way.
                    File to = new File(f.getParentFile(), name + "." + AudioUtils.getFileExtension(audio.path));
                    if (!to.exists() && f.renameTo(to)) audio.path = to.getAbsolutePath();
                }
                audio.title = name;
                // Only the recordings list is refreshed here.
                if (currentFragment instanceof RecordingsFragment) ((RecordingsFragment) currentFragment).adapter.notifyDataSetChanged();
            }
            @Override public void onCancel() {
                if (keyboardVisible) AudioUtils.showSoftKeyboard(MainActivity.this);
                d.dismissAllowingStateLoss();
            }
        };
        try {
            d.show(getSupportFragmentManager(), "RenameAudio");
            // Stored only after a successful show, so dismissDialog can close it.
            currentDialog = d;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void showAudioDetails(AudioItem audio) {
        DetailsDialog d = new DetailsDialog();
        File f = new File(audio.path);
        // File values are the defaults when there is no media row or the query fails.
        long date = f.lastModified(), size = f.length(), duration = 0;
        String mime = null;
        if (audio.mediaId != -1L) {
            Cursor c = null;
            try {
                c = getContentResolver().query(audio.getMediaUri(), new String[]{MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.MIME_TYPE, MediaStore.Audio.Media.DURATION}, null, null, null);
                if (c != null && c.moveToFirst()) {
                    // DATE_ADDED is in seconds, so it is turned into milliseconds.
                    date = c.getLong(0) * 1000L;
                    size = c.getLong(1);
                    mime = c.getString(2);
                    duration = c.getLong(3);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) c.close();
            }
        }
        // Without a media type from the store, it is guessed from the lowercased extension.
        if (mime == null) mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(AudioUtils.getFileExtension(audio.path).toLowerCase(Locale.US));
        if (duration <= 0) duration = AudioUtils.getAudioDuration(this, f);
        d.title = audio.title;
        d.artist = audio.artist;
        d.path = audio.path;
        d.dateAdded = AudioUtils.formatDate(date, "yyyy-MM-dd HH:mm");
        d.size = formatFileSize(size);
        d.mime = mime;
        // For example, 125000 ms gives 2 minutes and 5 seconds, shown as "2:05".
        d.duration = String.format(Locale.US, "%d:%02d", duration / 60000L, duration / 1000L % 60L);
        try {
            d.show(getSupportFragmentManager(), "AudioDetails");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void confirmDelete(final AudioItem audio) {
        String message = getString(R.string.cd_delete) + " \"" + audio.title + "\"?";
        showDialog(null, message, getString(R.string.yes), getString(R.string.no), true, new AlertListener() {
            @Override public void onConfirm() {
                // The item leaves the list only when the recordings screen is current and still
                // holds it.
                AudioUtils.deleteAudio(MainActivity.this, audio);
                if (currentFragment instanceof RecordingsFragment) {
                    RecordingsFragment f = (RecordingsFragment) currentFragment;
                    int i = f.items.indexOf(audio);
                    if (i >= 0) {
                        f.items.remove(i);
                        f.adapter.notifyItemRemoved(i);
                    }
                    f.updateMenu(0);
                }
            }
            @Override public void onCancel() {}
            @Override public void onDismiss() {}
        });
    }

    public AudioItem audioFromCursor(Cursor c, boolean isExternal) {
        String path = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
        // Rows without a DATA path return null.
        if (path == null) return null;
        String title = AudioUtils.stripAudioExtension(c.getString(c.getColumnIndexOrThrow(displayNameColumn)));
        String artist = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
        // The format is "mp3" only when the path ends in mp3, and "m4a" for anything else, so
        // "a.wav" becomes "m4a".
        return new AudioItem(title, artist, path.endsWith("mp3") ? "mp3" : "m4a", path, c.getLong(c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)), isExternal);
    }

    public AudioItem audioFromUri(Uri uri) {
        Cursor c = null;
        try {
            // Only the first row is used. A query failure or a null path falls back to values
            // taken from the URI path.
            c = getContentResolver().query(uri, AudioListViewModel.PROJECTION, null, null, null);
            if (c != null && c.moveToFirst()) {
                AudioItem a = audioFromCursor(c, true);
                if (a != null) return a;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
        }
        String path = uri.getPath();
        // The fallback has no media row (-1), an empty artist and is marked external.
        return new AudioItem(AudioUtils.getFileBaseName(path), "", AudioUtils.getFileExtension(path), path, -1L, true);
    }

    // end of a render: progress receiver off, drawer free again
    public void finishProgress() {
        if (progressReceiver != null) {
            // Nulled after unregistering, so a second call only unlocks the drawer.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
            progressReceiver = null;
        }
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    // before finish(): the session is kept for the restore question of the next start
    public void prepareExit() {
        ensureProjectDir();
        // The session is written before the sources drop their native ids.
        saveState();
        for (RecordedAudio a : audioSources) a.release();
        if (nativeAd != null) {
            nativeAd.destroy();
            // Nulled so onDestroy does not destroy the same ad again.
            nativeAd = null;
        }
    }
}
