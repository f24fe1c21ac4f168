/*
 * Mutable state of one BLE device, filled in through setters. It holds the advertised name as the
 * device type, the MAC, the RSSI kept as text, a connection flag with its BluetoothGatt, and two
 * flags for enabled functions. RSSI and both function flags have setters but no getters here, so
 * within this class they are only ever written.
 */
package com.org.smartbluekit;

import android.bluetooth.BluetoothGatt;

/**
 * A BLE device seen by BlueManager: its advertised name (the device type), MAC, signal strength,
 * connection state with its gatt, and the functions whose notifications were enabled.
 */
public class BlueDevice {
    private String deviceType;
    private String deviceMAC;
    private String deviceRSSI;
    private boolean connected;
    /**
     * setConnected and setGatt are independent, and neither changes the other.
     */
    private BluetoothGatt gatt;
    private boolean functionEarTagReader;
    private boolean functionBackFatMeter;

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceMAC() {
        return deviceMAC;
    }

    public void setDeviceMAC(String deviceMAC) {
        this.deviceMAC = deviceMAC;
    }

    public void setDeviceRSSI(String deviceRSSI) {
        this.deviceRSSI = deviceRSSI;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public void setFunctionEarTagReader(boolean functionEarTagReader) {
        this.functionEarTagReader = functionEarTagReader;
    }

    public void setFunctionBackFatMeter(boolean functionBackFatMeter) {
        this.functionBackFatMeter = functionBackFatMeter;
    }
}
