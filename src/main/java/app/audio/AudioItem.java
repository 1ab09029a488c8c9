/*
 * Describes one playable audio entry and turns it into a Uri. A mediaId of -1 marks an item known
 * only by its file path. Any other id is a row in the external or internal audio media store,
 * chosen by the external flag. resolveUri picks the form a caller should hand on, and getMediaUri
 * is its fallback.
 */
package app.audio;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

public class AudioItem
{
    public String artist, path;
    public boolean external, selected = false, marked = false, isAppFile = false;
    public long mediaId;
    public String title;
    
    public AudioItem(String name, String artist, String format, String path, long id, boolean external)
    {
        this.title = name;
        this.artist = artist;
        this.path = path;
        this.mediaId = id;
        this.external = external;
        if (id != -1) {
            Uri uri = ContentUris.withAppendedId(external ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.INTERNAL_CONTENT_URI, id);
            String uriString = uri.toString();
        }
    }
    
    /**
     * A media store id wins. Otherwise a readable file gives a file Uri up to API 23 and a
     * FileProvider Uri after it. Every other case falls back to getMediaUri, which for id -1 also
     * yields a plain file Uri.
     */
    public Uri resolveUri(Context context)
    {
        Uri uri;
        if (mediaId != -1)
            uri = this.getMediaUri();
        else if (AudioUtils.canAccessFile(context, new File(this.path))) {
            if (AudioUtils.canAccessFile(context, new File(this.path))) {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
                    uri = Uri.fromFile(new File(this.path));
                else {
                    try {
                        File file = new File(this.path);
                        uri = FileProvider.getUriForFile(context, "com.dranolio.audiojoiner.provider", file);
                    } catch (Exception e) {
                        // getUriForFile throws when the path lies outside the provider's
                        // configured roots, and the media Uri is used instead.
                        uri = this.getMediaUri();
                    }
                }
            } else
                uri = this.getMediaUri();
        } else
            uri = this.getMediaUri();
        
        return uri;
    }
    
    public Uri getMediaUri()
    {
        Uri uri;
        if (this.mediaId != -1)
            uri = ContentUris.withAppendedId(this.external ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.INTERNAL_CONTENT_URI, this.mediaId);
        else
            uri = Uri.fromFile(new File(this.path));
        
        return uri;
    }
}
