/*
 * Callback that hands a device status change notification to a listener.
 */
package com.prisadex.beyond.blemanager;

public interface DeviceConnectionListener {
    void deviceStatusChanged(DeviceStatusChangeNotification notification);
}
