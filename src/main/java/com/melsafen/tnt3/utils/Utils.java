package com.melsafen.tnt3.utils;

import android.app.Activity;
import android.app.AlertDialog;

public class Utils {

    /**
     * Shows an alert with an OK button and, when cancelLabel is given, a cancel button; the
     * listener hears which one was pressed.
     */
    public static void showAlertOkCallback(Activity activity, String title, String message, String okLabel,
                                           boolean cancelable, String cancelLabel,
                                           final AlertOkResponseListner listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(okLabel, (dialog, which) -> listener.onOkclick(dialog, which));
        if (cancelLabel != null) {
            builder.setNegativeButton(cancelLabel, (dialog, which) -> listener.cancelClick(dialog, which));
        }
        builder.show();
    }
}
