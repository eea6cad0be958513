package org.apache.cordova.plugin;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsafen.tnt3.R;

/**
 * The progress HUD that ActivityIndicator shows: a small undecorated dialog (style ProgressHUD)
 * with the spinner animation and a message.
 */
public class AndroidProgressHUD extends Dialog {

    public AndroidProgressHUD(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // An AnimationDrawable only runs once its view is attached to a window.
        ImageView spinner = (ImageView) findViewById(R.id.spinnerImageView);
        ((AnimationDrawable) spinner.getBackground()).start();
    }

    public static AndroidProgressHUD show(Context context, CharSequence message, boolean indeterminate,
                                          boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        AndroidProgressHUD dialog = new AndroidProgressHUD(context, R.style.ProgressHUD);
        dialog.setContentView(R.layout.progress_hud);
        ((TextView) dialog.findViewById(R.id.message)).setText(message);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }
}
