/*
 * Supplies a ChooseSongFragment with songs. onChanged receives an observed list and replaces
 * selectedSongs with it. It then hides the loading panel, or switches it to the no-audio message,
 * and refreshes the adapter. onPathReady wraps one imported path in a checked SongItem and returns
 * it as a one-item selection, or shows an error when the path is null. The constructor's second
 * argument is not stored.
 */
package app.ui;

import android.view.View;
import android.widget.RelativeLayout;

import com.dranolio.audiojoiner.MainActivity;
import com.dranolio.audiojoiner.R;
import com.dranolio.fragments.ChooseSongFragment;

import app.audio.SongItem;
import app.audio.AudioUtils;

import java.util.ArrayList;

public final class SongListCallback implements androidx.lifecycle.Observer<Object>, MainActivity.ImportCallback {
	
	// Field(s)
	public final ChooseSongFragment fragment;
	
	public SongListCallback(ChooseSongFragment fragment, int placeholderParam) {
		this.fragment = fragment;
	}

	@Override
	public void onChanged(Object result) {
		// The result must be an ArrayList of SongItem, or this cast throws.
		final ArrayList<SongItem> items = (ArrayList<SongItem>) result;
		ChooseSongFragment fragment = this.fragment;
		synchronized (fragment.selectedSongs) {
			fragment.selectedSongs.clear();
		}
		fragment.selectedSongs.addAll(items);
		if (fragment.selectedSongs.size() > 0) {
			if (fragment.rootView.findViewById(R.id.loadingPanel).getVisibility() == View.VISIBLE) {
				fragment.rootView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
			}
		} else {
			// With an empty list, the panel stays visible but swaps its progress spinner for the
			// no-audio view.
			RelativeLayout loadingView = (RelativeLayout) fragment.rootView.findViewById(R.id.loadingPanel);
			loadingView.setVisibility(View.VISIBLE);
			loadingView.findViewById(R.id.loading_progress).setVisibility(View.GONE);
			loadingView.findViewById(R.id.loading_no_audio).setVisibility(View.VISIBLE);
		}
		fragment.songAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPathReady(String path) {
		ChooseSongFragment fragment = this.fragment;
		if (path != null) {
			// The item's title is the file's base name taken from the path.
			SongItem item = new SongItem(path, AudioUtils.getFileBaseName(path), "", "", true, false, false, false, -1L, true);
			item.isChecked = true;
			ArrayList<SongItem> selected = new ArrayList<SongItem>();
			selected.add(item);
			fragment.returnSelectedSongs(selected);
		} else {
			fragment.activity.showError();
		}
	}
}
