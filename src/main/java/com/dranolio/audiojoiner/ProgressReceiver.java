/*
 * Turns audio-creation broadcasts into updates of the creating-audio fragment. The "ap" extra
 * carries progress in tenths of a percent, from 0 to 1000, or a status code. The codes are -1000
 * (finished, open the result), -3000 (close progress and navigate up) and -2000 (show an error).
 * Every branch casts listener to FragmentProgressListener to reach the fragment and its activity,
 * so the listener must be of that type.
 */
package com.dranolio.audiojoiner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.ui.FragmentProgressListener;

import com.dranolio.fragments.CreatingAudioFragment;

import java.util.Locale;

public class ProgressReceiver extends BroadcastReceiver {

    /**
     * Only the listener is kept; the activity passed to the constructor is not stored.
     */
    public final MainActivity.AudioCreatingListener listener;

    public ProgressReceiver(MainActivity activity, MainActivity.AudioCreatingListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle data = intent.getExtras();
        // Progress in tenths of a percent, or one of the negative status codes below
        int progress = data.getInt("ap",0);

        if (progress == -1000) {
            // Open the created audio, or the audio list when no Uri was sent
            String s = data.getString("cau", null);
            final Uri lastAudioUri = s!=null ? Uri.parse(s) : null;
            FragmentProgressListener fragmentListener = (FragmentProgressListener) listener;
            if (lastAudioUri != null) {
                fragmentListener.fragment.setAudioUri(lastAudioUri);
            } else {
                fragmentListener.fragment.navigateTo(R.id.destination_my_audios);
            }
            fragmentListener.fragment.activity.finishProgress();

        } else if (progress == -3000) {
            // Progress is finished before navigating up.
            FragmentProgressListener fragmentListener = (FragmentProgressListener) listener;
            fragmentListener.fragment.activity.finishProgress();
            fragmentListener.fragment.activity.navigateUp();

        } else if (progress == -2000) {
            FragmentProgressListener fragmentListener = (FragmentProgressListener) listener;
            fragmentListener.fragment.activity.showError();
            fragmentListener.fragment.activity.finishProgress();

        } else {
            // Show the progress as percent and as a count out of 1000
            FragmentProgressListener fragmentListener = (FragmentProgressListener) listener;
            // For example, 537 gives 53. The text and the bar change only when the whole percent
            // changes, while the right text shows 537/1000 on every broadcast.
            int percent = progress / 10;
            CreatingAudioFragment fragment = fragmentListener.fragment;
            if (percent != fragment.progressPercent) {
                fragment.progressPercent = percent;
                fragment.leftText.setText(String.format(Locale.US, "%d%%", percent));
                fragmentListener.fragment.progressBar.setProgress(percent);
            }
            fragmentListener.fragment.rightText.setText(String.format(Locale.US, "%d/%d", progress, 1000));
        }
    }
}
