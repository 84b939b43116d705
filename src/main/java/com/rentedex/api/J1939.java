/*
 * Turns J1939 CAN traffic from the adapter into vehicle readings and fault lists, and builds the
 * adapter commands that add, remove and send PGNs. getData unpacks each adapter packet and passes
 * it to processPgn. processPgn decodes known PGNs into the static Vehicle fields and vehicleData,
 * then copies the frame into RenteDex.PGNData, where a synchronized requestPgn call waits for it.
 * Payloads longer than 8 bytes arrive by transport protocol: BAM and RTS/CTS sessions are kept per
 * source address in two BAMRTS maps, and once every numbered packet has arrived in order the
 * joined payload goes back through processPgn. DM1 payloads become Vehicle.faults entries that
 * replace earlier ones from the same source. Most state, including the once-only VIN and make
 * flags, is static and shared by every instance, and the constructor's reset clears part of it.
 */
package com.rentedex.api;

import java.util.ArrayList;
import java.util.HashMap;

public class J1939 {

    /**
     * Holds J1587 PID numbers as boxed Integers, one for each J1939 value decoded while
     * collecting; addRequestedPid is the only writer here, and reset does not clear it.
     */
    protected static ArrayList requestedPids = new ArrayList();

    /**
     * Empty until the first instance runs reset, which fills it with the DM1, DM2, DM4, VehicleId
     * and ComponentId PGN values.
     */
    protected static int[] faultPgnIds = new int[] {};
    /**
     * Filled by reset with the Exhaust and Retarder addresses.
     */
    protected static int[] sourceIds = new int[] {};
    protected static VehicleData vehicleData = new VehicleData();
    /**
     * paused and collecting together gate addRequestedPid; nothing in this class changes either
     * flag.
     */
    protected static boolean paused = false;
    protected static boolean collecting = false;
    protected static final PGNs defaultPgn = PGNs.EngineTemp;
    /**
     * Address of the first non-engine sender whose VIN was accepted; updateComponentId also
     * accepts vehicle make data from that address. reset leaves it unchanged.
     */
    private static Sources vinSource = Sources.NA;
    /**
     * These four flags make updateVin and updateComponentId keep only the first accepted value in
     * each category until reset clears them.
     */
    protected static boolean vinReceived = false;
    protected static boolean engineVinReceived = false;
    protected static boolean makeReceived = false;
    protected static boolean engineMakeReceived = false;
    /**
     * Number of valid fault entries in the last DM1 that getFaults handled, or zero when it had
     * none.
     */
    protected static int faultCount = 0;
    /**
     * Lamp status and flash bytes OR-ed across every DM1 that carried faults, so a lamp bit once
     * set stays set until reset allocates a new array.
     */
    private static byte[] faultFlags = new byte[2];
    protected boolean active = false;
    protected RenteDex renteDex;
    private BFComm comm;
    /**
     * Reassembly sessions keyed by source address, one map for broadcast and one for
     * connection-mode transfers, so a BAM and an RTS transfer from the same address do not
     * overwrite each other.
     */
    private BAMRTS bamSessions = new BAMRTS();
    private BAMRTS rtsSessions = new BAMRTS();
    /**
     * The session used by the latest getBam/getBamData call (and, below, by getRts/getRtsData); it
     * still refers to a finished session after that session is removed from its map.
     */
    private BAMRTS.Packets bamPackets;
    private BAMRTS.Packets rtsPackets;
    /**
     * Seven payload bytes of the latest data-transfer frame, allocated anew for each frame so that
     * packets already stored in a session are never shared.
     */
    private byte[] lastPacket;

    /**
     * Takes the communication object from the RenteDex instance and then calls reset; reset
     * rewrites static state, so building another instance also resets the flags and vehicle data
     * that existing instances share.
     */
    public J1939(RenteDex rentedex) {
        renteDex = rentedex;
        comm = renteDex.Comm;
        reset();
    }

    /**
     * True only for the eight PGNs in the switch; requestPgn and sendPgn use the result for the
     * supported flag byte when the adapter expects that byte.
     */
    private boolean isSupportedPgn(int pgn) {
        PGNs pgns;
        if ((pgns = PGNs.forValue(pgn)) == null) {
            return false;
        }
        switch (pgns) {
            case EEC1:
            case EEC2:
            case ETC2:
            case VehicleDist:
            case CruiseControlVehSpeed:
            case FuelEconomy:
            case InletExhaustCond:
            case EngineFluidLevPres:
                return true;
        }
        return false;
    }

    private boolean processPgn(int source, int pgn, byte[] data) {
        // Appends to the operation trace that getData restarts for each packet, so a nested call
        // for a reassembled transport payload appears after the transport step that completed it.
        renteDex.currentOperation = renteDex.currentOperation + ", ProcessPGN(" + pgn + ")";

        // A Ping PGN switches requestPgn's default update interval from 1000 to 5000 ms for every
        // later request.
        if (pgn == PGNs.Ping.getValue() && !RenteDex.longRetrievalInterval) {
            RenteDex.longRetrievalInterval = true;
        }

        // Decoding runs first because decodeData clears PGNData, and storing afterwards leaves
        // this frame where requestPgn's synchronized wait can see it. The method always returns
        // true, whether or not the PGN was known.
        decodeData(source, pgn, data);
        storeReceived(source, pgn, data);

        return true;
    }

    /**
     * Each known PGN is scaled into the static Vehicle fields and copied into vehicleData; a field
     * that its IsHexFF check flags is skipped, so the previous reading stays. Identification,
     * transport and fault PGNs go to their own methods, and PGNs without a case here, including
     * NonStandard, change nothing.
     */
    private void decodeData(int source, int pgn, byte[] data) {
        // Clear any existing pending data
        RenteDex.PGNData.PGN = -1;
        // With both fields at -1, a synchronized request cannot match a frame stored earlier; for
        // transport PGNs they stay -1 unless this frame completes a payload whose own processPgn
        // call stores it.
        RenteDex.PGNData.Source = -1;

        int val;
        // PGNs.forValue returns NonStandard rather than null for an unknown value, so the switch
        // never sees null.
        switch (PGNs.forValue(pgn)) {
            case EEC1:
                // Engine torque mode
                val = Helper.CAN2Byte(data, 0);
                // The low nibble of byte 0 indexes TorqueModes; for example 0x23 gives index 3. An
                // NA result leaves the previous mode in place.
                val = val >> 0;
                val = val & 0x0F;
                Vehicle.TorqueModes torqueMode = Vehicle.TorqueModes.values()[val];
                if (torqueMode != Vehicle.TorqueModes.NA) {
                    Vehicle.TorqueMode = torqueMode;
                    vehicleData.torqueMode = Vehicle.TorqueMode;
                }

                if (!Helper.IsHexFF(data, 1)) { // 1 byte
                    // Torque bytes carry a -125 offset: raw 200 gives 75 and raw 100 gives -25.
                    Vehicle.DrvPctTorque = Helper.CAN2Byte(data, 1) - 125;
                    vehicleData.drvPctTorque = Vehicle.DrvPctTorque;
                }

                if (!Helper.IsHexFF(data, 2)) { // 1 byte
                    addRequestedPid(J1587.PIDs.PctTorque);
                    Vehicle.PctTorque = Helper.CAN2Byte(data, 2) - 125;
                    vehicleData.pctTorque = Vehicle.PctTorque;
                }

                if (!Helper.IsHexFF16(data, 3)) { // 2 bytes
                    addRequestedPid(J1587.PIDs.RPM);
                    // 16-bit count at 0.125 per bit, truncated to int: raw 16000 gives 2000.
                    Vehicle.RPM = (int)(Helper.CAN2Int16(data, 3) * 0.125f);
                    vehicleData.rpm = Vehicle.RPM;
                }
                break;
            case EEC2:
                // EEC2 - Accelerator Pedal Position
                if (!Helper.IsHexFF(data, 1)) {
                    addRequestedPid(J1587.PIDs.AccPedPos);
                    // 0.4 per bit, so raw 250 gives 100.0.
                    Vehicle.AccelPedal = Helper.CAN2Byte(data, 1) * 0.4f;
                    vehicleData.accelPedal = Vehicle.AccelPedal;
                }

                if (!Helper.IsHexFF(data, 2)) {
                    addRequestedPid(J1587.PIDs.PctLoad);
                    Vehicle.PctLoad = Helper.CAN2Byte(data, 2);
                    vehicleData.pctLoad = Vehicle.PctLoad;
                }
                break;
            case ETC2:
                // ETC2 - Transmission Gear
                if (!Helper.IsHexFF(data, 0)) {
                    // Gear bytes use the same -125 offset: raw 126 is 1, 125 is 0 and 124 is -1.
                    Vehicle.SelectedGear = Helper.CAN2Byte(data, 0) - 125;
                    vehicleData.selectedGear = Vehicle.SelectedGear;
                }

                if (!Helper.IsHexFF(data, 3)) {
                    Vehicle.CurrentGear = Helper.CAN2Byte(data, 3) - 125;
                    vehicleData.currentGear = Vehicle.CurrentGear;
                }
                break;
            case VehicleDist:
                // 32-bit total read from byte 4 at 0.125 per bit; raw 8000 gives 1000.0.
                if (!Helper.IsHexFF32(data, 4)) {
                    float val32 = Helper.CAN2Int32(data, 4) * 0.125f;
                    // Address 0 fills the engine distance, address 1 is ignored, and any other
                    // sender fills the odometer.
                    if (source == Sources.Engine.getValue()) {
                        addRequestedPid(J1587.PIDs.Distance);
                        Vehicle.LoResDistance = val32;
                        vehicleData.distance = val32;
                        // Multiplying by 1000 puts this reading on the same scale as the 5-per-bit
                        // HiResVehicleDist value: raw 8000 here and raw 200000 there both give
                        // 1000000. Distance takes the coarse value only while HiResDistance is
                        // still negative.
                        if (Vehicle.HiResDistance < 0.0f)
                            Vehicle.Distance = val32 * 1000.0f;
                    }
                    else if (source != Sources.Engine2.getValue()) {
                        addRequestedPid(J1587.PIDs.Distance);
                        Vehicle.LoResOdometer = val32;
                        vehicleData.odometer = val32;
                        if (Vehicle.HiResOdometer < 0.0f)
                            Vehicle.Odometer = val32 * 1000.0f;
                    }
                }
                break;
            case CruiseControlVehSpeed:
                if (!Helper.IsHexFF16(data, 1)) {
                    addRequestedPid(J1587.PIDs.Speed);
                    // Divides by 256: raw 25600 gives 100.0.
                    Vehicle.Speed = Helper.CAN2Int16(data, 1) / 256.0f;
                    vehicleData.speed = Vehicle.Speed;
                }

                if (!Helper.IsHexFF(data, 5)) {
                    addRequestedPid(J1587.PIDs.CruiseSetSpeed);
                    Vehicle.CruiseSetSpeed = Helper.CAN2Byte(data, 5);
                    vehicleData.cruiseSetSpeed = Vehicle.CruiseSetSpeed;
                }

                Vehicle.SwitchStates switchState;
                // Park brake state is bits 2-3 of byte 0. Each 2-bit field below indexes
                // SwitchStates, and an NA result is skipped.
                val = Helper.CAN2Byte(data, 0);
                val = val >> 2;
                val = val & 0x03;
                switchState = Vehicle.SwitchStates.values()[val];
                if (switchState != Vehicle.SwitchStates.NA) {
                    addRequestedPid(J1587.PIDs.ParkingBrake);
                    Vehicle.ParkBrakeSwitch = switchState;
                    vehicleData.parkBrakeSwitch = Vehicle.ParkBrakeSwitch;
                }

                // Byte 3 holds four 2-bit fields: bits 0-1 cruise active, 2-3 cruise on/off, 4-5
                // brake and 6-7 clutch. For example, 0x14 yields 0, 1, 1 and 0 in that order.
                val = Helper.CAN2Byte(data, 3);
                val = val >> 4;
                val = val & 0x03;
                switchState = Vehicle.SwitchStates.values()[val];
                if (switchState != Vehicle.SwitchStates.NA) {
                    Vehicle.BrakeSwitch = switchState;
                    vehicleData.brakeSwitch = Vehicle.BrakeSwitch;
                }

                val = Helper.CAN2Byte(data, 3);
                val = val >> 6;
                val = val & 0x03;
                switchState = Vehicle.SwitchStates.values()[val];
                if (switchState != Vehicle.SwitchStates.NA) {
                    Vehicle.ClutchSwitch = switchState;
                    vehicleData.clutchSwitch = Vehicle.ClutchSwitch;
                }

                val = Helper.CAN2Byte(data, 3);
                val = val >> 2;
                val = val & 0x03;
                switchState = Vehicle.SwitchStates.values()[val];
                if (switchState != Vehicle.SwitchStates.NA) {
                    addRequestedPid(J1587.PIDs.CruiseSwitches);
                    Vehicle.CruiseOnOff = switchState;
                    vehicleData.cruiseOnOff = Vehicle.CruiseOnOff;
                }

                val = Helper.CAN2Byte(data, 3);
                val = val >> 0;
                val = val & 0x03;
                switchState = Vehicle.SwitchStates.values()[val];
                if (switchState != Vehicle.SwitchStates.NA) {
                    addRequestedPid(J1587.PIDs.CruiseControl);
                    Vehicle.CruiseActive = switchState;
                    vehicleData.cruiseActive = Vehicle.CruiseActive;
                }

                // Byte 4 holds the set, coast, resume and accel switches in bits 0-1, 2-3, 4-5 and
                // 6-7.
                val = Helper.CAN2Byte(data, 4);
                val = val >> 0;
                val = val & 0x03;
                switchState = Vehicle.SwitchStates.values()[val];
                if (switchState != Vehicle.SwitchStates.NA) {
                    Vehicle.CruiseSet = switchState;
                    vehicleData.cruiseSet = Vehicle.CruiseSet;
                }

                val = Helper.CAN2Byte(data, 4);
                val = val >> 2;
                val = val & 0x03;
                switchState = Vehicle.SwitchStates.values()[val];
                if (switchState != Vehicle.SwitchStates.NA) {
                    Vehicle.CruiseCoast = switchState;
                    vehicleData.cruiseCoast = Vehicle.CruiseCoast;
                }

                val = Helper.CAN2Byte(data, 4);
                val = val >> 4;
                val = val & 0x03;
                switchState = Vehicle.SwitchStates.values()[val];
                if (switchState != Vehicle.SwitchStates.NA) {
                    Vehicle.CruiseResume = switchState;
                    vehicleData.cruiseResume = Vehicle.CruiseResume;
                }

                val = Helper.CAN2Byte(data, 4);
                val = val >> 6;
                val = val & 0x03;
                switchState = Vehicle.SwitchStates.values()[val];
                if (switchState != Vehicle.SwitchStates.NA) {
                    Vehicle.CruiseAccel = switchState;
                    vehicleData.cruiseAccel = Vehicle.CruiseAccel;
                }

                Vehicle.CruiseControlStates ccState;
                // Cruise state is the 3-bit field in bits 5-7 of byte 6; 0xA0 shifted right by 5
                // and masked gives 5.
                val = Helper.CAN2Byte(data, 6);
                val = val >> 5;
                val = val & 0x07;
                ccState = Vehicle.CruiseControlStates.values()[val];
                if (ccState != Vehicle.CruiseControlStates.NA) {
                    Vehicle.CruiseState = ccState;
                    vehicleData.cruiseState = Vehicle.CruiseState;
                }

                break;
            case FuelEconomy:
                if (!Helper.IsHexFF16(data, 0)) {
                    addRequestedPid(J1587.PIDs.FuelRate);
                    // 0.05 per bit, so raw 400 gives 20.0.
                    Vehicle.FuelRate = Helper.CAN2Int16(data, 0) * 0.05f;
                    vehicleData.fuelRate = Vehicle.FuelRate;
                }

                if (!Helper.IsHexFF16(data, 2)) {
                    addRequestedPid(J1587.PIDs.InstFuelEcon);
                    // Both fuel economy fields divide by 512: raw 2048 gives 4.0.
                    Vehicle.InstFuelEcon = Helper.CAN2Int16(data, 2) / 512.0f;
                    vehicleData.instFuelEcon = Vehicle.InstFuelEcon;
                }

                if (!Helper.IsHexFF16(data, 4)) {
                    addRequestedPid(J1587.PIDs.AvgFuelEcon);
                    Vehicle.AvgFuelEcon = Helper.CAN2Int16(data, 4) / 512.0f;
                    vehicleData.avgFuelEcon = Vehicle.AvgFuelEcon;
                }

                if (!Helper.IsHexFF(data, 6)) {
                    addRequestedPid(J1587.PIDs.ThrottlePos);
                    Vehicle.ThrottlePos = Helper.CAN2Byte(data, 6) * 0.4f;
                    vehicleData.throttlePos = Vehicle.ThrottlePos;
                }
                break;
            case InletExhaustCond:
                if (!Helper.IsHexFF(data, 1)) {
                    addRequestedPid(J1587.PIDs.IntakePressure);
                    // Pressure is 2 per bit and temperature has a -40 offset: raw 50 gives 100.0
                    // and raw 65 gives 25.0.
                    Vehicle.IntakePressure = Helper.CAN2Byte(data, 1) * 2.0f;
                    vehicleData.intakePressure = Vehicle.IntakePressure;
                }

                if (!Helper.IsHexFF(data, 2)) {
                    addRequestedPid(J1587.PIDs.IntakeTemp);
                    Vehicle.IntakeTemp = Helper.CAN2Byte(data, 2) - 40.0f;
                    vehicleData.intakeTemp = Vehicle.IntakeTemp;
                }
                break;
            case EngineFluidLevPres:
                if (!Helper.IsHexFF(data, 3)) {
                    addRequestedPid(J1587.PIDs.OilPressure);
                    // The int casts drop any fraction; oil uses 4 per bit (raw 100 gives 400) and
                    // coolant pressure uses 2 per bit.
                    Vehicle.OilPressure = (int)(Helper.CAN2Byte(data, 3) * 4.0f);
                    vehicleData.oilPressure = Vehicle.OilPressure;
                }

                if (!Helper.IsHexFF(data, 6)) {
                    addRequestedPid(J1587.PIDs.CoolantPressure);
                    Vehicle.CoolantPressure = (int)(Helper.CAN2Byte(data, 6) * 2.0f);
                    vehicleData.coolantPressure = Vehicle.CoolantPressure;
                }

                if (!Helper.IsHexFF(data, 7)) {
                    addRequestedPid(J1587.PIDs.CoolantLevel);
                    Vehicle.CoolantLevel = Helper.CAN2Byte(data, 7) * 0.4f;
                    vehicleData.coolantLevel = Vehicle.CoolantLevel;
                }
                break;
            case HiResVehicleDist:
                if (!Helper.IsHexFF32(data, 0)) {
                    // 5 per bit from byte 0. Setting HiResDistance or HiResOdometer here keeps the
                    // coarse VehicleDist case from overwriting Distance or Odometer once the
                    // stored value is non-negative.
                    float val32 = Helper.CAN2Int32(data, 0) * 5.0f;
                    if (source == Sources.Engine.getValue()) {
                        addRequestedPid(J1587.PIDs.Distance);
                        Vehicle.Distance = val32;
                        Vehicle.HiResDistance = val32;
                        vehicleData.distance = val32;
                    }
                    else if (source != Sources.Engine2.getValue()) {
                        addRequestedPid(J1587.PIDs.Distance);
                        Vehicle.Odometer = val32;
                        Vehicle.HiResOdometer = val32;
                        vehicleData.odometer = val32;
                    }
                }
                break;
            case EngineHoursRevolutions:
                if (!Helper.IsHexFF32(data, 0)) {
                    addRequestedPid(J1587.PIDs.TotalHours);
                    // 0.05 per bit: raw 20000 gives 1000.0.
                    Vehicle.TotalHours = Helper.CAN2Int32(data, 0) * 0.05f;
                    vehicleData.totalHours = Vehicle.TotalHours;
                }
                break;
            case IdleOperation:
                // Idle hours come from byte 4 and idle fuel from byte 0, the reverse of the byte
                // order in which they are handled.
                if (!Helper.IsHexFF32(data, 4)) {
                    addRequestedPid(J1587.PIDs.IdleHours);
                    Vehicle.IdleHours = Helper.CAN2Int32(data, 4) * 0.05f;
                    vehicleData.idleHours = Vehicle.IdleHours;
                }

                if (!Helper.IsHexFF32(data, 0)) {
                    addRequestedPid(J1587.PIDs.IdleFuelUsed);
                    Vehicle.IdleFuelUsed = Helper.CAN2Int32(data, 0) * 0.5f;
                    vehicleData.idleFuelUsed = Vehicle.IdleFuelUsed;
                }
                break;
            case FuelConsumption:
                if (!Helper.IsHexFF32(data, 4)) {
                    addRequestedPid(J1587.PIDs.FuelUsed);
                    Vehicle.FuelUsed = Helper.CAN2Int32(data, 4) * 0.5f;
                    vehicleData.fuelUsed = Vehicle.FuelUsed;
                }
                break;
            case HiResFuelConsumption:
                if (!Helper.IsHexFF32(data, 4)) {
                    addRequestedPid(J1587.PIDs.FuelUsed);
                    // 0.001 per bit, so raw 1500000 gives 1500.0. It is stored apart from
                    // FuelUsed, although both cases record the FuelUsed PID.
                    Vehicle.HiResFuelUsed = Helper.CAN2Int32(data, 4) * 0.001f;
                    vehicleData.hiResFuelUsed = Vehicle.HiResFuelUsed;
                }
                break;
            case DashDisplay:
                if (!Helper.IsHexFF(data, 1)) {
                    addRequestedPid(J1587.PIDs.FuelLevel);
                    // Both tank levels use 0.4 per bit; only the primary level records a PID.
                    Vehicle.PrimaryFuelLevel = Helper.CAN2Byte(data, 1) * 0.4f;
                    vehicleData.primaryFuelLevel = Vehicle.PrimaryFuelLevel;
                }

                if (!Helper.IsHexFF(data, 7)) {
                    Vehicle.SecondaryFuelLevel = Helper.CAN2Byte(data, 7) * 0.4f;
                    vehicleData.secondaryFuelLevel = Vehicle.SecondaryFuelLevel;
                }
                break;
            case EngineTemp:
                if (!Helper.IsHexFF(data, 0)) {
                    addRequestedPid(J1587.PIDs.CoolantTemp);
                    Vehicle.CoolantTemp = Helper.CAN2Byte(data, 0) - 40.0f;
                    vehicleData.coolantTemp = Vehicle.CoolantTemp;
                }

                if (!Helper.IsHexFF16(data, 2)) {
                    addRequestedPid(J1587.PIDs.OilTemp);
                    // 0.03125 per bit minus 273: raw 12000 gives 102.0. TransmissionFluids uses
                    // the same scale from byte 4.
                    Vehicle.OilTemp = Helper.CAN2Int16(data, 2) * 0.03125f - 273.0f;
                    vehicleData.oilTemp = Vehicle.OilTemp;
                }
                break;
            case TransmissionFluids:
                if (!Helper.IsHexFF16(data, 4)) {
                    addRequestedPid(J1587.PIDs.TransTemp);
                    Vehicle.TransTemp = Helper.CAN2Int16(data, 4) * 0.03125f - 273.0f;
                    vehicleData.transTemp = Vehicle.TransTemp;
                }
                break;
            case CruiseControlSpeedSetup:
                if (!Helper.IsHexFF(data, 0)) {
                    addRequestedPid(J1587.PIDs.MaxSpeed);
                    // Two readings of maximum speed, a whole-unit byte and a 16-bit value divided
                    // by 256, both record the MaxSpeed PID.
                    Vehicle.MaxSpeed = Helper.CAN2Byte(data, 0);
                    vehicleData.maxSpeed = Vehicle.MaxSpeed;
                }

                if (!Helper.IsHexFF16(data, 3)) {
                    addRequestedPid(J1587.PIDs.MaxSpeed);
                    Vehicle.HiResMaxSpeed = Helper.CAN2Int16(data, 3) / 256.0f;
                    vehicleData.hiResMaxSpeed = Vehicle.HiResMaxSpeed;
                }
                break;
            case Brakes:
                if (!Helper.IsHexFF(data, 0)) {
                    addRequestedPid(J1587.PIDs.BrakeAppPressure);
                    // Each brake pressure is 4 per bit, so raw 150 gives 600.0.
                    Vehicle.BrakeAppPressure = Helper.CAN2Byte(data, 0) * 4.0f;
                    vehicleData.brakeAppPressure = Vehicle.BrakeAppPressure;
                }

                if (!Helper.IsHexFF(data, 1)) {
                    addRequestedPid(J1587.PIDs.BrakePrimaryPressure);
                    Vehicle.Brake1AirPressure = Helper.CAN2Byte(data, 1) * 4.0f;
                    vehicleData.brake1AirPressure = Vehicle.Brake1AirPressure;
                }

                if (!Helper.IsHexFF(data, 2)) {
                    addRequestedPid(J1587.PIDs.BrakeSecondaryPressure);
                    Vehicle.Brake2AirPressure = Helper.CAN2Byte(data, 2) * 4.0f;
                    vehicleData.brake2AirPressure = Vehicle.Brake2AirPressure;
                }
                break;
            case VehicleElectricalPower:
                if (!Helper.IsHexFF16(data, 4)) {
                    addRequestedPid(J1587.PIDs.Charging);
                    // 0.05 per bit: raw 280 gives 14.0.
                    Vehicle.BatteryPotential = Helper.CAN2Int16(data, 4) * 0.05f;
                    vehicleData.batteryPotential = Vehicle.BatteryPotential;
                }
                break;
            case VehicleId:
                // Sources.forValue returns null for an unlisted address; updateVin and
                // updateComponentId then take their non-engine paths.
                updateVin(Sources.forValue(source), data);
                break;
            case ComponentId:
                updateComponentId(Sources.forValue(source), data);
                break;
            case TP_CM_BAM:
                // The transport PGN values are TP_CM (60416) or TP_DT (60160) plus a destination
                // address: plus 255 for a broadcast, or plus 43, the RenteDex address, for
                // connection mode. Only those two destinations reach these cases.
                getBam(source, data);
                break;
            case TP_DT_BAM:
                getBamData(source, data);
                break;
            case TP_CM_RTS:
                getRts(source, data);
                break;
            case TP_DT_RTS:
                getRtsData(source, data);
                break;
            case DM1:
                // The first DM1 from the simulator switches to the long retrieval interval
                if (source == Sources.Simulator.getValue() && !RenteDex.longRetrievalInterval) {
                    RenteDex.longRetrievalInterval = true;
                    getBam(source, data);
                }
                else {
                    getFaults(source, data);
                }
                break;
        }
    }

    private void storeReceived(int source, int pgn, byte[] data) {
        // Transport frames and Ping are not stored; after a completed transfer, PGNData holds the
        // reassembled payload that the nested processPgn call stored.
        switch (PGNs.forValue(pgn)) {
            case TP_CM_BAM:
            case TP_DT_BAM:
            case TP_CM_RTS:
            case TP_DT_RTS:
            case Ping:
                break;
            default:
                RenteDex.ReceivedPGN rpgn = RenteDex.PGNData;
                rpgn.PGN = pgn;
                rpgn.Source = source;
                // The copy gives PGNData its own array, independent of the caller's buffer.
                rpgn.Data = new byte[data.length];
                System.arraycopy(data, 0, rpgn.Data, 0, data.length);
                break;
        }
    }

    /**
     * Address 0 sets EngineVIN, address 1 is ignored, and any other sender sets VIN and becomes
     * vinSource. Each VIN is taken once until reset, with every '*' removed, and the method
     * returns true only when it stored a value.
     */
    private boolean updateVin(Sources source, byte[] data) {
        if (engineVinReceived && vinReceived) return false;

        renteDex.currentOperation = renteDex.currentOperation + ", UpdateVIN";

        if (source == Sources.Engine) {
            if (!engineVinReceived) {
                addRequestedPid(J1587.PIDs.VIN);
                Vehicle.EngineVIN = Helper.CAN2String(data).replace("*", "");
                engineVinReceived = true;
                return true;
            }
        }
        else if (source != Sources.Engine2) {
            if (!vinReceived) {
                vinSource = source;
                addRequestedPid(J1587.PIDs.VIN);
                Vehicle.VIN = Helper.CAN2String(data).replace("*", "");
                vinReceived = true;
                return true;
            }
        }
        return false;
    }

    /**
     * The payload splits at '*' into make, model, serial number and unit number, and a missing
     * part becomes "NA". Engine parts fill the Engine fields once; vehicle parts are taken once,
     * only from vinSource, Cab, Body or Instruments.
     */
    private boolean updateComponentId(Sources source, byte[] data) {
        if (engineMakeReceived && makeReceived) return false;

        renteDex.currentOperation = renteDex.currentOperation + ", UpdateComponentId";
        // String.split drops trailing empty strings: "A*B" gives make A, model B and "NA" for the
        // rest; "***" gives no parts at all; "" gives one empty part.
        String[] idParts = Helper.CAN2String(data).split("\\*");

        if (source == Sources.Engine) {
            if (!engineMakeReceived) {
                if (idParts.length > 0) {
                    Vehicle.EngineMake = idParts[0];
                    // An empty make with nothing after it is stored as "NA" and leaves the flag
                    // unset, so a later ComponentId can still fill it. An empty make followed by
                    // other parts is kept empty and does count as received.
                    if (Vehicle.EngineMake.equals("") && idParts.length == 1)
                        Vehicle.EngineMake = "NA";
                    else
                        engineMakeReceived = true;
                }
                else
                    Vehicle.EngineMake = "NA";

                if (idParts.length > 1)
                    Vehicle.EngineModel = idParts[1];
                else
                    Vehicle.EngineModel = "NA";

                if (idParts.length > 2)
                    Vehicle.EngineSerialNo = idParts[2];
                else
                    Vehicle.EngineSerialNo = "NA";

                if (idParts.length > 3)
                    Vehicle.EngineUnitNo = idParts[3];
                else
                    Vehicle.EngineUnitNo = "NA";

                return true;
            }
        }
        else if (source == J1939.vinSource || source == Sources.Cab || source == Sources.Body || source == Sources.Instruments) {
            if (!makeReceived) {
                if (idParts.length > 0) {
                    Vehicle.Make = idParts[0];
                    if (Vehicle.Make.equals("") && idParts.length == 1)
                        Vehicle.Make = "NA";
                    else
                        makeReceived = true;
                }
                else
                    Vehicle.Make = "NA";

                if (idParts.length > 1)
                    Vehicle.Model = idParts[1];
                else
                    Vehicle.Model = "NA";

                if (idParts.length > 2)
                    Vehicle.SerialNo = idParts[2];
                else
                    Vehicle.SerialNo = "NA";

                if (idParts.length > 3)
                    Vehicle.UnitNo = idParts[3];
                else
                    Vehicle.UnitNo = "NA";

                return true;
            }
        }

        return false;
    }

    // Records a J1587 PID as available while collecting
    private void addRequestedPid(J1587.PIDs pid) {
        // Recorded only while collecting, not paused and J1587.allowRequests is false; contains
        // compares boxed values with equals, so each PID appears once.
        if (collecting && !paused && !J1587.allowRequests) {
            int value = pid.getValue();
            if (!requestedPids.contains(value))
                requestedPids.add(value);
        }
    }

    /**
     * Opens a broadcast reassembly session for the sender after validating the announced size.
     */
    private void getBam(int source, byte[] data) {
        // data[0] = Control byte
        // data[1] = total message size, LSB
        // data[2] = total message size, MSB
        // data[3] = total number of packets
        // data[4] = packets per message (always 255)
        // data[5] = PGN of packets followed
        // data[6] = PGN of packets followed
        // data[7] = PGN of packets followed

        renteDex.currentOperation = renteDex.currentOperation + ", Get_BAM";

        // The old session is dropped before any check, so an abort or an invalid announcement
        // still ends an unfinished transfer from that source.
        bamSessions.remove(source);

        // Only bytes 5 and 6 form the PGN; byte 7 is ignored. For example, 0xCA and 0xFE give
        // 0xFECA, which is 65226 (DM1).
        int pgn = (Helper.JavaUnsignedByte(data[6]) << 8) + Helper.JavaUnsignedByte(data[5]);
        // A control byte of 255 is an abort, so no session is opened.
        if (Helper.JavaUnsignedByte(data[0]) == 255) return;

        byte totalPackets = data[3];
        short totalLength = (short)(((Helper.JavaUnsignedByte(data[2]) << 8) | Helper.JavaUnsignedByte(data[1])));
        if (!isValidTpSize(totalPackets, totalLength)) return;

        bamPackets = bamSessions.create(source);
        bamPackets.PGN = pgn;
        bamPackets.NofPackets = totalPackets;
        bamPackets.DataLength = totalLength;
        // Packets are numbered from 1, and NextPacketNo is the only number accepted next.
        bamPackets.NextPacketNo = 1;
        bamPackets.DataPackets.clear();
    }

    /**
     * Stores one data-transfer frame in the sender's broadcast session. It returns true only when
     * this frame completes the payload and processPgn runs; otherwise it returns false.
     */
    private boolean getBamData(int source, byte[] data) {
        renteDex.currentOperation = renteDex.currentOperation + ", Get_BAM_Data";

        bamPackets = bamSessions.get(source);
        if (bamPackets == null) return false;
        // Packets must arrive as 1, 2, 3 and so on. A number below NextPacketNo is a repeat and is
        // ignored, while a gap or a number past NofPackets discards the session, so later frames
        // of that transfer find no session.
        if (data[0] != bamPackets.NofPackets || bamPackets.NextPacketNo <= bamPackets.NofPackets) {
            if (data[0] < bamPackets.NextPacketNo) return false;
            if (data[0] != bamPackets.NextPacketNo || data[0] > bamPackets.NofPackets) {
                bamSessions.remove(source);
                return false;
            }
        }

        lastPacket = new byte[7];

        System.arraycopy(data, 1, lastPacket, 0, 7);
        // NextPacketNo - 1 equals the list's current size here, so this appends in sequence order.
        bamPackets.DataPackets.add(bamPackets.NextPacketNo - 1, lastPacket);

        bamPackets.NextPacketNo++;
        if (bamPackets.NextPacketNo <= bamPackets.NofPackets) return false;

        int j = 0;
        // For example, 17 bytes in 3 packets join into 21 bytes, and the first 17 are kept, which
        // drops the padding of the last packet.
        byte[] packets = new byte[bamPackets.NofPackets * 7];

        for (byte[] pPacket : bamPackets.DataPackets) {
            System.arraycopy(pPacket, 0, packets, j, pPacket.length);
            j += pPacket.length;
        }

        byte[] pgnData = new byte[bamPackets.DataLength];
        System.arraycopy(packets, 0, pgnData, 0, pgnData.length);
        // The session leaves the map before decoding, while the local bamPackets reference still
        // supplies its PGN.
        bamSessions.remove(source);

        return processPgn(source, bamPackets.PGN, pgnData);
    }

    /**
     * Answers a connection-mode announcement. A valid one opens a session and sends the first
     * clear-to-send, an invalid size gets an abort, and an abort from the sender (control byte
     * 255) triggers a new request for the same PGN.
     */
    private void getRts(int source, byte[] data) {
        // data[0] = Control byte
        // data[1] = total message size, LSB
        // data[2] = total message size, MSB
        // data[3] = total number of packets
        // data[4] = maximum number of packets allowed in CTS
        // data[5] = PGN of packets followed
        // data[6] = PGN of packets followed
        // data[7] = PGN of packets followed

        renteDex.currentOperation = renteDex.currentOperation + ", Get_RTS";

        rtsSessions.remove(source);

        int pgn = (Helper.JavaUnsignedByte(data[6]) << 8) + Helper.JavaUnsignedByte(data[5]);

        if (Helper.JavaUnsignedByte(data[0]) != 255) {
            byte totalPackets = data[3];
            short totalLength = (short)(((Helper.JavaUnsignedByte(data[2]) << 8) | Helper.JavaUnsignedByte(data[1])));
            if (!isValidTpSize(totalPackets, totalLength)) {
                sendTpAbort(source, pgn);
                return;
            }

            rtsPackets = rtsSessions.create(source);
            rtsPackets.PGN = pgn;
            rtsPackets.NofPackets = totalPackets;
            rtsPackets.DataLength = totalLength;

            byte nofPackets = 1;
            // With sendAllPackets the first clear-to-send asks for every packet; otherwise it asks
            // for one, and getRtsData asks for each following packet.
            if (RenteDex.sendAllPackets) nofPackets = rtsPackets.NofPackets;

            rtsPackets.NextPacketNo = 1;
            rtsPackets.DataPackets.clear();
            sendTpCm(source, rtsPackets.PGN, rtsPackets.NextPacketNo, nofPackets);
        }
        else
            sendTpRequest(source, pgn);
    }

    /**
     * byte and short are signed, so more than 127 packets or more than 32767 bytes read as
     * negative and fail. Each packet carries 7 bytes: 17 bytes in 3 packets passes (up to 21), but
     * 17 bytes in 2 packets fails.
     */
    private boolean isValidTpSize(byte totalPackets, short totalLength) {
        return totalPackets >= 1 && totalLength >= 0 && totalLength <= totalPackets * 7;
    }

    private boolean getRtsData(int source, byte[] data) {
        renteDex.currentOperation = renteDex.currentOperation + ", Get_RTS_Data";

        rtsPackets = rtsSessions.get(source);
        if (rtsPackets == null) return false;

        // Ordering works as in getBamData, but a gap also sends an abort and re-requests the whole
        // PGN; both use the PGN of the session just removed.
        if (data[0] != rtsPackets.NofPackets || rtsPackets.NextPacketNo <= rtsPackets.NofPackets) {
            if (data[0] < rtsPackets.NextPacketNo) return false;
            if (data[0] != rtsPackets.NextPacketNo) {
                rtsSessions.remove(source);
                sendTpAbort(source, rtsPackets.PGN);
                sendTpRequest(source, rtsPackets.PGN);
                return false;
            }
        }

        lastPacket = new byte[7];
        System.arraycopy(data, 1, lastPacket, 0, 7);
        // As in getBamData, the index equals the list size, so the packet is appended.
        rtsPackets.DataPackets.add(rtsPackets.NextPacketNo - 1, lastPacket);
        rtsPackets.NextPacketNo++;
        if (rtsPackets.NextPacketNo <= rtsPackets.NofPackets) {
            // One packet at a time: after each stored packet, a clear-to-send names the next
            // packet number, unless sendAllPackets already asked for all of them.
            if (!RenteDex.sendAllPackets)
                sendTpCm(source, rtsPackets.PGN, rtsPackets.NextPacketNo, 1);
            return false;
        }

        // The finished transfer is reported back to the sender with control byte 0x13, echoing the
        // byte count and packet count, before the payload is decoded.
        sendTpCmBam(source, rtsPackets.PGN, rtsPackets.DataLength, rtsPackets.NofPackets);

        byte[] pgnData;
        byte[] packets;
        int j = 0;

        packets = new byte[rtsPackets.NofPackets * 7];
        for (byte[] pPacket : rtsPackets.DataPackets) {
            System.arraycopy(pPacket, 0, packets, j, pPacket.length);
            j += pPacket.length;
        }

        pgnData = new byte[rtsPackets.DataLength];
        System.arraycopy(packets, 0, pgnData, 0, pgnData.length);

        rtsSessions.remove(source);
        return processPgn(source, rtsPackets.PGN, pgnData);
    }

    /**
     * Converts one DM1 payload from a source into Vehicle.faults entries and merges its lamp bytes
     * into faultFlags.
     */
    private void getFaults(int source, byte[] data) {
        // data[0] = lamp status
        // data[1] = lamp flash status
        // each fault is 4 bytes from data[2]: SPN (2 bytes), SPN high bits + FMI, occurrence count

        renteDex.currentOperation = renteDex.currentOperation + ", GetFaults";

        // Faults from this source are cleared first, so each DM1 replaces the previous one, and a
        // DM1 with no valid entries leaves the source with none.
        Vehicle.removeFaultsFromSource(source);
        faultCount = countFaults(data);

        if (faultCount == 0) return;

        byte[] lightBytes = new byte[2];
        lightBytes[0] = (byte) Helper.JavaUnsignedByte(data[0]);
        lightBytes[1] = (byte) Helper.JavaUnsignedByte(data[1]);
        faultFlags[0] = (byte) (Helper.JavaUnsignedByte(faultFlags[0]) | Helper.JavaUnsignedByte(lightBytes[0]));
        faultFlags[1] = (byte) (Helper.JavaUnsignedByte(faultFlags[1]) | Helper.JavaUnsignedByte(lightBytes[1]));

        int spnFull, i = 2;
        int spn;
        int fmi;
        int occur;
        boolean conv;
        // Only whole 4-byte groups after the two lamp bytes are read: an 8-byte frame gives 1
        // entry and a 14-byte reassembled payload gives 3.
        int nFaults = (data.length - 2) / 4;
        for (int j = 0; j < nFaults; j++) {
            if (isValidFault(data, i)) {
                spn  = Helper.JavaUnsignedByte(data[i]) | (Helper.JavaUnsignedByte(data[i + 1]) << 8);
                // The top three bits of the third byte, times 2048, become SPN bits 16-18. For
                // example, a third byte of 0x23 adds 65536 to the 16-bit part and leaves FMI 3.
                spnFull = spn + (((Helper.JavaUnsignedByte(data[i + 2])) & 0xE0) * 2048);

                fmi = Helper.JavaUnsignedByte(data[i + 2]) & 0x1F; // fmi = faultbyte3 & 0b00011111
                occur = Helper.JavaUnsignedByte(data[i + 3]) & 0x7F; // occur = faultbyte4 & 0b01111111
                // Bit 7 of the occurrence byte, shifted down to 0 or 1, becomes the conversion
                // flag.
                conv = Helper.CAN2Bool((byte)(Helper.JavaUnsignedByte(data[i + 3]) >> 7)); // conv = faultbyte4 bit 8

                Vehicle.FaultItems fault = new Vehicle.FaultItems(source, spnFull, fmi, occur, conv, false);
                Vehicle.faults.add(fault);
            }

            i += 4;
        }
    }

    /**
     * An entry counts as empty when its first three bytes are all zero or all 0xFF; the occurrence
     * byte is not checked. getData zero-pads short frames, so padding yields skipped all-zero
     * entries.
     */
    private boolean isValidFault(byte[] data, int start) {
        short b1 = Helper.JavaUnsignedByte(data[start]);
        short b2 = Helper.JavaUnsignedByte(data[start + 1]);
        short b3 = Helper.JavaUnsignedByte(data[start + 2]);

        if (b1 == 0 && b2 == 0 && b3 == 0) return false;
        if (b1 == 255 && b2 == 255 && b3 == 255) return false;

        return true;
    }

    /**
     * Walks the same 4-byte groups with the same test as getFaults, so the count equals the number
     * of entries getFaults adds.
     */
    private int countFaults(byte[] data) {
        // Add 1 to faults for each SPN/FMI combination;
        // Begin at data index 2, the first byte of 1st fault item;
        // Increment index by 4 for each fault;
        int faults = 0;
        int i = 2;
        int nFaults = (data.length - 2) / 4;
        for (int j = 0; j < nFaults; j++) {
            if (isValidFault(data, i))
                faults++;
            i += 4;
        }
        return faults;
    }

    //////////////////////////////////////////////////////////////////////////////////
    // END PROCESS CODE
    //////////////////////////////////////////////////////////////////////////////////

    protected final void reset() {
        // Clears the once-only identification flags, rebuilds the fault PGN and source lists,
        // resets vehicleData and replaces faultFlags. requestedPids and vinSource are left as they
        // are.
        vinReceived = false;
        engineVinReceived = false;
        makeReceived = false;
        engineMakeReceived = false;

        // New arrays are built on each call, so any code holding the previous array keeps its old
        // contents.
        faultPgnIds = new int[5];
        faultPgnIds[0] = PGNs.DM1.getValue();
        faultPgnIds[1] = PGNs.DM2.getValue();
        faultPgnIds[2] = PGNs.DM4.getValue();
        faultPgnIds[3] = PGNs.VehicleId.getValue();
        faultPgnIds[4] = PGNs.ComponentId.getValue();

        sourceIds = new int[2];
        sourceIds[0] = Sources.Exhaust.getValue();
        sourceIds[1] = Sources.Retarder.getValue();

        vehicleData.reset();
        faultFlags = new byte[2];
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // UPDATE VEHICLE DATA
    ///////////////////////////////////////////////////////////////////////////////////

    protected final boolean request(Sources source, PGNs pgn) {
        // The enum overloads pass their numeric values through.
        return request(source.getValue(), pgn.getValue());
    }

    protected final boolean request(Sources source, PGNs pgn, long interval, boolean updateVehData) {
        return request(source.getValue(), pgn.getValue(), interval, updateVehData);
    }

    protected final boolean request(int source, int pgn) {
        // No interval, request type Always and no vehicle-data update; the connection check
        // happens inside requestPgn.
        return requestPgn(source, pgn, 0, RequestTypes.Always, false);
    }

    protected final boolean request(int source, int pgn, long interval, boolean updateVehData) {
        if (!comm.IsConnected) return false;
        // RenteDex picks the request type from the interval before the AddPGN command is built.
        return requestPgn(source, pgn, interval, renteDex.requestTypeForInterval(interval), updateVehData);
    }

    protected final boolean request(Sources source, PGNs pgn, long interval, RequestTypes requestType, boolean updateVehData) {
        return requestPgn(source.getValue(), pgn.getValue(), interval, requestType, updateVehData);
    }

    /**
     * Builds and sends the AddPGN command. For a Synchronized request it then blocks until a frame
     * with that PGN and source is stored, or until the wait runs out.
     */
    protected final boolean requestPgn(int source, int pgn, long interval, RequestTypes requestType, boolean updateVehData) {
        if (!comm.IsConnected) return false;

        int checkSynced = 0;
        int checkSource = 0;

        // The adapter receives a Synchronized request as OnceOnly. checkSynced stays 0 for every
        // other type, and that 0 is what later skips the wait.
        if (requestType == RequestTypes.Synchronized) {
            checkSynced = pgn;
            checkSource = source;
            // PGNData is cleared before sending, so a frame that arrived earlier cannot satisfy
            // the wait.
            RenteDex.PGNData.PGN = -1;
            RenteDex.PGNData.Source = -1;
            requestType = RequestTypes.OnceOnly;
        }

        // The eleventh byte is present only when the adapter expects the supported flag.
        int dataLength = 10;
        if (Adapter.sendsSupportedFlag) dataLength = 11;

        // [0] AddPGN command
        // [1] Source
        // [2] PGN
        // [3] PGN
        // [4] Priority
        // [5] Supports 29-bit ids
        // [6] Update vehicle data
        // [7] Request Type
        // [8] Scan Interval 1
        // [9] Scan Interval 2
        // [10] isSupported
        byte[] buffer = new byte[dataLength];
        buffer[0] = (byte) RenteDex.BFIDs.AddPGN.getValue();
        buffer[1] = (byte) source;

        byte[] pgnBytes = Helper.Short2Bytes(pgn);
        buffer[2] = pgnBytes[0];
        buffer[3] = pgnBytes[1];

        buffer[4] = 6; // J1939 Priority
        buffer[5] = 0; // Not 29-bit

        buffer[6] = Helper.Bool2CAN(updateVehData);
        buffer[7] = (byte)requestType.getValue();

        long millis = interval;

        // A vehicle-data request with interval 0 defaults to 1000 ms, or to 5000 ms once
        // longRetrievalInterval has been set by a Ping or the simulator's first DM1.
        if (updateVehData && interval == 0) {
            if (RenteDex.longRetrievalInterval) millis = 5000;
            else millis = 1000;
        }
        // Values outside 0 to 65534 become 0 before the two-byte conversion; for example, 70000 is
        // sent as 0.
        if (millis < 0 || millis >= 65535) millis = 0;

        byte[] intervalBytes = Helper.Short2Bytes((int) millis);

        buffer[8] = intervalBytes[0];
        buffer[9] = intervalBytes[1];

        if (Adapter.sendsSupportedFlag) {
            boolean pidSupported = false;
            // The flag is set only for one of the eight decoded PGNs that is not requested with
            // vehicle-data update.
            if (!updateVehData && isSupportedPgn(pgn))
                pidSupported = true;
            buffer[10] = Helper.Bool2CAN(pidSupported);
        }

        comm.SendData(buffer);

        if (checkSynced == 0) return true;

        // The parameter is reused as the remaining wait in milliseconds.
        interval = RenteDex.synchronizedInterval;

        // wait for the synchronized PGN from the requested source (any source when Global)
        do {
            // The loop polls every 10 ms, and a request to Global accepts any sender. A
            // synchronizedInterval of 100 gives 11 checks over about 110 ms; the method returns
            // false on timeout or disconnection.
            if (checkSynced == RenteDex.PGNData.PGN &&
                    (checkSource == RenteDex.PGNData.Source || checkSource == Sources.Global.getValue()))
                return true;

            if (!comm.IsConnected) break;
            Helper.Sleep(10);
        } while ((interval -= 10) >= 0);

        return false;
    }

    public final void Dispose() {
    }

    protected final void remove(Sources source, PGNs pgn) {
        removePgn(source.getValue(), pgn.getValue());
    }

    /**
     * Sends the five-byte RemovePGN command: command, source, two PGN bytes and a zero for 29-bit
     * ids. Nothing is sent while disconnected.
     */
    protected final void removePgn(int source, int pgn) {
        if (!comm.IsConnected) return;

        byte[] buffer = new byte[5]; // length of packet
        buffer[0] = (byte) RenteDex.BFIDs.RemovePGN.getValue();     // Command
        buffer[1] = (byte) source;  // Source ID
        byte[] pgnBytes = Helper.Short2Bytes(pgn);
        buffer[2] = pgnBytes[0];    // PGN
        buffer[3] = pgnBytes[1];    // PGN
        buffer[4] = 0;              // Not 29-bit

        comm.SendData(buffer);
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // END VEHICLE DATA
    ///////////////////////////////////////////////////////////////////////////////////


    ///////////////////////////////////////////////////////////////////////////////////
    // TRANSPORT PROTOCOL REQUESTS
    ///////////////////////////////////////////////////////////////////////////////////

    protected final void requestDm11() {
        // Addressed to Global (255), so the request goes out on PGN 59904 + 255 = 60159.
        sendTpRequest(Sources.Global.getValue(), PGNs.DM11.getValue());
    }

    /**
     * Adapter packet layout: [1] source, [2..3] PGN, [4] priority, [5] offset, [6] data length,
     * then the data. Always returns processPgn's result.
     */
    protected final boolean getData(byte[] dataPacket) {
        renteDex.currentOperation = "J1939.GetData";
        int j;

        byte[] data = new byte[8]; // J1939 data is up to 8 bytes
        byte priority, offset;
        short sourceAddress;
        int pgnNumber;

        sourceAddress = Helper.JavaUnsignedByte(dataPacket[1]);
        pgnNumber = Helper.BytesToUInt16(dataPacket, 2);
        priority = dataPacket[4];
        offset = dataPacket[5];

        j = Helper.JavaUnsignedByte(dataPacket[6]);
        // The copy length is capped by 8 and by the bytes present. A packet declaring 8 bytes but
        // only 12 long copies 5 bytes and leaves 3 zeros. A packet shorter than 7 bytes makes the
        // length negative, and arraycopy throws.
        j = Math.min(j, Math.min(data.length, dataPacket.length - 7));
        System.arraycopy(dataPacket, 7, data, 0, j);

        // data is always 8 bytes, so decoders can read up to index 7 even when the frame was
        // shorter.
        return processPgn(sourceAddress, pgnNumber, data);
    }

    protected final void sendTpRequest(int sourceId, int pgnNumber) {
        // Request the given PGN from the source through the TP request PGN
        int pgn = PGNs.TP_REQ.getValue();
        // The destination address goes in the low byte of the request PGN: 59904 + 43 = 59947
        // (TP_REQ_RenteDex) and 59904 + 255 = 60159 (TP_REQ_Global).
        pgn += sourceId;
        byte[] pgnBytes = new byte[8];
        // The requested PGN goes low byte first in bytes 0-1, and the remaining six bytes stay
        // zero.
        pgnBytes[0] = (byte) (pgnNumber & 0xFF);
        pgnBytes[1] = (byte) (pgnNumber >>> 8);

        // Sent from the RenteDex address 43 with priority 6 and interval 0.
        sendPgn(Sources.RenteDex.getValue(), pgn, 0, (byte) 6, pgnBytes);
    }

    /**
     * Sends a clear-to-send for the given packet count and next packet number to the transfer's
     * sender.
     */
    protected final void sendTpCm(int sourceId, int pgn, byte nextPacketNumber, int packetsToSend) {
        byte[] data = new byte[8];

        // The destination is added to TP_CM: sender 0 gives 60416 and sender 17 gives 60433.
        int cmPgn = sourceId + PGNs.TP_CM.getValue();

        // Control byte 0x11 with packets to send and next packet number
        data[0] = 0x11;
        data[1] = (byte) packetsToSend;
        data[2] = nextPacketNumber;
        // Bytes 3-4 are fixed at 0xFF, and byte 7 is always zero, so only the low 16 bits of the
        // PGN are carried.
        data[3] = (byte) 0xFF;
        data[4] = (byte) 0xFF;
        data[5] = (byte)(pgn & 0xFF);
        data[6] = (byte)(pgn >>> 8);
        data[7] = 0x00;

        sendMessage(cmPgn, data);
    }

    /**
     * Sent by getRtsData once every packet of a connection-mode transfer has arrived.
     */
    protected final void sendTpCmBam(int sourceId, int pgn, short payloadLength, byte totalPackets) {
        byte[] data = new byte[8];

        int cmPgn = sourceId + PGNs.TP_CM.getValue();

        // Control byte 0x13 with total byte count and total packets
        data[0] = 0x13;
        // Byte count goes low byte first.
        data[1] = (byte) (payloadLength & 0xFF);
        data[2] = (byte) (payloadLength >>> 8);
        data[3] = totalPackets;
        data[4] = (byte) 0xFF;
        data[5] = (byte)(pgn & 0xFF);
        data[6] = (byte)(pgn >>> 8);
        data[7] = 0x00;

        sendMessage(cmPgn, data);
    }

    /**
     * Sent by getRts for an invalid announced size and by getRtsData on a packet sequence gap.
     */
    protected final void sendTpAbort(int sourceId, int pgn) {
        byte[] data = new byte[8];

        int cmPgn = sourceId + PGNs.TP_CM.getValue();

        // Control byte 0xFF
        data[0] = (byte) 0xFF;
        data[1] = 0x02;
        data[2] = (byte) 0xFF;
        data[3] = (byte) 0xFF;
        data[4] = (byte) 0xFF;
        data[5] = (byte)(pgn & 0xFF);
        data[6] = (byte)(pgn >>> 8);
        data[7] = 0x00;

        sendMessage(cmPgn, data);
    }

    /**
     * Every transport message goes out from address 43 with interval 0 and priority 6.
     */
    protected final void sendMessage(int pgn, byte[] data) {
        sendPgn(Sources.RenteDex.getValue(), pgn, 0, (byte) 6, data);
    }

    /**
     * Builds the SendPGN command: a six-byte header, optional flag and request-type bytes, two
     * interval bytes, an optional supported byte, a length byte and then the data. Nothing is sent
     * while disconnected.
     */
    protected final void sendPgn(int sourceId, int pgn, int interval, byte priority, byte[] data) {
        if (!comm.IsConnected) return;

        RequestTypes requestType;
        int index = 0;              // Byte 0
        byte success = 0;

        byte dataLength = (byte) data.length;

        // The base of 9 is the 6 header bytes plus 2 interval bytes plus 1 length byte; with both
        // adapter options and 8 data bytes the buffer is 20 bytes.
        int packetLength = 9;
        if (Adapter.sendsRequestType) packetLength = 11;
        if (Adapter.sendsSupportedFlag) packetLength++;
        byte[] buffer = new byte[packetLength + dataLength];

        // [0] SendPGN command
        // [1] Source
        // [2] PGN
        // [3] PGN
        // [4] Priority
        // [5] Supports 29-bit ids
        // then the optional flag and request type, the interval (2 bytes),
        // the optional isSupported byte, the data length and the data
        buffer[index++] = (byte) RenteDex.BFIDs.SendPGN.getValue();
        buffer[index++] = (byte) sourceId;

        byte[] pgnBytes = Helper.Short2Bytes(pgn);
        buffer[index++] = pgnBytes[0];
        buffer[index++] = pgnBytes[1];

        buffer[index++] = priority;
        buffer[index++] = 0;

        // The request type comes from the interval, so interval 0 maps to whatever RenteDex
        // returns for 0.
        requestType = renteDex.requestTypeForInterval(interval);

        if (Adapter.sendsRequestType) {
            buffer[index++] = Helper.Bool2CAN(success != 0);
            buffer[index++] = (byte) requestType.getValue();
        }

        byte[] intBytes = Helper.Short2Bytes(interval);
        buffer[index++] = intBytes[0];
        buffer[index++] = intBytes[1];

        if (Adapter.sendsSupportedFlag) {
            boolean pgnSupported = false;
            // For the transport messages this class sends, the PGN is a TP_CM or TP_REQ value plus
            // an address, none of which is among the eight decoded PGNs, so the flag is false.
            if (isSupportedPgn(pgn)) pgnSupported = true;
            buffer[index++] = Helper.Bool2CAN(pgnSupported);
        }

        buffer[index++] = dataLength;

        // The length byte is data.length cast to byte, and exactly that many data bytes are
        // copied.
        System.arraycopy(data, 0, buffer, index, dataLength);

        comm.SendData(buffer);
    }

    /**
     * Map of transfer sessions keyed by source address, so each address has at most one open
     * session per map.
     */
    private class BAMRTS {
        public HashMap<Integer, Packets> sessions = new HashMap<Integer, Packets>();

        /**
         * State of one transfer: the carried PGN, the announced packet count and byte length, the
         * next expected packet number and the 7-byte packets stored so far.
         */
        public class Packets {
            public int PGN;
            public byte NofPackets;
            public short DataLength;
            public byte NextPacketNo;
            public ArrayList<byte[]> DataPackets = new ArrayList<byte[]>();
        }

        /**
         * Replaces any session already open for the source.
         */
        public Packets create(int source) {
            Packets packets = new Packets();
            sessions.put(source, packets);
            return packets;
        }

        /**
         * Returns null when the source has no open session, and callers treat that as "ignore the
         * frame".
         */
        public Packets get(int sourceId) {
            if (sessions.containsKey(sourceId))
                return sessions.get(sourceId);
            return null;
        }

        public void remove(int sourceId) {
            sessions.remove(sourceId);
        }
    }

    /**
     * J1939 source addresses. Global and NA share 255, and forValue checks them in declaration
     * order, so 255 always maps to Global; an unlisted address yields null.
     */
    public enum Sources {
        Engine(0),
        Engine2(1),
        Transmission(3),
        Brakes(11),
        Retarder(15),
        CruiseControl(17),
        Instruments(23),
        Body(33),
        RenteDex(43),
        Cab(49),
        Exhaust(61),
        Global(255),
        Simulator(254),
        NA(255);

        /**
         * The default of 255 is always overwritten by the constructor.
         */
        private int value = 255;

        Sources(int source) {
            this.value = source;
        }

        public static Sources forValue(int value) {
            for (Sources source : values()) {
                if (source.getValue() == value) {
                    return source;
                }
            }
            return null;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * PGN values. The TP_* entries ending in Global, BAM, RenteDex or RTS are base values plus
     * address 255 or 43. TP_REQ and Request share 59904, so forValue returns TP_REQ for it.
     */
    public enum PGNs {
        TP_REQ(59904),
        TP_REQ_Global(60159),
        TP_REQ_RenteDex(59947),
        TP_CM(60416),
        TP_CM_BAM(60671),
        TP_CM_RTS(60459),
        TP_DT(60160),
        TP_DT_BAM(60415),
        TP_DT_RTS(60203),
        TripReset(56832),
        CabMessage(57344),
        Request(59904),
        EEC2(61443),
        EEC1(61444),
        ETC2(61445),
        HiResFuelConsumption(64777),
        AfterTreatment1(64920),
        DEFTank(65110),
        AirPressure(65198),
        GaseousFuelConsumption(65199),
        FuelInformation(65203),
        FanDrive(65213),
        HiResVehicleDist(65217),
        DM1(65226),
        DM2(65227),
        DM3(65228),
        DM4(65229),
        DM5(65230),
        DM6(65231),
        DM11(65235),
        DM12(65236),
        DM13(57343),
        DM24(64950),
        DM25(64951),
        SoftwareId(65242),
        IdleOperation(65244),
        VehicleDist(65248),
        EngineHoursRevolutions(65253),
        FuelConsumption(65257),
        ComponentId(65259),
        VehicleId(65260),
        CruiseControlSpeedSetup(65261),
        EngineTemp(65262),
        EngineFluidLevPres(65263),
        CruiseControlVehSpeed(65265),
        FuelEconomy(65266),
        GPSCoordinates(65267),
        AmbientConditions(65269),
        InletExhaustCond(65270),
        VehicleElectricalPower(65271),
        TransmissionFluids(65272),
        Brakes(65274),
        DashDisplay(65276),
        NonStandard(65534),
        Ping(65535);

        private int value;

        private PGNs(int val) {
            this.value = val;
        }

        /**
         * Linear scan in declaration order; unknown values give NonStandard, never null.
         */
        public static PGNs forValue(int pgn) {
            for (PGNs pgnItem : values()) {
                if (pgnItem.getValue() == pgn)
                    return pgnItem;
            }
            return NonStandard;
        }

        public int getValue() {
            return this.value;
        }
    }
}
