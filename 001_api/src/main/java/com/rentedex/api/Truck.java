/*
 * Holds the latest decoded vehicle readings as static fields shared across the process, so no
 * instance is ever needed. J1587.ProcessPID writes these fields as each reply is decoded, and
 * readers see whatever value arrived last. Numeric fields start at zero, so a zero reading looks
 * the same as a parameter never received. Only the NA switch and mode defaults and the empty VIN
 * show that nothing has arrived yet.
 */
package com.rentedex.api;

public class Truck
{
    //            General            
    public static int RPM;
    public static float Speed;
    public static float AccelPedal;
    public static float ThrottlePos;
    public static int MaxSpeed;
    public static float HiResMaxSpeed;
    public static float Distance;
    public static float Odometer;
    public static float TotalHours;
    public static float IdleHours;
    
    //            Torque            
    public static int PctLoad;
    public static int PctTorque;
    public static int DrvPctTorque;
    public static TorqueModes TorqueMode = TorqueModes.NA;
    public static float FuelRate;
    public static float FuelUsed; 
    public static float HiResFuelUsed;
    public static float IdleFuelUsed;
    public static float AvgFuelEcon;
    public static float InstFuelEcon;
    
    //            Pressures            
    public static float BrakeAppPressure;
    public static float Brake1AirPressure;
    public static float Brake2AirPressure;
    public static float OilTemp;
    public static int OilPressure;
    public static float IntakeTemp;
    public static float IntakePressure;
    public static float CoolantTemp;
    public static float CoolantLevel;
    public static float CoolantPressure;
    
    //					Electrical				
	public static float BatteryPotential;
	
		//Misc
    public static String VIN = "";
    public static int FaultCount;
    /**
     * FaultData starts as a zero-length array and FaultLamps as two zero bytes, so readers never
     * see null here.
     */
    public static byte[] FaultData = new byte[0];
    public static byte[] FaultLamps = new byte[2];
    /**
     * Switch fields start at NA. J1587's bit decoding only ever writes Off or On, so NA means no
     * message has set the field yet.
     */
    public static SwitchStates ClutchSwitch = SwitchStates.NA;
    public static SwitchStates BrakeSwitch = SwitchStates.NA;
    public static SwitchStates ParkBrakeSwitch = SwitchStates.NA;

	//Cruise Control
	public static int CruiseSetSpeed;
	public static SwitchStates CruiseSwitch = SwitchStates.NA;
	public static SwitchStates CruiseSet = SwitchStates.NA;
	public static SwitchStates CruiseCoast = SwitchStates.NA;	
	public static SwitchStates CruiseResume = SwitchStates.NA;	
	public static SwitchStates CruiseAccel = SwitchStates.NA;	
	public static SwitchStates CruiseActive = SwitchStates.NA;    
	public static CruiseControlStates CruiseState = CruiseControlStates.NA;

	/**
	 * The order of these constants matters. J1587 indexes values() with a single bit, so Off must
	 * stay at position 0 and On at 1. Reordering them would swap every decoded switch.
	 */
	public enum SwitchStates
	{
	    Off, On, Error, NA	
	}

	public enum TorqueModes
	{
		LowIdleGovernor, AccelPedal, CruiseControl, PTOGovernor, RoadSpeedGovernor, ASRControl, TransControl, ABSControl, TorqueLimiting, HighSpeedGovernor, BrakingSystem, RemoteAccelerator, ServiceProcedure, NotDefined, Other, NA		
	}

	public enum CruiseControlStates
	{
		Off, Hold, Accelerate, Decelerate, Resume, Set, AccelOverride, NA		
	}
}
