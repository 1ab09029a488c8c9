package app.ui;

import com.dranolio.audiojoiner.JNI;
import com.dranolio.audiojoiner.MainActivity;
import com.dranolio.audiojoiner.R;
import com.dranolio.fragments.MainFragment;

import app.audio2.AlertListener;

/**
 * Alert listener used when the user leaves the app while unsaved edits exist.
 */
public class SaveOnExitListener implements AlertListener {

    /** Fragment hosting the project workflow. */
    public final MainFragment fragment;

    public SaveOnExitListener(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onConfirm() {
        // The app exits only after the save reports success.
        MainActivity.SaveCallback saveCallback = new MainActivity.SaveCallback() {
            @Override
            public void onGranted() {
                exit();
            }

            @Override
            public void onDenied() {
                // A failed save keeps the app open, so the unsaved edits stay.
                fragment.mainActivity.showErrorMessage(fragment.getString(R.string.cant_save_project));
            }
        };
        // saveProject asks for a title first when the project was never saved
        fragment.mainActivity.saveProject(saveCallback);
    }

    @Override
    public void onDismiss() {
    }

    @Override
    public void onCancel() {
        // Cancel leaves without saving the project, but prepareExit still writes the session file.
        exit();
    }

    public final void exit() {
        MainActivity a = fragment.mainActivity;
        // prepareExit runs first because it writes the session from audioSources and then releases
        // the sources.
        a.prepareExit();
        JNI.setAudioSources(null);
        a.finish();
    }
}
