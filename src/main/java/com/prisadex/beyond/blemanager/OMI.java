/*
 * Holds the Bluetooth LE service and characteristic UUID strings used with the OMI controller,
 * plus integer power-state codes. It also maps a UUID string back to a fixed readable label. All
 * constants are upper-case strings, and UUIDStringToReadable upper-cases its input with
 * Locale.ROOT before comparing, so lookups ignore the case of the caller's string. The class keeps
 * no state between calls.
 */
package com.prisadex.beyond.blemanager;

import java.util.Locale;

/**
 * All members are static, so the class serves as a namespace and needs no instance.
 */
public class OMI
{
    // OMI service discovery information
    public static final String PROGRAM_SERVICE_UUID = "10000000-1000-4000-8000-AF19C6D6B3E0";
    /**
     * Kept in upper case, like every constant here, because UUIDStringToReadable compares against
     * an upper-cased copy of its input; a lower-case constant could never match.
     */
    public static final String BATTERY_SERVICE_UUID = "0000180F-0000-1000-8000-00805F9B34FB";
    public static final String FREQUENCY_SERVICE_UUID = "20000000-1000-4000-8000-AF19C6D6B3E0";
    public static final String INTENSITY_SERVICE_UUID = "30000000-1000-4000-8000-AF19C6D6B3E0";
    public static final String ERROR_SERVICE_UUID = "40000000-1000-4000-8000-AF19C6D6B3E0";
    public static final String DEVINFO_SERVICE_UUID = "0000180A-0000-1000-8000-00805F9B34FB";

    // program information
    public static final String PROGRAM_FN_INTERVAL = "10000001-1000-4000-8000-AF19C6D6B3E0";
    /**
     * Like every constant here, this is matched by whole-string equality, so shortened or partial
     * UUID forms never match it.
     */
    public static final String PROGRAM_FN_CONTROL= "10000002-1000-4000-8000-AF19C6D6B3E0";
    public static final String PROGRAM_FN_WAVEFORM = "10000003-1000-4000-8000-AF19C6D6B3E0";
    public static final String PROGRAM_FN_REVERSE_POLARITY = "10000004-1000-4000-8000-AF19C6D6B3E0";
    public static final String PROGRAM_FN_SETTINGS_OK_SIGNAL = "10000005-1000-4000-8000-AF19C6D6B3E0";
    public static final String PROGRAM_FN_REMAINING_TIME = "10000006-1000-4000-8000-AF19C6D6B3E0";
    public static final String PROGRAM_FN_END_SIGNAL = "10000007-1000-4000-8000-AF19C6D6B3E0";
    public static final String PROGRAM_FN_NAME = "10000008-1000-4000-8000-AF19C6D6B3E0";

    // battery feature information
    public static final String BATTERY_FN_PERCENTAGE = "00002A19-0000-1000-8000-00805F9B34FB";
    /**
     * The power-state and voltage UUIDs differ only in their second group (0000 versus 1000), so a
     * lookup must compare the whole string to tell them apart.
     */
    public static final String BATTERY_FN_POWER_STATE = "2A000000-0000-4000-8000-AF19C6D6B3E0";
    public static final String BATTERY_FN_VOLTAGE = "2A000000-1000-4000-8000-AF19C6D6B3E0";

    // frequency information
    public static final String FREQUENCY_FN_START = "20000001-1000-4000-8000-AF19C6D6B3E0";
    public static final String FREQUENCY_FN_END = "20000002-1000-4000-8000-AF19C6D6B3E0";
    public static final String FREQUENCY_FN_TYPE = "20000003-1000-4000-8000-AF19C6D6B3E0";
    public static final String FREQUENCY_FN_HOLDTIME = "20000004-1000-4000-8000-AF19C6D6B3E0";
    public static final String FREQUENCY_FN_OK_SIGNAL = "20000005-1000-4000-8000-AF19C6D6B3E0";

    // intensity information
    public static final String INTENSITY_FN_START = "30000001-1000-4000-8000-AF19C6D6B3E0";
    public static final String INTENSITY_FN_MID = "30000002-1000-4000-8000-AF19C6D6B3E0";
    public static final String INTENSITY_FN_END = "30000003-1000-4000-8000-AF19C6D6B3E0";
    public static final String INTENSITY_FN_OK_SIGNAL = "30000004-1000-4000-8000-AF19C6D6B3E0";

    // error information
    public static final String ERROR_FN_FLAGS = "40000001-1000-4000-8000-AF19C6D6B3E0";

    // device information
    public static final String DEVINFO_FN_MODEL = "00002A24-0000-1000-8000-00805F9B34FB";
    public static final String DEVINFO_FN_SERIALNR = "00002A25-0000-1000-8000-00805F9B34FB";
    public static final String DEVINFO_FN_FIRMWARE = "00002A26-0000-1000-8000-00805F9B34FB";
    public static final String DEVINFO_FN_HARDWARE = "00002A27-0000-1000-8000-00805F9B34FB";
    public static final String DEVINFO_FN_DEVNAME = "00002A00-0000-1000-8000-00805F9B34FB";
    /**
     * This one uses the vendor suffix, unlike the other device-information constants, so no shared
     * pattern reliably shows which service a constant belongs to.
     */
    public static final String DEVINFO_FN_STATE = "180A0000-1000-4000-8000-AF19C6D6B3E0";


    // power states
    public static final int BATTERY_POWERSTATE_UNKNOWN = -1;
    public static final int BATTERY_POWERSTATE_BATTERY = 0;
    public static final int BATTERY_POWERSTATE_CHARGING = 1;
    public static final int BATTERY_POWERSTATE_FULL_BATTERY = 2;

    // OTA Update UUIDs
    public static final String OTA_UPDATE_SERVICE_UUID = "1D14D6EE-FD63-4FA1-BFA4-8F47B42119F0";
    public static final String OTA_FN_UPDATE_CONTROL = "F7BF3564-FB6D-4E53-88A4-5E37E0326063";
    public static final String OTA_FN_UPDATE_DATA = "984227F3-34FC-4045-A5D0-2C581F81A153";

    /**
     * Returns a fixed label for any string equal, ignoring case, to one of the constants above,
     * and "unknown" otherwise. Each test recomputes the upper-cased copy, and the first match
     * returns. Because all the constants are distinct, the order of the tests never changes the
     * result. Input with extra characters, such as braces or spaces, falls through to "unknown". A
     * null argument throws NullPointerException at the first toUpperCase call.
     */
    public static String UUIDStringToReadable(String string)
    {
        // services
        if(string.toUpperCase(Locale.ROOT).equals(PROGRAM_SERVICE_UUID))
            return "OMI PROGRAM service";
        if(string.toUpperCase(Locale.ROOT).equals(BATTERY_SERVICE_UUID))
            return "OMI_BATTERY_SERVICE_UUID";
        if(string.toUpperCase(Locale.ROOT).equals(FREQUENCY_SERVICE_UUID))
            return "OMI_FREQUENCY_SERVICE_UUID";
        if(string.toUpperCase(Locale.ROOT).equals(INTENSITY_SERVICE_UUID))
            return "OMI_INTENSITY_SERVICE_UUID";
        if(string.toUpperCase(Locale.ROOT).equals(ERROR_SERVICE_UUID))
            return "OMI_ERROR_SERVICE_UUID";
        if(string.toUpperCase(Locale.ROOT).equals(DEVINFO_SERVICE_UUID))
            return "OMI_DEVINFO_SERVICE_UUID";

        // PROGRAM properties
        if(string.toUpperCase(Locale.ROOT).equals(PROGRAM_FN_INTERVAL))
            return "OMI_PROGRAM_FN_INTERVAL";
        if(string.toUpperCase(Locale.ROOT).equals(PROGRAM_FN_CONTROL))
            return "OMI_PROGRAM_FN_CONTROL";
        if(string.toUpperCase(Locale.ROOT).equals(PROGRAM_FN_WAVEFORM))
            return "OMI_PROGRAM_FN_WAVEFORM";
        if(string.toUpperCase(Locale.ROOT).equals(PROGRAM_FN_REVERSE_POLARITY))
            return "OMI_PROGRAM_FN_REVERSE_POLARITY";
        if(string.toUpperCase(Locale.ROOT).equals(PROGRAM_FN_SETTINGS_OK_SIGNAL))
            return "OMI_PROGRAM_FN_SETTINGS_OK_SIGNAL";
        if(string.toUpperCase(Locale.ROOT).equals(PROGRAM_FN_REMAINING_TIME))
            return "OMI_PROGRAM_FN_REMAINING_TIME";
        if(string.toUpperCase(Locale.ROOT).equals(PROGRAM_FN_END_SIGNAL))
            return "OMI_PROGRAM_FN_END_SIGNAL";
        if(string.toUpperCase(Locale.ROOT).equals(PROGRAM_FN_NAME))
            return "OMI_PROGRAM_FN_NAME";

        // frequency properties
        if(string.toUpperCase(Locale.ROOT).equals(FREQUENCY_FN_START))
            return "OMI_FREQUENCY_FN_START";
        if(string.toUpperCase(Locale.ROOT).equals(FREQUENCY_FN_END))
            return "OMI_FREQUENCY_FN_END";
        if(string.toUpperCase(Locale.ROOT).equals(FREQUENCY_FN_TYPE))
            return "OMI_FREQUENCY_FN_TYPE";
        if(string.toUpperCase(Locale.ROOT).equals(FREQUENCY_FN_HOLDTIME))
            return "OMI_FREQUENCY_FN_HOLDTIME";
        if(string.toUpperCase(Locale.ROOT).equals(FREQUENCY_FN_OK_SIGNAL))
            return "OMI_FREQUENCY_FN_OK_SIGNAL";

        // intensity properties
        if(string.toUpperCase(Locale.ROOT).equals(INTENSITY_FN_START))
            return "OMI_INTENSITY_FN_START";
        if(string.toUpperCase(Locale.ROOT).equals(INTENSITY_FN_MID))
            return "OMI_INTENSITY_FN_MID";
        if(string.toUpperCase(Locale.ROOT).equals(INTENSITY_FN_END))
            return "OMI_INTENSITY_FN_END";
        if(string.toUpperCase(Locale.ROOT).equals(INTENSITY_FN_OK_SIGNAL))
            return "OMI_INTENSITY_FN_OK_SIGNAL";

        // error properties
        if(string.toUpperCase(Locale.ROOT).equals(ERROR_FN_FLAGS))
            return "OMI_ERROR_FN_FLAGS";

        // battery properties
        if(string.toUpperCase(Locale.ROOT).equals(BATTERY_FN_PERCENTAGE))
            return "OMI_BATTERY_FN_PERCENTAGE";
        if(string.toUpperCase(Locale.ROOT).equals(BATTERY_FN_POWER_STATE))
            return "OMI_BATTERY_FN_POWER_STATE";
        if(string.toUpperCase(Locale.ROOT).equals(BATTERY_FN_VOLTAGE))
            return "OMI_BATTERY_FN_VOLTAGE";

        // dev info properties
        if(string.toUpperCase(Locale.ROOT).equals(DEVINFO_FN_MODEL))
            return "OMI_DEVINFO_FN_MODEL";
        if(string.toUpperCase(Locale.ROOT).equals(DEVINFO_FN_SERIALNR))
            return "OMI_DEVINFO_FN_SERIALNR";
        if(string.toUpperCase(Locale.ROOT).equals(DEVINFO_FN_FIRMWARE))
            return "OMI_DEVINFO_FN_FIRMWARE";
        if(string.toUpperCase(Locale.ROOT).equals(DEVINFO_FN_HARDWARE))
            return "OMI_DEVINFO_FN_HARDWARE";
        if(string.toUpperCase(Locale.ROOT).equals(DEVINFO_FN_DEVNAME))
            return "OMI_DEVINFO_FN_DEVNAME";
        if(string.toUpperCase(Locale.ROOT).equals(DEVINFO_FN_STATE))
            return "OMI_DEVINFO_FN_STATE";

        // OTA Update properties
        if(string.toUpperCase(Locale.ROOT).equals(OTA_UPDATE_SERVICE_UUID))
            return "OMI_OTA_UPDATE_SERVICE_UUID";

        if(string.toUpperCase(Locale.ROOT).equals(OTA_FN_UPDATE_CONTROL))
            return "OMI_OTA_FN_UPDATE_CONTROL";

        if(string.toUpperCase(Locale.ROOT).equals(OTA_FN_UPDATE_DATA))
            return "OMI_OTA_FN_UPDATE_DATA";

        // Reached when no constant matched, including for an empty string or a UUID written in
        // another format.
        return "unknown";
    }

}
