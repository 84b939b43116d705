/*
 * Bridges an adapter link and J1939-style vehicle messages: it packs commands into byte buffers
 * whose first byte is an Adapter.BFIDs code and hands them to BFComm.SendData, and it decodes
 * incoming messages into the static fields of Truck. Inbound data enters through GetData, which
 * unpacks the adapter frame and passes it to ProcessPGN, where a switch on the PGN either scales
 * single-frame fields into Truck or feeds transport-protocol frames into per-source reassembly. A
 * reassembled payload goes back through ProcessPGN, so multi-packet messages such as DM1 and
 * VehicleId are decoded by the same code as single frames. The BAM and RTS session tables, the
 * BAM/RTS/DataPacket fields and the change flags are instance state shared by these methods, while
 * fault decoding shares Truck.FaultCount and Truck.FaultData with the public GetFault accessors.
 * AddReqPGNs has to run before any transport traffic is subscribed.
 */
package com.rentedex.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class J1939 {

    /**
     * Evaluates to 6, the same priority that MonitorPGN writes as the literal 0x06; RequestPGN and
     * every SendPGN call that takes no priority use it.
     */
    private final static byte DefaultPriority = 3 + 3;

    /**
     * Source addresses, stored as ints so that 0xFF (Global) fits; casting to byte when building
     * buffers keeps the low 8 bits.
     */
    public enum Sources {
        Engine(0x00),
        Transmission(0x03),
        Brakes(0x0B),
        Instruments(0x17),
        Body(0x21),
        RenteDex(0x2B),
        Cab(0x31),
        Global(0xFF);

        private int value;

        Sources(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search in declaration order that returns null for any value not listed; callers
         * must handle null, and ProcessPGN rejects it.
         */
        public static Sources forValue(int value) {
            for (Sources source : Sources.values()) {
                if (source.value == value) {
                    return source;
                }
            }
            return null;
        }
    }

    /**
     * PGN numbers kept to 16 bits. The TP variants are a base plus a destination address, for
     * example TP_CM_RTS 0xEC2B = TP_CM 0xEC00 + RenteDex 0x2B and the _BAM forms = base + Global
     * 0xFF.
     */
    public enum PGNs {
        TP_REQ(0xEA00),
        TP_REQ_Global(0xEAFF),
        TP_REQ_RenteDex(0xEA2B),
        TP_CM(0xEC00),
        TP_CM_BAM(0xECFF),
        TP_CM_RTS(0xEC2B),
        TP_DT(0xEB00),
        TP_DT_BAM(0xEBFF),
        TP_DT_RTS(0xEB2B),
        TripReset(0xDE00),
        CabMessage(0xE000),
        Request(0xEA00),
        EEC2(0xF003),
        EEC1(0xF004),
        HiResFuelConsumption(0xFD09),
        AfterTreatment1(0xFD98),
        DEFTank(0xFE56),
        AirPressure(0xFEAE),
        GaseousFuelConsumption(0xFEAF),
        FuelInformation(0xFEB3),
        FanDrive(0xFEBD),
        HiResVehicleDist(0xFEC1),
        DM1(0xFECA),
        DM2(0xFECB),
        DM3(0xFECC),
        DM4(0xFECD),
        DM5(0xFECE),
        DM6(0xFECF),
        DM11(0xFED3),
        DM12(0xFED4),
        DM13(0xDFFF),
        DM24(0xFDB6),
        DM25(0xFDB7),
        SoftwareId(0xFEDA),
        IdleOperation(0xFEDC),
        VehicleDist(0xFEE0),
        EngineHoursRevolutions(0xFEE5),
        FuelConsumption(0xFEE9),
        ComponentId(0xFEEB),
        VehicleId(0xFEEC),
        CruiseControlSpeedSetup(0xFEED),
        EngineTemp(0xFEEE),
        EngineFluidLevPres(0xFEEF),
        CruiseControlVehSpeed(0xFEF1),
        FuelEconomy(0xFEF2),
        AmbientConditions(0xFEF5),
        InletExhaustCond(0xFEF6),
        VehicleElectricalPower(0xFEF7),
        TransmissionFluids(0xFEF8),
        Brakes(0xFEFA),
        DashDisplay(0xFEFC);

        private int value;

        PGNs(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns the first constant declared with the value, so 0xEA00 resolves to TP_REQ and
         * never to Request; returns null for unknown PGNs.
         */
        public static PGNs forValue(int value) {
            for (PGNs pgn : PGNs.values()) {
                if (pgn.value == value) {
                    return pgn;
                }
            }
            return null;
        }
    }

    /**
     * One transport session table for broadcast transfers and one for connection-mode transfers,
     * each keyed by source address.
     */
    private BAMRTS BAMPackets, RTSPackets;
    /**
     * Hold the session most recently created or looked up, and are overwritten on every TP frame,
     * so they are valid only inside the current Get_* call.
     */
    private BAMRTS.Packets BAM, RTS;
    /**
     * Scratch buffer for the 7 payload bytes of the current data frame; each frame gets a new
     * array, so stored packets never alias one another.
     */
    private byte[] DataPacket;

    /**
     * Tracks at most one in-progress multi-packet transfer per source; a new announcement from the
     * same source replaces the old one.
     */
    private class BAMRTS {

        /**
         * Reassembly state: the PGN being carried, the expected packet count, the total byte
         * length, the sequence number still awaited (starting at 1) and the 7-byte payloads in
         * arrival order.
         */
        public class Packets {
            public PGNs PGN;
            public byte NofPackets;
            public short DataLength;
            public byte NextPacketNo;
            public ArrayList<byte[]> DataPackets = new ArrayList<byte[]>();
        }

        public HashMap<Sources, Packets> SourcePackets;

        public BAMRTS() {
            SourcePackets = new HashMap<Sources, Packets>();
        }

        /**
         * Always creates a fresh session and replaces any existing entry for the source, which
         * drops a half-received transfer.
         */
        public Packets AddPacket(Sources Source) {
            Packets Packet = new Packets();
            SourcePackets.put(Source, Packet);
            return Packet;
        }

        /**
         * Returns null when the source has no session, so a data frame arriving without a prior
         * announcement is ignored by the callers.
         */
        public Packets GetPacket(Sources Source) {
            if (SourcePackets.containsKey(Source)) {
                return SourcePackets.get(Source);
            } else {
                return null;
            }
        }
    }

    public Comm BFComm;
    public Adapter BFAdapter;

    /**
     * Cleared at the start of every ProcessPGN call. After a TP data frame finishes a transfer,
     * they hold the result for the reassembled message, even though ProcessPGN returns false for
     * that frame.
     */
    public boolean FaultDataChanged, PGNDataChanged;

    /**
     * Creates a new instance of J1939
     */
    public J1939(Context BFApp, Adapter BFAdapter, Comm BFComm) {
        // Both session tables are created here so that Get_* can look up sessions before any
        // announcement arrives; BFApp is not kept.
        BAMPackets = new BAMRTS();
        RTSPackets = new BAMRTS();
        this.BFComm = BFComm;
        this.BFAdapter = BFAdapter;
    }

    /**
     * Asks the adapter to report the PGN whenever it changes, with the interval field sent as 0.
     */
    public final void MonitorPGN(Sources Source, PGNs PGN) {
        MonitorPGN(Source, PGN, 0, Comm.RequestTypes.OnChange, false);
    }

    /**
     * Asks the adapter to report the PGN periodically at the given Interval, with the on-request
     * flag left false.
     */
    public final void MonitorPGN(Sources Source, PGNs PGN, long Interval) {
        MonitorPGN(Source, PGN, Interval, Comm.RequestTypes.OnInterval, false);
    }

    public final void MonitorPGN(Sources Source, PGNs PGN, long Interval, boolean IsOnRequestPGN) {
        MonitorPGN(Source, PGN, Interval, Comm.RequestTypes.OnInterval, IsOnRequestPGN);
    }

    /**
     * Registers a one-time report through the adapter, unlike the two-argument RequestPGN, which
     * puts a request frame on the bus itself.
     */
    public final void RequestPGN(Sources Source, PGNs PGN, boolean IsOnRequestPGN) {
        MonitorPGN(Source, PGN, 0, Comm.RequestTypes.OnceOnly, IsOnRequestPGN);
    }

    /**
     * Builds a 10-byte AddPGN command: [0] command id, [1] source, [2..3] PGN, [4] priority, [5]
     * data page, [6] on-request flag, [7] request type, [8..9] interval.
     */
    public final void MonitorPGN(Sources Source, PGNs PGN, long Interval, Comm.RequestTypes RequestType, boolean IsOnRequestPGN) {
        byte Priority;
        byte DataPage;
        byte[] Bytes;
        byte[] DataBuffer;

        Priority = 0x06;
        DataPage = 0;

        DataBuffer = new byte[10];
        DataBuffer[0] = (byte) Adapter.BFIDs.AddPGN.getValue();
        DataBuffer[1] = (byte) Source.getValue();
        Bytes = Helper.Short2Bytes((short) PGN.getValue());
        DataBuffer[2] = Bytes[0];
        DataBuffer[3] = Bytes[1];
        DataBuffer[4] = Priority;
        DataBuffer[5] = DataPage;
        DataBuffer[6] = Helper.Bool2CAN(IsOnRequestPGN);
        DataBuffer[7] = (byte) RequestType.getValue();
        // Only two bytes of Interval are sent, so the long is narrowed and only values that fit in
        // 16 bits survive intact.
        Bytes = Helper.Short2Bytes((int) Interval);
        DataBuffer[8] = Bytes[0];
        DataBuffer[9] = Bytes[1];
        BFComm.SendData(DataBuffer);
    }

    /**
     * Five-byte RemovePGN command with the same source, PGN and data-page positions as AddPGN; it
     * needs no priority or interval.
     */
    public final void RemovePGN(Sources Source, PGNs PGN) {
        byte DataPage;
        byte[] Bytes;
        byte[] DataBuffer;

        DataPage = 0;

        DataBuffer = new byte[5];
        DataBuffer[0] = (byte) Adapter.BFIDs.RemovePGN.getValue();
        DataBuffer[1] = (byte) Source.getValue();
        Bytes = Helper.Short2Bytes((short) PGN.getValue());
        DataBuffer[2] = Bytes[0];
        DataBuffer[3] = Bytes[1];
        DataBuffer[4] = DataPage;
        BFComm.SendData(DataBuffer);
    }

    /**
     * Subscribes to the broadcast and RenteDex-addressed TP.CM/TP.DT PGNs so that their frames
     * reach GetData; without this, Get_BAM and Get_RTS never run and multi-packet messages are
     * never decoded.
     */
    public void AddReqPGNs() {
        MonitorPGN(Sources.Global, PGNs.TP_CM_BAM);
        MonitorPGN(Sources.Global, PGNs.TP_DT_BAM);
        MonitorPGN(Sources.Global, PGNs.TP_CM_RTS);
        MonitorPGN(Sources.Global, PGNs.TP_DT_RTS);
    }

    /**
     * Resolves to RequestPGN(Sources, PGNs), so a request for DM11 goes out to every node from the
     * RenteDex address.
     */
    public void ResetFaults() {
        RequestPGN(Sources.Global, PGNs.DM11);
    }

    /**
     * Expected frame layout: [1] source, [2..3] PGN, [4] priority, [5] data page, [6] payload
     * length, [7..] payload; priority and data page are read but not used.
     */
    public boolean GetData(byte[] MessageData) {
        Sources Source;
        PGNs PGN;
        byte Priority;
        byte DataPage;
        byte DataLength;
        byte[] PGNData;

        PGNData = new byte[8];

        // The byte is passed as signed, so a source byte of 0x80 or above comes through as a
        // negative int.
        Source = Sources.forValue(MessageData[1]);
        PGN = PGNs.forValue(Helper.BytesToUInt16(MessageData, 2));
        Priority = MessageData[4];
        DataPage = MessageData[5];
        DataLength = MessageData[6];
        // Rejects a length outside 0..8 or a frame too short to hold it; for example, length 8
        // needs MessageData.length of at least 15.
        if (DataLength < 0 || DataLength > PGNData.length || MessageData.length < 7 + DataLength) {
            return false;
        }
        // A payload shorter than 8 bytes leaves the remaining bytes of PGNData at zero, so
        // decoders that read fixed offsets still stay inside the array.
        System.arraycopy(MessageData, 7, PGNData, 0, DataLength);
        return ProcessPGN(Source, PGN, PGNData);
    }

    /**
     * Returns true only when a directly decoded PGN changed at least one Truck field. TP frames
     * and unlisted PGNs return false.
     */
    private boolean ProcessPGN(Sources Source, PGNs PGN, byte[] PGNData) {
        boolean Monitor;
        int TorqueMode;
        int Switch;

        // Unknown sources or PGNs (forValue returned null) are dropped before any state changes.
        if (Source == null || PGN == null) {
            return false;
        }

        Monitor = false;
        // Records which PGN is being decoded, so a failure during decoding can be traced to that
        // PGN.
        BFAdapter.ExceptionLocation = "J1939.ProcessPGN(" + PGN.name() + ")";
        PGNDataChanged = false;
        FaultDataChanged = false;

        switch (PGN) {
            // Transport frames only update reassembly state here; a completed transfer re-enters
            // this method with the carried PGN and payload.
            case TP_CM_BAM:
                Get_BAM(Source, PGNData);
                break;
            case TP_CM_RTS:
                Get_RTS(Source, PGNData);
                break;
            case TP_DT_BAM:
                Get_BAM_Data(Source, PGNData);
                break;
            case TP_DT_RTS:
                Get_RTS_Data(Source, PGNData);
                break;
            // Each field below is written only when Helper.IsHexFF does not flag its bytes, so a
            // flagged field leaves the previous Truck value in place.
            case EEC2:
                PGNDataChanged = false;
                if (!Helper.IsHexFF(PGNData, 1)) {
                    // Scales by 0.4 per bit, so raw 250 becomes 100.0.
                    Truck.AccelPedal = Helper.CAN2Byte(PGNData, 1) * 0.4F;
                    PGNDataChanged = true;
                }
                if (!Helper.IsHexFF(PGNData, 2)) {
                    Truck.PctLoad = Helper.CAN2Byte(PGNData, 2);
                    PGNDataChanged = true;
                }
                return PGNDataChanged;
            case EEC1:
                PGNDataChanged = false;
                // The low nibble of byte 0 is used as an index, so Truck.TorqueModes must declare
                // at least 16 constants or values()[TorqueMode] throws.
                TorqueMode = Helper.CAN2Byte(PGNData, 0) >> 0;
                TorqueMode = TorqueMode & 0x0F;
                Truck.TorqueModes DerivedTorqueMode = Truck.TorqueModes.values()[TorqueMode];
                if (DerivedTorqueMode != Truck.TorqueModes.NA) {
                    Truck.TorqueMode = DerivedTorqueMode;
                    PGNDataChanged = true;
                }
                if (!Helper.IsHexFF(PGNData, 1)) {
                    // Offset of -125: raw 200 becomes 75 and raw 0 becomes -125.
                    Truck.DrvPctTorque = Helper.CAN2Byte(PGNData, 1) - 125;
                    PGNDataChanged = true;
                }
                if (!Helper.IsHexFF(PGNData, 2)) {
                    Truck.PctTorque = Helper.CAN2Byte(PGNData, 2) - 125;
                    PGNDataChanged = true;
                }
                if (!Helper.IsHexFF16(PGNData, 3)) {
                    // Scales by 0.125 per bit and truncates to int, so raw 12000 becomes 1500.
                    Truck.RPM = (int) (0.125F * (float) Helper.CAN2Int16(PGNData, 3));
                    PGNDataChanged = true;
                }
                return PGNDataChanged;
            // This case does not clear PGNDataChanged itself; it relies on the reset at the top of
            // the method.
            case HiResFuelConsumption:
                if (!Helper.IsHexFF32(PGNData, 4)) {
                    Truck.HiResFuelUsed = Helper.CAN2Int32(PGNData, 4) * 0.001F;
                    PGNDataChanged = true;
                }
                return PGNDataChanged;
            case HiResVehicleDist:
                PGNDataChanged = false;
                if (!Helper.IsHexFF32(PGNData, 0)) {
                    // Scales by 5 per bit, so raw 1000 becomes 5000.0.
                    Truck.Odometer = 5.0F * Helper.CAN2Int32(PGNData, 0);
                    PGNDataChanged = true;
                }
                return PGNDataChanged;
            // DM1 always reports a change for both flags, even when GetFaults finds no valid
            // fault.
            case DM1:
                GetFaults(PGNData);
                PGNDataChanged = true;
                FaultDataChanged = true;
                return PGNDataChanged;
            case IdleOperation:
                PGNDataChanged = false;
                if (!Helper.IsHexFF32(PGNData, 4)) {
                    // Bytes 4..7 at 0.05 per bit give IdleHours (raw 20000 becomes 1000.0); bytes
                    // 0..3 at 0.5 per bit give IdleFuelUsed.
                    Truck.IdleHours = Helper.CAN2Int32(PGNData, 4) * 0.05F;
                    PGNDataChanged = true;
                }
                if (!Helper.IsHexFF32(PGNData, 0)) {
                    Truck.IdleFuelUsed = Helper.CAN2Int32(PGNData, 0) * 0.5F;
                    PGNDataChanged = true;
                }
                return PGNDataChanged;
            case VehicleDist:
                PGNDataChanged = false;
                if (!Helper.IsHexFF32(PGNData, 4)) {
                    // Scales by 0.125 per bit, so raw 8000 becomes 1000.0.
                    Truck.Distance = Helper.CAN2Int32(PGNData, 4) * 0.125F;
                    PGNDataChanged = true;
                }
                return PGNDataChanged;
            case EngineHoursRevolutions:
                PGNDataChanged = false;
                if (!Helper.IsHexFF32(PGNData, 0)) {
                    // Scales by 0.05 per bit, so raw 20000 becomes 1000.0.
                    Truck.TotalHours = Helper.CAN2Int32(PGNData, 0) * 0.05F;
                    PGNDataChanged = true;
                }
                return PGNDataChanged;
            case FuelConsumption:
                PGNDataChanged = false;
                if (!Helper.IsHexFF32(PGNData, 4)) {
                    Truck.FuelUsed = Helper.CAN2Int32(PGNData, 4) * 0.5F;
                    PGNDataChanged = true;
                }
                return PGNDataChanged;
            case VehicleId:
                // Uses the whole payload as given. A single-frame payload is zero-padded to 8
                // bytes, while a reassembled one is exactly DataLength long.
                Truck.VIN = Helper.CAN2String(PGNData);
                PGNDataChanged = true;
                return PGNDataChanged;
            case CruiseControlSpeedSetup:
                PGNDataChanged = false;
                if (!Helper.IsHexFF(PGNData, 0)) {
                    Truck.MaxSpeed = Helper.CAN2Byte(PGNData, 0);
                    PGNDataChanged = true;
                }
                if (!Helper.IsHexFF16(PGNData, 3)) {
                    // 1/256 per bit, so raw 25600 becomes 100.0.
                    Truck.HiResMaxSpeed = (float) Helper.CAN2Int16(PGNData, 3) / 256.0F;
                    PGNDataChanged = true;
                }
                return PGNDataChanged;
            case EngineTemp:
                PGNDataChanged = false;
                if (!Helper.IsHexFF(PGNData, 0)) {
                    // Offset of -40: raw 130 becomes 90.0.
                    Truck.CoolantTemp = Helper.CAN2Byte(PGNData, 0) - 40.0F;
                    PGNDataChanged = true;
                }
                if (!Helper.IsHexFF16(PGNData, 2)) {
                    // 0.03125 per bit minus 273: raw 12000 gives 375 - 273 = 102.0.
                    Truck.OilTemp = (0.03125F * Helper.CAN2Int16(PGNData, 2)) - 273.0F;
                    PGNDataChanged = true;
                }
                return PGNDataChanged;
            case EngineFluidLevPres:
                PGNDataChanged = false;
                if (!Helper.IsHexFF(PGNData, 3)) {
                    // 4 per bit, truncated to int; CoolantPressure below uses 2 per bit and
                    // CoolantLevel 0.4 per bit.
                    Truck.OilPressure = (int) (4.0F * Helper.CAN2Byte(PGNData, 3));
                    PGNDataChanged = true;
                }
                if (!Helper.IsHexFF(PGNData, 6)) {
                    Truck.CoolantPressure = (int) (2.0F * Helper.CAN2Byte(PGNData, 6));
                    PGNDataChanged = true;
                }
                if (!Helper.IsHexFF(PGNData, 7)) {
                    Truck.CoolantLevel = 0.4F * Helper.CAN2Byte(PGNData, 7);
                    PGNDataChanged = true;
                }
                return PGNDataChanged;
            case CruiseControlVehSpeed:
                PGNDataChanged = false;
                if (!Helper.IsHexFF16(PGNData, 1)) {
                    // 1/256 per bit, so raw 25600 becomes 100.0.
                    Truck.Speed = (float) Helper.CAN2Int16(PGNData, 1) / 256.0F;
                    PGNDataChanged = true;
                }
                if (!Helper.IsHexFF(PGNData, 5)) {
                    Truck.CruiseSetSpeed = Helper.CAN2Byte(PGNData, 5);
                    PGNDataChanged = true;
                }
                // Two-bit fields, each with a value from 0 to 3, index
                // Truck.SwitchStates.values(), so that enum needs at least 4 constants. A field
                // whose state is NA leaves its Truck value unchanged.
                Switch = Helper.CAN2Byte(PGNData, 0) >> 2;
                Switch = Switch & 0x03;
                Truck.SwitchStates DerivedSwitch = Truck.SwitchStates.values()[Switch];
                if (DerivedSwitch != Truck.SwitchStates.NA) {
                    Truck.ParkBrakeSwitch = DerivedSwitch;
                    PGNDataChanged = true;
                }
                // Byte 3 holds four two-bit fields: bits 0-1 CruiseActive, 2-3 CruiseSwitch, 4-5
                // BrakeSwitch and 6-7 ClutchSwitch. For 0x5A these give 2, 2, 1 and 1.
                Switch = Helper.CAN2Byte(PGNData, 3) >> 4;
                Switch = Switch & 0x03;
                DerivedSwitch = Truck.SwitchStates.values()[Switch];
                if (DerivedSwitch != Truck.SwitchStates.NA) {
                    Truck.BrakeSwitch = DerivedSwitch;
                    PGNDataChanged = true;
                }
                Switch = Helper.CAN2Byte(PGNData, 3) >> 6;
                Switch = Switch & 0x03;
                DerivedSwitch = Truck.SwitchStates.values()[Switch];
                if (DerivedSwitch != Truck.SwitchStates.NA) {
                    Truck.ClutchSwitch = DerivedSwitch;
                    PGNDataChanged = true;
                }
                Switch = Helper.CAN2Byte(PGNData, 3) >> 2;
                Switch = Switch & 0x03;
                DerivedSwitch = Truck.SwitchStates.values()[Switch];
                if (DerivedSwitch != Truck.SwitchStates.NA) {
                    Truck.CruiseSwitch = DerivedSwitch;
                    PGNDataChanged = true;
                }
                Switch = Helper.CAN2Byte(PGNData, 3) >> 0;
                Switch = Switch & 0x03;
                DerivedSwitch = Truck.SwitchStates.values()[Switch];
                if (DerivedSwitch != Truck.SwitchStates.NA) {
                    Truck.CruiseActive = DerivedSwitch;
                    PGNDataChanged = true;
                }
                Switch = Helper.CAN2Byte(PGNData, 4) >> 0;
                Switch = Switch & 0x03;
                DerivedSwitch = Truck.SwitchStates.values()[Switch];
                if (DerivedSwitch != Truck.SwitchStates.NA) {
                    Truck.CruiseSet = DerivedSwitch;
                    PGNDataChanged = true;
                }
                Switch = Helper.CAN2Byte(PGNData, 4) >> 2;
                Switch = Switch & 0x03;
                DerivedSwitch = Truck.SwitchStates.values()[Switch];
                if (DerivedSwitch != Truck.SwitchStates.NA) {
                    Truck.CruiseCoast = DerivedSwitch;
                    PGNDataChanged = true;
                }
                Switch = Helper.CAN2Byte(PGNData, 4) >> 4;
                Switch = Switch & 0x03;
                DerivedSwitch = Truck.SwitchStates.values()[Switch];
                if (DerivedSwitch != Truck.SwitchStates.NA) {
                    Truck.CruiseResume = DerivedSwitch;
                    PGNDataChanged = true;
                }
                Switch = Helper.CAN2Byte(PGNData, 4) >> 6;
                Switch = Switch & 0x03;
                DerivedSwitch = Truck.SwitchStates.values()[Switch];
                if (DerivedSwitch != Truck.SwitchStates.NA) {
                    Truck.CruiseAccel = DerivedSwitch;
                    PGNDataChanged = true;
                }
                // Parsed as (byte6 >> 5) & 0x07, the top three bits, so Truck.CruiseControlStates
                // needs at least 8 constants; byte 6 = 0xA0 gives index 5.
                Truck.CruiseControlStates CruiseControlState = Truck.CruiseControlStates.values()[Helper.CAN2Byte(PGNData, 6) >> 5 & 0x07];
                if (CruiseControlState != Truck.CruiseControlStates.NA) {
                    Truck.CruiseState = CruiseControlState;
                    PGNDataChanged = true;
                }
                return PGNDataChanged;
            case FuelEconomy:
                PGNDataChanged = false;
                if (!Helper.IsHexFF16(PGNData, 0)) {
                    // 0.05 per bit for FuelRate; the two economy fields use 1/512 per bit, so raw
                    // 3584 gives 7.0.
                    Truck.FuelRate = 0.05F * (float) Helper.CAN2Int16(PGNData, 0);
                    PGNDataChanged = true;
                }
                if (!Helper.IsHexFF16(PGNData, 2)) {
                    // Same 1/512 scaling as AvgFuelEcon below.
                    Truck.InstFuelEcon = (float) Helper.CAN2Int16(PGNData, 2) / 512.0F;
                    PGNDataChanged = true;
                }
                if (!Helper.IsHexFF16(PGNData, 4)) {
                    Truck.AvgFuelEcon = (float) Helper.CAN2Int16(PGNData, 4) / 512.0F;
                    PGNDataChanged = true;
                }
                if (!Helper.IsHexFF(PGNData, 6)) {
                    Truck.ThrottlePos = 0.4F * Helper.CAN2Byte(PGNData, 6);
                    PGNDataChanged = true;
                }
                return PGNDataChanged;
            case InletExhaustCond:
                PGNDataChanged = false;
                if (!Helper.IsHexFF(PGNData, 1)) {
                    // Pressure at 2 per bit; IntakeTemp below uses the same -40 offset as
                    // CoolantTemp.
                    Truck.IntakePressure = 2.0F * Helper.CAN2Byte(PGNData, 1);
                    PGNDataChanged = true;
                }
                if (!Helper.IsHexFF(PGNData, 2)) {
                    Truck.IntakeTemp = Helper.CAN2Byte(PGNData, 2) - 40.0F;
                    PGNDataChanged = true;
                }
                return PGNDataChanged;
            case VehicleElectricalPower:
                PGNDataChanged = false;
                if (!Helper.IsHexFF16(PGNData, 4)) {
                    // 0.05 per bit, so raw 280 becomes 14.0.
                    Truck.BatteryPotential = 0.05F * (float) Helper.CAN2Int16(PGNData, 4);
                    PGNDataChanged = true;
                }
                return PGNDataChanged;
            case Brakes:
                PGNDataChanged = false;
                if (!Helper.IsHexFF(PGNData, 0)) {
                    // All three brake pressures share a scale of 4 per bit, so raw 25 becomes
                    // 100.0.
                    Truck.BrakeAppPressure = 4.0F * Helper.CAN2Byte(PGNData, 0);
                    PGNDataChanged = true;
                }
                if (!Helper.IsHexFF(PGNData, 1)) {
                    Truck.Brake1AirPressure = 4.0F * Helper.CAN2Byte(PGNData, 1);
                    PGNDataChanged = true;
                }
                if (!Helper.IsHexFF(PGNData, 2)) {
                    Truck.Brake2AirPressure = 4.0F * Helper.CAN2Byte(PGNData, 2);
                    PGNDataChanged = true;
                }
                return PGNDataChanged;
            default:
                break;
        }

        // Monitor is never set, so every path that reaches this line returns false.
        return Monitor;
    }

    /**
     * Addresses the request to every node.
     */
    public final void RequestPGN(PGNs PGN) {
        RequestPGN(Sources.Global, PGN);
    }

    /**
     * Puts a request frame on the bus from the RenteDex address at priority 6, carrying the wanted
     * PGN low byte first in an 8-byte payload whose remaining bytes are zero.
     */
    public final void RequestPGN(Sources Source, PGNs PGN) {
        int RequestPGN;
        byte[] PGNData;

        // The destination goes in the low byte: Engine 0x00 gives 0xEA00 and Global 0xFF gives
        // 0xEAFF.
        RequestPGN = PGNs.TP_REQ.getValue() + Source.getValue();
        PGNData = new byte[8];
        // For DM11 (0xFED3) this writes 0xD3 then 0xFE.
        PGNData[0] = (byte) (PGN.getValue() & 0xFF);
        PGNData[1] = (byte) (PGN.getValue() >>> 8);

        SendPGN(RequestPGN, DefaultPriority, Sources.RenteDex, PGNData);
    }

    /**
     * Connection-mode reply addressed to Source (TP_CM + address) that allows one more packet and
     * names PacketNo as the next packet to send.
     */
    public final void SendCTS(Sources Source, PGNs RequestedPGN, byte PacketNo) {
        int TP_PGN;
        byte[] DataBytes;

        TP_PGN = PGNs.TP_CM.getValue() + Source.getValue();
        DataBytes = new byte[8];
        // Byte 0 is the control code; bytes 5..7 carry the requested PGN low byte first, with byte
        // 7 fixed at 0 because these PGNs fit in 16 bits.
        DataBytes[0] = 0x11;
        DataBytes[1] = 0x01;
        DataBytes[2] = PacketNo;
        DataBytes[3] = (byte) 0xFF;
        DataBytes[4] = (byte) 0xFF;
        DataBytes[5] = (byte) (RequestedPGN.getValue() & 0xFF);
        DataBytes[6] = (byte) (RequestedPGN.getValue() >>> 8);
        DataBytes[7] = 0;
        SendPGN(TP_PGN, DataBytes);
    }

    /**
     * Completion acknowledgement to Source that echoes the total byte length (low byte first) and
     * the packet count from the announcement.
     */
    public final void SendEOM(Sources Source, PGNs RequestedPGN, short Length, byte PacketCount) {
        int TP_PGN;
        byte[] DataBytes;

        TP_PGN = PGNs.TP_CM.getValue() + Source.getValue();
        DataBytes = new byte[8];
        DataBytes[0] = 0x13;
        DataBytes[1] = (byte) (Length & 0xFF);
        DataBytes[2] = (byte) (Length >>> 8);
        DataBytes[3] = PacketCount;
        DataBytes[4] = (byte) 0xFF;
        DataBytes[5] = (byte) (RequestedPGN.getValue() & 0xFF);
        DataBytes[6] = (byte) (RequestedPGN.getValue() >>> 8);
        DataBytes[7] = 0;
        SendPGN(TP_PGN, DataBytes);
    }

    /**
     * Connection abort to Source that names the PGN whose transfer is being dropped.
     */
    public final void SendAbort(Sources Source, PGNs RequestedPGN) {
        int TP_PGN;
        byte[] DataBytes;

        TP_PGN = PGNs.TP_CM.getValue() + Source.getValue();
        DataBytes = new byte[8];
        DataBytes[0] = (byte) 0xFF;
        DataBytes[1] = 0x02;
        DataBytes[2] = (byte) 0xFF;
        DataBytes[3] = (byte) 0xFF;
        DataBytes[4] = (byte) 0xFF;
        DataBytes[5] = (byte) (RequestedPGN.getValue() & 0xFF);
        DataBytes[6] = (byte) (RequestedPGN.getValue() >>> 8);
        DataBytes[7] = 0;
        SendPGN(TP_PGN, DataBytes);
    }

    /**
     * Sends from the RenteDex address at priority 6.
     */
    public final void SendPGN(int PGN, byte[] PGNData) {
        SendPGN(PGN, (byte) (DefaultPriority), Sources.RenteDex, PGNData);
    }

    /**
     * Builds a SendPGN command: [0] command id, [1] source, [2..3] PGN, [4] priority, [5] data
     * page, [6..7] interval (always 0), [8] length, [9..] payload.
     */
    public final void SendPGN(int PGN, byte Priority, Sources Source, byte[] PGNData) {
        byte DataPage;
        byte[] Bytes;
        byte[] DataBuffer;
        int Interval;
        byte DataLength;

        DataPage = 0;
        Interval = 0;
        // The payload length is stored in a single byte, and every caller in this class passes 8
        // bytes.
        DataLength = (byte) PGNData.length;

        DataBuffer = new byte[9 + DataLength];
        DataBuffer[0] = (byte) Adapter.BFIDs.SendPGN.getValue();
        DataBuffer[1] = (byte) Source.getValue();
        Bytes = Helper.Short2Bytes((short) PGN);
        DataBuffer[2] = Bytes[0];
        DataBuffer[3] = Bytes[1];
        DataBuffer[4] = Priority;
        DataBuffer[5] = DataPage;
        Bytes = Helper.Short2Bytes(Interval);
        DataBuffer[6] = Bytes[0];
        DataBuffer[7] = Bytes[1];
        DataBuffer[8] = DataLength;
        System.arraycopy(PGNData, 0, DataBuffer, 9, DataLength);
        BFComm.SendData(DataBuffer);
    }

    /**
     * Starts a broadcast session from a TP.CM frame. A control byte of 0xFF is ignored, and any
     * other value is handled as an announcement.
     */
    private void Get_BAM(Sources Source, byte[] PGNData) {
        if (Helper.JavaUnsignedByte(PGNData[0]) == 0xFF) {
            return;
        }

        // Replaces any unfinished broadcast from the same source.
        BAM = BAMPackets.AddPacket(Source);
        // The carried PGN is bytes 5 and 6 taken low byte first; if it is not listed in PGNs it
        // becomes null, and ProcessPGN later discards the reassembled result.
        BAM.PGN = PGNs.forValue((Helper.JavaUnsignedByte(PGNData[6]) << 8) + Helper.JavaUnsignedByte(PGNData[5]));
        BAM.NofPackets = PGNData[3];
        // Length is little-endian in bytes 1..2: 0x11, 0x00 gives 17 bytes, which byte 3 would
        // announce as 3 packets.
        BAM.DataLength = (short) (Helper.JavaUnsignedByte(PGNData[2]) << 8 | Helper.JavaUnsignedByte(PGNData[1]));
        BAM.NextPacketNo = 0x01;
        BAM.DataPackets.clear();
    }

    /**
     * Adds one TP.DT frame to the source's broadcast session and decodes the payload once the last
     * announced packet arrives.
     */
    private void Get_BAM_Data(Sources Source, byte[] PGNData) {
        byte PacketNo;
        byte[] Temp;
        int Index;

        BAM = BAMPackets.GetPacket(Source);
        if (BAM == null) {
            return;
        }
        PacketNo = PGNData[0];
        // Out-of-sequence or repeated packets are dropped silently, and the session keeps waiting
        // for the expected number; nothing is sent back on a broadcast transfer.
        if (BAM.NextPacketNo != PacketNo) {
            return;
        }
        if (PacketNo < 1 || PacketNo > BAM.NofPackets) {
            return;
        }
        DataPacket = new byte[7];
        System.arraycopy(PGNData, 1, DataPacket, 0, 7);
        // Because only the expected sequence number is accepted, the insert position NextPacketNo
        // - 1 always equals the list size, so this appends.
        BAM.DataPackets.add(BAM.NextPacketNo - 1, DataPacket);
        BAM.NextPacketNo += 1;
        // More packets are still expected. After the last one, NextPacketNo is NofPackets + 1, so
        // later frames fail the range check above until a new announcement arrives.
        if (BAM.NextPacketNo >= 1 && BAM.NextPacketNo <= BAM.NofPackets) {
            return;
        }
        // The announced length must fit in the received packets. For example, 17 bytes over 3
        // packets fits into 21 bytes, but 22 would not, and that transfer is dropped without being
        // decoded.
        if (BAM.DataLength < 0 || BAM.DataLength > BAM.NofPackets * 7) {
            return;
        }
        // Concatenates the 7-byte payloads, then keeps only the first DataLength bytes, which
        // discards the padding in the last packet.
        Temp = new byte[BAM.NofPackets * 7];
        Index = 0;
        for (byte[] Packet : BAM.DataPackets) {
            System.arraycopy(Packet, 0, Temp, Index, Packet.length);
            Index += Packet.length;
        }
        // The payload passed on is exactly DataLength long rather than the 8 bytes that GetData
        // supplies.
        PGNData = new byte[BAM.DataLength];
        System.arraycopy(Temp, 0, PGNData, 0, PGNData.length);
        ProcessPGN(Source, BAM.PGN, PGNData);
    }

    /**
     * Handles a connection-mode TP.CM frame addressed to RenteDex, and always creates a new
     * session for the source before checking the control byte.
     */
    private void Get_RTS(Sources Source, byte[] PGNData) {
        RTS = RTSPackets.AddPacket(Source);
        RTS.PGN = PGNs.forValue((Helper.JavaUnsignedByte(PGNData[6]) << 8) + Helper.JavaUnsignedByte(PGNData[5]));
        // On a 0xFF control byte the PGN is requested again and the session is left with its
        // default values, so NofPackets stays 0 and no data frame can be accepted into it.
        if (Helper.JavaUnsignedByte(PGNData[0]) == 0xFF) {
            RequestPGN(Source, RTS.PGN);
            return;
        }
        // Same little-endian length and packet-count layout as a broadcast announcement.
        RTS.NofPackets = PGNData[3];
        RTS.DataLength = (short) (Helper.JavaUnsignedByte(PGNData[2]) << 8 | Helper.JavaUnsignedByte(PGNData[1]));
        RTS.NextPacketNo = 0x01;
        RTS.DataPackets.clear();
        // Asks the sender for packet 1 to begin the flow.
        SendCTS(Source, RTS.PGN, RTS.NextPacketNo);
    }

    /**
     * Adds one TP.DT frame to a connection-mode session and drives the handshake with one CTS per
     * packet, then an EOM acknowledgement before decoding.
     */
    private void Get_RTS_Data(Sources Source, byte[] PGNData) {
        byte[] Temp;
        int Index;

        RTS = RTSPackets.GetPacket(Source);
        if (RTS == null) {
            return;
        }
        // A wrong sequence number ends the transfer: an abort goes to the sender, followed by a
        // new request for the PGN, while the session entry remains in the table.
        if (RTS.NextPacketNo != PGNData[0]) {
            SendAbort(Source, RTS.PGN);
            RequestPGN(Source, RTS.PGN);
            return;
        }
        if (RTS.NextPacketNo < 1 || RTS.NextPacketNo > RTS.NofPackets) {
            return;
        }
        DataPacket = new byte[7];
        System.arraycopy(PGNData, 1, DataPacket, 0, 7);
        RTS.DataPackets.add(RTS.NextPacketNo - 1, DataPacket);
        RTS.NextPacketNo += 1;
        // Each accepted packet that is not the last is answered with a CTS for the next one.
        if (RTS.NextPacketNo >= 1 && RTS.NextPacketNo <= RTS.NofPackets) {
            SendCTS(Source, RTS.PGN, RTS.NextPacketNo);
            return;
        }
        if (RTS.DataLength < 0 || RTS.DataLength > RTS.NofPackets * 7) {
            return;
        }
        // The EOM is sent only after the length check passes, so a transfer whose length does not
        // fit is neither acknowledged nor decoded.
        SendEOM(Source, RTS.PGN, RTS.DataLength, RTS.NofPackets);
        Temp = new byte[RTS.NofPackets * 7];
        Index = 0;
        for (byte[] Packet : RTS.DataPackets) {
            System.arraycopy(Packet, 0, Temp, Index, Packet.length);
            Index += Packet.length;
        }
        PGNData = new byte[RTS.DataLength];
        System.arraycopy(Temp, 0, PGNData, 0, PGNData.length);
        ProcessPGN(Source, RTS.PGN, PGNData);
    }

    /**
     * Decodes a DM1 payload: bytes 0..1 are lamp bits and each following 4-byte group is one
     * fault, and valid faults are stored packed into Truck.FaultData.
     */
    private void GetFaults(byte[] PGNData) {
        int Index;
        int NofArrayFaults;
        byte[] Lamps;

        Truck.FaultCount = GetFaultCount(PGNData);
        // With no valid faults, FaultLamps and FaultData keep their old contents, but the GetFault
        // accessors return -1 or false because FaultCount is 0.
        if (Truck.FaultCount == 0) {
            return;
        }
        Lamps = new byte[2];
        Lamps[0] = (byte) Helper.JavaUnsignedByte(PGNData[0]);
        Lamps[1] = (byte) Helper.JavaUnsignedByte(PGNData[1]);
        // Lamp bits are ORed into Truck.FaultLamps, so a lamp once seen stays set through every
        // later DM1 processed here.
        Truck.FaultLamps[0] = (byte) (Helper.JavaUnsignedByte(Truck.FaultLamps[0]) | Helper.JavaUnsignedByte(Lamps[0]));
        Truck.FaultLamps[1] = (byte) (Helper.JavaUnsignedByte(Truck.FaultLamps[1]) | Helper.JavaUnsignedByte(Lamps[1]));
        Index = 0;
        int FaultIndex = 2;
        // Trailing bytes that cannot form a whole group are ignored: an 8-byte frame holds 1 fault
        // (bytes 2..5) and a 14-byte reassembled payload holds 3.
        NofArrayFaults = (PGNData.length - 2) / 4;
        // Sized from the valid-fault count, so skipping invalid groups in the loop fills it
        // exactly, without gaps.
        Truck.FaultData = new byte[Truck.FaultCount * 4];
        for (int i = 0; i < NofArrayFaults; i++) {
            if (ValidFault(PGNData, FaultIndex)) {
                System.arraycopy(PGNData, FaultIndex, Truck.FaultData, Index, 4);
                Index += 4;
            }
            FaultIndex += 4;
        }
    }

    /**
     * Only the first three bytes of a group are checked; the occurrence byte can hold any value.
     */
    private boolean ValidFault(byte[] PGNData, int FaultIndex) {
        int FaultByte1;
        int FaultByte2;
        int FaultByte3;

        FaultByte1 = Helper.JavaUnsignedByte(PGNData[FaultIndex]);
        FaultByte2 = Helper.JavaUnsignedByte(PGNData[FaultIndex + 1]);
        FaultByte3 = Helper.JavaUnsignedByte(PGNData[FaultIndex + 2]);
        // A group whose first three bytes are all 0x00 or all 0xFF holds no fault.
        if (FaultByte1 == 0 && FaultByte2 == 0 && FaultByte3 == 0) {
            return false;
        } else if (FaultByte1 == 0xFF && FaultByte2 == 0xFF && FaultByte3 == 0xFF) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Applies the same grouping and ValidFault test as GetFaults, so the count matches the number
     * of groups GetFaults copies.
     */
    private int GetFaultCount(byte[] PGNData) {
        int Count;
        int NofFaults;
        int FaultIndex;

        Count = 0;
        NofFaults = (PGNData.length - 2) / 4;
        FaultIndex = 2;
        for (int j = 0; j < NofFaults; j++) {
            if (ValidFault(PGNData, FaultIndex)) {
                Count++;
            }
            FaultIndex += 4;
        }
        return Count;
    }

    public Sources GetFaultSource(int FaultIndex) {
        return null;
    }

    /**
     * Reads the stored fault at FaultIndex; any index above FaultCount - 1 returns -1.
     */
    public int GetFaultSPN(int FaultIndex) {
        int Index;
        int SPN;

        if (FaultIndex > Truck.FaultCount - 1) {
            return -1;
        }
        Index = FaultIndex * 4;
        SPN = Helper.JavaUnsignedByte(Truck.FaultData[Index]) | Helper.JavaUnsignedByte(Truck.FaultData[Index + 1]) << 8;
        // The top three bits of byte 2 become SPN bits 16-18, since (b & 0xE0) * 2048 equals (b >>
        // 5) << 16. Bytes 0x64, 0x00, 0x23 give 100 + 65536 = 65636.
        SPN += (Helper.JavaUnsignedByte(Truck.FaultData[Index + 2]) & 0xE0) * 2048;
        return SPN;
    }

    /**
     * The low five bits of byte 2; for 0x23 this is 3.
     */
    public int GetFaultFMI(int FaultIndex) {
        int Index;

        if (FaultIndex > Truck.FaultCount - 1) {
            return -1;
        }
        Index = FaultIndex * 4;
        return Helper.JavaUnsignedByte(Truck.FaultData[Index + 2]) & 0x1F;
    }

    /**
     * Passes bit 7 of byte 3 to Helper.CAN2Bool; any index above FaultCount - 1 returns false.
     */
    public boolean GetFaultConversion(int FaultIndex) {
        int Index;

        if (FaultIndex > Truck.FaultCount - 1) {
            return false;
        }
        Index = FaultIndex * 4;
        return Helper.CAN2Bool((byte) (Helper.JavaUnsignedByte(Truck.FaultData[Index + 3]) >> 7));
    }

    /**
     * The low seven bits of byte 3, so 0x85 gives 5 and the top bit, read by GetFaultConversion,
     * is excluded.
     */
    public int GetFaultOccurrence(int FaultIndex) {
        int Index;

        if (FaultIndex > Truck.FaultCount - 1) {
            return -1;
        }
        Index = FaultIndex * 4;
        return Helper.JavaUnsignedByte(Truck.FaultData[Index + 3]) & 0x7F;
    }

}
