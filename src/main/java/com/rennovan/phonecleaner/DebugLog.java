package com.rennovan.phonecleaner;

import android.util.Log;

/**
 * A simple logging utility class for debugging purposes.
 * <p>
 * This class provides a set of static methods for logging messages at different severity
 * levels (debug, info, warning, error). While the logging flags are set to false,
 * these methods do nothing.
 */
public class DebugLog {

    /**
     * Used only by the single-argument overloads. The two-argument overloads log under the
     * caller's tag.
     */
    private static final String TAG = "PhoneCleaner";

    // Set these to true to enable logging (e.g., when testing)
    private static final boolean VERBOSE_LOGGING = false;
    private static final boolean FILE_LOGGING = false;

    private static final String LOG_FILE_NAME = "phonecleaner.txt";

    /**
     * Logs a debug message to the system log if verbose logging is enabled.
     *
     * @param message the message to be logged.
     */
    public static void logDebug(String message) {
        // VERBOSE_LOGGING is a compile-time constant, so while it is false the Log call is
        // skipped.
        if (VERBOSE_LOGGING) {
            Log.d(TAG, message);
        }
    }

    /**
     * Same as logDebug(String) but logs under the caller-supplied tag.
     */
    public static void logDebug(String tag, String message) {
        if (VERBOSE_LOGGING) {
            Log.d(tag, message);
        }
    }

    /**
     * Logs an informational message to the system log if verbose logging is enabled.
     *
     * @param message the message to be logged.
     */
    public static void logInfo(String message) {
        if (VERBOSE_LOGGING) {
            Log.i(TAG, message);
        }
    }

    public static void logInfo(String tag, String message) {
        if (VERBOSE_LOGGING) {
            Log.i(tag, message);
        }
    }

    /**
     * Logs a warning message to the system log if verbose logging is enabled.
     *
     * @param message the message to be logged.
     */
    public static void logWarning(String message) {
        if (VERBOSE_LOGGING) {
            Log.w(TAG, message);
        }
    }

    public static void logWarning(String tag, String message) {
        if (VERBOSE_LOGGING) {
            Log.w(tag, message);
        }
    }

    /**
     * Logs an error message to the system log if verbose logging is enabled.
     *
     * @param message the message to be logged.
     */
    public static void logError(String message) {
        if (VERBOSE_LOGGING) {
            Log.e(TAG, message);
        }
    }

    public static void logError(String tag, String message) {
        if (VERBOSE_LOGGING) {
            Log.e(tag, message);
        }
    }

}
