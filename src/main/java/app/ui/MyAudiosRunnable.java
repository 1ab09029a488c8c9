package app.ui;

import com.dranolio.fragments.MyAudiosFragment;

public final class MyAudiosRunnable implements Runnable {
	public final int caseId;
	public final MyAudiosFragment fragment;

	public MyAudiosRunnable(MyAudiosFragment fragment, int caseId) {
		this.caseId = caseId;
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		// caseId 0 repeats the back action; any other value applies the search query.
		switch (caseId) {
			case 0:
				fragment.onBackPressed();
				break;
			default:
				fragment.applySearch();
				break;
		}
	}
}
