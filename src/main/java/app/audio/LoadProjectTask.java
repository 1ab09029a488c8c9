/*
 * Loads a saved project in two steps. Kind 0 copies the project folder into place, resets the
 * activity's in-memory project and posts kind 1 to the UI thread with the session bundle read from
 * disk. Kind 1 restores that state, closes the progress dialog and, when there is a listener,
 * makes the chosen project current and navigates up. Kind 1 is built from kind 0's own activity,
 * dialog and listener.
 */
package app.audio;

import android.os.Bundle;

import app.audio2.ProgressDialog;

import com.dranolio.audiojoiner.FolderCopier;
import com.dranolio.audiojoiner.MainActivity;
import com.dranolio.fragments.MyProjectsFragment;
import com.dranolio.db.Project;

import java.io.File;

public final class LoadProjectTask implements Runnable {
    public final MainActivity activity;
    public final Object data;
    public final ProgressDialog callback;
    public final MyProjectsFragment.ProjectActionListener listener;
    public final int kind;

    public LoadProjectTask(MainActivity a, String path, ProgressDialog c, MyProjectsFragment.ProjectActionListener l) {
        kind = 0;
        activity = a;
        data = path;
        callback = c;
        listener = l;
    }

    public LoadProjectTask(MainActivity a, Bundle state, ProgressDialog c, MyProjectsFragment.ProjectActionListener l) {
        kind = 1;
        activity = a;
        data = state;
        callback = c;
        listener = l;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                MainActivity a = activity;
                String path = (String) data;
                ProgressDialog c = callback;
                MyProjectsFragment.ProjectActionListener l = listener;
                File source = new File(path);
                File dest = AudioUtils.getCurrentProjectDir(a.getApplicationContext());
                // The project is copied beside the working directory, which is replaced only after
                // a successful copy, so a failed or cancelled load keeps the current project.
                File copy = new File(dest.getPath() + ".load");
                AudioUtils.deleteRecursively(copy);

                FolderCopier f = new FolderCopier(a);
                long result = f.copyDirectory(source, copy, new ProgressCallback(c, 2));

                // A result of -2 closes the dialog and shows an error on the UI thread through
                // DeferredAction. Any other negative result ends the task without touching the
                // working directory or the UI.
                if (result == -2) {
                    a.runOnUiThread(new DeferredAction(a, c));
                    return;
                }
                if (result < 0)
                    break;

                // The working directory is emptied so no files from the previous project remain,
                // and the copy takes its place.
                AudioUtils.deleteRecursively(dest);
                dest.delete();
                copy.renameTo(dest);
                // The in-memory project, sources, join list and saveChanges flag are reset after
                // the folders are swapped and before the session is read back.
                a.currentProject = null;
                a.audioSources.clear();
                a.joinList.clear();
                MainActivity.saveChanges = false;

                Bundle saved = MainActivity.readSessionBundle(a.getApplicationContext());
                a.runOnUiThread(new LoadProjectTask(a, saved, c, l));
                break;
            }
            case 1: {
                MainActivity a = activity;
                ProgressDialog c = callback;
                MyProjectsFragment.ProjectActionListener l = listener;
                Bundle state = (Bundle) data;
                // A null bundle skips restoring, but the dialog is still closed.
                if (state != null) {
                    a.restoreState(state);
                }
                c.dismiss();
                if (l != null) {
                    // The listener must be a ProjectCallbackPair built from a MyProjectsFragment
                    // and a Project, or the casts fail. Its project becomes current again, since
                    // kind 0 cleared it.
                    ProjectCallbackPair pair = (ProjectCallbackPair) l;
                    MyProjectsFragment fragment = (MyProjectsFragment) pair.owner;
                    Project project = (Project) pair.payload;
                    fragment.activity.currentProject = project;
                    fragment.activity.navigateUp();
                }
                break;
            }
        }
    }
}
