/*
 * One Runnable serves three jobs chosen by mode. Mode 0 dismisses the dialog. Mode 1 creates,
 * prepares and starts the MediaPlayer for the dialog's track. Any other mode copies the player
 * position into the seek bar and time label. The refresh mode reschedules itself through the
 * dialog's progressUpdater only while the player is playing, so the loop stops once playback
 * pauses or ends.
 */
package app.audio2;

import android.content.Intent;
import android.media.MediaPlayer;

import com.dranolio.audiojoiner.MainActivity;

import app.audio.AudioItem;
import app.audio.ProjectCallbackPair;

public final class PlayerTask implements Runnable
{
    public final int mode;
    public final PlayerDialog owner;

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                this.owner.dismiss();
                return;
            }
            case 1: {
                // create player and start playback
                this.owner.player = new MediaPlayer();
                try {
                    this.owner.player.setDataSource(this.owner.activity, this.owner.track.getMediaUri());
                    // prepare() is synchronous and runs on the thread the view posts to, so that
                    // thread waits until the source is ready.
                    this.owner.player.prepare();
                    this.owner.player.setOnCompletionListener(new PlaybackCompletionListener(this.owner));
                    this.owner.player.setOnErrorListener(new PlaybackErrorListener(this.owner));
                    this.owner.startPlayback();
                }
                catch (Exception ex) {
                    // When a listener is set, it must be a ProjectCallbackPair whose owner is the
                    // MainActivity and whose payload is the AudioItem. Without a listener the
                    // failure produces no message.
                    if (this.owner.listener != null) {
                        this.owner.dismiss();
                        final PlayerDialog.PlayerListener listener = this.owner.listener;
                        final MainActivity owner = (MainActivity)((ProjectCallbackPair)listener).owner;
                        final AudioItem file = (AudioItem)((ProjectCallbackPair)listener).payload;
                        // playback failed here, so hand the audio over to another app
                        try {
                            final Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(file.resolveUri(owner), "audio/*");
                            // The read grant lets the receiving app open the content URI.
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            owner.startActivityForResult(intent, 0);
                        }
                        catch (Exception ex2) {
                            owner.showError();
                        }
                    }
                }
                return;
            }
            default: {
                if (this.owner.player != null) {
                    // Position is converted from milliseconds to seconds for the label and back to
                    // milliseconds for the bar, for example 65432 ms gives 65.432 s and progress
                    // 65432.
                    final float n = this.owner.player.getCurrentPosition() / 1000.0f;
                    final int n2 = (int)(1000.0f * n);
                    if (this.owner.seekBar.getProgress() != n2) {
                        this.owner.seekBar.setProgress(n2);
                    }
                    this.owner.updateTimeText(n);

                    if (this.owner.player.isPlaying()) {
                        this.owner.rootView.postDelayed(this.owner.progressUpdater, 10L);
                    }
                }
                return;
            }
        }
    }

    public PlayerTask(final PlayerDialog owner, final int n) {
        this.mode = n;
        this.owner = owner;
    }
}
