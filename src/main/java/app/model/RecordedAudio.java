package app.model;

import com.dranolio.audiojoiner.MainActivity;

/**
 * One audio of the project. A mediaId of -1 means it has no media store entry; nativeId is its
 * index in the native source table, -1 while it has none.
 */
public class RecordedAudio {
    public String title, path;
    public long mediaId;
    public boolean isExternal;
    public int nativeId = -1;
    /**
     * True by default, so removeItem releases the audio by path unless this is set to false.
     */
    public boolean fromSource = true;

    public RecordedAudio(MainActivity activity, String path, String title, long id, boolean external) {
        this.path = path;
        this.title = title;
        this.mediaId = id;
        this.isExternal = external;
    }

    /**
     * baseName becomes the title. The item gets mediaId -1 and counts as external.
     */
    public RecordedAudio(MainActivity activity, String displayName, String baseName, String extension, String path) {
        this(activity, path, baseName, -1L, true);
    }

    /**
     * Only nativeId is reset here. The native side is released by the JNI calls in removeItem.
     */
    public void release() {
        nativeId = -1;
    }
}
