package app.ui;

import com.dranolio.fragments.MyAudiosFragment;

import app.audio2.AlertListener;

/**
 * An {@link AlertListener} instance used when the user confirms deleting
 * audio files.
 * <p>
 * It forwards the confirmation to
 * {@link MyAudiosFragment#deleteSelected()}.
 * </p>
 */
public class DeleteConfirmListener implements AlertListener {
    // Field(s)
    public final MyAudiosFragment fragment;

    /**
     * Creates a confirmation listener associated with the provided fragment.
     *
     * @param fragment The fragment displaying the audio list.
     */
    public DeleteConfirmListener(MyAudiosFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onConfirm() {
        // Deletes whatever is currently selected in the fragment; cancel and dismiss leave the
        // selection unchanged.
        fragment.deleteSelected();
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onDismiss() {
    }
}
