package com.valderex.valderex_flutter_weighter.bluetoochlibble.bean;

/** A device seen by a search: its name (null when it gives none), MAC address and signal strength. */
public class BLEDevice {
    public String name;
    public String macAddress;
    public int rssi;

    public BLEDevice(String name, String macAddress, int rssi) {
        this.name = name;
        this.macAddress = macAddress;
        this.rssi = rssi;
    }

    /** One device per MAC address. */
    @Override
    public boolean equals(Object o) {
        return o instanceof BLEDevice && macAddress.equals(((BLEDevice) o).macAddress);
    }

    @Override
    public int hashCode() {
        return macAddress.hashCode();
    }
}
