package app.ui;

import com.dranolio.fragments.RecordVoiceFragment;

import app.audio.AudioUtils;
import app.audio2.RenameAudioDialog;

/**
 * Listens to {@link RenameAudioDialog} interactions for the
 * {@link RecordVoiceFragment} screen.
 * <p>
 * Both callbacks show the soft keyboard when the activity flag is set and
 * close the dialog; {@link #onRename(String, String)} then saves the
 * recording under the chosen name.</p>
 */
public class RenameCallback implements RenameAudioDialog.AudioRenameListener {

    /** Fragment that owns the recording session. */
    public final RecordVoiceFragment fragment;

    /** Dialog instance backing the rename interaction. */
    public final RenameAudioDialog dialog;

    /**
     * Creates a new rename callback bound to the supplied {@link RecordVoiceFragment}.
     *
     * @param fragment fragment hosting the dialog and orchestrating the save process
     * @param dialog   dialog prompting for the final audio title
     */
    public RenameCallback(RecordVoiceFragment fragment, RenameAudioDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    /**
     * Closes the dialog when the user cancels the rename flow.
     */
    @Override
    public void onCancel() {
        RecordVoiceFragment recorder = fragment;
        // Both callbacks show the keyboard first when keyboardVisible is set, then close the dialog.
        if (recorder.activity.keyboardVisible) {
            AudioUtils.showSoftKeyboard(recorder.activity);
        }
        dialog.dismiss();
    }

    /**
     * Applies the chosen {@code audioTitle} and saves the recording.
     * {@code fileExtension} is not used.
     *
     * @param audioTitle      title selected by the user for the saved recording
     * @param fileExtension   second value passed by the dialog (unused)
     */
    @Override
    public void onRename(String audioTitle, String fileExtension) {
        RecordVoiceFragment recorder = fragment;
        if (recorder.activity.keyboardVisible) {
            AudioUtils.showSoftKeyboard(recorder.activity);
        }
        dialog.dismiss();
        // fileName must be set before saveRecording, which reads it; the dialog's second value is
        // ignored.
        recorder.fileName = audioTitle;
        recorder.saveRecording();
    }
}
