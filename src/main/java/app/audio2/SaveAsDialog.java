/*
 * A dialog fragment that asks for a title and reports the outcome through SaveAsListener:
 * onAttemptSave with a non-empty title, onCancel on Cancel, and onDismiss whenever the dialog
 * closes. onActivityCreated pre-fills the field from title and wires both buttons to one handler.
 */
package app.audio2;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dranolio.audiojoiner.R;

import androidx.appcompat.app.AppCompatDialogFragment;

public class SaveAsDialog extends AppCompatDialogFragment {

    public SaveAsListener listener;
    public String title;
    public View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.diag_save_as, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismiss();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        rootView = getView();

        // A null title leaves the field with the layout's own text.
        if (title != null) {
            ((EditText) rootView.findViewById(R.id.title_input)).setText(title);
        }

        View.OnClickListener sharedListener = v -> {
            int id = v.getId();
            if (id == R.id.save) {
                EditText etTitle = rootView.findViewById(R.id.title_input);
                title = etTitle.getText().toString();

                // An empty title shows an error on the field and keeps the dialog open so the user
                // can retry.
                if (title.isEmpty()) {
                    etTitle.setError(getString(R.string.empty_name));
                } else {
                    // The dialog closes only when a listener exists. In that case onAttemptSave
                    // runs first, then dismissal leads to onDismiss.
                    if (listener != null) {
                        listener.onAttemptSave(title);
                        dismiss();
                    }
                }
            } else if (id == R.id.cancel) {
                // Cancel dismisses even without a listener, and the dismissal also triggers
                // onDismiss on any listener.
                if (listener != null) {
                    listener.onCancel();
                }
                dismiss();
            }
        };
        View cancel = rootView.findViewById(R.id.cancel);
        cancel.setOnClickListener(sharedListener);
        View save = rootView.findViewById(R.id.save);
        save.setOnClickListener(sharedListener);
    }

    public interface SaveAsListener {
        void onAttemptSave(String title);
        void onCancel();
        void onDismiss();
    }
}
