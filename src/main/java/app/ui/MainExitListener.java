package app.ui;

import com.dranolio.fragments.MainFragment;

import app.audio2.ExitAdDialog;

/**
 * A {@link ExitAdDialog.ExitListener} implementation tied to the main
 * screen's {@link MainFragment}.
 */
public class MainExitListener implements ExitAdDialog.ExitListener {
    // Field(s)
    public final MainFragment fragment;

    /**
     * Creates a listener for the main screen fragment.
     *
     * @param fragment The fragment representing the main UI surface.
     */
    public MainExitListener(MainFragment fragment) {
        // The main screen fragment this exit listener acts on.
        this.fragment = fragment;
    }
}
