package app.ui;

import com.dranolio.fragments.MyProjectsFragment;

import app.audio2.AlertListener;

/**
 * {@link AlertListener} specialisation that triggers project deletion when
 * confirmed.
 * <p>
 * Unlike {@link ProjectDeleteListener} this variant does not mutate the
 * selected project - it simply forwards to
 * {@link MyProjectsFragment#deleteSelected()}.
 * </p>
 */
public class ProjectDeleteAlertListener implements AlertListener {
    // Field(s)
    public final MyProjectsFragment fragment;

    /**
     * Creates a listener for the provided fragment instance.
     *
     * @param fragment The fragment that owns the project list.
     */
    public ProjectDeleteAlertListener(MyProjectsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onConfirm() {
        // Deletes only projects that are already marked as selected.
        fragment.deleteSelected();
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onDismiss() {
    }
}
