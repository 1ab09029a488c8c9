package app.ui;

import com.dranolio.fragments.ChooseSongFragment;

public final class ChooseSongRunnable implements Runnable {
	public final int caseId;
	public final ChooseSongFragment fragment;

	public ChooseSongRunnable(ChooseSongFragment fragment, int caseId) {
		this.caseId = caseId;
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		// caseId 0 clears the search-collapsing flag, 1 repeats the back action, and any other value
		// filters the songs.
		switch (caseId) {
			case 0:
				fragment.activity.searchCollapsing = false;
				break;
			case 1:
				fragment.onBackPressed();
				break;
			default:
				fragment.filterSongs();
				break;
		}
	}
}
