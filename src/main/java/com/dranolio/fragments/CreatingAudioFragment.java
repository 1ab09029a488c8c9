/*
 * Shows the progress of an audio being created and then the finished result. On start it either
 * restores a finished result, whose URI and title are kept in the "cau" and "cat" preferences, or
 * starts a DeferredAction thread with the output path, title and MIME type and registers a
 * progress receiver for "ifc" broadcasts. setAudioUri records the finished URI and calls
 * updateCompletedState, which queries the media item and swaps the creating panel for the
 * completed panel, or clears the saved URI and moves to the audio list when nothing is found.
 * Buttons play, share, cancel or continue; continue clears the saved URI so a later visit does not
 * restore it.
 */
package com.dranolio.fragments;

import android.Manifest;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.fragment.NavHostFragment;

import com.dranolio.audiojoiner.AudioCreatorService;
import com.dranolio.audiojoiner.MainActivity;
import com.dranolio.audiojoiner.ProgressReceiver;
import com.dranolio.audiojoiner.R;

import app.audio.AudioConstants;
import app.audio.AudioItem;
import app.audio.AudioListViewModel;
import app.audio.AudioUtils;
import app.audio.DeferredAction;

import app.ui.BaseFragment;
import app.ui.CreatingAudioAlertListener;
import app.ui.FragmentProgressListener;

import java.util.ArrayList;

import com.google.android.gms.ads.interstitial.InterstitialAd;

@SuppressWarnings("unchecked")
public class CreatingAudioFragment extends BaseFragment {

	public MainActivity activity;
	public View rootView = null;
	public static final int initialState;
	public ProgressBar progressBar;
	public TextView leftText;
	public TextView rightText;
	/**
	 * -1 means no progress yet; it is reset to -1 before a new run starts.
	 */
	public int progressPercent = -1;

	public Uri audioUri = null;
	/**
	 * Set by the continue button; onResume then navigates up, which covers the case where the
	 * interstitial ad was shown instead of navigating.
	 */
	public boolean wasContinued = false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (MainActivity) getActivity();
		rootView = getView();
		activity.currentFragment = this;
		
		progressBar = rootView.findViewById(R.id.bar);
		leftText = rootView.findViewById(R.id.left_text);
		rightText = rootView.findViewById(R.id.right_text);
		progressBar.setMax(100);

		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean navigateBack = true;

				final int id = v.getId();
				// Both play buttons open the player for the same audio, built from audioUri.
				if (id == R.id.but_play_audio || id == R.id.but_play_audio_2) {
					final AudioItem audio = activity.audioFromUri(audioUri);
					activity.showPlayer(audio);

				} else if (id == R.id.but_share_audio) {
					final AudioItem audio = activity.audioFromUri(audioUri);
					activity.shareAudio(audio);

				} else if (id == R.id.cancel_creation) {
					// Progress is paused while the cancel confirmation is open; the dialog
					// listener decides what follows.
					AudioCreatorService.progressPaused = true;
					activity.showDialog("",
							getString(R.string.cancel_audio_creation),
							getString(R.string.yes),
							getString(R.string.no), true, new CreatingAudioAlertListener(CreatingAudioFragment.this));

				} else if (id == R.id.but_continue) {
					wasContinued = true;

					// Clearing "cau" means a later onActivityCreated starts a new run instead of
					// restoring this result.
					AudioUtils.saveStringPref(activity, "cau", null);
					// show the interstitial ad at most once every two minutes
					float minutesSinceAd = (System.currentTimeMillis() - activity.lastAdTime) / 1000.0F / 60.0F;
					InterstitialAd ad = activity.interstitialAd;
					// E.g. a last ad 150000 ms ago gives 2.5 minutes, so the ad shows; 90000 ms
					// gives 1.5 and the screen navigates up at once.
					if (ad != null && minutesSinceAd > 2.0F) {
						ad.show(activity);
						// When the ad shows, navigation waits until onResume sees wasContinued.
						activity.lastAdTime = System.currentTimeMillis();
						navigateBack = false;
					}

					if (navigateBack) activity.navigateUp();
				}
			}
		};
		rootView.findViewById(R.id.but_play_audio).setOnClickListener(onClickListener);
		rootView.findViewById(R.id.but_play_audio_2).setOnClickListener(onClickListener);
		rootView.findViewById(R.id.but_share_audio).setOnClickListener(onClickListener);
		rootView.findViewById(R.id.cancel_creation).setOnClickListener(onClickListener);
		rootView.findViewById(R.id.but_continue).setOnClickListener(onClickListener);

		final String stringUri = AudioUtils.getStringPref(activity, "cau", null);
		// Only setAudioUri writes "cau" in this screen, so a saved URI means the result already
		// exists: the title comes from "cat" (empty if missing) and the completed state is rebuilt
		// without starting new work.
		if (stringUri != null) {
			AudioConstants.currentTitle = AudioUtils.getStringPref(activity, "cat", "");
			activity.setTitle(AudioConstants.currentTitle);
			setAudioUri(Uri.parse(stringUri));
		} else {
			activity.setTitle(AudioConstants.currentTitle);
			// Parameter order is output path, title, then MIME type.
			final ArrayList<String> params = new ArrayList<>();
			params.add(AudioConstants.outputPath);
			params.add(AudioConstants.currentTitle);
			params.add(AudioConstants.outputMimeType);
			new Thread(new DeferredAction(this, params)).start();

			progressPercent = -1;
			final FragmentProgressListener progressListener = new FragmentProgressListener(this);
			// register the progress receiver only once
			if (activity.progressReceiver == null) {
				activity.progressReceiver = new ProgressReceiver(activity, progressListener);
				LocalBroadcastManager.getInstance(activity).registerReceiver(activity.progressReceiver, new IntentFilter("ifc"));
			}
		}

		// The drawer is locked closed and the up arrow hidden while this screen shows.
		activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fr_creating_audio, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
		// isAppVisible is false while this screen is paused and true again on resume.
		AudioCreatorService.isAppVisible = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		AudioCreatorService.isAppVisible = true;
		if (wasContinued) {
			activity.navigateUp();
		}
	}

	@Override
	public void navigateTo(int destinationId) {
		// Only the audio-list destination is handled, and only when requestPermissionIfNeeded
		// returns true for READ_EXTERNAL_STORAGE with request code 10.
		if (destinationId == R.id.destination_my_audios && activity.requestPermissionIfNeeded(Manifest.permission.READ_EXTERNAL_STORAGE, 10)) {
			activity.navigatingBack = true;
			NavHostFragment.findNavController(this).navigate(R.id.action_creating_to_my_audios, new Bundle(), null);
		}
	}

	@Override
	public void onPermissionGranted(int requestCode) {
		// 200 is the request code updateCompletedState uses, so a granted permission runs it
		// again.
		if (requestCode == 200) {
			updateCompletedState();
		}
	}

	public final void updateCompletedState() {
		// When requestPermissionIfNeeded returns false, only the creating panel is hidden; a later
		// grant with code 200 comes back here.
		if (activity.requestPermissionIfNeeded(Manifest.permission.READ_EXTERNAL_STORAGE, 200)) {
			final Cursor cursor = activity.getContentResolver().query(audioUri, AudioListViewModel.PROJECTION, null, null, null);
			final AudioItem audio;
			// Only the first row is read; a null cursor or an empty result leaves audio null.
			if (cursor != null && cursor.moveToFirst()) {
				audio = activity.audioFromCursor(cursor, true);
			} else {
				audio = null;
			}
			if (cursor != null) {
				cursor.close();
			}
			if (audio != null) {
				// Any path not ending in mp3 is labelled m4a, e.g. /x/out.aac shows m4a.
				final String extension = audio.path.endsWith("mp3") ? "mp3" : "m4a";
				((TextView) rootView.findViewById(R.id.extension)).setText(extension);
				if (extension.equals("mp3")) {
					rootView.findViewById(R.id.but_play_audio).setBackgroundResource(R.drawable.selector_mp3_bg);
				} else {
					rootView.findViewById(R.id.but_play_audio).setBackgroundResource(R.drawable.selector_m4a_bg);
				}

				rootView.findViewById(R.id.creating_panel).setVisibility(View.GONE);
				// fade the completed panel in
				final View completedPanel = rootView.findViewById(R.id.completed_panel);
				completedPanel.clearAnimation();
				completedPanel.setVisibility(View.VISIBLE);
				// A 300 ms fade from transparent to opaque; clearAnimation above stops any earlier
				// fade first.
				final AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
				animation.setInterpolator(new AccelerateDecelerateInterpolator());
				animation.setDuration(300);
				completedPanel.setAnimation(animation);
			} else {
				// If the item can't be found, the saved URI is dropped so it is not restored
				// again, and the user goes to the audio list.
				AudioUtils.saveStringPref(activity, "cau", null);
				navigateTo(R.id.destination_my_audios);
			}
		} else {
			rootView.findViewById(R.id.creating_panel).setVisibility(View.GONE);
		}
	}

	public final void setAudioUri(Uri uri) {
		audioUri = uri;

		activity.retryCount++;
		// URI and title are stored before the UI update, so a recreated fragment can restore the
		// finished state from them.
		AudioUtils.saveStringPref(activity, "cau", uri.toString());
		AudioUtils.saveStringPref(activity, "cat", AudioConstants.currentTitle);

		updateCompletedState();
	}

	static {
		initialState = 0;
	}
}
