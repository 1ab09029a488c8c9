package app.ui;

import com.dranolio.audiojoiner.MainActivity;
import com.dranolio.audiojoiner.R;
import com.dranolio.fragments.MainFragment;

import app.audio2.AlertListener;

/**
 * Alert listener used when the user starts a new project while unsaved edits exist.
 */
public class NewProjectSaveListener implements AlertListener {

    /** Fragment hosting the project workflow. */
    public final MainFragment fragment;

    /**
     * Creates a listener that will interact with the supplied {@link MainFragment}.
     *
     * @param fragment fragment that owns the project state and UI elements
     */
    public NewProjectSaveListener(MainFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Invoked when saving is confirmed.
     * <p>
     * If no project has been saved yet, a save-as dialog is presented; otherwise the current
     * project is persisted. A new project is started once saving succeeds; on failure an error
     * message is shown.
     * </p>
     */
    @Override
    public void onConfirm() {
        // A new project starts only after the save reports success; on denial the current project
        // stays open and an error is shown.
        MainActivity.SaveCallback saveCallback = new MainActivity.SaveCallback() {
            @Override
            public void onGranted() {
                // The project directory is ensured before a new project starts.
                fragment.mainActivity.ensureProjectDir();
                MainFragment.openBlankProject(fragment);
            }

            @Override
            public void onDenied() {
                fragment.mainActivity.showErrorMessage(fragment.getString(R.string.cant_save_project));
            }
        };
        // A project that has never been saved has no location, so the user is asked for one first.
        if (fragment.mainActivity.currentProject == null) {
            fragment.mainActivity.showSaveAsDialog(saveCallback);
        } else {
            fragment.mainActivity.saveProject(saveCallback);
        }
    }

    /**
     * Nothing happens when the dialog is dismissed.
     */
    @Override
    public void onDismiss() {
    }

    /**
     * Invoked when the user declines saving their changes. The new project is still created.
     */
    @Override
    public void onCancel() {
        // Declining still starts a new project; saveChanges is cleared first so the discarded
        // edits are not treated as pending.
        fragment.mainActivity.ensureProjectDir();
        MainActivity.saveChanges = false;

        MainFragment.openBlankProject(fragment);
    }
}
