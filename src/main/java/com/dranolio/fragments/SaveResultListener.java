/*
 * Receives the result of a save started by UnsavedChangesListener. On success it opens the project
 * that listener holds through openProjectFile. On failure it shows the cant_save_project error
 * through the activity and opens nothing.
 */
package com.dranolio.fragments;

import com.dranolio.audiojoiner.MainActivity;
import com.dranolio.audiojoiner.R;

public class SaveResultListener implements MainActivity.SaveCallback {
    public final UnsavedChangesListener unsavedListener;

    public SaveResultListener(UnsavedChangesListener listener) {
        this.unsavedListener = listener;
    }

    @Override
    public void onGranted() {
        MyProjectsFragment fragment = this.unsavedListener.fragment;
        fragment.openProjectFile(this.unsavedListener.p);
    }

    @Override
    public void onDenied() {
        MyProjectsFragment fragment = this.unsavedListener.fragment;
        String errorMessage = fragment.getString(R.string.cant_save_project);
        fragment.activity.showErrorMessage(errorMessage);
    }
}
