/*
 * Home screen with two animated wave gauges, one for external storage use and one for memory use,
 * plus a drawer menu and a two-column grid menu. Tapping the storage gauge passes through the
 * all-files or usage-access checks and a storage permission request before opening the junk
 * cleaner. Tapping the memory gauge passes through the usage-access check before opening the task
 * killer. The awaitingUsageAccess flag connects checkUsageAccess, which sends the user to
 * settings, with onResume, which handles the return. Creating and destroying the screen are
 * announced through local broadcasts.
 */
package com.rennovan.phonecleaner;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.rennovan.phonecleaner.junkcleaner.JunkCleanActivity;
import com.rennovan.phonecleaner.junkcleaner.JunkScanner;
import com.rennovan.phonecleaner.taskkiller.MemoryMonitor;
import com.rennovan.phonecleaner.taskkiller.TaskKillerActivity;
import com.rennovan.phonecleaner.utils.FileSizeUtils;
import com.rennovan.phonecleaner.utils.PendingItems;
import com.rennovan.phonecleaner.ypwaveview.YPWaveView;
import com.enlightment.common.materialdlg.MaterialDialogUtils;
import com.google.android.material.navigation.NavigationView;
import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.request.ExplainScope;

import compat.VersionCompat;

import java.io.File;
import java.util.List;

import kotlin.Unit;

public class MainActivity extends AppCompatActivity implements
        View.OnClickListener,
        NavigationView.OnNavigationItemSelectedListener {
    /**
     * Set when the user is sent to usage-access settings, so the next onResume handles the return
     * from settings instead of refreshing the gauges. It is cleared there and in openJunkCleaner.
     */
    private boolean awaitingUsageAccess = false;

    /**
     * Boolean intent extra. When it is true, onCreate opens the junk cleaner at once.
     */
    public static final String EXTRA_SCAN_NOW = "scan_now";
    /**
     * Ad unit that AppOpenManager passes to AppOpenAd.load.
     */
    public static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    YPWaveView waveView1, waveView2;
    TextView storageInfoText, memoryInfoText;
    /**
     * Animator listener that copies each animated integer, a percentage climbing from 0 to its
     * target, into the storage gauge.
     */
    private void updateWaveView1(ValueAnimator valueAnimator) {
        int progress = (Integer) valueAnimator.getAnimatedValue();
        waveView1.setProgress(progress);
    }

    /**
     * Same as updateWaveView1, but drives the memory gauge.
     */
    private void updateWaveView2(ValueAnimator valueAnimator) {
        int progress = (Integer) valueAnimator.getAnimatedValue();
        waveView2.setProgress(progress);
    }

    /**
     * PermissionX's explain-reason step. It shows the shared rationale text for the listed
     * permissions with an OK button.
     */
    private void showPermissionRationale(final ExplainScope scope, final List<String> permissions) {
        scope.showRequestReasonDialog(permissions,
                getResources().getString(R.string.common_permission_rational),
                getResources().getString(R.string.common_dialog_ok));
    }

    /**
     * Positive-button action of the usage-access dialog. Any failure to launch the settings screen
     * is swallowed. It returns Unit because the dialog expects a Kotlin function result.
     */
    private Unit openUsageAccessSettings(MaterialDialog dlg) {
        try {
            startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        }
        catch (Throwable ignored) {
        }
        return Unit.INSTANCE;
    }

    /**
     * Writes a "label, newline, (used/total)" caption under each gauge. The memory baseline is
     * captured first, then used memory is read and shown against the total stored in CleanerPrefs.
     */
    private void updateStorageInfo() {
        MemoryMonitor.captureBaseline(this);
        long memoryUsed = MemoryMonitor.getUsedMemory(this);
        long totalMem = CleanerPrefs.getTotalMem(this);
        memoryInfoText.setText(getResources().getString(R.string.main_memory_info) + "\n(" + FileSizeUtils.formatSize(memoryUsed) + "/" + FileSizeUtils.formatSize(totalMem) + ")");

        File extPath = Environment.getExternalStorageDirectory();
        long leftSpace = extPath.getFreeSpace();
        long totalSpace = extPath.getTotalSpace();
        // Used space is total minus free. It is clamped to zero so the caption never shows a
        // negative size.
        long usedSpace = totalSpace - leftSpace;
        if (usedSpace < 0)
            usedSpace = 0;
        storageInfoText.setText(getResources().getString(R.string.main_phone_storage) + "\n(" + FileSizeUtils.formatSize(usedSpace) + "/" + FileSizeUtils.formatSize(totalSpace) + ")");
    }

    /**
     * Colours each gauge red when CleanerPrefs reports a warning for it and in its normal colours
     * otherwise. It then rewrites the captions and animates both gauges from 0 to their used
     * percentage over one second.
     */
    private void refreshWaves() {
        if (CleanerPrefs.isStorageWarning(this)) {
            waveView1.setBorderColor(getResources().getColor(R.color.wave_color_red));
            waveView1.setFrontWaveColor(getResources().getColor(R.color.wave_color_red));
            waveView1.setBehindWaveColor(getResources().getColor(R.color.wave_color_red_background));
        } else {
            waveView1.setBorderColor(getResources().getColor(R.color.wav1_border));
            waveView1.setFrontWaveColor(getResources().getColor(R.color.wav1_front));
            waveView1.setBehindWaveColor(getResources().getColor(R.color.wav1_back));
        }
        if (CleanerPrefs.isMemoryWarning(this)) {
            waveView2.setBorderColor(getResources().getColor(R.color.wave_color_red));
            waveView2.setFrontWaveColor(getResources().getColor(R.color.wave_color_red));
            waveView2.setBehindWaveColor(getResources().getColor(R.color.wave_color_red_background));
        } else {
            waveView2.setBorderColor(getResources().getColor(R.color.wav2_border));
            waveView2.setFrontWaveColor(getResources().getColor(R.color.wav2_front));
            waveView2.setBehindWaveColor(getResources().getColor(R.color.wav2_back));
        }
        updateStorageInfo();

        ValueAnimator valueAnimator1 = ValueAnimator.ofInt(0, calculateStorageUsedPercent());
        valueAnimator1.setDuration(1000);
        valueAnimator1.addUpdateListener(this::updateWaveView1);
        valueAnimator1.start();

        // The percentage is computed in long arithmetic so used*100 cannot overflow int. For
        // example, 3 GB used of 4 GB gives 300/4 = 75.
        ValueAnimator valueAnimator2 = ValueAnimator.ofInt(0, (int) (MemoryMonitor.getUsedMemory(this) * 100l / CleanerPrefs.getTotalMem(this)));
        valueAnimator2.setDuration(1000);
        valueAnimator2.addUpdateListener(this::updateWaveView2);
        valueAnimator2.start();
    }

    /**
     * Reads the same storage figures as updateStorageInfo but returns the used share as a whole
     * percentage, rounded down.
     */
    private int calculateStorageUsedPercent() {
        File extPath = Environment.getExternalStorageDirectory();
        long leftSpace = extPath.getFreeSpace();
        long totalSpace = extPath.getTotalSpace();
        long usedSpace = totalSpace - leftSpace;
        if (usedSpace < 0)
            usedSpace = 0;
        // A zero total is replaced before the division below, so there is no division by zero.
        // With used at 0, the divisor becomes 100 and the result is 0%.
        if (totalSpace == 0) {
            if (usedSpace == 0)
                totalSpace = 100;
            else
                totalSpace = usedSpace;
        }
        // Example: total 128 GB and free 32 GB give used 96 GB, and 96*100/128 = 75.
        return (int) (usedSpace * 100l / totalSpace);
    }

    /**
     * Returns false when the power service is unavailable. It is limited to API 23 and up because
     * of the isIgnoringBatteryOptimizations call.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean isIgnoringBatteryOptimizations() {
        boolean isIgnoring = false;
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            isIgnoring = powerManager.isIgnoringBatteryOptimizations(getPackageName());
        }
        return isIgnoring;
    }

    /**
     * Opens the system prompt to exempt this package from battery optimizations. If no activity
     * handles it, or anything else fails, the exception is only printed.
     */
    public void requestIgnoreBatteryOptimizations() {
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the usage-access hint with the OK label, the app name and the name of the permission.
     * Devices whose manufacturer contains "samsung" in any letter case get the Samsung wording
     * instead.
     */
    void showUsageAccessDialog() {
        String manufacturer = Build.MANUFACTURER;
        String appName = getResources().getString(R.string.phone_cleaner_app_name);
        String msg;
        try {
            String yes = getResources().getString(R.string.common_dialog_ok);
            String samsungPermission = getResources().getString(R.string.permit_usage_access_samsung);
            String permitUsageAccess = getResources().getString(R.string.permit_usage_access);
            if ((manufacturer == null) || (manufacturer.toLowerCase().indexOf("samsung") < 0))
                msg = getResources().getString(R.string.permit_app_usage_hint, yes, appName, permitUsageAccess);
            else
                msg = getResources().getString(R.string.permit_app_usage_hint, yes, appName, samsungPermission);
        } catch (Exception e) {
            // If formatting fails, the unformatted hint string is shown instead.
            msg = getResources().getString(R.string.permit_app_usage_hint);
        }
        // OK opens usage-access settings, and Cancel has no action.
        MaterialDialogUtils.showDialog(this, MaterialDialogUtils.AnimMode.AnimON, msg, R.mipmap.phone_cleaner_logo, R.string.phone_cleaner_app_name,
                R.string.common_dialog_ok,
                R.string.common_dialog_cancel, dialog -> openUsageAccessSettings(dialog), null);
    }

    /**
     * Clears the pending usage-access state before starting the junk cleaner, so the next onResume
     * refreshes the gauges.
     */
    void openJunkCleaner() {
        awaitingUsageAccess = false;
        Intent intent = new Intent(this, JunkCleanActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.waveView1:
                // With all-files access, the storage-manager right is required, and its dialog is
                // shown if it is missing. Without it, usage access is checked instead.
                if (VersionCompat.supportsAllFilesAccess()) {
                    if (!Environment.isExternalStorageManager()) {
                        DialogHelper.showManageStorageDialog(this);
                        return;
                    }
                } else {
                    if (!checkUsageAccess())
                        return;
                }
                // Both paths still request the read and write storage permissions. The junk
                // cleaner opens only when every one is granted.
                PermissionX.init(this)
                        .permissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .onExplainRequestReason(this::showPermissionRationale)
                        .request((allGranted, grantedList, deniedList) -> {
                            if (allGranted)
                                openJunkCleaner();
                        });
                break;
            case R.id.waveView2:
                // The memory gauge needs only usage access before the task killer opens.
                if (!checkUsageAccess())
                    return;
                Intent intent = new Intent(this, TaskKillerActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_drawer);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        storageInfoText = findViewById(R.id.tv_wave_view1);
        memoryInfoText = findViewById(R.id.tv_wave_view2);
        drawerLayout = findViewById(R.id.parent_layout);
        navigationView = findViewById(R.id.nav_main);
        final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this,
                drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        // syncState must follow addDrawerListener so the toolbar icon matches the drawer's current
        // state.
        toggle.syncState();

        navigationView.setNavigationItemSelectedListener(this);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        MainMenuAdapter adapter = new MainMenuAdapter(this);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setAdapter(adapter);

        waveView1 = findViewById(R.id.waveView1);
        waveView2 = findViewById(R.id.waveView2);
        waveView1.setOnClickListener(this);
        waveView2.setOnClickListener(this);

        // Records total memory here because onResume, which runs after onCreate, divides by the
        // stored total in refreshWaves.
        MemoryMonitor.recordTotalMemory(this);

        final JobScheduler jobScheduler = (JobScheduler) this.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Cancels every job this package has scheduled whenever the home screen is created.
        jobScheduler.cancelAll();

        // Launched with EXTRA_SCAN_NOW set, the screen goes straight to the junk cleaner.
        if (getIntent().getBooleanExtra(EXTRA_SCAN_NOW, false)) {
            openJunkCleaner();
        }

        // Tells local listeners that the home screen was entered. onDestroy sends the matching
        // exit action.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PhoneCleanerApplication.MAIN_ENTER_ACTION));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the shared scanner before saving the exit time and broadcasting the exit.
        releaseJunkCleaner();
        CleanerPrefs.setLastEnterMainTime(this, System.currentTimeMillis());
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PhoneCleanerApplication.MAIN_EXIT_ACTION));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open drawer first and otherwise finishes the activity. Returning true
        // consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (drawerLayout.isOpen()) {
                drawerLayout.close();
            } else {
                finish();
            }
            return true;
        }
        // Any other key returns false without passing through to super.
        return false;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.nav_menu_feedback:
                VersionCompat.sendFeedback(this, "contact@mail.example");
                break;
            case R.id.nav_menu_share:
                VersionCompat.shareApp(this);
                break;
            case R.id.nav_menu_about:
                VersionCompat.showAbout(this, "sample_dev", "contact@mail.example");
                break;
            case R.id.nav_menu_privacy_policy:
                // Opens the privacy policy in a browser, or shows a long toast if no app can open
                // it.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/privacy.html")));
                }
                catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "No application can handle this request. Please install a webbrowser",  Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                break;
        }
        // The drawer is closed and true is returned for every item, matched or not.
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item opens SettingsActivity. Any other item falls back to the default
        // handling.
        if (id == R.id.menu_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On return from usage-access settings, write permission is requested if PendingItems now
        // has entries, this version needs write permission, and it is not yet granted. The flag is
        // cleared either way, and the gauges are not refreshed on this resume.
        if (awaitingUsageAccess) {
            if (!PendingItems.getAll(this).isEmpty()) {
                if (VersionCompat.requiresWritePermission()) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                    }
                }
            }
            awaitingUsageAccess = false;
        }
        else {
            // An ordinary resume recolours, recaptions and reanimates both gauges.
            refreshWaves();
        }
    }

    /**
     * When this version needs usage access and PendingItems is empty, usage access counts as
     * missing. In that case it sets the flag, shows the dialog and returns false so the caller
     * stops. Otherwise it returns true.
     */
    boolean checkUsageAccess() {
        if (VersionCompat.requiresUsageAccess()) {
            if (PendingItems.getAll(this).isEmpty()) {
                awaitingUsageAccess = true;
                showUsageAccessDialog();
                return false;
            }
        }
        return true;
    }

    /**
     * Called from onDestroy to stop any scan still running on the scanner returned by
     * JunkScanner.getOrCreate.
     */
    void releaseJunkCleaner() {
        JunkScanner scanner = JunkScanner.getOrCreate(this);
        scanner.stopScan();
    }
}
