package com.melrelix.device.baseblelibaray;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.melrelix.device.baseblelibaray.event.CharacteristicChangedEvent;
import com.melrelix.device.baseblelibaray.event.CharacteristicReadEvent;
import com.melrelix.device.baseblelibaray.event.CharacteristicWriteEvent;
import com.melrelix.device.baseblelibaray.event.DescriptorReadEvent;
import com.melrelix.device.baseblelibaray.event.DescriptorWriteEvent;
import com.melrelix.device.baseblelibaray.event.ConnectionStateChangedEvent;
import com.melrelix.device.baseblelibaray.event.ReadRemoteRssiEvent;
import com.melrelix.device.baseblelibaray.event.ReliableWriteCompletedEvent;
import com.melrelix.device.baseblelibaray.event.ServiceDiscoveredEvent;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

/**
 * Singleton that runs GATT reads and writes for any number of connected devices through one shared
 * queue, one operation at a time. Results are posted as EventBus events rather than returned.
 */
public class BaseBleManager {

    /**
     * Keyed by the address string given to connect. Each request looks up its BluetoothGatt here
     * when it starts, not when it is queued. The read and write helpers return silently for an
     * address with no entry.
     */
    public static HashMap<String, BluetoothGatt> gattConnections = new HashMap<>();
    private static BaseBleManager instance;

    private BaseBleManager(){}

    /**
     * Returns the one shared instance, creating it on the first call.
     */
    public static BaseBleManager getInstance() {
        if( instance == null ) {
            instance = new BaseBleManager();
        }
        return instance;
    }

    /**
     * Holds either a characteristic or a descriptor, depending on the constructor used; the other
     * field stays null, so the type must match the constructor.
     */
    public class GattRequest {
        final BaseBleManager.RequestType type;

        private String address;
        BluetoothGattCharacteristic characteristic;
        BluetoothGattDescriptor descriptor;
        // the characteristic's value when the request was queued, which a write sends
        private byte[] value;

        public GattRequest(BaseBleManager.RequestType type, BluetoothGattCharacteristic characteristic, String address) {
            this.type = type;
            this.characteristic = characteristic;
            this.address = address;
            this.value = characteristic.getValue();
        }

        public GattRequest(BaseBleManager.RequestType type, BluetoothGattDescriptor descriptor, String address) {
            this.type = type;
            this.descriptor = descriptor;
            this.address = address;
        }

        /**
         * Only starts the operation. Completion arrives in a gattCallback method, which calls
         * processNext. An operation the stack refuses posts no event and is dropped here, so the
         * next request starts.
         */
        public void execute(BluetoothGatt bluetoothGatt) {
            switch (type) {
                case READ_CHARACTERISTIC:
                    boolean success = bluetoothGatt.readCharacteristic(characteristic);
                    if (!success) {
                        processNext();
                    }
                    break;
                case WRITE_CHARACTERISTIC:
                    // A failed write is not reported
                    characteristic.setValue(value);
                    if (!bluetoothGatt.writeCharacteristic(characteristic)) {
                        processNext();
                    }
                    break;
                case READ_DESCRIPTOR:
                    success = bluetoothGatt.readDescriptor(descriptor);
                    if (!success) {
                        processNext();
                    }
                    break;
                case WRITE_DESCRIPTOR:
                    success = bluetoothGatt.writeDescriptor(descriptor);
                    if (!success) {
                        processNext();
                    }
                    break;

                default:
                    break;
            }
        }

    }

    public enum RequestType {
        READ_CHARACTERISTIC, READ_DESCRIPTOR, WRITE_CHARACTERISTIC, WRITE_DESCRIPTOR
    }

    /**
     * The head is the request in flight; it is removed only when its completion callback arrives.
     * One queue is shared by all devices, so a slow device delays requests for every other one.
     */
    private final Queue<GattRequest> requestQueue = new LinkedList<>();

    /**
     * Synchronized with processNext, so adding and checking the size cannot interleave with
     * removing the head.
     */
    private synchronized void enqueue(BaseBleManager.GattRequest request) {
        requestQueue.add(request);
        if (requestQueue.size() == 1) {
            // If there is more than one request on the queue, that means another request is executing.
            // In that case the request will be executed when the current request completes.
            BaseBleManager.GattRequest head = requestQueue.peek();
            String address = head.address;
            BluetoothGatt gatt = gattConnections.get(address);
            head.execute(gatt);
        }
    }

    /**
     * Called from the four read and write completion callbacks, and for a head whose completion
     * will not come. It drops the finished head and starts the next request. An empty queue throws,
     * so every completion must match a queued request.
     */
    private synchronized void processNext() {
        if (requestQueue.isEmpty()) {
            throw new RuntimeException("No active request in processNext()");
        }

        // Remove the completed request
        requestQueue.remove();

        // Kickoff next request, if there is any
        if (!requestQueue.isEmpty()) {
            BaseBleManager.GattRequest request = requestQueue.peek();

            BaseBleManager.GattRequest head = requestQueue.peek();
            String address = head.address;
            // The next request may target another device, so its gatt is looked up by its own
            // address.
            BluetoothGatt gatt = gattConnections.get(address);

            request.execute(gatt);
        }
    }

    /**
     * Drops the requests for this address. If one of them is in flight, its completion will not
     * come, so the next request is started.
     */
    private synchronized void dropRequests(String address) {
        BaseBleManager.GattRequest head = requestQueue.peek();
        requestQueue.removeIf(request -> request != head && request.address.equals(address));
        if (head != null && head.address.equals(address)) {
            processNext();
        }
    }


    /**
     * Closes a stored connection for this address and drops its pending requests; those of other
     * devices stay. With autoConnect false this is a direct connection attempt. The result arrives
     * as a ConnectionStateChangedEvent, and the gatt is stored only when connectGatt returns
     * non-null.
     */
    public void connect(Context context, String address) {
        disconnect(address);
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        BluetoothGatt  bluetoothGatt = device.connectGatt(context, false, gattCallback);

        if (bluetoothGatt != null) {
            gattConnections.put(address, bluetoothGatt);
        }
    }


    /**
     * One callback serves every connection; each event carries the gatt so subscribers can tell
     * devices apart. Only read and write completions and a lost link advance the queue;
     * notifications, RSSI, reliable write and service discovery do not.
     */
    BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // requests for a lost link get no completion
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                dropRequests(gatt.getDevice().getAddress());
            }
            EventBus.getDefault().post(new ConnectionStateChangedEvent(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            EventBus.getDefault().post(new ServiceDiscoveredEvent(gatt, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            EventBus.getDefault().post(new CharacteristicReadEvent(gatt, characteristic, status));
            processNext();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            EventBus.getDefault().post(new CharacteristicWriteEvent(gatt, characteristic, status));
            processNext();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.e("tag", "onCharacteristicChanged");
            EventBus.getDefault().post(new CharacteristicChangedEvent(gatt, characteristic));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            EventBus.getDefault().post(new DescriptorReadEvent(gatt, descriptor, status));
            processNext();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            EventBus.getDefault().post(new DescriptorWriteEvent(gatt, descriptor, status));
            processNext();
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            EventBus.getDefault().post(new ReliableWriteCompletedEvent(gatt, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            EventBus.getDefault().post(new ReadRemoteRssiEvent(gatt, rssi, status));
        }
    };

    public void queueCharacteristic(BaseBleManager.RequestType type, BluetoothGattCharacteristic characteristic, String address) {
        BaseBleManager.GattRequest request = new BaseBleManager.GattRequest(type, characteristic, address);
        enqueue(request);
    }

    public void queueDescriptor(BaseBleManager.RequestType type, BluetoothGattDescriptor descriptor, String address) {
        BaseBleManager.GattRequest request = new BaseBleManager.GattRequest(type, descriptor, address);
        enqueue(request);
    }

    /**
     * disconnect then close releases the client, whose requests get no completion and are dropped.
     * Removing the entry makes later reads and writes for this address return without queueing.
     */
    public  void disconnect(String address) {
        BluetoothGatt bluetoothGatt = gattConnections.get(address);
        if (bluetoothGatt == null) {
            return;
        }

        bluetoothGatt.disconnect();
        bluetoothGatt.close();
        gattConnections.remove(address);
        dropRequests(address);
    }

    /**
     * Returns without queueing or posting any event if the device is not connected, the services
     * are not yet discovered, or a UUID is not found.
     */
    public void readCharacteristic(String address, UUID serviceUUID, UUID characteristicUUID) {
        BluetoothGatt bluetoothGatt = gattConnections.get(address);
        if (bluetoothGatt == null) {
            return;
        }

        BluetoothGattService service = bluetoothGatt.getService(serviceUUID);
        if (service == null) {
            return;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID) ;
        if (characteristic == null) {
            return;
        }

        queueCharacteristic( BaseBleManager.RequestType.READ_CHARACTERISTIC, characteristic, address);
    }

    public void readDescriptor(String address, UUID serviceUUID, UUID characteristicUUID, UUID descriptorUUID) {
        BluetoothGatt bluetoothGatt = gattConnections.get(address);
        if (bluetoothGatt == null) {
            return;
        }

        BluetoothGattService service = bluetoothGatt.getService(serviceUUID);
        if (service == null) {
            return;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID) ;
        if (characteristic == null) {
            return;
        }

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUUID);
        if (descriptor == null) {
            return;
        }

        queueDescriptor(BaseBleManager.RequestType.READ_DESCRIPTOR, descriptor, address);
    }

    /**
     * Local notifications are enabled on the characteristic before the descriptor lookup, so they
     * stay enabled even when that lookup fails.
     */
    public void writeDescriptor(String address, UUID serviceUUID, UUID characteristicUUID, UUID descriptorUUID, byte[] value) {
        BluetoothGatt bluetoothGatt = gattConnections.get(address);
        if (bluetoothGatt == null) {
            return;
        }

        BluetoothGattService service = bluetoothGatt.getService(serviceUUID);
        if (service == null) {
            return;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID) ;
        if (characteristic == null) {
            return;
        }

        bluetoothGatt.setCharacteristicNotification(characteristic, true);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUUID);
        if (descriptor == null) {
            return;
        }

        // The value is stored on the shared descriptor object at queue time. A second write to the
        // same descriptor queued before this one runs replaces the value both will send.
        descriptor.setValue(value);
        queueDescriptor(BaseBleManager.RequestType.WRITE_DESCRIPTOR, descriptor, address);
    }

    public void writeCharacteristic(String address, UUID serviceUUID, UUID characteristicUUID, byte[] value) {
        BluetoothGatt bluetoothGatt = gattConnections.get(address);
        if (bluetoothGatt == null) {
            return;
        }

        BluetoothGattService service = bluetoothGatt.getService(serviceUUID);
        if (service == null) {
            return;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID) ;
        if (characteristic == null) {
            return;
        }

        // The request keeps this value, so a later queued write to the same characteristic does
        // not change what this one sends.
        characteristic.setValue(value);
        queueCharacteristic(BaseBleManager.RequestType.WRITE_CHARACTERISTIC, characteristic, address);
    }
}
