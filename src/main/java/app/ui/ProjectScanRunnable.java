package app.ui;

import android.view.View;
import android.widget.RelativeLayout;

import com.dranolio.audiojoiner.R;
import com.dranolio.fragments.MyProjectsFragment;

import app.audio.AudioUtils;
import com.dranolio.db.Project;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public final class ProjectScanRunnable implements Runnable {
	public final int caseId;
	public final MyProjectsFragment fragment;

	public ProjectScanRunnable(MyProjectsFragment fragment, int caseId) {
		this.caseId = caseId;
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		// 0 loads projects on a worker thread, 1 repeats the back action, 2 updates the UI after loading, and
		// anything else reloads.
		switch (caseId) {
			case 0: {
				MyProjectsFragment fragment = this.fragment;

				// Attempt to load projects from the database
				List<Project> projects = fragment.queryProjects();

				// If the database is empty, scan the file system
				if (projects.size() == 0) {
					// The disk scan runs only when the database has no projects, which rebuilds
					// the rows from the info.txt files.
					File projectsDir = AudioUtils.getProjectsDir(fragment.activity);
					File[] projectDirs = projectsDir.listFiles();
					if (projectDirs != null) {
						for (File projectDir : projectDirs) {
							if (projectDir.isDirectory()) {
								// Attempt to load the project info file
								File[] infoFiles = projectDir.listFiles(InfoFileFilter.INFO_FILTER);
								File infoFile = (infoFiles != null && infoFiles.length > 0) ? infoFiles[0] : null;
								if (infoFile != null) {
									StringBuilder infoBuilder = new StringBuilder();
									String info = null;
									// Each line gets "\n" added back so that the split below
									// sees the original line breaks.
									try (BufferedReader reader = new BufferedReader(new FileReader(infoFile.getAbsoluteFile()))) {
										String line;
										while ((line = reader.readLine()) != null) {
											infoBuilder.append(line);
											infoBuilder.append("\n");
										}
										info = infoBuilder.toString();
									} catch (IOException e) {
										// ignored
									}

									// info.txt must hold at least three lines: title, folder name,
									// details. A shorter file is skipped like a folder without one.
									if (info != null) {
										String[] lines = info.split("\n");
										if (lines.length < 3) continue;
										String title = lines[0];
										String folderName = lines[1];
										String projectDetails = lines[2];

										Project project = new Project();
										project.title = title;
										project.path = folderName;
										project.size = projectDetails;
										fragment.activity.getDatabase().projectDao().insert(project);
									}
								}
							}
						}
					}

					// Retrieve the projects after scanning
					projects = fragment.queryProjects();
				}

				// The list is replaced under its lock, and case 2 is then posted to the UI thread
				// to render it.
				synchronized (fragment.projects) {
					fragment.projects.clear();
					fragment.projects.addAll(projects);
				}
				fragment.activity.runOnUiThread(new ProjectScanRunnable(fragment, 2));
				return;
			}
			case 1:
				fragment.onBackPressed();
				return;
			case 2: {
				MyProjectsFragment fragment = this.fragment;
				// An empty list shows the no-projects message in place of the spinner.
				if (fragment.projects.size() == 0) {
					RelativeLayout loadingView = (RelativeLayout) fragment.rootView.findViewById(R.id.loadingPanel);
					loadingView.setVisibility(View.VISIBLE);
					loadingView.findViewById(R.id.loading_progress).setVisibility(View.GONE);
					loadingView.findViewById(R.id.loading_no_images).setVisibility(View.VISIBLE);
				} else {
					if (fragment.rootView.findViewById(R.id.loadingPanel).getVisibility() == View.VISIBLE) {
						fragment.rootView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
					}
				}

				fragment.adapter.notifyDataSetChanged();
				fragment.updateMenuItems(0);
				// Any selection is cleared after the reload.
				fragment.adapter.selectedCount = 0;
				return;
			}
			default:
				fragment.reloadProjects();
				return;
		}
	}
}
