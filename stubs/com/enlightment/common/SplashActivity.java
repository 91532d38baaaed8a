// Stand-in for the maker's common library com.enlightment.common (not served): a splash screen
// showing a logo loader, with a timer that moves on to the next screen when nothing else does
// (no app-open ad shown).
package com.enlightment.common;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class SplashActivity extends AppCompatActivity {
    private static final long TIMER_INSURANCE_MILLIS = 3000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable timerInsurance;
    private boolean stopped = false;

    /**
     * Shows the loader layout: the logo, a progress spinner in progressColorRes, on a
     * backgroundColorRes background.
     */
    public void initLoader(int logoRes, int progressColorRes, int backgroundColorRes) {
        setContentView(R.layout.activity_splash);
        findViewById(R.id.loading_parent).setBackgroundColor(ContextCompat.getColor(this, backgroundColorRes));
        ((ImageView) findViewById(R.id.splash_logo)).setImageResource(logoRes);
        ProgressBar progress = findViewById(R.id.splash_progress);
        progress.setIndeterminateTintList(ColorStateList.valueOf(ContextCompat.getColor(this, progressColorRes)));
    }

    /**
     * Hides the spinner and cancels the timer: whoever stops the loading moves the splash on.
     */
    public void stopLoading() {
        stopped = true;
        cancelTimer();
        View progress = findViewById(R.id.splash_progress);
        if (progress != null)
            progress.setVisibility(View.GONE);
    }

    /**
     * After a short delay, unless loading was stopped or the splash is finishing, starts target
     * and finishes the splash. A timer already running keeps its time (callers pass restart false).
     */
    public void startTimerInsurance(Class<?> target, boolean restart) {
        if (stopped || timerInsurance != null)
            return;
        timerInsurance = () -> {
            timerInsurance = null;
            if (stopped || isFinishing())
                return;
            startActivity(new Intent(this, target));
            finish();
        };
        handler.postDelayed(timerInsurance, TIMER_INSURANCE_MILLIS);
    }

    private void cancelTimer() {
        if (timerInsurance != null) {
            handler.removeCallbacks(timerInsurance);
            timerInsurance = null;
        }
    }

    @Override
    protected void onDestroy() {
        cancelTimer();
        super.onDestroy();
    }
}
