/*
 * Keeps its own copy of most of the numeric and state readings that Vehicle holds in static
 * fields, one copy per object instead of one shared set. The constructor runs reset, so a new
 * object starts with every number at -1 and each enum at NA rather than Java's default 0 or null.
 * There are no strings or fault list here, and reset does not touch Vehicle.
 */
package com.rentedex.api;

import com.rentedex.api.Vehicle.CruiseControlStates;
import com.rentedex.api.Vehicle.SwitchStates;
import com.rentedex.api.Vehicle.TorqueModes;

public class VehicleData {
    protected int rpm;
    protected float speed;
    protected int maxSpeed;
    protected float hiResMaxSpeed;
    protected float distance;
    protected float hiResDistance;
    protected float loResDistance;
    protected float odometer;
    protected float totalHours;
    protected float idleHours;
    protected int pctLoad;
    protected int pctTorque;
    protected int drvPctTorque;
    protected TorqueModes torqueMode;
    protected float fuelUsed;
    protected float idleFuelUsed;
    protected float hiResFuelUsed;
    protected float fuelRate;
    protected float instFuelEcon;
    protected float avgFuelEcon;
    protected float primaryFuelLevel;
    protected float secondaryFuelLevel;
    protected float oilTemp;
    protected int oilPressure;
    protected float transTemp;
    protected float intakeTemp;
    protected float intakePressure;
    protected float coolantTemp;
    protected float coolantLevel;
    protected float coolantPressure;
    protected float brakeAppPressure;
    protected float brake1AirPressure;
    protected float brake2AirPressure;
    protected float throttlePos;
    protected float accelPedal;
    protected float batteryPotential;
    protected int selectedGear;
    protected int currentGear;
    protected SwitchStates clutchSwitch = SwitchStates.NA;
    protected SwitchStates brakeSwitch = SwitchStates.NA;
    protected SwitchStates parkBrakeSwitch = SwitchStates.NA;
    protected int cruiseSetSpeed;
    protected SwitchStates cruiseOnOff = SwitchStates.NA;
    protected SwitchStates cruiseSet = SwitchStates.NA;
    protected SwitchStates cruiseCoast = SwitchStates.NA;
    protected SwitchStates cruiseResume = SwitchStates.NA;
    protected SwitchStates cruiseAccel = SwitchStates.NA;
    protected SwitchStates cruiseActive = SwitchStates.NA;
    /**
     * This field has no initializer and stays null until reset assigns NA, which the constructor
     * always does.
     */
    protected CruiseControlStates cruiseState;
    
    /**
     * reset is called here so that a fresh object never exposes the 0 defaults, which could look
     * like real readings.
     */
    public VehicleData() {
        reset();
    }

    /**
     * Other code in the package, or a subclass, can call this again to put an existing object back
     * to its no-value markers without creating a new one.
     */
    protected void reset() {
        rpm = -1;
        speed = -1;
        maxSpeed = -1;
        hiResMaxSpeed = -1;
        distance = -1;
        hiResDistance = -1;
        loResDistance = -1;
        odometer = -1;
        totalHours = -1;
        idleHours = -1;
        pctLoad = -1;
        pctTorque = -1;
        drvPctTorque = -1;
        torqueMode = TorqueModes.NA;
        fuelUsed = -1;
        hiResFuelUsed = -1;
        idleFuelUsed = -1;
        fuelRate = -1;
        avgFuelEcon = -1;
        instFuelEcon = -1;
        primaryFuelLevel = -1;
        secondaryFuelLevel = -1;
        oilTemp = -1;
        transTemp = -1;
        intakeTemp = -1;
        coolantTemp = -1;
        coolantLevel = -1;
        oilPressure = -1;
        intakePressure = -1;
        coolantPressure = -1;
        brakeAppPressure = -1;
        brake1AirPressure = -1;
        brake2AirPressure = -1;
        brakeSwitch = clutchSwitch = parkBrakeSwitch = SwitchStates.NA;
        accelPedal = -1;
        throttlePos = -1;
        batteryPotential = -1;
        selectedGear = -1;
        currentGear = -1;
        cruiseSetSpeed = -1;
        // The chained assignment sets all six cruise switch fields to NA at once.
        cruiseActive = cruiseOnOff = cruiseSet =
                cruiseCoast = cruiseResume = cruiseAccel = SwitchStates.NA;
        cruiseState = CruiseControlStates.NA;
    }
}
