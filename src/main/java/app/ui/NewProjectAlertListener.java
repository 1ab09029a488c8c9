package app.ui;

import com.dranolio.audiojoiner.MainActivity;
import com.dranolio.audiojoiner.R;
import com.dranolio.fragments.MainFragment;

import app.audio2.AlertListener;

/**
 * Alert listener invoked when the user requests a new project while unsaved changes exist.
 */
public class NewProjectAlertListener implements AlertListener {
    /** Fragment hosting the project workflow. */
    public final MainFragment fragment;

    /**
     * Creates a listener bound to the given {@link MainFragment}.
     *
     * @param fragment fragment managing the current project
     */
    public NewProjectAlertListener(MainFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Invoked when the user confirms they want to save before starting a new project.
     * <p>
     * Depending on whether the current project has a save location a "save as" dialog may be
     * displayed or the project is saved immediately. A new project is started once the save
     * callback reports success.
     * </p>
     */
    @Override
    public void onConfirm() {
        // On success this starts the new project directly, without the directory setup that
        // NewProjectSaveListener does.
        MainActivity.SaveCallback saveCallback = new MainActivity.SaveCallback() {
            @Override
            public void onGranted() {
                MainFragment.openBlankProject(fragment);
            }

            @Override
            public void onDenied() {
                fragment.mainActivity.showErrorMessage(fragment.getString(R.string.cant_save_project));
            }
        };
        // With no current project, a save-as dialog asks for a location; otherwise the existing
        // project is saved in place.
        if (fragment.mainActivity.currentProject == null) {
            fragment.mainActivity.showSaveAsDialog(saveCallback);
        } else {
            fragment.mainActivity.saveProject(saveCallback);
        }
    }

    /**
     * Noop dismissal handler.
     */
    @Override
    public void onDismiss() {
    }

    /**
     * Invoked when the user declines to save the current project. A new project is started
     * without persisting changes.
     */
    @Override
    public void onCancel() {
        // Starts over without saving and without touching saveChanges.
        MainFragment.openBlankProject(fragment);
    }
}
