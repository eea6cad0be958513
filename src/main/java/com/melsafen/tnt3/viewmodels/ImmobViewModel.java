package com.melsafen.tnt3.viewmodels;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.melsafen.tnt3.R;
import com.melsafen.tnt3.adapter.DiscoveredBluetoothDevice;
import com.melsafen.tnt3.profile.ImmobManager;
import com.melsafen.tnt3.profile.ImmobManagerCallbacks;

/**
 * Owns the ImmobManager of BlinkyActivity and turns its callbacks, which come on the main thread,
 * into the values that the screen observes.
 */
public class ImmobViewModel extends AndroidViewModel implements ImmobManagerCallbacks {
    private static final String TAG = "ImmobViewModel";

    public interface AuthSentCallback {
        void authSent();
    }

    public enum ConnectionState {
        CONNECTING, READY, DISCONNECTED
    }

    private final ImmobManager mImmobManager;
    private DiscoveredBluetoothDevice mDevice;
    private boolean mStateRead, mAuthSent;

    private final MutableLiveData<String> mConnectionState = new MutableLiveData<>();
    private final MutableLiveData<ConnectionState> mConnectionStateEnum = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mIsConnected = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mIsSupported = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mIsDeviceReady = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mImmobState = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mIsAuthSent = new MutableLiveData<>();
    /** 0, 1 or 2: how many of "state read" and "auth sent" have happened on this connection. */
    private final MutableLiveData<Integer> mImmobAndNonceState = new MutableLiveData<>();

    public ImmobViewModel(@NonNull final Application application) {
        super(application);
        mImmobManager = new ImmobManager(application);
        mImmobManager.setGattCallbacks(this);
        mImmobManager.setAuthSentCallBack(() -> {
            mAuthSent = true;
            mIsAuthSent.setValue(true);
            updateImmobAndNonceState();
        });
    }

    public LiveData<String> getConnectionState() {
        return mConnectionState;
    }

    public LiveData<ConnectionState> getConnectionStateEnum() {
        return mConnectionStateEnum;
    }

    public LiveData<Boolean> isConnected() {
        return mIsConnected;
    }

    public LiveData<Boolean> isSupported() {
        return mIsSupported;
    }

    public LiveData<Boolean> isDeviceReady() {
        return mIsDeviceReady;
    }

    public LiveData<Boolean> getImmobState() {
        return mImmobState;
    }

    public LiveData<Boolean> isAuthSent() {
        return mIsAuthSent;
    }

    public LiveData<Integer> getImmobAndNonceState() {
        return mImmobAndNonceState;
    }

    public void setAuthKey(final String authKey) {
        mImmobManager.setAuthKey(authKey);
    }

    /** Connects to the device found by the scanner. */
    public void connect(@NonNull final DiscoveredBluetoothDevice device) {
        mDevice = device;
        reconnect();
    }

    /** Connects again to the last device given to connect. */
    public void reconnect() {
        if (mDevice != null) {
            mImmobManager.connect(mDevice.getDevice())
                    .retry(3, 100)
                    .useAutoConnect(false)
                    .enqueue();
        }
    }

    public void disconnect() {
        mDevice = null;
        mImmobManager.disconnect().enqueue();
    }

    /** Sends the encrypted command for the given state; ImmobManager skips it when it already holds. */
    public void toggleImmob(final boolean on) {
        mImmobManager.send(on);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        if (mImmobManager.isConnected()) {
            disconnect();
        }
    }

    private void updateImmobAndNonceState() {
        mImmobAndNonceState.setValue((mStateRead ? 1 : 0) + (mAuthSent ? 1 : 0));
    }

    @Override
    public void onImmobStateChanged(@NonNull final BluetoothDevice device, final boolean on, final long timestamp) {
        mImmobState.setValue(on);
        if (!mStateRead) {
            mStateRead = true;
            updateImmobAndNonceState();
        }
    }

    @Override
    public void onDeviceConnecting(@NonNull final BluetoothDevice device) {
        mConnectionState.setValue(getApplication().getString(R.string.state_connecting));
        mConnectionStateEnum.setValue(ConnectionState.CONNECTING);
    }

    @Override
    public void onDeviceConnected(@NonNull final BluetoothDevice device) {
        mIsConnected.setValue(true);
        mConnectionState.setValue(getApplication().getString(R.string.state_discovering_services));
    }

    @Override
    public void onDeviceDisconnecting(@NonNull final BluetoothDevice device) {
        mIsConnected.setValue(false);
    }

    @Override
    public void onDeviceDisconnected(@NonNull final BluetoothDevice device) {
        onDisconnected();
    }

    @Override
    public void onLinkLossOccurred(@NonNull final BluetoothDevice device) {
        onDisconnected();
    }

    private void onDisconnected() {
        mStateRead = false;
        mAuthSent = false;
        mIsConnected.setValue(false);
        mConnectionState.setValue(getApplication().getString(R.string.state_disconnected));
        mConnectionStateEnum.setValue(ConnectionState.DISCONNECTED);
    }

    @Override
    public void onServicesDiscovered(@NonNull final BluetoothDevice device, final boolean optionalServicesFound) {
        mConnectionState.setValue(getApplication().getString(R.string.state_initializing));
    }

    @Override
    public void onDeviceReady(@NonNull final BluetoothDevice device) {
        mIsSupported.setValue(true);
        mConnectionState.setValue(null);
        mIsDeviceReady.setValue(true);
        mConnectionStateEnum.setValue(ConnectionState.READY);
    }

    @Override
    public void onBondingRequired(@NonNull final BluetoothDevice device) {
    }

    @Override
    public void onBonded(@NonNull final BluetoothDevice device) {
    }

    @Override
    public void onBondingFailed(@NonNull final BluetoothDevice device) {
    }

    @Override
    public void onError(@NonNull final BluetoothDevice device, @NonNull final String message, final int errorCode) {
        Log.e(TAG, "Error " + errorCode + ": " + message);
    }

    @Override
    public void onDeviceNotSupported(@NonNull final BluetoothDevice device) {
        mIsSupported.setValue(false);
    }
}
