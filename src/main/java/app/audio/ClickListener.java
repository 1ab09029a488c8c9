/*
 * Routes clicks for several screens and dialogs through one listener. The constructor overload
 * stores the target object and a kind code, and onClick switches on that code, casts target back
 * to the matching type and calls into it. Code 0 is MainActivity, 1 to 3 are the player, exit and
 * alert dialogs, and 4 to 7 are the song chooser, main, recorder and recordings fragments. A
 * listener must be built through the overload for its target's type, or the casts in onClick fail.
 */
package app.audio;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import app.audio2.AlertDialog;
import app.audio2.AlertListener;
import app.audio2.ExitAdDialog;
import app.audio2.PlayerDialog;
import app.ui.BaseFragment;
import app.ui.MainExitListener;

import com.dranolio.audiojoiner.JNI;
import com.dranolio.audiojoiner.MainActivity;
import com.dranolio.audiojoiner.R;
import com.dranolio.fragments.ChooseSongFragment;
import com.dranolio.fragments.MainFragment;
import com.dranolio.fragments.MyProjectsFragment;
import com.dranolio.fragments.RecordVoiceFragment;
import com.dranolio.fragments.RecordingsFragment;

public final class ClickListener implements View.OnClickListener {
    public final Object target;
    /**
     * Picks the onClick branch; it is set by the constructor that was used and never changes
     * afterwards.
     */
    public final int kind;

    public ClickListener(MainActivity t) { target = t; kind = 0; }
    public ClickListener(ChooseSongFragment t) { target = t; kind = 4; }
    public ClickListener(MainFragment t) { target = t; kind = 5; }
    public ClickListener(RecordVoiceFragment t) { target = t; kind = 6; }
    public ClickListener(RecordingsFragment t) { target = t; kind = 7; }
    public ClickListener(PlayerDialog t) { target = t; kind = 1; }
    public ClickListener(ExitAdDialog t) { target = t; kind = 2; }
    public ClickListener(AlertDialog t) { target = t; kind = 3; }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0: {
                MainActivity a = (MainActivity) target;
                BaseFragment f = a.currentFragment;
                // A click shows something only on the projects and main screens; anywhere else it
                // is ignored. The clicked view must be a TextView, and an empty text shows no
                // alert.
                if (f instanceof MyProjectsFragment || f instanceof MainFragment) {
                    String val = ((TextView) v).getText().toString();
                    if (!val.isEmpty())
                        a.showAlert(null, val);
                }
                break;
            }
            case 1: {
                PlayerDialog d = (PlayerDialog) target;
                int id = v.getId();
                // Play/pause toggles: a playing player is paused and its button redrawn as not
                // playing, and a stopped one goes to startPlayback. With no player the click does
                // nothing.
                if (id == R.id.player_play_pause) {
                    if (d.player != null) {
                        if (d.player.isPlaying()) {
                            if (d.player != null) {
                                d.player.pause();
                                d.updatePlayButton(false);
                            }
                        } else {
                            d.startPlayback();
                        }
                    }
                }
                break;
            }
            case 2: {
                ExitAdDialog d = (ExitAdDialog) target;
                int id = v.getId();
                if (id == R.id.ok) {
                    d.dismiss();
                    MainExitListener l = (MainExitListener) d.listener;
                    // A dialog recreated after rotation has no listener; it exits its own activity.
                    MainActivity a = l != null ? l.fragment.mainActivity : (MainActivity) d.getActivity();
                    a.prepareExit();
                    JNI.setAudioSources(null);
                    a.finish();
                } else if (id == R.id.cancel) {
                    d.dismiss();
                }
                break;
            }
            case 3: {
                AlertDialog d = (AlertDialog) target;
                int id = v.getId();
                // Both buttons dismiss the dialog first and then call onConfirm or onCancel; with
                // no listener the button only dismisses.
                if (id == R.id.alert_ok) {
                    d.dismiss();
                    AlertListener l = d.listener;
                    if (l != null)
                        l.onConfirm();
                } else if (id == R.id.alert_cancel) {
                    d.dismiss();
                    AlertListener l = d.listener;
                    if (l != null)
                        l.onCancel();
                }
                break;
            }
            case 4: {
                ChooseSongFragment f = (ChooseSongFragment) target;
                switch (v.getId()) {
                    case R.id.fab_check:
                        // The static saveChanges flag, which the save tasks reset to false, is
                        // raised before the chosen songs are handed back.
                        MainActivity.saveChanges = true;
                        f.returnSelectedSongs(f.selectedSongs);
                        break;

                    case R.id.fab_open_saf:
                        // The document picker needs KitKat (API 19) or later; on older systems
                        // this button does nothing. It asks for one openable audio file, and the
                        // result comes back to the fragment under request code 3.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("audio/*");
                            try {
                                f.startActivityForResult(intent, 3);
                            } catch (Exception e) {
                                e.printStackTrace();
                                f.activity.showError();
                            }
                        }
                        break;

                    case R.id.fab_mic:
                        f.navigateTo(R.id.destination_record_voice);
                        break;
                }
                break;
            }
            case 5:
                ((MainFragment) target).exportAudio();
                break;
            case 6:
                // The recorder fragment decides what each of its buttons does from the view id.
                RecordVoiceFragment f = (RecordVoiceFragment) target;
                f.handleAction(v.getId());
                break;
            case 7:
                ((RecordingsFragment) target).navigateTo(R.id.destination_record_voice);
                break;
        }
    }
}
