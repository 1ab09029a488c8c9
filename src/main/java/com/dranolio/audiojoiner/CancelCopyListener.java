/*
 * Alert listener that sets the static FolderCopier.cancelled flag when the alert is cancelled;
 * confirm and dismiss do nothing.
 */
package com.dranolio.audiojoiner;

import app.audio2.AlertListener;

public class CancelCopyListener implements AlertListener {

    public CancelCopyListener(MainActivity activity) {
    }

    @Override
    public void onConfirm() {

    }

    @Override
    public void onCancel() {
        FolderCopier.cancelled = true;
    }

    @Override
    public void onDismiss() {

    }

}
