/*
 * Lets the user pick an output name and format, then records the chosen title, mime type and a
 * unique output path in AudioConstants and moves on to the creation screen. A text watcher and a
 * spinner listener keep fileName and mimeType in step with the inputs. One click listener handles
 * both the confirm and the cancel button. With a null listener, confirming with a valid name and
 * cancelling both do nothing.
 */
package app.audio2;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dranolio.audiojoiner.MainActivity;
import com.dranolio.audiojoiner.R;

import app.audio.AudioUtils;
import app.audio.AudioConstants;
import app.ui.ExportHost;

import androidx.appcompat.app.AppCompatDialogFragment;

import java.io.File;
import java.util.Random;

public class ExportDialog extends AppCompatDialogFragment {

    public static final int DEFAULT_QUALITY = 0;

    public interface ExportListener {}
    /**
     * When set, this must be an ExportHost, because the click handler casts it to that type.
     */
    public ExportListener listener = null;

    public View rootView = null;
    public String fileName;
    public String mimeType;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        rootView = getView();

        final EditText nameInput = rootView.findViewById(R.id.video_name);
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                          final int after) { }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                                      final int count) {
                // This runs on every edit, so fileName always matches the field. The setText call
                // further down also triggers it.
                fileName = s.toString();
            }

            @Override
            public void afterTextChanged(final Editable s) { }
        });

        final Spinner qualitySpinner = rootView.findViewById(R.id.quality_spinner);
        qualitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view,
                                       final int position, final long id) {
                // Position 0 maps to audio/mpeg and any other position to audio/m4a. The extension
                // chosen on confirm follows this value.
                mimeType = position == 0? "audio/mpeg" : "audio/m4a";
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) { }
        });
        // Preselecting the second entry sets mimeType to audio/m4a through the listener above, not
        // by assigning it here.
        qualitySpinner.setSelection(1);

        // A name kept on this fragment object from an earlier showing is reused. Otherwise a
        // random suffix from 0 to 999999 is used, for example Audio-48213.
        if (fileName == null) {
            fileName = "Audio-" + new Random().nextInt(1000000);
        }

        ((EditText) rootView.findViewById(R.id.video_name)).setText(fileName);

        final View.OnClickListener buttonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final int viewId = v.getId();

                if (viewId == R.id.create_video) {
                    // The watcher keeps fileName in sync, so a cleared field gives an empty string
                    // here rather than null.
                    if (fileName.isEmpty()) {
                        final String emptyNameStr = getString(R.string.empty_name);

                        // If the empty-name message resource is blank, the error row is hidden
                        // instead of showing an empty message.
                        if (emptyNameStr.isEmpty()) {
                            rootView.findViewById(R.id.error_msg_cont).setVisibility(View.GONE);
                        } else {
                            ((TextView) rootView.findViewById(R.id.error_msg)).setText(emptyNameStr);
                            rootView.findViewById(R.id.error_msg_cont).setVisibility(View.VISIBLE);
                        }
                    } else if (listener != null) {
                        final String name = fileName;
                        final String mime = mimeType;
                        final ExportHost host = (ExportHost) listener;

                        final MainActivity activity = host.fragment.mainActivity;
                        // Export preparation runs only when the activity asks for it, and it runs
                        // before the output directory is read.
                        if (activity.needsPreparation) {
                            activity.prepareExport();
                        }

                        final MainActivity currentActivity = host.fragment.mainActivity;
                        // Any mime type other than audio/m4a gets .mp3, so spinner position 0
                        // (audio/mpeg) ends as .mp3.
                        final String extension = mime.equals("audio/m4a") ? ".m4a" : ".mp3";
                        // The directory path, base name and extension go to uniqueFilePath. Its
                        // result is then joined with the same output directory to form the
                        // absolute path.
                        final String outputName = AudioUtils.uniqueFilePath(
                                AudioUtils.getOutputDir(currentActivity).getAbsolutePath(), name, extension);
                        final File outputDir = AudioUtils.getOutputDir(currentActivity);
                        final String outputPath = new File(outputDir, outputName).getAbsolutePath();

                        // The three shared values are stored before the dialog is dismissed and
                        // navigation begins.
                        AudioConstants.currentTitle = name;
                        AudioConstants.outputMimeType = mime;
                        AudioConstants.outputPath = outputPath;

                        host.fragment.mainActivity.dismissDialog();
                        host.fragment.navigateTo(R.id.destination_creating_audio);
                    }
                } else if (viewId == R.id.cancel_creation) {
                    if (listener != null) {
                        ((ExportHost) listener).fragment.mainActivity.dismissDialog();
                    }
                }
            }
        };

        rootView.findViewById(R.id.cancel_creation).setOnClickListener(buttonClickListener);
        rootView.findViewById(R.id.create_video).setOnClickListener(buttonClickListener);
        // Initial focus goes to the name field's container.
        rootView.findViewById(R.id.video_name_cont).requestFocus();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                  final Bundle savedInstanceState) {
        // Only inflation happens here. All view wiring waits for onActivityCreated, where
        // getView() returns this layout.
        return inflater.inflate(R.layout.diag_export_audio, container, false);
    }

}
