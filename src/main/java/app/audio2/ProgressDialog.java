/*
 * A dialog fragment that shows a progress bar with a percentage label, an optional top line and an
 * optional cancel button. onActivityCreated looks up the label and the bar, starts the bar as
 * indeterminate and applies max; setProgress later switches it to determinate and updates both.
 * Cancel dismisses the dialog and then calls the listener's onCancel. Every dismissal also reaches
 * onDismiss, so a cancel produces both callbacks.
 */
package app.audio2;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dranolio.audiojoiner.R;

import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.Locale;

public class ProgressDialog extends AppCompatDialogFragment {

    public AlertListener listener;
    public int max;
    public String topText, cancelText;

    public TextView leftText;
    public ProgressBar progressBar;

    /**
     * Must only be called after onActivityCreated has run, because leftText and progressBar stay null until then.
     * Example: value 42 shows "42%".
     */
    public void setProgress(int value) {
        // The label shows the raw value followed by a percent sign, so it is a true percentage
        // only when max is 100. With max 200 and value 100, the bar is half full but the label
        // reads "100%".
        String text = String.format(Locale.US, "%d%%", value);
        leftText.setText(text);

        // The first call turns the spinning indeterminate bar into a determinate one; later calls
        // skip this step.
        if (progressBar.isIndeterminate()) {
            progressBar.setIndeterminate(false);
        }
        progressBar.setProgress(value);
    }

    public ProgressDialog() {
        listener = null;
        // Must be set before the dialog is shown; onActivityCreated copies it to the bar only once.
        max = 100;
        topText = "";
        cancelText = "";
        leftText = null;
        progressBar = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();
        leftText = view.findViewById(R.id.left_text);
        progressBar = view.findViewById(R.id.bar);
        progressBar.setIndeterminate(true);
        progressBar.setMax(max);

        // Only the cancel button's id is handled. A click on any other view this listener is
        // attached to does nothing.
        View.OnClickListener sharedListener = v -> {
            if (v.getId() == R.id.alert_cancel) {
                dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        };

        // A null or empty topText hides the top line entirely.
        if (topText != null && !topText.isEmpty()) {
            ((TextView) view.findViewById(R.id.top_text)).setText(topText);
        } else {
            view.findViewById(R.id.top_text).setVisibility(View.GONE);
        }

        // cancelText only decides whether the button is shown. The button keeps the label defined
        // in the layout.
        if (cancelText != null && !cancelText.isEmpty()) {
            view.findViewById(R.id.alert_cancel).setOnClickListener(sharedListener);
        } else {
            view.findViewById(R.id.alert_cancel).setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.diag_my_progress, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (listener != null) {
            listener.onDismiss();
        }
    }
}
