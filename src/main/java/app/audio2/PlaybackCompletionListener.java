package app.audio2;

import android.media.MediaPlayer;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener
{
    public final PlayerDialog owner;

    @Override
    public final void onCompletion(final MediaPlayer mp) {
        final PlayerDialog owner = this.owner;
        // Pausing and seeking to 0 keeps the player ready so the play button can restart from the
        // beginning.
        owner.player.pause();

        // rewind playback to start
        owner.player.seekTo(0);
        final PlayerDialog owner2 = this.owner;
        owner2.updateTimeText(0.0f);
        final PlayerDialog owner3 = this.owner;
        final int n = (int)0.0f;

        // Only calls setProgress when the value changes.
        if (owner3.seekBar.getProgress() != n) {
            this.owner.seekBar.setProgress(n);
        }

        this.owner.updatePlayButton(false);
    }

    public PlaybackCompletionListener(final PlayerDialog owner) {
        this.owner = owner;
    }
}
