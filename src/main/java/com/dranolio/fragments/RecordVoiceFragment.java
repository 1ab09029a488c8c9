/*
 * Records microphone audio into one .m4a file and runs the record screen as a small state machine
 * held in recordingState (-1 idle, 0 recording, 1 paused, 2 stopped). onActivityCreated picks the
 * output file once. Every button press goes through handleAction, which changes the MediaRecorder
 * and the timer, sets the new state and then calls updateButtons to show the buttons that state
 * allows. Actions that need storage permission request it with a code and run again from
 * onPermissionGranted when it is granted. Leaving while a take is running or paused stops it and
 * deletes the partial file, while a stopped take stays available to play, accept and save.
 */
package com.dranolio.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dranolio.audiojoiner.MainActivity;
import com.dranolio.audiojoiner.R;

import app.audio.AudioItem;
import app.audio.AudioUtils;
import app.audio.ClickListener;

import app.audio2.RenameAudioDialog;

import app.ui.BaseFragment;
import app.ui.RecordTimer;
import app.ui.RenameCallback;
import app.ui.SaveCallback;

import java.io.File;

public class RecordVoiceFragment extends BaseFragment {
    public MainActivity activity;
    public View rootView;
    public TextView timeText;
    public LinearLayout timeContainer;
    public MediaRecorder recorder = null;
    /**
     * Chosen once per screen and reused by every take, so pressing start again overwrites the
     * previous take's file.
     */
    public File outputFile = null;
    /**
     * Default display name, offered in the rename dialog and passed to the export.
     */
    public String fileName = "";
    public CountDownTimer timer;
    /**
     * Reset to 0 on start and set from elapsedTime when a take stops or pauses.
     */
    public long recordedTime = 0;
    public int lastShownSecond = -1;
    /**
     * Nothing in this class assigns it; it is only read when a take stops or pauses and copied
     * into recordedTime.
     */
    public long elapsedTime = 0;
    // -1 idle, 0 recording, 1 paused, 2 stopped
    public int recordingState = -1;

    public static final int NO_REQUEST_CODE = 0;

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_record_voice, container, false);
    }

    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        rootView = getView();

        activity = (MainActivity) getActivity();
        activity.currentFragment = this;

        timeText = (TextView) rootView.findViewById(R.id.recorded_time);
        timeContainer = (LinearLayout) rootView.findViewById(R.id.recorded_time_container);

        // Setup button listeners
        ClickListener clickListener = new ClickListener(this);
        rootView.findViewById(R.id.accept_recording).setOnClickListener(clickListener);
        rootView.findViewById(R.id.play_recording).setOnClickListener(clickListener);
        rootView.findViewById(R.id.stop_recording).setOnClickListener(clickListener);
        rootView.findViewById(R.id.start_recording).setOnClickListener(clickListener);
        rootView.findViewById(R.id.resume_recording).setOnClickListener(clickListener);
        rootView.findViewById(R.id.pause_recording).setOnClickListener(clickListener);

        // Set output file
        SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(activity) ;
        // n falls back to 1 when "nRec" was never stored, giving the base name recording_1 and a
        // display name of the recording string followed by " 1".
        int n = prefs.getInt("nRec", 1);
        fileName = getString(R.string.recording) + " " + n;
        String fn = "recording_" + n;

        File dir;
        File fMusic = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        // The shared Music folder is used only when it is writable and scoped storage is not
        // required; otherwise fMusic is nulled so the app's own recordings folder is used.
        if (!fMusic.canWrite() || AudioUtils.requiresScopedStorage()) {
            fMusic = null;
        }
        if (fMusic == null) {
            dir = AudioUtils.getRecordingsDir(activity);
        }
        else {
            dir = new File(fMusic, "Audio Joiner/Recordings");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // mkdirs reports failure by its return value rather than by throwing, so the folder is
            // checked again and a failed create falls back to the app's recordings folder.
            if (!dir.exists()) {
                dir = AudioUtils.getRecordingsDir(activity);
            }
        }
        // uniqueFilePath receives the folder, the base name and the extension, and its result is
        // used as the file name inside dir.
        String s = AudioUtils.uniqueFilePath(dir.getAbsolutePath(), fn, ".m4a");
        outputFile = new File(dir, s);
        // recordingState is still -1 here, so the first draw shows only the start button.
        updateButtons();
    }

    @Override public void onPause() {
        super.onPause();
        // Only a running take is paused. Before Android N the pause action stops the take instead
        // and leaves it in state 2.
        if (recordingState == 0) {
            handleAction(R.id.pause_recording);
        }
    }

    @Override public void onResume() {
        super.onResume();
        // Redraws the buttons after returning, for example after onPause moved a running take to
        // paused or stopped.
        updateButtons();
    }

    // The microphone is let go with the screen.
    @Override public void onDestroy() {
        super.onDestroy();
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    @Override public void onBackPressed() {
        // A running or paused take is abandoned. A failed stop is only printed, the timer is
        // cancelled and the partial file is deleted. A finished take in state 2 keeps its file.
        if (recordingState == 0 || recordingState == 1) {
            if (recorder != null) {
                try {
                    recorder.stop();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                recordingState = 2;
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
            }
            if (outputFile.exists()) {
                outputFile.delete();
            }
        }
        activity.saveIfReelChanged();
        activity.navigateUp();
    }

    /**
     * Every case ends at the updateButtons call below, so a case only has to set recordingState
     * and the visible buttons follow. Unknown ids only redraw.
     */
    @SuppressLint("NewApi") public final void handleAction(int btnId) {
        switch (btnId) {
            case R.id.start_recording: {
                // Without the permission this only requests it with code 160; onPermissionGranted
                // receives 160 and calls this case again to retry.
                if (!activity.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    activity.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 160);
                    break;
                }
                try {
                    // prepareRecorder frees any earlier recorder and deletes the old file.
                    // MediaRecorder needs prepare before start. The state and timer are set only
                    // after start succeeds, so a failure leaves recordingState unchanged.
                    prepareRecorder();
                    recorder.prepare();
                    recorder.start();
                    recordedTime = 0;
                    lastShownSecond = -1;
                    // RecordTimer is stored as a CountDownTimer. A new one is built on each start
                    // and each resume because a cancelled one is dropped.
                    timer = new RecordTimer(this, 10000000, 100);
                    timer.start();
                    recordingState = 0;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    // The microphone could not be started: the half-set recorder is let go.
                    if (recorder != null) {
                        recorder.release();
                        recorder = null;
                    }
                    activity.showError();
                }
                break;
            }

            case R.id.accept_recording: {
                // The dialog is prefilled with fileName and hides the extension. okText is
                // assigned twice, and the later ok string is the value it keeps. Without a file,
                // accept acts like back.
                if (outputFile.exists()) {
                    String path = outputFile.getAbsolutePath();
                    RenameAudioDialog dlg = new RenameAudioDialog();
                    dlg.setCancelable(true);
                    dlg.showExtension = false;
                    dlg.name = fileName;
                    dlg.okText = getString(R.string.rename);
                    dlg.setExtension("m4a");
                    dlg.okText = getString(R.string.ok);
                    dlg.listener = new RenameCallback(this, dlg);
                    dlg.show(activity.getSupportFragmentManager(), "RecordingName");
                    activity.currentDialog = dlg;
                }
                else {
                    onBackPressed();
                }
                break;
            }

            case R.id.stop_recording: {
                try {
                    // recordedTime keeps the take's length from elapsedTime. A null recorder also
                    // ends in the catch below, because NullPointerException is an Exception.
                    recorder.stop();
                    recordedTime = elapsedTime;
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    recordingState = 2;
                }
                catch (Exception ex) {
                    // A take too short to hold any audio cannot be stopped cleanly; it is dropped
                    // and the screen goes back to idle.
                    ex.printStackTrace();
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    outputFile.delete();
                    recordingState = -1;
                    activity.showError();
                }
                break;
            }

            case R.id.pause_recording: {
                if (recorder != null) {
                    // MediaRecorder.pause and resume exist only from API 24 (Android N), hence the
                    // SuppressLint. Older devices end the take with stop. In both branches a
                    // failure is printed and the state stays as it was.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        try {
                            recorder.pause();
                            recordedTime = elapsedTime;
                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                            }
                            recordingState = 1;
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        try {
                            recorder.stop();
                            recordedTime = elapsedTime;
                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                            }
                            recordingState = 2;
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                break;
            }

            case R.id.resume_recording: {
                // The resume button is visible only in state 1, which only the Android N pause
                // path reaches. Unlike start, this leaves recordedTime as it is.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    recorder.resume();
                    timer = new RecordTimer(this, 10000000, 100);
                    timer.start();
                    recordingState = 0;
                }
                break;
            }

            case R.id.play_recording: {
                if (outputFile.exists()) {
                    // Wraps the recorded file as an AudioItem with empty name fields so the
                    // activity's player can open it.
                    AudioItem clip = new AudioItem("", "", "m4a", outputFile.getAbsolutePath(), -1, true);
                    activity.showPlayer(clip);
                }
                break;
            }
        }
        updateButtons();
    }

    public final void saveRecording() {
        if (!activity.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Code 150 comes back through onPermissionGranted, which calls saveRecording again.
            activity.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 150);
            return;
        }
        // Hands the take to AudioUtils.startExportThread with the recordings path, fileName and
        // the M4A MIME type. The result comes back to this fragment through SaveCallback.
        AudioUtils.startExportThread(activity.getApplicationContext(), outputFile, AudioUtils.getRecordingsPath(), "AJ Recordings", fileName, "audio/x-m4a", new SaveCallback(this, 0));
    }

    @SuppressLint("NewApi") public final void prepareRecorder() {
        // Releasing the old recorder frees the microphone before a new one claims it, and deleting
        // the file means each take starts from nothing.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (outputFile.exists()) {
            outputFile.delete();
        }
        recorder = new MediaRecorder();
        // MediaRecorder needs the source set before the format, the format before the encoder, and
        // the output file before prepare, or it throws IllegalStateException. This records AAC in
        // MPEG-4 at 44.1 kHz, mono, 128 kbps.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioSamplingRate(44100);
        recorder.setAudioChannels(1);
        recorder.setAudioEncodingBitRate(128000);
        recorder.setOutputFile(outputFile.getAbsolutePath());
    }

    public final void updateButtons() {
        ImageButton acceptButton = (ImageButton) rootView.findViewById(R.id.accept_recording);
        ImageButton playButton = (ImageButton) rootView.findViewById(R.id.play_recording);
        ImageButton stopButton = (ImageButton) rootView.findViewById(R.id.stop_recording);
        ImageButton startButton = (ImageButton) rootView.findViewById(R.id.start_recording);
        ImageButton resumeButton = (ImageButton) rootView.findViewById(R.id.resume_recording);
        ImageButton pauseButton = (ImageButton) rootView.findViewById(R.id.pause_recording);

        // The default branch covers -1 and any unexpected value. Case 1 sets no text colour or
        // background, so the recording look stays.
        switch (recordingState) {
            default: {
                acceptButton.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);
                stopButton.setVisibility(View.GONE);
                startButton.setVisibility(View.VISIBLE);
                resumeButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.GONE);
                timeText.setTextColor(0xFF098859);
                timeContainer.setBackgroundResource(R.drawable.selector_record_circle_off);
                break;
            }

            case 0: {
                acceptButton.setVisibility(View.GONE);
                stopButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);
                startButton.setVisibility(View.GONE);
                resumeButton.setVisibility(View.GONE);
                // The pause button is shown only where the platform has MediaRecorder.pause.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    pauseButton.setVisibility(View.VISIBLE);
                }
                else {
                    pauseButton.setVisibility(View.GONE);
                }
                timeText.setTextColor(0xFF094939);
                timeContainer.setBackgroundResource(R.drawable.selector_record_circle_on);
                break;
            }

            case 1: {
                acceptButton.setVisibility(View.GONE);
                stopButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);
                startButton.setVisibility(View.GONE);
                resumeButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
                break;
            }

            case 2: {
                acceptButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.GONE);
                startButton.setVisibility(View.VISIBLE);
                resumeButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.GONE);
                timeText.setTextColor(0xFF098859);
                timeContainer.setBackgroundResource(R.drawable.selector_record_circle_off);
                break;
            }
        }
    }

    @Override public void onPermissionGranted(int requestCode) {
        // Codes 150 and 160 match the requests made in saveRecording and the start case; any other
        // code is ignored.
        switch (requestCode) {
            case 150: {
                saveRecording();
                break;
            }

            case 160: {
                handleAction(R.id.start_recording);
                break;
            }
        }
    }
}
