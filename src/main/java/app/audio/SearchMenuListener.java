package app.audio;

import android.view.MenuItem;
import android.widget.SearchView;

import com.dranolio.audiojoiner.MainActivity;

public final class SearchMenuListener implements MenuItem.OnMenuItemClickListener {
    public final SearchView searchView;

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        SearchView searchView = this.searchView;
        String displayName = MainActivity.displayNameColumn;
        menuItem.expandActionView();
        searchView.onActionViewExpanded();
        searchView.requestFocus();
        return true;
    }

    public SearchMenuListener(SearchView searchView) {
        this.searchView = searchView;
    }
}
