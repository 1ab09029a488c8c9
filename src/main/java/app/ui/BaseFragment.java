package app.ui;

import android.view.MenuItem;

/**
 * Base fragment with empty default callbacks.
 */
public class BaseFragment extends androidx.fragment.app.Fragment {
	/**
	 * Handles taps on menu items.
	 *
	 * @param item the tapped menu item
	 * @return {@code true} if the event was handled; the base implementation returns {@code false}
	 */
	public boolean handleMenuItem(MenuItem item) {
		// Subclasses override the hooks below; by default menu taps are reported as unhandled so
		// other handlers can still act on them.
		return false;
	}

	/**
	 * Search text hook, called as the search view's text changes. The base implementation does nothing.
	 *
	 * @param query the search text
	 */
	public void onSearchTextChanged(CharSequence query) {
	}

	/**
	 * Permission hook, called with the request code of a granted permission. The base implementation does nothing.
	 *
	 * @param requestCode the request code
	 */
	public void onPermissionGranted(int requestCode) {
	}

	/**
	 * Navigation hook. The base implementation does nothing.
	 *
	 * @param destinationId the navigation destination id
	 */
	public void navigateTo(int destinationId) {
	}

	/**
	 * Back hook, called on back and on the home button. The base implementation does nothing.
	 */
	public void onBackPressed() {
	}
}
