/*
 * Renames a project on whatever thread runs it. It moves the project folder under the projects
 * directory to a unique name derived from the new title and stores the resulting folder name in
 * the project, and in the activity's current project if that has the same id. It then rewrites the
 * info file and updates the database row. caseId 0 is its only case, and the constructor always
 * sets it.
 */
package app.ui;

import com.dranolio.audiojoiner.MainActivity;
import com.dranolio.fragments.MyProjectsFragment;

import app.audio.AudioUtils;
import com.dranolio.db.Project;

import java.io.File;

public final class ProjectRenameRunnable implements Runnable {
	public final int caseId;
	public final Object value;
	public final Object extraValue;
	public final Object otherValue;

	/**
	 * caseId 0 renames a project.
	 */
	public ProjectRenameRunnable(MyProjectsFragment fragment, Project project, String newTitle) {
		caseId = 0;
		value = fragment;
		extraValue = project;
		otherValue = newTitle;
	}

	@Override
	public final void run() {
		switch (caseId) {
			case 0: {
				MyProjectsFragment fragment = (MyProjectsFragment) value;
				Project project = (Project) extraValue;
				String newTitle = (String) otherValue;

				// Rename the project folder
				File oldProjectDir = new File(AudioUtils.getProjectsDir(fragment.activity), project.path);
				File newProjectDir = AudioUtils.createUniqueDir(new File(AudioUtils.getProjectsDir(fragment.activity), newTitle));
				// The returned directory is deleted so that renameTo can move the old folder onto
				// that name.
				newProjectDir.delete();
				// If the rename fails, oldProjectDir keeps the old folder, so the path and info
				// file stay on the old name.
				if (oldProjectDir.renameTo(newProjectDir)) {
					oldProjectDir = newProjectDir;
				}
				project.path = oldProjectDir.getName();
				MainActivity activity = fragment.activity;
				if (activity.currentProject != null && activity.currentProject.id == project.id) {
					activity.currentProject.path = project.path;
					// The title is copied from project as passed in, and newTitle only shapes the
					// folder name.
					activity.currentProject.title = project.title;
				}

				// Write the project info file
				activity.writeInfoFile(oldProjectDir, project.title, project.path, project.size);

				// Update the database
				activity.getDatabase().projectDao().update(project);
				break;
			}
		}
	}
}
