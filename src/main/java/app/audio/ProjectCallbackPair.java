/*
 * Carries an owner and a payload for player and project-action callbacks. LoadProjectTask casts a
 * project listener back to this class and reads owner as MyProjectsFragment and payload as
 * Project.
 */
package app.audio;

import app.audio2.PlayerDialog;

import com.dranolio.audiojoiner.MainActivity;
import com.dranolio.fragments.MyProjectsFragment;
import com.dranolio.db.Project;

public final class ProjectCallbackPair implements PlayerDialog.PlayerListener, MyProjectsFragment.ProjectActionListener {
    public final Object owner;
    public final Object payload;

    public ProjectCallbackPair(MainActivity a, AudioItem i) { owner = a; payload = i; }
    public ProjectCallbackPair(MyProjectsFragment f, Project p) { owner = f; payload = p; }
}
