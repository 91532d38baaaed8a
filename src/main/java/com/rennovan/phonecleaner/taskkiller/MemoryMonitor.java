/*
 * Shares one process-wide snapshot of available memory, which captureBaseline takes from
 * ActivityManager and getBaseline and getUsedMemory read. recordTotalMemory stores the device's
 * total memory in CleanerPrefs once. getUsedMemory gives a real figure only after both
 * recordTotalMemory and captureBaseline have run. The snapshot is an AtomicLong, so other threads
 * see the latest value. Two byte-buffer helpers find a number on a text line and test for a prefix
 * at an offset.
 */
package com.rennovan.phonecleaner.taskkiller;

import android.app.ActivityManager;
import android.content.Context;

import com.rennovan.phonecleaner.CleanerPrefs;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps a snapshot of the available memory and parses memory values from byte buffers.
 */

public class MemoryMonitor {

    static AtomicLong baselineAvailMem = new AtomicLong(0);

    public MemoryMonitor() {
    }

    /**
     * Skips ahead to the first digit before a newline or the end of the buffer, reads the run of
     * digits and multiplies it by 1024. For the bytes " 2048 kB\n" it returns 2048 * 1024 =
     * 2097152. It returns 0 if the line holds no digit, and parseInt throws on a run too large for
     * an int.
     */
    public static long parseMemInfoValue(byte[] buffer, int offset) {
        int i = offset;
        while (i < buffer.length && buffer[i] != '\n') {
            if (buffer[i] >= '0' && buffer[i] <= '9') {
                int start = i;
                for (i++; i < buffer.length; i++) {
                    if (buffer[i] < '0' || buffer[i] > '9') {
                        break;
                    }
                }
                String valueStr = new String(buffer, 0, start, i - start);
                return Integer.parseInt(valueStr) * 1024L;
            }
            i++;
        }
        return 0L;
    }

    public static long getUsedMemory(Context context) {
        // The total is 0 until recordTotalMemory has stored it. With a total of 4000000000 and a
        // baseline of 1500000000, the result is 2500000000 bytes.
        if (CleanerPrefs.getTotalMem(context) == 0) return 0;

        return CleanerPrefs.getTotalMem(context) - baselineAvailMem.get();
    }

    public static boolean startsWithAt(byte[] buffer, int offset, String prefix) {
        int len = prefix.length();
        // At least one byte must follow the prefix, so a prefix that ends exactly at the buffer's
        // end counts as no match.
        if (offset + len >= buffer.length) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (buffer[offset + i] != prefix.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    static public void captureBaseline(Context context) {
        ActivityManager actMgr = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actMgr.getMemoryInfo(memInfo);

        MemoryMonitor.baselineAvailMem.set(memInfo.availMem);
    }

    // 保存 记录手机的 总内存
    public static void recordTotalMemory(Context context) {
        // Only the first call queries the system; once a positive total is stored, it is kept.
        if (CleanerPrefs.getTotalMem(context) > 0)
            return;

        ActivityManager actMgr = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actMgr.getMemoryInfo(memInfo);

        CleanerPrefs.setTotalMem(context, memInfo.totalMem);
    }

    public static long getBaseline() {
        return baselineAvailMem.get();
    }
}
