package app.ui;

import com.dranolio.fragments.MainFragment;

import app.audio.DateDialog;

/**
 * A {@link DateDialog.DateChangeListener} variant that is attached to the
 * {@link MainFragment} instance.
 */
public class MainFragmentDateListener implements DateDialog.DateChangeListener {
    // Field(s)
    public final MainFragment fragment;

    /**
     * Creates a date change listener scoped to a main screen fragment.
     *
     * @param fragment The fragment associated with the date selection.
     */
    public MainFragmentDateListener(MainFragment fragment) {
        // The main screen fragment whose date selection this listener handles.
        this.fragment = fragment;
    }
}
