/*
 * Sleep mode constants, with a lookup from an integer ordinal.
 */
package com.rentedex.api;

public enum SleepModes
{
    NoSleep, NA, WakeOnApp;

    public static SleepModes forValue(int value)
    {
        // Declaration order sets the mapping: 0 is NoSleep, 1 is NA, 2 is WakeOnApp; any other
        // value throws ArrayIndexOutOfBoundsException.
        return SleepModes.values()[value];
    }
}
