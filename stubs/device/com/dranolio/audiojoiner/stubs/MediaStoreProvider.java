// Stand-in for the device's MediaStore audio provider (authority "media"): external and internal audio tables in SQLite.
package com.dranolio.audiojoiner.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    static final String COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, _size INTEGER, mime_type TEXT,"
            + " title TEXT, artist TEXT, album TEXT, album_id INTEGER, artist_id INTEGER, album_artist TEXT, composer TEXT,"
            + " track INTEGER, year INTEGER, duration INTEGER, bookmark INTEGER, date_added INTEGER, date_modified INTEGER,"
            + " relative_path TEXT, owner_package_name TEXT, volume_name TEXT, bucket_display_name TEXT, is_pending INTEGER DEFAULT 0,"
            + " is_music INTEGER DEFAULT 1, is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0,"
            + " is_podcast INTEGER DEFAULT 0, is_audiobook INTEGER DEFAULT 0, is_recording INTEGER DEFAULT 0";
    public SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // An in-memory database, so rows last only as long as this provider instance, unlike the
        // device store, which persists them.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE external (" + COLUMNS + ")");
        db.execSQL("CREATE TABLE internal (" + COLUMNS + ")");
        return true;
    }

    // content://media/<volume>/audio/media[/id]: "internal" or any external volume; other tables are not kept
    static String table(Uri uri) {
        List<String> p = uri.getPathSegments();
        // Only audio media paths are served; image, video or files URIs give null or 0 here, where
        // the device provider answers them.
        if (p.size() < 3 || !p.get(1).equals("audio") || !p.get(2).equals("media")) return null;
        return p.get(0).equals("internal") ? "internal" : "external";
    }

    static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 4) return selection;
        return "_id=?" + (selection != null ? " AND (" + selection + ")" : "");
    }

    static String[] args(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 4) return selectionArgs;
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] a = new String[n + 1];
        a[0] = uri.getLastPathSegment();
        if (n > 0) System.arraycopy(selectionArgs, 0, a, 1, n);
        return a;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String t = table(uri);
        if (t == null) return null;
        return db.query(t, projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String t = table(uri);
        if (t == null) return null;
        ContentValues v = new ContentValues(values);
        String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        String data = v.getAsString("_data");
        if (data == null) {
            String rel = v.getAsString("relative_path") != null ? v.getAsString("relative_path") : Environment.DIRECTORY_MUSIC + "/";
            data = root + (rel.endsWith("/") ? rel : rel + "/") + v.getAsString("_display_name");
            v.put("_data", data);
        }
        File file = new File(data);
        file.getParentFile().mkdirs();
        if (!v.containsKey("_display_name")) v.put("_display_name", file.getName());
        String name = v.getAsString("_display_name");
        if (!v.containsKey("title")) v.put("title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
        if (!v.containsKey("relative_path") && data.startsWith(root)) v.put("relative_path", file.getParent().substring(root.length()) + "/");
        if (!v.containsKey("artist")) v.put("artist", "<unknown>");
        if (!v.containsKey("album")) v.put("album", file.getParentFile().getName());
        if (!v.containsKey("date_added")) v.put("date_added", System.currentTimeMillis() / 1000L);
        if (file.exists()) v.put("_size", file.length());
        long id = db.insert(t, null, v);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String t = table(uri);
        return t == null ? 0 : db.update(t, values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String t = table(uri);
        return t == null ? 0 : db.delete(t, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return table(uri) == null ? null : uri.getPathSegments().size() < 4 ? "vnd.android.cursor.dir/audio" : "audio/*";
    }

    // the row's _data file, so insert + openOutputStream keep the bytes under external storage; once closed, the row takes its size
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor c = query(uri, new String[]{"_data"}, null, null, null);
        String data = c != null && c.moveToFirst() ? c.getString(0) : null;
        if (c != null) c.close();
        if (data == null) throw new FileNotFoundException(uri.toString());
        File file = new File(data);
        try {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode), new Handler(Looper.getMainLooper()), e -> {
                ContentValues v = new ContentValues();
                v.put("_size", file.length());
                update(uri, v, null, null);
            });
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }
}
