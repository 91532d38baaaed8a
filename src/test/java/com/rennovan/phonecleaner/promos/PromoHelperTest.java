/*
 * Exercises the promo list shown under the task killer's result, and PromoHelper's list builder.
 * resultScreen records a boost one minute back, so the screen shows its result after a timed fake
 * scan. rowAction lets the list lay out before it reads a row's button. One test checks which
 * feature rows appear and that a row's button opens its feature. Another walks the rate row's
 * buttons through the rate prompt settings, and the last checks the order and filtering of
 * buildPromoList.
 */
package com.rennovan.phonecleaner.promos;

import static com.rennovan.phonecleaner.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.rennovan.phonecleaner.AppTestRunner;
import com.rennovan.phonecleaner.CleanerPrefs;
import com.rennovan.phonecleaner.R;
import com.rennovan.phonecleaner.bigfilescleaner.BigFilesCleanActivity;
import com.rennovan.phonecleaner.promos.PromoItem.PromoType;
import com.rennovan.phonecleaner.taskkiller.TaskKillerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(AppTestRunner.class)
public class PromoHelperTest {
    /**
     * One hour in milliseconds, used to age the last rate prompt.
     */
    private static final long HOUR = 3600 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();

    /** The task killer within its cooldown: after 5 s it shows its result with the promos. */
    private TaskKillerActivity resultScreen() {
        CleanerPrefs.setLastBoostTime(app, System.currentTimeMillis() - 60 * 1000);
        TaskKillerActivity screen = Robolectric.buildActivity(TaskKillerActivity.class).setup().get();
        // 5600 ms covers the 5 s fake scan, with room left for the result to be posted.
        ShadowLooper.idleMainLooper(5600, TimeUnit.MILLISECONDS);
        return screen;
    }

    private static View rowAction(RecyclerView list, int position, int id) {
        // RecyclerView has view holders only for rows it has laid out, so the looper is idled
        // first; otherwise findViewHolderForAdapterPosition can return null.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void resultScreenListsDueFeaturesAndARowOpensIt() {
        // Marking similar images and duplicated files as cleaned just now keeps them off the list.
        // Only apps analyzing, big files and blurry images then follow the rate row.
        long now = System.currentTimeMillis();
        CleanerPrefs.setLastSimilarImagesCleanTime(app, now);
        CleanerPrefs.setLastDuplicatedFilesCleanTime(app, now);
        TaskKillerActivity screen = resultScreen();
        RecyclerView list = screen.findViewById(R.id.main_task_list);
        String go = app.getString(R.string.common_promo_action);
        // The rate row gives four texts, its prompt and three buttons; each feature row gives its
        // promo text and the shared action text.
        assertEquals(Arrays.asList(app.getString(R.string.common_give_5_start_prompt), "Maybe later", "No thanks", "Rate us",
                app.getString(R.string.apps_analyzing_promo), go, app.getString(R.string.big_files_clean_promo), go,
                app.getString(R.string.blur_clean_promo), go), texts(list));

        // Position 2 is the big files row, since the rate row is at 0 and apps analyzing at 1.
        rowAction(list, 2, R.id.tv_action).performClick();
        assertEquals(BigFilesCleanActivity.class.getName(), startedScreen(screen));
        assertTrue(screen.isFinishing());
        // Greater than now minus 1 means the press stamped the big files clean time at or after
        // now.
        assertTrue(CleanerPrefs.getLastBigFilesCleanTime(app) > now - 1);
    }

    /** Lists the promos again, the rate row first, and presses one of its buttons. */
    private static void pressRate(TaskKillerActivity screen, int button) {
        RecyclerView list = screen.findViewById(R.id.main_task_list);
        // Showing the promos again gives fresh rows after each press; the rate row is expected at
        // position 0.
        PromoHelper.showPromos(screen, list, screen.findViewById(R.id.tv_good_condition), null);
        rowAction(list, 0, button).performClick();
    }

    @Test
    public void rateRowButtonsUpdateTheRatePrompt() {
        TaskKillerActivity screen = resultScreen();
        pressRate(screen, R.id.tv_action); // the first "rate" opens the store page and asks again later
        // The first rate press starts a view intent for the app's store page and counts one press.
        // It leaves the prompt neither due nor disabled.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(screen).getNextStartedActivity().getDataString());
        assertEquals(1, CleanerPrefs.getPressRateCount(app));
        assertFalse(CleanerPrefs.isRatePromptDue(app) || CleanerPrefs.getNeverPromptRate(app));
        // The last prompt is aged four hours before the later presses. After maybe later, the
        // prompt must still be neither due nor disabled.
        CleanerPrefs.setLastRatePromptTime(app, System.currentTimeMillis() - 4 * HOUR);
        pressRate(screen, R.id.tv_maybe_later);
        assertFalse(CleanerPrefs.isRatePromptDue(app) || CleanerPrefs.getNeverPromptRate(app));
        CleanerPrefs.setLastRatePromptTime(app, System.currentTimeMillis() - 4 * HOUR);
        pressRate(screen, R.id.tv_action); // the second: never again
        assertTrue(CleanerPrefs.getNeverPromptRate(app));
        // Cleared so that the no thanks press is seen to set the never flag by itself.
        CleanerPrefs.setNeverPromptRate(app, false);
        pressRate(screen, R.id.tv_no_thanks);
        assertTrue(CleanerPrefs.getNeverPromptRate(app));
    }

    private static List<PromoType> types(List<PromoItem> items) {
        // Reduces items to their types, so whole lists can be compared in order.
        List<PromoType> types = new ArrayList<>();
        for (PromoItem item : items) types.add(item.type);
        return types;
    }

    @Test
    public void promoListPutsRateAndAdBeforeDueFeaturesAndSkipsTheCurrentScreen() {
        // Expected with PROMO_NONE and true as the last argument: the rate row, then the ad, then
        // all six features.
        assertEquals(Arrays.asList(PromoType.PROMO_RATE_5_STARS, PromoType.PROMO_AD, PromoType.PROMO_JUNK_CLEAN,
                PromoType.PROMO_APPS_ANALYZE, PromoType.PROMO_SIMILAR_IMAGES_CLEAN, PromoType.PROMO_BIG_FILES_CLEAN,
                PromoType.PROMO_DUPLICATED_CLEAN, PromoType.PROMO_BLURRY_IMAGES_CLEAN),
                types(PromoHelper.buildPromoList(app, PromoType.PROMO_NONE, true)));
        // Disabling the rate prompt and marking apps analysis done now removes two rows. Passing
        // big files as the current screen and false as the last argument removes two more. The
        // rate row, the ad, apps analyzing and big files are gone, and the other four keep their
        // order.
        CleanerPrefs.setNeverPromptRate(app, true);
        CleanerPrefs.setLastAppsAnalyzeTime(app, System.currentTimeMillis());
        assertEquals(Arrays.asList(PromoType.PROMO_JUNK_CLEAN, PromoType.PROMO_SIMILAR_IMAGES_CLEAN,
                PromoType.PROMO_DUPLICATED_CLEAN, PromoType.PROMO_BLURRY_IMAGES_CLEAN),
                types(PromoHelper.buildPromoList(app, PromoType.PROMO_BIG_FILES_CLEAN, false)));
    }
}
