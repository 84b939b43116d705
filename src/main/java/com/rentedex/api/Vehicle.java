/*
 * Holds the latest vehicle readings and the fault list in static fields that the whole program
 * shares. OBD2.ProcessPid writes decoded OBD responses straight into these fields, and the OBD2
 * constructor calls reset first. After a reset, strings read "NA", numbers read -1 (no value yet)
 * and enums read NA. The fault list is read back by index through the GetFault accessors, which
 * return -1 or false for an index past the end.
 */
package com.rentedex.api;

import java.util.ArrayList;

/**
 * Vehicle data class
 */
public class Vehicle {
    
    /**
     * One entry of the faults list; each GetFault accessor below reads one of these fields for a
     * given list index.
     */
    protected static class FaultItems {
        public int Source;
        public int SPN;
        public int FMI;
        public int Occurrence;
        public boolean Conversion;
        public boolean IsJ1587Fault;
        
        public FaultItems(int src, int spn, int fmi, int occurrence,
                          boolean conv, boolean isJ1587Fault) {
            Source = src;
            SPN = spn;
            FMI = fmi;
            Occurrence = occurrence;
            Conversion = conv;
            IsJ1587Fault = isJ1587Fault;
        }
    }
    
    /**
     * Clears every reading back to its no-value marker and empties the fault list. A field stays
     * at that marker until a matching response overwrites it: Speed reads -1 until a Speed PID
     * arrives.
     */
    protected static void reset() {
        VIN = "NA";
        EngineVIN = "NA";
        Make = "NA";
        Model = "NA";
        SerialNo = "NA";
        UnitNo = "NA";
        EngineMake = "NA";
        EngineModel = "NA";
        EngineSerialNo = "NA";
        EngineUnitNo = "NA";

        RPM = -1;
        Speed = -1;
        MaxSpeed = -1;
        HiResMaxSpeed = -1;
        Distance = -1;
        Odometer = -1;
        LoResDistance = -1;
        LoResOdometer = -1;
        HiResDistance = -1;
        HiResOdometer = -1;
        TotalHours = -1;
        IdleHours = -1;
        PctLoad = -1;
        PctTorque = -1;
        DrvPctTorque = -1;
        TorqueMode = TorqueModes.NA;
        FuelUsed = -1;
        IdleFuelUsed = -1;
        HiResFuelUsed = -1;
        FuelRate = -1;
        InstFuelEcon = -1;
        AvgFuelEcon = -1;
        PrimaryFuelLevel = -1;
        SecondaryFuelLevel = -1;
        OilTemp = -1;
        TransTemp = -1;
        IntakeTemp = -1;
        CoolantTemp = -1;
        CoolantLevel = -1;
        OilPressure = -1;
        IntakePressure = -1;
        CoolantPressure = -1;
        BrakeAppPressure = -1;
        Brake1AirPressure = -1;
        Brake2AirPressure = -1;
        // The chained assignment sets all three switches to NA in one statement.
        BrakeSwitch = ClutchSwitch = ParkBrakeSwitch = SwitchStates.NA;
        ThrottlePos = -1;
        AccelPedal = -1;
        BatteryPotential = -1;
        SelectedGear = -1;
        CurrentGear = -1;
        CruiseSetSpeed = -1;
        CruiseActive = CruiseOnOff = CruiseResume = CruiseAccel =
        CruiseSet = CruiseCoast = SwitchStates.NA;

        CruiseState = CruiseControlStates.NA;
        // Clearing keeps the same list object, so any code holding a reference to faults still
        // sees the now empty list.
        faults.clear();
    }

    public static enum CruiseControlStates {
        Off,
        Hold,
        Accelerate,
        Decelerate,
        Resume,
        Set,
        AccelOverride,
        NA }
    public enum TorqueModes {
        LowIdleGovernor,
        AccelPedal,
        CruiseControl,
        PTOGovernor,
        RoadSpeedGovernor,
        ASRControl,
        TransControl,
        ABSControl,
        TorqueLimiting,
        HighSpeedGovernor,
        BrakingSystem,
        RemoteAccelerator,
        ServiceProcedure,
        NotDefined,
        Other,
        NA }
    public enum SwitchStates {
        Off,
        On,
        Error,
        NA
    }

    /**
     * Strings start as "NA" at class load, so they read "NA" even before reset runs; EngineVIN is
     * replaced when OBD2 completes a VIN response.
     */
    public static String VIN = "NA";
    public static String EngineVIN = "NA";
    public static String Make = "NA";
    public static String Model = "NA";
    public static String SerialNo = "NA";
    public static String UnitNo = "NA";
    public static String EngineMake = "NA";
    public static String EngineModel = "NA";
    public static String EngineSerialNo = "NA";
    public static String EngineUnitNo = "NA";
    
    /**
     * Primitive fields without initializers start at 0 until reset first runs, so a 0 read before
     * any OBD2 object exists is not a reading.
     */
    public static int RPM;
    /**
     * ProcessPid stores the unsigned response byte here, so values run from 0 to 255.
     */
    public static float Speed;
    public static int MaxSpeed;
    public static float HiResMaxSpeed;
    /**
     * ProcessPid writes the 16-bit response value to LoResDistance and 1000 times that to
     * Distance: a raw 250 gives 250000.
     */
    public static float Distance;
    public static float HiResDistance;
    public static float LoResDistance;
    public static float Odometer;
    public static float HiResOdometer;
    public static float LoResOdometer;
    /**
     * ProcessPid divides the 16-bit raw value by 60, so a raw 600 becomes 10.0.
     */
    public static float TotalHours;
    public static float IdleHours;
    public static int PctLoad;
    public static int PctTorque;
    public static int DrvPctTorque;
    public static TorqueModes TorqueMode = TorqueModes.NA;
    public static float FuelUsed;
    public static float HiResFuelUsed;
    public static float IdleFuelUsed;
    public static float FuelRate;
    public static float AvgFuelEcon;
    public static float InstFuelEcon;
    public static float PrimaryFuelLevel;
    public static float SecondaryFuelLevel;
    /**
     * OBD temperatures are the unsigned byte minus 40, giving -40 to 215; a raw 39 yields -1, the
     * same value reset uses for no reading.
     */
    public static float OilTemp;
    public static int OilPressure;
    public static float TransTemp;
    public static float IntakeTemp;
    public static float IntakePressure;
    public static float CoolantTemp;
    public static float CoolantLevel;
    public static float CoolantPressure;
    public static float BrakeAppPressure;
    public static float Brake1AirPressure;
    public static float Brake2AirPressure;
    /**
     * Both pedal and throttle are stored as byte times 100 over 255, truncated to a whole number:
     * a raw 128 gives 50.
     */
    public static float AccelPedal;
    public static float ThrottlePos;
    /**
     * ProcessPid divides the 16-bit raw value by 1000, so 12600 becomes 12.6.
     */
    public static float BatteryPotential;
    public static int SelectedGear;
    public static int CurrentGear;
    public static SwitchStates ClutchSwitch = SwitchStates.NA;
    public static SwitchStates BrakeSwitch = SwitchStates.NA;
    public static SwitchStates ParkBrakeSwitch = SwitchStates.NA;
    
    public static int CruiseSetSpeed;
    public static SwitchStates CruiseOnOff = SwitchStates.NA;
    public static SwitchStates CruiseSet = SwitchStates.NA;
    public static SwitchStates CruiseCoast = SwitchStates.NA;
    public static SwitchStates CruiseResume = SwitchStates.NA;
    public static SwitchStates CruiseAccel = SwitchStates.NA;
    public static SwitchStates CruiseActive = SwitchStates.NA;
    public static CruiseControlStates CruiseState = CruiseControlStates.NA;
    
    /**
     * Faults are kept in insertion order, and the index that the accessors take is a position in
     * this list.
     */
    protected static ArrayList<FaultItems> faults = new ArrayList<FaultItems>();
    
    // Removes all faults of the given source and all J1587 faults
    protected static void removeFaultsFromSource(int Source) {
        // Each removal shifts the later entries down, so the scan stops at the first match and
        // starts over from index 0. The loop ends after a full pass with no match. With sources
        // [5, 7, 5] and Source 5, the first pass removes index 0, the second removes the remaining
        // 5 at index 1, and the third pass finds nothing.
        boolean b = true;
        while (b) {
            b = false;
            for (int i = 0; i < faults.size(); i++) {
                FaultItems fi = faults.get(i);
                if (fi.Source == Source || fi.IsJ1587Fault) {
                    b = true;
                    faults.remove(i);
                    break;
                }
            }
        }
    }
    public static int GetFaultCount() {
        return faults.size();
    }
    public static int GetFaultSource(int FaultIndex) {
        // Only indexes at or past the count are caught: with 3 faults, index 3 returns -1. Callers
        // must pass a non-negative index.
        if (FaultIndex > GetFaultCount()-1) return -1;
        return faults.get(FaultIndex).Source;
    }
    public static int GetFaultSPN(int FaultIndex) {
        if (FaultIndex > GetFaultCount()-1) return -1;
        return faults.get(FaultIndex).SPN;
    }
    public static int GetFaultFMI(int FaultIndex) {
        if (FaultIndex > GetFaultCount()-1) return -1;
        return faults.get(FaultIndex).FMI;
    }
    public static int GetFaultOccurrence(int FaultIndex) {
        if (FaultIndex > GetFaultCount()-1) return -1;
        return faults.get(FaultIndex).Occurrence;
    }
    public static boolean GetFaultConversion(int FaultIndex) {
        // The boolean accessors report false for an index past the end, so false does not show
        // whether the fault exists.
        if (FaultIndex > GetFaultCount()-1) return false;
        return faults.get(FaultIndex).Conversion;
    }
    public static boolean IsJ1587Fault(int FaultIndex) {
        if (FaultIndex > GetFaultCount()-1) return false;
        return faults.get(FaultIndex).IsJ1587Fault;
    }
}
