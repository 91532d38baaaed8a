// Stand-in for the maker's common library com.enlightment.common (not served): the same confirm
// dialog as CommonDialogs, under the name MainActivity calls.
package com.enlightment.common.materialdlg;

import android.content.Context;

public class MaterialDialogUtils {
    public enum AnimMode {
        AnimON
    }

    public static void showDialog(Context context, AnimMode animMode, CharSequence message,
                                  int iconRes, int titleRes, int okRes, int cancelRes,
                                  CommonDialogs.DialogCallback onOk, CommonDialogs.DialogCallback onCancel) {
        CommonDialogs.showConfirmDialog(context, CommonDialogs.AnimMode.valueOf(animMode.name()), message,
                iconRes, titleRes, okRes, cancelRes, onOk, onCancel);
    }
}
