/*
 * Connects to one Bluetooth device, whose address comes from the launching intent, and can send it
 * an immobilize or un-immobilize command before returning the final state to the caller. onCreate
 * reads the extras and then either starts a scan or asks the user to turn Bluetooth on. Scanning
 * in turn needs fine-location permission. When the scanner reports a device with the matching
 * address, the scan stops and ImmobViewModel gets the auth key and connects; if no match arrives,
 * a delayed message ends the search after one minute. LiveData observers on the view model update
 * the views and finish the activity with RESULT_OK or RESULT_CANCELED.
 */
package com.melsafen.tnt3;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.melsafen.tnt3.adapter.DiscoveredBluetoothDevice;
import com.melsafen.tnt3.utils.AlertOkResponseListner;
import com.melsafen.tnt3.utils.Utils;
import com.melsafen.tnt3.viewmodels.ImmobViewModel;
import com.melsafen.tnt3.viewmodels.ScannerViewModel;

import java.util.List;

import butterknife.ButterKnife;

@SuppressWarnings("ConstantConditions")
public class BlinkyActivity extends AppCompatActivity {
    public static final String EXTRA_NICK_NAME = "com.melsafen.wr.EXTRA_NICK_NAME";
    public static final String EXTRA_DEVICE = "com.melsafen.wr.EXTRA_DEVICE";
    public static final String EXTRA_AUTHKEY = "com.melsafen.wr.EXTRA_AUTHKEY";
    public static final String EXTRA_IMMOB_CMD = "com.melsafen.wr.EXTRA_IMMOB_CMD";
    /**
     * Holds the same key string as EXTRA_IMMOB_CMD, so both names read and write the same extra.
     */
    public static final String EXTRA_FINAL_IMMOB_STATUS = "com.melsafen.wr.EXTRA_IMMOB_CMD";
    /**
     * cmdType is compared against these two values; any other value, or no extra at all, means no
     * command is sent after connecting.
     */
    public static final String CMD_TYPE_IMMOB = "IMMOB";
    public static final String CMD_TYPE_UNIMMOB = "UMMOB";

    private static final int REQUEST_CODE_LOCATION = 1001;
    private static final String TAG = "WR_IMMOB";
    /**
     * 1000 * 60 = 60,000 ms, so the search gives up after one minute without a matching device.
     */
    public static final int INTERVAL_STOP_SCAN = 1000 * 60;
    public static final int MSG_STOP_SCAN = 101;
    private ImmobViewModel mViewModel;
    /**
     * ViewModel used for scanning for devices.
     */
    private ScannerViewModel mScannerViewModel;
    android.widget.Switch mImmobilizer;
    private ProgressDialog searchingProgressDialog;
    private String macAddr;
    private DiscoveredBluetoothDevice device;
    private String authKey;
    /**
     * Stays null unless the intent carries EXTRA_IMMOB_CMD.
     */
    private String cmdType = null;
    private boolean isWaitingForCmdResp = false;
    /**
     * The first immob-state emission only reports the device's current state, so it must not be
     * taken as a command response.
     */
    private boolean isFirstCallback = true;

    /**
     * MSG_STOP_SCAN only arrives if onDeviceFound or onDestroy has not removed it within
     * INTERVAL_STOP_SCAN. The handler then closes the scanning dialog, stops the scan and shows
     * the not-found alert.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_STOP_SCAN) {
                searchingProgressDialog.dismiss();
                stopScan();
                showAlertDeviceNotFound();
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blinky);
        ButterKnife.bind(this);
        Intent intent = getIntent();
        // The device extra is required, because its address becomes macAddr, the value every
        // scanned device is matched against.
        device = intent.getParcelableExtra(EXTRA_DEVICE);
        authKey = intent.getStringExtra(EXTRA_AUTHKEY);
        macAddr = device.getAddress();
        device.getName();
        device.getAddress();
        String nickName = intent.getStringExtra(EXTRA_NICK_NAME);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(nickName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final ImmobViewModel viewModel = ViewModelProviders.of(this).get(ImmobViewModel.class);
        mViewModel = viewModel;

        mScannerViewModel = ViewModelProviders.of(this).get(ScannerViewModel.class);

        if (intent.hasExtra(EXTRA_IMMOB_CMD)) {
            cmdType = intent.getStringExtra(EXTRA_IMMOB_CMD);
        }
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Request code 101 is matched in onActivityResult, which starts the scan once the user has
        // enabled Bluetooth.
        if (adapter.isEnabled()) {
            startScanning();
        } else {
            final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 101);
        }

        final TextView state = findViewById(R.id.immob_state);
        final LinearLayout progressContainer = findViewById(R.id.progress_container);
        final TextView connectionState = findViewById(R.id.connection_state);
        final View content = findViewById(R.id.device_container);
        final View notSupported = findViewById(R.id.not_supported);
        final Switch immob = findViewById(R.id.immob_switch);

        findViewById(R.id.action_clear_cache).setOnClickListener(v -> viewModel.reconnect());

        // Every switch change, including the setChecked calls made by the state observers, is
        // forwarded to the view model as a toggle.
        immob.setOnCheckedChangeListener((buttonView, isChecked) -> viewModel.toggleImmob(isChecked));

        // Set up views
        viewModel.isDeviceReady().observe(this, deviceReady -> {
            progressContainer.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
        });
        viewModel.getConnectionState().observe(this, text -> {
            if (text != null) {
                progressContainer.setVisibility(View.VISIBLE);
                notSupported.setVisibility(View.GONE);
                connectionState.setText(text);
            }
        });
        viewModel.isConnected().observe(this, this::onConnectionStateChanged);
        viewModel.getConnectionStateEnum().observe(this, new Observer<ImmobViewModel.ConnectionState>() {
            @Override
            public void onChanged(ImmobViewModel.ConnectionState connectionState) {
                // A disconnect at any stage ends the activity as cancelled, so the caller sees no
                // state.
                if (connectionState == ImmobViewModel.ConnectionState.DISCONNECTED) {
                    BlinkyActivity.this.setResult(RESULT_CANCELED, new Intent());
                    BlinkyActivity.this.finish();
                }
            }
        });
        viewModel.isSupported().observe(this, supported -> {
            if (!supported) {
                progressContainer.setVisibility(View.GONE);
                notSupported.setVisibility(View.VISIBLE);
            }
        });
        // After the first emission, each change in immob state counts as the answer to a command:
        // the result is returned and the activity finishes.
        viewModel.getImmobState().observe(this, flag -> {
            state.setText(flag ? R.string.turn_on : R.string.turn_off);
            immob.setChecked(flag);
            if (isFirstCallback) {
                isFirstCallback = false;
            } else {
                handleCmdResponse(flag);
            }
        });
        viewModel.isAuthSent().observe(this, flag -> {
            if (flag) {
                Log.d("Blinky", "isAuthSent");
            }
        });
        // Runs the requested command once the value reaches 2 or more. If the device is already in
        // the requested state, that state is returned at once: for example, cmdType IMMOB with
        // state true gives true == true, so handleCmdResponse(true) runs. Otherwise the matching
        // toggle is sent, and its answer arrives through the immob-state observer.
        viewModel.getImmobAndNonceState().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer i) {
                Log.d(TAG, "ImmobAndNonceState = " + i);
                if (i >= 2) {
                    if (CMD_TYPE_IMMOB.equals(cmdType) || CMD_TYPE_UNIMMOB.equals(cmdType)) {
                        if (CMD_TYPE_IMMOB.equals(cmdType) == viewModel.getImmobState().getValue()) {
                            handleCmdResponse(viewModel.getImmobState().getValue());
                        } else if (CMD_TYPE_UNIMMOB.equals(cmdType)) {
                            viewModel.toggleImmob(false);
                            isWaitingForCmdResp = true;
                        } else if (CMD_TYPE_IMMOB.equals(cmdType)) {
                            viewModel.toggleImmob(true);
                            isWaitingForCmdResp = true;
                        } else {
                            isWaitingForCmdResp = false;
                        }
                    }
                    // Removing the observer makes the command run only once, even if the value
                    // changes again later.
                    viewModel.getImmobAndNonceState().removeObserver(this);
                }
            }
        });
    }

    public void onTryAgainClicked() {
        mViewModel.reconnect();
    }

    /**
     * While disconnected, the switch is disabled and unchecked so that it shows no stale state.
     */
    private void onConnectionStateChanged(final boolean connected) {
        mImmobilizer.setEnabled(connected);
        if (!connected) {
            mImmobilizer.setChecked(false);
        }
    }

    /**
     * The auth key is passed to the view model before connect so it is available when the
     * connection starts.
     */
    private void startConnection(DiscoveredBluetoothDevice device) {
        mViewModel.setAuthKey(authKey);
        mViewModel.connect(device);
    }

    private void startScanning() {
        // Without fine-location permission, the permission is requested and
        // onRequestPermissionsResult calls this method again if it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Results come through the devices LiveData; the timeout message and the blocking
            // progress dialog are set up right after the scan starts.
            mScannerViewModel.getDevices().observe(this, this::onDeviceFound);
            mScannerViewModel.startScan();
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_STOP_SCAN), INTERVAL_STOP_SCAN);
            searchingProgressDialog = ProgressDialog.show(this, null, getString(R.string.state_scanning), true);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_LOCATION);
        }
    }

    /**
     * Devices without an address are skipped. A match closes the dialog, connects, cancels the
     * pending timeout so the not-found alert never appears, and stops the scan.
     */
    private void onDeviceFound(final List<DiscoveredBluetoothDevice> devices) {
        try {
            Log.d(TAG, "onDeviceFound: ");
            if (devices == null || devices.isEmpty())
                return;
            for (DiscoveredBluetoothDevice device : devices) {
                Log.d(TAG, "onDeviceFound:#addr= " + device.getAddress());
                if (TextUtils.isEmpty(device.getAddress()))
                    continue;
                if (device.getAddress().equals(macAddr)) {
                    searchingProgressDialog.dismiss();
                    startConnection(device);
                    mHandler.removeMessages(MSG_STOP_SCAN);
                    stopScan();
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CODE_LOCATION) {
            // An empty grantResults array means the request was interrupted, and it is handled the
            // same way as a denial.
            if (grantResults.length < 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // Display a message that the location permission was not granted
                // and therefore we cannot proceed further.
                Toast.makeText(this, getString(R.string.no_location_permission), Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED, new Intent());
                finish();
            } else {
                startScanning();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 101 is the code used for the Bluetooth enable request in onCreate. If the user declines,
        // the activity finishes without setting a result.
        if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                startScanning();
            } else {
                Toast.makeText(this, getString(R.string.bluetooth_not_enabled), Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Returns the final state as a boolean under EXTRA_IMMOB_CMD with RESULT_OK, and disconnects
     * before finishing. For example, a completed un-immobilize returns false.
     */
    private void handleCmdResponse(boolean finalImmobState) {
        try {
            Log.d(TAG, "handleCmdResponse: finalImmobState = " + finalImmobState);
            Intent data = new Intent();
            data.putExtra(EXTRA_IMMOB_CMD, finalImmobState);
            setResult(RESULT_OK, data);
            mViewModel.disconnect();
            finish();
        } catch (Exception e) {
            Log.e(TAG, "handleCmdResponse: Exception", e);
        }
    }

    /**
     * Leaving through back returns RESULT_CANCELED with an empty intent, the same as the toolbar
     * home button below.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) { // back button
            setResult(RESULT_CANCELED, new Intent());
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Drops a pending timeout so the handler does not touch the dialog or show an alert after
        // the activity is destroyed.
        mHandler.removeMessages(MSG_STOP_SCAN);
        super.onDestroy();
    }

    private void stopScan() {
        mScannerViewModel.stopScan();
    }

    /**
     * Empties the scanner's device list and its recorded scan results.
     */
    private void clear() {
        mScannerViewModel.getDevices().clear();
        mScannerViewModel.getScannerState().clearRecords();
    }

    /**
     * The not-found alert closes the activity as cancelled when OK is pressed; the cancel callback
     * does nothing.
     */
    private void showAlertDeviceNotFound() {
        Utils.showAlertOkCallback(this, getString(R.string.app_name), getString(R.string.device_not_found),
                getString(R.string.label_ok), false, null, new AlertOkResponseListner() {
                    @Override
                    public void onOkclick(DialogInterface dialog, int which) {
                        BlinkyActivity.this.setResult(RESULT_CANCELED, new Intent());
                        BlinkyActivity.this.finish();
                    }

                    @Override
                    public void cancelClick(DialogInterface dialog, int which) {

                    }
                });
    }
}
