/*
 * Decodes J1587 parameter messages that arrive through the adapter, and sends the adapter PID
 * requests, removals and outgoing PIDs. processReceived splits a framed message into MID, PID and
 * payload. processPid maps the PID to an enum and hands it to applyPidData, which scales the raw
 * bytes, passes them through VehicleValueUpdater's range and jump filter, and writes Vehicle
 * fields only while the matching J1939 value is still unset. Multi-section PIDs are buffered per
 * MID in MSPID until every section arrives, then fed back into processPid under their embedded
 * PID. Each accepted non-multi-section PID is copied into RenteDex.PIDData, which a Synchronized
 * request polls to learn that its answer came. The VIN and component-ID flags are static and
 * shared by all instances, so resetFlags must run before those values can be taken again.
 */
package com.rentedex.api;

import java.util.ArrayList;
import java.util.HashMap;

public class J1587
{
  /**
   * Module identifiers this code recognises. Global (0) is accepted as a wildcard MID when a
   * synchronized request waits for its reply, and processPid drops every MID below Engine (128).
   */
  public static enum MIDs
  {
    Global(0),

    Engine(128),
    Transmission(130),
    Brakes(136),
    Instruments(140),
    VehicleManagement(142),
    ClimateControl(146),
    DriverInfo(171),
    Body(249),
    NA(255);

    /**
     * The 255 default is always replaced by the constructor argument.
     */
    private int value = 255;

    private MIDs(int value)
    {
      this.value = value;
    }

    /**
     * Linear scan over all constants that returns null for a number not listed, so callers must
     * check the result; e.g. 130 gives Transmission, 129 gives null.
     */
    public static MIDs forValue(int value)
    {
      for (MIDs m : MIDs.values())
      {
        if (m.value == value)
        {
          return m;
        }
      }
      return null;
    }

    public int getValue()
    {
      return value;
    }
  }

  /**
   * Parameter identifiers that applyPidData decodes or that sendPid transmits. None (255) means no
   * PID. forValue returns null for any unlisted number, such as 42, and processPid then drops the
   * message.
   */
  public static enum PIDs
  {
    CruiseSwitches(41),
    FaultLamps(44),
    ThrottlePos(51),
    PctTorque(68),
    ParkingBrake(70),
    MaxSpeed(74),
    Speed(84),
    CruiseControl(85),
    CruiseSetSpeed(86),
    AccPedPos(91),
    PctLoad(92),
    FuelLevel(96),
    OilPressure(100),
    IntakePressure(102),
    IntakeTemp(105),
    BarPressure(108),
    CoolantPressure(109),
    CoolantTemp(110),
    CoolantLevel(111),
    BrakeAppPressure(116),
    BrakePrimaryPressure(117),
    BrakeSecondaryPressure(118),
    Charging(168),
    OilTemp(175),
    TransTemp(177),    
    FuelRate(183),
    InstFuelEcon(184),
    AvgFuelEcon(185),
    RPM(190),
    MultiSection(192),
    Diagnostics(194),
    ClearFault(195),
    ClearFaultResponse(196),
    SoftwareId(234),
    IdleHours(235),
    IdleFuelUsed(236),
    VIN(237),
    ComponentId(243),
    Distance(245),
    TotalHours(247),
    FuelUsed(250),    
    None(255);
    
    private int value;

    private PIDs(int value)
    {
      this.value = value;
    }

    public static PIDs forValue(int value)
    {
      for (PIDs p : PIDs.values())
      {
        if (p.value == value)
        {
          return p;
        }
      }
      return null;
    }

    public int getValue()
    {
      return value;
    }
  }
  
  protected static boolean allowRequests = true;
  /**
   * When true, requestPidWithTypeAndId adds each requested PID number to requestedPids and
   * removePid takes it out again.
   */
  protected static boolean trackRequestedPids = false;  
  /**
   * MID that supplied the accepted VIN, starting at NA (255); updateComponentId also takes a
   * vehicle component ID from this MID. resetFlags leaves it unchanged.
   */
  private static int vinMid = MIDs.NA.getValue();
  /**
   * Static, so shared by all instances: once both VIN flags are set, updateVin rejects every
   * further VIN until resetFlags runs.
   */
  protected static boolean vinReceived = false;
  protected static boolean engineVinReceived = false;
  /**
   * Same one-shot rule for component IDs, split into a vehicle flag and an engine flag the way the
   * VIN flags are.
   */
  protected static boolean componentIdReceived = false;
  protected static boolean engineComponentIdReceived = false;
  /**
   * Partially received multi-section messages keyed by sending MID, so only one reassembly can be
   * in progress per MID at a time.
   */
  private MSPID packetsByMid = new MSPID();
  /**
   * Set by startMultiSection and continueMultiSection to the entry they are filling; its value
   * only matters within one of those calls.
   */
  private MSPID.Packets currentPackets;
  /**
   * Scratch copy of one section's payload; a fresh array is allocated for every section, so the
   * stored sections never share storage.
   */
  private byte[] packetBuffer;
  
  /**
   * Raw list of boxed PID numbers; the add path checks contains first, so each number appears at
   * most once.
   */
  protected ArrayList requestedPids = new ArrayList();
  /**
   * While true, requestPidWithTypeAndId sleeps in 10 ms steps before building its message, so no
   * AddPID goes out while it is set.
   */
  public boolean IsRemovingJ1587PID;
  
  private BFComm comm;
  private RenteDex renteDex;
  
  /**
   * Takes the comm link from parent.Comm, so the parent must have that set before construction;
   * also clears the shared received flags.
   */
  public J1587(RenteDex parent)
  {
    renteDex = parent;
    comm = renteDex.Comm;
    resetFlags();
  }
  
  /**
   * Lists the fast-changing PIDs for which, in the extended protocol, the ninth message byte is
   * set; requestPidWithTypeAndId and sendPid set it only when ptof is false.
   */
  private boolean isSyncPid(J1587.PIDs pid)
  {
    switch (pid)
    {
      case RPM:
      case Speed:
      case PctLoad:
      case AccPedPos:
      case ThrottlePos:
      case FuelRate:
      case InstFuelEcon:
      case CruiseControl:
      case BrakeAppPressure:
        return true;
      default:
        return false;
    }
  }
  
  /**
   * Decodes one payload and returns true only when a value was written, because processPid records
   * the PID in PIDData only on true. Each scalar case acts only while the matching
   * J1939.vehicleData field is still negative, so values already supplied over J1939 are kept. It
   * also skips payloads flagged by the IsHexFF check of that field's width. The case returns true
   * even if the VehicleValueUpdater method then discards the value as out of range.
   */
  private boolean applyPidData(int mid, PIDs pidEnum, byte[] data)
  {
    switch (pidEnum)
    {
      case MultiSection:
        // The first section returns true here but storeReceivedPid skips MultiSection; the
        // reassembled payload comes back through processPid with its real PID.
        return handleMultiSection(mid,data);
      case VIN:
        return updateVin(mid,data);
      case ComponentId:
        return updateComponentId(mid,data);
      case Diagnostics:
        // Offset 1 asks updateDiagnostics to test whether the first byte is a count prefix before
        // it parses entries.
        return updateDiagnostics(mid,data,1);
      case RPM:
        if (J1939.vehicleData.rpm<0&& !Helper.IsHexFF16(data))
        {
          // Two-byte raw value scaled by 0.25 and rounded; e.g. raw 4800 gives 1200, which passes
          // the 0 to 5000 range in updateRpm.
          VehicleValueUpdater.updateRpm(Math.round(Helper.CAN2Int16(data) * 0.25f));
          return true;
        }
        break;
      case Speed:
        if (J1939.vehicleData.speed<0&& !Helper.IsHexFF(data))
        {
          // One raw byte times 0.805, rounded; e.g. raw 100 gives 80.5, which Math.round makes 81.
          VehicleValueUpdater.updateSpeed(Math.round(Helper.CAN2Byte(data) * 0.805f));
          return true;
        }
        break;
      case FuelRate:
        if (J1939.vehicleData.fuelRate<0&& !Helper.IsHexFF16(data))
        {
          // Not rounded; e.g. raw 1000 gives 59.0, inside the 0 to 113 range of updateFuelRate.
          VehicleValueUpdater.updateFuelRate(Helper.CAN2Int16(data) * 0.059f);
          return true;
        }
        break;
      case OilTemp:
        if (J1939.vehicleData.oilTemp<0&& !Helper.IsHexFF16(data))
        {
          // The scaled value is cut to int before conversion, e.g. raw 801 times 0.25 is 200.25,
          // passed as 200. updateOilTemp then drops anything below 0 or above 120.
          VehicleValueUpdater.updateOilTemp(Helper.FarenheitToCelcius((int)(Helper.CAN2Int16(data) * 0.25f)));
          return true;
        }
        break;
      case TransTemp:
        if (J1939.vehicleData.transTemp<0&& !Helper.IsHexFF16(data))
        {
          VehicleValueUpdater.updateTransTemp(Helper.FarenheitToCelcius((int) (Helper.CAN2Int16(data) * 0.25f)));
          return true;
        }
        break;      
      case FuelLevel:
        if (J1939.vehicleData.primaryFuelLevel<0&& !Helper.IsHexFF(data))
        {
          // Raw byte times 0.5, so raw 150 gives 75.0 and the largest byte, 254, gives 127.0,
          // which updateFuelLevel rejects as above 100.
          VehicleValueUpdater.updateFuelLevel(Helper.CAN2Byte(data) * 0.5f);
          return true;
        }
        break;      
      case InstFuelEcon:
        if (J1939.vehicleData.instFuelEcon<0&& !Helper.IsHexFF16(data))
        {
          // Raw 6000 gives about 9.96; updateInstFuelEcon accepts 0 to 35.
          VehicleValueUpdater.updateInstFuelEcon(Helper.CAN2Int16(data) * 0.00166072f);
          return true;
        }
        break;
      case AvgFuelEcon:
        if (J1939.vehicleData.avgFuelEcon<0&& !Helper.IsHexFF16(data))
        {
          VehicleValueUpdater.updateAvgFuelEcon(Helper.CAN2Int16(data) * 0.00166072f);
          return true;
        }
        break;
      case TotalHours:
        if (J1939.vehicleData.totalHours<0&& !Helper.IsHexFF32(data))
        {
          // Four-byte counter times 0.05; e.g. raw 200000 gives 10000.0 hours, within the 122400
          // limit of updateTotalHours.
          VehicleValueUpdater.updateTotalHours(Helper.CAN2Int32(data) * 0.05f);
          return true;
        }
        break;
      case IdleHours:
        if (J1939.vehicleData.idleHours<0&& !Helper.IsHexFF32(data))
        {
          VehicleValueUpdater.updateIdleHours(Helper.CAN2Int32(data) * 0.05f);
          return true;
        }
        break;
      case FuelUsed:
        if (J1939.vehicleData.fuelUsed<0&& !Helper.IsHexFF32(data))
        {
          // Raw 1000 gives 473.0; the filter treats rises of more than 4 as a jump.
          VehicleValueUpdater.updateFuelUsed(Helper.CAN2Int32(data) * 0.473f);
          return true;
        }
        break;
      case IdleFuelUsed:
        if (J1939.vehicleData.idleFuelUsed<0&& !Helper.IsHexFF32(data))
        {
          VehicleValueUpdater.updateIdleFuelUsed(Helper.CAN2Int32(data) * 0.473f);
          return true;
        }
        break;
      case Charging:
        if (J1939.vehicleData.batteryPotential<0&& !Helper.IsHexFF16(data))
        {
          // Raw 280 gives 14.0; updateBatteryPotential accepts 0 to 20.
          VehicleValueUpdater.updateBatteryPotential(Helper.CAN2Int16(data) * 0.05f);
          return true;
        }
        break;
      case IntakePressure:
        if (J1939.vehicleData.intakePressure<0&& !Helper.IsHexFF(data))
        {
          // Raw 100 gives 86.2; updateIntakePressure accepts 0 to 350.
          VehicleValueUpdater.updateIntakePressure(Helper.CAN2Byte(data) * 0.862f);
          return true;
        }
        break;
      case BarPressure:
        if (J1939.vehicleData.intakePressure<0&& !Helper.IsHexFF(data))
        {
          VehicleValueUpdater.updateIntakePressure(Helper.CAN2Byte(data) * 0.431f);
          return true;
        }
        break;
      case IntakeTemp:
        if (J1939.vehicleData.intakeTemp<0&& !Helper.IsHexFF(data))
        {
          // The raw byte goes to the conversion without scaling; the result must then fall in 0 to
          // 100 to be used.
          VehicleValueUpdater.updateIntakeTemp(Helper.FarenheitToCelcius(Helper.CAN2Byte(data)));
          return true;
        }
        break;
      case CoolantTemp:
        if (J1939.vehicleData.coolantTemp<0&& !Helper.IsHexFF(data))
        {
          VehicleValueUpdater.updateCoolantTemp(Helper.FarenheitToCelcius(Helper.CAN2Byte(data)));
          return true;
        }
        break;
      case CoolantLevel:
        if (J1939.vehicleData.coolantLevel<0&& !Helper.IsHexFF(data))
        {
          // Rounded; e.g. raw 180 gives 90.
          VehicleValueUpdater.updateCoolantLevel(Math.round(Helper.CAN2Byte(data) * 0.5f));
          return true;
        }
        break;
      case CoolantPressure:
        if (J1939.vehicleData.coolantPressure<0&& !Helper.IsHexFF(data))
        {
          // Raw 100 gives 86.2, which rounds to 86 before it is passed to the float updater.
          VehicleValueUpdater.updateCoolantPressure(Math.round(Helper.CAN2Byte(data) * 0.862f));
          return true;
        }
        break;
      case OilPressure:
        if (J1939.vehicleData.oilPressure<0&& !Helper.IsHexFF(data))
        {
          // Raw 50 gives 172.5, which rounds to 173; updateOilPressure takes an int in 0 to 690.
          VehicleValueUpdater.updateOilPressure(Math.round(Helper.CAN2Byte(data) * 3.45f));
          return true;
        }
        break;
      case BrakeAppPressure:
        if (J1939.vehicleData.brakeAppPressure<0&& !Helper.IsHexFF(data))
        {
          // Raw 20 gives 82.8, not rounded; the same factor is used for both brake air pressures
          // below.
          VehicleValueUpdater.updateBrakeAppPressure(Helper.CAN2Byte(data) * 4.14f);
          return true;
        }
        break;
      case BrakePrimaryPressure:
        if (J1939.vehicleData.brake1AirPressure<0&& !Helper.IsHexFF(data))
        {
          VehicleValueUpdater.updateBrake1AirPressure(Helper.CAN2Byte(data) * 4.14f);
          return true;
        }
        break;
      case BrakeSecondaryPressure:
        if (J1939.vehicleData.brake2AirPressure<0&& !Helper.IsHexFF(data))
        {
          VehicleValueUpdater.updateBrake2AirPressure(Helper.CAN2Byte(data) * 4.14f);
          return true;
        }
        break;
      case AccPedPos:
        if (J1939.vehicleData.accelPedal<0&& !Helper.IsHexFF(data))
        {
          // Raw 125 gives 50; pedal and throttle share this factor and a 0 to 100 range.
          VehicleValueUpdater.updateAccelPedal(Math.round(Helper.CAN2Byte(data) * 0.4f));
          return true;
        }
        break;
      case ThrottlePos:
        if (J1939.vehicleData.throttlePos<0&& !Helper.IsHexFF(data))
        {
          VehicleValueUpdater.updateThrottlePos(Math.round(Helper.CAN2Byte(data) * 0.4f));
          return true;
        }
        break;
      case PctLoad:
        if (J1939.vehicleData.pctLoad<0&& !Helper.IsHexFF(data))
        {
          // Raw 150 gives 75; values above 100 are dropped by updatePctLoad.
          VehicleValueUpdater.updatePctLoad(Math.round(Helper.CAN2Byte(data) * 0.5f));
          return true;
        }
        break;
      case Distance:
        // The flag check comes first because the target depends on the MID: the engine MID fills
        // Distance and any other MID fills Odometer, each gated by its own J1939 field.
        if (Helper.IsHexFF32(data))
        {
          return false;
        }
        
        // Raw 100000 gives 16100.0, inside the 4828032 limit of both updaters.
        float distance = Helper.CAN2Int32(data) * 0.161f;
        if (mid == MIDs.Engine.getValue())
        {
          if (J1939.vehicleData.distance < 0)
          {
            VehicleValueUpdater.updateDistance(mid, distance);
            return true;
          }
        }
        else
        {
          if (J1939.vehicleData.odometer < 0)
          {
            VehicleValueUpdater.updateOdometer(mid, distance);
            return true;
          }
        }
        break;
      case None:
        break;
      case ParkingBrake:
        // Bit 0 selects ordinal 0 or 1 of SwitchStates. The value is taken only while J1939 still
        // holds NA and the selected state is not NA. There is no flag check here, so a 0xFF byte
        // is read as bit 1. Vehicle.ParkBrakeSwitch is written directly, without a jump filter.
        Vehicle.SwitchStates s = Vehicle.SwitchStates.values()[(Helper.CAN2Byte(data) & 0x1)];
        if (J1939.vehicleData.parkBrakeSwitch == Vehicle.SwitchStates.NA && (s != Vehicle.SwitchStates.NA))
        {
          Vehicle.ParkBrakeSwitch = s;
          return true;
        }
        break;
      case CruiseSetSpeed:
        if (J1939.vehicleData.cruiseSetSpeed<0 && !Helper.IsHexFF(data))
        {
          VehicleValueUpdater.updateCruiseSetSpeed(Math.round(Helper.CAN2Byte(data) * 0.805f));
          return true;
        }
        break;
      case CruiseControl:
        // Eight independent switches share one byte, from bit 0 for cruise on/off to bit 7 for
        // cruise active. Each is taken under the same NA rule, and the case returns true if any
        // one was written. E.g. 0x21 gives ordinal 1 to CruiseOnOff and BrakeSwitch and ordinal 0
        // to the other six.
        boolean changed = false;
        Vehicle.SwitchStates ss = Vehicle.SwitchStates.values()[((Helper.CAN2Byte(data) & 0x1))];
        if (J1939.vehicleData.cruiseOnOff == Vehicle.SwitchStates.NA && (ss != Vehicle.SwitchStates.NA))
        {
          Vehicle.CruiseOnOff = ss;
          changed = true;
        }
        // Masking and then shifting brings each bit down to 0 or 1 so it can index SwitchStates;
        // e.g. 0x02 masked with 0x2 and shifted by 1 is 1.
        ss = Vehicle.SwitchStates.values()[((Helper.CAN2Byte(data) & 0x2) >> 1)];
        if (J1939.vehicleData.cruiseSet == Vehicle.SwitchStates.NA && (ss != Vehicle.SwitchStates.NA))
        {
          Vehicle.CruiseSet = ss;
          changed = true;
        }
        ss = Vehicle.SwitchStates.values()[((Helper.CAN2Byte(data) & 0x4) >> 2)];
        if (J1939.vehicleData.cruiseCoast == Vehicle.SwitchStates.NA && (ss != Vehicle.SwitchStates.NA))
        {
          Vehicle.CruiseCoast = ss;
          changed = true;
        }
        ss = Vehicle.SwitchStates.values()[((Helper.CAN2Byte(data) & 0x8) >> 3)];
        if (J1939.vehicleData.cruiseResume == Vehicle.SwitchStates.NA && (ss != Vehicle.SwitchStates.NA))
        {
          Vehicle.CruiseResume = ss;
          changed = true;
        }        
        ss = Vehicle.SwitchStates.values()[((Helper.CAN2Byte(data) & 0x10) >> 4)];
        if (J1939.vehicleData.cruiseAccel == Vehicle.SwitchStates.NA && (ss != Vehicle.SwitchStates.NA))
        {
          Vehicle.CruiseAccel = ss;
          changed = true;
        }
        ss = Vehicle.SwitchStates.values()[((Helper.CAN2Byte(data) & 0x20) >> 5)];
        if (J1939.vehicleData.brakeSwitch == Vehicle.SwitchStates.NA && (ss != Vehicle.SwitchStates.NA))
        {
          Vehicle.BrakeSwitch = ss;
          changed = true;
        }
        ss = Vehicle.SwitchStates.values()[((Helper.CAN2Byte(data) & 0x40) >> 6)];
        if (J1939.vehicleData.clutchSwitch == Vehicle.SwitchStates.NA && (ss != Vehicle.SwitchStates.NA))
        {
          Vehicle.ClutchSwitch = ss;
          changed = true;
        }
        ss = Vehicle.SwitchStates.values()[((Helper.CAN2Byte(data) & 0x80) >> 7)];
        if (J1939.vehicleData.cruiseActive == Vehicle.SwitchStates.NA && (ss != Vehicle.SwitchStates.NA))
        {
          Vehicle.CruiseActive = ss;
          changed = true;
        }        
        // Returns here instead of breaking, so this case bypasses the final false.
        return changed;
      case MaxSpeed:
        if (J1939.vehicleData.maxSpeed<0&& !Helper.IsHexFF(data))
        {
          // Rounded the same way as Speed; updateMaxSpeed has no jump filter.
          VehicleValueUpdater.updateMaxSpeed(Math.round(Helper.CAN2Byte(data) * 0.805f));
          return true;
        }
        break;
      // CruiseSwitches, FaultLamps and SoftwareId fall through to false, so these PIDs never reach
      // PIDData.
      case CruiseSwitches:
        break;
      case FaultLamps:
        break;
      case PctTorque:
        if (J1939.vehicleData.pctTorque<0 && !Helper.IsHexFF(data))
        {
          VehicleValueUpdater.updatePctTorque(Math.round(Helper.CAN2Byte(data) * 0.5f));
          return true;
        }
        break;      
      case SoftwareId:
        break;
    }
    // Reached whenever nothing was written: the J1939 value was already set, the payload was
    // flagged, the PID has no decoder, or None was given.
    return false;
  }

  /**
   * Records the last applied PID in the shared RenteDex.PIDData, which the synchronised wait in
   * requestPidWithTypeAndId polls. MultiSection is skipped because its reassembled payload arrives
   * again under its real PID.
   */
  private void storeReceivedPid(int mid, int pid, byte[] data)
  {
    if (J1587.PIDs.forValue(pid) == J1587.PIDs.MultiSection)
    {
      return;
    }
    
    RenteDex.PIDData.MID = mid;
    RenteDex.PIDData.PID = pid;
    // Copied into a fresh array, so a later change to the caller's buffer cannot alter the stored
    // reply.
    RenteDex.PIDData.Data = new byte[data.length];
    System.arraycopy(data, 0, RenteDex.PIDData.Data, 0, data.length);
  }

  /**
   * Fills Vehicle.EngineVIN from the engine MID and Vehicle.VIN from any other MID. Each is taken
   * once until resetFlags runs, and only if the J1939 side has not already received it. A rejected
   * VIN returns false and is therefore not recorded in PIDData.
   */
  private boolean updateVin(int mid, byte[] data)
  {
    // Checked before currentOperation is appended to, so once both VINs are held a repeat leaves
    // no trace.
    if (engineVinReceived && vinReceived)
    {
      return false;
    }
    
    renteDex.currentOperation += ", UpdateVIN";
    if (mid == MIDs.Engine.getValue())
    {
      if (!engineVinReceived && !J1939.engineVinReceived)
      {
        Vehicle.EngineVIN = Helper.CAN2String(data).trim();
        engineVinReceived = true;
        return true;
      }
    }
    else
    {
      if (!vinReceived && !J1939.vinReceived)
      {
        // Remembered so that updateComponentId also accepts the vehicle component ID from the
        // module that sent the VIN.
        vinMid = mid;
        Vehicle.VIN = Helper.CAN2String(data).trim();
        vinReceived = true;
        return true;
      }
    }
    return false;
  }

  /**
   * Drops the first byte and splits the rest on '*' into up to four fields: make, model, serial
   * number and unit number. E.g. text A*B*C*D after the first byte fills all four. The engine MID
   * fills the Engine fields and the allowed other MIDs fill the vehicle fields, each once until
   * resetFlags runs and only if J1939 has not supplied them.
   */
  private boolean updateComponentId(int mid, byte[] data)
  {
    if (engineComponentIdReceived && componentIdReceived)
    {
      return false;
    }
    
    renteDex.currentOperation += ", UpdateComponentId";
    // An empty payload is refused here because the copy below would otherwise be given a size of
    // -1.
    if (data.length < 1)
    {
      return false;
    }
    byte[] newBuffer = new byte[data.length - 1];
    System.arraycopy(data, 1, newBuffer, 0, newBuffer.length);
    String string = Helper.CAN2String(newBuffer);
    // split takes a regular expression, hence the escaped star. Trailing empty fields are dropped,
    // so A*B** yields two fields and leaves serial and unit number unchanged.
    String[] stringArray = string.split("\\*");
    if (mid == MIDs.Engine.getValue())
    {
      if (!engineComponentIdReceived && !J1939.engineMakeReceived)
      {
        Vehicle.EngineMake = stringArray[0];
        if (stringArray.length > 1)
        {
          Vehicle.EngineModel = stringArray[1];
        }
        if (stringArray.length > 2)
        {
          Vehicle.EngineSerialNo = stringArray[2];
        }
        if (stringArray.length > 3)
        {
          Vehicle.EngineUnitNo = stringArray[3];
        }
        engineComponentIdReceived = true;
        return true;
      }
    }
    else if (mid == vinMid || mid == MIDs.Body.getValue() || mid == MIDs.Instruments.getValue() || mid == MIDs.VehicleManagement.getValue())
    {
      if (!componentIdReceived && !J1939.makeReceived)
      {
        Vehicle.Make = stringArray[0];
        if (stringArray.length > 1)
        {
          Vehicle.Model = stringArray[1];
        }
        if (stringArray.length > 2)
        {
          Vehicle.SerialNo = stringArray[2];
        }
        if (stringArray.length > 3)
        {
          Vehicle.UnitNo = stringArray[3];
        }
        componentIdReceived = true;
        return true;
      }
    }

    return false;
  }
 
  /**
   * Parses fault entries of two or three bytes: a low SPN byte, a status byte, and an extra byte
   * when the status has bit 0x80 set. The status holds the FMI in its low four bits, invalid in
   * 0x10, CA as 0x20 clear, and OC as 0x40 clear. A clear CA bit adds 256 to the SPN, and only
   * entries with OC are added to Vehicle.faults. Always returns true, including for empty data.
   */
  private boolean updateDiagnostics(int mid, byte[] data, int offset)
  {
    renteDex.currentOperation += ", UpdateDiagnostics";
    int numElements = data.length;
    if (numElements > 0)
    {
      // Source -1 faults are removed before parsing; this runs only when at least one byte
      // arrived.
      Vehicle.removeFaultsFromSource(-1);
      if (offset == 1)
      {
        // the first byte may be a length prefix; walk the entries to see if it fits
        if (data[0] == numElements - 1)
        {
          while (offset < numElements - 1)
          {
            short datum = Helper.JavaUnsignedByte(data[++offset]);
            offset++;
            if ((datum & 128) > 0)
            {
              offset++;
            }
          }
          if (offset == numElements)
          {
            offset = 1;
          }
          else
          {
            offset = 0;
          }
        }
        else
        {
          offset = 0;
        }
      }

      // Each pass needs two bytes, so a single trailing byte is never read as an entry.
      for (int i = offset; i < numElements - 1;)
      {
        int spn = Helper.JavaUnsignedByte(data[i]);
        short datum = Helper.JavaUnsignedByte(data[++i]);
        i++;
        int fmi = datum & 0xF;
        boolean invalid = (datum & 16) > 0;
        boolean CA = (datum & 32) == 0;
        boolean OC = (datum & 64) == 0;
        boolean SPN16 = (datum & 128) > 0;
        // For a non-engine MID, one entry with invalid set and CA true ends parsing at once with
        // true; the entries after it are not read.
        if (invalid && CA && mid != MIDs.Engine.value)
        {
          return true;
        }

        // E.g. SPN byte 10 with status 0x81 has 0x20 clear, so CA is true and the SPN becomes 266,
        // with FMI 1.
        if (CA)
        {
          spn += 256;
        }
        short freezeFrame = 0;
        if (SPN16)
        {
          // A status that asks for an extra byte at the very end of the data stops parsing, and
          // that entry is not added.
          if (i >= numElements)
          {
            break;
          }
          freezeFrame = Helper.JavaUnsignedByte(data[i]);
          i++;
        }

        if (OC)
        {
          boolean have = false;
          // An entry matching source, SPN, FMI and occurrence is already listed, so a repeated
          // message does not add it twice.
          for (Vehicle.FaultItems f : Vehicle.faults)
          {
            if (f.Source == mid && f.SPN == spn && f.FMI == fmi && f.Occurrence == (byte) freezeFrame)
            {
              have = true;
              break;
            }
          }
          if (!have)
          {
            Vehicle.FaultItems fault = new Vehicle.FaultItems(mid, spn, fmi, (byte) freezeFrame, false, true);
            Vehicle.faults.add(fault);
          }
        }
      }
    }
    return true;
  }

  /**
   * The low nibble of byte 1 is the zero-based section number. Number 1 starts a new reassembly
   * and any other continues one; e.g. 0x21 is section 2 of the 3 that the high nibble 2 announces.
   */
  private boolean handleMultiSection(int mid, byte[] data)
  {
    // Fewer than two bytes cannot carry the section byte.
    if (data.length < 2)
    {
      return false;
    }
    int msPacketNo = (data[1] & 15) + 1;
    return msPacketNo == 1 ? startMultiSection(mid, data) : continueMultiSection(mid, data);
  }

  /**
   * A first section holds the embedded PID in byte 0, the section byte in byte 1 and the total
   * data length in byte 2, with payload from byte 3. It returns true once buffering has started.
   */
  private boolean startMultiSection(int mid, byte[] data)
  {
    renteDex.currentOperation += ", Get_MSP";
    PIDs pidEnum = PIDs.None;
    try
    {
      // Remove/clear any previous packets from this MID that may not have been
      // completed
      packetsByMid.removePackets(mid);
      int pid = Helper.JavaUnsignedByte(data[0]);
      // PID 255 and sections shorter than three bytes are refused; the MID's earlier entry has
      // already been removed by then.
      if (pid == 255 || data.length < 3)
      {
        return false;
      }
      // An embedded PID missing from the enum cannot be decoded later, so no entry is created for
      // it.
      pidEnum = J1587.PIDs.forValue(pid);
      if (pidEnum == null)
      {
        return false;
      }
      // Create new packets for this MID
      currentPackets = packetsByMid.createPackets(mid);
      currentPackets.PID = pidEnum;
      // The high nibble plus one gives the section count, e.g. 0x30 means 4 sections, so at most
      // 16.
      currentPackets.NofPackets = (byte) ((Helper.JavaUnsignedByte(data[1]) >> 4) + 1);
      // Declared total payload length (0 to 255); the reassembled data is cut to it.
      currentPackets.DataLength = Helper.JavaUnsignedByte(data[2]);
      currentPackets.DataPackets.clear();
      packetBuffer = new byte[data.length - 3];
      System.arraycopy(data, 3, packetBuffer, 0, packetBuffer.length);
      currentPackets.DataPackets.add(0, packetBuffer);
      // Section numbers are one-based, so after the first section the next expected one is 2.
      currentPackets.NextPacketNo = 2;

      return true;
    }
    catch (Exception exp)
    {
      // pidEnum starts as None, so the report always has a PID to print even if the exception came
      // before the lookup.
      renteDex.reportError(renteDex.currentOperation, "PID=" + pidEnum.getValue(), exp);
      return false;
    }
  }

  /**
   * Adds one later section to the MID's entry, and once the count is reached joins the sections
   * and decodes the result. An earlier number is dropped as a repeat and the entry is kept. A
   * number that skips ahead discards the whole entry. Returns true only when the reassembled PID
   * was applied.
   */
  private boolean continueMultiSection(int mid, byte[] data)
  {
    renteDex.currentOperation += ", Get_MSP_Data";
    PIDs pidEnum = PIDs.None;
    try
    {
      // Retrieve previous packets from this MID
      currentPackets = packetsByMid.getPackets(mid);
      if (currentPackets == null)
      {
        return false; // didn't get the first packet
      }

      // Get current packet
      pidEnum = currentPackets.PID;
      int msPacketNo = (Helper.JavaUnsignedByte(data[1]) & 15) + 1;

      if (msPacketNo == currentPackets.NofPackets && currentPackets.NextPacketNo > currentPackets.NofPackets)
      {
        // We already have the final packet
      }
      else if (msPacketNo < currentPackets.NextPacketNo)
      {
        // The entry is kept, so the expected next section can still arrive.
        return false; // packet already received
      }
      else if (msPacketNo == currentPackets.NextPacketNo && msPacketNo <= currentPackets.NofPackets)
      {
        // we have been expecting this packet
      }
      else
      {
        // A skipped section means the data can never be complete, so the entry is dropped and the
        // sender's next first section must start over.
        packetsByMid.removePackets(mid);// unexpected packet - remove
        return false;
      }
      
      // Later sections carry payload from byte 2 and have no length byte; handleMultiSection
      // already guarantees at least two bytes.
      packetBuffer = new byte[data.length - 2];
      System.arraycopy(data, 2, packetBuffer, 0, packetBuffer.length);
      // When sections arrive in order, NextPacketNo - 1 equals the list size, so this appends.
      currentPackets.DataPackets.add(currentPackets.NextPacketNo - 1, packetBuffer);
      currentPackets.NextPacketNo += 1;

      if (currentPackets.NextPacketNo > currentPackets.NofPackets)
      {
        // We have all packets, reassemble full PID
        byte[] fullData = new byte[239];
        int c = 0;
        for (byte[] p : currentPackets.DataPackets)
        {
          System.arraycopy(p, 0, fullData, c, p.length);
          c += p.length;
        }
        byte[] newBuffer = new byte[currentPackets.DataLength];
        System.arraycopy(fullData, 0, newBuffer, 0, newBuffer.length);
        // Removed before decoding, so the MID is free for a new first section even if processPid
        // fails.
        packetsByMid.removePackets(mid);
        
        // Re-enters processPid with the embedded PID, so a reassembled VIN or component ID is
        // decoded and recorded in PIDData like a single-section message.
        return processPid(mid, pidEnum.getValue(), newBuffer);
      }
      
      return false;
    }
    catch (Exception exp)
    {
      renteDex.reportError(renteDex.currentOperation, "PID=" + pidEnum.getValue(), exp);
      return false;
    }
  }

  /**
   * Lets the next VIN and component ID from either source be taken again; the Vehicle fields and
   * vinMid keep their current values.
   */
  protected void resetFlags()
  {
    vinReceived = false;
    engineVinReceived = false;
    componentIdReceived = false;
    engineComponentIdReceived = false;
  }

  protected void requestMid(MIDs mid)
  {
    // Requests PID 192 from the given module with no delay, through the delay-to-type path.
    requestMultiSection(mid.getValue());
  }

  protected void requestMultiSection(int mid)
  {
    requestPidWithDelay(mid, J1587.PIDs.MultiSection.getValue(), 0);
  }

  protected boolean requestPid(int mid, J1587.PIDs pid)
  {
    return requestPidById(mid, pid.getValue());
  }
  
  protected boolean requestPidWithFlag(J1587.MIDs mid, J1587.PIDs pid, long delay, boolean flag)
  {
    return requestPidWithDelayFlag(mid.getValue(), pid.getValue(), delay, flag);
  }
  
  protected boolean requestPidById(int mid, int pid)
  {
    // Uses type Always with zero delay and no ptof; only Synchronized waits for a reply, so this
    // returns right after sending.
    return requestPidWithTypeAndId(mid, pid, 0, RequestTypes.Always, false);
  }

  protected boolean requestPidWithDelay(int mid, int pid, long delay)
  {
    return requestPidWithDelayFlag(mid, pid, delay, false);
  }

  /**
   * The request type follows from the delay through renteDex.requestTypeForInterval. Nothing is sent when
   * the adapter is disconnected.
   */
  protected boolean requestPidWithDelayFlag(int mid, int pid, long delay, boolean flag)
  {
    if (!comm.IsConnected)
    {
      return false;
    }

    RequestTypes type = renteDex.requestTypeForInterval(delay);
    return requestPidWithTypeAndId(mid, pid, delay, type, flag);
  }

  protected boolean requestPidWithType(J1587.MIDs mid, J1587.PIDs pid, long delay, RequestTypes type, boolean flag)
  {
    return requestPidWithTypeAndId(mid.getValue(), pid.getValue(), delay, type, flag);
  }

  /**
   * Builds and sends an AddPID command. For a Synchronized request it then blocks until
   * RenteDex.PIDData shows the reply or the interval runs out. Returns false when disconnected
   * before sending or during the wait, and on timeout; any other request returns true right after
   * sending.
   */
  protected boolean requestPidWithTypeAndId(int mid, int pidId, long delay, RequestTypes type, boolean ptof)
  {
    if (!comm.IsConnected)
    {
      return false;
    }
    
    // Busy-waits with no limit for as long as the flag stays set.
    while (IsRemovingJ1587PID)
    {
      Helper.Sleep(10);
    }
    
    J1587.PIDs pid = J1587.PIDs.forValue(pidId);

    // Boxed before contains and add, so the list holds PID numbers, each at most once.
    if (J1587.trackRequestedPids && !requestedPids.contains(pidId))
    {
      requestedPids.add(pidId);
    }

    int syncExpectMid = 0;
    int syncExpectPid = 0;
    // PIDData is cleared before sending so an earlier reply for the same PID cannot end the wait
    // at once; the adapter receives OnceOnly in its place.
    if (type == RequestTypes.Synchronized)
    {
      RenteDex.PIDData.MID = 0;
      RenteDex.PIDData.PID = 0;
      type = RequestTypes.OnceOnly;
      syncExpectMid = mid;
      syncExpectPid = pidId;
    }

    // Layout: AddPID id, MID, PID in two bytes, ptof flag, type, delay in two bytes, and in the
    // extended protocol a ninth sync-flag byte.
    byte[] msg = new byte[Adapter.extendedProtocol ? 9 : 8];
    byte index = 0;
    msg[index++] = (byte) RenteDex.BFIDs.AddPID.getValue();
    msg[index++] = (byte) mid;
    byte[] pidArr = Helper.Short2Bytes(pidId);
    msg[index++] = pidArr[0];
    msg[index++] = pidArr[1];
    msg[index++] = Helper.Bool2CAN(ptof);
    msg[index++] = (byte) type.getValue();

    // A ptof request with no delay gets a default interval of 5000 or 1000, depending on
    // longRetrievalInterval.
    if (ptof && delay == 0)
    {
      if (RenteDex.longRetrievalInterval)
      {
        delay = 5000;
      }
      else
      {
        delay = 1000;
      }
    }

    // Delays outside 1 to 65534 go out as 0 so they fit the two-byte field; e.g. 70000 or -5
    // becomes 0, while a ptof default of 5000 passes unchanged.
    if (delay <= 0 || delay >= 65535)
    {
      delay = 0;
    }

    pidArr = Helper.Short2Bytes((int) delay);
    msg[index++] = pidArr[0];
    msg[index++] = pidArr[1];

    if (Adapter.extendedProtocol)
    {
      // Set only for a request without ptof for one of the PIDs listed in isSyncPid.
      msg[index++] = Helper.Bool2CAN(!ptof && isSyncPid(pid));
    }

    comm.SendData(msg);

    if (syncExpectPid > 0)
    {
      // The interval is counted down 10 per poll, so it is effectively in milliseconds.
      int timeout = RenteDex.synchronizedInterval;
      while (true)
      {
        // The PID must match. A Global (0) request accepts a reply from any MID; any other request
        // needs the same MID.
        if (syncExpectPid == RenteDex.PIDData.PID && (syncExpectMid == RenteDex.PIDData.MID || syncExpectMid == MIDs.Global.getValue()))
        {
          break;
        }

        if (!comm.IsConnected)
        {
          return false;
        }

        // Polls every 10 ms. With synchronizedInterval at 1000, the loop gives up after about 101 polls.
        Helper.Sleep(10);
        timeout -= 10;
        if (timeout < 0)
        {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Sends a four-byte RemovePID command: id, MID and PID in two bytes. When disconnected, nothing
   * is sent and requestedPids is left unchanged.
   */
  protected void removePid(int mid, int pid)
  {
    if (!comm.IsConnected)
    {
      return;
    }
    
    if (J1587.trackRequestedPids && requestedPids.contains(pid))
    {
      // Removed by position from indexOf, because remove with an int argument would be taken as an
      // index rather than the PID value.
      requestedPids.remove(requestedPids.indexOf(pid));
    }

    byte[] msg = new byte[4];
    msg[0] = (byte) RenteDex.BFIDs.RemovePID.getValue();
    msg[1] = (byte) mid;
    byte[] pidBytes = Helper.Short2Bytes(pid);
    msg[2] = pidBytes[0];
    msg[3] = pidBytes[1];
    comm.SendData(msg);
  }

  /**
   * Frames a SendPID command: id and PID in two bytes; in the extended protocol a ptof flag and
   * request type; the delay in two bytes; the sync flag in extended mode; then the data length and
   * the data. The header is 6 bytes, or 9 in extended mode. The length is held in a signed byte,
   * so data must be at most 127 bytes, or the array size goes negative.
   */
  protected void sendPid(PIDs pid, int delay, byte[] data)
  {
    if (!comm.IsConnected)
    {
      return;
    }
    
    byte dlen = (byte) data.length;
    byte[] msg = new byte[(Adapter.extendedProtocol ? 9 : 6) + dlen];
    byte index = 0;
    msg[index++] = (byte) RenteDex.BFIDs.SendPID.getValue();
    byte[] pidBytes = Helper.Short2Bytes(pid.value);
    msg[index++] = pidBytes[0];
    msg[index++] = pidBytes[1];
    // ptof is always false here, so the sync flag depends only on the PID.
    boolean ptof = false;
    // The request type comes from the delay alone, the same way as in requestPidWithDelayFlag.
    RequestTypes type = renteDex.requestTypeForInterval(delay);
    if (Adapter.extendedProtocol)
    {
      msg[index++] = Helper.Bool2CAN(ptof);
      msg[index++] = (byte) type.getValue();
    }
    byte[] delayBytes = Helper.Short2Bytes(delay);
    msg[index++] = delayBytes[0];
    msg[index++] = delayBytes[1];
    if (Adapter.extendedProtocol)
    {
      msg[index++] = Helper.Bool2CAN(!ptof && isSyncPid(pid));
    }
    msg[index++] = dlen;
    System.arraycopy(data, 0, msg, index, dlen);
    comm.SendData(msg);
  }

  /**
   * Sends one ClearFault message for each of the ten MIDs, Global and NA included, with no check
   * between sends.
   */
  protected void clearAllFaults()
  {
    for (MIDs mid : MIDs.values())
    {
      clearFaults(mid);
    }
  }

  protected void clearFaults(MIDs mid)
  {
    // The payload is the target MID followed by the bytes 0 and 0x80, sent through sendPid with no
    // delay.
    byte[] data = new byte[3];
    data[0] = (byte) mid.value;
    data[1] = 0;
    data[2] = (byte) 0x80;
    sendPid(J1587.PIDs.ClearFault, 0, data);
  }

  /**
   * Frame layout: byte 1 MID, bytes 2 and 3 PID, byte 4 payload length, payload from byte 5; byte
   * 0 is not read. A frame shorter than its header or its declared length is dropped, and extra
   * trailing bytes are ignored; e.g. length byte 2 needs at least 7 bytes. currentOperation is
   * reset here, and each later step appends to it.
   */
  protected boolean processReceived(byte[] received)
  {
    renteDex.currentOperation = "J1587.GetData";
    if (received.length < 5 || received.length < 5 + Helper.JavaUnsignedByte(received[4]))
    {
      return false;
    }
    int mid = Helper.JavaUnsignedByte(received[1]);
    int pid = Helper.BytesToUInt16(received, 2);
    byte[] buffer = new byte[Helper.JavaUnsignedByte(received[4])];
    System.arraycopy(received, 5, buffer, 0, buffer.length);
    
    return processPid(mid, pid, buffer);
  }

  /**
   * Drops MIDs below Engine (128), Global included, and PID numbers missing from the enum. It
   * stores the PID in PIDData only when applyPidData accepted it, so a synchronized wait ends only
   * on accepted data. It is also where reassembled multi-section data re-enters.
   */
  protected boolean processPid(int mid, int pid, byte[] data)
  {
    if (mid < MIDs.Engine.getValue())
    {
      return false;
    }

    PIDs pidEnum = PIDs.forValue(pid);
    if (pidEnum == null)
    {
      return false;
    }

    renteDex.currentOperation += ", ProcessPID(" + pidEnum.name() + ")";
    if (!applyPidData(mid, pidEnum, data))
    {
      return false;
    }

    storeReceivedPid(mid, pid, data);
    return true;
  }

  public void Dispose()
  {
  }

  /**
   * Filters each scaled value before it reaches Vehicle. An out-of-range value is dropped and its
   * jump counter reset. The first value while the Vehicle field is negative is taken as it is.
   * After that, a value further than a per-field step from the last accepted one counts as a jump
   * and is held back, and the third jump in a row is accepted. All state is static, so it is
   * shared by all J1587 instances.
   */
  private static class VehicleValueUpdater
  {
    private static byte rpmJumpCount;
    private static int lastRpm;
    private static byte speedJumpCount;
    private static int lastSpeed;
    private static byte distanceJumpCount;
    private static float lastDistance;
    private static byte odometerJumpCount;
    private static float lastOdometer;
    private static byte totalHoursJumpCount;
    private static float lastTotalHours;
    private static byte idleHoursJumpCount;
    private static float lastIdleHours;
    private static byte fuelUsedJumpCount;
    private static float lastFuelUsed;
    private static byte idleFuelJumpCount;
    private static float lastIdleFuel;
    private static byte fuelRateJumpCount;
    private static float lastFuelRate;
    private static byte instFuelEconJumpCount;
    private static float lastInstFuelEcon;
    private static byte avgFuelEconJumpCount;
    private static float lastAvgFuelEcon;
    private static byte fuelLevelJumpCount;
    private static float lastFuelLevel;
    private static byte oilTempJumpCount;
    private static float lastOilTemp;
    private static byte transTempJumpCount;
    private static float lastTransTemp;
    private static byte intakeTempJumpCount;
    private static float lastIntakeTemp;
    private static byte oilPressureJumpCount;
    private static int lastOilPressure;
    private static byte coolantPressureJumpCount;
    private static float lastCoolantPressure;
    private static byte intakePressureJumpCount;
    private static float lastIntakePressure;
    private static byte coolantLevelJumpCount;
    private static float lastCoolantLevel;
    private static byte coolantTempJumpCount;
    private static float lastCoolantTemp;
    private static byte pctLoadJumpCount;
    private static int lastPctLoad;
    private static byte pctTorqueJumpCount;
    private static int lastPctTorque;
    private static byte brakeAppJumpCount;
    private static float lastBrakeApp;
    private static byte brake1JumpCount;
    private static float lastBrake1;
    private static byte brake2JumpCount;
    private static float lastBrake2;
    private static byte accelPedJumpCount;
    private static int lastAccelPed;
    private static byte throttleJumpCount;
    private static int lastThrottle;
    private static byte batteryJumpCount;
    private static float lastBattery;

    // do some noise-inspecting to make sure values are valid before
    // updating the Vehicle property.

    private static void updateRpm(int rpm)
    {
      if (rpm >= 0 && rpm <= 5000)
      {
        // A negative Vehicle.RPM marks the value as unset, so the first reading is accepted
        // without comparison.
        if (Vehicle.RPM < 0)
        {
          lastRpm = rpm;
          rpmJumpCount = 0;
        }
        else
        {
          // E.g. with 1000 last accepted, readings of 1500, 1500 and 1500 count jumps 1, 2 and 3,
          // and Vehicle.RPM stays 1000 until the third. A drop to exactly 0 is exempt and accepted
          // at once.
          if (rpm > lastRpm + 100)
            rpmJumpCount += 1;
          else if (rpm < lastRpm - 100 && rpm != 0)
            rpmJumpCount += 1;
          else
          {
            lastRpm = rpm;
            rpmJumpCount = 0;
          }

          // if three events of super jump in a row, just go with it
          if (rpmJumpCount > 2)
          {
            lastRpm = rpm;
            rpmJumpCount = 0;
          }
        }

        // Written even when the reading was held back, so the field keeps showing the last
        // accepted value.
        Vehicle.RPM = lastRpm;
      }
      else
        rpmJumpCount = 0;
    }

    private static void updateSpeed(int speed)
    {
      if (speed >= 0 && speed <= 160)
      {
        if (Vehicle.Speed < 0)
        {
          lastSpeed = speed;
          speedJumpCount = 0;
        }
        else
        {
          // The step is 5 either way, and a drop to 0 is accepted at once; e.g. 60 then 70 counts
          // a jump, while 60 then 64 is accepted.
          if (speed > lastSpeed + 5)
            speedJumpCount += 1;
          else if (speed < lastSpeed - 5 && speed != 0)
            speedJumpCount += 1;
          else
          {
            lastSpeed = speed;
            speedJumpCount = 0;
          }

          // if three events of super jump in a row, just go with it
          if (speedJumpCount > 2)
          {
            lastSpeed = speed;
            speedJumpCount = 0;
          }
        }

        Vehicle.Speed = lastSpeed;
      }
      else
        speedJumpCount = 0;
    }

    /**
     * mid is not used. Any decrease counts as a jump, as does a rise of more than 2, so a lower
     * reading needs three in a row to be taken.
     */
    private static void updateDistance(int mid, float value)
    {
      if (value < 0 || value > 4828032.0f)
      {
        distanceJumpCount = 0;
      }
      else
      {
        if (Vehicle.Distance < 0)
        {
          lastDistance = value;
          distanceJumpCount = 0;
        }
        else
        {
          if (value > lastDistance + 2) // km
            distanceJumpCount += 1;
          else if (value < lastDistance)
            distanceJumpCount += 1;
          else
          {
            lastDistance = value;
            distanceJumpCount = 0;
          }

          // if three events of super jump in a row, just go with it
          if (distanceJumpCount > 2)
          {
            lastDistance = value;
            distanceJumpCount = 0;
          }
        }

        // LoResDistance keeps the value as scaled; Distance is 1000 times that, e.g. 16100.0 gives
        // 16100000.0.
        Vehicle.LoResDistance = lastDistance;
        Vehicle.Distance = lastDistance * 1000f;
      }
    }

    /**
     * Same rules as updateDistance, but feeding Odometer and LoResOdometer for non-engine MIDs.
     */
    private static void updateOdometer(int mid, float value)
    {
      if (value < 0 || value > 4828032.0f)
      {
        odometerJumpCount = 0;
      }
      else
      {
        if (Vehicle.Odometer < 0)
        {
          lastOdometer = value;
          odometerJumpCount = 0;
        }
        else
        {
          if (value > lastOdometer + 2) // km
            odometerJumpCount += 1;
          else if (value < lastOdometer)
            odometerJumpCount += 1;
          else
          {
            lastOdometer = value;
            odometerJumpCount = 0;
          }

          // if three events of super jump in a row, just go with it
          if (odometerJumpCount > 2)
          {
            lastOdometer = value;
            odometerJumpCount = 0;
          }
        }

        // Odometer is 1000 times LoResOdometer.
        Vehicle.LoResOdometer = lastOdometer;
        Vehicle.Odometer = lastOdometer * 1000f;
      }
    }

    /**
     * Counts only upward: a rise of up to 1 hour is taken, while a larger rise or any decrease is
     * a jump.
     */
    private static void updateTotalHours(float value)
    {
      if (value < 0 || value > 122400.0f)
      {
        totalHoursJumpCount = 0;
      }
      else
      {
        if (Vehicle.TotalHours < 0)
        {
          lastTotalHours = value;
          totalHoursJumpCount = 0;
        }
        else
        {
          if (value > lastTotalHours + 1) // hours
            totalHoursJumpCount += 1;
          else if (value < lastTotalHours)
            totalHoursJumpCount += 1;
          else
          {
            lastTotalHours = value;
            totalHoursJumpCount = 0;
          }

          // if three events of super jump in a row, just go with it
          if (totalHoursJumpCount > 2)
          {
            lastTotalHours = value;
            totalHoursJumpCount = 0;
          }
        }

        Vehicle.TotalHours = lastTotalHours;
      }
    }

    /**
     * Same as updateTotalHours, with a 54400 upper limit.
     */
    private static void updateIdleHours(float value)
    {
      if (value < 0 || value > 54400.0f)
      {
        idleHoursJumpCount = 0;
      }
      else
      {
        if (Vehicle.IdleHours < 0)
        {
          lastIdleHours = value;
          idleHoursJumpCount = 0;
        }
        else
        {
          if (value > lastIdleHours + 1) // hours
            idleHoursJumpCount += 1;
          else if (value < lastIdleHours)
            idleHoursJumpCount += 1;
          else
          {
            lastIdleHours = value;
            idleHoursJumpCount = 0;
          }

          // if three events of super jump in a row, just go with it
          if (idleHoursJumpCount > 2)
          {
            lastIdleHours = value;
            idleHoursJumpCount = 0;
          }
        }

        Vehicle.IdleHours = lastIdleHours;
      }
    }

    /**
     * Rises of up to 4 litres are taken, while a larger rise or any decrease is a jump; e.g. 473.0
     * then 478.0 counts one jump.
     */
    private static void updateFuelUsed(float value)
    {
      // litres
      if (value < 0 || value > 3785411f)
      {
        fuelUsedJumpCount = 0;
      }
      else
      {
        if (Vehicle.FuelUsed < 0)
        {
          lastFuelUsed = value;
          fuelUsedJumpCount = 0;
        }
        else
        {
          if (value > lastFuelUsed + 4) // litres
            fuelUsedJumpCount += 1;
          else if (value < lastFuelUsed)
            fuelUsedJumpCount += 1;
          else
          {
            lastFuelUsed = value;
            fuelUsedJumpCount = 0;
          }

          // if three events of super jump in a row, just go with it
          if (fuelUsedJumpCount > 2)
          {
            lastFuelUsed = value;
            fuelUsedJumpCount = 0;
          }
        }

        Vehicle.FuelUsed = lastFuelUsed;
      }
    }

    /**
     * Same as updateFuelUsed, with a 113562 upper limit.
     */
    private static void updateIdleFuelUsed(float value)
    {
      // litres
      if (value < 0 || value > 113562.0f)
      {
        idleFuelJumpCount = 0;
      }
      else
      {
        if (Vehicle.IdleFuelUsed < 0)
        {
          lastIdleFuel = value;
          idleFuelJumpCount = 0;
        }
        else
        {
          if (value > lastIdleFuel + 4) // litres
            idleFuelJumpCount += 1;
          else if (value < lastIdleFuel)
            idleFuelJumpCount += 1;
          else
          {
            lastIdleFuel = value;
            idleFuelJumpCount = 0;
          }

          // if three events of super jump in a row, just go with it
          if (idleFuelJumpCount > 2)
          {
            lastIdleFuel = value;
            idleFuelJumpCount = 0;
          }
        }

        Vehicle.IdleFuelUsed = lastIdleFuel;
      }
    }

    /**
     * A step of 12 either way, and no exemption for 0, so a drop from 40 to 0 needs three readings
     * in a row.
     */
    private static void updateFuelRate(float value)
    {
      if (value < 0 || value > 113.0f)
      {
        fuelRateJumpCount = 0;
      }
      else
      {
        if (Vehicle.FuelRate < 0)
        {
          lastFuelRate = value;
          fuelRateJumpCount = 0;
        }
        else
        {
          if (value > lastFuelRate + 12) // Lph
            fuelRateJumpCount += 1;
          else if (value < lastFuelRate - 12) // Lph
            fuelRateJumpCount += 1;
          else
          {
            lastFuelRate = value;
            fuelRateJumpCount = 0;
          }

          // if three events of super jump in a row, just go with it
          if (fuelRateJumpCount > 2)
          {
            lastFuelRate = value;
            fuelRateJumpCount = 0;
          }
        }

        Vehicle.FuelRate = lastFuelRate;
      }
    }

    /**
     * The step is 1 either way, but eleven jumps in a row are needed, so a real change takes
     * eleven readings to show.
     */
    private static void updateInstFuelEcon(float value)
    {
      if (value < 0 || value > 35.0f)
      {
        instFuelEconJumpCount = 0;
      }
      else
      {
        if (Vehicle.InstFuelEcon < 0)
        {
          lastInstFuelEcon = value;
          instFuelEconJumpCount = 0;
        }
        else
        {
          if (value > lastInstFuelEcon + 1)
            instFuelEconJumpCount += 1;
          else if (value < lastInstFuelEcon - 1)
            instFuelEconJumpCount += 1;
          else
          {
            lastInstFuelEcon = value;
            instFuelEconJumpCount = 0;
          }

          // if eleven events of super jump in a row, just go with it
          if (instFuelEconJumpCount > 10)
          {
            lastInstFuelEcon = value;
            instFuelEconJumpCount = 0;
          }
        }

        Vehicle.InstFuelEcon = lastInstFuelEcon;
      }
    }

    /**
     * Range 0 to 6 with a step of 1 either way and the usual three-jump rule.
     */
    private static void updateAvgFuelEcon(float value)
    {
      if (value < 0 || value > 6.0f)
      {
        avgFuelEconJumpCount = 0;
      }
      else
      {
        if (Vehicle.AvgFuelEcon < 0)
        {
          lastAvgFuelEcon = value;
          avgFuelEconJumpCount = 0;
        }
        else
        {
          if (value > lastAvgFuelEcon + 1)
            avgFuelEconJumpCount += 1;
          else if (value < lastAvgFuelEcon - 1)
            avgFuelEconJumpCount += 1;
          else
          {
            lastAvgFuelEcon = value;
            avgFuelEconJumpCount = 0;
          }

          // if three events of super jump in a row, just go with it
          if (avgFuelEconJumpCount > 2)
          {
            lastAvgFuelEcon = value;
            avgFuelEconJumpCount = 0;
          }
        }

        Vehicle.AvgFuelEcon = lastAvgFuelEcon;
      }
    }

    /**
     * Range 0 to 100 with a 1-point step; e.g. 75.0 then 76.5 counts one jump.
     */
    private static void updateFuelLevel(float value)
    {
      if (value < 0 || value > 100.0f)
      {
        fuelLevelJumpCount = 0;
      }
      else
      {
        if (Vehicle.PrimaryFuelLevel < 0)
        {
          lastFuelLevel = value;
          fuelLevelJumpCount = 0;
        }
        else
        {
          if (value > lastFuelLevel + 1) // 1%
            fuelLevelJumpCount += 1;
          else if (value < lastFuelLevel - 1) // 1%
            fuelLevelJumpCount += 1;
          else
          {
            lastFuelLevel = value;
            fuelLevelJumpCount = 0;
          }

          // if three events of super jump in a row, just go with it
          if (fuelLevelJumpCount > 2)
          {
            lastFuelLevel = value;
            fuelLevelJumpCount = 0;
          }
        }

        Vehicle.PrimaryFuelLevel = lastFuelLevel;
      }
    }

    /**
     * Range 0 to 120 with a 2-degree step either way, so a reading below 0 is always dropped.
     */
    private static void updateOilTemp(float value)
    {
      if (value < 0 || value > 120.0f) // in C
      {
        oilTempJumpCount = 0;
      }
      else
      {
        if (Vehicle.OilTemp < 0)
        {
          lastOilTemp = value;
          oilTempJumpCount = 0;
        }
        else
        {
          if (value > lastOilTemp + 2)
            oilTempJumpCount += 1;
          else if (value < lastOilTemp - 2)
            oilTempJumpCount += 1;
          else
          {
            lastOilTemp = value;
            oilTempJumpCount = 0;
          }

          // if three events of super jump in a row, just go with it
          if (oilTempJumpCount > 2)
          {
            lastOilTemp = value;
            oilTempJumpCount = 0;
          }
        }

        Vehicle.OilTemp = lastOilTemp;
      }
    }

    private static void updateTransTemp(float value)
    {
      if (value < 0 || value > 120.0f) // in C
      {
        transTempJumpCount = 0;
      }
      else
      {
        if (Vehicle.TransTemp < 0)
        {
          lastTransTemp = value;
          transTempJumpCount = 0;
        }
        else
        {
          if (value > lastTransTemp + 2)
            transTempJumpCount += 1;
          else if (value < lastTransTemp - 2)
            transTempJumpCount += 1;
          else
          {
            lastTransTemp = value;
            transTempJumpCount = 0;
          }

          // if three events of super jump in a row, just go with it
          if (transTempJumpCount > 2)
          {
            lastTransTemp = value;
            transTempJumpCount = 0;
          }
        }

        Vehicle.TransTemp = lastTransTemp;
      }
    }

    /**
     * Same as updateOilTemp, with a 100 upper limit.
     */
    private static void updateIntakeTemp(float value)
    {
      if (value < 0 || value > 100.0f) // in C
      {
        intakeTempJumpCount = 0;
      }
      else
      {
        if (Vehicle.IntakeTemp < 0)
        {
          lastIntakeTemp = value;
          intakeTempJumpCount = 0;
        }
        else
        {
          if (value > lastIntakeTemp + 2)
            intakeTempJumpCount += 1;
          else if (value < lastIntakeTemp - 2)
            intakeTempJumpCount += 1;
          else
          {
            lastIntakeTemp = value;
            intakeTempJumpCount = 0;
          }

          // if three events of super jump in a row, just go with it
          if (intakeTempJumpCount > 2)
          {
            lastIntakeTemp = value;
            intakeTempJumpCount = 0;
          }
        }

        Vehicle.IntakeTemp = lastIntakeTemp;
      }
    }

    /**
     * Integer version with range 0 to 690 and a step of 35 either way.
     */
    private static void updateOilPressure(int value)
    {
      if (value < 0 || value > 690)
      {
        oilPressureJumpCount = 0;
      }
      else
      {
        if (Vehicle.OilPressure < 0)
        {
          lastOilPressure = value;
          oilPressureJumpCount = 0;
        }
        else
        {
          if (value > lastOilPressure + 35)
            oilPressureJumpCount += 1;
          else if (value < lastOilPressure - 35)
            oilPressureJumpCount += 1;
          else
          {
            lastOilPressure = value;
            oilPressureJumpCount = 0;
          }

          // As in the other updaters, the third jump in a row is accepted.
          if (oilPressureJumpCount > 2)
          {
            lastOilPressure = value;
            oilPressureJumpCount = 0;
          }
        }

        Vehicle.OilPressure = lastOilPressure;
      }
    }

    /**
     * The range is only 0 to 140 but the step is 35, so a rise from 80 to 110 counts as steady.
     */
    private static void updateCoolantPressure(float value)
    {
      if (value < 0 || value > 140) // kPa
      {
        coolantPressureJumpCount = 0;
      }
      else
      {
        if (Vehicle.CoolantPressure < 0)
        {
          lastCoolantPressure = value;
          coolantPressureJumpCount = 0;
        }
        else
        {
          if (value > lastCoolantPressure + 35)
            coolantPressureJumpCount += 1;
          else if (value < lastCoolantPressure - 35)
            coolantPressureJumpCount += 1;
          else
          {
            lastCoolantPressure = value;
            coolantPressureJumpCount = 0;
          }

          // if three events of super jump in a row, just go with it
          if (coolantPressureJumpCount > 2)
          {
            lastCoolantPressure = value;
            coolantPressureJumpCount = 0;
          }
        }

        Vehicle.CoolantPressure = lastCoolantPressure;
      }
    }

    /**
     * Range 0 to 350 with a step of 35 either way; both the intake and the barometric PID cases
     * feed it.
     */
    private static void updateIntakePressure(float value)
    {
      if (value < 0 || value > 350) // kPa
      {
        intakePressureJumpCount = 0;
      }
      else
      {
        if (Vehicle.IntakePressure < 0)
        {
          lastIntakePressure = value;
          intakePressureJumpCount = 0;
        }
        else
        {
          if (value > lastIntakePressure + 35)
            intakePressureJumpCount += 1;
          else if (value < lastIntakePressure - 35)
            intakePressureJumpCount += 1;
          else
          {
            lastIntakePressure = value;
            intakePressureJumpCount = 0;
          }

          // if three events of super jump in a row, just go with it
          if (intakePressureJumpCount > 2)
          {
            lastIntakePressure = value;
            intakePressureJumpCount = 0;
          }
        }

        Vehicle.IntakePressure = lastIntakePressure;
      }
    }

    /**
     * Range 0 to 100 with a 1-point step either way.
     */
    private static void updateCoolantLevel(float value)
    {
      if (value < 0 || value > 100) // percentage
      {
        coolantLevelJumpCount = 0;
      }
      else
      {
        if (Vehicle.CoolantLevel < 0)
        {
          lastCoolantLevel = value;
          coolantLevelJumpCount = 0;
        }
        else
        {
          if (value > lastCoolantLevel + 1)
            coolantLevelJumpCount += 1;
          else if (value < lastCoolantLevel - 1)
            coolantLevelJumpCount += 1;
          else
          {
            lastCoolantLevel = value;
            coolantLevelJumpCount = 0;
          }

          // if three events of super jump in a row, just go with it
          if (coolantLevelJumpCount > 2)
          {
            lastCoolantLevel = value;
            coolantLevelJumpCount = 0;
          }
        }

        Vehicle.CoolantLevel = lastCoolantLevel;
      }
    }

    private static void updateCoolantTemp(float value)
    {
      if (value < 0 || value > 120.0f) // in C
      {
        coolantTempJumpCount = 0;
      }
      else
      {
        if (Vehicle.CoolantTemp < 0)
        {
          lastCoolantTemp = value;
          coolantTempJumpCount = 0;
        }
        else
        {
          if (value > lastCoolantTemp + 2)
            coolantTempJumpCount += 1;
          else if (value < lastCoolantTemp - 2)
            coolantTempJumpCount += 1;
          else
          {
            lastCoolantTemp = value;
            coolantTempJumpCount = 0;
          }

          // if three events of super jump in a row, just go with it
          if (coolantTempJumpCount > 2)
          {
            lastCoolantTemp = value;
            coolantTempJumpCount = 0;
          }
        }

        Vehicle.CoolantTemp = lastCoolantTemp;
      }
    }

    /**
     * Range 0 to 100 with a 1-point step, and no exemption for 0.
     */
    private static void updatePctLoad(int value)
    {
      if (value < 0 || value > 100)
      {
        pctLoadJumpCount = 0;
      }
      else
      {
        if (Vehicle.PctLoad < 0)
        {
          lastPctLoad = value;
          pctLoadJumpCount = 0;
        }
        else
        {
          if (value > lastPctLoad + 1)
            pctLoadJumpCount += 1;
          else if (value < lastPctLoad - 1)
            pctLoadJumpCount += 1;
          else
          {
            lastPctLoad = value;
            pctLoadJumpCount = 0;
          }

          // if three events of super jump in a row, just go with it
          if (pctLoadJumpCount > 2)
          {
            lastPctLoad = value;
            pctLoadJumpCount = 0;
          }
        }

        Vehicle.PctLoad = lastPctLoad;
      }
    }

    /**
     * Like updatePctLoad, but a drop to exactly 0 is accepted at once.
     */
    private static void updatePctTorque(int value)
    {
      if (value < 0 || value > 100)
      {
        pctTorqueJumpCount = 0;
      }
      else
      {
        if (Vehicle.PctTorque < 0)
        {
          lastPctTorque = value;
          pctTorqueJumpCount = 0;
        }
        else
        {
          if (value > lastPctTorque + 1)
            pctTorqueJumpCount += 1;
          else if (value < lastPctTorque - 1 && value != 0)
            pctTorqueJumpCount += 1;
          else
          {
            lastPctTorque = value;
            pctTorqueJumpCount = 0;
          }

          // if three events of super jump in a row, just go with it
          if (pctTorqueJumpCount > 2)
          {
            lastPctTorque = value;
            pctTorqueJumpCount = 0;
          }
        }

        Vehicle.PctTorque = lastPctTorque;
      }
    }

    /**
     * Range 0 to 690 with a step of 35; e.g. 82.8 then 124.2 counts one jump.
     */
    private static void updateBrakeAppPressure(float value)
    {
      if (value < 0 || value > 690) // kPa
      {
        brakeAppJumpCount = 0;
      }
      else
      {
        if (Vehicle.BrakeAppPressure < 0)
        {
          lastBrakeApp = value;
          brakeAppJumpCount = 0;
        }
        else
        {
          if (value > lastBrakeApp + 35)
            brakeAppJumpCount += 1;
          else if (value < lastBrakeApp - 35)
            brakeAppJumpCount += 1;
          else
          {
            lastBrakeApp = value;
            brakeAppJumpCount = 0;
          }

          // if three events of super jump in a row, just go with it
          if (brakeAppJumpCount > 2)
          {
            lastBrakeApp = value;
            brakeAppJumpCount = 0;
          }
        }

        Vehicle.BrakeAppPressure = lastBrakeApp;
      }
    }

    /**
     * Range 0 to 1034 with a step of 35 either way; updateBrake2AirPressure follows the same rules
     * with its own counter.
     */
    private static void updateBrake1AirPressure(float value)
    {
      if (value < 0 || value > 1034) // kPa
      {
        brake1JumpCount = 0;
      }
      else
      {
        if (Vehicle.Brake1AirPressure < 0)
        {
          lastBrake1 = value;
          brake1JumpCount = 0;
        }
        else
        {
          if (value > lastBrake1 + 35)
            brake1JumpCount += 1;
          else if (value < lastBrake1 - 35)
            brake1JumpCount += 1;
          else
          {
            lastBrake1 = value;
            brake1JumpCount = 0;
          }

          // if three events of super jump in a row, just go with it
          if (brake1JumpCount > 2)
          {
            lastBrake1 = value;
            brake1JumpCount = 0;
          }
        }

        Vehicle.Brake1AirPressure = lastBrake1;
      }
    }

    private static void updateBrake2AirPressure(float value)
    {
      if (value < 0 || value > 1034) // kPa
      {
        brake2JumpCount = 0;
      }
      else
      {
        if (Vehicle.Brake2AirPressure < 0)
        {
          lastBrake2 = value;
          brake2JumpCount = 0;
        }
        else
        {
          if (value > lastBrake2 + 35)
            brake2JumpCount += 1;
          else if (value < lastBrake2 - 35)
            brake2JumpCount += 1;
          else
          {
            lastBrake2 = value;
            brake2JumpCount = 0;
          }

          // if three events of super jump in a row, just go with it
          if (brake2JumpCount > 2)
          {
            lastBrake2 = value;
            brake2JumpCount = 0;
          }
        }

        Vehicle.Brake2AirPressure = lastBrake2;
      }
    }

    /**
     * Range check only; there is no jump counter, so each in-range value is written at once.
     */
    private static void updateMaxSpeed(int value)
    {
      if (value >= 0 && value <= 160)
      {
        Vehicle.MaxSpeed = value;
      }
    }

    /**
     * Same range-only rule as updateMaxSpeed.
     */
    private static void updateCruiseSetSpeed(int value)
    {
      if (value >= 0 && value <= 160)
      {
        Vehicle.CruiseSetSpeed = value;
      }
    }

    /**
     * Step of 10 either way, with a drop to exactly 0 accepted at once; updateThrottlePos repeats
     * this with its own state.
     */
    private static void updateAccelPedal(int value)
    {
      if (value < 0 || value > 100)
      {
        accelPedJumpCount = 0;
      }
      else
      {
        if (Vehicle.AccelPedal < 0)
        {
          lastAccelPed = value;
          accelPedJumpCount = 0;
        }
        else
        {
          if (value > lastAccelPed + 10)
            accelPedJumpCount += 1;
          else if (value < lastAccelPed - 10 && value != 0)
            accelPedJumpCount += 1;
          else
          {
            lastAccelPed = value;
            accelPedJumpCount = 0;
          }

          // if three events of super jump in a row, just go with it
          if (accelPedJumpCount > 2)
          {
            lastAccelPed = value;
            accelPedJumpCount = 0;
          }
        }

        Vehicle.AccelPedal = lastAccelPed;
      }
    }

    private static void updateThrottlePos(int value)
    {
      if (value < 0 || value > 100)
      {
        throttleJumpCount = 0;
      }
      else
      {
        if (Vehicle.ThrottlePos < 0)
        {
          lastThrottle = value;
          throttleJumpCount = 0;
        }
        else
        {
          if (value > lastThrottle + 10)
            throttleJumpCount += 1;
          else if (value < lastThrottle - 10 && value != 0)
            throttleJumpCount += 1;
          else
          {
            lastThrottle = value;
            throttleJumpCount = 0;
          }

          // if three events of super jump in a row, just go with it
          if (throttleJumpCount > 2)
          {
            lastThrottle = value;
            throttleJumpCount = 0;
          }
        }

        Vehicle.ThrottlePos = lastThrottle;
      }
    }

    /**
     * Range 0 to 20 with a step of 1 either way; e.g. 14.0 then 12.5 counts one jump.
     */
    private static void updateBatteryPotential(float value)
    {
      if (value < 0 || value > 20)
      {
        batteryJumpCount = 0;
      }
      else
      {
        if (Vehicle.BatteryPotential < 0)
        {
          lastBattery = value;
          batteryJumpCount = 0;
        }
        else
        {
          if (value > lastBattery + 1)
            batteryJumpCount += 1;
          else if (value < lastBattery - 1)
            batteryJumpCount += 1;
          else
          {
            lastBattery = value;
            batteryJumpCount = 0;
          }

          // if three events of super jump in a row, just go with it
          if (batteryJumpCount > 2)
          {
            lastBattery = value;
            batteryJumpCount = 0;
          }
        }    
        Vehicle.BatteryPotential = lastBattery;
      }
    }
  }

  /**
   * Holds at most one Packets entry per MID. createPackets replaces any existing entry, getPackets
   * returns null when there is none, and removePackets drops it.
   */
  private class MSPID
  {
    public HashMap<Integer, Packets> packetsByMid = new HashMap<Integer, Packets>();

    public MSPID()
    {
        
    }

    public Packets createPackets(int mid)
    {
      Packets p = new Packets();
      packetsByMid.put(mid, p);
      return p;
    }

    /**
     * createPackets never stores null, so this gives the same result as a plain get.
     */
    public Packets getPackets(int mid)
    {
      if (packetsByMid.containsKey(mid))
      {
        return packetsByMid.get(mid);
      }
      else
      {
        return null;
      }
    }

    public void removePackets(int mid)
    {
      packetsByMid.remove(mid);
    }

    /**
     * NofPackets is the section count (1 to 16), NextPacketNo the next expected one-based section
     * number, DataLength the declared total length, and DataPackets the payloads in section order.
     */
    public class Packets
    {
        public PIDs PID;
        public byte NofPackets;
        public short DataLength;
        public byte NextPacketNo;
        public ArrayList<byte[]> DataPackets = new ArrayList<byte[]>();
    }
  
  }
}
