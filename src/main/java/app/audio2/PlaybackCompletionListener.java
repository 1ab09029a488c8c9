/*
 * Resets a PlayerDialog when its MediaPlayer reaches the end. It pauses and rewinds to zero, then
 * returns the time text, the seek bar and the play button to their starting state.
 */
package app.audio2;

import android.media.MediaPlayer;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener
{
    public final PlayerDialog owner;

    @Override
    public final void onCompletion(final MediaPlayer mp) {
        owner.player.pause();

        // rewind playback to start
        owner.player.seekTo(0);
        owner.updateTimeText(0.0f);

        if (owner.seekBar.getProgress() != 0) {
            this.owner.seekBar.setProgress(0);
        }

        this.owner.updatePlayButton(false);
    }

    public PlaybackCompletionListener(final PlayerDialog owner) {
        this.owner = owner;
    }
}
