package com.dranolio.audiojoiner;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import app.audio.AudioUtils;
import app.audio.FilePathResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;

// Attempts to extract or copy an input Audio Uri and return its path.
public class UriImporter {

    // Listener for import events
    public interface ImportListener {
        void onImportProgress(int percent);       // Percent progress of the copy
        void onImportCancelled();                 // Import was cancelled
        void onImportFinished(String path, boolean wasCopied);  // Import finished, path and wasCopied
    }

    // Resolves or copies the Uri in the background, publishing percent progress
    public static class ImportTask extends AsyncTask {

        final public UriImporter owner;
        public boolean copied = false;

        public ImportTask(UriImporter owner) {
            this.owner = owner;
        }

        // This asynchronous task resolves the path of the input Uri, or copies its content
        // into the output folder, and returns the path string.
        @Override
        @SuppressLint("NewApi")
        public Object doInBackground(Object[] p) {

            String path;
            // Only the first Uri of the argument array is used.
            Uri uri = ((Uri[])p)[0];
            File f;

            // #1 Try to get the path from the Uri directly
            path = uri.toString();
            if (path.startsWith("/")) {
                // It may be a path already
            } else if (path.startsWith("file://")) {
                // It may be a path already
                path = path.substring(7);
            } else {
                // Try a few options to extract the path
                try {
                    // #1.1 Try the path resolver
                    path = FilePathResolver.getFilePath(owner.activity, uri);
                    if (path==null) {
                        // #1.2 Try to query path from content provider
                        String[] proj = { MediaStore.Images.Media.DATA };
                        ContentResolver resolver = owner.activity.getContentResolver();
                        Cursor cursor = resolver.query(uri, proj,null, null,null);
                        if (cursor!=null) {
                            // Its return value is not checked, so an empty cursor reaches
                            // getString and is caught, leaving the path null.
                            cursor.moveToFirst();
                            int column_index = cursor.getColumnIndex(proj[0]);
                            if (column_index >= 0) {
                                try {
                                    path = cursor.getString(column_index);
                                } catch (Exception ee) {
                                    path = null;
                                }
                            } else {
                                path = null;
                            }
                            cursor.close();
                        }
                    }
                } catch (Exception e) {
                    path = null;
                }
            }

            // #2 Check if the path was resolved and exists
            f = path!=null ? new File(path) : null;
            // A path that does not exist is URL-decoded once more, since encoded names such as %20
            // fail the existence test.
            if (path!=null && f!= null && !f.exists()) {
                // It doesn't exist! It may be url-encoded; decode it.
                path = UriImporter.decodeUriString(owner, path);
            }

            // #3 Check if the path is missing or cannot be read
            if (path==null || !(new File(path)).canRead()) {
                // #3.1 Try to copy the file locally.
                try {
                    ContentResolver resolver = owner.activity.getContentResolver();
                    String extension = MimeTypeMap.getSingleton()
                            .getExtensionFromMimeType(resolver.getType(uri));
                    String title = "audio";
                    String name = null;
                    long length = -1;
                    Cursor cursor = resolver.query(uri, null, null, null, null);
                    if (cursor!=null) {
                        try {
                            int size_column = cursor.getColumnIndex(OpenableColumns.SIZE);
                            int name_column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            cursor.moveToFirst();
                            // The column indexes are not checked; a missing column throws into the
                            // catch below, which resets the title and the length but keeps any
                            // name already read.
                            length = cursor.getLong(size_column);
                            name = cursor.getString(name_column);
                            // The leading slash makes the display name look like a path for
                            // getFileBaseName.
                            title = AudioUtils.getFileBaseName("/" + name);
                        } catch (Exception e) {
                            e.printStackTrace();
                            title = "audio";
                            length = -1;
                        } finally {
                            cursor.close();
                        }
                    }
                    if (extension==null) {
                        String mime = resolver.getType(uri);
                        extension = UriImporter.mimeToExtension(owner, mime);
                    }
                    // The extension is taken from MimeTypeMap first, then the local table, then
                    // the text after the last dot of the display name; with none of these the
                    // import gives null.
                    if (extension==null) {
                        if (name==null || name.length()<=0) {
                            // We can't decide what the input file extension is.
                            return null;
                        }
                        int dot = name.lastIndexOf(".");
                        if (dot==-1) {
                            return null;
                        }
                        extension = name.substring(dot + 1);
                    }
                    File myoutf = new File(owner.outputDir,title + "." + extension);
                    // A display name holding path parts could escape outputDir, so the canonical
                    // target must stay under it.
                    if (!isInsideDir(owner.outputDir, myoutf)) {
                        // The provided name does not map to a file within the output folder.
                        return null;
                    }
                    // An existing file of the same name is reused as it is; only the default title
                    // "audio" is always overwritten, so an earlier unnamed import gets replaced.
                    if (!myoutf.exists() || title.equals("audio")) {
                        // #3.2 Set new file output; both streams are closed however the copy ends
                        try (InputStream in = resolver.openInputStream(uri);
                             FileOutputStream out = new FileOutputStream(myoutf)) {
                            // #3.3 Prepare to copy file
                            final int BUFSZ = 4096;
                            byte[] buf = new byte[BUFSZ];
                            int count = 0;
                            int c = 0;
                            int pc = -1;
                            // The cancel flag is checked before each 4096-byte read, so a cancel
                            // stops the copy within one buffer.
                            while ( (owner.cancelled==false) && ((c = in.read(buf,0,BUFSZ))>=0)) {
                                out.write(buf,0,c);
                                count += c;
                                if (owner.listener!=null && length != -1) {
                                    // Percent is only computed when the provider gave a size; for
                                    // example 2048 of 8192 bytes gives 25. A new value is
                                    // published only when the whole percent changes.
                                    int npc = (int)((count / ((float)length * 1.0f)) * 100.0f);
                                    if (npc!=pc) {
                                        pc = npc;
                                        publishPercent(npc);
                                    }
                                }
                            }
                        } catch (Exception ee) {
                            // A failed copy is no import: its partial output is deleted.
                            ee.printStackTrace();
                            myoutf.delete();
                            return null;
                        }
                        // A cancelled copy deletes its partial output and the task gives null.
                        if (owner.cancelled && myoutf.exists()) {
                            // Delete this file if it was cancelled.
                            myoutf.delete();
                        }
                        if (owner.cancelled) {
                            return null;
                        }
                        // Copied file successfully
                        path = myoutf.getPath();
                    } else {
                        path = myoutf.getAbsolutePath();
                    }
                    // Set for a reused existing file as well as for a fresh copy.
                    copied = true;
                } catch(Exception e) {
                    // Failed decoding / copying, so don't do anything.
                    e.printStackTrace();
                }
            }

            if (path!=null && !new File(path).exists()) {
                // A result that is no existing file may be URL-encoded, so it is decoded.
                path = UriImporter.decodeUriString(owner, path);
            }

            return path;
        }

        public void publishPercent(int percent) {
            publishProgress(new Integer[]{percent});
        }

        private static boolean isInsideDir(File dir, File file) throws IOException {
            // A null dir is compared as the canonical form of the current working directory.
            String base = (dir != null ? dir : new File("")).getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            // The trailing separator keeps a sibling such as dir2 from matching dir.
            return target.startsWith(prefix);
        }
        @Override
        public void onProgressUpdate(Object[] p) {
            ImportListener li = this.owner.listener;
            if (li!=null) {
                li.onImportProgress(((Integer[])p)[0]);
            }
        }
        @Override
        public void onPreExecute() {
            // The cancel flag is static, so starting any import clears a cancel meant for another.
            UriImporter.cancelled = false;
        }
        @Override
        public void onPostExecute(Object r) {
            ImportListener li = this.owner.listener;
            if (li!=null) {
                // A cancelled task reports only the cancel, not the null path.
                if (UriImporter.cancelled) {
                    li.onImportCancelled();
                } else {
                    li.onImportFinished((String) r, this.copied);
                }
            }
        }
    }

    public static String decodeUriString(UriImporter importer, String s) {
        // First try automatically decode
        try {
            if (s.startsWith("content://com.")) {
                return s;
            }
            return URLDecoder.decode(s,"UTF-8");
        } catch (Exception e) {

        }
        // Then just replace manually
        return s.replaceAll("%20"," ")
                .replaceAll("%2B","+")
                .replaceAll("%3D","=")
                .replaceAll("%3F","?");
    }
    public static String mimeToExtension(UriImporter importer, String mime) {
        // Pairs of MIME type then extension; lookups step by two and return the first match, so a
        // null or unknown type gives null.
        String[] table = {
                "audio/audible" ,"aa" ,
                "audio/aac"     ,"AAC",
                "audio/vnd.audible.aax","aax",
                "audio/ac3","ac3",
                "audio/vnd.dlna.adts","ADT",
                "audio/aiff" ,"aif",
                "audio/basic","au",
                "audio/annodex"	,"axa",
                "audio/x-caf","caf",
                "audio/flac" ,"flac",
                "audio/x-gsm" ,"gsm",
                "audio/x-mpegurl" ,"m3u",
                "audio/m4a" ,"m4a",
                "audio/m4b" ,"m4b",
                "audio/m4p" ,"m4p",
                "audio/x-m4r" ,"m4r",
                "audio/mid" ,"mid",
                "audio/mpeg"   ,"mp3",
                "audio/ogg"	,"ogg",
                "audio/scpls","pls",
                "audio/x-pn-realaudio"	,"ra",
                "audio/x-pn-realaudio-plugin","rpm",
                "audio/x-sd2"	,"sd2",
                "audio/x-smd"	,"smd",
                "audio/wav"	,"wav",
                "audio/x-wav"	,"wav",
                "audio/vnd.wave" ,"wav",
                "audio/wave"	,"wav",
                "audio/x-ms-wax" ,"wax",
                "audio/x-ms-wma" ,"wma",
                "audio/x-m4a","m4a",
        };
        for(int i=0;i<table.length;i+=2) {
            if (table[i].equals(mime)) {
                return table[i+1];
            }
        }
        return null;
    }

    public static volatile boolean cancelled = false;

    public final MainActivity activity;
    public ImportListener listener;
    public File outputDir;


    public UriImporter(MainActivity activity) {
        this.activity = activity;
        this.listener = null;
        this.outputDir = null;
    }

    /**
     * outputDir and listener are replaced on every call, so a task still running sees the newest
     * values.
     */
    public void startImport(Uri audioUri, File outputDir, ImportListener listener) {
        this.outputDir = outputDir;
        this.listener = listener;
        ImportTask ti = new ImportTask(this);
        ti.execute(new Uri[]{audioUri});
    }


}
