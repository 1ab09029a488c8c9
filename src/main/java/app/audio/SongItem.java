/*
 * Holds one audio track's file path, tags, sound-type flags and media store id, and builds a
 * content URI string for the track when it has a media store row.
 */
package app.audio;

import android.content.ContentUris;
import android.provider.MediaStore;

public class SongItem {
    public String path;
    public String title;
    public String artist;
    public String album;
    public String uri = null;
    public boolean isRingtone;
    public boolean isAlarm;
    public boolean isChecked = false;
    public boolean isNotification;
    public long id;
    public boolean isExternal;

    /**
     * isMusic is not stored; isChecked keeps false.
     */
    public SongItem(String path, String title, String artist, String album, boolean isRingtone, boolean isMusic, boolean isAlarm, boolean isNotification, long id, boolean isExternal) {
        this.path = path;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.isRingtone = isRingtone;
        this.isAlarm = isAlarm;
        this.isNotification = isNotification;
        this.id = id;
        this.isExternal = isExternal;
        // An id of -1 means the track has no media store row, so uri stays null. Otherwise the id
        // is appended to the external or internal audio collection URI. For example, id 42 with
        // isExternal true gives the external audio URI followed by /42.
        if (id != -1L)
            this.uri = ContentUris.withAppendedId(isExternal ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI: MediaStore.Audio.Media.INTERNAL_CONTENT_URI, id).toString();
    }
}
