/*
 * Plays one AudioItem in a dialog with a play/pause button, a seek bar measured in milliseconds,
 * and current and total time labels. onActivityCreated wires the views and posts a PlayerTask that
 * creates and starts the MediaPlayer. While playing, the shared progressUpdater reposts itself
 * every 10 ms to move the seek bar and the time label. Dragging the bar pauses playback and
 * resumes on release only if it was playing. The caller sets track and durationSeconds before the
 * view is created, and onDismiss releases the player.
 */
package app.audio2;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dranolio.audiojoiner.MainActivity;
import com.dranolio.audiojoiner.R;

import app.audio.AudioItem;
import app.audio.ClickListener;

import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.Locale;

public class PlayerDialog extends AppCompatDialogFragment
{
    public static final int DEFAULT_POSITION;

    /**
     * Records whether audio was playing when a seek drag began; the end of the drag reads it.
     */
    public boolean wasPlaying;
    public float durationSeconds;
    /**
     * Holds the whole seconds last written to the current-time label, so the label is redrawn only
     * when that value changes.
     */
    public int lastSeconds;

    public AudioItem track;
    public MainActivity activity;
    public MediaPlayer player;
    public TextView currentTimeView;
    public SeekBar seekBar;
    public View rootView;

    public interface PlayerListener {

    }
    public PlayerListener listener;

    /**
     * A single mode-2 PlayerTask is created in the constructor, so every postDelayed call reuses
     * the same runnable.
     */
    public final Runnable progressUpdater;

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        rootView = getView();
        activity = (MainActivity) getActivity();


        // With no track, dismissal is posted rather than done immediately, so it runs after this
        // lifecycle callback returns.
        if (track == null) {
            rootView.post(new PlayerTask(this, 0));
            return;
        }


        final ClickListener clickListener = new ClickListener(this);
        this.currentTimeView = (TextView) rootView.findViewById(R.id.player_curr_time);
        rootView.findViewById(R.id.player_play_pause).setOnClickListener(clickListener);
        (this.seekBar = (SeekBar) rootView.findViewById(R.id.player_slider)).setOnSeekBarChangeListener((android.widget.SeekBar.OnSeekBarChangeListener)new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int n, final boolean b) {
                // Only user drags update the label here, for example progress 65400 gives 65.4 s
                // and shows 1:05. The periodic updater sets the label itself.
                if (b) {
                    PlayerDialog.this.updateTimeText(n / 1000.0f);
                }
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                // The player stays null until the posted start task runs, so a drag before then
                // only moves the bar.
                if (PlayerDialog.this.player != null) {
                    PlayerDialog.this.wasPlaying = PlayerDialog.this.player.isPlaying();
                }
                if (PlayerDialog.this.player != null) {
                    PlayerDialog.this.player.pause();
                    PlayerDialog.this.updatePlayButton(false);
                }
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                // Seek bar progress is in milliseconds, the same unit seekTo expects.
                if (PlayerDialog.this.player != null) {
                    final int progress = seekBar.getProgress();
                    PlayerDialog.this.player.seekTo(progress);
                }
                // If audio was paused when the drag began, the position changes but playback stays
                // paused.
                if (PlayerDialog.this.wasPlaying) {
                    PlayerDialog.this.startPlayback();
                }
            }
        });

        final String displayName = this.track.title;
        ((TextView) rootView.findViewById(R.id.player_title)).setText((CharSequence)displayName);

        final float n = durationSeconds;
        // Minutes and seconds both come from the rounded whole seconds, so 119.6 seconds shows as
        // 2:00; seconds are zero-padded, so 65 seconds shows as 1:05.
        final int seconds = Math.round(n);
        final int minutes = seconds / 60;
        final int secs = seconds - minutes * 60;
        // The bar's maximum is the duration in milliseconds, truncated, so 119.6 s gives 119600.
        final int n4 = (int)((float)n * 1000.0f);
        seekBar.setMax(n4);
        ((TextView) rootView.findViewById(R.id.player_tot_time)).setText(String.format(Locale.ENGLISH, "%d:%02d", minutes, secs));
        // Creating the player is posted, so it runs after this callback finishes.
        rootView.post(new PlayerTask(this, 1));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.diag_custom_player, container, false);
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);

        // The player may never have been created, so it is checked first. Setting it to null
        // afterwards makes the updater and the seek handlers skip it.
        if (this.player != null) {
            this.player.stop();
            this.player.release();
            this.player = null;
        }
    }

    static {
        DEFAULT_POSITION = 0;
    }

    public PlayerDialog() {
        this.wasPlaying = false;
        this.durationSeconds = 0.0f;
        this.listener = null;
        this.player = null;
        // Mode 2 selects PlayerTask's progress-refresh branch.
        this.progressUpdater = (Runnable)new PlayerTask(this, 2);
    }

    /**
     * Does nothing until the player exists. Otherwise it starts the progress loop after 10 ms.
     */
    public final void startPlayback() {
        if (this.player != null) {
            this.player.start();
            this.updatePlayButton(true);
            this.rootView.postDelayed(this.progressUpdater, 10L);
        }
    }

    public final void updatePlayButton(final boolean b) {
        final ImageButton imageButton = (ImageButton) this.rootView.findViewById(R.id.player_play_pause);
        if (b) {
            imageButton.setImageResource(R.drawable.ic_pause_24dp);
        }
        else {
            imageButton.setImageResource(R.drawable.ic_play_24dp);
        }
    }

    /**
     * The argument is in seconds and is rounded to whole seconds before formatting.
     */
    public final void updateTimeText(final float n) {
        final int seconds = Math.round(n);
        final int minutes = seconds / 60;
        final int secs = seconds - minutes * 60;
        // lastSeconds holds the whole seconds last shown and starts at 0, so a first value of 0
        // does not redraw the text; any change of minutes or seconds does.
        if (seconds != this.lastSeconds) {
            this.currentTimeView.setText(String.format(Locale.ENGLISH, "%d:%02d", minutes, secs));
            this.lastSeconds = seconds;
        }
    }
}
