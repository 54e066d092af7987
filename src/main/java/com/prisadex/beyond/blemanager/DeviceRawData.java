/*
 * Holds one raw Bluetooth payload with its characteristic name, device and direction, and logs it
 * as one line of hex bytes.
 */
package com.prisadex.beyond.blemanager;

import android.util.Log;

public class DeviceRawData {
    public byte[] data;
    public String functionName;
    public OMIDevice device;
    public String direction;

    private static final String TAG = "omiBluetoothConnection";

    /**
     * Each byte becomes two uppercase hex digits and a space: for example {1, -1} gives "01 FF ".
     * Null data logs an empty value list, and a missing device or status shows "unknown".
     */
    public void log() {
        String valuesHex = "";
        if (data != null) {
            for (int i = 0; i < data.length; ++i) {
                valuesHex += String.format("%02X ", data[i]);
            }
        }
        Log.i(TAG, String.format("device %s : [%s:%s]/%s -> %s", direction, ((device != null && device.deviceStatus != null) ? device.deviceStatus.name : "unknown"), ((device != null && device.deviceStatus != null) ? device.deviceStatus.serialNr : "unknown"), OMI.UUIDStringToReadable(functionName), valuesHex));
    }
}
