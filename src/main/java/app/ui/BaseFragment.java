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
	 * Sets the title text. The base implementation does nothing.
	 *
	 * @param title the title text
	 */
	public void setTitleText(CharSequence title) {
	}

	/**
	 * Page change hook. The base implementation does nothing.
	 *
	 * @param page page index
	 */
	public void setDisplayedPage(int page) {
	}

	/**
	 * Page index hook. The base implementation does nothing.
	 *
	 * @param index page index
	 */
	public void setPageIndex(int index) {
	}

	/**
	 * Requests a refresh of the data list. The base implementation does nothing.
	 */
	public void refreshList() {
	}
}
