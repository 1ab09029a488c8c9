/*
 * Robolectric tests of file and pool rules with no UI: FolderCopier's return codes, including a
 * cancel set from its progress callback, a re-copy of a cut-off file and a byte count past 2 GB;
 * AudioUtils' naming of export files and project folders; and how PooledStatement reuses and trims
 * its shared static pool. Every file is written below the application's cache directory.
 */
package com.dranolio.audiojoiner;

import static org.junit.Assert.*;

import android.app.Activity;
import app.audio.AudioUtils;
import db.statements.PooledStatement;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileRulesTest {
    /**
     * The application's cache directory, used as the root for all files these tests create.
     */
    final File tmp = RuntimeEnvironment.getApplication().getCacheDir();

    // copyDirectory gives the bytes copied, -1 once cancelled (the progress dialog's cancel), -2 when the copy fails
    @Test
    public void folderCopierResults() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        File src = new File(tmp, "src");
        write(new File(src, "session.txt"), 100);
        write(new File(src, "audio/a.wav"), 10000);
        File dst = new File(tmp, "dst");
        // 100 + 10000 bytes, the sum of both files.
        assertEquals(10100, new FolderCopier(a).copyDirectory(src, dst, null));
        assertEquals(10000, new File(dst, "audio/a.wav").length());
        FolderCopier c = new FolderCopier(a);
        // The progress callback raises the static cancel flag, shared by all FolderCopier
        // instances, so this copy stops after its first progress report.
        c.progressUpdater = () -> FolderCopier.cancelled = true;
        File part = new File(tmp, "part");
        assertEquals(-1, c.copyDirectory(src, part, null));
        assertTrue(new File(part, "audio/a.wav").length() < 10000);
        // The destination lies below a regular file, so its folders cannot be made and the copy
        // reports -2.
        assertEquals(-2, new FolderCopier(a).copyDirectory(src, new File(src, "session.txt/dst"), null));
        assertEquals(-2, new FolderCopier(a).copyDirectory(new File(tmp, "missing"), new File(tmp, "dst2"), null));
        // a file cut short by a cancel is copied again by the next run
        c = new FolderCopier(a);
        c.progressUpdater = () -> FolderCopier.cancelled = true;
        File cut = new File(tmp, "cut");
        assertEquals(-1, c.copyDirectory(new File(src, "audio"), cut, null));
        assertTrue(new File(cut, "a.wav").length() < 10000);
        // Only a.wav is in this folder, so the 10000 returned show it was copied again in full
        // rather than skipped.
        assertEquals(10000, new FolderCopier(a).copyDirectory(new File(src, "audio"), cut, null));
        assertEquals(10000, new File(cut, "a.wav").length());
        // a folder of more than 2 GB (sparse files, the target already up to date) counts every byte
        File big = new File(tmp, "big/a.bin"), bigCopy = new File(tmp, "bigCopy/a.bin");
        for (File f : new File[]{big, bigCopy}) {
            f.getParentFile().mkdirs();
            try (java.io.RandomAccessFile r = new java.io.RandomAccessFile(f, "rw")) {
                // 3L << 30 is 3221225472 bytes, more than Integer.MAX_VALUE, so the total must be
                // kept as a long; setLength makes a file of that length without writing the data.
                r.setLength(3L << 30);
            }
            // Both files get the same modification time, so the target counts as current.
            f.setLastModified(1600000000000L);
        }
        assertEquals(3L << 30, new FolderCopier(a).copyDirectory(big.getParentFile(), bigCopy.getParentFile(), null));
    }

    // export names: letters, digits and _ only, numbered from 1 when taken; project folders: "name (n)", then the reduced name, null when none can be made
    @Test
    public void uniqueNames() throws Exception {
        String dir = tmp.getPath();
        // The space becomes _ and the ! is dropped.
        assertEquals("My_Song.mp3", AudioUtils.uniqueFilePath(dir, "My Song!", "mp3"));
        write(new File(tmp, "My_Song.mp3"), 1);
        // A trailing slash on the folder and a dot before the extension give the same result as
        // without them.
        assertEquals("My_Song1.mp3", AudioUtils.uniqueFilePath(dir + "/", "My Song!", ".mp3"));
        write(new File(tmp, "My_Song1.mp3"), 1);
        assertEquals("My_Song2.mp3", AudioUtils.uniqueFilePath(dir, "My Song!", "mp3"));
        // Only the same extension counts as taken: the .mp3 files do not block the .m4a name.
        assertEquals("My_Song.m4a", AudioUtils.uniqueFilePath(dir, "My Song!", "m4a"));
        File p = new File(tmp, "Projects");
        p.mkdir();
        assertEquals(new File(p, "Mix"), AudioUtils.createUniqueDir(new File(p, "Mix")));
        assertEquals(new File(p, "Mix (1)"), AudioUtils.createUniqueDir(new File(p, "Mix")));
        assertEquals(new File(p, "Mix (2)"), AudioUtils.createUniqueDir(new File(p, "Mix")));
        // Makes "A b!" and "A b! (1)" to "A b! (99)", 100 folders, so every numbered form is taken
        // and the reduced name is used instead.
        for (int i = 0; i < 100; i++) new File(p, "A b!" + (i > 0 ? " (" + i + ")" : "")).mkdir();
        assertEquals(new File(p, "A_b"), AudioUtils.createUniqueDir(new File(p, "A b!")));
        assertEquals(new File(p, "A_b1"), AudioUtils.createUniqueDir(new File(p, "A b!")));
        // The parent folder does not exist, so no folder can be made and null comes back.
        assertNull(AudioUtils.createUniqueDir(new File(tmp, "missing/Mix")));
    }

    // the statement pool hands back the smallest recycled statement that fits and keeps at most 10 after passing 15
    @Test
    public void statementPool() {
        // The pool is static and outlives single tests, so it is emptied first.
        PooledStatement.POOL.clear();
        PooledStatement two = PooledStatement.obtain("select * from project where title like ? and id = ?", 2);
        two.recycle();
        PooledStatement one = PooledStatement.obtain("select * from project where title like ?", 1);
        // The recycled statement of capacity 2 fits a one-argument request and is handed back,
        // with its sql and argument count reset.
        assertSame(two, one);
        assertEquals("select * from project where title like ?", one.getSql());
        assertEquals(1, one.getArgCount());
        // No recycled statement fits 3 arguments, so a new one is made with capacity 3.
        PooledStatement three = PooledStatement.obtain("x", 3);
        assertNotSame(two, three);
        assertEquals(3, three.capacity);
        three.recycle();
        one.recycle();
        // The pool now holds capacities 2 and 3, and the smallest that fits a request for 0 is
        // one, of capacity 2.
        assertSame(one, PooledStatement.obtain("select * from project order by date DESC", 0));
        // Recycles new statements of capacities 0 to 15, pushing the pool past 15 entries.
        for (int i = 0; i < 16; i++) new PooledStatement(i).recycle();
        assertEquals(10, PooledStatement.POOL.size());
        // The largest capacity kept is 9, so trimming drops the larger statements.
        assertEquals(9, (int) PooledStatement.POOL.lastKey());
        // With no kept statement of 12 or more, a new one of exactly 12 is made.
        assertEquals(12, PooledStatement.obtain("x", 12).capacity);
    }

    /**
     * Creates the missing parent folders and writes the given count of zero bytes.
     */
    static void write(File f, int bytes) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[bytes]);
        }
    }
}
