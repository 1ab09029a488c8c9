/*
 * Outcome callbacks that the dialogs invoke on their listener.
 */
package app.audio2;

public interface AlertListener {
    void onConfirm();

    void onCancel();

    void onDismiss();
}
