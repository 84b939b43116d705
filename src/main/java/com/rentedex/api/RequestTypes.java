package com.rentedex.api;

/**
 * OBD request types
 */
public enum RequestTypes  {
    /**
     * Request OBD each and every time
     */
    Always (0),
    /**
     * Request OBD PID once
     */
    OnceOnly (1),
    /**
     * Request OBD PID at specific time intervals
     */
    OnInterval (2),
    /**
     * Wait for OBD PID to change before receiving an update
     */
    OnChange (3),
    /**
     * Request OBD PID once and wait until its response has been processed
     */
    Synchronized (4);
    
    private int value;
    private RequestTypes(int value) {
            this.value = value;
    }
    public int getValue() {
            return value;
    }
    /**
     * This is an instance method, so calling it needs an existing constant. It returns null for an
     * unknown value.
     */
    public RequestTypes forValue(int value) {
        for (RequestTypes m: values()) 
            if (m.value == value) return m;
        return null;
    }
};
