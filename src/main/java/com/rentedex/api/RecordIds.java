/*
 * Gives each kind of record a fixed numeric code and maps a code back to its constant.
 */
package com.rentedex.api;

public enum RecordIds {
    NA (0),
    DriverId (1),
    VIN (2),
    StartEngine (3),
    StartDriving (4),
    Driving (5),
    StopDriving (6),
    StopEngine (7),
    IFTA (8),
    Stats (9),
    Custom (128),
    Max (255);

    private int value;
    private RecordIds(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
    /**
     * Unlisted codes, such as 10 or 200, return Custom rather than null; 0 gives NA and 255 gives
     * Max.
     */
    public static RecordIds forValue(int value) {
        for (RecordIds id: values()) 
            if (id.value == value) return id;
        return Custom;
    }
}
