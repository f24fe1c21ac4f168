/*
 * Keeps one helper per application context. Callers set the listener interfaces, then search,
 * connect and write. A search keeps state only while it runs: the scan callback and a pending end
 * task on the main thread. A connection moves through mGattCallback in a fixed order: link up,
 * services found, notification config written, and only then STATE_CONNECTED with mConnected true.
 * The GATT callbacks run on Bluetooth binder threads, not the main thread. They set mGatt,
 * mWriteCharacteristic and mConnected, which the public methods read, so a write before the
 * services are found does nothing.
 */
package com.valderex.valderex_flutter_weighter.bluetoochlibble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.valderex.selrelia.util.GsonUtil;
import com.valderex.valderex_flutter_weighter.bluetoochlibble.bean.BLEDevice;
import com.valderex.valderex_flutter_weighter.bluetoochlibble.inter.IBluetoochMessage;
import com.valderex.valderex_flutter_weighter.bluetoochlibble.inter.IBluetoochSearchDevices;
import com.valderex.valderex_flutter_weighter.bluetoochlibble.inter.IBluetoochState;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

/**
 * The BLE link to a weighing scale: switches Bluetooth on, searches for devices for a given time,
 * connects by MAC address, hands on what the scale notifies as text, and writes text or hex bytes
 * to it. The scale serves the GATT service 0xFFF0; it notifies its readings on the characteristic
 * 0xFFF1 and takes writes on 0xFFF2.
 */
public class BluetoochHelperBle {
    /**
     * These are 16-bit Bluetooth UUIDs expanded with the standard Bluetooth base UUID.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /** The client characteristic configuration descriptor, which switches notifications on. */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Replaced whenever getIns sees a different application context.
     */
    private static BluetoochHelperBle sInstance;

    private final Context mContext;
    /**
     * Runs the delayed end of a search; stopSearch removes it again.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private IBluetoochMessage mIBluetoochMessage;
    private IBluetoochSearchDevices mIBluetoochSearchDevices;
    private IBluetoochState mIBluetoochState;

    /**
     * Non-null only while a search runs, which is how stopSearch knows there is one to stop.
     */
    private ScanCallback mScanCallback;
    private Runnable mSearchEnd;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mWriteCharacteristic;
    /**
     * volatile because GATT binder threads write it while hasConnected reads it on the caller's
     * thread.
     */
    private volatile boolean mConnected;
    /**
     * Also the message sent with STATE_CONNECTED.
     */
    private String mMacAddress;

    private BluetoochHelperBle(Context context) {
        mContext = context;
    }

    /** One helper for the application. */
    public static synchronized BluetoochHelperBle getIns(Context context) {
        Context application = context.getApplicationContext();
        // A different application context makes a fresh helper, and listeners set on the old one
        // are not carried over.
        if (sInstance == null || sInstance.mContext != application) {
            sInstance = new BluetoochHelperBle(application);
        }
        return sInstance;
    }

    public void setIBluetoochMessage(IBluetoochMessage iBluetoochMessage) {
        mIBluetoochMessage = iBluetoochMessage;
    }

    public void setIBluetoochSearchDevices(IBluetoochSearchDevices iBluetoochSearchDevices) {
        mIBluetoochSearchDevices = iBluetoochSearchDevices;
    }

    public void setIBluetoochState(IBluetoochState iBluetoochState) {
        mIBluetoochState = iBluetoochState;
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Switches Bluetooth on; where an app may not (Android 13 on), asks the user. */
    public void openBluetooth() {
        BluetoothAdapter adapter = adapter();
        // enable is tried only while Bluetooth is off. The system screen opens only when enable
        // returns false, and it needs FLAG_ACTIVITY_NEW_TASK because mContext is not an Activity.
        if (!adapter.isEnabled() && !adapter.enable()) {
            mContext.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Searches for millis ms. Each new device (only those with a name when namedOnly) joins
     * devices, and the whole list goes to IBluetoochSearchDevices; it goes once more when the time
     * is up. With Bluetooth off the list goes at once.
     */
    public void searchDevices(int millis, final boolean namedOnly, final Set<BLEDevice> devices) {
        // Stopping first cancels an earlier search and its pending end, so only one search feeds
        // devices at a time.
        stopSearch();
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        // getBluetoothLeScanner is null while Bluetooth is off, so the list is reported as it
        // stands.
        if (scanner == null) {
            reportDevices(devices);
            return;
        }
        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                String name = device.getName();
                // Set.add returns false for an entry already present, so a device seen again does
                // not resend the list; what counts as the same device is up to BLEDevice's
                // equality. A nameless device passes only when namedOnly is false.
                if ((name != null || !namedOnly)
                        && devices.add(new BLEDevice(name, device.getAddress(), result.getRssi()))) {
                    reportDevices(devices);
                }
            }
        };
        // Runs on the main thread when the time is up. It stops the scan and sends the full list,
        // even if nothing new was found.
        mSearchEnd = new Runnable() {
            @Override
            public void run() {
                stopSearch();
                reportDevices(devices);
            }
        };
        scanner.startScan(mScanCallback);
        // For example, millis 10000 ends the search after 10 s unless stopSearch or a new search
        // comes first.
        mHandler.postDelayed(mSearchEnd, millis);
    }

    public void stopSearch() {
        // A call with no search running does nothing.
        if (mScanCallback != null) {
            // If Bluetooth was switched off during the search the scanner is null, but the
            // callback is still dropped.
            BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(mScanCallback);
            }
            mScanCallback = null;
            // Removing the pending end stops a manual stop from being followed by one more report.
            mHandler.removeCallbacks(mSearchEnd);
        }
    }

    private void reportDevices(Set<BLEDevice> devices) {
        if (mIBluetoochSearchDevices != null) {
            // The whole set is sent each time, turned into a JSON string by GsonUtil.
            mIBluetoochSearchDevices.callbackState(GsonUtil.toJson(devices));
        }
    }

    /** Connects to the scale at that address; an address that is no MAC address throws. */
    public void connectDevice(String macAddress) {
        // Looked up first, so a malformed address throws before the current link is touched.
        BluetoothDevice device = adapter().getRemoteDevice(macAddress);
        if (mGatt != null) {
            // close unregisters the old link's callbacks, so it ends without a STATE_DISCONNECTED
            // report.
            mGatt.close();
        }
        mConnected = false;
        mMacAddress = macAddress;
        // autoConnect false makes one direct attempt. A failed attempt comes back through
        // onConnectionStateChange as STATE_DISCONNECTED.
        mGatt = device.connectGatt(mContext, false, mGattCallback);
    }

    public void setAddress(String macAddress) {
        // Changes only the stored address; nothing connects.
        mMacAddress = macAddress;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    public boolean hasConnected() {
        // True only between the notification descriptor write and the link's end.
        return mConnected;
    }

    /** The link's end comes back as STATE_DISCONNECTED. */
    public void disconnect() {
        if (mGatt != null) {
            // mGatt stays set until the callback closes it and clears it.
            mGatt.disconnect();
        }
    }

    /**
     * Closes at once, so this link sends no further state callbacks; the listeners stay set.
     */
    public void onDestroy() {
        stopSearch();
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }
        mConnected = false;
    }

    public void writeData(String content) {
        // The text goes as UTF-8 bytes, for example "AB" as 0x41 0x42.
        write(content.getBytes(StandardCharsets.UTF_8));
    }

    /** content: hex digits, two a byte, spaces allowed ("0A 1B"). */
    public void write16Data(String content) {
        // Removes all whitespace, so "0A 1B" becomes "0A1B".
        String digits = content.replaceAll("\\s", "");
        // Rounds up, so an odd count keeps its last digit: "0A1B" gives 0x0A 0x1B, and "ABC" gives
        // 0xAB 0x0C.
        byte[] bytes = new byte[(digits.length() + 1) / 2];
        for (int i = 0; i < bytes.length; i++) {
            // parseInt yields 0 to 255 and the cast keeps the low 8 bits, so "FF" becomes 0xFF. A
            // non-hex character throws NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, Math.min(2 * i + 2, digits.length())), 16);
        }
        write(bytes);
    }

    private void write(byte[] data) {
        // Before the services are found, or when the scale lacks 0xFFF2, the data is dropped
        // without notice.
        if (mGatt != null && mWriteCharacteristic != null) {
            mWriteCharacteristic.setValue(data);
            mGatt.writeCharacteristic(mWriteCharacteristic);
        }
    }

    private void state(int state, String message) {
        // Called from GATT callbacks, so the listener runs on a binder thread.
        if (mIBluetoochState != null) {
            mIBluetoochState.callbackState(state, message);
        }
    }

    /** Connected → services found → notifications on → STATE_CONNECTED; the link's end → STATE_DISCONNECTED. */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only a successful link goes on to service discovery.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Closing frees the GATT client. Clearing mGatt and the characteristic makes
                // writes no-ops and keeps onDestroy from closing it twice.
                gatt.close();
                mGatt = null;
                mWriteCharacteristic = null;
                mConnected = false;
                state(BluetoothProfile.STATE_DISCONNECTED, "disconnected, status " + status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            BluetoothGattCharacteristic readings = service == null ? null : service.getCharacteristic(NOTIFY_UUID);
            if (readings == null || !gatt.setCharacteristicNotification(readings, true)) {
                // A scale without the service or readings characteristic is dropped. That ends as
                // STATE_DISCONNECTED through onConnectionStateChange.
                gatt.disconnect();
                return;
            }
            // May be null if 0xFFF2 is absent, and then writes are ignored.
            mWriteCharacteristic = service.getCharacteristic(WRITE_UUID);
            BluetoothGattDescriptor config = readings.getDescriptor(CLIENT_CONFIG_UUID);
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // setCharacteristicNotification only acts on this phone; writing the config descriptor
            // is what makes the scale start sending.
            gatt.writeDescriptor(config);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The config descriptor is the only one this helper writes, so finishing that write
            // marks the link ready.
            mConnected = true;
            state(BluetoothProfile.STATE_CONNECTED, mMacAddress);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (mIBluetoochMessage != null) {
                // Each notification's bytes are decoded as UTF-8 text and sent on from the binder
                // thread.
                mIBluetoochMessage.callbackState(new String(characteristic.getValue(), StandardCharsets.UTF_8));
            }
        }
    };
}
