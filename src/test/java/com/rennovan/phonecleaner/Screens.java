/*
 * Test helpers that act as the device and the user and read back the result: they fake the memory
 * report, collect visible texts from view trees and dialogs, and run the main looper. waitFor and
 * idle are the only ways these tests let posted work run, so callers pair any click or launch with
 * one of them.
 */
package com.rennovan.phonecleaner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/** What the tests do as the device and the user, and read off the screen. */
public class Screens {
    /** The device's memory: Robolectric reports 0 bytes unless told. */
    public static void setMemory(long total, long available) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = total;
        memory.availMem = available;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    }

    /** The texts of the visible text views under view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // An invisible or gone view hides its whole subtree, so its children are never visited.
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        // The instanceof test in the loop condition ends the loop at once for views that have no
        // children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    public static String latestDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return String.join("|", texts(dialog.getWindow().getDecorView()));
    }

    /** Runs the main looper, 20 ms at a time so that windows lay out, until done holds: ten seconds at most. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 500 steps of 20 ms give ten seconds of looper time; the real sleep gives background
        // threads time to post their results.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // The test fails here if done never held.
        assertTrue(done.getAsBoolean());
        // An extra 100 ms runs whatever the final result posted in turn.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** The groups of a scan's result as sets of their paths. */
    public static <T> Set<Set<String>> paths(List<List<T>> groups, Function<T, String> path) {
        // Nesting sets means neither the order of the groups nor the order within a group matters,
        // and identical groups count once.
        Set<Set<String>> result = new HashSet<>();
        for (List<T> group : groups) {
            Set<String> set = new HashSet<>();
            for (T item : group) set.add(path.apply(item));
            result.add(set);
        }
        return result;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(View view) {
        view.performClick();
        idle();
    }

    /** The class, or else the action, of the activity that activity started last. */
    public static String startedScreen(Activity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity consumes the intent, so a second call returns the one after it;
        // an intent without a component yields its action.
        return started == null ? null : started.getComponent() == null ? started.getAction() : started.getComponent().getClassName();
    }
}
