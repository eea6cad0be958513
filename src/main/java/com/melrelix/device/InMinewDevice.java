/*
 * Holds the state of one BLE tag and turns some state changes into writes through the
 * BaseBleManager singleton, keyed by macAddress. Callers read fields by ValueIndex through
 * getValue and change a subset of them through setValue. sendInstruction flips the alert and
 * search flags and writes matching alert-level bytes at once. Alarm distance and alarm delay
 * changes are stored at once but reach the device only after a 10 s delay, through the Handler
 * built in the no-argument constructor, which encodes them for the config characteristic. The
 * object also travels as a Parcel, and Gson sees only the @Expose fields.
 */
package com.melrelix.device;

import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.melrelix.device.constants.GattUuids;
import com.melrelix.device.baseblelibaray.BaseBleManager;
import com.melrelix.device.enums.InstrucIndex;
import com.melrelix.device.enums.ValueIndex;

public class InMinewDevice implements Parcelable, MinewDevice {
	/**
	 * Written to the alert-level characteristic of the immediate-alert service: 0x02 when a search
	 * starts, 0x00 when it is cancelled.
	 */
	private static final byte[] SEARCH_ON_VALUE = {0x02};
	private static final byte[] SEARCH_OFF_VALUE = {0x00};

	@Expose
	private String name;

	@Expose
	private byte[] headImage;

	@Expose
	private String deviceId;

	@Expose
	private String macAddress;

	@Expose
	private int rssi;

	@Expose
	private int mode;

	@Expose
	private float distance;

	@Expose
	private int battery;

	@Expose
	private boolean bind;

	@Expose
	private String disappearTime;

	@Expose
	private float disappearLongitude;

	@Expose
	private float disappearLatitude;

	@Expose
	private boolean connected;

	@Expose
	private boolean loseAlertEnabled;

	@Expose
	private boolean searching;

	@Expose
	private boolean appLoseAlert;

	@Expose
	private boolean extraFlag;

	@Expose
	private long timestamp;

	/**
	 * A level index, not a raw power: the handler maps levels 0 to 7 onto -30 to 4, so the default
	 * level 6 corresponds to 0.
	 */
	@Expose
	private int alarmDistance = 6;

	/**
	 * Multiplied by 1000 before encoding, so the default 8 would be sent as 8000 (0x1F40).
	 */
	@Expose
	private int alarmDelay = 8;

	@Expose
	private boolean featureSupport;

	/**
	 * The parcel carries only the ordinal of this enum, so the writing side and the reading side
	 * need the same constant order.
	 */
	public enum Firmware {
		FIRMWARE_1802, FIRMWARE_FFD1
	}

	@Expose
	private Firmware firmware;

	private MinewDeviceListener listener;

	// created here; the Parcel constructor runs this one first
	private Handler handler;

	public InMinewDevice() {
		// The no-argument Handler binds to the Looper of the constructing thread, so every
		// constructor, the Parcel one included, needs a thread with a Looper, and the delayed
		// writes run on that thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int what = msg.what;
				// msg.obj holds the boxed Integer that setValue put there; what 0 carries an alarm
				// distance level and what 1 an alarm delay.
				int value = (int) msg.obj;
				switch (what) {
					case 0:
						// map the alarm distance level to a tx power value
						switch (value) {
							case 0:
								value = -30;
								break;
							case 1:
								value = -20;
								break;
							case 2:
								value = -16;
								break;
							case 3:
								value = -12;
								break;
							case 4:
								value = -8;
								break;
							case 5:
								value = -4;
								break;
							case 6:
								value = 0;
								break;
							case 7:
								value = 4;
								break;
							// A level outside 0 to 7 is kept as is, and only its low byte is sent.
							default:
								break;
						}
						byte[] data = new byte[2];
						// Config command 1 followed by a signed byte; for example, level 3 becomes
						// -12 and is sent as {0x01, 0xF4}.
						data[0] = 1;
						data[1] = (byte) (value & 0xff);
						Log.e("tagdistance", "writetodevice");
						BaseBleManager.getInstance().writeCharacteristic(macAddress, GattUuids.CUSTOM_SERVICE_UUID, GattUuids.CONFIG_CHAR_UUID, data);
						break;
					case 1:
						// Raising 0 to 1 keeps value * 1000 at 1000 or more, so its hex text has
						// the four digits read below; a 0 would give "00", and substring(2, 4)
						// would throw.
						value = value == 0 ? 1 : value;
						byte[] delaydata = new byte[3];
						delaydata[0] = 3;
						// Example: 8 gives 8000, hex "1f40"; odd-length text such as "3e8" (from
						// 1) is padded to "03e8" so the pairs line up.
						String delayHex = Integer.toHexString(value * 1000);
						if (delayHex.length() % 2 != 0) {
							delayHex = "0" + delayHex;
						}
						int highByte = Integer.parseInt(delayHex.substring(0, 2), 16);
						int lowByte = Integer.parseInt(delayHex.substring(2, 4), 16);
						// Low byte first: 8000 is sent as {0x03, 0x40, 0x1F}.
						delaydata[2] = (byte) highByte;
						delaydata[1] = (byte) lowByte;
						Log.e("tagdeley", "writetodevice");
						BaseBleManager.getInstance().writeCharacteristic(macAddress, GattUuids.CUSTOM_SERVICE_UUID, GattUuids.CONFIG_CHAR_UUID, delaydata);
				}
			}
		};
	}

	/**
	 * Yields Math.round(value * 100) / 100, for example 1.2345 gives 1.23; the zero padding
	 * changes only the text, not the parsed number.
	 */
	private double roundToTwoDecimals(double value) {
		double scaled = Math.round(value * 100.0);
		String text = "" + scaled / 100.0;
		int dot = text.indexOf('.');
		if (dot < 0) {
			dot = text.length();
			text = text + ".";
		}
		while (text.length() <= dot + 2) {
			text = text + "0";
		}
		return Double.parseDouble(text);
	}

	// distance estimate from the rssi, using -55 dBm as the reference power
	private double rssiToDistance(int rssi) {
		// A reading of 0 yields -1.0 as the distance instead of going through the formula.
		if (rssi == 0) {
			return -1.0;
		}
		// rssi -44 gives a ratio of 0.8 and 0.8^10, about 0.107, rounded to 0.11; rssi -55 gives a
		// ratio of 1.0, takes the second branch and yields 0.89976 + 0.111, rounded to 1.01.
		double ratio = rssi * 1.0 / -55.0;
		return roundToTwoDecimals(ratio < 1.0 ? Math.pow(ratio, 10.0) : Math.pow(ratio, 7.7095) * 0.89976 + 0.111);
	}

	public MinewDeviceListener getListener() {
		return listener;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
		// Each rssi update overwrites distance, replacing any value set earlier through
		// setDistance or setValue.
		this.setDistance((float) rssiToDistance(rssi));
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setFirmware(Firmware firmware) {
		this.firmware = firmware;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setBind(boolean bind) {
		this.bind = bind;
	}

	public String getMacAddress() {
		return this.macAddress;
	}

	public void setDisappearLongitude(float disappearLongitude) {
		this.disappearLongitude = disappearLongitude;
	}

	public void setBattery(int battery) {
		this.battery = battery;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public void setDisappearLatitude(float disappearLatitude) {
		this.disappearLatitude = disappearLatitude;
	}

	public void setDisappearTime(String disappearTime) {
		this.disappearTime = disappearTime;
	}

	public void setExtraFlag(boolean extraFlag) {
		this.extraFlag = extraFlag;
	}

	public boolean isConnected() {
		return this.connected;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public void setFeatureSupport(boolean featureSupport) {
		this.featureSupport = featureSupport;
	}
	@Override
	public int describeContents() {
		return 0;
	}

	public int getAlarmDistance() {
		return alarmDistance;
	}

	public int getAlarmDelay() {
		return alarmDelay;
	}

	@Override
	public MinewDeviceValue getValue(ValueIndex index) {
		Object dataVal = null;
		switch (index) {
			case ValueIndex_Name:
				dataVal = name;
				break;
			case ValueIndex_HeadImage:
				dataVal = headImage;
				break;
			case ValueIndex_DeviceId:
				dataVal = deviceId;
				break;
			case ValueIndex_MacAddress:
				dataVal = macAddress;
				break;
			case ValueIndex_Rssi:
				dataVal = rssi;
				break;
			case ValueIndex_Mode:
				dataVal = mode;
				break;
			case ValueIndex_Distance:
				dataVal = distance;
				break;
			case ValueIndex_Battery:
				dataVal = battery;
				break;
			case ValueIndex_Bind:
				dataVal = bind;
				break;
			case ValueIndex_DisappearTime:
				dataVal = disappearTime;
				break;
			case ValueIndex_DisappearLong:
				dataVal = disappearLongitude;
				break;
			case ValueIndex_DisappearLati:
				dataVal = disappearLatitude;
				break;
			case ValueIndex_Connected:
				dataVal = connected;
				break;
			case ValueIndex_DeviceLoseAlert:
				dataVal = loseAlertEnabled;
				break;
			case ValueIndex_Search:
				dataVal = searching;
				break;
			case ValueIndex_AppLoseAlert:
				dataVal = appLoseAlert;
				break;
			case ValueIndex_AlarmDistance:
				dataVal = alarmDistance;
				break;
			case ValueIndex_AlarmDelay:
				dataVal = alarmDelay;
				break;
			case ValueIndex_FeatureSupport:
				dataVal = featureSupport;
				break;
			default:
				return null;
		}
		return MinewDeviceValue.index(index, dataVal);
	}

	@Override
	public void sendInstruction(InstrucIndex index) {
		switch (index) {
			// In each branch the local flag is set before the write and independently of it;
			// instructions without a case change nothing.
			case InstrucIndex_LoseAlertNone:
				loseAlertEnabled = false;
				BaseBleManager.getInstance().writeCharacteristic(macAddress, GattUuids.LINK_LOSS_SERVICE_UUID, GattUuids.ALERT_LEVEL_UUID, new byte[] {(byte)0x00});
				break;
			case InstrucIndex_LoseAlertHigh:
				loseAlertEnabled = true;
				BaseBleManager.getInstance().writeCharacteristic(macAddress, GattUuids.LINK_LOSS_SERVICE_UUID, GattUuids.ALERT_LEVEL_UUID, new byte[] {(byte)0x02});
				break;
			case InstrucIndex_Search:
				searching = true;
				BaseBleManager.getInstance().writeCharacteristic(macAddress, GattUuids.IMMEDIATE_ALERT_SERVICE_UUID, GattUuids.ALERT_LEVEL_UUID, SEARCH_ON_VALUE);
				break;
			case InstrucIndex_CancelSearch:
				searching = false;
				BaseBleManager.getInstance().writeCharacteristic(macAddress, GattUuids.IMMEDIATE_ALERT_SERVICE_UUID, GattUuids.ALERT_LEVEL_UUID, SEARCH_OFF_VALUE);
				break;
			default:
				break;
		}
	}

	@Override
	public void setMinewDeviceListener(MinewDeviceListener listener) {
		this.listener = listener;
	}

	@Override
	public void setValue(MinewDeviceValue value) {
		// Only the listed indices are stored; any other index, such as rssi, battery or device id,
		// is ignored here and goes through its own setter.
		ValueIndex index = value.getIndex();
		Message message;
		switch (index) {
			case ValueIndex_Name:
				this.name = value.getStringValue();
				break;
			case ValueIndex_HeadImage:
				this.headImage = value.getDataValue();
				break;
			case ValueIndex_Mode:
				this.mode = value.getIntValue();
				break;
			case ValueIndex_Distance:
				this.distance = value.getFloatValue();
				break;
			case ValueIndex_Bind:
				this.bind = value.isBool();
				break;
			case ValueIndex_Connected:
				this.connected = value.isBool();
				break;
			case ValueIndex_AppLoseAlert:
				this.appLoseAlert = value.isBool();
				break;
			case ValueIndex_AlarmDistance:
				this.alarmDistance = value.getIntValue();
				// The field changes at once, but the device write waits 10 s. Removing the pending
				// message means only the last value in that window is written.
				handler.removeMessages(0);
				message = Message.obtain();
				message.obj = value.getIntValue();
				message.what = 0;
				handler.sendMessageDelayed(message, 10000);
				break;
			case ValueIndex_AlarmDelay:
				this.alarmDelay = value.getIntValue();
				// This uses what 1, so clearing it leaves a pending alarm-distance write (what 0)
				// in place, and the two settings are delayed independently.
				handler.removeMessages(1);
				message = Message.obtain();
				message.obj = value.getIntValue();
				message.what = 1;
				handler.sendMessageDelayed(message, 10000);
				break;
			default:
				break;
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeByteArray(headImage);
		dest.writeString(deviceId);
		dest.writeString(macAddress);
		dest.writeInt(rssi);
		dest.writeInt(mode);
		dest.writeFloat(distance);
		dest.writeInt(battery);
		dest.writeByte((byte) (bind ? 1 : 0));
		dest.writeString(disappearTime);
		dest.writeFloat(disappearLongitude);
		dest.writeFloat(disappearLatitude);
		dest.writeByte((byte) (connected ? 1 : 0));
		dest.writeByte((byte) (loseAlertEnabled ? 1 : 0));
		dest.writeByte((byte) (searching ? 1 : 0));
		dest.writeByte((byte) (appLoseAlert ? 1 : 0));
		dest.writeByte((byte) (extraFlag ? 1 : 0));
		dest.writeLong(timestamp);
		dest.writeInt(alarmDistance);
		dest.writeInt(alarmDelay);
		dest.writeByte((byte) (featureSupport ? 1 : 0));
		// A null firmware is written as -1 so the reader can restore null.
		dest.writeInt(this.firmware == null ? -1 : this.firmware.ordinal());
	}

	/**
	 * Parcelable requires this static CREATOR; it rebuilds each object through the Parcel
	 * constructor.
	 */
	public static final Creator<InMinewDevice> CREATOR = new Creator<InMinewDevice>() {
		@Override
		public InMinewDevice createFromParcel(Parcel in) {
			return new InMinewDevice(in);
		}

		@Override
		public InMinewDevice[] newArray(int size) {
			return new InMinewDevice[size];
		}
	};

	protected InMinewDevice(Parcel in) {
		this();
		// Reads in exactly the order writeToParcel wrote; any byte other than 0 restores true.
		name = in.readString();
		headImage = in.createByteArray();
		deviceId = in.readString();
		macAddress = in.readString();
		rssi = in.readInt();
		mode = in.readInt();
		distance = in.readFloat();
		battery = in.readInt();
		bind = in.readByte() != 0;
		disappearTime = in.readString();
		disappearLongitude = in.readFloat();
		disappearLatitude = in.readFloat();
		connected = in.readByte() != 0;
		loseAlertEnabled = in.readByte() != 0;
		searching = in.readByte() != 0;
		appLoseAlert = in.readByte() != 0;
		extraFlag = in.readByte() != 0;
		timestamp = in.readLong();
		alarmDistance = in.readInt();
		alarmDelay = in.readInt();
		featureSupport = in.readByte() != 0;
		int firmwareOrdinal = in.readInt();
		// A -1 restores null; any other number is used as an index into Firmware.values().
		this.firmware = firmwareOrdinal == -1 ? null : Firmware.values()[firmwareOrdinal];
	}
}
