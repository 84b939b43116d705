/*
 * Holds a single process-wide snapshot of a truck: identity strings, engine and drivetrain
 * readings, switch and cruise states, and a list of fault records, all in static fields so every
 * caller reads and writes the same values. reset() puts every field back to a sentinel ("NA" for
 * strings and enums, -1 for numbers) and empties the fault list. removeFaults() prunes that list.
 * The GetFault* and IsJ1587Fault accessors read one record by its position and return -1 or false
 * for an index past the end.
 */
package com.rentedex.api;

import java.util.ArrayList;

public class Truck {

   public enum SwitchStates { Off, On, Error, NA }

   public enum CruiseControlStates { Off, Hold, Accelerate, Decelerate, Resume, Set, AccelOverride, NA}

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
      NA
   }

   /**
    * One stored fault record; the fields are public and set only through the constructor here, and
    * the static getters read them by list position.
    */
   protected static class FaultItems {
      public int Source;
      public int SPN;
      public int FMI;
      public int Occurrence;
      public boolean Conversion;
      public boolean IsJ1587Fault;

      public FaultItems(int Source, int SPN, int FMI, int Occurrence, boolean Conversion, boolean IsJ1587Fault) {
         this.Source = Source;
         this.SPN = SPN;
         this.FMI = FMI;
         this.Occurrence = Occurrence;
         this.Conversion = Conversion;
         this.IsJ1587Fault = IsJ1587Fault;
      }
   }

   /**
    * Identity strings start as "NA" both at class load and after reset(), so "NA" means the value
    * has not been filled in.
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
       * Numeric readings have no initializer, so they read 0 until reset() first runs and sets
       * them to -1. A caller cannot tell a real zero from an unset value before that first reset.
       */
      public static int RPM;
      public static float Speed;
      public static int MaxSpeed;
      public static float HiResMaxSpeed;
      public static float Distance;
      public static float HiResDistance;
      public static float LoResDistance;
      public static float Odometer;
      public static float HiResOdometer;
      public static float LoResOdometer;
      public static float TotalHours;
      public static float IdleHours;
      public static int PctLoad;
      public static int PctTorque;
      public static int DrvPctTorque;
      /**
       * Enum-typed states start at their NA constant rather than null, so reading them never needs
       * a null check.
       */
      public static TorqueModes TorqueMode = TorqueModes.NA;
      public static float FuelUsed;
      public static float HiResFuelUsed;
      public static float IdleFuelUsed;
      public static float FuelRate;
      public static float AvgFuelEcon;
      public static float InstFuelEcon;
      public static float PrimaryFuelLevel;
      public static float SecondaryFuelLevel;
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
      public static float AccelPedal;
      public static float ThrottlePos;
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
       * Shared by all callers. Fault indexes used by the getters are list positions, so they shift
       * down after any removal.
       */
      protected static ArrayList<FaultItems> faultItems = new ArrayList<FaultItems>();

      /**
       * Must cover every static field above. A field left out here would keep its value from
       * before the reset, and the fault list would not be emptied.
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
         BrakeSwitch = SwitchStates.NA;
         ClutchSwitch = SwitchStates.NA;
         ParkBrakeSwitch = SwitchStates.NA;
         ThrottlePos = -1;
         AccelPedal = -1;
         BatteryPotential = -1;
         SelectedGear = -1;
         CurrentGear = -1;
         CruiseSetSpeed = -1;
         CruiseActive = SwitchStates.NA;
         CruiseOnOff = SwitchStates.NA;
         CruiseSet = SwitchStates.NA;
         CruiseCoast = SwitchStates.NA;
         CruiseResume = SwitchStates.NA;
         CruiseAccel = SwitchStates.NA;
         CruiseState = CruiseControlStates.NA;
         faultItems.clear();
      }

      /**
       * Remove faults for the requested source address and all J1587 faults.
       *
       * @param sourceAddress source whose faults are removed
       */
      protected static void removeFaults(int sourceAddress) {
         // Each pass removes at most one match and then rescans from index 0, because removing at
         // i shifts the next element into i. Example: the list [source 0, J1587 fault, source 3]
         // with removeFaults(0) loses the first item on pass one and the J1587 item on pass two.
         // Pass three finds no match and ends the loop, leaving the source 3 item.
         boolean removedFault = true;
         while (removedFault) {
            removedFault = false;
            for (int i = 0; i < faultItems.size(); i++) {
               FaultItems fault = faultItems.get(i);
               if (fault.Source == sourceAddress || fault.IsJ1587Fault) {
                  faultItems.remove(i);
                  removedFault = true;
                  break;
               }
            }
         }
      }

      /**
       * Upper bound for the index arguments of the accessors below; valid positions are 0 to
       * count-1.
       */
      public static int GetFaultCount() {
         return faultItems.size();
      }

      /**
       * An index equal to or above the count returns -1 instead of calling get(). For example,
       * with 2 faults, index 2 gives -1.
       */
      public static int GetFaultSource(int FaultIndex) {
         if (FaultIndex > GetFaultCount() - 1)
            return -1;
         return faultItems.get(FaultIndex).Source;
      }

      public static int GetFaultSPN(int FaultIndex) {
         if (FaultIndex > GetFaultCount() - 1)
            return -1;
         return faultItems.get(FaultIndex).SPN;
      }

      public static int GetFaultFMI(int FaultIndex) {
         if (FaultIndex > GetFaultCount() - 1)
            return -1;
         return faultItems.get(FaultIndex).FMI;
      }

      public static int GetFaultOccurrence(int FaultIndex) {
         if (FaultIndex > GetFaultCount() - 1)
            return -1;
         return faultItems.get(FaultIndex).Occurrence;
      }

      /**
       * Out-of-range indexes return false, which looks the same as a stored false.
       */
      public static boolean GetFaultConversion(int FaultIndex) {
         if (FaultIndex > GetFaultCount() - 1)
            return false;
         return faultItems.get(FaultIndex).Conversion;
      }

      /**
       * Reads the stored flag that removeFaults() also uses to drop a record regardless of its
       * source.
       */
      public static boolean IsJ1587Fault(int FaultIndex) {
         if (FaultIndex > GetFaultCount() - 1)
            return false;
         return faultItems.get(FaultIndex).IsJ1587Fault;
      }
}
