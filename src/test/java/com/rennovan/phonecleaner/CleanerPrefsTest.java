/*
 * Checks CleanerPrefs' due rules under Robolectric against the real clock. Each rule pairs a
 * timestamp setter with a due check. assertWindow probes each pair with stamps placed a minute on
 * either side of the window's edge. A second test walks isNotificationDue through its vetoes one
 * at a time. Preferences persist within a test, so every assertion depends on the values set
 * before it.
 */
package com.rennovan.phonecleaner;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class CleanerPrefsTest {
    /**
     * The units are milliseconds, and the one-minute margins keep each edge probe clear of the
     * time spent between stamping and checking.
     */
    private static final long MINUTE = 60 * 1000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Stamp and Due let the static CleanerPrefs setters and checks be passed as method references.
     */
    interface Stamp { void set(Context context, long time); }

    interface Due { boolean is(Context context); }

    /**
     * The probes are a zero stamp, a future stamp, a stamp one minute inside the window and one a
     * minute past it; for DAY, 23h59m ago is not due and 24h01m ago is.
     */
    private void assertWindow(Stamp stamp, Due due, long window) {
        long now = System.currentTimeMillis();
        stamp.set(context, 0);
        assertTrue(due.is(context)); // never recorded
        stamp.set(context, now + HOUR);
        assertTrue(due.is(context)); // clock set back since
        stamp.set(context, now - window + MINUTE);
        assertFalse(due.is(context));
        stamp.set(context, now - window - MINUTE);
        assertTrue(due.is(context));
    }

    @Test
    public void dueWindowsOpenWhenNeverRecordedClockSetBackOrPastTheWindow() {
        assertWindow(CleanerPrefs::setLastJunkCleanTime, CleanerPrefs::isJunkCleanDue, DAY);
        assertWindow(CleanerPrefs::setLastDuplicatedFilesCleanTime, CleanerPrefs::isDuplicatedFilesCleanDue, DAY);
        assertWindow(CleanerPrefs::setLastBigFilesCleanTime, CleanerPrefs::isBigFilesCleanDue, 3 * DAY);
        assertWindow(CleanerPrefs::setLastSimilarImagesCleanTime, CleanerPrefs::isSimilarImagesCleanDue, 7 * DAY);
        assertWindow(CleanerPrefs::setLastAppsAnalyzeTime, CleanerPrefs::isAppsAnalyzeDue, 7 * DAY);
        assertWindow(CleanerPrefs::setLastBlurryImagesCleanTime, CleanerPrefs::isBlurryImagesCleanDue, 7 * HOUR);
        assertWindow(CleanerPrefs::setLastBoostTime, CleanerPrefs::isBoostDue, 6 * HOUR);
        // One boost stamp drives two windows of different lengths, so each is checked against its
        // own length.
        assertWindow(CleanerPrefs::setLastBoostTime, CleanerPrefs::isBoostCooldownOver, 5 * MINUTE);
        assertWindow(CleanerPrefs::setLastRatePromptTime, CleanerPrefs::isRatePromptDue, 3 * HOUR);
        // The flag is set while the rate-prompt window is still open from the last probe, so only
        // the flag can make the final check false.
        CleanerPrefs.setNeverPromptRate(context, true);
        assertFalse(CleanerPrefs.isRatePromptDue(context)); // "never" outlasts any window
    }

    @Test
    public void notificationIsDueOnlyWhenNoRuleVetoesIt() {
        long now = System.currentTimeMillis();
        // With nothing recorded yet in this test, no rule vetoes.
        assertTrue(CleanerPrefs.isNotificationDue(context));
        CleanerPrefs.setNotificationOptions(context, 5); // "never"
        assertFalse(CleanerPrefs.isNotificationDue(context));
        // Options are set back to a day-count value so the later steps test the other rules.
        CleanerPrefs.setNotificationOptions(context, 2);

        CleanerPrefs.setLastEnterMainTime(context, now - 10 * MINUTE); // main screen left under 15 minutes ago
        assertFalse(CleanerPrefs.isNotificationDue(context));
        // A last-entry time in the future does not count as recent.
        CleanerPrefs.setLastEnterMainTime(context, now + HOUR);
        assertTrue(CleanerPrefs.isNotificationDue(context));
        // 20 minutes is past the 15-minute gap.
        CleanerPrefs.setLastEnterMainTime(context, now - 20 * MINUTE);
        assertTrue(CleanerPrefs.isNotificationDue(context));

        CleanerPrefs.setLastShowNotificationTime(context, now - 5 * HOUR); // at most one every 6 hours
        assertFalse(CleanerPrefs.isNotificationDue(context));
        // 7 hours clears the 6-hour spacing.
        CleanerPrefs.setLastShowNotificationTime(context, now - 7 * HOUR);
        assertTrue(CleanerPrefs.isNotificationDue(context));

        CleanerPrefs.setLastJunkCleanTime(context, now - 2 * DAY - HOUR); // option 2: cleaned within 3 days
        assertFalse(CleanerPrefs.isNotificationDue(context));
        CleanerPrefs.setNotificationOptions(context, 1); // every 2 days
        // The same stamp, two days and one hour old, is now past option 1's window, so it no
        // longer vetoes.
        assertTrue(CleanerPrefs.isNotificationDue(context));
        // A future clean time does not veto either.
        CleanerPrefs.setLastJunkCleanTime(context, now + HOUR);
        assertTrue(CleanerPrefs.isNotificationDue(context));
    }
}
