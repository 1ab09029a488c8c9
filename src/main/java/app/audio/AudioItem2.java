package app.audio;

import android.content.ContentUris;
import android.provider.MediaStore;

public class AudioItem2 {
    public String title;
    public String artist;
    public String format;
    public String path;
    public String uri = null;
    public boolean isExternal;
    public boolean isEnabled;
    public boolean isChecked = false;
    public boolean isSelected;
    public long id;
    public boolean isExternalStorage;

    /**
     * isChecked is not copied from the argument; the field keeps false.
     */
    public AudioItem2(String title, String artist, String format, String path, boolean isExternal, boolean isChecked, boolean isEnabled, boolean isSelected, long id, boolean isExternalStorage) {
        this.title = title;
        this.artist = artist;
        this.format = format;
        this.path = path;
        this.isExternal = isExternal;
        this.isEnabled = isEnabled;
        this.isSelected = isSelected;
        this.id = id;
        this.isExternalStorage = isExternalStorage;
        // The content uri is only built for MediaStore items; app files with id -1 keep a null
        // uri.
        if (id != -1L)
            this.uri = ContentUris.withAppendedId(isExternalStorage ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI: MediaStore.Audio.Media.INTERNAL_CONTENT_URI, id).toString();
    }
}
