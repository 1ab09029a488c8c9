package app.ui;

import com.dranolio.fragments.RecordingsFragment;

import app.audio2.AlertListener;

/**
 * An {@link AlertListener} that triggers the fragment's deletion routine when
 * the user confirms the action.
 * <p>
 * The listener's {@link #onConfirm()} delegates to
 * {@link RecordingsFragment#deleteSelected()}; cancellations are ignored.
 * </p>
 */
public class DeleteConfirmCallback implements AlertListener {
    // Field(s)
    public final RecordingsFragment fragment;

    /**
     * Creates a delete confirmation listener for the provided fragment.
     *
     * @param fragment The fragment that displays recordings.
     */
    public DeleteConfirmCallback(RecordingsFragment fragment) {
        // The recordings fragment whose selected items are deleted.
        this.fragment = fragment;
    }

    @Override
    public void onConfirm() {
        fragment.deleteSelected();
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onDismiss() {
    }
}
