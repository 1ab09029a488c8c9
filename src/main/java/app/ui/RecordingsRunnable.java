package app.ui;

import com.dranolio.fragments.RecordingsFragment;

/**
 * A {@link Runnable} for the {@link RecordingsFragment}. It allows the
 * fragment to reuse a single class for multiple UI refresh actions.
 * <p>
 * The runnable dispatches to different fragment methods based on
 * {@link #caseId}:
 * <ul>
 *     <li>0 - {@link RecordingsFragment#onBackPressed()}</li>
 *     <li>otherwise - {@link RecordingsFragment#applySearch()}</li>
 *  </ul>
 */
public final class RecordingsRunnable implements Runnable {
    public final int caseId;
    public final RecordingsFragment fragment;

    /**
     * Constructs the runnable.
     *
     * @param fragment The fragment to operate on.
     * @param caseId   Identifies which operation to perform.
     */
    public RecordingsRunnable(RecordingsFragment fragment, int caseId) {
        this.caseId = caseId;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (caseId) {
            case 0:
                fragment.onBackPressed();
                return;
            default:
                fragment.applySearch();
                return;
        }
    }
}
