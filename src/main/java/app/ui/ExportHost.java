package app.ui;

import com.dranolio.fragments.MainFragment;

import app.audio2.ExportDialog;

/**
 * An {@link ExportDialog.ExportListener} implementation associated with the
 * main audio editing screen.
 */
public class ExportHost implements ExportDialog.ExportListener {
    // Field(s)
    public final MainFragment fragment;

    /**
     * Creates an export listener scoped to the supplied fragment.
     *
     * @param fragment The fragment that requested the export operation.
     */
    public ExportHost(MainFragment fragment) {
        // The main screen fragment that requested the export.
        this.fragment = fragment;
    }
}
