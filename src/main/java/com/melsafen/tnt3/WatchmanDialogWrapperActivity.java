/*
 * Shows a dialog layout as an activity that can appear over the lock screen, and finishes when a
 * dismissal broadcast or screen-off arrives. onCreate sets the lock-screen flags and asks the
 * keyguard to dismiss. onResume registers the receiver and onDestroy unregisters it.
 */
package com.melsafen.tnt3;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

public class WatchmanDialogWrapperActivity extends Activity {

  private static final String TAG = "TNT_WATCHMAN_DIALOG";

  View mView;
  WindowManager mWindowManager;
  private Context mContext;

  /**
   * BroadcastReceiver to receive events related to watchman dialog
   */
  private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Either the app's own dismissed action or the screen turning off finishes the activity; any
      // other action that reaches here is ignored.
      if (
        "com.melsafen.tnt3.action.WATCHMAN_DIALOG_DISMISSED".equals(intent.getAction())
        || Intent.ACTION_SCREEN_OFF.equals(intent.getAction())
      ){
        Log.d(TAG, "received dialog dismissed broadcast");
        WatchmanDialogWrapperActivity.this.finish();
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_watchman_dialog_wrapper);

    Log.d(TAG, "onCreate");

    // On API 27 and later these calls let the activity show above the keyguard and wake the
    // screen; on older versions neither is set here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1){
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    }

    KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Activity.KEYGUARD_SERVICE);
    // From API 26 the keyguard is asked to dismiss; each outcome is only logged and does not
    // change the activity.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
      keyguardManager.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
        @Override
        public void onDismissError() {
          super.onDismissError();
          Log.d(TAG, "onDismissError");
        }

        @Override
        public void onDismissSucceeded() {
          super.onDismissSucceeded();
          Log.d(TAG, "onDismissSucceeded");
        }

        @Override
        public void onDismissCancelled() {
          super.onDismissCancelled();
          Log.d(TAG, "onDismissCancelled");
        }
      });
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    IntentFilter intentFilter = new IntentFilter("com.melsafen.tnt3.action.WATCHMAN_DIALOG_DISMISSED");
    // Screen-off is delivered only to receivers registered in code, so it is added to this runtime
    // filter.
    intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
    registerReceiver(broadcastReceiver, intentFilter);
  }

  @Override
  protected void onPause() {
    super.onPause();
    Log.d(TAG, "onPause");
  }

  @Override
  protected void onStop() {
    super.onStop();
    Log.d(TAG, "onStop");
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    unregisterReceiver(broadcastReceiver);
    Log.d(TAG, "onDestroy");
  }
}
