/*
 * Animates a view on press and release, and turns a release that ends inside the view into a
 * click. Each constructor records which of three fragment kinds it wraps in caseId and keeps the
 * fragment in value. onTouch casts value back by caseId and calls that fragment's activity
 * animatePress on ACTION_DOWN and animateUnpress on ACTION_UP.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

import com.dranolio.fragments.ChooseSongFragment;
import com.dranolio.fragments.MainFragment;
import com.dranolio.fragments.RecordingsFragment;

public final class PressTouchListener implements View.OnTouchListener {
	public final int caseId;
	public final Object value;

	public PressTouchListener(ChooseSongFragment fragment) {
		caseId = 0;
		this.value = fragment;
	}

	public PressTouchListener(MainFragment fragment) {
		caseId = 1;
		this.value = fragment;
	}

	public PressTouchListener(RecordingsFragment fragment) {
		caseId = 2;
		this.value = fragment;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		switch (caseId) {
			case 0: {
				ChooseSongFragment fragment = (ChooseSongFragment) value;
				int action = event.getActionMasked();
				if (action == MotionEvent.ACTION_DOWN) {
					fragment.activity.animatePress(v);
				} else if (action == MotionEvent.ACTION_UP) {
					fragment.activity.animateUnpress(v);
					// The bounds are strict, so with a width of 100 a release at x 0 or x 100
					// gives no click, and neither does a finger dragged off the view.
					if (event.getX() > 0 && event.getX() < v.getWidth() &&
							event.getY() > 0 && event.getY() < v.getHeight()) {
						v.performClick();
					}
				}
				// Returning true consumes every event, moves included, so performClick above is
				// how the view's click listener gets fired.
				return true;
			}
			case 1: {
				MainFragment fragment = (MainFragment) value;
				int action = event.getActionMasked();
				if (action == MotionEvent.ACTION_DOWN) {
					fragment.mainActivity.animatePress(v);
				} else if (action == MotionEvent.ACTION_UP) {
					fragment.mainActivity.animateUnpress(v);
					if (event.getX() > 0 && event.getX() < v.getWidth() &&
							event.getY() > 0 && event.getY() < v.getHeight()) {
						v.performClick();
					}
				}
				return true;
			}
			// The default branch covers caseId 2, the RecordingsFragment constructor.
			default: {
				RecordingsFragment fragment = (RecordingsFragment) value;
				int action = event.getActionMasked();
				if (action == MotionEvent.ACTION_DOWN) {
					fragment.activity.animatePress(v);
				} else if (action == MotionEvent.ACTION_UP) {
					fragment.activity.animateUnpress(v);
					if (event.getX() > 0 && event.getX() < v.getWidth() &&
							event.getY() > 0 && event.getY() < v.getHeight()) {
						v.performClick();
					}
				}
				return true;
			}
		}
	}
}
