/*
 * Sets up the app process and runs a periodic clean-reminder notification. Local broadcasts drive
 * the reminder: MAIN_ENTER_ACTION cancels the alarm and any shown reminder, MAIN_EXIT_ACTION
 * schedules the alarm, and ALARM_ACTION runs handleAlarm. Each alarm fires once, so handleAlarm
 * re-arms it after asking CleanerPrefs whether a notification is due. This gives a chain at a
 * fixed interval until notification option 5 stops it. onCreate also loads OpenCV and initialises
 * mobile ads and the app-open ad manager.
 */
package com.rennovan.phonecleaner;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.enlightment.admoblib.AdSizeHelper;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.play.core.missingsplits.MissingSplitsManagerFactory;

import compat.VersionCompat;

import org.opencv.android.OpenCVLoader;

public class PhoneCleanerApplication extends Application {
    /**
     * Read in onCreate: when true, the missing-splits check is skipped and the alarm interval
     * drops to one minute, so it must be set before the application is created.
     */
    public static boolean isTestMode = false;

    public static final String MAIN_ENTER_ACTION = "com.rennovan.phonecleaner.MAIN_ENTER";
    public static final String MAIN_EXIT_ACTION = "com.rennovan.phonecleaner.MAIN_EXIT";
    public static final String ALARM_ACTION = "com.rennovan.phonecleaner.ALARM";
    public static final String NOTIFY_ACTION = "android.intent.action.NOTIFY";

    /**
     * Used only through its string form, which is the channel id; createNotificationChannel and
     * the notification builder must both use that same string.
     */
    private static final int PHONE_CLEANER_NOTIFICATION_CHANNEL_ID = 1595673;

    /**
     * Set once in onCreate: 15 * 60 * 1000 = 900000 ms normally, or 60000 ms in test mode.
     */
    private static long alarmIntervalMs;

    /**
     * PendingIntent from AlarmReceiver that every set and cancel call shares, so a cancel removes
     * whichever alarm is pending.
     */
    PendingIntent alarmIntent;

    AppOpenManager appOpenManager;

    void scheduleAlarm() {
        // Option 5 is the 'never' choice in settings; with it, no alarm is set.
        if(CleanerPrefs.getNotificationOptions(this) == 5) {
            return;
        }
        long interval = alarmIntervalMs;
        // Example: if this runs at time t, the next alarm is at t + 900000 ms, fifteen minutes
        // later.
        long timeToRefresh = System.currentTimeMillis() + interval;
        AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        try {
            alarmManager.cancel(alarmIntent);
        } catch (Throwable e) {
        }
        // RTC_WAKEUP wakes the device at the set time; RTC waits until the device is next awake.
        if(VersionCompat.shouldWakeDeviceForAlarm()) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeToRefresh, alarmIntent);
        } else {
            alarmManager.set(AlarmManager.RTC, timeToRefresh, alarmIntent);
        }
    }

    /**
     * Uses the same PendingIntent and notification id that scheduling and posting use, so it
     * removes exactly that alarm and that reminder.
     */
    void cancelAlarmAndNotification() {
        AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        try {
            alarmManager.cancel(alarmIntent);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(MAGIC_NOTIFICATION_ID2);
        } catch (Throwable e) {
        }
    }

    /**
     * Shared by notify and cancel; the two must match for the reminder to be dismissed.
     */
    private final static int MAGIC_NOTIFICATION_ID2 = 256;
    void handleAlarm() {
        // The next alarm time is taken from the moment this one fired, before the notification
        // work runs.
        long interval = alarmIntervalMs;
        long timeToRefresh = System.currentTimeMillis() + interval;

        AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        try {
            alarmManager.cancel(alarmIntent);
        } catch (Throwable e) {
        }
        try {
            // A failure while building or posting the reminder is printed and does not stop the
            // re-arming below.
            if(CleanerPrefs.isNotificationDue(this)) {
                createNotificationChannel();
                // The prompt gets the stored option plus one, so option 0 gives 1, matching the
                // labels numbered from 1 in settings.
                String clean_prompt = getResources().getString(R.string.clean_prompt, CleanerPrefs.getNotificationOptions(this) + 1);
                showCleanNotification(clean_prompt);
                CleanerPrefs.setLastShowNotificationTime(this, System.currentTimeMillis());
            }
        } catch (Throwable e) {
            System.out.println(e);
        }

        // Option 5 ends the chain: no new alarm is set, so handleAlarm does not run again until
        // scheduleAlarm runs with another option.
        if(CleanerPrefs.getNotificationOptions(this) == 5) {
            return;
        }

        if(VersionCompat.shouldWakeDeviceForAlarm()) {
            try {
                alarmManager.set(AlarmManager.RTC_WAKEUP, timeToRefresh, alarmIntent);
            } catch (Exception e) {
            }
        } else {
            alarmManager.set(AlarmManager.RTC, timeToRefresh, alarmIntent);
        }
    }

    /**
     * Channels exist only from Android O on. Re-creating a channel with the same id does not add a
     * second one, so this can run before every reminder.
     */
    void createNotificationChannel() {
        if (VersionCompat.isAtLeastOreo()) {
            try {
                android.app.NotificationManager notificationManager = (android.app.NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                CharSequence name = getString(R.string.phone_cleaner_app_name);
                int importance = android.app.NotificationManager.IMPORTANCE_DEFAULT;
                android.app.NotificationChannel mChannel = new android.app.NotificationChannel(String.valueOf(PHONE_CLEANER_NOTIFICATION_CHANNEL_ID), name, importance);
                mChannel.setShowBadge(false);
                notificationManager.createNotificationChannel(mChannel);
            } catch ( Exception e) {

            }
        }
    }

    private void showCleanNotification(String clean_prompt) {
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.phone_cleaner_notification_layout);

        Intent newIntent = new Intent(this, MainActivity.class);
        newIntent.putExtra(MainActivity.EXTRA_SCAN_NOW, true);

        // Android 12 and later require an explicit mutability flag on a PendingIntent.
        int flags = PendingIntent.FLAG_IMMUTABLE;

        // Tapping the reminder opens MainActivity with EXTRA_SCAN_NOW set to true, and
        // setAutoCancel removes the reminder on that tap.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, newIntent, flags);
        String title = getResources().getString(R.string.phone_cleaner_app_name);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, Integer.valueOf(PHONE_CLEANER_NOTIFICATION_CHANNEL_ID).toString())
                        .setAutoCancel(true)
                        .setTicker(title)
                        .setSmallIcon(R.drawable.note_logo)
                        .setContentIntent(pendingIntent);
        contentView.setTextViewText(R.id.state_text, clean_prompt);
        // DecoratedCustomViewStyle keeps the system's header and icon around the custom
        // RemoteViews content.
        notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        notificationBuilder.setCustomContentView(contentView);
        Notification notification = notificationBuilder.build();

        android.app.NotificationManager notificationManager = (android.app.NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        notificationManager.notify(MAGIC_NOTIFICATION_ID2, notification);
    }


    @Override
    public void onCreate() {
        // Stop here when required splits are missing (not checked in test mode)
        if (!isTestMode && MissingSplitsManagerFactory.create(this).disableAppIfMissingRequiredSplits()) return;

        // super.onCreate runs only after the splits check; when the app disables itself, the rest
        // of setup is skipped.
        super.onCreate();

        if(isTestMode) {
            alarmIntervalMs = 60 * 1000;
        } else {
            alarmIntervalMs = 15 * 60 * 1000;
        }
        // Must be created before the receiver and scheduleAlarm below, since they all use it.
        alarmIntent = AlarmReceiver.createAlarmIntent(this);

        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(MAIN_ENTER_ACTION);
            intentFilter.addAction(MAIN_EXIT_ACTION);
            intentFilter.addAction(ALARM_ACTION);
            // LocalBroadcastManager delivers only broadcasts sent inside this process, so these
            // three actions cannot arrive from other apps.
            LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (MAIN_ENTER_ACTION.equals(intent.getAction())) {
                        cancelAlarmAndNotification();
                    } else if (MAIN_EXIT_ACTION.equals(intent.getAction())) {
                        scheduleAlarm();
                    } else if (ALARM_ACTION.equals(intent.getAction())) {
                        handleAlarm();
                    }
                }
            }, intentFilter);
            // The alarm is also armed at startup, so the reminder chain starts even before any
            // MAIN_EXIT_ACTION broadcast.
            scheduleAlarm();
        } catch (Throwable e) {
        }
        // initDebug tries to load the OpenCV native library packaged with the app; if it reports
        // failure, the library is loaded by name instead.
        if (!OpenCVLoader.initDebug()) {
            // Handle initialization error
            Log.d("ERROR", "Unable to load OpenCV");
            System.loadLibrary("opencv_java4");
        } else {
            Log.d("SUCCESS", "OpenCV loaded");
        }
        // AdMob Initialization
        try {
            // Ad setup sits in its own try block, so a failure here does not stop onCreate.
            MobileAds.initialize(this);

            RequestConfiguration.Builder builder = new RequestConfiguration.Builder();
            RequestConfiguration requestConfiguration = builder
                    .setTestDeviceIds(AdSizeHelper.getTestDeviceIds()).build();
            MobileAds.setRequestConfiguration(requestConfiguration);

            appOpenManager = new AppOpenManager(this);
        } catch (Throwable e) {
        }
    }
}
