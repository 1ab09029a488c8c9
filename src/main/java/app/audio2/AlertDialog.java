/*
 * A dialog fragment that shows an optional title, an optional body and up to two buttons, each
 * filled from public fields the caller sets before showing it. onCreateView inflates the layout,
 * and onActivityCreated then reads the fields and hides any part whose text is null or empty. Both
 * buttons share one ClickListener built around this fragment. Every dismissal is forwarded to the
 * optional AlertListener.
 */
package app.audio2;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dranolio.audiojoiner.R;

import app.audio.ClickListener;

import androidx.appcompat.app.AppCompatDialogFragment;

public class AlertDialog extends AppCompatDialogFragment {

    public static final int DEFAULT_ID = 0;
    public AlertListener listener;
    /**
     * All four start as null. A null or empty value hides the matching view, so a caller only sets
     * the parts it wants shown.
     */
    public String okText, cancelText, title, body;

    public AlertDialog() {
        listener = null;
        okText = null;
        cancelText = null;
        title = null;
        body = null;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs once the view is created; getView() is the inflated diag_my_alert layout.
        super.onActivityCreated(savedInstanceState);

        View view = getView();
        // Built once and attached only to the buttons that stay visible below, so a hidden button
        // never receives clicks.
        ClickListener sharedListener = new ClickListener(this);

        if (title != null && !title.isEmpty()) {
            ((TextView) view.findViewById(R.id.alert_title)).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.alert_title)).setText(title);
        } else {
            view.findViewById(R.id.alert_title).setVisibility(View.GONE);
        }

        if (body != null && !body.isEmpty()) {
            ((TextView) view.findViewById(R.id.alert_body)).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.alert_body)).setText(body);
        } else {
            view.findViewById(R.id.alert_body).setVisibility(View.GONE);
        }

        Button okBtn = view.findViewById(R.id.alert_ok);
        Button cancelBtn = view.findViewById(R.id.alert_cancel);

        // A button without text is hidden and gets no listener. If both texts are null or empty,
        // the dialog shows no buttons at all.
        if (okText != null && !okText.isEmpty()) {
            okBtn.setText(okText);
            okBtn.setVisibility(View.VISIBLE);
            okBtn.setOnClickListener(sharedListener);
        } else {
            okBtn.setVisibility(View.GONE);
        }

        if (cancelText != null && !cancelText.isEmpty()) {
            cancelBtn.setText(cancelText);
            cancelBtn.setVisibility(View.VISIBLE);
            cancelBtn.setOnClickListener(sharedListener);
        } else {
            cancelBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.diag_my_alert, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Super runs first so the fragment finishes its own dismissal before the listener hears of
        // it. With a null listener, dismissal is silent.
        super.onDismiss(dialog);

        if (listener != null) {
            listener.onDismiss();
        }
    }

}
