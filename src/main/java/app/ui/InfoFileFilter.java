package app.ui;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filter that only accepts the {@code info.txt} file inside a project
 * directory.
 */
public final class InfoFileFilter implements FilenameFilter {
    // Field(s)
    public static final InfoFileFilter INFO_FILTER = new InfoFileFilter();

    @Override
    public final boolean accept(File file, String name) {
        // The whole name must match, so names such as "info.txt.bak" are rejected.
        return name.matches("info\\.txt");
    }
}
