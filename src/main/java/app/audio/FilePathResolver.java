/*
 * Turns a content or file Uri into a file-system path, or null when none is found. getFilePath
 * branches on the Android version and the Uri's kind. On KitKat and later it handles only document
 * Uris from the external-storage, downloads and media providers, working from the document id.
 * Before KitKat it queries content Uris and returns the path of file Uris. queryDataColumn is the
 * shared lookup: it reads the "_data" column of the first row a content query returns.
 */
package app.audio;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;

public class FilePathResolver {

    /**
     * Returns null when there is no cursor, no row, or any exception, such as a missing "_data"
     * column.
     */
    public static String queryDataColumn(Context context, Uri contentUri, String selection, String[] selectionArgs) {
        String[] projection = new String[]{"_data"};
        try {
            Cursor cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, null);
            if (cursor != null) {
                try {
                    String columnData = null;
                    // Only the first matching row is read, even if the query returns several.
                    if (cursor.moveToFirst()) {
                        columnData = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                    }
                    return columnData;
                } finally {
                    cursor.close();
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getFilePath(final Context context, final Uri uri) {
        File file;
        // On KitKat and later, a Uri that is not a document Uri drops to the null return in the
        // next branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // For example, a document id of "primary:Music/a.mp3" resolves to the external
                // storage directory plus "/Music/a.mp3". Ids on other volumes fall through and end
                // at the final null return.
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            }

            if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                String id = DocumentsContract.getDocumentId(uri);
                // The pattern accepts numbers such as "42", "-3" or ".5". Any other id is split on
                // its colon first.
                if (!id.matches("[-+]?\\d*\\.?\\d+")) {

                    String[] split = id.split(":");
                    // For example, "prefix:/sdcard/a.mp3" becomes "/sdcard/a.mp3", and "abc:123"
                    // becomes "123".
                    id = split.length > 1 ? split[1] : id;

                    if (id.startsWith("/")) {
                        // An absolute path is returned only if that file exists.
                        if (!new File(id).exists()) {
                            return null;
                        }

                        return id;
                    } else if (id.matches("[-+]?\\d*\\.?\\d+")) {

                    } else {
                        // An id that is neither a path nor a number reverts to the full document
                        // id.
                        id = DocumentsContract.getDocumentId(uri);
                    }
                }

                // The three download tables are tried in this order, and the first non-null path
                // wins.
                String[] downloadContentUris = new String[]{"content://downloads/public_downloads", "content://downloads/my_downloads", "content://downloads/all_downloads"};
                String filePath = null;

                // Only an integer id is a download row id; any other id, such as the full
                // document id of the fallback above, goes on to the display-name lookup.
                if (id.matches("\\d+"))
                for(String str : downloadContentUris) {
                    filePath = queryDataColumn(context, ContentUris.withAppendedId(Uri.parse(str), Long.valueOf(id)), null, null);
                    if (filePath != null) {
                        return filePath;
                    }
                }

                // The labeled block lets a failed query skip straight to returning filePath, which
                // is still null.
                max_filePath:
                {
                    String provider = "providers.downloads";
                    // The display-name lookup runs only when the Uri text contains this provider
                    // fragment.
                    if (uri.toString().contains(provider)) {
                        String fileName = null;
                        ContentResolver contentResolver = context.getContentResolver();
                        Cursor cursor;

                        try {
                            cursor = contentResolver.query(uri, null, null, null, null);
                        } catch (Exception e) {
                            break max_filePath;
                        }

                        if (cursor != null) {
                            try {
                                // If the display-name column is absent or there is no row,
                                // getString throws. The exception is caught, and fileName stays
                                // null.
                                int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                cursor.moveToFirst();
                                fileName = cursor.getString(columnIndex);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                cursor.close();
                            }
                        }

                        // A display name is resolved against the public Downloads directory. The
                        // path is returned only if that file exists there.
                        file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

                        if (fileName != null) {
                            file = new File(file, fileName);
                            if (file.exists())
                                filePath = file.getAbsolutePath();
                        }

                    }
                }

                // Null when neither a download table nor the Downloads folder gave a path.
                return filePath;
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // For example, "audio:42" gives the type "audio" and the row id "42" used in the
                // selection below.
                String type = DocumentsContract.getDocumentId(uri).split(":")[0];
                Uri contentUri = null;
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                // For a type other than image, video or audio, contentUri is still null when the
                // query is made.
                return queryDataColumn(context, contentUri, "_id=?", new String[]{DocumentsContract.getDocumentId(uri).split(":")[1]});
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On KitKat and later, only the document Uris handled above can produce a path.
            return null;
        } else {
            // Before KitKat, content Uris are read through the "_data" column and file Uris return
            // their own path.
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                return queryDataColumn(context, uri, null, null);
            }
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                return uri.getPath();
            }
        }
        return null;
    }
}
