/*
 * Shows four settings rows (big-file, blurry-image and similar-image thresholds, and how often
 * reminders appear) and keeps their value labels in step with CleanerPrefs. Each row click opens a
 * dialog. The threshold dialogs come from DialogHelper and refresh the labels when dismissed. The
 * reminder dialog writes the chosen index to CleanerPrefs itself and then refreshes the labels.
 * Back and the toolbar's navigation button both finish the activity.
 */
package com.rennovan.phonecleaner;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {

    private void showBigFilesDialog() {
        DialogHelper.showBigFilesDialog(this).setOnDismissListener(dialog -> updateValueLabels());
    }

    private void showBlurryImageDialog() {
        DialogHelper.showBlurryImageDialog(this).setOnDismissListener(dialog -> updateValueLabels());
    }

    private void showSimilarImageDialog() {
        DialogHelper.showSimilarImageDialog(this).setOnDismissListener(dialog -> updateValueLabels());
    }

    private void showNotificationOptionsDialog() {
        // Six choices indexed 0 to 5: indices 0 to 4 get labels formatted with i + 1, index 5 is
        // 'never', and the stored option is that index.
        String[] items = new String[6];
        items[5] = getResources().getString(R.string.notificaiton_options_never);
        for(int i = 0; i < 5; i++) {
            items[i] = getResources().getString(R.string.show_notification_val_fmt, i +1);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.notification_options);
        // The current option preselects its row; a click saves the index at once, with no OK
        // button needed.
        builder.setSingleChoiceItems(items, CleanerPrefs.getNotificationOptions(this), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                CleanerPrefs.setNotificationOptions(SettingsActivity.this, which);
                updateValueLabels();
            }
        });
        builder.setNegativeButton(R.string.common_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Reads every value fresh from CleanerPrefs, so it can be called after any change. For
     * example, a big-file threshold of 100 shows as 100MB, and a blur threshold of 12.34 shows as
     * 12.3.
     */
    private void updateValueLabels() {
        TextView textView = findViewById(R.id.tv_big_file_threshold_value);
        textView.setText(CleanerPrefs.getBigFilesThreshold(this) + "MB");
        textView = findViewById(R.id.tv_blurry_image_threshold_value);
        // %1$.1f needs a floating-point value and uses the default locale, so the decimal
        // separator may be a comma.
        textView.setText(String.format("%1$.1f", CleanerPrefs.getBlurImagesThreshold(this)));
        textView = findViewById(R.id.tv_similar_image_threshold_value);
        textView.setText(String.format("%1$.1f", CleanerPrefs.getSimilarImagesThreshold(this)));
        textView = findViewById(R.id.tv_show_notification_value);
        int options = CleanerPrefs.getNotificationOptions(this);
        // Option 5 shows the 'never' text; any other option n shows the format with n + 1, the
        // same labels the dialog uses.
        if(options == 5) {
            textView.setText(R.string.notificaiton_options_never);
        } else {
            textView.setText(getResources().getString(R.string.show_notification_val_fmt, options + 1));
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.btn_big_files_threshold:
                showBigFilesDialog();
                break;
            case R.id.btn_blurry_image_threshold:
                showBlurryImageDialog();
                break;
            case R.id.btn_similar_images_threshold:
                showSimilarImageDialog();
                break;
            case R.id.btn_show_notification:
                showNotificationOptionsDialog();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));

        // settings
        findViewById(R.id.btn_big_files_threshold).setOnClickListener(this);
        findViewById(R.id.btn_blurry_image_threshold).setOnClickListener(this);
        findViewById(R.id.btn_similar_images_threshold).setOnClickListener(this);
        findViewById(R.id.btn_show_notification).setOnClickListener(this);

        updateValueLabels();
    }

    private void closeActivity() {
        this.finish();
    }

    private void onNavigationClick(View view) {
        closeActivity();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeActivity();
            return true;
        }
        return false;
    }
}
