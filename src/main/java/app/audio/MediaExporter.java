/*
 * Publishes a finished audio file to the shared media store and reports the resulting Uri to a
 * callback. Under scoped storage it inserts a new entry, copies the bytes into it and deletes the
 * source. Otherwise it inserts a row that points at the file's existing path and keeps the row
 * only if the stored path exists. When neither yields a Uri, the file is moved into the app's
 * recordings or audio folder under a unique name, and the callback receives null. run does all
 * this I/O synchronously, on whatever thread calls it.
 */
package app.audio;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.dranolio.audiojoiner.R;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.TimeZone;

public final class MediaExporter implements Runnable
{
    public final String album;
    public final File file;
    public final Context context;
    public final UriCallback callback;
    public final String relativePath;
    public final String displayName;
    public final String mimeType;
    
    public MediaExporter(final File file, final Context context, final String relativePath, final String displayName, final String mimeType, final String album, final UriCallback callback) {
        this.file = file;
        this.context = context;
        this.relativePath = relativePath;
        this.displayName = displayName;
        this.mimeType = mimeType;
        this.album = album;
        this.callback = callback;
    }
    
    @Override
    public final void run() {
        Uri uri = null;
        if (AudioUtils.requiresScopedStorage()) {
            // The display name is made unique within relativePath and takes the source file's
            // extension, e.g. "mix" with "/x/y.m4a" gives a name built from "mix" and ending
            // ".m4a".
            final String uniqueDisplayName = AudioUtils.uniqueDisplayName(context, relativePath, displayName, "." + AudioUtils.getFileExtension(file.getAbsolutePath()));
            final ContentResolver contentResolver = context.getContentResolver();
            final ContentValues contentValues = new ContentValues();
            contentValues.put("_display_name", uniqueDisplayName);
            contentValues.put("owner_package_name", "com.dranolio.audiojoiner");
            contentValues.put("mime_type", mimeType);
            contentValues.put("relative_path", relativePath);
            // Insert and copy run under the shared AudioListViewModel LOCK, so they do not
            // interleave with other code holding that lock.
            synchronized (AudioListViewModel.LOCK) {
                final Uri insert = contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues);
                if (insert != null) {
                    try {
                        // Both streams are closed however the copy ends; a failed copy goes on to
                        // the catch below and keeps the source file.
                        try (final OutputStream openOutputStream = contentResolver.openOutputStream(insert);
                             final InputStream inputStream = contentResolver.openInputStream(Uri.fromFile(file))) {
                            // Copies in 4096-byte chunks until read returns -1 at end of stream.
                            final byte[] array = new byte[4096];
                            while (true) {
                                final int read = inputStream.read(array, 0, 4096);
                                if (read < 0) {
                                    break;
                                }
                                openOutputStream.write(array, 0, read);
                            }
                        }
                        // The scan request, source deletion and uri assignment happen only after a
                        // full copy; any earlier failure leaves uri null.
                        context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", insert));
                        file.delete();
                        uri = insert;
                    }
                    catch (Exception ex2) {
                        // A failed open, copy or close removes the half-made entry, so no empty or
                        // truncated item stays in the media store.
                        contentResolver.delete(insert, null, null);
                    }
                }
            }
        }
        else {
            final String appName = context.getResources().getString(R.string.app_name);
            // Seconds since the epoch in UTC, e.g. 12345678 ms becomes 12345 s.
            final long n2 = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000L;
            // Duration and size are read from the file itself, so it must already be complete.
            final long n = AudioUtils.getAudioDuration(context, file);
            final long length = file.length();
            final ContentValues contentValues = new ContentValues();
            contentValues.put("title", displayName);
            contentValues.put("artist", appName);
            contentValues.put("album", album);
            contentValues.put("_size", Long.valueOf(length));
            contentValues.put("duration", Long.valueOf(n));
            if (mimeType != null) {
                contentValues.put("mime_type", mimeType);
            }
            contentValues.put("date_added", Long.valueOf(n2));
            // This branch records the file's current location instead of copying it, so the file
            // is not deleted on success.
            contentValues.put("_data", file.getAbsolutePath());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                contentValues.put("owner_package_name", "com.dranolio.audiojoiner");
            }
            final ContentResolver contentResolver = context.getContentResolver();
            uri = contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues);
            if (uri != null) {
                String dataPath;
                // The row is read back and kept only if its stored _data path names an existing
                // file; otherwise it is deleted and uri reset to null.
                final Cursor query = context.getContentResolver().query(uri, new String[] { "_data" }, null, null, null);
                if (query != null && query.moveToFirst()) {
                    dataPath = query.getString(query.getColumnIndex("_data"));
                    query.close();
                }
                else {
                    if (query != null) {
                        query.close();
                    }
                    dataPath = null;
                }
                if (dataPath != null && new File(dataPath).exists()) {
                    context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri));
                }
                else {
                    contentResolver.delete(uri, null, null);
                    uri = null;
                }
            }
        }
        // the media store entry could not be created: keep the file in the app's own folder
        if (uri == null) {
            File file4;
            // Recordings go to the recordings folder and anything else to the audio folder, chosen
            // by comparing relativePath.
            if (relativePath.equals(AudioUtils.getRecordingsPath())) {
                file4 = AudioUtils.getRecordingsDir(context);
            }
            else {
                file4 = AudioUtils.getAudioDir(context);
            }
            final File parentFile = new File(file4, file.getName());
            // Copies when the file lies outside the target folder and deletes the source only
            // after a successful copy; a file already there is left in place.
            if (!parentFile.getParentFile().equals(file.getParentFile()) && AudioUtils.copyFile(file, parentFile)) {
                file.delete();
            }
            final String replace = parentFile.getAbsolutePath();
            // Extension of the target path, e.g. "/d/take.m4a" gives "m4a".
            final String substring = replace.substring(replace.lastIndexOf(".") + 1);
            final File obj2 = new File(replace);
            Uri.fromFile(obj2);
            try {
                final String uniqueDisplayName2 = AudioUtils.uniqueDisplayName(context, relativePath, displayName, "." + substring);
                final File file5 = new File(obj2.getParentFile(), uniqueDisplayName2);
                // First tries the unique display name; if that rename fails, a name from
                // uniqueFilePath, built on the extension-stripped name, is tried once.
                if (!obj2.renameTo(file5)) {
                    final String stripAudioExtension = AudioUtils.stripAudioExtension(uniqueDisplayName2);
                    final File file6 = new File(obj2.getParentFile(), AudioUtils.uniqueFilePath(obj2.getAbsolutePath(), stripAudioExtension, substring));
                    if (obj2.renameTo(file6)) {
                        Uri.fromFile(file6);
                    }
                }
                else {
                    Uri.fromFile(file5);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Called on every branch, so the callback must accept null when the fallback was taken.
        if (callback != null) {
            callback.onUriPicked(uri);
        }
    }
}
