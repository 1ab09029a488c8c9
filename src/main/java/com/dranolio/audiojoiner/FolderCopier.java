/*
 * Copies a directory tree into a target folder and reports progress as a whole percent by posting
 * a Runnable to the activity's UI thread. copyDirectory first walks the source with countBytes to
 * fill scanTotal and totalBytes. It then runs copyRecursive, which creates directories, skips
 * files whose name and modification time already match the target, and streams the rest through
 * copyFileBytes. The byte counters, percent and lastPercent are shared across the recursion and
 * never reset after construction. A static cancelled flag, cleared by the constructor, stops both
 * the walk and the byte loop.
 */
package com.dranolio.audiojoiner;

import android.app.Activity;

import app.audio.BackgroundTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FolderCopier {

    /**
     * Static, so one cancel stops every FolderCopier; volatile so a set from another thread is
     * seen by the running copy loop.
     */
    public static volatile boolean cancelled = false;

    public interface CopyCallback {

    }

    public long totalBytes;
    public long processedBytes = 0;
    public long bytesWritten = 0;
    public long scanTotal;
    public int lastPercent = -1;
    public int percent = 0;

    public CopyCallback callback = null;
    public Activity activity = null;


    /**
     * Returns bytesWritten on success, -1 when a cancel stopped the copy, and -2 when any
     * exception ended it. Counting runs before copying so that percent has a denominator: with
     * 2,000,000 bytes in the tree, 500,000 processed gives 25.
     */
    public long copyDirectory(File source, File target, CopyCallback callback) {
        try {
            // First count how many bytes there are
            String temp = source.getAbsolutePath();
            scanTotal = 0;
            // countBytes only adds to scanTotal, so scanTotal is zeroed just before this call.
            countBytes(temp);
            totalBytes = scanTotal;

            // Next actually copy the bytes
            this.callback = callback;
            copyRecursive(source,target);
            if (cancelled) {
                return -1;
            } else {
                return bytesWritten;
            }
        } catch(IOException e) {
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return -2;
    }

    /**
     * Clearing the static flag here means building a new copier also undoes a cancel that was
     * meant for an earlier one.
     */
    public FolderCopier(Activity activity) {
        this.activity = activity;
        cancelled = false;
    }

    /**
     * On cancel it returns without error, and files already copied stay in the target.
     */
    public final void copyRecursive(File source, File target) throws IOException {

        if (cancelled) {
            return;
        }

        if (source.isDirectory()) {
            if (!target.exists()) {
                if (!target.mkdirs()) {
                    throw new IOException("Cannot create directory " + target.getAbsolutePath());
                }
            }
            String[] children = source.list();
            // Each child name is joined to both source and target, so the target mirrors the
            // source layout.
            for (String child : children) {
                copyRecursive(new File(source, child), new File(target, child));
            }
        } else {
            File pf = target.getParentFile();
            if (pf!=null && !pf.exists()) {
                // Parent dir does not exist; create it now
                if (!pf.mkdirs()) {
                    throw new IOException("Cannot create directory " + pf.getAbsolutePath());
                }
            }

            // A matching file counts as done without being read. Its source length goes into
            // processedBytes, which keeps the count in step with the countBytes total.
            if (sameNameAndTime(source,target)) {
                processedBytes += source.length();
                bytesWritten += target.length();
                double num = (double)processedBytes;
                double den = (double)totalBytes * 1.0;
                // For example, 750 of 3000 bytes gives 25. The int cast truncates, so the UI is
                // posted at most once per whole percent step.
                percent = (int)((num/den) * 100);
                if (percent != lastPercent) {
                    lastPercent = percent;
                    activity.runOnUiThread(progressUpdater);
                }
            } else {
                copyFileBytes(source, target);
            }
            // The target gets the source time, so the next copy skips it through sameNameAndTime;
            // a file left partial by a cancel keeps its own time and is copied again.
            if (!cancelled) target.setLastModified(source.lastModified());
        }
    }
    /**
     * Walks the tree the same way, but an existing target of equal size is skipped without
     * comparing content. That size branch adds to the counters but posts no progress, and this
     * walk sets no modification time.
     */
    public final void copySkippingUnchanged(File source, File target) throws IOException {

        if (cancelled) {
            return;
        }

        if (source.isDirectory()) {
            if (!target.exists()) {
                if (!target.mkdirs()) {
                    throw new IOException("Cannot create directory " + target.getAbsolutePath());
                }
            }
            String[] children = source.list();
            for (String child : children) {
                copySkippingUnchanged(new File(source, child), new File(target, child));
            }
        } else {
            File pf = target.getParentFile();
            if (pf!=null && !pf.exists()) {
                // Parent dir does not exist; create it now
                if (!pf.mkdirs()) {
                    throw new IOException("Cannot create directory " + pf.getAbsolutePath());
                }
            }

            if (target.exists() && target.length() == source.length()) {
                // Skip an existing file of the same size
                processedBytes += target.length();
                bytesWritten += target.length();
            } else if (sameNameAndTime(source,target)) {
                processedBytes += source.length();
                bytesWritten += target.length();
                double num = (double)processedBytes;
                double den = (double)totalBytes * 1.0;
                percent = (int)((num/den) * 100);
                if (percent != lastPercent) {
                    lastPercent = percent;
                    activity.runOnUiThread(progressUpdater);
                }
            } else {
                copyFileBytes(source, target);
            }
        }
    }
    /**
     * Streams source into target, counting the bytes and publishing progress as the percent
     * changes. The check runs after each write, so a cancelled file is left partly written.
     */
    public final void copyFileBytes(File source, File target) throws IOException {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(target)) {
            // The buffer is 2048 bytes; the counters and percent are updated once per chunk read.
            byte[] bt = new byte[2048];
            int c;
            while ((c = in.read(bt)) > 0) {
                out.write(bt, 0, c);
                processedBytes += c;
                bytesWritten += c;
                if (cancelled) {
                    break;
                }
                double num = (double)processedBytes;
                double den = (double)totalBytes * 1.0;
                percent = (int)((num/den) * 100);
                if (percent != lastPercent) {
                    lastPercent = percent;
                    activity.runOnUiThread(progressUpdater);
                }
            }
        }
    }
    /**
     * A path to a plain file adds its own length. For a directory only file lengths are summed,
     * and subdirectories are walked by path.
     */
    public final void countBytes(String source) {
        File src = new File(source);
        if (src.isDirectory()) {
            // Recurse into subdir
            for(File f : src.listFiles()) {
                if (f.isDirectory()) {
                    countBytes(f.getAbsolutePath());
                } else {
                    // Add file to total
                    scanTotal += f.length();
                }
            }
        } else {
            scanTotal += src.length();
        }
    }

    /**
     * Only the names and the modification times are compared; size and content are not checked.
     */
    public final boolean sameNameAndTime(File oldf, File newf) {
        return oldf.getName().equals(newf.getName()) && oldf.lastModified() == newf.lastModified();
    }


    /**
     * copyRecursive, copySkippingUnchanged and copyFileBytes post this on the UI thread whenever
     * percent changes; it is built with this copier.
     */
    public Runnable progressUpdater = new BackgroundTask(this);


}
