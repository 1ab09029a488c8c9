package com.dranolio.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dranolio.audiojoiner.R;

/**
 * The joined audios: the recordings list over the main audio folder, without the mic button.
 */
public class MyAudiosFragment extends RecordingsFragment {

	public MyAudiosFragment() {
		mode = 0;
	}

	/**
	 * Runs after the parent's setup, so these changes to the empty-list text and the mic button
	 * come last.
	 */
	@Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((TextView) rootView.findViewById(R.id.loading_no_audio)).setText(R.string.no_audio_found);
		// GONE rather than INVISIBLE, so the button takes no space in the layout.
		rootView.findViewById(R.id.fab_mic).setVisibility(View.GONE);
	}
}
