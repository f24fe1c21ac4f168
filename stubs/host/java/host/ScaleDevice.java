// Stand-in for a BLE weighing scale (a device that cannot be had here), on Robolectric's Bluetooth
// shadows. It advertises as BLE-SCALE-01 (5A:CA:1E:00:00:01) every 200 ms while no app is
// connected to it, serves the scale's GATT service (readings notified on 0xFFF1, writes taken on
// 0xFFF2, in service 0xFFF0), prints what the app writes to it, and sends a reading as text on the
// console's command "scale weight <text>".
package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.valderex.valderex_flutter_weighter.bluetoochlibble.BluetoochHelperBle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class ScaleDevice {
    public static final String NAME = "BLE-SCALE-01";
    public static final String ADDRESS = "5A:CA:1E:00:00:01";

    /** What the app has written to the scale, in order. */
    public static final List<byte[]> RECEIVED = new ArrayList<>();

    private static BluetoothGatt link;
    private static BluetoothGattCallback app;
    private static BluetoothGattCharacteristic readings;

    private ScaleDevice() {
    }

    /**
     * Adds the console's "scale" command, and switches the scale on with the phone (the console's
     * class starts once outside the phone, with no application, and once in it).
     */
    public static void install() {
        Console.register("scale", args -> {
            String[] words = args.split("\\s+", 2);
            if (words[0].equals("weight") && words.length > 1) {
                send(words[1]);
            } else {
                System.out.println("!! usage: scale weight <text>");
            }
        });
        if (RuntimeEnvironment.getApplication() != null) {
            powerOn();
        }
    }

    /** The scale comes on: it advertises, and takes a connection from the app. */
    public static void powerOn() {
        RECEIVED.clear();
        link = null;
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(ScaleDevice::accept);
        Handler radio = new Handler(Looper.getMainLooper());
        radio.post(new Runnable() {
            @Override
            public void run() {
                BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
                if (link == null && scanner != null) {
                    ScanResult advertisement = new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos());
                    for (ScanCallback scan : ((ShadowBluetoothLeScanner) Shadow.extract(scanner)).getScanCallbacks()) {
                        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
                    }
                }
                radio.postDelayed(this, 200);
            }
        });
    }

    /** The app connects: the scale's service is there, and the link comes up a moment later. */
    private static void accept(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(BluetoochHelperBle.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        readings = new BluetoothGattCharacteristic(BluetoochHelperBle.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        readings.addDescriptor(new BluetoothGattDescriptor(BluetoochHelperBle.CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(readings);
        service.addCharacteristic(new BluetoothGattCharacteristic(BluetoochHelperBle.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(readings);
        app = shadow.getGattCallback();
        // between the app and the radio: the scale hears the app's writes and the link's end
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    link = null;
                    System.out.println("<> scale disconnected");
                }
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                byte[] value = characteristic.getValue();
                RECEIVED.add(value);
                StringBuilder hex = new StringBuilder();
                for (byte b : value) {
                    hex.append(String.format(" %02X", b));
                }
                System.out.println("<> scale received" + hex + " \""
                        + new String(value, StandardCharsets.UTF_8).replaceAll("\\p{Cntrl}", ".") + "\"");
                app.onCharacteristicWrite(gatt, characteristic, status);
            }
        });
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            link = gatt;
            System.out.println("<> scale connected");
            shadow.notifyConnection(ADDRESS);
        }, 300);
    }

    /** The scale notifies a reading, as the text given. */
    public static void send(String text) {
        if (link == null) {
            System.out.println("!! the scale is not connected");
            return;
        }
        byte[] value = text.getBytes(StandardCharsets.UTF_8);
        readings.setValue(value);
        app.onCharacteristicChanged(link, readings, value);
    }
}
