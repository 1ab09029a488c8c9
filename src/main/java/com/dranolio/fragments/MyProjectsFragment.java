/*
 * Lists saved projects in a RecyclerView, filters them by title as search text changes, and drives
 * the action-bar menu and a popup menu for each row. queryProjects reads the project table
 * synchronously, and list scans run through ProjectScanRunnable on new threads or, while the list
 * is scrolling, are posted to the RecyclerView. updateMenuItems recomputes which menu items are
 * visible from multiSelectMode and the selection count. Popup actions work on the row stored in
 * selectedPosition. Delete and rename ask for write-storage permission first, and
 * onPermissionGranted repeats them for codes 180 and 190. Opening a project goes through an
 * unsaved-changes dialog when the activity has pending changes.
 */
package com.dranolio.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.dranolio.audiojoiner.MainActivity;
import com.dranolio.audiojoiner.MyLinearLayoutManager;
import com.dranolio.audiojoiner.R;

import app.audio.AudioListObserver;
import app.audio.AudioUtils;
import app.audio.DeferredAction;
import app.audio.LoadProjectTask;
import app.audio.ProjectCallbackPair;
import app.audio.VideoAdapter;

import app.audio2.ProgressDialog;
import app.audio2.RenameProjectDialog;

import app.ui.BaseFragment;
import app.ui.ProjectDeleteListener;
import app.ui.MyProjectsRenameListener;
import app.ui.ProjectRenameRunnable;
import app.ui.ProjectScanRunnable;
import app.ui.ProjectDeleteAlertListener;

import com.dranolio.db.Project;
import com.dranolio.db.ProjectDao;
import com.dranolio.db.ProjectDao_Impl;

import db.statements.PooledStatement;

import app.text.Strings;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the PopupMenu click listener so that the row popup built in
 * ProjectListener.onShowMore sends its clicks to onMenuItemClick.
 */
public class MyProjectsFragment extends BaseFragment implements PopupMenu.OnMenuItemClickListener {

    /**
     * Index into projects of the row whose popup was opened last; onMenuItemClick and
     * renameProject use it, so it must still point at that row when the popup action runs.
     */
    public int selectedPosition = 0;
    public MainActivity activity;
    public View rootView;
    /**
     * Kept equal to adapter.selectionMode: the enable-multi-select action sets both, and
     * onBackPressed or updateMenuItems (when the list becomes empty) clears both.
     */
    public boolean multiSelectMode = false;
    public boolean isScrolling = false;
    /**
     * Compared with lastSearchQuery in reloadProjects, so a scan starts only when the text differs
     * from the last text scanned.
     */
    public String searchQuery = "";
    public RecyclerView recyclerView;
    public String lastSearchQuery = "";
    /**
     * Rename arguments kept while the permission request is pending, so onPermissionGranted(190)
     * can pass them back to renameProject.
     */
    public Project pendingProject = null;
    public String pendingName = null;
    /**
     * Null until onCreateOptionsMenu runs, and reset to null in onActivityCreated; updateMenuItems
     * does nothing while it is null.
     */
    public Menu menu = null;
    /**
     * Backing list for the adapter; deleteSelected changes it under its own lock, while the
     * selection loops iterate it without locking.
     */
    public final ArrayList<Project> projects = new ArrayList<>();
    public VideoAdapter adapter;
    /**
     * Selection count passed to updateMenuItems when nothing is selected.
     */
    public static final int DEFAULT_CODE = 0;

    public interface ProjectActionListener {
    }

    /**
     * Removes every selected project from the list and hands them to DeferredAction, which runs on
     * a new thread. If the project open in the activity is among them, the activity's
     * currentProject is cleared and saveChanges is set.
     */
    public final void deleteSelected() {
        MainActivity activity = this.activity;
        // The request code 180 comes back through onPermissionGranted, which calls deleteSelected
        // again once the permission result arrives; on denial nothing is removed.
        boolean permissionGranted = activity.requestPermissionIfNeeded(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 180);
        
        if (!permissionGranted) {
            return;
        }

        ArrayList<Project> projectsToDelete;
        synchronized (projects) {
            projectsToDelete = new ArrayList<Project>();
            
            // Walks from the end so that removing index i never shifts rows not yet visited. For
            // example, with three rows where rows 0 and 2 are selected, row 2 is removed and then
            // row 0, each notified at its own index.
            for (int i = projects.size() - 1; i >= 0; i--) {
                Project project = projects.get(i);
                if (project.selected) {
                    Project removed = projects.remove(i);
                    projectsToDelete.add(removed);
                    adapter.notifyItemRemoved(i);
                    
                    Project currentProject = activity.currentProject;
                    if (currentProject != null && currentProject.id == project.id) {
                        activity.saveChanges = true;
                        activity.currentProject = null;
                    }
                }
            }
            
            // The thread is started while the lock on projects is still held, with the list of
            // removed projects.
            new Thread(new DeferredAction(this, projectsToDelete)).start();
        }
        // Refreshes the menu with zero selected, because every selected row has just been removed.
        updateMenuItems(DEFAULT_CODE);
    }

    /**
     * Unmarks every project and resets the adapter's selectedCount, so that count stays in step
     * with the flags before the full redraw.
     */
    public final void clearSelection() {
        Iterator<Project> iterator = projects.iterator();
        while (iterator.hasNext()) {
            iterator.next().selected = false;
        }

        VideoAdapter videoAdapter = adapter;
        videoAdapter.selectedCount = 0;
        videoAdapter.notifyDataSetChanged();
    }

    /**
     * Runs on the calling thread and builds one Project per row. The cursor is closed and the
     * pooled statement recycled in the finally block, even when a column lookup throws.
     */
    public final List<Project> queryProjects() {
        ArrayList<Project> projectList;
        ProjectDao projectDao = activity.getDatabase().projectDao();
        ProjectDao_Impl projectDaoImpl = (ProjectDao_Impl) projectDao;
        PooledStatement statement;
        
        // All projects, newest first, or those whose title contains the search text
        if (searchQuery.isEmpty()) {
            statement = PooledStatement.obtain("select * from project order by date DESC", 0);
        } else {
            // Wraps the text in % on both sides, so a search for "mix" binds "%mix%" and matches
            // any title containing "mix".
            String likeQuery = Strings.concat(Strings.startWith("%"), searchQuery, "%");
            statement = PooledStatement.obtain("select * from project where title like ?", 1);
            if (likeQuery == null) {
                statement.bindNull(1);
            } else {
                statement.bindString(1, likeQuery);
            }
        }
        
        Cursor cursor = projectDaoImpl.database.query(statement);
        try {
            int idColumn = cursor.getColumnIndexOrThrow("id");
            int titleColumn = cursor.getColumnIndexOrThrow("title");
            int sizeColumn = cursor.getColumnIndexOrThrow("size");
            int thumbnailColumn = cursor.getColumnIndexOrThrow("thumbnail");
            int pathColumn = cursor.getColumnIndexOrThrow("path");
            int dateColumn = cursor.getColumnIndexOrThrow("date");
            // Sized from the row count so the list does not grow while it is filled.
            projectList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                Project project = new Project();
                project.id = cursor.getInt(idColumn);
                project.title = cursor.getString(titleColumn);
                project.size = cursor.getString(sizeColumn);
                project.thumbnail = cursor.getString(thumbnailColumn);
                project.path = cursor.getString(pathColumn);
                project.date = cursor.getLong(dateColumn);
                projectList.add(project);
            }
        } finally {
            cursor.close();
            statement.recycle();
        }
        return projectList;
    }

    /**
     * When the activity reports unsaved changes, this asks first, and UnsavedChangesListener
     * either saves or discards before calling openProjectFile. Otherwise it opens the project at
     * once.
     */
    public final void openProject(Project project) {
        MainActivity activity = this.activity;
        if (activity.saveChanges) {
            String title = getString(R.string.you_have_an_open_project);
            String message = getString(R.string.save_changes_quest);
            String yesText = getString(R.string.yes);
            String noText = getString(R.string.no);
            UnsavedChangesListener listener = new UnsavedChangesListener(this, project);
            activity.showDialog(title, message, yesText, noText, true, listener);
            return;
        }
        openProjectFile(project);
    }

    /**
     * Resolves project.path inside the projects directory. A missing file only shows a toast. An
     * existing one shows a loading progress dialog and runs LoadProjectTask on a new thread, with
     * ProjectCallbackPair as the callback for this fragment and project.
     */
    public final void openProjectFile(Project project) {
        File projectsDir = AudioUtils.getProjectsDir(activity);
        File projectFile = new File(projectsDir, project.path);
        String projectPath = projectFile.getAbsolutePath();
        
        if (projectFile.exists()) {
            MainActivity activity = this.activity;
            ProjectCallbackPair callback = new ProjectCallbackPair(this, project);
            ProgressDialog progressDialog = activity.showProgress(R.string.loading);
            LoadProjectTask task = new LoadProjectTask(activity, projectPath, progressDialog, callback);
            new Thread(task).start();
        } else {
            activity.showToast(R.string.project_not_found, true);
        }
    }

    /**
     * While the list is scrolling, this stops the scroll and posts a ProjectScanRunnable with
     * argument 3 to the RecyclerView's queue instead of starting a thread. Otherwise it scans only
     * when the query changed, recording the query first.
     */
    public final void reloadProjects() {
        if (isScrolling) {
            recyclerView.stopScroll();
            recyclerView.post(new ProjectScanRunnable(this, 3));
        } else if (this.searchQuery.equals(this.lastSearchQuery)) {
            // Same query, no need to reload
        } else {
            lastSearchQuery = searchQuery;
            new Thread(new ProjectScanRunnable(this, 0)).start();
        }
    }

    public final void renameProject(String newName, Project project) {
        MainActivity activity = this.activity;
        // On denial the name and project are kept so onPermissionGranted(190) can repeat the rename
        // once permission is granted.
        boolean permissionGranted = activity.requestPermissionIfNeeded(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 190);
        
        if (!permissionGranted) {
            pendingProject = project;
            pendingName = newName;
            return;
        }

        // Updates the title in memory and redraws the row at selectedPosition before
        // ProjectRenameRunnable persists the name on a new thread; the project must therefore be
        // the row that position points at.
        project.title = newName;
        adapter.notifyItemChanged(selectedPosition);
        
        ProjectRenameRunnable renameTask = new ProjectRenameRunnable(this, project, newName);
        new Thread(renameTask).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu is not called and menu stays null.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fr_my_projects, container, false);
        return view;
    }

    /**
     * Registers the fragment as the activity's current fragment, wires the list (scroll listener,
     * adapter, layout manager and row listener), resets the search and menu state, shows the
     * loading views and starts the first scan on a new thread.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.rootView = getView();
        this.activity = (MainActivity) getActivity();
        
        MainActivity activity = this.activity;
        activity.currentFragment = this;
        activity.searchCollapsing = false;
        
        RecyclerView recycler = rootView.findViewById(R.id.recycler_view);
        this.recyclerView = recycler;

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Any state other than the idle state counts as scrolling; reloadProjects and
                // onBackPressed check this flag before touching the list.
                isScrolling = (newState != RecyclerView.SCROLL_STATE_IDLE);
            }
        });

        VideoAdapter videoAdapter = new VideoAdapter(this, recyclerView);
        this.adapter = videoAdapter;
        recyclerView.setAdapter(videoAdapter);

        MyLinearLayoutManager layoutManager = new MyLinearLayoutManager(this.activity, RecyclerView.VERTICAL, false);
        this.recyclerView.setLayoutManager(layoutManager);

        VideoAdapter.VideoActionListener actionListener = new ProjectListener(this);
        adapter.listener = actionListener;

        this.activity.ignoreQueryChange = false;
        this.menu = null;
        // lastSearchQuery is left unchanged here, so a later search for the same text as before is
        // skipped by reloadProjects.
        searchQuery = "";

        // The loading panel and progress are shown and the no-images view hidden while the first
        // scan runs.
        rootView.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.loading_progress).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.loading_no_images).setVisibility(View.GONE);
        
        new Thread(new ProjectScanRunnable(this, 0)).start();
    }

    /**
     * The argument is the number of selected projects. In multi-select mode an empty list hides
     * every item and leaves multi-select. If all rows are selected, trash and deselect-all are
     * shown; if only some are, trash and select-all; if none are, only select-all. For example,
     * with 5 projects a count of 5 shows deselect-all and a count of 3 shows select-all. Outside
     * multi-select, multi-select and search are offered only when the list has rows.
     */
    public final void updateMenuItems(int selectedCount) {
        Menu menuItems = this.menu;
        if (menuItems == null) {
            return;
        }

        boolean shouldShowSearch;

        if (multiSelectMode) {
            menuItems.findItem(R.id.action_enable_multi_select).setVisible(false);
            
            if (projects.size() == 0) {
                this.menu.findItem(R.id.action_enable_multi_select).setVisible(false);
                this.menu.findItem(R.id.action_trash).setVisible(false);
                this.menu.findItem(R.id.action_select_all).setVisible(false);
                this.menu.findItem(R.id.action_deselect_all).setVisible(false);
                this.menu.findItem(R.id.action_search).setVisible(false);
                
                multiSelectMode = false;
                VideoAdapter videoAdapter = adapter;
                videoAdapter.selectionMode = false;
                videoAdapter.notifyDataSetChanged();
            } else if (selectedCount > 0 && selectedCount == projects.size()) {
                this.menu.findItem(R.id.action_trash).setVisible(true);
                this.menu.findItem(R.id.action_select_all).setVisible(false);
                this.menu.findItem(R.id.action_deselect_all).setVisible(true);
            } else if (selectedCount > 0) {
                this.menu.findItem(R.id.action_trash).setVisible(true);
                this.menu.findItem(R.id.action_select_all).setVisible(true);
                this.menu.findItem(R.id.action_deselect_all).setVisible(false);
            } else {
                this.menu.findItem(R.id.action_trash).setVisible(false);
                this.menu.findItem(R.id.action_select_all).setVisible(true);
                this.menu.findItem(R.id.action_deselect_all).setVisible(false);
            }
        } else {
            menuItems.findItem(R.id.action_enable_multi_select).setVisible(projects.size() > 0);
            if (projects.size() > 0) {
                shouldShowSearch = true;
            } else {
                shouldShowSearch = false;
            }
            this.menu.findItem(R.id.action_search).setVisible(shouldShowSearch);
            this.menu.findItem(R.id.action_trash).setVisible(false);
            this.menu.findItem(R.id.action_select_all).setVisible(false);
            this.menu.findItem(R.id.action_deselect_all).setVisible(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Stored before updateMenuItems runs, because that method returns at once while menu is
        // null.
        this.menu = menu;
        inflater.inflate(R.menu.action_bar_common_list, menu);
        
        // The search item is handed to the activity, which sets up its search behavior.
        MenuItem searchItem = menu.findItem(R.id.action_search);
        this.activity.setupSearch(searchItem);
        
        updateMenuItems(DEFAULT_CODE);
    }

    /**
     * Every branch returns true, including ids that are not handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        long projectCount = 0;
        
        switch (item.getItemId()) {
            case R.id.action_select_all:
                MainActivity activity = this.activity;
                // The soft keyboard is shown again when the activity's keyboardVisible is set, before
                // the selection changes.
                if (activity.keyboardVisible) {
                    AudioUtils.showSoftKeyboard(activity);
                }
                
                // Marks each row and counts it, so projectCount ends equal to projects.size() and
                // matches the count passed to updateMenuItems below.
                Iterator<Project> iterator = projects.iterator();
                while (iterator.hasNext()) {
                    iterator.next().selected = true;
                    projectCount = projectCount + 1;
                }
                
                VideoAdapter videoAdapter = this.adapter;
                videoAdapter.selectedCount = (int)projectCount;
                videoAdapter.notifyDataSetChanged();
                
                updateMenuItems(projects.size());
                break;
            case R.id.action_deselect_all:
                MainActivity activity1 = this.activity;
                if (activity1.keyboardVisible) {
                    AudioUtils.showSoftKeyboard(activity1);
                }
                
                clearSelection();
                updateMenuItems(DEFAULT_CODE);
                break;
            case R.id.action_trash:
                MainActivity activity2 = this.activity;
                if (activity2.keyboardVisible) {
                    AudioUtils.showSoftKeyboard(activity2);
                }
                
                String alertMessage = this.getResources().getString(R.string.delete_selected_projects);
                MainActivity activity3 = this.activity;
                String positiveButton = activity3.getString(R.string.yes);
                String negativeButton = this.activity.getString(R.string.no);
                
                // The rows are not removed here; ProjectDeleteAlertListener receives the dialog
                // answer.
                ProjectDeleteAlertListener listener = new ProjectDeleteAlertListener(this);
                activity3.showDialog(null, alertMessage, positiveButton, negativeButton, true, listener);
                break;
            case R.id.action_enable_multi_select:
                // Sets the fragment flag and the adapter flag together, then redraws so the rows
                // change to selection mode, and shows the menu for zero selected.
                multiSelectMode = true;
                VideoAdapter adapter = this.adapter;
                adapter.selectionMode = true;
                adapter.notifyDataSetChanged();
                updateMenuItems(0);
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        
        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Empties the list when the view is destroyed, so onActivityCreated later starts from an
        // empty list before its scan.
        projects.clear();
    }

    /**
     * Each action works on projects.get(selectedPosition), which onShowMore set when the popup
     * opened.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean result = true;
        
        switch (item.getItemId()) {
            case R.id.action_delete_video:
                Project project = projects.get(selectedPosition);
                String video_name = project.title;
                
                String questionMark;
                // The R.string.idioma value "arabic" selects the Arabic question mark U+061F, and
                // any other value selects "?".
                String language = this.activity.getString(R.string.idioma);
                String arabicLang = "arabic";
                
                if (language.equals(arabicLang)) {
                    questionMark = "\u061f";
                } else {
                    questionMark = "?";
                }
                
                String startWithQuestion = this.activity.getString(R.string.start_interrogation);
                String deleteInstruction = "a";
                
                String message;
                // A start_interrogation value of "a" means no leading mark; any other value is
                // placed before the delete text, quoted title and question mark.
                if (startWithQuestion.equals(deleteInstruction)) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(this.activity.getString(R.string.cd_delete));
                    builder.append(" \"");
                    builder.append(video_name);
                    message = Strings.concat(builder, "\" ", questionMark);
                } else {
                    StringBuilder builder = Strings.startWith(startWithQuestion);
                    builder.append(this.activity.getString(R.string.cd_delete));
                    builder.append(" \"");
                    builder.append(video_name);
                    message = Strings.concat(builder, "\" ", questionMark);
                }
                
                String yesButton = this.activity.getString(R.string.yes);
                String noButton = this.activity.getString(R.string.no);
                ProjectDeleteListener listener = new ProjectDeleteListener(this);
                this.activity.showDialog(null, message, yesButton, noButton, true, listener);
                break;
            case R.id.action_see_route:
                Project projectToSee = projects.get(selectedPosition);
                // Shows the absolute path of the project file in the projects directory, without
                // checking that it exists.
                File projectsDirectory = AudioUtils.getProjectsDir(this.activity);
                File projectFile = new File(projectsDirectory, projectToSee.path);
                String projectPath = projectFile.getAbsolutePath();
                this.activity.showAlert(null, projectPath);
                break;
            case R.id.action_rename_video:
                Project selectedProject = projects.get(selectedPosition);
                String projectName = selectedProject.title;
                
                // The dialog opens with the current title filled in, and MyProjectsRenameListener
                // receives the new name.
                RenameProjectDialog dialog = new RenameProjectDialog();
                dialog.setCancelable(true);
                dialog.title = projectName;
                MyProjectsRenameListener renameAction = new MyProjectsRenameListener(this);
                dialog.listener = renameAction;
                
                String tag = "RenameProject";
                dialog.show(this.activity.getSupportFragmentManager(), tag);
                break;
            case R.id.action_play_video:
                Project projectToPlay = projects.get(selectedPosition);
                openProject(projectToPlay);
                break;
            default:
                break;
        }
        
        return result;
    }

    /**
     * Checks run in order. While scrolling, it stops the scroll, posts a ProjectScanRunnable with
     * argument 1 and returns. An empty list navigates up. In multi-select mode it leaves that
     * mode, clears the selection and refreshes the menu. Otherwise it navigates up.
     */
    @Override
    public void onBackPressed() {
        if (isScrolling) {
            recyclerView.stopScroll();
            recyclerView.post(new ProjectScanRunnable(this, 1));
            return;
        }
        
        if (projects.size() == 0) {
            this.activity.navigateUp();
            return;
        }
        
        if (multiSelectMode) {
            multiSelectMode = false;
            VideoAdapter adapter = this.adapter;
            adapter.selectionMode = false;
            adapter.notifyDataSetChanged();
            clearSelection();
            updateMenuItems(0);
        } else {
            this.activity.navigateUp();
        }
    }

    @Override
    public void onSearchTextChanged(CharSequence searchText) {
        searchQuery = searchText.toString();
        reloadProjects();
    }

    /**
     * Repeats the action that asked for permission: 180 deletes the selected rows again, and 190
     * renames with the stored pending name and project.
     */
    @Override
    public void onPermissionGranted(int code) {
        if (code == 180) {
            deleteSelected();
        } else if (code == 190) {
            renameProject(pendingName, pendingProject);
        }
    }

    /**
     * Receives row events from the adapter; its methods read and write the outer fragment's
     * fields.
     */
    public class ProjectListener implements VideoAdapter.VideoActionListener {
        public final MyProjectsFragment fragment;

        public ProjectListener(MyProjectsFragment fragment) {
            this.fragment = fragment;
        }

        public void onShowMore(View anchorView, int position) {
            // The position is stored before the popup opens, so a click reached through
            // onMenuItemClick acts on this row.
            selectedPosition = position;
            PopupMenu popupMenu = new PopupMenu(activity, anchorView);
            Menu menu = popupMenu.getMenu();
            MenuInflater menuInflater = popupMenu.getMenuInflater();
            menuInflater.inflate(R.menu.menu_my_projects_options, menu);
            popupMenu.setOnMenuItemClickListener(MyProjectsFragment.this);
            AudioListObserver observer = new AudioListObserver(this);
            popupMenu.setOnDismissListener(observer);
            
            // Reads PopupMenu's private mPopup field by reflection and turns on forced icons. If
            // the field is absent or is not a MenuPopupHelper, the exception is printed and the
            // menu is still shown.
            try {
                Field popupField = PopupMenu.class.getDeclaredField("mPopup");
                popupField.setAccessible(true);
                Object helper = popupField.get(popupMenu);
                MenuPopupHelper menuHelper = (MenuPopupHelper)helper;
                menuHelper.setForceShowIcon(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            popupMenu.show();
        }
    }
}
