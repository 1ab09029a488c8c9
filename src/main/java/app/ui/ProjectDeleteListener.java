package app.ui;

import com.dranolio.fragments.MyProjectsFragment;

import app.audio2.AlertListener;

/**
 * Alert listener used by {@link MyProjectsFragment} when deleting the
 * project at the selected position.
 * <p>
 * Confirming the dialog marks that project as selected and triggers the
 * standard deletion routine.
 * </p>
 */
public class ProjectDeleteListener implements AlertListener {
    // Field(s)
    public final MyProjectsFragment fragment;

    /**
     * Creates a listener bound to the supplied fragment.
     *
     * @param fragment The fragment that owns the project list.
     */
    public ProjectDeleteListener(MyProjectsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onConfirm() {
        // Marks the project at selectedPosition so deleteSelected includes it; this assumes
        // selectedPosition is a valid index into projects.
        fragment.projects.get(fragment.selectedPosition).selected = true;
        fragment.deleteSelected();
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onDismiss() {
    }
}
