/*
 * Reports a MediaPlayer error to the user as a toast on the owning dialog's activity.
 */
package app.audio2;

import android.media.MediaPlayer;

import com.dranolio.audiojoiner.R;

import app.audio.AudioUtils;

public final class PlaybackErrorListener implements MediaPlayer.OnErrorListener
{
    public final PlayerDialog owner;

    @Override
    public final boolean onError(final MediaPlayer mp, final int what, final int extra) {
        AudioUtils.showToast(this.owner.activity, R.string.something_went_wrong, Boolean.FALSE);

        // Returning false marks the error as unhandled, so MediaPlayer then also calls its
        // completion listener, which resets the dialog.
        return false;
    }

    public PlaybackErrorListener(final PlayerDialog owner) {
        this.owner = owner;
    }
}
