/*
 * Shows the list of audio clips queued for joining, lets the user reorder, duplicate or remove
 * them and drives project, session and export actions from the drawer, action bar and back button.
 * The list lives in MainActivity: audios, the adapter's items and mainActivity.joinList are one
 * shared ArrayList, so changes made here or by the adapter are seen by the activity and the export
 * path. onActivityCreated must run before the other methods, since it sets mainActivity, rootView
 * and adapter, which they all use. Most actions end by refreshing the title and the empty-state
 * views so the screen follows the shared list.
 */
package com.dranolio.fragments;

import android.Manifest;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.model.RecordedAudio;

import com.dranolio.audiojoiner.JNI;
import com.dranolio.audiojoiner.MainActivity;
import com.dranolio.audiojoiner.MyLinearLayoutManager;
import com.dranolio.audiojoiner.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.audio.SoundFilesAdapter;
import app.audio.SwipeCallback;
import app.audio.ClickListener;
import app.audio.AudioUtils;

import app.audio2.ExitAdDialog;
import app.audio2.ExportDialog;
import app.audio2.AlertListener;

import app.ui.BaseFragment;
import app.ui.MainExitListener;
import app.ui.ExportHost;
import app.ui.PressTouchListener;
import app.ui.SoundFilesCallback;
import app.ui.SaveOnExitListener;
import app.ui.NewProjectSaveListener;

import java.util.ArrayList;
import java.util.Collections;

public class MainFragment extends BaseFragment implements PopupMenu.OnMenuItemClickListener {

    /**
     * Set in onActivityCreated, which also registers this fragment as the activity's
     * currentFragment.
     */
    public MainActivity mainActivity;
    public View rootView;
    /**
     * Same object as mainActivity.joinList and adapter.items, so it must be mutated in place and
     * never reassigned.
     */
    public ArrayList<RecordedAudio> audios; //used by list (sharing data with MainActivity)
    public RecyclerView recyclerView;
    public SoundFilesAdapter
            adapter; //used by recycler
    /**
     * Read by onMenuItemClick; for duplicate it is both the source index and the insert index.
     */
    public int menuPosition = 0; //position of the item the popup menu actions apply to

    public static final int DEFAULT_VALUE = 0;

    //opens a blank project
    public static void openBlankProject(MainFragment fragment) {
        // Clearing first releases and empties the lists before the session file is removed and the
        // unsaved flag is reset, so no dialog asks to save the now empty project.
        fragment.clearAudios();
        AudioUtils.getSessionFile(fragment.mainActivity).delete();
        MainActivity.saveChanges = false;
        fragment.updateEmptyView();
    }

    /**
     * Releases every loaded source, then empties both the source list and the join list, so the
     * adapter, which shares the join list, is notified afterwards.
     */
    public final void clearAudios(){//for opening blank project
        for (RecordedAudio audio : mainActivity.audioSources) {
            audio.release();
        }
        mainActivity.audioSources.clear();
        mainActivity.joinList.clear();
        adapter.notifyDataSetChanged();

        // With no project, updateTitle shows the default title and a later save goes through
        // saveAs.
        mainActivity.currentProject = null;

        //now clear temp joined audio on jni
        JNI.setAudioSources(null);
        updateTitle();
    }

    /**
     * Every item returns true, so the popup treats all clicks as handled, even ids not listed.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_move_up:
                moveItem(true, menuPosition);
                break;
            case R.id.action_move_down:
                moveItem(false, menuPosition);
                break;
            case R.id.action_remove:
                adapter.removeItem(menuPosition);
                break;
            case R.id.action_duplicate:
                // Inserts the same RecordedAudio object, not a copy, at menuPosition; the original
                // shifts to menuPosition + 1. With [A, B] and position 0 the list becomes [A, A,
                // B], which is why removeUnloadedAudios removes repeated entries.
                RecordedAudio item1 = audios.get(menuPosition);
                int new_index = menuPosition;
                audios.add(new_index, item1);
                adapter.notifyItemInserted(new_index);
                MainActivity.saveChanges = true;
                break;
        }
        return true;
    }

    /**
     * Moves an item one step; the swap loops run exactly once because newPos always differs from
     * pos by one. Example: [A, B, C] with pos 2 and isMoveUp gives newPos 1, swap(2, 1) yields [A,
     * C, B], then notifyItemMoved(2, 1).
     */
    public final void moveItem(boolean isMoveUp, int pos) {
        int newPos;
        if (isMoveUp) {
            // The first item has no slot above it, so the call does nothing.
            if (pos == 0) return;//can't move up
            newPos = pos - 1;
        } else {//move down
            // The last item has no slot below; an empty list has size - 1 equal to -1, so this
            // guard does not match pos 0 there.
            if (pos == audios.size() - 1) return;//can't move down
            newPos = pos + 1;
        }

        //now swap positions
        if (pos < newPos) {
            for (int i = pos; i < newPos; i++) {
                Collections.swap(audios, i, i + 1);
            }
        } else {
            for (int i = pos; i > newPos; i--) {
                Collections.swap(audios, i, i - 1);
            }
        }
        adapter.notifyItemMoved(pos, newPos);
    }

    /**
     * An empty join list hides the confirm button and shows the hint to press plus; any item
     * reverses that.
     */
    public final void updateEmptyView(){
        if (mainActivity.joinList.size() > 0) {
            rootView.findViewById(R.id.fab_check).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.press_plus).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.fab_check).setVisibility(View.GONE);
            rootView.findViewById(R.id.press_plus).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saving is refused when no sources are loaded; on success the callback refreshes the title
     * with the new project name.
     */
    public final void saveAs(){
        if (mainActivity.audioSources.size() > 0) {
            MainActivity.SaveCallback listener = new MainActivity.SaveCallback() {@Override public void onGranted() {updateTitle();};@Override public void onDenied(){}};
            mainActivity.showSaveAsDialog(listener);
        } else {
            mainActivity.showToast(R.string.nothing_to_save, true);
        }
    }

    public final void exportAudio(){
        // Unloaded sources are dropped first so the export dialog only works with items the native
        // side can read.
        if (mainActivity.joinList.size() > 0) {
            removeUnloadedAudios(); //to disable invalid audios
            mainActivity.countUnloadedSources();
            mainActivity.prepareExport();

            // Stays null when no project is open, so the dialog gets no preset file name.
            String audioName = null;//name of the current project, if any
            if (mainActivity.currentProject != null)
                audioName = mainActivity.currentProject.title;

            //audio name dialog
            ExportDialog main_dialog = new ExportDialog();
            main_dialog.setCancelable(true);
            main_dialog.fileName = audioName;

            //sets listener
            main_dialog.listener = new ExportHost(this);

            main_dialog.show(mainActivity.getSupportFragmentManager(), "VideoName");
            // Kept on the activity so the current dialog can be reached later through the
            // activity.
            mainActivity.currentDialog = main_dialog;

        } else {
            //throw error
            AudioUtils.showToast(mainActivity, R.string.nothing_to_export, true);
        }
    }

    /**
     * Walks the sources from the last index down, so removing index i never shifts an element that
     * has not yet been checked.
     */
    public final void removeUnloadedAudios(){//removes audios whose sources failed to load
        // The alert is shown whenever the activity reports unloaded sources, even if the loop
        // below ends up removing nothing.
        if (mainActivity.countUnloadedSources() > 0) {

            int i = mainActivity.audioSources.size() - 1;
            boolean removed = false;
            while (i >= 0) {

                if (!JNI.isSourceLoaded(mainActivity.audioSources.get(i).path)) {
                    RecordedAudio listElem = mainActivity.audioSources.remove(i);
                    while (mainActivity.joinList.remove(listElem));//the same item may be in the list several times, remove all
                    removed = true;
                }

                i--;
            }
            if (removed) {
                adapter.notifyDataSetChanged();
            }

            //show error
            mainActivity.showAlert(getString(R.string.sorry), getString(R.string.some_audios_not_loaded));
        }

        // Runs in every case, so the empty-state views follow the list even when nothing was
        // removed.
        updateEmptyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each step below depends on the earlier ones: the view and activity are needed before any
        // listener, and the adapter must exist before removeUnloadedAudios can notify it.
        rootView = getView();
        mainActivity = (MainActivity) getActivity();
        mainActivity.currentFragment = this;

        // Aliases the activity's list instead of copying it, so adapter edits change the
        // activity's data.
        audios = mainActivity.joinList;

        FloatingActionButton fab = rootView.findViewById(R.id.fab_check);
        PressTouchListener touch_listener = new PressTouchListener(this);
        //click listener
        ClickListener click_listener = new ClickListener(this);

        fab.setOnTouchListener(touch_listener);
        fab.setOnClickListener(click_listener);

        updateEmptyView();

        //recycler init
        recyclerView = rootView.findViewById(R.id.recycler_view);
        adapter = new SoundFilesAdapter(recyclerView);
        recyclerView.setAdapter(adapter);

        recyclerView.setLayoutManager(new MyLinearLayoutManager(mainActivity, RecyclerView.VERTICAL, false));
        recyclerView.setHasFixedSize(true);

        //adds single line separator for items
        DividerItemDecoration div = new DividerItemDecoration(mainActivity, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(div);

        //sets adapter to handle recycler delete events
        adapter.items = audios;
        adapter.callback = new SoundFilesCallback(this);

        //drag and drop of list items
        SwipeCallback callback = new SwipeCallback(adapter);
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(recyclerView);

        //update UI
        adapter.notifyDataSetChanged();

        // Called last because it may call notifyDataSetChanged on the adapter created above.
        removeUnloadedAudios();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each flag is cleared before acting so the navigation or the restore prompt happens only
        // once per request.
        if (mainActivity.openCreatingAudio) {
            mainActivity.openCreatingAudio = false;
            navigateTo(R.id.destination_creating_audio);
        } else if (mainActivity.restoreSessionPending) {//saved session data exists
            mainActivity.restoreSessionPending = false;

            String mes = getString(R.string.restore_last_session_question);
            // Cancel deletes the saved session so the question is not asked again; confirm
            // restores only when the storage permission is already granted, otherwise this
            // callback does nothing further.
            mainActivity.showDialog(null, mes, getString(R.string.yes), getString(R.string.no), false, new AlertListener() {@Override public void onCancel() {
                AudioUtils.getSessionFile(mainActivity.getApplicationContext()).delete();}@Override public void onConfirm() {
                    boolean yourPermission = mainActivity.requestPermissionIfNeeded(Manifest.permission.READ_EXTERNAL_STORAGE, 220);
                    if (yourPermission) {
                        // The current lists are emptied first so restoreState fills them from the
                        // bundle alone.
                        clearAudios();
                        //now read the saved session
                        Bundle bundle = MainActivity.readSessionBundle(mainActivity);
                        // A null bundle skips restore and leaves the empty project, but
                        // updateEmptyView still runs.
                        if (bundle != null) {
                            mainActivity.restoreState(bundle);

                            updateTitle();
                        }
                        updateEmptyView();
                    }
            }@Override public void onDismiss() {}});
        } else {
            // Stores true under the key "ars" in preferences when neither flag is set.
            AudioUtils.saveBooleanPref(mainActivity, "ars", true);
        }

    }

    //to set title (project name or default title)
    public final void updateTitle(){
        if (mainActivity.currentProject == null) {
            mainActivity.setTitle(R.string.audios_to_join);
        } else {
            mainActivity.setTitle(mainActivity.currentProject.title);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.action_bar_main, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this the options menu callbacks below are not called for this fragment.
        this.setHasOptionsMenu(true );
        return inflater.inflate(R.layout.fr_main, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            // Opens the drawer from the home button; any exception is only printed, so the click
            // still counts as handled.
            case android.R.id.home:
                try {
                    DrawerLayout drawer = mainActivity.drawerLayout;
                    drawer.openDrawer(GravityCompat.START);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.action_add_songs:
                navigateTo(R.id.destination_choose_song);
                break;
        }
        return true;
    }

    //opens fragments
    @Override
    public void navigateTo(int dest){
        // Navigation that needs a permission goes ahead only when requestPermissionIfNeeded
        // returns true; otherwise nothing happens here. Ids not listed are ignored, and exceptions
        // such as a missing NavController are printed, not rethrown.
        try {
            NavController navController = NavHostFragment.findNavController(this);
            Bundle aBundle = new Bundle();

            final int requestCode;
            final boolean yourPermission;

            switch (dest) {
                case R.id.destination_choose_song:
                    // The snapshot of the join list is taken before the permission check, so it is
                    // updated even when navigation does not happen.
                    mainActivity.previousJoinList.clear();
                    mainActivity.previousJoinList.addAll(mainActivity.joinList);
                    requestCode = 30;
                    yourPermission = mainActivity.requestPermissionIfNeeded(Manifest.permission.READ_EXTERNAL_STORAGE, requestCode);
                    if (yourPermission) {
                        navController.navigate(R.id.action_home_to_choose_song, aBundle, null);
                    }

                    break;

                case R.id.destination_record_voice:
                    requestCode = 40;
                    yourPermission = mainActivity.requestPermissionIfNeeded(Manifest.permission.RECORD_AUDIO, requestCode);
                    if (yourPermission) {
                        navController.navigate(R.id.action_home_to_record_voice, aBundle, null);
                    }

                    break;

                case R.id.destination_my_recordings:
                    requestCode = 140;
                    yourPermission = mainActivity.requestPermissionIfNeeded(Manifest.permission.READ_EXTERNAL_STORAGE, requestCode);
                    if (yourPermission) {
                        navController.navigate(R.id.action_home_to_recordings, aBundle, null);
                    }

                    break;

                case R.id.destination_my_audios:
                    requestCode = 10;
                    yourPermission = mainActivity.requestPermissionIfNeeded(Manifest.permission.READ_EXTERNAL_STORAGE, requestCode);
                    if (yourPermission) {
                        navController.navigate(R.id.action_home_to_my_audios, aBundle, null);
                    }

                    break;

                case R.id.destination_my_projects:
                    requestCode = 50;
                    yourPermission = mainActivity.requestPermissionIfNeeded(Manifest.permission.READ_EXTERNAL_STORAGE, requestCode);
                    if (yourPermission) {
                        navController.navigate(R.id.action_home_to_my_projects, aBundle, null);
                    }

                    break;

                // Help needs no permission and always navigates.
                case R.id.destination_help:
                    navController.navigate(R.id.action_home_to_help, aBundle, null);
                    break;

                // Creating audio asks for write access, unlike the other destinations, which ask
                // for read or record access.
                case R.id.destination_creating_audio:
                    requestCode = 20;
                    yourPermission = mainActivity.requestPermissionIfNeeded(Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode);
                    if (yourPermission) {
                        navController.navigate(R.id.action_home_to_creating_audio, aBundle, null);
                    }

                    break;

            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean handleMenuItem(MenuItem item) {
        int id = item.getItemId();

        // Handles drawer items; whatever the id, the drawer is closed afterwards and true is
        // returned.
        if (id == R.id.nav_my_projects) {
            navigateTo(R.id.destination_my_projects);

        } else if (id == R.id.nav_my_audios) {
            navigateTo(R.id.destination_my_audios);

        } else if (id == R.id.nav_recordings) {
            navigateTo(R.id.destination_my_recordings);

        } else if (id == R.id.nav_new_project) {
            // With unsaved changes the dialog listener decides what happens next; otherwise the
            // project is reset at once, as in openBlankProject.
            if(MainActivity.saveChanges){//if wasn't saved
                String mes = getString(R.string.save_changes_quest);
                mainActivity.showDialog(null, mes, getString(R.string.yes), getString(R.string.no), true, new NewProjectSaveListener(this));
            } else {//no changes - open directly

                clearAudios();

                AudioUtils.getSessionFile(mainActivity).delete();
                //reset saved flag so not asked to save next time
                MainActivity.saveChanges = false;

                updateEmptyView();
            }

        } else if (id == R.id.nav_save_as) {
            saveAs();
        } else if (id == R.id.nav_save) {
            // With no current project there is no name to save under, so this falls back to
            // saveAs.
            if (mainActivity.currentProject == null) {
                saveAs();
            } else {
                mainActivity.saveProject(null);
            }
        } else if (id == R.id.nav_export) {
            exportAudio();
        } else if (id == R.id.nav_help) {
            navigateTo(R.id.destination_help);

        }

        DrawerLayout drawer = mainActivity.findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed(){
        // Unsaved changes bring up the save question; otherwise an exit confirmation dialog is
        // shown with the listener that handles the exit.
        if (MainActivity.saveChanges) {//ask to save changes before exit
            String mes = getString(R.string.save_changes_quest);
            mainActivity.showDialog(null, mes, getString(R.string.yes), getString(R.string.no), true, new SaveOnExitListener(this));
        } else {
            ExitAdDialog exitDialog = new ExitAdDialog();
            exitDialog.message = getString(R.string.exit_confirmation);
            exitDialog.okText = getString(R.string.yes);
            exitDialog.cancelText = getString(R.string.no);
            exitDialog.listener = new MainExitListener(this);
            exitDialog.show(mainActivity.getSupportFragmentManager(), "ConfirmExitWithAd");

        }
    }


}
