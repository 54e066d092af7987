/*
 * Tracks which device error bits are active and raises a user notification when the
 * highest-priority active error has not yet been shown. setError takes a complete error bitmask
 * and reconciles the tracked list against it bit by bit. It marks the chosen flag as presented, so
 * repeating the same mask stays silent. clearError drops individual bits without notifying.
 * getHighestPriorityFlag and getErrorMessage share one priority order (firmware, inductor driver,
 * mattress missing, high temperature, battery threshold, Bluetooth), so the message always
 * describes the flag that triggered it. The tracked list is the only state shared between calls.
 */
package com.prisadex.beyond.blemanager;

import android.content.Context;
import android.util.Log;

import com.prisadex.beyond.util.Logger;
import com.prisadex.beyond.util.UserNotifications;

import java.util.ArrayList;

public class OMIErrorManager
{
    /**
     * One tracked error bit; presented records whether a notification has already been raised for
     * it, so setError notifies at most once per bit while that bit stays tracked.
     */
    private class ErrorFlagInfo
    {
        /**
         * Always a single bit of the form 0x01 << i, never a combination, because only such values
         * are stored.
         */
        public int errorFlag;
        public boolean presented;

        private ErrorFlagInfo(int flag, boolean present)
        {
            errorFlag = flag;
            presented = present;
        }
    }

    /**
     * Looks up the name from the wrapped int value; the int overload decides how unknown values
     * are named.
     */
    public String getFlagName(OMI_ERROR_FLAGS flag)
    {
        return getFlagName(flag.value);
    }

    /**
     * Holds at most one entry per bit: setError adds a flag only after finding no entry for it,
     * and clearError only removes entries.
     */
    private ArrayList<ErrorFlagInfo> errors = new ArrayList<>();
    /**
     * Kept so setError can pass it to UserNotifications.createErrorNotification.
     */
    private Context context;
    public OMIErrorManager(Context context)
    {
        this.context = context;
    }

    /**
     * Removes the tracked entry for each bit set in flags among the lowest OMI_ERROR_MAX_NR bits,
     * ignoring higher bits. The presented state is lost with the entry, so if setError later sees
     * the bit again it is treated as new and may notify again.
     */
    public void clearError(int flags)
    {
        for(int i = 0; i < OMI_ERROR_FLAGS.OMI_ERROR_MAX_NR; i++)
        {
            // Bit i of the mask; for example, i = 4 gives 0x10, the battery threshold flag.
            int flagToClear = 0x01 << i;
            if((flags & flagToClear) != 0)
            {
                boolean cleared = false;
                for (ErrorFlagInfo err : errors)
                {
                    if (err.errorFlag == flagToClear)
                    {
                        Log.i(Logger.TAG, String.format("clearing %s for device", getFlagName(flagToClear)));
                        // The break that follows matters: advancing the for-each iterator after
                        // removing from the list could throw ConcurrentModificationException.
                        errors.remove(err);
                        cleared = true;
                        break;
                    }
                }
                if(!cleared)
                {
                    Log.i(Logger.TAG, String.format("clearing %s for device: already cleared", getFlagName(flagToClear)));
                }
            }
        }
    }

    /**
     * Reconciles the tracked list with the full mask: untracked set bits are added, tracked bits
     * now clear are removed, and the highest-priority bit is marked presented. A notification is
     * created only if that bit had not been presented before. Example: flags 0x11 gives priority
     * 0x10; with an empty list both bits are added, 0x10 as presented, and the battery message is
     * shown. Repeating 0x11 is silent. Then 0x01 removes 0x10, marks 0x01 presented and notifies
     * with the Bluetooth message.
     */
    public void setError(int flags)
    {
        boolean needsToPresent = false;

        // A zero mask empties the list without notifying; the forgotten flags can each notify
        // again when they return.
        if(flags == OMI_ERROR_FLAGS.OMI_ERROR_NONE) // we need to clear all errors
        {
            Log.i(Logger.TAG, "clearing all errors for device");
            errors.clear();
            needsToPresent = false;
        }
        else
        {
            // If flags holds only bits outside the known six, this is OMI_ERROR_NONE (0), which
            // matches no flagToTest, so nothing is presented and every tracked entry is removed.
            int flagToPresent = getHighestPriorityFlag(flags);

            // Every known bit is visited, not only the set ones, because tracked bits that have
            // dropped out of flags must be removed in the same pass.
            for(int i = 0; i < OMI_ERROR_FLAGS.OMI_ERROR_MAX_NR; i++)
            {
                boolean presentThisFlag = false;
                int flagToTest = 0x01 << i;

                if(flagToTest == flagToPresent)
                    presentThisFlag = true;

                boolean found = false;
                for(ErrorFlagInfo err : errors)
                {
                    if(err.errorFlag ==flagToTest)
                    {
                        found = true;
                        // A bit that is tracked but not yet shown, for example one added earlier
                        // as a lower-priority flag, is notified once it becomes the
                        // highest-priority bit.
                        if(presentThisFlag && !err.presented)
                        {
                            needsToPresent = true;
                            err.presented = true;
                        }
                    }
                }
                if(!found)
                {
                    if((flags & flagToTest) != 0)
                    {
                        Log.i(Logger.TAG, String.format("setting %s %s notification for device", getFlagName(flagToTest), presentThisFlag ? "with" : "without"));
                        if(presentThisFlag)
                            needsToPresent = true;
                        // Only the priority bit starts as presented; the others are stored
                        // unpresented so they can still notify later if they become highest.
                        errors.add(new ErrorFlagInfo(flagToTest, presentThisFlag));
                    }
                }
                else
                {
                    // Logged for every tracked bit, including one that is removed just below
                    // because it is now clear.
                    Log.i(Logger.TAG, String.format("error flag %s already set for device", getFlagName(flagToTest)));
                    //check if the flag is still set
                    if((flags & flagToTest) == 0)
                    {
                        Log.i(Logger.TAG, String.format("clearing %s for device", getFlagName(flagToTest)));
                        //the flag is not set -> remove it from the error list
                        for(ErrorFlagInfo err : errors)
                        {
                            if(err.errorFlag ==flagToTest)
                            {
                                // As in clearError, the break right after removal keeps the
                                // iterator from advancing over the changed list.
                                errors.remove(err);
                                break;
                            }
                        }
                    }
                }
            }
        }

        // The message comes from the whole mask rather than from the presented flag, but both use
        // the same priority order, so they name the same error.
        if(needsToPresent)
        {
            Log.i(Logger.TAG, String.format("creating notification for %s for device", getFlagName(getHighestPriorityFlag(flags))));

            String std_msg = getErrorMessage(flags);
            UserNotifications.createErrorNotification(context, std_msg);
        }
    }

    /**
     * Picks the message for the highest-priority set bit, using the same order as
     * getHighestPriorityFlag; zero or unknown-only bits yield an empty string. Example: 0x0C
     * (inductor driver 0x04 plus high temperature 0x08) returns the malfunction message, because
     * inductor driver is tested first.
     */
    public static String getErrorMessage(int flags)
    {
        if((flags & OMI_ERROR_FLAGS.OMI_ERROR_FIRMWARE) != 0)
        {
            return("Firmware error. Please contact the OMI support team.");
        }
        else if((flags & OMI_ERROR_FLAGS.OMI_ERROR_INDUCTOR_DRIVER) != 0)
        {
            return("Your PEMF product is malfunctioning. If the problem persists please contact the OMI support team.");
        }
        else if((flags & OMI_ERROR_FLAGS.OMI_ERROR_MATTRESS_MISSING) != 0)
        {
            return("PEMF product could not be detected. Please connect a PEMF product to the controller. If the problem persists please contact the OMI support team.");
        }
        else if((flags & OMI_ERROR_FLAGS.OMI_ERROR_HIGH_TEMPERATURE) != 0)
        {
            return("Your PEMF controller is overheated. If this occurs repeatedly, please contact the OMI support team.");
        }
        else if((flags & OMI_ERROR_FLAGS.OMI_ERROR_VBAT_THRESHOLD) != 0)
        {
            return("Your PEMF controller has reached critical battery level. Please charge your PEMF controller.");
        }
        else if((flags & OMI_ERROR_FLAGS.OMI_ERROR_BLE) != 0)
        {
            return("Bluetooth connection error. Please try to turn off and on again your PEMF controller.");
        }
        else
            return "";
    }

    /**
     * Priority differs from bit order: firmware (0x02) outranks Bluetooth (0x01), and mattress
     * missing (0x20) outranks high temperature (0x08) and battery (0x10). Returns one bit, or
     * OMI_ERROR_NONE when none of the six is set.
     */
    public static int getHighestPriorityFlag(int flags)
    {
        if((flags & OMI_ERROR_FLAGS.OMI_ERROR_FIRMWARE) != 0)
        {
            return OMI_ERROR_FLAGS.OMI_ERROR_FIRMWARE;
        }
        else if((flags & OMI_ERROR_FLAGS.OMI_ERROR_INDUCTOR_DRIVER) != 0)
        {
            return OMI_ERROR_FLAGS.OMI_ERROR_INDUCTOR_DRIVER;
        }
        else if((flags & OMI_ERROR_FLAGS.OMI_ERROR_MATTRESS_MISSING) != 0)
        {
            return OMI_ERROR_FLAGS.OMI_ERROR_MATTRESS_MISSING;
        }
        else if((flags & OMI_ERROR_FLAGS.OMI_ERROR_HIGH_TEMPERATURE) != 0)
        {
            return OMI_ERROR_FLAGS.OMI_ERROR_HIGH_TEMPERATURE;
        }
        else if((flags & OMI_ERROR_FLAGS.OMI_ERROR_VBAT_THRESHOLD) != 0)
        {
            return OMI_ERROR_FLAGS.OMI_ERROR_VBAT_THRESHOLD;
        }
        else if((flags & OMI_ERROR_FLAGS.OMI_ERROR_BLE) != 0)
        {
            return OMI_ERROR_FLAGS.OMI_ERROR_BLE;
        }
        else
            return OMI_ERROR_FLAGS.OMI_ERROR_NONE;
    }

    /**
     * Only exact single-bit values get their own name; any other input, such as the combined mask
     * 0x03, is reported as "OMI_ERROR_NONE".
     */
    public String getFlagName(int flag)
    {
        if(flag == OMI_ERROR_FLAGS.OMI_ERROR_FIRMWARE)
            return "OMI_ERROR_FIRMWARE";
        else if(flag == OMI_ERROR_FLAGS.OMI_ERROR_INDUCTOR_DRIVER)
            return "OMI_ERROR_INDUCTOR_DRIVER";
        else if(flag == OMI_ERROR_FLAGS.OMI_ERROR_MATTRESS_MISSING)
            return "OMI_ERROR_MATTRESS_MISSING";
        else if(flag == OMI_ERROR_FLAGS.OMI_ERROR_HIGH_TEMPERATURE)
            return "OMI_ERROR_HIGH_TEMPERATURE";
        else if(flag == OMI_ERROR_FLAGS.OMI_ERROR_VBAT_THRESHOLD)
            return "OMI_ERROR_VBAT_THRESHOLD";
        else if(flag == OMI_ERROR_FLAGS.OMI_ERROR_BLE)
            return "OMI_ERROR_BLE";
        else
            return "OMI_ERROR_NONE";
    }
}
