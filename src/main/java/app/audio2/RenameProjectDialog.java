/*
 * A dialog fragment for renaming an entry in the projects list, pre-filled with title. Rename
 * reads the field and shows an error if it is empty; otherwise it passes the new title and the
 * selected project to the MyProjectsFragment reached through the listener, then dismisses. Either
 * button may reopen the soft keyboard, depending on the activity's keyboardVisible flag. The
 * listener is declared with the empty ProjectRenameListener type and is cast to
 * MyProjectsRenameListener on each click.
 */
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
import app.ui.MyProjectsRenameListener;

import androidx.appcompat.app.AppCompatDialogFragment;

public class RenameProjectDialog extends AppCompatDialogFragment {
    
    public EditText titleInput;
    public String title;

    public ProjectRenameListener listener;

    public RenameProjectDialog() {
        title = "";
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.diag_rename_item, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();
        titleInput = view.findViewById(R.id.title_input);
        // title is copied into the field once, when the view is created. Changing title later does
        // not update the field.
        titleInput.setText(title);

        // Click listeners for buttons
        View.OnClickListener sharedListener = v -> {
            int id = v.getId();
            if (id == R.id.cancel) {
                if (listener != null) {
                    // The listener must be a MyProjectsRenameListener whose fragment has activity
                    // set, or this cast and lookup throw.
                    MyProjectsRenameListener r = (MyProjectsRenameListener) listener;
                    MainActivity activity = r.fragment.activity;
                    // keyboardVisible decides whether the soft keyboard is shown again after the
                    // dialog closes.
                    if (activity.keyboardVisible) {
                        AudioUtils.showSoftKeyboard(activity);
                    }
                }
                // Cancel always dismisses, even when the listener is null.
                dismiss();
            } else if (id == R.id.rename) {
                // The field's text is stored in title before validation, so a rejected empty
                // attempt leaves title empty.
                title = titleInput.getText().toString();
                if (title.isEmpty()) {
                    titleInput.setError(getString(R.string.empty_title));
                } else {
                    // With a null listener, a valid rename neither renames nor dismisses, and the
                    // dialog stays open.
                    if (listener != null) {
                        MyProjectsRenameListener r = (MyProjectsRenameListener) listener;
                        MainActivity activity = r.fragment.activity;
                        if (activity.keyboardVisible) {
                            AudioUtils.showSoftKeyboard(activity);
                        }
                        MyProjectsFragment fragment = r.fragment;
                        // Renames the entry at selectedPosition, so that index must still be valid
                        // when Rename is pressed.
                        fragment.renameProject(title, fragment.projects.get(fragment.selectedPosition));
                        dismiss();
                    }
                }
            }
        };

        View cancel = view.findViewById(R.id.cancel);
        cancel.setOnClickListener(sharedListener);
        View rename = view.findViewById(R.id.rename);
        rename.setOnClickListener(sharedListener);

        // Focus goes to the name container when the dialog opens.
        view.findViewById(R.id.video_name_cont).requestFocus();
    }

    /**
     * This interface has no methods. The click handler casts the listener to
     * MyProjectsRenameListener to reach its fragment.
     */
    public interface ProjectRenameListener {
    }
}
