/*
 * Stores and reads the cleaner's settings and timestamps in the app's default shared preferences,
 * and decides from them whether each feature is due. Every accessor is static and takes a Context.
 * Each one resolves the same preferences file through getPrefs, so all callers share one store.
 * Setters record the epoch-millisecond time when an action ran. The matching is...Due check
 * compares that time with System.currentTimeMillis() against a fixed cooldown. isNotificationDue
 * combines the notification option, the last main-screen entry, the last notification and the last
 * junk clean into one decision. Two more checks read live storage and memory use against
 * WARNING_PERCENT.
 */
package com.rennovan.phonecleaner;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CleanerPrefs {

    /**
     * The last-time keys hold epoch milliseconds written by the setLast* methods. Their getters
     * default to 0, which every cooldown check treats as never done, and so as due.
     */
    private final static String KEY_LAST_SHOW_NOTIFICATION_TIME = "last_show_notification_time";
    private final static String KEY_LAST_ENTER_MAIN_TIME = "last_enter_main_time";
    private final static String KEY_LAST_JUNK_CLEAN_TIME = "last_junk_clean_time";

    private final static String KEY_LAST_BOOST_TIME = "last_boost_time";
    private final static String KEY_LAST_DUPLICATED_FILES_CLEAN_TIME = "last_duplicated_files_clean_time";
    private final static String KEY_LAST_SIMILAR_IMAGES_CLEAN_TIME = "last_similar_images_clean_time";
    private final static String KEY_LAST_BIG_FILES_CLEAN_TIME = "last_big_files_clean_time";

    private final static String KEY_LAST_BLURRY_IMAGES_CLEAN_TIME = "last_blurry_images_clean_time";
    private final static String KEY_LAST_RATE_PROMPT_TIME = "last_rate_prompt_time";
    private final static String KEY_LAST_APPS_ANALYZE_TIME = "last_apps_analyze_time";
    private final static String KEY_NEVER_PROMPT_RATE = "never_prompt_rate";
    /**
     * The big-files threshold is stored as an int, and the similar and blur thresholds as floats.
     * Reading one with the wrong typed getter would throw ClassCastException.
     */
    private final static String KEY_BIG_FILES_THRESHOLD = "big_files_threshold";
    private final static String KEY_SIMILAR_IMAGES_THRESHOLD = "similar_images_threshold";
    private final static String KEY_BLUR_IMAGES_THRESHOLD = "blur_images_threshold";
    private final static String KEY_TOTAL_MEM = "total_mem";

    private final static String KEY_PRESS_RATE_COUNT = "press_rate_count";
    private final static String KEY_NOTIFICATION_OPTIONS = "notification_options";
    public final static int MAX_PRESS_RATE_COUNT = 10;
    public final static int MAX_SCAN_BATCH_SIZE = 512;
    public final static float DEFAULT_BLUR_THRESHOLD = 1.0f;
    public final static float DEFAULT_BLUR_LIMIT = 5.0f;

    /**
     * No setter here clamps a threshold to MIN_THRESHOLD..MAX_THRESHOLD, so callers must keep
     * values inside this range themselves.
     */
    public final static float MIN_THRESHOLD = 1.0f;
    public final static float MAX_THRESHOLD = 10.0f;

    /**
     * Share of storage or memory in use, in percent, from which the dashboard shows it in red.
     */
    public final static int WARNING_PERCENT = 80;

    /**
     * The value is stored exactly as given. apply() writes to disk asynchronously, but later reads
     * through getPrefs see the new value at once.
     */
    public static void setBigFilesThreshold(Context context, int bigFilesThreshold) {
        getPrefs(context).edit().putInt(KEY_BIG_FILES_THRESHOLD, bigFilesThreshold).apply();
    }

    public static void setBlurImagesThreshold(Context context, float blurImagesThreshold) {
        getPrefs(context).edit().putFloat(KEY_BLUR_IMAGES_THRESHOLD, blurImagesThreshold).apply();
    }

    public static void setSimilarImagesThreshold(Context context, float similarImagesThreshold) {
        getPrefs(context).edit().putFloat(KEY_SIMILAR_IMAGES_THRESHOLD, similarImagesThreshold).apply();
    }

    /**
     * Falls back to 2.0f until setSimilarImagesThreshold has been called.
     */
    public static float getSimilarImagesThreshold(Context context) {
        return getPrefs(context).getFloat(KEY_SIMILAR_IMAGES_THRESHOLD, 2.0f);
    }

    public static boolean isEnabled(Context context) {
        return true;
    }

    /**
     * getTotalMem returns 0 until this has been called, so 0 there means nothing has been stored
     * yet.
     */
    public static void setTotalMem(Context context, long totalMem) {
        getPrefs(context).edit().putLong(KEY_TOTAL_MEM, totalMem).apply();
    }

    public static long getTotalMem(Context context) {
        return getPrefs(context).getLong(KEY_TOTAL_MEM, 0);
    }

    /**
     * Falls back to 100 until setBigFilesThreshold has been called.
     */
    public static int getBigFilesThreshold(Context context) {
        return getPrefs(context).getInt(KEY_BIG_FILES_THRESHOLD, 100);
    }

    /**
     * The 5.0f fallback is a separate literal from DEFAULT_BLUR_LIMIT. Changing that constant does
     * not change this default.
     */
    public static float getBlurImagesThreshold(Context context) {
        return getPrefs(context).getFloat(KEY_BLUR_IMAGES_THRESHOLD, 5.0f);
    }


    /**
     * The application context is used so that every caller, activity or service, reaches the same
     * default preferences file and no activity is held.
     */
    public static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * Builds a new list of 21 fixed 32-character hex strings on each call, so a caller may change
     * its copy without affecting later calls.
     */
    public static List<String> getKnownHashes() {
        List<String> knownHashes = new ArrayList<>();

        knownHashes.add("B3EEABB8EE11C2BE770B684D95219ECB");
        knownHashes.add("5262B6EE049B3288C039C8D5F08FA7A4");
        knownHashes.add("E84F722F29A30C0B0C336D1AF8835AE3");
        knownHashes.add("31C96E43F3A4B89B60F9F1C49FFB35CA");

        knownHashes.add("64141E86F6C22F649FA0251266CCFE78");
        knownHashes.add("84F4FA1DC09AF8D9DA05B49F3BAE05BE");
        knownHashes.add("27A178BBB7C87435A8E2B0AA0599AF1F");
        knownHashes.add("0CFA9C5B343A73605ABB7E8B8911B7DB");

        knownHashes.add("96EB0EA36491929CFFD11E9D1C85C96B");
        knownHashes.add("34EC8F85A65B8A265FBE4E5959B1AD96");
        knownHashes.add("E98135C2791511336072FF4E1B043A79");
        knownHashes.add("E78AC470A5AF1726C5F95951E7C1551A");

        knownHashes.add("E2F907948D57F7A66E57C8FA202D5F56");
        knownHashes.add("A97A42466F83B1DDE63C28A89E47E897");
        knownHashes.add("0CAF25EB2C0DBEBA387E3756D5F2959D");
        knownHashes.add("A4B067A5A3549985672CB12A3419A5D2");

        knownHashes.add("CEB49E5C92A071FA83B94CDB377A8625");
        knownHashes.add("9CA462BA8B324489F78FDBA0694C3267");
        knownHashes.add("339A3906CA4325B737005D749CEE0F41");
        knownHashes.add("5854A436BF0655F38C76AF53D9DFDACB");

        knownHashes.add("916AA8F09DAD7A43C084CAAC1D44FDC5");

        return knownHashes;
    }

    /**
     * A short 5-minute guard (300,000 ms) on the same timestamp that isBoostDue uses with 6 hours.
     * With last = 1,000,000 and now = 1,200,000, the gap of 200,000 is not over. A gap of exactly
     * 300,000 is also not over, because the test is strict.
     */
    public static boolean isBoostCooldownOver(Context context) {
        long lastBoostTime = getLastBoostTime(context);
        long currentTime = System.currentTimeMillis();;
        long defaultBoostCooldown = 5 * 60 * 1000L;
        boolean boostCooldownOver = lastBoostTime == 0 ||
                currentTime < lastBoostTime ||
                currentTime - lastBoostTime > defaultBoostCooldown;

        return (boostCooldownOver);
    }

    /**
     * Each setLast* setter stores its timestamp under its own key. Callers pass the time, usually
     * the current epoch millis, and that time starts the matching cooldown.
     */
    public static void setLastAppsAnalyzeTime(Context context, long lastAppsAnalyzeTime) {
        getPrefs(context).edit().putLong(KEY_LAST_APPS_ANALYZE_TIME, lastAppsAnalyzeTime).apply();
    }

    public static void setLastBigFilesCleanTime(Context context, long lastBigFilesCleanTime) {
        getPrefs(context).edit().putLong(KEY_LAST_BIG_FILES_CLEAN_TIME, lastBigFilesCleanTime).apply();
    }

    public static void setLastBlurryImagesCleanTime(Context context, long lastBlurryImagesCleanTime) {
        getPrefs(context).edit().putLong(KEY_LAST_BLURRY_IMAGES_CLEAN_TIME, lastBlurryImagesCleanTime).apply();
    }

    /**
     * The same stored time drives both isBoostCooldownOver (5 minutes) and isBoostDue (6 hours).
     */
    public static void setLastBoostTime(Context context, long lastBoostTime) {
        getPrefs(context).edit().putLong(KEY_LAST_BOOST_TIME, lastBoostTime).apply();
    }

    public static void setLastDuplicatedFilesCleanTime(Context context, long lastDuplicatedFilesCleanTime) {
        getPrefs(context).edit().putLong(KEY_LAST_DUPLICATED_FILES_CLEAN_TIME, lastDuplicatedFilesCleanTime).apply();
    }

    /**
     * isNotificationDue reads this time to hold back notifications shortly after the main screen
     * was entered.
     */
    public static void setLastEnterMainTime(Context context, long lastEnterMainTime) {
        getPrefs(context).edit().putLong(KEY_LAST_ENTER_MAIN_TIME, lastEnterMainTime).apply();
    }

    /**
     * Besides isJunkCleanDue, isNotificationDue reads this time to space notifications after a
     * clean.
     */
    public static void setLastJunkCleanTime(Context context, long lastJunkCleanTime) {
        getPrefs(context).edit().putLong(KEY_LAST_JUNK_CLEAN_TIME, lastJunkCleanTime).apply();
    }

    public static void setLastRatePromptTime(Context context, long lastRatePromptTime) {
        getPrefs(context).edit().putLong(KEY_LAST_RATE_PROMPT_TIME, lastRatePromptTime).apply();
    }

    public static void setLastShowNotificationTime(Context context, long lastShowNotificationTime) {
        getPrefs(context).edit().putLong(KEY_LAST_SHOW_NOTIFICATION_TIME, lastShowNotificationTime).apply();
    }

    public static void setLastSimilarImagesCleanTime(Context context, long lastSimilarImagesCleanTime) {
        getPrefs(context).edit().putLong(KEY_LAST_SIMILAR_IMAGES_CLEAN_TIME, lastSimilarImagesCleanTime).apply();
    }

    /**
     * While true, isRatePromptDue returns false whatever the last prompt time is.
     */
    public static void setNeverPromptRate(Context context, boolean neverPromptRate) {
        getPrefs(context).edit().putBoolean(KEY_NEVER_PROMPT_RATE, neverPromptRate).apply();
    }

    /**
     * No range check happens on write. getNotificationOptions maps any stored value outside 0..5
     * back to 2 on read.
     */
    public static void setNotificationOptions(Context context, int option) {
        getPrefs(context).edit().putInt(KEY_NOTIFICATION_OPTIONS, option).apply();
    }

    public static void setPressRateCount(Context context, int pressRateCount)
    {
        getPrefs(context).edit().putInt(KEY_PRESS_RATE_COUNT, pressRateCount).apply();
    }

    /**
     * Every time getter below returns 0 when the key was never written.
     */
    public static long getLastAppsAnalyzeTime(Context context) {
        return getPrefs(context).getLong(KEY_LAST_APPS_ANALYZE_TIME, 0);
    }

    public static long getLastBigFilesCleanTime(Context context) {
        return getPrefs(context).getLong(KEY_LAST_BIG_FILES_CLEAN_TIME, 0);
    }

    public static long getLastBlurryImagesCleanTime(Context context) {
        return getPrefs(context).getLong(KEY_LAST_BLURRY_IMAGES_CLEAN_TIME, 0);
    }

    public static long getLastBoostTime(Context context) {
        return getPrefs(context).getLong(KEY_LAST_BOOST_TIME, 0);
    }

    public static long getLastDuplicatedFilesCleanTime(Context context) {
        return getPrefs(context).getLong(KEY_LAST_DUPLICATED_FILES_CLEAN_TIME, 0);
    }

    public static long getLastEnterMainTime(Context context) {
        return getPrefs(context).getLong(KEY_LAST_ENTER_MAIN_TIME, 0);
    }

    public static long getLastJunkCleanTime(Context context) {
        return getPrefs(context).getLong(KEY_LAST_JUNK_CLEAN_TIME, 0);
    }

    public static long getLastRatePromptTime(Context context) {
        return getPrefs(context).getLong(KEY_LAST_RATE_PROMPT_TIME, 0);
    }

    public static long getLastShowNotificationTime(Context context) {
        return getPrefs(context).getLong(KEY_LAST_SHOW_NOTIFICATION_TIME, 0);
    }

    public static long getLastSimilarImagesCleanTime(Context context) {
        return getPrefs(context).getLong(KEY_LAST_SIMILAR_IMAGES_CLEAN_TIME, 0);
    }

    /**
     * Cooldown of 7 days = 604,800,000 ms.
     */
    public static boolean isAppsAnalyzeDue(Context context) {
        long lastAppsAnalyzeTime = getLastAppsAnalyzeTime(context);
        long currentTime = System.currentTimeMillis();
        long defaultAppsAnalyzeCooldown = 7 * 24 * 3600 * 1000L;


        // Due when never recorded (0), or when the clock is now before the stored time so a clock
        // set back cannot block the feature forever, or when strictly more than the cooldown has
        // passed.
        boolean appsAnalyzeCooldownOver = lastAppsAnalyzeTime == 0 ||
                currentTime < lastAppsAnalyzeTime ||
                currentTime - lastAppsAnalyzeTime > defaultAppsAnalyzeCooldown;

        return (appsAnalyzeCooldownOver);
    }

    public static boolean isBigFilesCleanDue(Context context) {
        long lastBigFilesCleanTime = getLastBigFilesCleanTime(context);
        long currentTime = System.currentTimeMillis();
        // Cooldown of 3 days = 259,200,000 ms.
        long defaultBigFilesCleanCooldown = 3 * 24 * 3600 * 1000L;


        boolean bigFilesCleanCooldownOver = lastBigFilesCleanTime == 0 ||
                currentTime < lastBigFilesCleanTime ||
                currentTime - lastBigFilesCleanTime > defaultBigFilesCleanCooldown;

        return (bigFilesCleanCooldownOver);
    }

    public static boolean isBlurryImagesCleanDue(Context context) {
        long lastBlurryImagesCleanTime = getLastBlurryImagesCleanTime(context);
        long currentTime = System.currentTimeMillis();
        // Cooldown of 7 hours = 25,200,000 ms.
        long defaultBlurryImagesCleanCooldown = 7 * 3600 * 1000L;


        boolean blurryImagesCleanCooldownOver = lastBlurryImagesCleanTime == 0 ||
                currentTime < lastBlurryImagesCleanTime ||
                currentTime - lastBlurryImagesCleanTime > defaultBlurryImagesCleanCooldown;

        return (blurryImagesCleanCooldownOver);
    }

    public static boolean isBoostDue(Context context) {
        long lastBoostTime = getLastBoostTime(context);
        long currentTime = System.currentTimeMillis();;
        // Cooldown of 6 hours = 21,600,000 ms.
        long defaultBoostCooldown = 6 * 3600 * 1000L;
        boolean boostCooldownOver = lastBoostTime == 0 ||
                currentTime < lastBoostTime ||
                currentTime - lastBoostTime > defaultBoostCooldown;

        return (boostCooldownOver);
    }

    public static boolean isDuplicatedFilesCleanDue(Context context) {
        long lastDuplicatedFilesCleanTime = getLastDuplicatedFilesCleanTime(context);
        long currentTime = System.currentTimeMillis();
        // Cooldown of 1 day = 86,400,000 ms.
        long defaultDuplicatedFilesCleanCooldown = 24 * 3600 * 1000L;


        boolean duplicatedFilesCleanCooldownOver = lastDuplicatedFilesCleanTime == 0 ||
                currentTime < lastDuplicatedFilesCleanTime ||
                currentTime - lastDuplicatedFilesCleanTime > defaultDuplicatedFilesCleanCooldown;

        return (duplicatedFilesCleanCooldownOver);
    }

    public static boolean isJunkCleanDue(Context context) {
        long lastJunkCleanTime = getLastJunkCleanTime(context);
        long currentTime = System.currentTimeMillis();;
        // Cooldown of 1 day, the same as for duplicated files.
        long defaultJunkCleanCooldown = 24 * 3600 * 1000L;


        boolean junkCleanCooldownOver = lastJunkCleanTime == 0 ||
                currentTime < lastJunkCleanTime ||
                currentTime - lastJunkCleanTime > defaultJunkCleanCooldown;
        return (junkCleanCooldownOver);
    }

    public static boolean isRatePromptDue(Context context) {
        // Opting out is checked first, so a stored prompt time is never read while it is set.
        boolean neverPrompt = getNeverPromptRate(context);
        if (neverPrompt) {
            return (false);
        }

        long lastRatePromptTime = getLastRatePromptTime(context);
        long currentTime = System.currentTimeMillis();
        // 3 hours = 10,800,000 ms. This is computed in int arithmetic before widening, which only
        // holds while the product stays below Integer.MAX_VALUE, about 24.8 days.
        long defaultRatePromptCooldown = 3 * 3600 * 1000;
        boolean ratePromptCooldownOver = (lastRatePromptTime == 0 ||
                currentTime < lastRatePromptTime ||
                currentTime - lastRatePromptTime > defaultRatePromptCooldown);

        return (ratePromptCooldownOver);
    }



    /**
     * The checks run as gates in order, and any one of them can veto: the option disabling
     * notifications, a recent main-screen entry, a recent notification, and a recent junk clean.
     * Only when none of them applies is the result true.
     */
    public static boolean isNotificationDue(Context context) {
        int optionIndex = CleanerPrefs.getNotificationOptions(context);
        // Option 5 switches notifications off. Options 0..4 stay enabled and set the post-clean
        // gap below.
        boolean notificationEnabled = (optionIndex  != 5);

        if (!notificationEnabled) {
            return false;
        }
        long currentTime = System.currentTimeMillis();

        // Test mode uses much shorter intervals
        final int MIN_MINUTES_SINCE_LAST_MAIN = 15;
        // 15 minutes = 900,000 ms normally, or 60,000 ms in test mode.
        long MAIN_SPAN = (PhoneCleanerApplication.isTestMode ? 1 : MIN_MINUTES_SINCE_LAST_MAIN) * 60 * 1000L;
        long lastEnterMainTime = getLastEnterMainTime(context);
        // Only a recorded entry with a positive elapsed time blocks. A clock set behind the stored
        // time lets this gate pass.
        if (lastEnterMainTime > 0) {
            long timeInMain = currentTime - lastEnterMainTime;
            if (timeInMain > 0 && timeInMain < MAIN_SPAN) {
                return (false);
            }
        }

        // 6 hours = 21,600,000 ms normally, or 120,000 ms in test mode.
        long NOTIFY_SPAN = (PhoneCleanerApplication.isTestMode ? 2 * 60 : 6 * 3600 ) * 1000L;
        long lastShowTime = CleanerPrefs.getLastShowNotificationTime(context);
        if (lastShowTime > 0){
            long timeSinceLastShow = currentTime - lastShowTime;
            if (timeSinceLastShow > 0 && timeSinceLastShow < NOTIFY_SPAN) {
                return (false);
            }
        }

        long DIFF_SPAN_BASE = 24 * 60 * 60 * 1000L;
        // One day per option step, starting at one day. The default option 2 gives 86,400,000 +
        // 86,400,000 × 2 = 259,200,000 ms, which is 3 days. Option 0 gives 1 day, and option 4
        // gives 5 days.
        long diffSpan = DIFF_SPAN_BASE + DIFF_SPAN_BASE * optionIndex;
        if (PhoneCleanerApplication.isTestMode) {
            diffSpan = 30 * 60 * 1000L;
        }

        // When no clean has been recorded (0), this gate does not block, so a device that was
        // never cleaned can be notified.
        long lastCleanTime = getLastJunkCleanTime(context);
        long diffSpanFromCleanTime = currentTime - lastCleanTime;

        if (lastCleanTime > 0 && diffSpanFromCleanTime > 0 && diffSpanFromCleanTime < diffSpan) {
            return (false);
        }

        return (true);

    }

    public static boolean isSimilarImagesCleanDue(Context context) {
        long lastSimilarImagesCleanTime = getLastSimilarImagesCleanTime(context);
        long currentTime = System.currentTimeMillis();
        // Cooldown of 7 days = 604,800,000 ms.
        long defaultSimilarImagesCleanCooldown = 7 * 24 * 3600 * 1000L;


        boolean similarImagesCleanCooldownOver = lastSimilarImagesCleanTime == 0 ||
                currentTime < lastSimilarImagesCleanTime ||
                currentTime - lastSimilarImagesCleanTime > defaultSimilarImagesCleanCooldown;

        return (similarImagesCleanCooldownOver);
    }

    /**
     * True when at least WARNING_PERCENT of external storage is in use. A zero total is no warning.
     */
    public static boolean isStorageWarning(Context context) {
        File extPath = Environment.getExternalStorageDirectory();
        long totalSpace = extPath.getTotalSpace();
        if (totalSpace <= 0) {
            return false;
        }
        // Used space is total minus free.
        long usedSpace = totalSpace - extPath.getFreeSpace();
        // Integer division truncates the percentage. 52 GB used of 64 GB gives 81, which warns,
        // while 79.9% gives 79, which does not.
        return usedSpace * 100L / totalSpace >= WARNING_PERCENT;
    }

    /**
     * True when at least WARNING_PERCENT of memory is in use now. A zero total is no warning.
     */
    public static boolean isMemoryWarning(Context context) {
        ActivityManager actMgr = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actMgr.getMemoryInfo(memInfo);
        if (memInfo.totalMem <= 0) {
            return false;
        }
        // Same truncating percentage as storage. 3.4 GB in use of 4 GB gives 85, which is at or
        // above 80, so it warns.
        return (memInfo.totalMem - memInfo.availMem) * 100L / memInfo.totalMem >= WARNING_PERCENT;
    }

    public static int getNotificationOptions(Context context) {
        // The default is 2, and values outside 0..5 also become 2. The result is therefore always
        // a valid index for isNotificationDue.
        int ret = getPrefs(context).getInt(KEY_NOTIFICATION_OPTIONS, 2);
        if (ret < 0 || ret > 5) {
            ret = 2;
        }
        return ret;
    }

    public static boolean getNeverPromptRate(Context context) {
        return getPrefs(context).getBoolean(KEY_NEVER_PROMPT_RATE, false);
    }

    /**
     * Falls back to 0 until setPressRateCount has been called. No cap is applied here.
     */
    public static int getPressRateCount(Context context) {
        return getPrefs(context).getInt(KEY_PRESS_RATE_COUNT, 0);
    }
}
