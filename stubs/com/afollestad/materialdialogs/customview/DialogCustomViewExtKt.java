// Stand-in for material-dialogs' customview module (com.afollestad.materialdialogs.customview, not
// served): puts a custom view into the served core dialog's content area.
package com.afollestad.materialdialogs.customview;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

public class DialogCustomViewExtKt {
    /**
     * Adds view, or the layout viewRes inflated, to the dialog's content, scrolling if scrollable.
     * dialogWrapContent (false at every call site) is not supported: the dialog keeps its width.
     */
    public static MaterialDialog customView(MaterialDialog dialog, Integer viewRes, View view, boolean scrollable,
                                            boolean noVerticalPadding, boolean horizontalPadding,
                                            boolean dialogWrapContent) {
        dialog.getView().getContentLayout().addCustomView(viewRes, view, scrollable, noVerticalPadding, horizontalPadding);
        return dialog;
    }
}
