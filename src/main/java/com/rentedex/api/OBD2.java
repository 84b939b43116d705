package com.rentedex.api;

/**
 * OBD2 Manager class manages OBD PIDs
 */
public class OBD2 {

    /**
     * Mode numbers are sent as one byte in requests and compared against the received mode byte,
     * so values must stay within 0..255.
     */
    public enum OBD2Modes {
        NA (0),
        CurrentData (1),
        FreezeFrames (2),
        InActiveFaults (3),
        ResetFaults (4),
        Test1 (5),
        Test2 (6),
        ActiveFaults (7),
        Control (8),
        VIN (9),
        PermFaults (10);      
        private int value = 255;

        private OBD2Modes(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for an unknown mode, so callers that switch on the result must allow for
         * null.
         */
        public static OBD2Modes forValue(int value) {
            for (OBD2Modes m: values()) 
                if (m.value == value) return m;
            return null;
        }
    }

    /**
     * ECU Sources
     */
    public enum OBD2Sources {
        /**
         * Values are 11-bit CAN request ids and go out as two bytes in AddPID and RemovePID.
         */
        NA (0),
        Global (0x7DF),
        Engine (0x7E0),
        Transmission (0x7E1),
        Brakes (0x7E2),
        ECM3 (0x7E3),
        ECM4 (0x7E4),
        ECM5 (0x7E5),
        ECM6 (0x7E6),
        ECM7 (0x7E7),
        ELD (0x7F0),
        RenteDex (0x7F1),
        TestNoECU (0x7F2),
        FlashTester (0x7F3),
        Simulator (0x7F4);
        private int value = 255;

        private OBD2Sources(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for an id that matches no source, including any unlisted ECU response id.
         */
        public static OBD2Sources forValue(int value) {
            for (OBD2Sources m: values()) 
                if (m.value == value) return m;
            return null;
        }
    }

    /**
     * Supported Data Items in current data mode
     */
    public enum OBD2PIDs {

        SupportedPIDs1 (0X00),
        FaultStatus (0X01),
        FreezeFault_VIN (0X02),
        FuelStatus (0X03),
        PctLoad (0X04),
        CoolantTemp (0X05),
        FuelPressure (0X0A),
        IntakePressure (0X0B),
        RPM (0X0C),
        Speed (0X0D),
        IntakeTemp (0X0F),
        MAFRate (0X10),
        ThrottlePos (0X11),
        SupportedPIDs2 (0X20),
        FuelLevel (0X2F),
        Distance (0X31),
        BarametricPressure (0X33),
        SupportedPIDs3 (0X40),
        BatteryPotential (0X42),
        AmbientTemp (0X46),
        TotalHours (0X4E),
        AccPedalPos (0X5A),
        OilTemp (0X5C),
        FuelRate (0X5E),
        SupportedPIDs4 (0X60),
        DrvPctTorque (0X61),
        PctTorque (0X62),
        CoolantTemp1 (0X67),
        SupportedPIDs6 (0X80),
        SupportedPIDs7 (0XA0),
        SupportedPIDs8 (0XC0),
        /**
         * NA is -1 so it never matches a received PID; Short2Bytes sends it as two 0xFF bytes if
         * it is ever requested.
         */
        NA (-1);
        
        private int value;

        private OBD2PIDs(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for an unlisted PID, and ProcessPid then hits a null switch and logs the
         * exception instead of updating anything.
         */
        public static OBD2PIDs forValue(int value) {
            for (OBD2PIDs m: values()) 
                if (m.value == value) return m;
            return null;
        }
    }

    /**
     * CAN Settings (Baud rate and Extended Id)
     */
    public enum CANSettings {
        NoEID_500K,
        NoEID_250K,
        EID_500K,
        EID_250K
    }

    /**
     * Currently defined data item, to verify correct message received
     */
    public static OBD2Modes Mode;   
    /**
     * AddPID clears Mode and PID before a synchronized request, and ProcessPid sets them, so a
     * waiting caller can tell when its response has been handled.
     */
    public static OBD2PIDs PID;
    /**
     * Source Address of the last received message
     */
    public static OBD2Sources Source = OBD2Sources.TestNoECU;
    /**
     * Current active Baud rate
     */
    public static CANSettings CANSetting = CANSettings.NoEID_500K;
    public static final OBD2PIDs CANAvailablePID = OBD2PIDs.FaultStatus;

    private static String vinBuffer = "";
    private static int vinBytesRead = 0;
    private static int vinLength = 0;
    /**
     * Multi-frame VIN state is static, so every OBD2 instance shares one reassembly in progress.
     */
    protected static boolean ready = true;

    private BFComm comm;
    private RenteDex renteDex;

    public OBD2(RenteDex renteDex) {
        this.renteDex = renteDex;
        this.comm = renteDex.Comm;
        // Each new instance clears every static Vehicle value, including any values set through
        // another instance.
        resetVehicle();
    }
    
    protected final void resetVehicle() {
        Vehicle.reset();
    }
    
    /**
     * Add an OBD PID to the list currently monitored.
     * @param Source ECU Source address
     * @param Pid OBD PID
     * @param OBD2Interval Transmit rate
     * @param Interval receive rate
     * @return true if connected and PID added
     */
    public final boolean AddPID(OBD2Sources Source,
            OBD2PIDs Pid, int OBD2Interval, int Interval) {
        return AddPID(Source, OBD2Modes.CurrentData, Pid, OBD2Interval, Interval);
    }
    
    /**
     * Add an OBD PID to the list currently monitored.
     * @param Source ECU Source address
     * @param Mode OBD Mode
     * @param Pid OBD PID
     * @param OBD2Interval Transmit rate
     * @param Interval receive rate
     * @return true if connected and PID added
     */
    public final boolean AddPID(OBD2Sources Source, OBD2Modes Mode,
            OBD2PIDs Pid, int OBD2Interval, int Interval) {
        // The connection check also happens in the full overload, so callers of this one get false
        // before requestTypeForInterval is asked.
        if (!comm.IsConnected) return false;
        return AddPID(Source, Mode, Pid, OBD2Interval, Interval, renteDex.requestTypeForInterval(Interval));
    }

    /**
     * Add an OBD PID to the list currently monitored.
     * @param Source ECU Source address
     * @param Pid OBD PID
     * @param OBD2Interval Transmit rate
     * @param Interval receive rate
     * @return true if connected and PID added
     */
    public final boolean AddPID(OBD2Sources Source,
            OBD2PIDs Pid, int OBD2Interval, int Interval, RequestTypes RequestType) {
        return AddPID(Source, OBD2Modes.CurrentData, Pid, OBD2Interval, Interval, RequestType);
    }
    
    /**
     * Add an OBD PID to the list currently monitored.
     * @param Source ECU Source address
     * @param Mode OBD Mode
     * @param Pid OBD PID
     * @param OBD2Interval Transmit rate
     * @param Interval receive rate
     * @return true if connected and PID added
     */
    public final boolean AddPID(OBD2Sources Source, OBD2Modes Mode,
            OBD2PIDs Pid, int OBD2Interval, int Interval, RequestTypes RequestType) {
        if (!comm.IsConnected) return false;
        // A non-positive receive interval falls back to the transmit interval, so zero never goes
        // out as the rate.
        if (Interval <= 0) Interval = OBD2Interval;
        OBD2Modes SyncModes = OBD2Modes.NA;
        OBD2PIDs SyncPid = OBD2PIDs.NA;
        // A synchronized request goes to the adapter as OnceOnly and the call then blocks here
        // until the matching response arrives.
        if (RequestType == RequestTypes.Synchronized) {
            OBD2.Mode = OBD2Modes.NA;
            OBD2.PID = OBD2PIDs.NA;
            RequestType = RequestTypes.OnceOnly;
            SyncModes = Mode;
            SyncPid = Pid;
        }
        // Frame layout is id, source (2 bytes), mode, PID (2 bytes), request type, interval (2
        // bytes). Intervals above 65535 do not fit in two bytes.
        byte[] bytes = new byte[9];
        bytes[0] = (byte)RenteDex.BFIDs.AddOBD.getValue();
        byte[] valueBytes = Helper.Short2Bytes(Source.getValue());
        bytes[1] = valueBytes[0];
        bytes[2] = valueBytes[1];
        bytes[3] = (byte)Mode.getValue();
        valueBytes = Helper.Short2Bytes(Pid.getValue());
        bytes[4] = valueBytes[0];
        bytes[5] = valueBytes[1];
        bytes[6] = (byte)RequestType.getValue();
        valueBytes = Helper.Short2Bytes(Interval);
        bytes[7] = valueBytes[0];
        bytes[8] = valueBytes[1];
        comm.SendData(bytes);
        if (SyncPid == OBD2PIDs.NA) return true;
        // Wait until the synchronized PID has been processed or the timeout runs out
        int wait = RenteDex.synchronizedInterval;
        // Polls every 10 ms. With a synchronizedInterval of 1000 the loop runs about 101 times before
        // returning false. A response for any other mode or PID does not end the wait.
        while (SyncPid != OBD2.PID || SyncModes != OBD2.Mode) {
            if (!comm.IsConnected) return false;
            Helper.Sleep(10);
            wait -= 10;
            if (wait < 0) return false;
        }
        return true;
    }
    /**
     * Remove an OBD PID from the list currently monitored.
     * @param mode OBD Mode
     * @param Source ECU Source address
     * @param Pid OBD PID
     */
    public final void RemovePID(OBD2Sources Source,
            OBD2Modes mode, OBD2PIDs Pid) {
        if (!comm.IsConnected) return;
        byte[] buffer = new byte[6];
        buffer[0] = (byte)RenteDex.BFIDs.RemoveOBD.getValue();
        byte[] src = Helper.Short2Bytes(Source.getValue());
        buffer[1] = src[0];
        buffer[2] = src[1];
        buffer[3] = (byte)mode.getValue();
        byte[] p = Helper.Short2Bytes(Pid.getValue());
        buffer[4] = p[0];
        buffer[5] = p[1];
        comm.SendData(buffer);
    }

    /**
     * Handles newly received OBD data
     * @param buffer received
     */
    protected final boolean getData(byte[] buffer) {
        renteDex.currentOperation = "OBD2.GetData";
        // Incoming layout matches the request: source at 1..2, mode at 3, PID at 4..5, length at
        // 6, payload from 7.
        OBD2Sources src = OBD2Sources.forValue(Helper.BytesToUInt16(buffer, 1));
        // The byte is signed, but all defined modes are below 128, so this lookup is unaffected.
        OBD2Modes mode = OBD2Modes.forValue(buffer[3]);
        OBD2PIDs pid = OBD2PIDs.forValue(Helper.BytesToUInt16(buffer, 4));
        // The length byte is signed, so a value of 128 or more gives a negative array size, which
        // throws.
        byte[] bytes = new byte[buffer[6]];
        System.arraycopy(buffer, 7, bytes, 0, buffer[6]);
        return ProcessPid(src, mode, pid, bytes);
    }
    
    /**
     * Process the incoming Pid response
     * @param Source ECU Source address
     * @param Mode  OBD Mode
     * @param Pid OBD PID
     * @param OBDData data/dictionary
     * @return true if the response was processed completely
     */
    public final boolean ProcessPid(OBD2Sources Source, OBD2Modes Mode, OBD2PIDs Pid, byte[] OBDData) {
        renteDex.currentOperation += ", ProcessPid(" + Pid + ")";
        // The payload keeps the response header, and for these single-frame replies the data bytes
        // start at index 3.
        int idx = 3;
        try {
            if (Mode == OBD2Modes.CurrentData) {
                switch (Pid) {
                    case RPM:
                        // RPM is counted in quarter revolutions, so a raw 0x1AF8 (6904) becomes
                        // 1726 rpm.
                        Vehicle.RPM = (int)(Helper.OBD2Int16(OBDData, idx) * 0.25F);
                        break;
                    case Speed:
                        // Single-byte values are unsigned, here and in the other one-byte cases.
                        Vehicle.Speed = Helper.JavaUnsignedByte(OBDData[idx]);
                        break;
                    case Distance:
                        Vehicle.LoResDistance = Helper.OBD2Int16(OBDData, idx);
                        // LoResDistance is in km, and Distance holds the same reading in metres;
                        // for example, 250 becomes 250000.
                        Vehicle.Distance = Vehicle.LoResDistance * 1000;
                        break;
                    case OilTemp:
                        // Temperatures carry a 40 degree offset, so a raw 90 means 50 degrees.
                        Vehicle.OilTemp = (Helper.JavaUnsignedByte(OBDData[idx]) - 40);
                        break;
                    case IntakeTemp:
                        Vehicle.IntakeTemp = (Helper.JavaUnsignedByte(OBDData[idx]) - 40);
                        break;
                    case CoolantTemp:
                        Vehicle.CoolantTemp = (Helper.JavaUnsignedByte(OBDData[idx]) - 40);
                        break;
                    case IntakePressure:
                        Vehicle.IntakePressure = Helper.JavaUnsignedByte(OBDData[idx]);
                        break;
                    case FuelLevel:
                        // The raw value is scaled by 0.5, so a raw 200 becomes 100.0.
                        Vehicle.PrimaryFuelLevel = Helper.JavaUnsignedByte(OBDData[idx]) * 0.5F;
                        break;
                    case FuelRate:
                        // One count is 1/20 of a unit, so a raw 300 gives 15.0.
                        Vehicle.FuelRate = Helper.OBD2Int16(OBDData, idx) / 20.0F;
                        break;
                    case TotalHours:
                        // The raw value is in minutes and becomes hours, so 90 becomes 1.5.
                        Vehicle.TotalHours = Helper.OBD2Int16(OBDData, idx) / 60.0F;
                        break;
                    case PctLoad:
                        // Scales 0..255 to 0..100, so a raw 128 becomes 50.
                        Vehicle.PctLoad = (int)(Helper.JavaUnsignedByte(OBDData[idx]) * 100.0F / 255.0F);
                        break;
                    case PctTorque:
                        // The torque byte carries an offset of 125, so a raw 125 gives 0 percent.
                        Vehicle.PctTorque = Helper.JavaUnsignedByte(OBDData[idx]) - 125;
                        break;
                    case AccPedalPos:
                        Vehicle.AccelPedal = (int)(Helper.JavaUnsignedByte(OBDData[idx]) * 100.0F / 255.0F);
                        break;
                    case ThrottlePos:
                        Vehicle.ThrottlePos = (int)(Helper.JavaUnsignedByte(OBDData[idx]) * 100.0F / 255.0F);
                        break;
                    case BatteryPotential:
                        // The value arrives in millivolts, so 13800 becomes 13.8 V.
                        Vehicle.BatteryPotential = Helper.OBD2Int16(OBDData, idx) / 1000.0F;
                        break;
                    default:
                        break;
                }
            } else if (Mode == OBD2Modes.VIN) {
                if (Pid == OBD2PIDs.FreezeFault_VIN) {
                    byte mi = OBDData[0];
                    // A 0x10 byte starts a multi-frame VIN. Byte 1 is the total length, the first
                    // text starts at 5, and the call returns false until the last frame has
                    // arrived.
                    if (mi == 0x10) {
                        vinLength = OBDData[1];
                        vinBytesRead = 4;
                        vinBuffer = Helper.CAN2String(OBDData, 5).trim();
                        return false;
                    }
                    // Any index byte outside 0x20..0x2F is treated as a single-frame VIN read from
                    // idx.
                    if (mi < 0x20 || mi > 0x2F) {
                        Vehicle.EngineVIN = Helper.CAN2String(OBDData, idx).trim();
                    } else {
                        // Each frame that follows adds 8 to the count, even though its text is
                        // read from byte 1 on.
                        vinBytesRead += 8;
                        vinBuffer += Helper.CAN2String(OBDData, 1).trim();
                        if (vinBytesRead < vinLength) return false;
                        Vehicle.EngineVIN = vinBuffer;
                    }
                    vinBuffer = ""; vinBytesRead = 0;
                }
            } else if (Mode == OBD2Modes.ActiveFaults) {
            }
            // These values update only for a fully processed response, which is what releases a
            // synchronized AddPID wait.
            OBD2.Source = Source;
            OBD2.Mode = Mode;
            OBD2.PID = Pid;
            return true;
        } catch (Exception e) {
            // This logs the failing PID, null when it is not listed.
            renteDex.reportError(renteDex.currentOperation, "PID=" + Pid, e);
            return false;
        }
    }

    public final void Dispose () {

    }
}
