/*
 * Shows the app's settings dialogs: three threshold dialogs that each wrap a slider view seeded
 * from CleanerPrefs, and a confirm dialog asking the user to grant all-files access. The threshold
 * dialogs are built with the material-dialogs library and handed back to the caller, which can
 * attach its own dismiss handling. The storage dialog goes through CommonDialogs with two
 * callbacks. Its OK callback sends the user to the system settings screen for that access, and its
 * cancel callback does nothing.
 */
package com.rennovan.phonecleaner;

import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.rennovan.phonecleaner.settingswrapper.BigFilesSliderSetting;
import com.rennovan.phonecleaner.settingswrapper.BlurryImagesSliderSetting;
import com.rennovan.phonecleaner.settingswrapper.SimilarImagesSliderSetting;
import com.enlightment.common.materialdlg.CommonDialogs;

import kotlin.Unit;

public class DialogHelper {
    private final static String TAG = "GeneralDialogCreation";

    /**
     * Each threshold dialog shows a slider seeded with the stored value. The OK button has no
     * callback and only closes the dialog. The shown dialog is returned.
     */
    public static MaterialDialog showBigFilesDialog(AppCompatActivity activity) {
        MaterialDialog dialog = new MaterialDialog(activity, MaterialDialog.Companion.getDEFAULT_BEHAVIOR());
        dialog.positiveButton(R.string.common_dialog_ok, null, null);
        // customView gets the slider's view directly, with no layout resource, inside a scrollable
        // container; show() is chained here, so the dialog is already visible when it is returned.
        DialogCustomViewExtKt.customView(dialog, null, BigFilesSliderSetting.create(activity, CleanerPrefs.getBigFilesThreshold(activity)).getView(), true, false, false, false).show();
        return dialog;
    }

    public static MaterialDialog showBlurryImageDialog(AppCompatActivity activity) {
        MaterialDialog dialog = new MaterialDialog(activity, MaterialDialog.Companion.getDEFAULT_BEHAVIOR());
        dialog.positiveButton(R.string.common_dialog_ok, null, null);
        DialogCustomViewExtKt.customView(dialog, null, BlurryImagesSliderSetting.create(activity, CleanerPrefs.getBlurImagesThreshold(activity)).getView(), true, false, false, false).show();
        return dialog;
    }

    public static MaterialDialog showSimilarImageDialog(AppCompatActivity activity) {
        MaterialDialog dialog = new MaterialDialog(activity, MaterialDialog.Companion.getDEFAULT_BEHAVIOR());
        dialog.positiveButton(R.string.common_dialog_ok, null, null);
        DialogCustomViewExtKt.customView(dialog, null, SimilarImagesSliderSetting.create(activity, CleanerPrefs.getSimilarImagesThreshold(activity)).getView(), true, false, false, false).show();
        return dialog;
    }

    public static void showManageStorageDialog(AppCompatActivity activity) {
        CommonDialogs.DialogCallback onOkClick = dialog -> requestManageStorageAccess(activity, dialog);
        CommonDialogs.DialogCallback onCancelClick = dialog -> ignoreDialogResult(dialog);
        // The permission's display name is wrapped in double quotes before it is formatted into
        // the hint, so the hint shows it quoted.
        String permName = "\"" + activity.getResources().getString(R.string.permit_manage_external_storage) + "\"";
        String dlgContent = activity.getResources().getString(R.string.allow_manage_external_storage_hint, permName);
        CommonDialogs.showConfirmDialog(activity, CommonDialogs.AnimMode.AnimON, dlgContent, R.mipmap.phone_cleaner_logo, R.string.phone_cleaner_app_name, R.string.common_dialog_ok, R.string.common_dialog_cancel, onOkClick, onCancelClick);
    }

    /**
     * Cancel callback: ignores the dialog and returns Kotlin's Unit singleton, which is the value
     * the callback has to return.
     */
    private static Unit ignoreDialogResult(MaterialDialog dialog) {
        return Unit.INSTANCE;
    }

    /**
     * OK callback: opens the system screen for the all-files access permission. Any Throwable from
     * startActivity, such as no activity handling that action, is caught so the tap cannot crash
     * the app.
     */
    private static Unit requestManageStorageAccess(AppCompatActivity activity, MaterialDialog dialog) {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
            activity.startActivity(intent);
        } catch(Throwable e) {
        }
        return Unit.INSTANCE;
    }
}
