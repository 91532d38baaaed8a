/*
 * Checks the native file counter on a JUnit temporary folder, which is made fresh for each test.
 * The first test covers the recursive total, the extension-filtered count and a path that does not
 * exist. The second stops a count running on another thread, then expects a full recount.
 */
package com.rennovan.phonecleaner.nativefileutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rennovan.phonecleaner.AppTestRunner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(AppTestRunner.class)
public class NativeFileUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Makes the parent folders so nested paths work; createNewFile returns false if the file
     * already exists, which fails the test.
     */
    private void touch(File file) throws Exception {
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
    }

    @Test
    public void countsFilesRecursivelyAndByExtension() throws Exception {
        File root = folder.getRoot();
        touch(new File(root, "a.jpg"));
        touch(new File(root, "DCIM/b.JPEG"));
        touch(new File(root, "DCIM/deep/c.heic"));
        touch(new File(root, "DCIM/deep/notes.txt"));
        // A file named jpg with no dot, and a directory whose name holds .jpg, probe how names are
        // matched.
        touch(new File(root, "jpg"));
        new File(root, "empty.jpg.d").mkdirs();

        // Five files: a.jpg, b.JPEG, c.heic, notes.txt and jpg; the directory adds nothing.
        assertEquals(5, NativeFileUtil.countFiles(root.getAbsolutePath()));
        // Three: the upper-case JPEG still matches, while notes.txt and the dotless jpg do not.
        assertEquals(3, NativeFileUtil.countFilesExtLimit(root.getAbsolutePath(), ".jpg|.jpeg|.heic", 2));
        assertEquals(0, NativeFileUtil.countFiles(new File(root, "missing").getAbsolutePath()));
    }

    @Test
    public void stopFromAnotherThreadEndsTheCountEarly() throws Exception {
        File root = folder.getRoot();
        for (int d = 0; d < 200; d++) {
            for (int f = 0; f < 50; f++) {
                touch(new File(root, "d" + d + "/f" + f));
            }
        }
        final AtomicInteger result = new AtomicInteger(-1);
        Thread counter = new Thread(() -> result.set(NativeFileUtil.countFiles(root.getAbsolutePath())));
        counter.start();
        // Calls stop over and over while the thread lives, so a stop still lands after the count
        // has started and cleared the flag.
        while (counter.isAlive()) {
            NativeFileUtil.stopRunning();
        }
        // The -1 start value rules out a thread that never stored a result; anything under 10000
        // shows the count ended early.
        assertTrue(result.get() >= 0 && result.get() < 10000);
        // The next count clears the stop flag and counts everything.
        assertEquals(10000, NativeFileUtil.countFiles(root.getAbsolutePath()));
    }
}
