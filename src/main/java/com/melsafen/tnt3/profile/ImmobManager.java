/*
 * Drives a BLE immobiliser service through LegacyBleManager. On connection it checks for a
 * readable nonce characteristic, a readable immob characteristic and a writable auth
 * characteristic, then reads both readable ones and subscribes to their notifications. Each nonce
 * is copied into nonceRespLcl and, once per connection, triggers authSentCallBack. send builds a
 * command from the stored nonce, puts the current UTC seconds into bytes 12 to 15, encrypts it
 * with AES under the key from setAuthKey, and writes it to the auth characteristic. Immob state
 * reports update mImmobOn and are forwarded to mCallbacks. setAuthSentCallBack must be called
 * before the first nonce arrives, because writeAuthResp calls it without a check.
 */
package com.melsafen.tnt3.profile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melsafen.tnt3.profile.callback.ImmobAuthDataCallback;
import com.melsafen.tnt3.profile.callback.ImmobimobDataCallback;
import com.melsafen.tnt3.profile.callback.NonceDataCallback;
import com.melsafen.tnt3.profile.data.ImmobState;
import com.melsafen.tnt3.viewmodels.ImmobViewModel;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import no.nordicsemi.android.ble.LegacyBleManager;
import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.log.LogContract;
import no.nordicsemi.android.log.LogSession;
import no.nordicsemi.android.log.Logger;

import org.apache.commons.codec.binary.Hex;

public class ImmobManager extends LegacyBleManager<ImmobManagerCallbacks> {

	private static final String TAG = "IMMOB_MGR";
	/** Immobiliser service UUID. */
	public final static UUID LBS_UUID_SERVICE = UUID.fromString("f3641500-00b0-4240-ba50-05ca45bf8abc");
	/** Nonce characteristic UUID. */
	private static final UUID LBS_UUID_NONCE_CHAR = UUID.fromString("f3641502-00b0-4240-ba50-05ca45bf8abc");

	private static final UUID LBS_UUID_AUTH_CHAR = UUID.fromString("f3641503-00b0-4240-ba50-05ca45bf8abc");

	private static final UUID LBS_UUID_IMMOB_CHAR = UUID.fromString("f3641501-00b0-4240-ba50-05ca45bf8abc");

	private static final int MAX_RESPONSE_LENGTH = 16;

	private LogSession mLogSession;
	private boolean mSupported;
	private BluetoothGattCharacteristic mNonceCharacteristic, mImmobCharacteristic, mAuthCharacteristic;
	/**
	 * Holds the last state the device reported, false until a report comes. Until then a call to
	 * send(false) returns without writing.
	 */
	private boolean mImmobOn;
	/**
	 * Makes writeAuthResp fire at most once per connection. onDeviceDisconnected resets it.
	 */
	private boolean authRespSent = false;
	private long lastTimestamp;
	private String mAuthKey = null;
	/**
	 * setAuthKey replaces this array. AES takes keys of 16, 24 or 32 bytes, that is 32, 48 or 64
	 * hex digits.
	 */
	private byte[] authKeyBytes = new byte[16];
	private ImmobViewModel.AuthSentCallback authSentCallBack;
	final private static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

	public ImmobManager(@NonNull final Context context) {
		super(context);
	}

	@NonNull
	@Override
	protected BleManagerGattCallback getGattCallback() {
		// BleManager asks for it from its constructor, before this class's fields are set.
		return new ImmobGattCallback();
	}

	public void setLogger(@Nullable final LogSession session) {
		mLogSession = session;
	}
	@Override
	public void log(final int priority, @NonNull final String message) {
		Log.d("IMMOB", message);
		Logger.log(mLogSession, LogContract.Log.Level.fromPriority(priority), message);
	}

	@Override
	protected boolean shouldClearCacheWhenDisconnected() {
		// Cached services are dropped on disconnect only when the immobiliser service failed the
		// check.
		return !mSupported;
	}

	/**
	 * Sends the encrypted IMMOB command to the Auth characteristic. The command is sent only if
	 * the state of IMMOB is different than the requested one.
	 * @param on true to turn IMMOB on, false otherwise.
	 */
	public void send(boolean on) {
		log(Log.VERBOSE, "inside send, on = true");
		try {
			if (mImmobCharacteristic == null) {
				log(Log.VERBOSE, "null char");
				return;
			}

			// The device's state is updated only through mImmobCallback, so a repeated request is
			// dropped with no write.
			if (mImmobOn == on) {
				log(Log.VERBOSE,"Immob state is equal to requested state");
				return;
			}

			log(Log.VERBOSE,"Turning IMMOB " + (on ? "ON" : "OFF") + "...");

			// The command must be at least 16 bytes long, because bytes 12 to 15 are overwritten
			// below and the write sends 16 bytes.
			byte command[] = on ? ImmobState.turnOn(nonceRespLcl) : ImmobState.turnOff(nonceRespLcl);
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			long currentTimeStamp = calendar.getTimeInMillis() / 1000L;
			log(Log.VERBOSE,"Seconds = " + currentTimeStamp);
			// "%08x" gives 8 hex digits, which decode to 4 big-endian bytes. For example,
			// 1000000000 seconds gives "3b9aca00", the bytes 0x3B 0x9A 0xCA 0x00.
			String currentTimeInHexStr = String.format("%08x", currentTimeStamp);
			byte[] timeStampBytes = Hex.decodeHex(currentTimeInHexStr.toCharArray());
			log(Log.VERBOSE,"Seconds bytes = " + Arrays.toString(timeStampBytes));
			// The timestamp occupies the command bytes from index 12 on
			int dest = 12;
			for (byte b : timeStampBytes) {
				command[dest] = b;
				dest++;
			}
			log(Log.VERBOSE,"Plain text data " + Arrays.toString(command));
			// encrypt returns null if the cipher fails. NoPadding needs the input to be a whole
			// multiple of 16 bytes.
			command = encrypt(command);
			log(Log.VERBOSE,"Enc data " + Arrays.toString(command));
			log(Log.VERBOSE,"Plain text data hex " + bytesToHex(command));
			// The 16 encrypted bytes go to the auth characteristic, and the request reports
			// through mImmobCallback.
			writeCharacteristic(mAuthCharacteristic, command, 0, 16).with(mImmobCallback).enqueue();
		} catch (Exception e) {
			log(Log.VERBOSE,e.getMessage());
		}

	}

	/**
	 * Each nonce overwrites only the first 14 of these 16 bytes, and send builds its command from
	 * them.
	 */
	private byte nonceRespLcl[] = new byte[MAX_RESPONSE_LENGTH];

	/**
	 * Callback for Nonce characteristic notifications.
	 */
	private final NonceDataCallback mNonceCallback = new NonceDataCallback() {

		@Override
		public void onNonceStateChanged(@NonNull final BluetoothDevice device, @NonNull final String result, final byte[] responseData) {
			log(LogContract.Log.Level.APPLICATION, "Nonce " + Arrays.toString(responseData));
			// A nonce shorter than 14 bytes makes arraycopy throw.
			System.arraycopy(responseData, 0, nonceRespLcl, 0, 14);
			writeAuthResp();
		}

		@Override
		public void onInvalidDataReceived(@NonNull final BluetoothDevice device, @NonNull final Data data) {
			log(Log.WARN, "Invalid data received: " + data);
		}
	};

	/**
	 * Nothing is written to the device here. It returns when there is no auth characteristic, and
	 * otherwise notifies authSentCallBack once until authRespSent is reset on disconnect.
	 */
	public void writeAuthResp () {
		if (mAuthCharacteristic == null) return;
		if (!authRespSent) {
			log (Log.VERBOSE, "Writing Auth data");
			authSentCallBack.authSent();
			authRespSent = true;
		}
	}


	/**
	 * Callback for Auth characteristic notifications.
	 */
	private final ImmobAuthDataCallback mAuthCallback = new ImmobAuthDataCallback() {

		@Override
		public void onDataSent(BluetoothDevice device, Data data) {
			log(LogContract.Log.Level.APPLICATION, "Auth Sent ");
			// Unlike writeAuthResp, this calls authSent on every sent write, with no
			// once-per-connection guard.
			authSentCallBack.authSent();
		}
		@Override
		public void onInvalidDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
			log(Log.WARN, "Invalid data received: " + data);
		}

		@Override
		public void onAuthStateChanged(@NonNull BluetoothDevice device, @NonNull final Data data) {
			log(Log.WARN, "Auth state changed: ");
		}
	};

	/**
	 * Callback for Immob characteristic notifications.
	 */
	private final ImmobimobDataCallback mImmobCallback = new ImmobimobDataCallback() {

		@Override
		public void onImmobStateChanged(@NonNull final BluetoothDevice device, final boolean on, long timestamp) {
			mImmobOn = on;
			log(LogContract.Log.Level.APPLICATION, "IMMOBCB " + (on ? "ON" : "OFF"));
			lastTimestamp = timestamp;
			// The timestamp is in seconds, so it is multiplied by 1000 for Date, which expects
			// milliseconds.
			log (LogContract.Log.Level.APPLICATION, "IMMOBCB" + ": lastTimestamp =  " + lastTimestamp + ", lastTimeStampStr = " + new Date(lastTimestamp * 1000));

			mCallbacks.onImmobStateChanged(device, on, timestamp);
		}

		@Override
		public void onInvalidDataReceived(@NonNull final BluetoothDevice device, @NonNull final Data data) {
			log(Log.WARN, "Invalid data received: " + data);
		}
	};

	/**
	 * BluetoothGatt callbacks for connection/disconnection, service discovery, receiving indication, etc
	 */
	private class ImmobGattCallback extends BleManagerGattCallback {

		@Override
		protected void initialize() {
			// The library calls this only after isRequiredServiceSupported returns true. It queues
			// reads of both characteristics and then turns on notifications, so later changes
			// arrive through the same callbacks. The nonce may therefore be read twice, but
			// authRespSent keeps authSent from firing twice.
			setNotificationCallback(mNonceCharacteristic).with(mNonceCallback);
			readCharacteristic(mImmobCharacteristic).with(mImmobCallback).enqueue();
			readCharacteristic(mNonceCharacteristic).with(mNonceCallback).enqueue();
			setNotificationCallback(mNonceCharacteristic).with(mNonceCallback);
			enableNotifications(mNonceCharacteristic).enqueue();
			setNotificationCallback(mImmobCharacteristic).with(mImmobCallback);
			enableNotifications(mImmobCharacteristic).enqueue();
		}

		@Override
		public boolean isRequiredServiceSupported(@NonNull final BluetoothGatt gatt) {
			final BluetoothGattService service = gatt.getService(LBS_UUID_SERVICE);
			if (service != null) {
				mNonceCharacteristic = service.getCharacteristic(LBS_UUID_NONCE_CHAR);
				mAuthCharacteristic = service.getCharacteristic(LBS_UUID_AUTH_CHAR);

				mImmobCharacteristic = service.getCharacteristic(LBS_UUID_IMMOB_CHAR);
			}
			boolean immobRead = false;
			if (mImmobCharacteristic != null) {
				final int rxProperties = mImmobCharacteristic.getProperties();
				// Example: properties 0x0A, which is READ (0x02) plus WRITE (0x08), give a nonzero
				// AND with PROPERTY_READ, so immobRead is true.
				immobRead = (rxProperties & BluetoothGattCharacteristic.PROPERTY_READ) > 0;
			}

			boolean authWrite = false;
			if (mAuthCharacteristic != null) {
				final int rxProperties = mAuthCharacteristic.getProperties();
				authWrite = (rxProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0;
			}

			boolean nonceRead = false;
			if (mNonceCharacteristic != null) {
				final int rxProperties = mNonceCharacteristic.getProperties();
				nonceRead = (rxProperties & BluetoothGattCharacteristic.PROPERTY_READ) > 0;
			}

			// All three characteristics must exist with the right property, or the device is
			// reported as unsupported.
			mSupported = mNonceCharacteristic != null && nonceRead &&
					mImmobCharacteristic != null && immobRead
					&& mAuthCharacteristic != null && authWrite;
			if (mSupported) {
				// This read is queued here, ahead of the ones queued in initialize.
				readCharacteristic(mNonceCharacteristic).with(mNonceCallback).enqueue();
			}
			return mSupported;
		}

		@Override
		protected void onDeviceDisconnected() {
			// Clearing these makes send return early until the next connection. mImmobOn is kept,
			// so send still compares against the last state seen.
			mNonceCharacteristic = null;

			mImmobCharacteristic = null;
			mAuthCharacteristic = null;
			authRespSent = false;
		}
	}

	/**
	 * newAuthKey is a hex string, and 32 digits give a 16-byte AES-128 key. If decoding fails,
	 * including on null, the failure is only logged and authKeyBytes keeps the 16-byte array
	 * allocated just before. The string is also handed to the nonce callback.
	 */
	public void setAuthKey(String newAuthKey) {
		mAuthKey = newAuthKey;
		authKeyBytes = new byte[16];
		try {
			authKeyBytes = Hex.decodeHex(newAuthKey.toCharArray());
		} catch (Exception e) {
			log(Log.ERROR, "Exception in encrypt" + e.getMessage());
		}
		mNonceCallback.setAuthKey(newAuthKey);
	}

	public void setAuthSentCallBack(ImmobViewModel.AuthSentCallback callback) {
		authSentCallBack = callback;
	}

	/**
	 * ECB with no padding encrypts each 16-byte block on its own, and the output is the same
	 * length as the input. Any failure returns null.
	 */
	private byte[] encrypt (byte[] data) {
		try {
			log (Log.VERBOSE, "authKey set = " + (mAuthKey != null));

			SecretKeySpec key = new SecretKeySpec(authKeyBytes, "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher.doFinal(data);
		} catch (Exception e) {
			log (Log.VERBOSE, "Exception in encrypt" + e.getMessage());
			return null;
		}
	}

	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ ) {
			// Masking with 0xFF turns the signed byte into 0 to 255 before the shift. Example:
			// 0xAF (-81) becomes 175, which maps to 'A' (175 >>> 4 = 10) and 'F' (175 & 0x0F =
			// 15).
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = HEX_ARRAY[v >>> 4];
			hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
		}
		return new String(hexChars);
	}
}
