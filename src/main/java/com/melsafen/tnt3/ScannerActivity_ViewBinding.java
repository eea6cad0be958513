/*
 * Connects the scanner activity's layout to its fields and click handlers. The constructor fills
 * seven view fields and attaches four debounced listeners that call the matching activity methods.
 * unbind nulls those fields, detaches the listeners and clears this object's own references, and
 * it may run only once.
 */
package com.melsafen.tnt3;

import android.view.View;
import android.widget.Button;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ScannerActivity_ViewBinding implements Unbinder {
  private ScannerActivity target;

  /**
   * The four views below are kept only so that unbind can detach their listeners.
   */
  private View grantLocationPermissionView;

  private View permissionSettingsButtonView;

  private View enableLocationView;

  private View enableBluetoothView;

  @UiThread
  public ScannerActivity_ViewBinding(ScannerActivity target) {
    // Views are looked up under the window's decor view, so the content view must already be set
    // or the required lookups fail.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ScannerActivity_ViewBinding(final ScannerActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup fails with the quoted field or method name if the id is missing from
    // the layout.
    target.mScanningView = Utils.findRequiredView(source, R.id.state_scanning, "field 'mScanningView'");
    target.mEmptyView = Utils.findRequiredView(source, R.id.no_devices, "field 'mEmptyView'");
    target.mNoLocationPermissionView = Utils.findRequiredView(source, R.id.no_location_permission, "field 'mNoLocationPermissionView'");
    // The two permission buttons are both a field and a click target: one lookup, then a cast to
    // Button that is checked against the same id.
    view = Utils.findRequiredView(source, R.id.action_grant_location_permission, "field 'mGrantPermissionButton' and method 'onGrantLocationPermissionClicked'");
    target.mGrantPermissionButton = Utils.castView(view, R.id.action_grant_location_permission, "field 'mGrantPermissionButton'", Button.class);
    grantLocationPermissionView = view;
    // Each listener calls the final target parameter captured here, not the field that unbind
    // later sets to null.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGrantLocationPermissionClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.action_permission_settings, "field 'mPermissionSettingsButton' and method 'onPermissionSettingsClicked'");
    target.mPermissionSettingsButton = Utils.castView(view, R.id.action_permission_settings, "field 'mPermissionSettingsButton'", Button.class);
    permissionSettingsButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPermissionSettingsClicked();
      }
    });
    target.mNoLocationView = Utils.findRequiredView(source, R.id.no_location, "field 'mNoLocationView'");
    target.mNoBluetoothView = Utils.findRequiredView(source, R.id.bluetooth_off, "field 'mNoBluetoothView'");
    // The enable-location and enable-Bluetooth views are bound for clicks only and have no field
    // on the activity.
    view = Utils.findRequiredView(source, R.id.action_enable_location, "method 'onEnableLocationClicked'");
    enableLocationView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEnableLocationClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.action_enable_bluetooth, "method 'onEnableBluetoothClicked'");
    enableBluetoothView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEnableBluetoothClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ScannerActivity target = this.target;
    // A second unbind throws because the target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mScanningView = null;
    target.mEmptyView = null;
    target.mNoLocationPermissionView = null;
    target.mGrantPermissionButton = null;
    target.mPermissionSettingsButton = null;
    target.mNoLocationView = null;
    target.mNoBluetoothView = null;

    // Detaching each listener drops its reference to the activity.
    grantLocationPermissionView.setOnClickListener(null);
    grantLocationPermissionView = null;
    permissionSettingsButtonView.setOnClickListener(null);
    permissionSettingsButtonView = null;
    enableLocationView.setOnClickListener(null);
    enableLocationView = null;
    enableBluetoothView.setOnClickListener(null);
    enableBluetoothView = null;
  }
}
