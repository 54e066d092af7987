/*
 * Defines the device error bits as int masks that can be OR-ed into one value, plus a wrapper
 * holding one such value.
 */
package com.prisadex.beyond.blemanager;

public class OMI_ERROR_FLAGS
{
    public static final int OMI_ERROR_NONE                 =       0x0000;
    public static final int OMI_ERROR_FIRST                =       0x0001;
    public static final int OMI_ERROR_BLE                  =       0x0001; ///< Bluetooth connection error
    public static final int OMI_ERROR_FIRMWARE             =       0x0002; ///< Firmware error
    public static final int OMI_ERROR_INDUCTOR_DRIVER      =       0x0004;
    public static final int OMI_ERROR_MATTRESS_MISSING     =       0x0020;
    public static final int OMI_ERROR_VBAT_THRESHOLD       =       0x0010; ///< Battery not sufficient
    public static final int OMI_ERROR_HIGH_TEMPERATURE     =       0x0008; ///< High board temperature detected
    public static final int OMI_ERROR_LAST                 =       0x0020;
    /**
     * OMIErrorManager loops over 0x01 << 0 through 0x01 << 5, which spans OMI_ERROR_FIRST to
     * OMI_ERROR_LAST.
     */
    public static final int OMI_ERROR_MAX_NR               =       6;

    final int value;

    OMI_ERROR_FLAGS(int value)
    {
        this.value = value;
    }
}
