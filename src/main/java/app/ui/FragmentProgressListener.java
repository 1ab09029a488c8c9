package app.ui;

import com.dranolio.audiojoiner.MainActivity;
import com.dranolio.fragments.CreatingAudioFragment;

/**
 * A {@link MainActivity.AudioCreatingListener} bound to a
 * {@link CreatingAudioFragment}.
 */
public class FragmentProgressListener implements MainActivity.AudioCreatingListener {
    /**
     * Held so that callbacks can reach the fragment that shows creation progress.
     */
    public final CreatingAudioFragment fragment;

    /**
     * Creates a listener instance tied to the provided fragment.
     *
     * @param fragment The fragment associated with the audio creation task.
     */
    public FragmentProgressListener(CreatingAudioFragment fragment) {
        this.fragment = fragment;
    }
}
