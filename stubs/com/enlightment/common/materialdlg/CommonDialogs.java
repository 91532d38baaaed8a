// Stand-in for the maker's common library com.enlightment.common (not served): a confirm dialog
// built with the served material-dialogs library.
package com.enlightment.common.materialdlg;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class CommonDialogs {
    public enum AnimMode {
        AnimON
    }

    /**
     * Called with the dialog when its button is pressed.
     */
    public interface DialogCallback extends Function1<MaterialDialog, Unit> {
    }

    /**
     * Shows a dialog with icon, title and message; OK and cancel call their callbacks (either may be
     * null) and close the dialog. AnimON gives the window the standard dialog animation.
     */
    public static void showConfirmDialog(Context context, AnimMode animMode, CharSequence message,
                                         int iconRes, int titleRes, int okRes, int cancelRes,
                                         DialogCallback onOk, DialogCallback onCancel) {
        MaterialDialog dialog = new MaterialDialog(context, MaterialDialog.Companion.getDEFAULT_BEHAVIOR());
        dialog.icon(iconRes, null);
        dialog.title(titleRes, null);
        dialog.message(null, message, null);
        dialog.positiveButton(okRes, null, onOk);
        dialog.negativeButton(cancelRes, null, onCancel);
        if (animMode == AnimMode.AnimON)
            dialog.getWindow().setWindowAnimations(android.R.style.Animation_Dialog);
        dialog.show();
    }
}
