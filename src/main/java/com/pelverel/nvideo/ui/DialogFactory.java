package com.pelverel.nvideo.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.pelverel.nvideo.ResourceIds2;
import com.pelverel.nvideo.ui.widget.CustomAlertDialog;

/**
 * Shows the app's confirm dialogs.
 */
public final class DialogFactory {

    private DialogFactory() {
    }

    /**
     * Shows a dialog with an icon, a title, a message, an OK button and a Cancel button, and
     * returns it.
     */
    public static Dialog create(Context context, int iconResId, CharSequence message, int titleResId,
            DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener,
            DialogInterface.OnCancelListener onCancel) {
        return new CustomAlertDialog.Builder(context)
                .setIcon(iconResId)
                .setTitle(titleResId)
                .setMessage(message)
                .setPositiveButton(ResourceIds2.getStringId("ok"), okListener)
                .setNegativeButton(ResourceIds2.getStringId("cancel"), cancelListener)
                .setOnCancelListener(onCancel)
                .show();
    }
}
