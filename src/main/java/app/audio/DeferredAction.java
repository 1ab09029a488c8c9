package app.audio;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import app.audio2.AlertDialog;
import app.audio2.ProgressDialog;
import app.ui.SaveCallback;

import com.dranolio.audiojoiner.AudioCreatorService;
import com.dranolio.audiojoiner.MainActivity;
import com.dranolio.fragments.CreatingAudioFragment;
import com.dranolio.fragments.MyProjectsFragment;
import com.dranolio.fragments.RecordVoiceFragment;
import com.google.android.exoplayer2.Format;

import data.Project;
import data.ProjectDao;
import data.ProjectDao_Impl;

import java.io.File;
import java.util.ArrayList;

/**
 * Runs work for several owners; the constructor overload fixes the kind, and run() casts target
 * and argument back to those types.
 */
public final class DeferredAction implements Runnable {
    public final Object target;
    public final Object argument;
    public final int kind;

    public DeferredAction(MainActivity a, AlertDialog d) { target = a; argument = d; kind = 0; }
    public DeferredAction(MainActivity a, ProgressDialog d) { target = a; argument = d; kind = 1; }
    public DeferredAction(CreatingAudioFragment f, ArrayList params) { target = f; argument = params; kind = 2; }
    public DeferredAction(MyProjectsFragment f, ArrayList<Project> toDelete) { target = f; argument = toDelete; kind = 3; }
    public DeferredAction(RecordVoiceFragment f, Uri uri) { target = f; argument = uri; kind = 4; }
    public DeferredAction(n2.j_2 p, n2.w_2 msg) { target = p; argument = msg; kind = 5; }
    public DeferredAction(o2.i_2.a_2 r, Format fmt) { target = r; argument = fmt; kind = 6; }
    public DeferredAction(h3.g_2.b_2 h, h3.g_2.a_2 e) { target = h; argument = e; kind = 7; }
    public DeferredAction(i3.h_2.a_2 r, Surface s) { target = r; argument = s; kind = 8; }
    public DeferredAction(i3.h_2.a_2 r, Format fmt) { target = r; argument = fmt; kind = 9; }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                MainActivity a = (MainActivity) target;
                AlertDialog d = (AlertDialog) argument;
                try {
                    d.A0(a.q(), "MyAlertDialog");
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                break;
            }
            case 1: {
                MainActivity a = (MainActivity) target;
                ProgressDialog c = (ProgressDialog) argument;
                c.v0(false, false);
                a.showError();
                break;
            }
            case 2: {
                CreatingAudioFragment f = (CreatingAudioFragment) target;
                ArrayList params = (ArrayList) argument;
                try {
                    Intent intent = new Intent(f.activity, AudioCreatorService.class);
                    intent.putExtra("audioParams", params);
                    // API 26 and later needs startForegroundService when starting from the
                    // background.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        f.activity.startForegroundService(intent);
                    } else {
                        f.activity.startService(intent);
                    }
                } catch (Exception e) {
                    // If the first start fails, the service is started again without the params
                    // extra.
                    Intent intent2 = new Intent(f.activity, AudioCreatorService.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        f.activity.startForegroundService(intent2);
                    } else {
                        f.activity.startService(intent2);
                    }
                }
                // The rendering flag is set whether or not either start succeeded.
                AudioUtils.saveBooleanPref(f.activity, "rendering", true);
                break;
            }
            case 3: {
                MyProjectsFragment f = (MyProjectsFragment) target;
                ArrayList<Project> items = (ArrayList<Project>) argument;
                ProjectDao dao = f.mainActivity.getDatabase().projectDao();
                File base = AudioUtils.getProjectsDir(f.mainActivity);
                // Each folder is deleted before its row, so an error mid-list can leave rows whose
                // folders are gone.
                for (Project p : items) {
                    File dir = new File(base, p.path);
                    AudioUtils.deleteRecursively(dir);
                    if (dir.exists()) {
                        dir.delete();
                    }
                    int id = p.id;
                    ProjectDao_Impl impl = (ProjectDao_Impl) dao;
                    // Delete the project row by id inside a transaction
                    k1.e_2 statement = impl.deleteStatement.a();
                    // A transaction is opened per row; on error it is ended, the statement is
                    // released and the error is rethrown.
                    impl.database.c();
                    long rowId = id;
                    try {
                        statement.c.bindLong(1, rowId);
                        statement.a();
                        impl.database.l();
                    } catch (Throwable e) {
                        impl.database.g();
                        impl.deleteStatement.c(statement);
                        throw e;
                    }
                    impl.database.g();
                    f1.n_2 shared = impl.deleteStatement;
                    // The shared statement is marked free only if it is the one that was used.
                    if (statement == shared.c) {
                        shared.a.set(false);
                    }
                }
                break;
            }
            case 4: {
                RecordVoiceFragment f = (RecordVoiceFragment) target;
                Uri uri = (Uri) argument;
                MainActivity a = f.mainActivity;
                // The keepScreenOn flag decides whether the recording is saved to the URI or
                // finished directly.
                if (a.keepScreenOn) {
                    a.saveToUri(uri, new SaveCallback(f, 1));
                } else {
                    f.finishRecording();
                }
                break;
            }
            case 5:
                n2.j_2 forwarder = (n2.j_2) target;
                n2.w_2 msg = (n2.w_2) argument;
                try {
                    forwarder.d(msg);
                    return;
                } catch (n2.f_2 e) {
                    Log.e("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", e);
                    // A delivery error is rethrown unchecked, so it is not silently lost.
                    throw new RuntimeException(e);
                }
            case 6:
                ((o2.i_2.a_2) target).b.f();
                break;
            case 7:
                h3.g_2.b_2 relay = (h3.g_2.b_2) target;
                h3.g_2.a_2 evt = (h3.g_2.a_2) argument;
                // An event is forwarded only while the relay's c flag is false.
                if (!relay.c) {
                    f3.b_2.a_2 listener = (f3.b_2.a_2) relay.b;
                    f3.j_2 info = (f3.j_2) evt;
                    listener.a(info.a, info.b, info.c);
                }
                break;
            case 8:
                ((i3.h_2.a_2) target).b.b();
                break;
            case 9:
                ((i3.h_2.a_2) target).b.f();
                break;
        }
    }
}
