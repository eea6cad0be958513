/*
 * Receives the OK and cancel presses of the dialog that showAlertOkCallback shows.
 */
package com.melsafen.tnt3.utils;

import android.content.DialogInterface;

public interface AlertOkResponseListner {
    void onOkclick(DialogInterface dialog, int which);

    void cancelClick(DialogInterface dialog, int which);
}
