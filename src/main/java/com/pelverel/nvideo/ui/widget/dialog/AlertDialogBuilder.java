/*
 * Adds nothing to CustomAlertDialog.Builder; the constructor only passes the context on, so
 * everything it builds comes from that builder.
 */
package com.pelverel.nvideo.ui.widget.dialog;

import android.content.Context;

import com.pelverel.nvideo.ui.widget.CustomAlertDialog;

/**
 * Builds the app's alert dialog ({@link CustomAlertDialog}) under the name the video screens use.
 */
public class AlertDialogBuilder extends CustomAlertDialog.Builder {
    public AlertDialogBuilder(Context context) {
        super(context);
    }
}
