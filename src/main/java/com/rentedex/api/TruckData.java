/*
 * Keeps a per-object set of truck readings that mirrors most of Truck's static fields, so several
 * trucks can be held at once. It covers fewer fields than Truck: it has no unit number, engine
 * make, engine model, engine serial or engine unit strings, no hi-res odometer, accelerator pedal,
 * throttle or battery fields, and no fault list. The constructor calls reset(), so numeric fields
 * start at -1 rather than 0. The strings start at "" rather than Truck's "NA".
 */
package com.rentedex.api;

import com.rentedex.api.Truck.CruiseControlStates;
import com.rentedex.api.Truck.SwitchStates;
import com.rentedex.api.Truck.TorqueModes;

// Per-instance set of truck data items.
public class TruckData {

   /**
    * Field initializers run before this body, so reset() overwrites their defaults and every
    * number reads -1 from the start.
    */
   public TruckData() {
      reset();
   }

   /**
    * Unset strings are "" here, not "NA" as in Truck, so code that compares against the sentinel
    * must use the right one. A new field must be added here too, or it will keep its Java default
    * of 0 or null.
    */
   protected void reset() {
      vin = ""; engineVin = ""; make = ""; model = ""; serialNo = "";
      rpm = -1; speed = -1; maxSpeed = -1; hiResMaxSpeed = -1; distance = -1;
      odometer = -1; hiResDistance = -1; loResDistance = -1;
      pctLoad = -1; pctTorque = -1; drvPctTorque = -1;
      torqueMode = TorqueModes.NA;
      loResOdometer = -1; idleHours = -1; totalHours = -1;
      fuelUsed = -1; hiResFuelUsed = -1; idleFuelUsed = -1; fuelRate = -1;
      avgFuelEcon = -1; instFuelEcon = -1;
      primaryFuelLevel = -1; secondaryFuelLevel = -1;
      transTemp = -1; intakeTemp = -1; oilPressure = -1;
      oilTemp = -1; coolantTemp = -1; coolantLevel = -1;
      intakePressure = -1; coolantPressure = -1;
      brakeSwitch = SwitchStates.NA; clutchSwitch = SwitchStates.NA; parkBrakeSwitch = SwitchStates.NA;
      brake1AirPressure = -1; brakeAppPressure = -1; brake2AirPressure = -1;
      selectedGear = -1; currentGear = -1;
      cruiseSetSpeed = -1; cruiseActive = SwitchStates.NA;
      cruiseOnOff = SwitchStates.NA; cruiseSet = SwitchStates.NA;
      cruiseCoast = SwitchStates.NA; cruiseResume = SwitchStates.NA;
      cruiseAccel = SwitchStates.NA; cruiseState = CruiseControlStates.NA;
   }

   /**
    * These initializers are overwritten by reset() in the constructor, so they only matter to code
    * that runs before the constructor body.
    */
   protected String vin = "";
   protected String engineVin = "";
   protected String make = "";
   protected String model = "";
   protected String serialNo = "";
   protected int rpm;
   protected float speed;
   protected int maxSpeed;
   protected float hiResMaxSpeed;
   protected float distance;
   protected float odometer;
   protected float hiResDistance;
   protected float loResDistance;
   protected int pctLoad;
   protected int pctTorque;
   protected int drvPctTorque;
   /**
    * Enum fields begin at NA rather than null, matching what reset() assigns.
    */
   protected TorqueModes torqueMode = TorqueModes.NA;
   protected float loResOdometer;
   protected float totalHours;
   protected float idleHours;
   protected float fuelUsed;
   protected float hiResFuelUsed;
   protected float idleFuelUsed;
   protected float fuelRate;
   protected float avgFuelEcon;
   protected float instFuelEcon;
   protected int oilPressure;

   /**
    * The fuel level, temperature and coolant level readings are floats, while oilPressure above is
    * an int, as in Truck.
    */
   protected float primaryFuelLevel;
   protected float secondaryFuelLevel;
   protected float oilTemp;
   protected float transTemp;
   protected float intakeTemp;
   protected float coolantTemp;
   protected float coolantLevel;

   protected float intakePressure;
   protected float coolantPressure;
   protected float brakeAppPressure;
   protected float brake1AirPressure;
   protected float brake2AirPressure;

   protected SwitchStates clutchSwitch = SwitchStates.NA;
   protected SwitchStates brakeSwitch = SwitchStates.NA;
   protected SwitchStates parkBrakeSwitch = SwitchStates.NA;

   protected int selectedGear;
   protected int currentGear;

   /**
    * cruiseSetSpeed is an int, while the cruise states are enums, all starting at NA.
    */
   protected int cruiseSetSpeed;
   protected SwitchStates cruiseOnOff = SwitchStates.NA;
   protected SwitchStates cruiseSet = SwitchStates.NA;
   protected SwitchStates cruiseCoast = SwitchStates.NA;
   protected SwitchStates cruiseResume = SwitchStates.NA;
   protected SwitchStates cruiseAccel = SwitchStates.NA;
   protected SwitchStates cruiseActive = SwitchStates.NA;
   protected CruiseControlStates cruiseState = CruiseControlStates.NA;

}
