/*
 * Gives the call screens two builder names that both build a CustomAlertDialog and add nothing of
 * their own.
 */
package com.pelverel.nvideo.ui.widget;

import android.content.Context;

/**
 * The app's alert dialog under the builder names of the call screens; the dialog itself is
 * {@link CustomAlertDialog}.
 */
public final class CustomDialog {

    /**
     * No instances are made; only the nested builders are used.
     */
    private CustomDialog() {
    }

    public static class Builder extends CustomAlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }

    public static class AlertDialogBuilder extends CustomAlertDialog.Builder {
        public AlertDialogBuilder(Context context) {
            super(context);
        }
    }
}
