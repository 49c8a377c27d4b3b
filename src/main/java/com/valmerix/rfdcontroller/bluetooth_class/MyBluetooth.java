/*
 * Holds one paired device for the list: the name and MAC the adapter shows, the device handle used
 * to connect, and a progress flag.
 */
package com.valmerix.rfdcontroller.bluetooth_class;

import android.bluetooth.BluetoothDevice;

class MyBluetooth {
    public String device_name;
    public String device_mac;
    /**
     * Set true only during this device's auto-connect countdown, which shows its row's progress
     * bar.
     */
    public boolean visible_progress = false;
    public BluetoothDevice bluetooth_device;

    public MyBluetooth(BluetoothDevice bluetooth_device, String device_name, String device_mac) {
        this.device_name = device_name;
        this.device_mac = device_mac;
        this.bluetooth_device = bluetooth_device;
    }
}
