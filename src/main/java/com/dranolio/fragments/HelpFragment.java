/*
 * Help screen that shows an underlined privacy policy link, opens it in a viewer with the device's
 * primary language as a query parameter, and sets a fixed background color below Android M; back
 * always navigates up.
 */
package com.dranolio.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranolio.audiojoiner.MainActivity;
import com.dranolio.audiojoiner.R;

import app.ui.BaseFragment;

@SuppressWarnings({"unused", "WeakerAccess"})
public class HelpFragment extends BaseFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final View rootView = getView();
		final MainActivity main = (MainActivity) getActivity();
		((MainActivity) getActivity()).currentFragment = this;

		final TextView privacyPolicy = rootView.findViewById(R.id.privacy_policy);
		final SpannableString content = new SpannableString(getString(R.string.privacy_policy));
		// The span covers the whole text, from 0 to its length, with no flags.
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		privacyPolicy.setText(content);
		privacyPolicy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String languageCode;
				// From API 24 (N) the first locale of the locale list is used; older versions read
				// the single locale field.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					languageCode = main.getResources().getConfiguration().getLocales().get(0).getLanguage();
				} else {
					languageCode = main.getResources().getConfiguration().locale.getLanguage();
				}

				// The language code is sent as hl, e.g. hl=de on a German device.
				main.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://www.policies.example/policies/audio_joiner.php?hl=" + languageCode)));
			}
		});

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			try {
				rootView.findViewById(R.id.main_bg).setBackgroundColor(0xFF6FB9BF);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fr_help, container, false);
	}

	@Override
	public void onBackPressed() {
		((MainActivity)getActivity()).navigateUp();
	}
}
