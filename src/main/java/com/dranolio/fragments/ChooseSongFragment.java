/*
 * Lets the user pick audio items to join: it shows songs from a ListLoader view model in a
 * RecyclerView, filters them by a search query and hands the checked ones to the activity as URIs.
 * onActivityCreated wires the list, the floating buttons and the selection listener, starts a
 * background load only when the view model has no song data yet, and observes that data with a
 * SongListCallback. Search text goes through onSearchTextChanged into filterSongs, which reloads
 * only when the query really changes. The isScrolling flag, kept by a scroll listener, decides
 * whether back presses and filtering are postponed through a posted ChooseSongRunnable.
 */
package com.dranolio.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.audio.AudioUtils;
import app.audio.BackgroundTask;
import app.audio.ClickListener;
import app.audio.ListLoader;
import app.audio.SongAdapter;
import app.audio.SongItem;

import app.ui.BaseFragment;
import app.ui.ChooseSongRunnable;
import app.ui.SongListCallback;
import app.ui.PressTouchListener;

import com.dranolio.audiojoiner.MainActivity;
import com.dranolio.audiojoiner.R;

import java.util.ArrayList;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;

@SuppressWarnings({"WeakerAccess", "unused"})
public class ChooseSongFragment extends BaseFragment {

	public View rootView;
	public MainActivity activity;
	public ListLoader viewModel;

	public static final int defaultIndex;
	public String searchQuery = "";
	public String lastSearchQuery = "";
	public RecyclerView songList;
	public SongAdapter songAdapter;
	public Menu optionsMenu = null;

	// The same list object is the adapter's items, so clearing it in filterSongs empties what the
	// adapter shows; the clear is synchronized on the list itself.
	public final ArrayList<SongItem> selectedSongs = new ArrayList<>();

	public boolean isScrolling = false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		rootView = getView();
		activity = (MainActivity) getActivity();
		// Registers as the activity's current fragment and turns query-change handling back on,
		// which returnSelectedSongs switches off.
		activity.currentFragment = this;
		activity.ignoreQueryChange = false;
		optionsMenu = null;
		searchQuery = "";

		songList = rootView.findViewById(R.id.my_list_view);
		songList.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				// Any state other than idle, dragging or settling, counts as scrolling.
				isScrolling = newState != RecyclerView.SCROLL_STATE_IDLE;
			}
		});
		songAdapter = new SongAdapter(songList);
		songAdapter.items = selectedSongs;
		songList.setAdapter(songAdapter);
		songList.setHasFixedSize(true);
		songList.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
		activity.setTitle(R.string.choose_audios);

		PressTouchListener pressTouchListener = new PressTouchListener(this);
		ClickListener clickListener = new ClickListener(this);

		// The fab_open_saf button is hidden below API 19 (KitKat); the check and mic buttons are
		// wired on every version.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			rootView.findViewById(R.id.fab_open_saf).setVisibility(View.GONE);
		} else {
			rootView.findViewById(R.id.fab_open_saf).setOnTouchListener(pressTouchListener);
			rootView.findViewById(R.id.fab_open_saf).setOnClickListener(clickListener);
		}

		rootView.findViewById(R.id.fab_check).setOnTouchListener(pressTouchListener);
		rootView.findViewById(R.id.fab_check).setOnClickListener(clickListener);

		rootView.findViewById(R.id.fab_mic).setOnTouchListener(pressTouchListener);
		rootView.findViewById(R.id.fab_mic).setOnClickListener(clickListener);
		activity.disableButton(rootView.findViewById(R.id.fab_check));

		songAdapter.selectionListener = new SongListener(this);

		DividerItemDecoration decoration = new DividerItemDecoration(
				activity,
				DividerItemDecoration.VERTICAL);
		songList.addItemDecoration(decoration);

		// The loading panel and progress show and the no-audio message stays hidden while the data
		// loads.
		rootView.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.loading_progress).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.loading_no_audio).setVisibility(View.GONE);

		final SongListCallback callback = new SongListCallback(this, 0);
		viewModel = new ViewModelProvider(this).get(ListLoader.class);
		// songs is null only the first time this view model is used; when the view model survives
		// a configuration change the existing LiveData is reused and no second load thread starts.
		if (viewModel.songs == null) {
			viewModel.songs = new MutableLiveData<>();
			new Thread(new BackgroundTask(viewModel)).start();
		}
		// Observing with the view lifecycle owner stops delivery once this fragment's view is
		// destroyed.
		viewModel.songs.observe(getViewLifecycleOwner(), callback);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.fr_choose_song, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (rootView != null) {
			// Posts a ChooseSongRunnable with argument 0 half a second after resume; skipped
			// before the first onActivityCreated because rootView is still null.
			rootView.postDelayed(new ChooseSongRunnable(this, 0), 500);
		}
	}

	@Override
	public void navigateTo(int destinationId) {
		// Only the voice-recording destination is handled, and only when requestPermissionIfNeeded
		// returns true for RECORD_AUDIO with request code 40; any other id does nothing.
		if (destinationId == R.id.destination_record_voice && activity.requestPermissionIfNeeded(Manifest.permission.RECORD_AUDIO, 40)) {
			activity.recordForJoinList = true;
			NavHostFragment.findNavController(this).navigate(R.id.action_choose_song_to_record_voice, new Bundle(), null);
		}
	}

	public final void returnSelectedSongs(ArrayList<SongItem> songs) {
		ArrayList<Uri> songUriStrings = new ArrayList<>();

		if (activity.keyboardVisible) {
			AudioUtils.showSoftKeyboard(activity);
			activity.keyboardVisible = false;
		}
		activity.ignoreQueryChange = true;
		// collapse the search view; the resulting query change must not requery the list
		if (optionsMenu != null) {
			MenuItem searchItem = optionsMenu.findItem(R.id.action_search);
			if (searchItem != null) {
				if (!((SearchView) searchItem.getActionView()).getQuery().toString().isEmpty()) {
					activity.ignoreQueryChange = true;
				}
				searchItem.collapseActionView();
			}
		}
		// Only checked items are passed on, in list order.
		for (SongItem song : songs) {
			if (song.isChecked) {
				String uri = song.uri;
				String uriStr = uri == null ? ("file://" + song.path) : uri;
				songUriStrings.add(Uri.parse(uriStr));
			}
		}
		activity.importUris(songUriStrings);
		activity.saveIfReelChanged();
	}

	@Override
	public void onBackPressed() {
		// While the list is moving, back only stops the scroll and posts a ChooseSongRunnable with
		// argument 1 instead of leaving.
		if (isScrolling) {
			songList.stopScroll();
			songList.post(new ChooseSongRunnable(this, 1));
		} else {
			activity.navigateUp();
		}
	}

	@Override
	public void onSearchTextChanged(CharSequence searchText) {
		searchQuery = searchText.toString();
		filterSongs();
	}

	public final void filterSongs() {
		// During a scroll the filter does not run now: the scroll is stopped and a
		// ChooseSongRunnable with argument 2 is posted.
		if (isScrolling) {
			songList.stopScroll();
			songList.post(new ChooseSongRunnable(this, 2));
			return;
		}

		// A query equal to the last one handled returns early, so repeated text-change events with
		// the same text clear and reload nothing.
		if (searchQuery.equals(lastSearchQuery)) return;

		lastSearchQuery = searchQuery;
		synchronized (selectedSongs) {
			selectedSongs.clear();
		}
		// Selection is always cleared for a new query, but a load thread starts only when the view
		// model holds a different query; e.g. if the view model already has "ab", switching to
		// "ab" clears without reloading.
		if (!searchQuery.equals(viewModel.searchQuery)) {
			viewModel.searchQuery = searchQuery;
			new Thread(new BackgroundTask(viewModel)).start();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 3 with RESULT_OK is handled, and only the first extracted URI is
		// resolved.
		if (resultCode == Activity.RESULT_OK && requestCode == 3) {
			ArrayList<Uri> uris = activity.extractSharedUris(data);
			if (uris.size() > 0) {
				final Uri uri = uris.get(0);
				activity.resolvePath(uri, new SongListCallback(this, 1));
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Kept so returnSelectedSongs can find and collapse the search item.
		optionsMenu = menu;
		inflater.inflate(R.menu.action_bar_choose_song, menu);

		MenuItem searchItem = menu.findItem(R.id.action_search);
		activity.setupSearch(searchItem);
	}

	static {
		defaultIndex = 0;
	}

	// Adapter selection listener bound to the fragment it was created with.
	public static class SongListener implements SongAdapter.SelectionListener {
		public final ChooseSongFragment fragment;

		public SongListener(ChooseSongFragment fragment) {
			this.fragment = fragment;
		}
	}
}
