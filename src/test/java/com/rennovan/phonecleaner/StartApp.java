/*
 * Carries one intent from screen to screen: each activity is built from the intent the previous
 * one started, and the walk ends when a screen starts nothing within ten seconds, starts an
 * implicit intent, or five screens have been shown. Content providers are set up first and the
 * memory report is faked so screens that read either find values.
 */
package com.rennovan.phonecleaner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;


/**
 * The app's start under Robolectric (`mvn -B -q -Prun test`): plays the host's part only. It
 * launches the activity the manifest declares as MAIN/LAUNCHER, runs the main looper, starts each
 * activity the app asks for, and prints every screen it reaches with its visible texts.
 */
@RunWith(AppTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The device's memory, as a phone reports it (Robolectric's default is 0 bytes).
        Screens.setMemory(4L << 30, 3L << 29);
        // The manifest's content providers, which Android creates at process start.
        for (ProviderInfo provider : RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            // Each provider is built from the class name in the manifest and registered under its
            // authority before any activity runs.
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0);
        Intent intent = launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        for (int screen = 0; screen < 5 && intent != null; screen++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Cleared so the polling loop below stops at the first started activity or after ten
            // one-second steps.
            intent = null;
            for (int second = 0; second < 10 && intent == null; second++) {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                intent = shadowOf(activity).getNextStartedActivity();
            }
            System.out.println("== " + type.getSimpleName());
            printTexts(activity.getWindow().getDecorView());
            if (activity.isFinishing()) {
                System.out.println("   (finished)");
            }
            // An implicit intent has no class to build, so it is printed and the walk stops.
            if (intent != null && intent.getComponent() == null) {
                System.out.println("-> " + intent);
                intent = null;
            }
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped and newlines are flattened so that each text prints on one line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
