/*
 * Pairs a progress dialog with a mode number for FolderCopier copies. The shown callers pass mode
 * 0 when saving as a new project, 1 when saving over the current one and 2 when loading one.
 */
package app.audio;

import app.audio2.ProgressDialog;

import com.dranolio.audiojoiner.FolderCopier;

public final class ProgressCallback implements FolderCopier.CopyCallback {
    public final ProgressDialog callback;
    public final int mode;

    public ProgressCallback(ProgressDialog c, int mode) {
        this.mode = mode;
        switch (mode) {
            case 0: callback = c;                             break;
            case 1: callback = c;                             break;
            case 2: callback = c;                             break;
            default: callback = c;                            break;
        }
    }
}
