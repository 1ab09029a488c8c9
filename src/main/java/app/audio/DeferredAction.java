/*
 * Packs deferred work as Runnables: each constructor overload stores a target, one argument and a
 * kind code, and run casts both back according to that code. LoadProjectTask posts kind 1 through
 * runOnUiThread after a failed copy. Kind 0 shows an alert dialog, 1 closes a progress dialog and
 * reports an error, 2 starts the audio-creation service, 3 deletes projects from disk and
 * database, and 4 finishes a voice recording.
 */
package app.audio;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.sqlite.db.SupportSQLiteStatement;

import app.audio2.AlertDialog;
import app.audio2.ProgressDialog;
import app.ui.SaveCallback;

import com.dranolio.audiojoiner.AudioCreatorService;
import com.dranolio.audiojoiner.MainActivity;
import com.dranolio.fragments.CreatingAudioFragment;
import com.dranolio.fragments.MyProjectsFragment;
import com.dranolio.fragments.RecordVoiceFragment;
import com.dranolio.db.Project;
import com.dranolio.db.ProjectDao;
import com.dranolio.db.ProjectDao_Impl;

import db.statements.LazyStatement;

import java.io.File;
import java.util.ArrayList;

public final class DeferredAction implements Runnable {
    public final Object target;
    public final Object argument;
    public final int kind;

    public DeferredAction(MainActivity a, AlertDialog d) { target = a; argument = d; kind = 0; }
    public DeferredAction(MainActivity a, ProgressDialog d) { target = a; argument = d; kind = 1; }
    public DeferredAction(CreatingAudioFragment f, ArrayList params) { target = f; argument = params; kind = 2; }
    public DeferredAction(MyProjectsFragment f, ArrayList<Project> toDelete) { target = f; argument = toDelete; kind = 3; }
    public DeferredAction(RecordVoiceFragment f, Uri uri) { target = f; argument = uri; kind = 4; }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                MainActivity a = (MainActivity) target;
                AlertDialog d = (AlertDialog) argument;
                try {
                    // DialogFragment.show commits a fragment transaction, which throws
                    // IllegalStateException once the activity's state has been saved; the alert is
                    // then dropped and only the trace is printed.
                    d.show(a.getSupportFragmentManager(), "MyAlertDialog");
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                break;
            }
            case 1: {
                MainActivity a = (MainActivity) target;
                ProgressDialog c = (ProgressDialog) argument;
                c.dismiss();
                a.showError();
                break;
            }
            case 2: {
                CreatingAudioFragment f = (CreatingAudioFragment) target;
                ArrayList params = (ArrayList) argument;
                try {
                    Intent intent = new Intent(f.activity, AudioCreatorService.class);
                    intent.putExtra("audioParams", params);
                    // From Android O, startForegroundService is used; earlier versions use
                    // startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        f.activity.startForegroundService(intent);
                    } else {
                        f.activity.startService(intent);
                    }
                } catch (Exception e) {
                    Intent intent2 = new Intent(f.activity, AudioCreatorService.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        f.activity.startForegroundService(intent2);
                    } else {
                        f.activity.startService(intent2);
                    }
                }
                AudioUtils.saveBooleanPref(f.activity, "rendering", true);
                break;
            }
            case 3: {
                MyProjectsFragment f = (MyProjectsFragment) target;
                ArrayList<Project> items = (ArrayList<Project>) argument;
                ProjectDao dao = f.activity.getDatabase().projectDao();
                File base = AudioUtils.getProjectsDir(f.activity);
                // For each project, its folder under the projects directory is removed first and
                // then its row. An exception while deleting a row leaves run, so later projects
                // are untouched and the current one is left without its folder.
                for (Project p : items) {
                    File dir = new File(base, p.path);
                    AudioUtils.deleteRecursively(dir);
                    // This extra delete removes the folder itself if deleteRecursively left it in
                    // place.
                    if (dir.exists()) {
                        dir.delete();
                    }
                    int id = p.id;
                    ProjectDao_Impl impl = (ProjectDao_Impl) dao;
                    // Delete the project row by id inside a transaction
                    SupportSQLiteStatement statement = impl.deleteStatement.acquire();
                    impl.database.beginTransaction();
                    long rowId = id;
                    try {
                        statement.bindLong(1, rowId);
                        statement.executeUpdateDelete();
                        impl.database.setTransactionSuccessful();
                    } catch (Throwable e) {
                        impl.database.endTransaction();
                        impl.deleteStatement.release(statement);
                        throw e;
                    }
                    impl.database.endTransaction();
                    LazyStatement shared = impl.deleteStatement;
                    // On success, the shared statement is freed only when the acquired statement
                    // is the cached one held by deleteStatement; otherwise its inUse flag stays as
                    // it is.
                    if (statement == shared.sqlStatement) {
                        shared.inUse.set(false);
                    }
                }
                break;
            }
            case 4: {
                RecordVoiceFragment f = (RecordVoiceFragment) target;
                Uri uri = (Uri) argument;
                MainActivity a = f.activity;
                // The recordForJoinList flag decides whether the recording is added to the join list
                // from its URI or the recorder is simply left.
                if (a.recordForJoinList) {
                    a.saveToUri(uri, new SaveCallback(f, 1));
                } else {
                    f.onBackPressed();
                }
                break;
            }
        }
    }
}
