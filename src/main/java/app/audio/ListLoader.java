/*
 * Queries the audio media store and turns its rows into SongItem objects. queryAudio builds a
 * cursor filtered by the current search text or, with none, by a path exclusion. appendRows walks
 * such a cursor into a list and tags each item with the storage it came from. Neither method
 * closes the cursor, so the caller owns it.
 */
package app.audio;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.dranolio.audiojoiner.MainActivity;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;

public class ListLoader extends AndroidViewModel
{
    /**
     * Every column appendRows looks up must be listed here, or getColumnIndexOrThrow throws.
     */
    public static final String[] PROJECTION = new String[] { "_id", MainActivity.displayNameColumn, "_data", "artist", "album", "is_ringtone", "is_music", "is_alarm", "is_notification" };
    public MutableLiveData<ArrayList<SongItem>> songs;
    public Application application;
    public String searchQuery;
    
    public ListLoader(final Application context) {
        super(context);
        this.searchQuery = "";
        this.application = context;
    }
    
    /**
     * Reads from the cursor's current position onward, so a fresh cursor is read in full. Rows
     * without a file path are skipped, titles lose their audio extension, and flag columns count
     * as true when above 0.
     */
    public final void appendRows(final Cursor cursor, final ArrayList<SongItem> list, final boolean external) {
        while (cursor.moveToNext()) {
            final String path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            if (path == null) {
                continue;
            }
            final String displayTitle = cursor.getString(cursor.getColumnIndexOrThrow(MainActivity.displayNameColumn));
            final String title = AudioUtils.stripAudioExtension(displayTitle);
            final String artist = cursor.getString(cursor.getColumnIndexOrThrow("artist"));
            final String album = cursor.getString(cursor.getColumnIndexOrThrow("album"));
            final boolean isRingtone = cursor.getInt(cursor.getColumnIndexOrThrow("is_ringtone")) > 0;
            final boolean isMusic = cursor.getInt(cursor.getColumnIndexOrThrow("is_music")) > 0;
            final boolean isAlarm = cursor.getInt(cursor.getColumnIndexOrThrow("is_alarm")) > 0;
            final boolean isNotification = cursor.getInt(cursor.getColumnIndexOrThrow("is_notification")) > 0;
            final long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            list.add(new SongItem(path, title, artist, album, isRingtone, isMusic, isAlarm, isNotification, id, external));
        }
    }
    
    /**
     * n equal to 2 selects internal storage; any other value selects external.
     */
    public final Cursor queryAudio(final int n) {
        Uri uri;
        if (n == 2) {
            uri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
        }
        else {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
        final ArrayList<String> list = new ArrayList<String>();
        String selection;
        if (this.searchQuery != null && this.searchQuery.length() > 0) {
            // The wrapped pattern is written back into searchQuery, so each call wraps it again:
            // "rock" becomes "%rock%", then "%%rock%%", which LIKE matches the same way.
            this.searchQuery = "%" + this.searchQuery.toLowerCase() + "%";
            selection = "((" + MainActivity.displayNameColumn + " LIKE ?) OR (ARTIST LIKE ?) OR (ALBUM LIKE ?))";
            list.add(this.searchQuery);
            list.add(this.searchQuery);
            list.add(this.searchQuery);
        }
        else {
            // With no search text, files whose path contains espeak-data/scratch are left out.
            list.add("%espeak-data/scratch%");
            selection = "(_DATA NOT LIKE ?)";
        }
        // Sorted by display name ascending; ContentResolver.query may return null, which callers
        // must check.
        return this.application.getContentResolver().query(uri, ListLoader.PROJECTION, selection, list.toArray(new String[0]), MainActivity.displayNameColumn + " ASC");
    }
}
