package app.audio2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dranolio.audiojoiner.MainActivity;
import com.dranolio.audiojoiner.R;
import com.dranolio.fragments.MyProjectsFragment;

import app.audio.AudioUtils;
import app.ui.ProjectRenameCallback;

import h.s_2;

/**
 * Renames the project currently selected in MyProjectsFragment.
 */
public class RenameProjectDialog extends s_2 {
    
    public EditText titleInput;
    public String title;

    public ProjectRenameListener listener;

    public RenameProjectDialog() {
        title = "";
        listener = null;
    }

    @Override
    public View N(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.diag_rename_item, container, false);
    }

    @Override
    public void H(Bundle savedInstanceState) {
        F = true;

        View view = H;
        titleInput = view.findViewById(R.id.title_input);
        titleInput.setText(title);

        // Click listeners for buttons
        View.OnClickListener sharedListener = v -> {
            int id = v.getId();
            if (id == R.id.cancel) {
                if (listener != null) {
                    // The listener must be a ProjectRenameCallback whose fragment has mainActivity
                    // set, or this cast and lookup throw.
                    ProjectRenameCallback r = (ProjectRenameCallback) listener;
                    MainActivity activity = r.fragment.mainActivity;
                    // tempFileFlag decides whether the soft keyboard is shown again after the
                    // dialog closes.
                    if (activity.tempFileFlag) {
                        AudioUtils.showSoftKeyboard(activity);
                    }
                }
                v0(false, false);
            } else if (id == R.id.rename) {
                title = titleInput.getText().toString();
                if (title.isEmpty()) {
                    titleInput.setError(C(R.string.empty_title));
                } else {
                    // With no listener a valid title neither renames anything nor closes the
                    // dialog.
                    if (listener != null) {
                        ProjectRenameCallback r = (ProjectRenameCallback) listener;
                        MainActivity activity = r.fragment.mainActivity;
                        if (activity.tempFileFlag) {
                            AudioUtils.showSoftKeyboard(activity);
                        }
                        MyProjectsFragment fragment = r.fragment;
                        // Renames the entry at selectedIndex, so that index must still be valid
                        // when Rename is pressed.
                        fragment.renameProject(title, fragment.projects.get(fragment.selectedIndex));
                        v0(false, false);
                    }
                }
            }
        };

        View cancel = view.findViewById(R.id.cancel);
        cancel.setOnClickListener(sharedListener);
        View rename = view.findViewById(R.id.rename);
        rename.setOnClickListener(sharedListener);

        view.findViewById(R.id.video_name_cont).requestFocus();
    }

    public interface ProjectRenameListener {
    }
}
