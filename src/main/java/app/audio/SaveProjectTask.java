/*
 * Saves the working project over the folder of the current project, then reports the outcome on
 * the UI thread. Kind 0 does the copy and the database update, then posts a new instance with kind
 * 3 for an error or 4 for success. Kinds 1 and 3 close the dialog, show an error and call
 * onDenied; 2 and every other value close it, show the saved toast and call onGranted.
 * SaveProjectAsTask posts kinds 1 and 2 the same way.
 */
package app.audio;

import app.audio2.ProgressDialog;

import com.dranolio.audiojoiner.FolderCopier;
import com.dranolio.audiojoiner.MainActivity;
import com.dranolio.audiojoiner.R;

import java.io.File;

public final class SaveProjectTask implements Runnable {
    public final MainActivity activity;
    public final ProgressDialog callback;
    public final MainActivity.SaveCallback listener;
    public final int kind;

    public SaveProjectTask(MainActivity a, ProgressDialog c, MainActivity.SaveCallback l, int k) {
        kind = k;
        activity = a;
        callback = c;
        listener = l;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                MainActivity a = activity;
                MainActivity.saveChanges = false;
                // currentProject must be set: its path locates the destination folder, and its
                // title and path go into the info file.
                a.ensureProjectDir();
                a.saveState();

                File srcDir = AudioUtils.getCurrentProjectDir(a.getApplicationContext());
                File destDir = new File(AudioUtils.getProjectsDir(a), a.currentProject.path);

                long result;
                FolderCopier copier = new FolderCopier(a);
                FolderCopier.CopyCallback cb = new ProgressCallback(callback, 1);
                try {
                    // scanTotal is zeroed before countBytes walks the source, and the value it
                    // ends with becomes totalBytes before the callback is attached and the copy
                    // starts.
                    copier.scanTotal = 0;
                    copier.countBytes(srcDir.getAbsolutePath());
                    copier.totalBytes = copier.scanTotal;
                    copier.callback = cb;
                    copier.copySkippingUnchanged(srcDir, destDir);
                    // The static cancelled flag turns the result into -1; any exception becomes
                    // -2, which posts kind 3.
                    result = FolderCopier.cancelled ? -1 : copier.bytesWritten;
                } catch (Exception e) {
                    e.printStackTrace();
                    result = -2;
                }

                if (result == -2) {
                    a.runOnUiThread(new SaveProjectTask(a, callback, listener, 3));
                    return;
                }
                // A cancelled copy gets no UI follow-up: the progress dialog's cancel button has
                // already closed it. A copy of nothing is still a finished save.
                if (result >= 0) {
                    a.deleteUnusedFiles(destDir);
                    String fmt = a.formatFileSize(result);
                    a.writeInfoFile(destDir, a.currentProject.title, a.currentProject.path, fmt);
                    // The formatted size is stored on the in-memory project and passed to the
                    // DAO's update.
                    a.currentProject.size = fmt;
                    a.getDatabase().projectDao().update(a.currentProject);
                    a.runOnUiThread(new SaveProjectTask(a, callback, listener, 4));
                }
                break;
            }
            case 1: {
                MainActivity a = activity;
                ProgressDialog c = callback;
                MainActivity.SaveCallback l = listener;
                c.dismiss();
                a.showError();
                if (l != null) {
                    l.onDenied();
                }
                break;
            }
            case 2: {
                MainActivity a = activity;
                ProgressDialog c = callback;
                MainActivity.SaveCallback l = listener;
                c.dismiss();
                a.showToast(R.string.saved_exc, true);
                if (l != null) {
                    l.onGranted();
                }
                break;
            }
            case 3: {
                MainActivity a = activity;
                ProgressDialog c = callback;
                MainActivity.SaveCallback l = listener;
                c.dismiss();
                a.showError();
                if (l != null) {
                    l.onDenied();
                }
                break;
            }
            // Kind 4, posted after a successful save, lands here.
            default: {
                MainActivity a = activity;
                ProgressDialog c = callback;
                MainActivity.SaveCallback l = listener;
                c.dismiss();
                a.showToast(R.string.saved_exc, true);
                if (l != null)
                    l.onGranted();
                break;
            }
        }
    }
}
