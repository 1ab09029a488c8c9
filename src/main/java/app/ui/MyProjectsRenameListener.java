package app.ui;

import com.dranolio.fragments.MyProjectsFragment;

import app.audio2.RenameProjectDialog;

/**
 * {@link RenameProjectDialog.ProjectRenameListener} implementation for the My
 * Projects screen, bound to the owning {@link MyProjectsFragment}.
 */
public class MyProjectsRenameListener implements RenameProjectDialog.ProjectRenameListener {
    // Field(s)
    public final MyProjectsFragment fragment;

    /**
     * Creates a rename listener for the supplied fragment.
     *
     * @param fragment The fragment displaying project actions.
     */
    public MyProjectsRenameListener(MyProjectsFragment fragment) {
        // The My Projects fragment on which the rename takes effect.
        this.fragment = fragment;
    }
}
