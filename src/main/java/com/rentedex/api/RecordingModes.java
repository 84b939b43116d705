package com.rentedex.api;

/**
 * Recording modes, determines when records are allowed
 */
public enum RecordingModes {
    /**
     * No records allowed
     */
	RecordNever (0),
    /**
	 * Allow records while connected
	 */
    RecordConnected (1),
    /**
     * Allow records while disconnected
     */
	RecordDisconnected (2),
    /**
     * Allow records all the time
     */
	RecordAlways (3);
	
	private int value;
	private RecordingModes(int value) {
		this.value = value;
	}
	public int getValue() {
		return value;
	}
    /**
     * Works only because the values are 0..3 in declaration order. Anything else throws
     * ArrayIndexOutOfBoundsException.
     */
    public static RecordingModes forValue(int value) {
        return values()[value];
    }

}
