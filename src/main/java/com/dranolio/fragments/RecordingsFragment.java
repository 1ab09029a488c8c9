/*
 * Lists recordings in a RecyclerView whose adapter shares the items list, with an
 * AudioListObserver watching the view model's results for mode 1. It offers per-row popup actions,
 * search, and multi-select deletion. Search text goes from onSearchTextChanged to applySearch,
 * which empties the list and restarts the view model's load with the new query. updateMenu sets
 * the options menu from multiSelectMode, the list size and a selected count, so changes to
 * selection or list content call it. Back and search first stop any scroll and retry through a
 * RecordingsRunnable posted to the list.
 */
package com.dranolio.fragments;

import android.Manifest;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.dranolio.audiojoiner.MainActivity;
import com.dranolio.audiojoiner.MyLinearLayoutManager;
import com.dranolio.audiojoiner.R;

import app.audio.AudioAdapter;
import app.audio.AudioItem;
import app.audio.AudioListObserver;
import app.audio.AudioListViewModel;
import app.audio.AudioUtils;
import app.audio.ClickListener;

import app.ui.BaseFragment;
import app.ui.DeleteConfirmCallback;
import app.ui.PressTouchListener;
import app.ui.RecordingsRunnable;

import app.model.RecordedAudio;

import java.lang.reflect.Field;
import java.util.ArrayList;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;

public class RecordingsFragment extends BaseFragment implements PopupMenu.OnMenuItemClickListener {
	public MainActivity activity;
	/**
	 * The same list object is the adapter's audios, so edits here need an adapter notify. It is
	 * also the lock held while removing or clearing entries.
	 */
	public final ArrayList<AudioItem> items = new ArrayList<>();
	public AudioAdapter adapter;
	public RecyclerView recyclerView;
	public View rootView;
	public String query = "";
	/**
	 * The last query applied; typing the same text again causes no reload.
	 */
	public String lastQuery = "";
	public AudioListViewModel viewModel;

	public static final int NO_REQUEST_CODE = 0;

	public Menu optionsMenu = null;
	/**
	 * The row whose popup opened last, set in onShowMore and read by onMenuItemClick.
	 */
	public int selectedPosition = 0;
	public boolean multiSelectMode = false;
	public boolean scrolling = false;
	// 1 = recordings, 0 = joined audios (MyAudiosFragment)
	public int mode = 1;

	@Nullable @Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		// Turns on the options menu so onCreateOptionsMenu and onOptionsItemSelected receive callbacks.
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.fr_my_audios, container, false);
	}

	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Kept so updateMenu can change visibility later. Until this runs optionsMenu is null and
		// updateMenu does nothing.
		optionsMenu = menu;
		inflater.inflate(R.menu.action_bar_common_list, menu);
		MenuItem itemSearch = menu.findItem(R.id.action_search);
		activity.setupSearch(itemSearch);
		updateMenu(0);
	}

	@Override public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				onBackPressed();
				break;
			}

			case R.id.action_enable_multi_select: {
				multiSelectMode = true;
				// The adapter redraws every row in selection mode, and the menu starts with
				// nothing selected.
				adapter.selectionMode = true;
				adapter.notifyItemRangeChanged(0, items.size());
				updateMenu(0);
				break;
			}

			case R.id.action_select_all: {
				if (activity.keyboardVisible) {
					AudioUtils.showSoftKeyboard(activity);
				}
				// Every entry is an AudioItem, so count ends equal to items.size(), which is what
				// updateMenu gets. With 4 rows this takes the all-selected branch and shows trash
				// and deselect all.
				int count = 0;
				for (Object item1 : items) {
					if (item1 instanceof AudioItem) {
						((AudioItem)item1).selected = true;
						++count;
					}
				}
				adapter.selectedCount = count;
				adapter.notifyItemRangeChanged(0, items.size());
				updateMenu(items.size());
				break;
			}

			case R.id.action_deselect_all: {
				if (activity.keyboardVisible) {
					AudioUtils.showSoftKeyboard(activity);
				}
				clearSelection();
				updateMenu(0);
				break;
			}

			case R.id.action_trash: {
				if (activity.keyboardVisible) {
					AudioUtils.showSoftKeyboard(activity);
				}
				String question = getResources().getString(R.string.delete_selected_audios);
				// Deletion itself waits for the yes answer handled by DeleteConfirmCallback, which
				// is given this fragment.
				activity.showDialog("", question, activity.getString(R.string.yes), activity.getString(R.string.no), true, new DeleteConfirmCallback(this));

				break;
			}
		}
		return true;
	}

	@Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		rootView = getView();
		activity = (MainActivity)getActivity();
		activity.currentFragment = this;
		TextView emptyText = (TextView)rootView.findViewById(R.id.loading_no_audio);
		emptyText.setText(R.string.any_recording_yet);
		query = "";
		// Cleared until onCreateOptionsMenu supplies the menu again.
		optionsMenu = null;

		// Setup the RecyclerView and its adapter
		recyclerView = (RecyclerView)rootView.findViewById(R.id.my_list_view);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				// Tracks scrolling so applySearch and onBackPressed don't clear or change the list
				// during a scroll.
				scrolling = (newState != RecyclerView.SCROLL_STATE_IDLE);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			}
		});
		adapter = new AudioAdapter(recyclerView);
		adapter.audios = items;
		recyclerView.setAdapter(adapter);
		recyclerView.setHasFixedSize(true);
		MyLinearLayoutManager llm = new MyLinearLayoutManager(activity, RecyclerView.VERTICAL, false);
		recyclerView.setLayoutManager(llm);
		// RecordingListener is an inner class, so its callbacks read this fragment's items,
		// activity and selectedPosition directly.
		adapter.listener = new RecordingListener(this);

		DividerItemDecoration itemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
		recyclerView.addItemDecoration(itemDecoration);

		rootView.findViewById(R.id.fab_mic).setVisibility(View.VISIBLE);
		PressTouchListener touchListener = new PressTouchListener(this);
		ClickListener clickListener = new ClickListener(this);
		rootView.findViewById(R.id.fab_mic).setOnTouchListener(touchListener);
		rootView.findViewById(R.id.fab_mic).setOnClickListener(clickListener);

		// Setup loader and observer
		rootView.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.loading_progress).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.loading_no_audio).setVisibility(View.GONE);
		AudioListObserver observer = new AudioListObserver(this);
		// ViewModelProvider(this) returns the same view model while this fragment lives. Its
		// results LiveData is created only if missing and is observed with the view's lifecycle.
		// mode is set before startLoading.
		viewModel = new ViewModelProvider(this).get(AudioListViewModel.class);
		if (viewModel.results == null) {
			viewModel.results = new MutableLiveData<>();
		}
		viewModel.results.observe(getViewLifecycleOwner(), observer);
		viewModel.mode = mode;
		viewModel.startLoading();
	}

	@Override public void navigateTo(int destinationId) {
		// Only the record-voice destination is handled. It opens the recorder only when
		// requestPermissionIfNeeded for RECORD_AUDIO with code 40 returns true.
		if (destinationId == R.id.destination_record_voice && activity.requestPermissionIfNeeded(Manifest.permission.RECORD_AUDIO, 40)) {
			activity.recordForJoinList = false;
			Bundle params = new Bundle();
			NavHostFragment.findNavController(RecordingsFragment.this).navigate(R.id.action_recordings_to_record_voice, params, null);
		}
	}

	@Override public boolean onMenuItemClick(MenuItem item) {
		// Uses the row saved by onShowMore before the popup opened.
		AudioItem audio = items.get(selectedPosition);
		switch (item.getItemId()) {
			case R.id.audio_menu_share: {
				activity.shareAudio(audio);
				break;
			}

			case R.id.audio_menu_rename: {
				activity.showRenameDialog(audio);
				break;
			}

			case R.id.audio_menu_details: {
				activity.showAudioDetails(audio);
				break;
			}

			case R.id.audio_add_to_track: {
				AudioItem audio2 = items.get(selectedPosition);
				// Builds a RecordedAudio from the file name, title, extension and path, hands it
				// to the activity, then leaves this screen.
				RecordedAudio newSound = new RecordedAudio(activity, AudioUtils.getFileName(audio2.path), audio2.title, AudioUtils.getFileExtension(audio2.path), audio2.path);
				activity.addSound(newSound);
				activity.navigateUp();
				break;
			}

			case R.id.audio_menu_delete: {
				activity.confirmDelete(items.get(selectedPosition));
				break;
			}
		}
		return true;
	}

	public void deleteSelected() {
		if (!activity.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// Code 100 is passed to the activity's permission request, and this method returns
			// before deleting anything.
			activity.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 100);
			return;
		}
		synchronized (items) {
			int sz = items.size();
			// Walks from the end so a removal never shifts entries not yet visited, and each
			// notifyItemRemoved index is the adapter's current position. With [A,B,C] and B, C
			// selected, C goes at 2, then B at 1, and A stays at 0.
			while (--sz >= 0) {
				if (items.get(sz).selected) {
					AudioItem audio1 = items.remove(sz);
					AudioUtils.deleteAudio(activity, audio1);
					adapter.notifyItemRemoved(sz);
				}
			}
		}
		adapter.selectedCount = 0;
		updateMenu(0);
	}

	public final void updateMenu(int selectedCount) {
		// Nothing to change before the menu exists.
		if (optionsMenu == null) {
			return;
		}
		if (multiSelectMode) {
			optionsMenu.findItem(R.id.action_enable_multi_select).setVisible(false);
			// An emptied list hides every action and leaves multi-select mode.
			if (items.size() == 0) {
				optionsMenu.findItem(R.id.action_enable_multi_select).setVisible(false);
				optionsMenu.findItem(R.id.action_trash).setVisible(false);
				optionsMenu.findItem(R.id.action_select_all).setVisible(false);
				optionsMenu.findItem(R.id.action_deselect_all).setVisible(false);
				optionsMenu.findItem(R.id.action_search).setVisible(false);
				multiSelectMode = false;
				adapter.selectionMode = false;
				adapter.notifyItemRangeChanged(0, items.size());
			}
			else if (selectedCount > 0 && selectedCount == items.size()) {
				optionsMenu.findItem(R.id.action_trash).setVisible(true);
				optionsMenu.findItem(R.id.action_select_all).setVisible(false);
				optionsMenu.findItem(R.id.action_deselect_all).setVisible(true);
			}
			else if (selectedCount > 0) {
				optionsMenu.findItem(R.id.action_trash).setVisible(true);
				optionsMenu.findItem(R.id.action_select_all).setVisible(true);
				optionsMenu.findItem(R.id.action_deselect_all).setVisible(false);
			}
			else {
				optionsMenu.findItem(R.id.action_trash).setVisible(false);
				optionsMenu.findItem(R.id.action_select_all).setVisible(true);
				optionsMenu.findItem(R.id.action_deselect_all).setVisible(false);
			}
		}
		else {
			// Outside multi-select, the enable and search actions appear only when the list has
			// entries.
			optionsMenu.findItem(R.id.action_enable_multi_select).setVisible(items.size() > 0);
			optionsMenu.findItem(R.id.action_search).setVisible(items.size() > 0);
			optionsMenu.findItem(R.id.action_trash).setVisible(false);
			optionsMenu.findItem(R.id.action_select_all).setVisible(false);
			optionsMenu.findItem(R.id.action_deselect_all).setVisible(false);
		}
	}

	public final void clearSelection() {
		// Only clears flags and redraws; callers update the menu themselves.
		for (Object obj : items) {
			if (obj instanceof AudioItem) {
				((AudioItem)obj).selected = false;
			}
		}
		adapter.selectedCount = 0;
		adapter.notifyItemRangeChanged(0, items.size());
	}

	public final void applySearch() {
		// Stops the fling and retries on the next frame (RecordingsRunnable with 1 runs
		// applySearch, 0 runs onBackPressed).
		if (scrolling) {
			// Stops the fling and posts a retry instead of changing the list mid-scroll.
			recyclerView.stopScroll();
			recyclerView.post(new RecordingsRunnable(this, 1));
		}
		else {
			// Empties the list at once, but reloads only when the view model's query differs.
			if (query.equals(lastQuery)) {
				return;
			}
			lastQuery = query;
			synchronized (items) {
				items.clear();
			}
			if (!query.equals(viewModel.query)) {
				viewModel.query = query;
				viewModel.startLoading();
			}
		}
	}

	@Override public void onBackPressed() {
		if (scrolling) {
			recyclerView.stopScroll();
			recyclerView.post(new RecordingsRunnable(this, 0));
		}
		else {
			// An empty list leaves the screen. Multi-select is left without leaving the screen,
			// and otherwise back navigates up.
			if (items.size() == 0) {
				activity.navigateUp();
			}
			else if (multiSelectMode) {
				multiSelectMode = false;
				adapter.selectionMode = false;
				adapter.notifyItemRangeChanged(0, items.size());
				clearSelection();
				updateMenu(0);
			}
			else {
				activity.navigateUp();
			}
		}
	}

	@Override public void onSearchTextChanged(@NonNull CharSequence searchText) {
		query = searchText.toString();
		applySearch();
	}

	public class RecordingListener implements AudioAdapter.AudioActionListener {
		public final RecordingsFragment fragment;

		public RecordingListener(RecordingsFragment fragment) {
			this.fragment = fragment;
		}

		@Override public void onPlay(int position) {
			// Positions outside the current list are ignored.
			if (position >= 0 && position < items.size()) {
				AudioItem clip = items.get(position);
				activity.showPlayer(clip);
			}
		}

		@Override public void onShowMore(View anchor, int position) {
			if (position >= 0 && position < items.size()) {
				selectedPosition = position;
				PopupMenu popup = new PopupMenu(activity, anchor);
				MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(R.menu.menu_recordings_options, popup.getMenu());
				popup.setOnMenuItemClickListener(RecordingsFragment.this);
				// The dismiss listener is an AudioListObserver built with this listener.
				popup.setOnDismissListener(new AudioListObserver(this));
				// Force the popup menu to show item icons
				try {
					// Reflection reaches PopupMenu's private mPopup to force item icons. If that
					// fails, the exception is printed and the popup still shows.
					final Field mPopup = PopupMenu.class.getDeclaredField("mPopup");
					mPopup.setAccessible(true);
					((MenuPopupHelper) mPopup.get(popup)).setForceShowIcon(true);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				popup.show();
			}
		}

            @Override public void onCheckedChanged(int position, boolean checked, int selectedCount) {
                if (position >= 0 && position < items.size()) {
                    // selectedCount comes from the adapter; nothing here recounts the selection.
                    items.get(position).selected = checked;
                    updateMenu(selectedCount);
                }
            }
	}
}
