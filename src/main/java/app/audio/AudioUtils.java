/*
 * Static helpers for the app's storage folders, MediaStore audio entries, plain file work, shared
 * preferences and small UI tasks. Per-app folders are built under the external files directory, or
 * under the internal files directory when external storage is unavailable, and are created on
 * first request. requiresScopedStorage (API above 28) decides whether folders are matched through
 * MediaStore relative paths or through direct file access. That choice is used here in
 * canAccessFile, getOutputDir and uniqueDisplayName, and also by the list-loading task.
 */
package app.audio;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dranolio.audiojoiner.MainActivity;
import com.dranolio.audiojoiner.MyLinearLayoutManager;
import com.dranolio.audiojoiner.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AudioUtils {
    public static void showSoftKeyboard(Activity activity) {
        // toggleSoftInput toggles, so if the keyboard is already showing this call can hide it.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    /**
     * The export runs on its own thread, and MediaExporter reports the result through the
     * callback. Arguments go to the constructor in its order, which puts album last, not in this
     * method's order.
     */
    public static void startExportThread(Context context, File tempFile, String relativePath, String album, String displayName, String mimeType, UriCallback callback) {
        new Thread(new MediaExporter(tempFile, context, relativePath, displayName, mimeType, album, callback)).start();
    }

    /**
     * Only lowercase .mp3 and .m4a endings are removed. For example, "song.mp3" becomes "song",
     * while "song.wav" and "song.MP3" are returned unchanged.
     */
    public static String stripAudioExtension(String name) {
        if (name.endsWith(".m4a") || name.endsWith(".mp3")) {
            int index = name.lastIndexOf(".");
            if (index != -1)
                name = name.substring(0, index);
        }
        return name;
    }

    /**
     * Creates only the direct parent with mkdir, so the file needs a non-null parent. Bytes use
     * the platform default charset, and write errors are printed and swallowed.
     */
    static public void writeTextFile(File file, String data) {
        if (!file.getParentFile().exists())
            file.getParentFile().mkdir();
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(data.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveBooleanPref(Context context, String key, boolean b) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(key, b);
        // apply makes the value visible in memory at once and writes it to disk in the background.
        prefsEditor.apply();
    }

    public static void saveStringPref(Context context, String key, String s) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(key, s);
        prefsEditor.apply();
    }

    public static void showToast(Context context, int resId, Boolean isSuccess) {
        // A success message gets the short duration and a failure the long one; a null flag would
        // throw when it is unboxed.
        Toast t = Toast.makeText(context, context.getString(resId), isSuccess ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
        t.setGravity(Gravity.TOP, 0, context.getResources().getDimensionPixelOffset(R.dimen.dp64));
        t.show();
    }

    /**
     * Renames the entry through the display-name column of the external audio collection. It
     * returns the number of rows changed, which is 0 when no row has this id.
     */
    public static int updateMediaTitle(Context context, String title, long mediaId) {
        ContentValues values = new ContentValues();
        values.put(MainActivity.displayNameColumn, title);
        Uri mediaUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaId);
        ContentResolver contentResolver = context.getContentResolver();
        return contentResolver.update(mediaUri, values, null, null);
    }

    public static boolean requiresScopedStorage() {
        // P is API 28, so this is true on Android 10 (API 29) and later.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.P;
    }

    /**
     * Returns true only if no exception occurred. FileOutputStream truncates an existing
     * destination, so its old contents are replaced.
     */
    public static boolean copyFile(File sourceFile, File destFile) {
        if (!destFile.getParentFile().exists())
            destFile.getParentFile().mkdirs();

        try {
            if (!destFile.exists()) {
                destFile.createNewFile();
            }

            try (FileChannel source = new FileInputStream(sourceFile).getChannel();
                 FileChannel destination = new FileOutputStream(destFile).getChannel()) {
                destination.transferFrom(source, 0, source.size());
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void deleteAudio(Context context, AudioItem audio) {
        String fileLocation = null;
        // A mediaId of -1 marks a file from the app's own folder, with no known MediaStore id. Its
        // row is deleted by path, first from the external collection and then, if nothing matched,
        // from the internal one.
        if (audio.mediaId == -1L) {
            fileLocation = audio.path;
            ContentResolver contentResolver = context.getContentResolver();
            int rows = contentResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + "=?", new String[]{fileLocation});
            if (rows == 0)
                contentResolver.delete(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + "=?", new String[]{fileLocation});
        }
        else {
            // The file path is read before the row is deleted, because it cannot be looked up once
            // the row is gone.
            String[] projection = {MediaStore.Audio.Media.DATA};
            Uri contentUri = (audio.external ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.INTERNAL_CONTENT_URI);
            Cursor cursor = context.getContentResolver().query(contentUri, projection, MediaStore.Audio.Media._ID + "=" + audio.mediaId, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                fileLocation = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                cursor.close();
            }
            else
                if (cursor != null)
                    cursor.close();

            ContentResolver resolver = context.getContentResolver();
            resolver.delete(audio.external ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                    MediaStore.Audio.Media._ID + "=" + audio.mediaId, null);
        }
        // The file on disk is removed only when a path was found; a missing file is ignored.
        if (fileLocation != null) {
            File file = new File(fileLocation);
            if (file.exists())
                file.delete();
        }
    }

    /**
     * Empties the folder but keeps folderFile itself. Two levels are walked inline, and anything
     * deeper is handled by the recursive call.
     */
    public static void deleteRecursively(File folderFile) {
        if (folderFile.isDirectory()) {
            for (File file : folderFile.listFiles()) {
                    if (file.isDirectory()) {
                        if (file.isDirectory()) {
                            for (File f2 : file.listFiles()) {
                                if (f2.isDirectory()) {
                                    deleteRecursively(f2);
                                }
                                f2.delete();
                            }
                            file.delete();
                        }
                    }
                    else
                        file.delete();
            }
        }
    }

    public static void setScrollEnabled(RecyclerView list, boolean b) {
        if (list != null) {
            // The list must use MyLinearLayoutManager, otherwise this cast throws
            // ClassCastException.
            MyLinearLayoutManager layoutManager = (MyLinearLayoutManager) list.getLayoutManager();
            if (layoutManager != null)
                layoutManager.scrollEnabled = b;
        }
    }

    public static boolean canAccessFile(Context context, File file) {
        File internalDir = context.getFilesDir();
        File externalDir = context.getExternalFilesDir(null);
        final String filePath = file.getAbsolutePath();
        // Paths inside the app's own files directories are always reachable. The match is a
        // substring test, not a prefix test.
        if (filePath.contains(internalDir.getAbsolutePath()) || (externalDir != null) && filePath.contains(externalDir.getAbsolutePath()))
            return true;
        else if (requiresScopedStorage())
            return false;
        else
            return file.canRead();
    }

    @NonNull
    public static File getAudioDir(Context context) {
        // Uses the "my_audios" folder under external files, or under internal files when external
        // storage is unmounted (null). A single mkdir is enough because the parent always exists.
        File dir = context.getExternalFilesDir(null);
        if (dir == null)
            dir = context.getFilesDir();
        File audioDir = new File(dir, "my_audios");
        if (!audioDir.exists())
            audioDir.mkdir();
        return audioDir;
    }

    @NonNull
    public static File getRecordingsDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null)
            dir = context.getFilesDir();
        File recordingsDir = new File(dir, "recordings");
        if (!recordingsDir.exists())
            recordingsDir.mkdir();
        return recordingsDir;
    }

    @NonNull
    public static String getMusicDirPath() {
        // A MediaStore RELATIVE_PATH value ending in a slash, for example "Music/Audio Joiner/",
        // used in queries on scoped-storage versions.
        return Environment.DIRECTORY_MUSIC + "/" + "Audio Joiner" + "/";
    }

    public static int getColorCompat(Context context, int color) {
        // getColor(int, Theme) exists only from API 23, so older versions use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return context.getResources().getColor(color, null);
        else
            return context.getResources().getColor(color);
    }

    @NonNull
    public static File getCurrentAudioDir(Context context) {
        // mkdir creates a single level, so "currProj/audio" is created only if "currProj" already
        // exists. Call getCurrentProjectDir first.
        File audioDir = new File(context.getFilesDir(), "currProj/audio");
        if (!audioDir.exists())
            audioDir.mkdir();
        return audioDir;
    }

    @NonNull
    public static File getCurrentProjectDir(Context context) {
        File audioDir = new File(context.getFilesDir(), "currProj");
        if (!audioDir.exists())
            audioDir.mkdir();
        return audioDir;
    }

    public static String formatDate(long date, String format) {
        // Locale.US keeps digits and month names independent of the device language; the Calendar
        // uses the default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
        return dateFormat.format(cal.getTime());
    }

    /**
     * Returns the duration in milliseconds, or 0 on any failure. Missing duration metadata makes
     * parseInt(null) throw, which also gives 0.
     */
    public static long getAudioDuration(Context context, File file) {
        long duration = 0;
        try {
            Uri uri = Uri.fromFile(file);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(context, uri);
                duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } finally {
                retriever.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return duration;
    }

    public static String getFileExtension(String filePath) {
        // Takes everything after the last dot: "a/b.mp3" gives "mp3", a path with no dot is
        // returned whole, and "x.y/z" gives "y/z".
        return filePath.substring(filePath.lastIndexOf(".") + 1);
    }

    public static String getFileName(String filePath) {
            return filePath.substring(filePath.lastIndexOf("/") + 1);
    }

    /**
     * For example, "x/y/song.mp3" gives "song", and "x/y/song" gives "song" because no dot falls
     * back to the full name.
     */
    public static String getFileBaseName(String filePath) {
        String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
        int index = fileName.lastIndexOf(".");
        return fileName.substring(0, (index != -1) ? index : fileName.length());
    }

    @NonNull
    public static File getProjectsDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null)
            dir = context.getFilesDir();
        File projectsDir = new File(dir, "Projects");
        if (!projectsDir.exists())
            projectsDir.mkdir();
        return projectsDir;
    }

    // public music folder when it is writable without scoped storage, the app's audio folder otherwise
    public static File getOutputDir(Context context) {
        File musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        File outputDir;
        // The public music folder is used only when it is writable and the device is below API 29.
        if (musicDir.canWrite() && !requiresScopedStorage()) {
            outputDir = new File(musicDir, "Audio Joiner");
            if (!outputDir.exists())
                outputDir.mkdir();
        }
        else
            outputDir = getAudioDir(context);
        return outputDir;
    }

    public static String getRecordingsPath() {
        // Relative path of the recordings subfolder, "Music/Audio Joiner/Recordings/", matched
        // against RELATIVE_PATH on scoped storage.
        return Environment.DIRECTORY_MUSIC + "/" + "Audio Joiner" + "/Recordings/";
    }

    public static Point getDisplaySize(Display display) {
        Point size = new Point();
        display.getSize(size);
        // Returns a fresh Point holding the display's current size.
        return new Point(size.x, size.y);
    }

    @NonNull
    public static File getSessionFile(Context context) {
        File dir = AudioUtils.getCurrentProjectDir(context);
        // The session file lives in the project folder, which is created if missing; the file
        // itself is not created here.
        return new File(dir, "session.txt");
    }

    public static String getStringPref(@NonNull Context context, String key, String defaultString) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(key, defaultString);
    }

    /**
     * mkdir fails when the folder exists or its parent is missing. In either case numbered
     * siblings "name (1)" through "name (99)" are tried next.
     */
    public static File createUniqueDir(@NonNull File folder) {
        if (folder.mkdir())
            return folder;

        for (int i = 1; i < 100; i++) {
            File file = new File(folder.getParentFile(), folder.getName() + " (" + i + ")");
            if (file.mkdir())
                return file;
        }

        // ultimate fallback
        String fileName = AudioUtils.getFileName(folder.getAbsolutePath()).replace(" ", "_");
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < fileName.length(); i++) {
            if (Character.isLetterOrDigit(fileName.charAt(i)) || (fileName.charAt(i) == '_'))
                name.append(fileName.charAt(i));
        }
        String suffix = "";
        int i = 0;
        while (new File(folder.getParentFile(), name + suffix).exists()) {
            suffix = String.valueOf(++i);
        }
        File file = new File(folder.getParentFile(), name + suffix);
        if (file.mkdir())
            return file;
        else
            return null;
    }

    /**
     * Pass the extension with its dot. On scoped storage each candidate is looked up by folder and
     * display name: if "Mix.mp3" exists, "Mix (1).mp3" is tried, then "Mix (2).mp3". On older
     * versions no query runs, so the first candidate is returned.
     */
    public static String uniqueDisplayName(Context context, String folder, String name, String extension) {
        String suffix = "";
        int i = 0;
        while (true) {
            boolean append = false;
            String fileName = name + suffix + extension;
            if (AudioUtils.requiresScopedStorage()) {
                String[] projection = new String[]{MediaStore.Audio.Media.RELATIVE_PATH, MediaStore.Audio.Media.DISPLAY_NAME};
                Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

                // look for an existing entry with the same folder and display name
                final List<String> whereArgs = new ArrayList<>();
                String whereClause = "((" + MediaStore.Audio.Media.RELATIVE_PATH + " = ?) AND (" + MediaStore.Audio.Media.DISPLAY_NAME + " = ?))";
                whereArgs.add(folder);
                whereArgs.add(fileName);
                String[] selectionArgs = whereArgs.toArray(new String[0]);
                Cursor cursor = context.getContentResolver().query(uri, projection, whereClause, selectionArgs, null);
                if (cursor != null) {
                    // Any matching row means the name is taken and the next suffix is tried.
                    append = cursor.moveToFirst();
                    cursor.close();
                }
            }

            if (!append)
                return name + suffix + extension;
            else {
                i++;
                suffix = " (" + i + ")";
            }
        }
    }

    /**
     * Keeps only letters, digits and underscores, adding the slash and dot if they are missing.
     * For example, "My Mix!" with "mp3" tries folder/My_Mix.mp3, then My_Mix1.mp3. If only the
     * first exists, it returns "My_Mix1.mp3": just the file name, not the folder.
     */
    public static String uniqueFilePath(String folder, String name, String extension) {
        String fileName = name.replace(" ", "_");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < fileName.length(); i++) {
            if (Character.isLetterOrDigit(fileName.charAt(i)) || (fileName.charAt(i) == '_'))
                builder.append(fileName.charAt(i));
        }
        if (!folder.endsWith("/"))
            folder += "/";
        if (!extension.startsWith("."))
            extension = "." + extension;

        // find an available name
        int nameCount = 0;
        String fileName2;
        // Up to 1000 candidates are checked; if every one exists, the loop ends with the
        // unnumbered name.
        while (nameCount < 1000) {
            if (nameCount > 0)
                fileName2 = folder + builder + nameCount + extension;
            else
                fileName2 = folder + builder + extension;
            if (new File(fileName2).exists())
                nameCount++;
            else {
                if (nameCount > 0)
                    builder.append(nameCount);
                break;
            }
        }
        return builder + extension;
    }

}
