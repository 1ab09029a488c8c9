/*
 * Saves the working project into a new folder and registers it in the database. The current
 * project folder is copied to the given destination with a progress callback, and the copy's
 * result picks the outcome. Each outcome is finished on the UI thread by a posted Runnable that
 * closes the dialog. A successful save inserts a Project row, reads the newest row back, makes it
 * the current project and copies the session file beside the project files.
 */
package app.audio;

import android.database.Cursor;

import app.audio2.ProgressDialog;

import com.dranolio.audiojoiner.FolderCopier;
import com.dranolio.audiojoiner.MainActivity;
import com.dranolio.db.Project;
import com.dranolio.db.ProjectDao_Impl;

import db.statements.PooledStatement;

import java.io.File;

public final class SaveProjectAsTask implements Runnable {
    public final MainActivity activity;
    public final File file;
    public final ProgressDialog callback;
    public final MainActivity.SaveCallback listener;
    public final String name;

    public SaveProjectAsTask(MainActivity a, File f, ProgressDialog c, MainActivity.SaveCallback l, String s) {
        activity = a;
        file = f;
        callback = c;
        listener = l;
        name = s;
    }

    @Override
    public void run() {
        MainActivity a = activity;
        File destDir = file;
        ProgressDialog c = callback;
        MainActivity.SaveCallback l = listener;
        String recName = name;
        // The flag is cleared before copying begins, whatever the outcome of the copy.
        MainActivity.saveChanges = false;
        a.ensureProjectDir();
        File noMedia1 = new File(AudioUtils.getCurrentProjectDir(a.getApplicationContext()), ".nomedia");
        File noMedia2 = new File(AudioUtils.getCurrentAudioDir(a.getApplicationContext()), ".nomedia");
        // Empty .nomedia files, which Android's media scanner takes as a sign to skip a folder,
        // are written into the project and audio folders before the copy so they are copied along
        // with it.
        AudioUtils.writeTextFile(noMedia1, "");
        AudioUtils.writeTextFile(noMedia2, "");
        File srcDir = AudioUtils.getCurrentProjectDir(a.getApplicationContext());
        long result = new FolderCopier(a).copyDirectory(srcDir, destDir, new ProgressCallback(c, 0));

        // A result of -1 removes the partly written destination; -2 posts SaveProjectTask kind 1,
        // which closes the dialog, shows an error and calls onDenied.
        if (result == -1) {
            AudioUtils.deleteRecursively(destDir);
            if (destDir.exists()) {
                destDir.delete();
            }
            a.runOnUiThread(new BackgroundTask(c));
        } else if (result == -2) {
            a.runOnUiThread(new SaveProjectTask(a, c, l, 1));
        } else {
            a.deleteUnusedFiles(destDir);
            String path = AudioUtils.getFileName(destDir.getAbsolutePath());
            // The stored size is the byte count returned by the copy, taken before
            // deleteUnusedFiles pruned the destination.
            String fmt = a.formatFileSize(result);
            a.writeInfoFile(destDir, recName, path, fmt);

            Project p = new Project();
            p.title = recName;
            p.path = path;
            p.size = fmt;
            ProjectDao_Impl dao = (ProjectDao_Impl) a.getDatabase().projectDao();
            dao.insert(p);
            // Read back the newest row so the project carries its generated id
            PooledStatement query = PooledStatement.obtain("select * from project order by id DESC LIMIT 1", 0);
            Cursor cursor = dao.database.query(query);
            try {
                int idIndex = cursor.getColumnIndexOrThrow("id");
                int titleIndex = cursor.getColumnIndexOrThrow("title");
                int sizeIndex = cursor.getColumnIndexOrThrow("size");
                int thumbnailIndex = cursor.getColumnIndexOrThrow("thumbnail");
                int pathIndex = cursor.getColumnIndexOrThrow("path");
                int dateIndex = cursor.getColumnIndexOrThrow("date");
                if (cursor.moveToFirst()) {
                    p = new Project();
                    p.id = cursor.getInt(idIndex);
                    p.title = cursor.getString(titleIndex);
                    p.size = cursor.getString(sizeIndex);
                    p.thumbnail = cursor.getString(thumbnailIndex);
                    p.path = cursor.getString(pathIndex);
                    p.date = cursor.getLong(dateIndex);
                } else {
                    // With an empty table, p becomes null and currentProject is then set to null.
                    p = null;
                }
            } finally {
                cursor.close();
                query.recycle();
            }
            a.currentProject = p;
            // State is saved after currentProject is set, and only then is the session file copied
            // into the new folder as session.txt.
            a.saveState();
            AudioUtils.copyFile(AudioUtils.getSessionFile(a), new File(destDir, "session.txt"));
            a.runOnUiThread(new SaveProjectTask(a, c, l, 2));
        }
    }
}
