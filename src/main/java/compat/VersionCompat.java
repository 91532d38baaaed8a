/*
 * Collects SDK_INT checks that callers run before version-dependent calls, plus the drawer's
 * actions: feedback mail, share, the about dialog and the rate page. Each check compares
 * Build.VERSION.SDK_INT with one version code, so higher versions also pass, and canQueryPackages
 * alone is reversed. The intent helpers take their subject and titles from getAppName. They differ
 * in how a missing handler is met: sendFeedback and openRatePage catch ActivityNotFoundException,
 * while shareApp goes through a chooser.
 */
package compat;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

/**
 * Version checks, each at the API level of the call it guards, and the drawer's intents.
 */
public class VersionCompat {

    /**
     * Environment.isExternalStorageManager and the all-files access screen exist from R (30) on.
     */
    public static boolean supportsAllFilesAccess() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /**
     * Uses the same comparison as supportsAllFilesAccess.
     */
    public static boolean isAtLeastR() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /**
     * Notification channels exist from O (26) on.
     */
    public static boolean isAtLeastOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Usage stats need the user's usage access grant from Lollipop MR1 (22) on.
     */
    public static boolean requiresUsageAccess() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /**
     * Storage permissions are granted at runtime from M (23) on.
     */
    public static boolean requiresWritePermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * From M (23) on, Doze holds back alarms that do not wake the device.
     */
    public static boolean shouldWakeDeviceForAlarm() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Context.USAGE_STATS_SERVICE exists from Lollipop MR1 (22) on.
     */
    public static boolean isUsageStatsSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /**
     * Before R (30), package visibility does not filter getInstalledPackages.
     */
    public static boolean canQueryPackages() {
        // The sense is reversed: this is true only below R, so R and later return false.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R;
    }

    /**
     * From JELLY_BEAN_MR1 (17) on, Glide refuses loads for a destroyed activity.
     */
    public static boolean needsAppContext() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /**
     * PackageInfo.getLongVersionCode exists from P (28) on.
     */
    public static boolean supportsLongVersionCode() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * java.time exists from O (26) on.
     */
    public static boolean supportsJavaTime() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static void sendFeedback(Activity activity, String address) {
        // With the address in a mailto: URI, only mail apps match ACTION_SENDTO.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_SUBJECT, getAppName(activity));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no mail app installed, the tap only logs the stack trace.
            e.printStackTrace();
        }
    }

    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getAppName(activity));
        // The text is the store page link, built from this app's package name.
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        // The chooser is titled with the app name, as the mail subject is.
        activity.startActivity(Intent.createChooser(intent, getAppName(activity)));
    }

    public static void showAbout(Activity activity, String developer, String address) {
        // Stays empty when the app's own package info cannot be read, so the dialog still opens.
        String version = "";
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // A null listener on the positive button only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(getAppName(activity))
                .setMessage("Version " + version + "\n" + developer + "\n" + address)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Opens the app's page in the store app, or in a browser when no store app is installed.
     */
    public static void openRatePage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        // NEW_TASK is needed because the given context may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The same intent is reused with a web URI; a second failure is dropped, so the method
            // never throws ActivityNotFoundException.
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    static String getAppName(Context context) {
        // loadLabel falls back to the package name when the app sets no label.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
