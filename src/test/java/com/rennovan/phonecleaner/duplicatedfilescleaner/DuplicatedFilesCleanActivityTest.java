/*
 * Checks the duplicate-file cleaner. Small files are written under external storage, and the
 * screen runs until its delete button shows, which marks the end of the scan. The first test
 * checks one group of identical files. In that group, auto select leaves the first file unchecked
 * and checks the rest, a tile tap toggles a file, and delete removes only the checked files. The
 * second test runs the scan task on the test thread to check which files may be grouped: same
 * CRC32 and same size, non-empty, and an exact listed extension.
 */
package com.rennovan.phonecleaner.duplicatedfilescleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.rennovan.phonecleaner.Screens.idle;
import static com.rennovan.phonecleaner.Screens.paths;
import static com.rennovan.phonecleaner.Screens.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.rennovan.phonecleaner.AppTestRunner;
import com.rennovan.phonecleaner.R;
import com.rennovan.phonecleaner.utils.FileSizeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;

@RunWith(AppTestRunner.class)
public class DuplicatedFilesCleanActivityTest {
    final File root = Environment.getExternalStorageDirectory();

    File write(String name, String text) throws Exception {
        return write(name, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Creates any missing parent folders and overwrites an existing file of that name.
     */
    File write(String name, byte[] bytes) throws Exception {
        File f = new File(root, name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f;
    }

    /** The text followed by its own CRC32, little-endian: every such file has the same CRC32. */
    static byte[] withOwnCrc(String text) {
        // The buffer is sized by text.length(), which equals the UTF-8 byte count only for ASCII
        // text such as the callers pass. The int cast keeps the CRC's low 32 bits.
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        return ByteBuffer.allocate(text.length() + 4).order(ByteOrder.LITTLE_ENDIAN)
                .put(text.getBytes(StandardCharsets.UTF_8)).putInt((int) crc.getValue()).array();
    }

    @Test
    public void scanGroupsIdenticalFilesAutoSelectKeepsTheFirstAndDeleteRemovesTheChecked() throws Exception {
        // Both files hold the same 16 bytes. c.jpg is also 16 bytes ("another picture!") but
        // differs, so size alone does not group it.
        File a = write("DCIM/a.jpg", "the same picture");
        File b = write("Download/b.jpg", "the same picture");
        File sameSize = write("c.jpg", "another picture!");
        File unique = write("Movies/d.mp4", "a video");
        DuplicatedFilesCleanActivity activity = Robolectric.buildActivity(DuplicatedFilesCleanActivity.class).setup().get();
        waitFor(() -> activity.deleteButton.getVisibility() == View.VISIBLE);

        List<List<DuplicateFilesScanTask.DuplicatedFileInfo>> groups = activity.adapter.getGroups();
        // paths turns the groups into a set of sets, so neither group order nor file order
        // matters.
        assertEquals(Set.of(Set.of(a.getPath(), b.getPath())), paths(groups, i -> i.path));
        List<DuplicateFilesScanTask.DuplicatedFileInfo> group = groups.get(0);
        assertFalse(group.get(0).checked);
        assertTrue(group.get(1).checked);
        // One 16-byte file is checked, hence 16 B.
        assertEquals("16 B selected", activity.infoText.getText().toString());
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // One header row plus the group's two tiles.
        assertEquals(3, list.getAdapter().getItemCount());
        TextView header = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.group_title);
        assertEquals("2 identical files", header.getText().toString());

        // The toolbar's menu offers its entries on the results too. A tap on the first tile checks it;
        // the menu's auto select unchecks it again.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(menu.findItem(R.id.select_all));
        // Position 1 is the first tile, just after the header at 0. Checking it adds its 16 bytes
        // to the total, giving 32 B.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(group.get(0).checked);
        assertEquals("32 B selected", activity.infoText.getText().toString());
        // Runs pending main-thread work first, so the menu action sees the screen as the tap left
        // it.
        idle();
        assertTrue(menu.performIdentifierAction(R.id.auto_select, 0));
        assertFalse(group.get(0).checked);
        assertTrue(group.get(1).checked);

        // The paths are kept before the delete, which may change the group list.
        String kept = group.get(0).path, deleted = group.get(1).path;
        idle();
        activity.deleteButton.performClick();
        // No menu while deleting, so the check marks that the task reads stay as chosen.
        idle();
        assertNull(menu.findItem(R.id.select_all));
        waitFor(() -> activity.resultIcon.getVisibility() == View.VISIBLE);
        // Only the single checked copy, 16 bytes, is counted as cleaned.
        assertEquals(activity.getString(R.string.duplicated_files_cleaned_fmt, FileSizeUtils.formatSize(16)),
                activity.infoText.getText().toString());
        assertTrue(new File(kept).exists());
        assertFalse(new File(deleted).exists());
        // The same-size file and the unique video were never in a group, so they survive.
        assertTrue(sameSize.exists());
        assertTrue(unique.exists());
    }

    @Test
    public void groupsOnlySameCrcAndSizeAmongNonEmptyFilesWithTheListedLowerCaseExtensions() throws Exception {
        // Same CRC32, other sizes: not grouped.
        File short1 = write("crc1.jpg", withOwnCrc("short"));
        File long1 = write("crc2.jpg", withOwnCrc("rather longer"));
        // Equal CRC32 values with sizes of 9 and 17 bytes.
        assertEquals(DuplicateFilesScanTask.computeCrc(short1), DuplicateFilesScanTask.computeCrc(long1));
        // One content under several names: only the listed extensions, matched case-sensitively.
        File mp4 = write("v.mp4", "video bytes");
        File mpeg = write("clips/v.mpeg", "video bytes");
        // v.MP4 differs from a listed extension only in case; v.txt and v.jpg.bak have unlisted
        // last extensions. All three are expected to stay out of the group.
        write("v.MP4", "video bytes");
        write("v.txt", "video bytes");
        write("v.jpg.bak", "video bytes");
        // Empty files are skipped.
        write("e1.png", "");
        write("e2.png", "");

        // The null activity suffices here, as only the background step runs, synchronously, on the
        // test thread.
        List<List<DuplicateFilesScanTask.DuplicatedFileInfo>> groups = new DuplicateFilesScanTask(null).doInBackground();
        assertEquals(Set.of(Set.of(mp4.getPath(), mpeg.getPath())), paths(groups, i -> i.path));
    }
}
