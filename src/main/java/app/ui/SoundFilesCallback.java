package app.ui;

import com.dranolio.fragments.MainFragment;

import app.audio.SoundFilesAdapter;

/**
 * A {@link SoundFilesAdapter.Callback} variant that is attached to the
 * {@link MainFragment} instance.
 */
public class SoundFilesCallback implements SoundFilesAdapter.Callback {
    // Field(s)
    public final MainFragment fragment;

    /**
     * Creates the sound list callback of a main screen fragment.
     *
     * @param fragment The fragment whose sound list this callback serves.
     */
    public SoundFilesCallback(MainFragment fragment) {
        // The adapter reaches audios, menuPosition and mainActivity through this fragment with no
        // null checks.
        this.fragment = fragment;
    }
}
