/*
 * Groups stateless helpers used across screens: byte counts as text, RecyclerView animator setup,
 * memory-saving bitmap decoding and opening the system app-details screen.
 */
package com.rennovan.phonecleaner.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.Locale;

public class FileSizeUtils {

    /**
     * Bytes as B, KB, MB or GB text with 1024 steps. Example: 1536 gives "1.50 KB".
     */
    public static String formatSize(long size) {
        // Negative sizes also fall into this branch and print as bytes.
        if (size < 1024) {
            return size + " B";
        } else if (size < 1024L * 1024) {
            // Locale.US keeps a dot as the decimal separator on every device locale, which keeps
            // the text stable for anything that parses or matches it.
            return String.format(Locale.US, "%.2f KB", size / 1024.0);
        } else if (size < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.2f MB", size / (1024.0 * 1024));
        }
        // Example: 3758096384 bytes gives "3.50 GB".
        return String.format(Locale.US, "%.2f GB", size / (1024.0 * 1024 * 1024));
    }

    /**
     * The callers set their own layout manager. Rows are rebound in place when their check
     * changes, so change animations, which would make them blink, are turned off.
     */
    public static void setupRecyclerView(Activity activity, RecyclerView recyclerView) {
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        // Any other animator type, or a null animator, is left unchanged.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
    }

    /**
     * Decodes with the smallest power-of-two inSampleSize that makes the image fit in width x
     * height. Returns null when the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int inSampleSize = 1;
        // Example: a 4000x3000 image into 1000x1000 steps through 1, 2 and 4 and stops at 4, since
        // 1000 and 750 both fit; if the bounds could not be read they are -1 and the loop does not
        // run.
        while (options.outWidth / inSampleSize > width || options.outHeight / inSampleSize > height) {
            inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        // The second pass decodes for real, with the computed inSampleSize applied.
        return BitmapFactory.decodeFile(path, options);
    }

    public static void showAppDetails(Context context, String packageName) {
        // The package: URI names the app whose details screen is opened.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
        // Callers pass the application context, which needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
