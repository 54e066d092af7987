/*
 * Mutable per-device record of identity, program settings, connection, transfer, battery and power
 * state, read and written directly through public fields.
 */
package com.prisadex.beyond.blemanager;

public class DeviceStatus {
    public String model, name, serialNr;
    public String hardware, firmware;

    public int waveForm, interval, control, reversePolarityCycleTime;

    public int state, remainingTime;

    public int endSignal, intensityOK, frequencyOK, settingsOK;
    public boolean connected = false;

    public int errorFlags = 0;
    public boolean otaDataMode = false;
    /**
     * These four start at -1 before any value has been assigned.
     */
    public int transferProgress = -1;
    public int transferErrorCode = -1;
    public int transferFailedAttempts = -1;
    public int batteryLevel = -1;
    public int powerState = -1;
    public String programName = null;

    private String _macAddress;

    public void setMacAddress(String macAddress) {
        _macAddress = macAddress;
    }

    public String getMacAddress() {
        return _macAddress;
    }

    public void resetProgramStatus() {
        endSignal = 0;
        intensityOK = 0;
        frequencyOK = 0;
        settingsOK = 0;
    }

    /**
     * Package-private, so only this package creates statuses. resetProgramStatus zeroes the four
     * program result flags, and other code can call it again later to clear them.
     */
    DeviceStatus() {
        resetProgramStatus();
    }
}
