/*
 * Opens the search action view and focuses the search view when its menu item is clicked.
 */
package app.audio;

import android.view.MenuItem;
import android.widget.SearchView;

public final class SearchMenuListener implements MenuItem.OnMenuItemClickListener {
    public final SearchView searchView;

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        menuItem.expandActionView();
        searchView.onActionViewExpanded();
        searchView.requestFocus();
        // Returning true consumes the click.
        return true;
    }

    public SearchMenuListener(SearchView searchView) {
        this.searchView = searchView;
    }
}
