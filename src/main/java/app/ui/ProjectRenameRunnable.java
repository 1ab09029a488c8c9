package app.ui;

import com.dranolio.audiojoiner.MainActivity;
import com.dranolio.fragments.MyProjectsFragment;

import app.audio.AudioUtils;
import app.data.Project;
import app.data.ProjectDao_Impl;
import app.io.AudioWriter;

import java.io.File;

public final class ProjectRenameRunnable implements Runnable {
	public final int caseId;
	public final Object value;
	public final Object extraValue;
	public final Object otherValue;

	/**
	 * caseId 0 renames a project; caseId 1 (the other constructor) runs a pending audio write.
	 */
	public ProjectRenameRunnable(MyProjectsFragment fragment, Project project, String newTitle) {
		caseId = 0;
		value = fragment;
		extraValue = project;
		otherValue = newTitle;
	}

	public ProjectRenameRunnable(AudioWriter.WriteRequest request, AudioWriter writer, AudioWriter.WriteResult result) {
		caseId = 1;
		value = request;
		extraValue = writer;
		otherValue = result;
	}

	@Override
	public final void run() {
		switch (caseId) {
			case 0: {
				MyProjectsFragment fragment = (MyProjectsFragment) value;
				Project project = (Project) extraValue;
				String newTitle = (String) otherValue;

				// Rename the project folder
				File oldProjectDir = new File(AudioUtils.getProjectsDir(fragment.activity), project.folderName);
				// createUniqueDir makes a free directory name for the new title; the directory is
				// deleted again so renameTo can move the old folder onto that name.
				File newProjectDir = AudioUtils.createUniqueDir(new File(AudioUtils.getProjectsDir(fragment.activity), newTitle));
				newProjectDir.delete();
				// If the rename fails, the old folder and name are kept, so the info file and the
				// database row still point to the folder that exists.
				if (oldProjectDir.renameTo(newProjectDir)) {
					oldProjectDir = newProjectDir;
				}
				project.folderName = oldProjectDir.getName();
				MainActivity activity = fragment.activity;
				// The open project is kept in step when it is the one being renamed.
				if (activity.currentProject != null && activity.currentProject.id == project.id) {
					activity.currentProject.folderName = project.folderName;
					activity.currentProject.title = project.title;
				}

				// Write the project info file
				activity.writeInfoFile(oldProjectDir, project.title, project.folderName, project.details);

				// Update the database
				((ProjectDao_Impl) activity.getDatabase().projectDao()).update(project);
				break;
			}
			default: {
				AudioWriter.WriteRequest request = (AudioWriter.WriteRequest) value;
				AudioWriter writer = (AudioWriter) extraValue;
				AudioWriter.WriteResult writeResult = (AudioWriter.WriteResult) otherValue;
				writer.write(request.source, request.target, writeResult);
				break;
			}
		}
	}
}
