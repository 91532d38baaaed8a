/*
 * Checks the reminder chain that the application sets up: an RTC_WAKEUP alarm fifteen minutes
 * ahead whose broadcast reaches AlarmReceiver, which may post a notification and always re-arms.
 * The alarm shadow and the notification manager are the state every test reads, and fireReminder
 * consumes the scheduled alarm, so a later count of one proves the receiver armed a new one.
 * Leaving the main screen is played through the local MAIN_EXIT_ACTION broadcast, which the
 * application answers by re-arming unless the notification options say otherwise.
 */
package com.rennovan.phonecleaner;

import static com.rennovan.phonecleaner.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennovan.phonecleaner.junkcleaner.JunkCleanActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Map;

@RunWith(AppTestRunner.class)
public class PhoneCleanerApplicationTest {
    private final PhoneCleanerApplication app = (PhoneCleanerApplication) RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** LocalBroadcastManager outlives Robolectric's per-test applications: keep only this application's receiver. */
    @Before
    public void dropReceiversOfEarlierTests() {
        LocalBroadcastManager local = LocalBroadcastManager.getInstance(app);
        // The manager keeps no public list of its receivers, so its private map is read directly.
        Map<BroadcastReceiver, ?> receivers = ReflectionHelpers.getField(local, "mReceivers");
        // Iterates over a copy because unregisterReceiver edits the map being walked.
        for (BroadcastReceiver receiver : new ArrayList<>(receivers.keySet())) {
            // this$0 is the enclosing instance of an inner-class receiver; receivers bound to
            // another test's application are dropped so one broadcast reaches one application.
            if (ReflectionHelpers.getField(receiver, "this$0") != app) local.unregisterReceiver(receiver);
        }
    }

    private void assertArmedFifteenMinutesAhead() {
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // 15 * 60 * 1000 = 900000 ms, with five seconds of slack for the time the test itself
        // takes.
        assertEquals(System.currentTimeMillis() + 15 * 60 * 1000, alarm.triggerAtTime, 5000);
    }

    /** The alarm goes off: its broadcast goes to AlarmReceiver. */
    private void fireReminder() throws Exception {
        // getNextScheduledAlarm removes the alarm from the shadow, unlike the peek above, so any
        // alarm left afterwards was set by the receiver.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        alarm.operation.send();
        idle();
    }

    private void mainScreenLeft() {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PhoneCleanerApplication.MAIN_EXIT_ACTION));
        idle();
    }

    @Test
    public void processStartPassesSplitCheckAndArmsReminder() throws Exception {
        // Not in test mode, onCreate ran the split check (a failing one exits) before arming the alarm.
        assertFalse(PhoneCleanerApplication.isTestMode);
        assertArmedFifteenMinutesAhead();
        assertNotNull(app.appOpenManager);
    }

    @Test
    public void reminderPostsNotificationThatOpensJunkCleaner() throws Exception {
        fireReminder();
        Notification notification = shadowOf(notifications).getNotification(256);
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));
        // The RemoteViews are inflated into a throwaway FrameLayout so their visible texts can be
        // searched for the prompt.
        assertTrue(texts(notification.contentView.apply(app, new FrameLayout(app))).contains(app.getString(R.string.clean_prompt, 3)));
        assertTrue(CleanerPrefs.getLastShowNotificationTime(app) > 0);
        assertArmedFifteenMinutesAhead();

        // The tap opens the main screen with scan_now, which goes on to the junk cleaner; entering the main
        // screen cancels the alarm and the notification, leaving it re-arms.
        setMemory(4L << 30, 3L << 29);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup();
        assertEquals(JunkCleanActivity.class.getName(), startedScreen(main.get()));
        assertNull(shadowOf(notifications).getNotification(256));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        main.pause().stop().destroy();
        idle();
        assertArmedFifteenMinutesAhead();
    }

    @Test
    public void reminderSkipsWhenNotDueAndNeverStopsTheChain() throws Exception {
        // Shown an hour ago counts as not yet due: no notification, yet the alarm is still
        // re-armed.
        CleanerPrefs.setLastShowNotificationTime(app, System.currentTimeMillis() - 3600 * 1000);
        fireReminder();
        assertNull(shadowOf(notifications).getNotification(256));
        assertArmedFifteenMinutesAhead();

        // Clearing the last time makes the reminder due, so only the options value decides what
        // happens when the main screen is left.
        CleanerPrefs.setLastShowNotificationTime(app, 0);
        CleanerPrefs.setNotificationOptions(app, 5);
        fireReminder();
        mainScreenLeft();
        assertNull(shadowOf(notifications).getNotification(256));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Setting the options back to 0 brings back arming on exit.
        CleanerPrefs.setNotificationOptions(app, 0);
        mainScreenLeft();
        assertArmedFifteenMinutesAhead();
    }
}
