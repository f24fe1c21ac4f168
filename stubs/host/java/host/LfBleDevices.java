// Stand-in for the BLE devices that com.org.smartbluekit.BlueManager talks to (devices cannot be had
// here): LF ear-tag readers ("LET-…", service 0xFF16) and back-fat meters ("BFM-…", service 0xFF1B),
// as peripherals on Robolectric's Bluetooth shadows. The phone's Bluetooth is on. A device advertises
// its name while it has no link, accepts a GATT connection and offers its service on it; a reading is
// sent as state notifications (once the app has enabled them through the CCCD) followed by the value
// the app then reads. Console commands:
//   lf-add <name> [mac]       a device comes into range (e.g. lf-add LET-1A01)
//   lf-read <name|mac> <v>    the device reads an ear tag "ddd-dddddddddddd" or measures back fat "a/b"
//   lf-drop <name|mac>        the device loses its link
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class LfBleDevices {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long ADVERTISING_INTERVAL_MS = 100;
    private static final long CONNECTION_DELAY_MS = 50;

    // the devices near the phone of the running app (a new app, as in a new test, starts with none)
    private static final Map<String, Device> DEVICES = new LinkedHashMap<>();
    private static Application phone;
    private static Handler air;

    private LfBleDevices() {
    }

    public static void register() {
        Console.register("lf-add", args -> {
            String[] p = args.split("\\s+");
            Device device = add(p[0], p.length > 1 ? p[1] : null);
            Console.out.println("<> " + device.name + " " + device.mac + " advertising");
        });
        Console.register("lf-read", args -> {
            String[] p = args.split("\\s+");
            find(p[0]).read(p[1]);
        });
        Console.register("lf-drop", args -> find(args.trim()).drop());
        if (RuntimeEnvironment.getApplication() != null) {
            near();
        }
    }

    /** A device comes into range; without a MAC it gets one made from its name. */
    public static Device add(String name, String mac) {
        near();
        if (mac == null) {
            int h = name.hashCode();
            mac = String.format("C0:4A:%02X:%02X:%02X:%02X", h >>> 24, (h >> 16) & 0xff, (h >> 8) & 0xff, h & 0xff);
        }
        Device device = new Device(name, mac.toUpperCase());
        DEVICES.put(device.mac, device);
        return device;
    }

    public static Device find(String nameOrMac) {
        near();
        for (Device device : DEVICES.values()) {
            if (device.name.equals(nameOrMac) || device.mac.equalsIgnoreCase(nameOrMac)) {
                return device;
            }
        }
        throw new IllegalArgumentException("no device " + nameOrMac + " (lf-add it first)");
    }

    /** Sets up the air around the running app's phone: Bluetooth on, advertising ticks. */
    private static void near() {
        Application app = RuntimeEnvironment.getApplication();
        if (app == phone) {
            return;
        }
        phone = app;
        DEVICES.clear();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        air = new Handler(Looper.getMainLooper());
        air.post(new Runnable() {
            @Override
            public void run() {
                for (Device device : new ArrayList<>(DEVICES.values())) {
                    device.advertise();
                }
                air.postDelayed(this, ADVERTISING_INTERVAL_MS);
            }
        });
    }

    private static UUID uuid(int shortUuid) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    public static final class Device {
        final String name;
        final String mac;
        final boolean backFat;
        private final BluetoothDevice remote;
        private final byte[] advertisement;
        private BluetoothGatt gatt;
        private BluetoothGattService service;

        Device(String name, String mac) {
            this.name = name;
            this.mac = mac;
            this.backFat = name.startsWith("BFM");
            remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
            shadowOf(remote).setName(name);
            shadowOf(remote).setGattConnectionInterceptor(this::accept);
            // advertising data: flags (LE general discoverable, no BR/EDR), then the complete local name
            byte[] n = name.getBytes(StandardCharsets.UTF_8);
            advertisement = new byte[5 + n.length];
            advertisement[0] = 2;
            advertisement[1] = 0x01;
            advertisement[2] = 0x06;
            advertisement[3] = (byte) (n.length + 1);
            advertisement[4] = 0x09;
            System.arraycopy(n, 0, advertisement, 5, n.length);
        }

        private boolean linked() {
            return gatt != null && shadowOf(gatt).isConnected();
        }

        private void advertise() {
            if (linked()) {
                return;
            }
            for (BluetoothAdapter.LeScanCallback scan
                    : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
                scan.onLeScan(remote, -60, advertisement);
            }
        }

        /** A central opens a connection: this device's GATT table on it, the link up shortly after. */
        private void accept(BluetoothGatt newGatt) {
            int base = backFat ? 0xff1b : 0xff16;
            BluetoothGattService table = new BluetoothGattService(uuid(base), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic state = new BluetoothGattCharacteristic(uuid(base + 2),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            state.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            table.addCharacteristic(state);
            table.addCharacteristic(new BluetoothGattCharacteristic(uuid(base + 3),
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
            shadowOf(newGatt).addDiscoverableService(table);
            air.postDelayed(() -> {
                if (!linked() && !shadowOf(newGatt).isClosed()) {
                    gatt = newGatt;
                    service = table;
                    newGatt.connect();
                }
            }, CONNECTION_DELAY_MS);
        }

        /**
         * Reads an ear tag ("ddd-dddddddddddd": country code, national id) into the 7-byte id value,
         * little-endian, or measures back fat ("a/b") into the 2-byte depth value; then notifies
         * scanning and ready, on which the app reads the value.
         */
        public void read(String reading) {
            if (!linked()) {
                Console.out.println("<> " + name + ": no link");
                return;
            }
            BluetoothGattCharacteristic state = service.getCharacteristic(uuid((backFat ? 0xff1b : 0xff16) + 2));
            if (!Arrays.equals(state.getDescriptor(CCCD).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                Console.out.println("<> " + name + ": notifications not enabled by the app");
                return;
            }
            byte[] value;
            if (backFat) {
                String[] ab = reading.split("/");
                value = new byte[]{(byte) Integer.parseInt(ab[0]), (byte) Integer.parseInt(ab[1])};
            } else {
                String[] tag = reading.split("-");
                long country = Long.parseLong(tag[0]);
                long national = Long.parseLong(tag[1]);
                value = new byte[7];
                value[0] = (byte) country;
                value[1] = (byte) (country >> 8);
                for (int i = 2; i < 7; i++) {
                    value[i] = (byte) (national >> (8 * (i - 2)));
                }
            }
            notify(state, backFat ? 0x11 : 0x01);
            service.getCharacteristic(uuid((backFat ? 0xff1b : 0xff16) + 3)).setValue(value);
            notify(state, backFat ? 0x13 : 0x02);
        }

        private void notify(BluetoothGattCharacteristic state, int code) {
            byte[] value = {(byte) code};
            state.setValue(value);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, state, value);
        }

        /** The link is lost (out of range); the device advertises again. */
        public void drop() {
            if (!linked()) {
                Console.out.println("<> " + name + ": no link");
                return;
            }
            ShadowBluetoothGatt link = shadowOf(gatt);
            gatt = null;
            link.notifyDisconnection(mac);
        }
    }
}
