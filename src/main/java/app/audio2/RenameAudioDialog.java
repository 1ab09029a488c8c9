/*
 * A dialog fragment that asks for a file name and, optionally, an extension, either picked from a
 * spinner or shown as fixed text. A text watcher keeps name in step with every edit, and the
 * spinner writes extension, so both are current when Rename is pressed. Rename with an empty name
 * shows an error row; otherwise onRename receives the name and extension. Neither button dismisses
 * the dialog itself, so closing it is left to the listener.
 */
package app.audio2;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dranolio.audiojoiner.R;

import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.Locale;

public class RenameAudioDialog extends AppCompatDialogFragment {

    public static final int NO_ACTION = 0;
    public AudioRenameListener listener;
    /**
     * showSpinner picks the spinner over the fixed label. When showExtension is false, both are
     * hidden regardless of showSpinner.
     */
    public boolean showSpinner;
    public boolean showExtension;
    public String okText, extension, name;
    public View rootView;

    /**
     * Must be called before the dialog is created, because onActivityCreated reads these fields
     * only once. A null or empty value selects spinner mode and keeps the current extension; any
     * other value fixes it, for example "mp3" shows ".mp3".
     */
    public void setExtension(String extension) {
        if (extension == null || extension.isEmpty()) {
            showSpinner = true;
        } else {
            showSpinner = false;
            this.extension = extension;
        }
    }

    public interface AudioRenameListener {
        void onRename(String name, String extension);

        void onCancel();
    }

    public RenameAudioDialog() {
        showExtension = true;
        showSpinner = true;
        listener = null;
        okText = "Ok";
        // This default matches spinner position 0, so it stays correct even before the user picks
        // an item.
        extension = "m4a";
        name = "";
        rootView = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.diag_audio_name, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        rootView = getView();
        EditText etName = rootView.findViewById(R.id.video_name);
        // The watcher is added before etName.setText(name) further down, so that call fires
        // onTextChanged and writes the same name back.
        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                name = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        if (showExtension) {
            if (showSpinner) {
                Spinner spinner = rootView.findViewById(R.id.spinner_extension);
                spinner.setVisibility(View.VISIBLE);
                TextView tvExtension = rootView.findViewById(R.id.tv_extension);
                tvExtension.setVisibility(View.GONE);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Position 1 maps to mp3 and every other position to m4a, so the spinner's
                        // items must stay in that order.
                        extension = (position == 1) ? "mp3" : "m4a";
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) { }
                });
                // Starts at the first item, which maps to m4a.
                spinner.setSelection(0);

            } else {
                TextView tvExtension = rootView.findViewById(R.id.tv_extension);
                tvExtension.setVisibility(View.VISIBLE);
                tvExtension.setText(String.format(Locale.US, ".%s", extension));
                Spinner spinner = rootView.findViewById(R.id.spinner_extension);
                spinner.setVisibility(View.GONE);
            }
        } else {
            rootView.findViewById(R.id.spinner_extension).setVisibility(View.GONE);
            rootView.findViewById(R.id.tv_extension).setVisibility(View.GONE);
        }

        // Click listeners for buttons
        View.OnClickListener sharedListener = (View v) -> {
            int id = v.getId();
            // Cancel only notifies the listener and does not dismiss the dialog; with a null
            // listener, the click does nothing.
            if (id == R.id.cancel_renaming) {
                if (listener != null) {
                    listener.onCancel();
                }
            }

            if (id == R.id.rename_audio) {
                // Only an exactly empty name is rejected. A name made only of spaces passes
                // through to onRename.
                if (name.isEmpty()) {
                    String errorMsg = getString(R.string.empty_name);
                    // If the error string resource is empty, the error row is hidden rather than
                    // shown blank.
                    if (errorMsg.isEmpty()) {
                        rootView.findViewById(R.id.error_msg_cont).setVisibility(View.GONE);
                    } else {
                        ((TextView) rootView.findViewById(R.id.error_msg)).setText(errorMsg);
                        rootView.findViewById(R.id.error_msg_cont).setVisibility(View.VISIBLE);
                    }
                } else {
                    if (listener != null) {
                        listener.onRename(name, extension);
                    }
                }
            }
        };

        View cancel = rootView.findViewById(R.id.cancel_renaming);
        cancel.setOnClickListener(sharedListener);
        View rename = rootView.findViewById(R.id.rename_audio);
        rename.setOnClickListener(sharedListener);

        // This is the same view as rename above, looked up again as a Button so its label can be
        // set.
        Button btnOk = rootView.findViewById(R.id.rename_audio);

        btnOk.setText(okText);
        etName.setText(name);

        rootView.findViewById(R.id.video_name_cont).requestFocus();
    }
}
