/*
 * Joins the BLE library's connection callbacks with the immobiliser state callback that
 * ImmobManager calls on each state report.
 */
package com.melsafen.tnt3.profile;

import com.melsafen.tnt3.profile.callback.ImmobimmobCallback;

import no.nordicsemi.android.ble.BleManagerCallbacks;

public interface ImmobManagerCallbacks extends BleManagerCallbacks, ImmobimmobCallback {
}
