/*
 * Handles the answer to the unsaved-changes dialog from MyProjectsFragment.openProject. Confirming
 * saves the current work, in place when a project is open and through a save-as dialog otherwise,
 * and SaveResultListener opens p only if the save succeeds. Cancelling clears saveChanges and
 * opens p without saving. Dismissing does nothing.
 */
package com.dranolio.fragments;

import com.dranolio.audiojoiner.MainActivity;

import app.audio2.AlertListener;

import com.dranolio.db.Project;

public class UnsavedChangesListener implements AlertListener {
    public final Project p;
    public final MyProjectsFragment fragment;

    public UnsavedChangesListener(MyProjectsFragment fragment, Project p) {
        this.fragment = fragment;
        this.p = p;
    }

    @Override
    public void onConfirm() {
        SaveResultListener listener = new SaveResultListener(this);
        MainActivity activity = this.fragment.activity;
        if (activity.currentProject != null) {
            activity.saveProject(listener);
        } else {
            activity.showSaveAsDialog(listener);
        }
    }

    @Override
    public void onCancel() {
        MainActivity.saveChanges = false;
        MyProjectsFragment fragment = this.fragment;
        fragment.openProjectFile(this.p);
    }
    
    @Override
    public void onDismiss() {
    }
}
