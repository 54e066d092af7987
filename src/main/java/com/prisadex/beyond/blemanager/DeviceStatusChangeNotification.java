/*
 * Describes one device status change: the new status, whether the connection changed, which named
 * fields changed, and the affected address.
 */
package com.prisadex.beyond.blemanager;

import java.util.Set;

public class DeviceStatusChangeNotification {
    public DeviceStatus deviceStatus = null;
    public Boolean deviceConnectionChanged = null;
    public Set<String> changes = null;

    /**
     * lineNr and source are fixed at construction and have no getters here; macAddress stays null
     * with the two-argument constructor.
     */
    private final int lineNr;
    private final String source;
    public String macAddress;

    public DeviceStatusChangeNotification(int lineNr, String source, String changedMacAddress) {
        this.lineNr = lineNr;
        this.source = source;

        macAddress = changedMacAddress;
    }

    public DeviceStatusChangeNotification(int lineNr, String source) {
        this.lineNr = lineNr;
        this.source = source;
    }
}
