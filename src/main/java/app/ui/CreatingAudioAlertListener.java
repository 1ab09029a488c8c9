package app.ui;

import com.dranolio.audiojoiner.AudioCreatorService;
import com.dranolio.audiojoiner.JNI;
import com.dranolio.fragments.CreatingAudioFragment;

import app.audio2.AlertListener;

/**
 * Listener that connects alert dialog outcomes to audio creation pause state.
 */
public class CreatingAudioAlertListener implements AlertListener {
    /**
     * Creates the listener for the supplied {@link CreatingAudioFragment}.
     *
     * @param fragment fragment that displays creation progress; it is not stored.
     */
    public CreatingAudioAlertListener(CreatingAudioFragment fragment) {
    }

    /**
     * Resumes audio creation when the dialog is explicitly cancelled.
     */
    @Override
    public void onCancel() {
        // Every outcome of the dialog clears the pause flag, so creation never stays paused after
        // the alert closes.
        AudioCreatorService.progressPaused = false;
    }

    /**
     * Aborts the current operation when the dialog is confirmed.
     */
    @Override
    public void onConfirm() {
        // The flag is cleared before the native stop call, so a paused worker can move on and see
        // the stop.
        AudioCreatorService.progressPaused = false;
        JNI.stopItJni(true, 0);
    }

    /**
     * Resumes audio creation when the dialog is dismissed without explicit confirmation.
     */
    @Override
    public void onDismiss() {
        AudioCreatorService.progressPaused = false;
    }
}
