package app.ui;

import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.dranolio.audiojoiner.MainActivity;
import com.dranolio.fragments.RecordVoiceFragment;

import app.audio.DeferredAction;
import app.audio.UriCallback;
import app.model.RecordedAudio;

/**
 * Callback invoked when the {@link RecordVoiceFragment} finishes saving a recording.
 * <p>
 * It receives either the saved {@link Uri} or the file path of the recording. For a path the
 * recording is added to {@link MainActivity} and the app navigates back to the home screen.
 * </p>
 */
public final class SaveCallback implements UriCallback, MainActivity.ImportCallback {

    /** Preference key of the recording counter. */
    private static final String PREF_RECORDING_INDEX = "nRec";

    /** Fragment that owns the recorder UI and state. */
    public final RecordVoiceFragment fragment;

    /**
     * Creates a new callback bound to the supplied {@link RecordVoiceFragment}.
     *
     * @param fragment fragment coordinating the recording session
     */
    public SaveCallback(RecordVoiceFragment fragment, int placeholder) {
        // The int parameter is ignored.
        this.fragment = fragment;
    }

    /**
     * Receives the {@link Uri} of the saved recording, increments the recording counter and
     * posts the follow-up work to the UI thread.
     *
     * @param savedUri URI pointing to the persisted recording
     */
    @Override
    public void onUriPicked(Uri savedUri) {
        RecordVoiceFragment recorder = fragment;
        // The counter starts at 1 when it is unset and goes up by one for each saved URI; a stored
        // 4 becomes 5. apply() writes it asynchronously.
        int nextAudioCount = PreferenceManager.getDefaultSharedPreferences(recorder.activity).getInt(PREF_RECORDING_INDEX, 1);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(recorder.activity).edit();
        editor.putInt(PREF_RECORDING_INDEX, nextAudioCount + 1);
        editor.apply();

        // The follow-up runs on the UI thread because this callback may arrive from another
        // thread.
        recorder.activity.runOnUiThread(new DeferredAction(recorder, savedUri));
    }

    /**
     * Receives the file path of the saved recording.
     *
     * @param savedPath file path of the persisted recording
     */
    @Override
    public void onPathReady(String savedPath) {
        RecordVoiceFragment recorder = fragment;
        // Duration -1 is passed in; the recording is named with the fragment's current fileName.
        RecordedAudio audio = new RecordedAudio(recorder.activity, savedPath, recorder.fileName, -1L, true);
        recorder.activity.addSound(audio);
        // Navigates home right after the recording is added.
        recorder.activity.navigateHome();
    }
}
