/*
 * One Runnable that carries five kinds of background work. Each constructor stores its target with
 * a fixed type code, and run() casts the target back and branches on that code. Code 0 builds an
 * audio list from MediaStore plus the app's own folder and posts it. Code 1 saves the project, 2
 * dismisses a dialog, 3 builds a song list through ListLoader, and 4 passes copy progress to a
 * dialog.
 */
package app.audio;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.dranolio.audiojoiner.FolderCopier;
import com.dranolio.audiojoiner.MainActivity;

import app.audio2.ProgressDialog;

import java.io.File;
import java.util.ArrayList;

public final class BackgroundTask implements Runnable {
    public final Object target;
    /**
     * Set only by the constructors to 0 through 4, so the cast in run() always matches the stored
     * target.
     */
    public final int type;

    public BackgroundTask(AudioListViewModel viewModel) {
        type = 0;
        target = viewModel;
    }

    public BackgroundTask(MainActivity activity) {
        type = 1;
        target = activity;
    }

    public BackgroundTask(ProgressDialog progressDialog) {
        type = 2;
        target = progressDialog;
    }

    public BackgroundTask(ListLoader listLoader) {
        type = 3;
        target = listLoader;
    }

    public BackgroundTask(FolderCopier copier) {
        type = 4;
        target = copier;
    }

    @Override
    public final void run() {
        AudioListViewModel audioListViewModel;
        FolderCopier copier;
        int percent;
        FolderCopier.CopyCallback copyCallback;
        switch (this.type) {
            case 0:
                audioListViewModel = (AudioListViewModel) this.target;
                ArrayList<AudioItem> arrayList = new ArrayList<>();
                Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                ArrayList<String> selectionArgs = new ArrayList<>();
                String folder;
                String column;
                // On scoped storage, rows are matched by relative path, such as "Music/Audio
                // Joiner/". Older versions match the album name instead.
                if (AudioUtils.requiresScopedStorage()) {
                    if (audioListViewModel.mode == 1)
                        folder = AudioUtils.getRecordingsPath();
                    else
                        folder = AudioUtils.getMusicDirPath();
                    column = MediaStore.MediaColumns.RELATIVE_PATH;
                }
                else {
                    if (audioListViewModel.mode == 1)
                        folder = "AJ Recordings";
                    else
                        folder = "Audio Joiner";
                    column = MediaStore.Audio.Media.ALBUM;
                }
                String selection;
                if (audioListViewModel.query != null && audioListViewModel.query.length() > 0) {
                    // Lowercases the query and wraps it in wildcards, so "Song" becomes "%song%".
                    // The wrapped value is stored back in the view model's field.
                    audioListViewModel.query = "%" + audioListViewModel.query.toLowerCase() + "%";
                    // The folder argument has no wildcards, so its LIKE matches the whole column
                    // value; only the title is searched by substring.
                    selection = "((" + column + " LIKE ?) AND (TITLE LIKE ?))";
                    selectionArgs.add(folder);
                    selectionArgs.add(audioListViewModel.query);
                }
                else {
                    selection = "(" + column + " LIKE ?)";
                    selectionArgs.add(folder);
                }
                // Newest rows come first, ordered by DATE_ADDED.
                Cursor query = audioListViewModel.application.getContentResolver().query(uri, AudioListViewModel.PROJECTION, selection, selectionArgs.toArray(new String[0]), MediaStore.Audio.Media.DATE_ADDED + " DESC");
                // query() gives null when no provider answers; the list then holds only the app's
                // own files.
                while (query != null && query.moveToNext()) {
                    String dataPath = query.getString(query.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                    // Rows without a file path are skipped.
                    if (dataPath != null) {
                        String title = AudioUtils.stripAudioExtension(query.getString(query.getColumnIndexOrThrow(MainActivity.displayNameColumn)));
                        String artist = query.getString(query.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                        query.getString(query.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                        long id = query.getLong(query.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
                        String format = "mp3";
                        // Any path not ending in "mp3" is labelled m4a.
                        if (!dataPath.endsWith("mp3"))
                            format = "m4a";
                        arrayList.add(new AudioItem(title, artist, format, dataPath, id, true));
                    }
                }
                if (query != null) query.close();
                // Files in the app's own folder are appended after the MediaStore rows. They get
                // mediaId -1, which deleteAudio uses to delete them by path.
                File[] listFiles = (audioListViewModel.mode == 1 ? AudioUtils.getRecordingsDir(audioListViewModel.application) : AudioUtils.getAudioDir(audioListViewModel.application)).listFiles();
                if (listFiles != null) {
                    for (File file : listFiles) {
                        AudioItem audioItem;
                        String absolutePath = file.getAbsolutePath();
                        if (new File(absolutePath).exists()) {
                            // The artist is fixed to "<unknown>", and the format is whatever
                            // follows the last dot in the path.
                            audioItem = new AudioItem(AudioUtils.getFileBaseName(absolutePath), "<unknown>", absolutePath.substring(absolutePath.lastIndexOf(".") + 1), absolutePath, -1L, true);
                            audioItem.path = absolutePath;
                            audioItem.isAppFile = true;
                        }
                        else
                            audioItem = null;
                        if (audioItem != null) {
                            arrayList.add(audioItem);
                        }
                    }
                }
                // postValue delivers the list on the main thread, since this code runs on a worker
                // thread.
                audioListViewModel.results.postValue(arrayList);
                return;
            case 1:
                // A failed save is only printed, so the thread ends without surfacing the error.
                try {
                    ((MainActivity) this.target).saveProject();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            case 2:
                ((ProgressDialog) this.target).dismiss();
                return;
            case 3:
                ListLoader listLoader = (ListLoader) this.target;
                ArrayList<SongItem> songs = new ArrayList<>();
                // This cursor is obtained first, but rows from queryAudio(1) are appended first
                // and flagged true, so they lead the list ahead of these rows flagged false.
                Cursor internalCursor = listLoader.queryAudio(2);
                listLoader.appendRows(listLoader.queryAudio(1), songs, true);
                listLoader.appendRows(internalCursor, songs, false);
                listLoader.songs.postValue(songs);
                return;
            case 4:
                copier = (FolderCopier) this.target;
                copyCallback = copier.callback;
                if (copyCallback != null) {
                    percent = copier.percent;
                    // The copy callback must be a ProgressCallback, otherwise this cast throws
                    // ClassCastException.
                    ProgressCallback progressCallback = (ProgressCallback) copyCallback;
                    ProgressDialog progressDialog;
                    switch (progressCallback.mode) {
                        case 0:
                            // Every mode sends the copier's current percent to the dialog, when
                            // one is set.
                            progressDialog = progressCallback.callback;
                            if (progressDialog != null)
                                progressDialog.setProgress(percent);
                            break;
                        case 1:
                            progressDialog = progressCallback.callback;
                            if (progressDialog != null)
                                progressDialog.setProgress(percent);
                            break;
                        default:
                            progressDialog = progressCallback.callback;
                            if (progressDialog != null)
                                progressDialog.setProgress(percent);
                    }
                }
                return;
        }
    }
}
