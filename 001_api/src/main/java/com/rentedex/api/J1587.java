/*
 * Builds command frames for an adapter link and decodes parameter replies into the shared Truck
 * fields. Each parameter is addressed by an MID and a PID. The MonitorPID overloads, RequestPID,
 * RemovePID and SendPID each build a byte frame. The first byte of each frame is an Adapter.BFIDs
 * command value, and the frame goes to the Comm given at construction. Incoming frames pass
 * through GetData, which checks the header and length, copies out the payload and hands it to
 * ProcessPID. ProcessPID scales that payload and writes Truck's static fields, so every instance
 * of this class updates the same global vehicle state.
 */
package com.rentedex.api;

import android.content.Context;

public class J1587
{
	/**
	 * Every outgoing frame goes through this link. The constructor sets it and BFAdapter once and
	 * does not keep the Context argument.
	 */
	private Comm BFComm;
	private Adapter BFAdapter;
	/**
	 * ProcessPID resets this to false at the start of every call, so it only reflects the call
	 * that just ran.
	 */
	public boolean FaultDataChanged;
	
	public J1587(Context mContext, Adapter mAdapter, Comm mComm)  
	{
		BFComm = mComm;
		BFAdapter = mAdapter;
	}
		
	/**
	 * Shortest form: interval 0, request type OnChange and the on-request flag off.
	 */
	public final void MonitorPID(MIDs MID, PIDs PID) 
	{ 
		MonitorPID(MID, PID, 0, Comm.RequestTypes.OnChange, false); 
	}
	/**
	 * Giving an interval switches the request type to OnInterval, and the flag stays false.
	 */
	public final void MonitorPID(MIDs MID, PIDs PID, long Interval) 
	{ 
		MonitorPID(MID, PID, Interval, Comm.RequestTypes.OnInterval, false); 
	}
	public final void MonitorPID(MIDs MID, PIDs PID, long Interval, boolean IsOnRequestPGN) 
	{ 
		MonitorPID(MID, PID, Interval, Comm.RequestTypes.OnInterval, IsOnRequestPGN); 
	}
	/**
	 * One-shot request: the type is OnceOnly and the interval is 0, so only the flag is up to the
	 * caller.
	 */
	public final void RequestPID(MIDs MID, PIDs PID, boolean IsOnRequestPGN) 
	{ 
		MonitorPID(MID, PID, 0, Comm.RequestTypes.OnceOnly, IsOnRequestPGN); 
	}

	/**
	 * All the overloads end here. The 8-byte frame is laid out as command, MID, two PID bytes,
	 * flag, request type and two interval bytes. The byte order inside each pair is whatever
	 * Helper.Short2Bytes produces.
	 */
	public final void MonitorPID(MIDs MID, PIDs PID, long Interval, Comm.RequestTypes RequestType, boolean IsOnRequestPGN) 
	{
		byte[] DataBuffer = new byte[8];  
    	DataBuffer[0] = (byte)Adapter.BFIDs.AddPID.getValue(); 
        DataBuffer[1] = (byte)MID.getValue();
        
        byte[] DataBytes = Helper.Short2Bytes((short)PID.getValue());
        DataBuffer[2] = DataBytes[0];             
        DataBuffer[3] = DataBytes[1];
        
        // The on-request flag is sent as one byte made by Helper.Bool2CAN.
        DataBuffer[4] = Helper.Bool2CAN(IsOnRequestPGN);               
        DataBuffer[5] = (byte)RequestType.getValue();
        
        // The interval takes the last two bytes, so the frame stays exactly 8 bytes whatever the
        // request type.
        DataBytes = Helper.Short2Bytes((int)Interval);          
        DataBuffer[6] = DataBytes[0];             
        DataBuffer[7] = DataBytes[1];
        
    	BFComm.SendData(DataBuffer);
	}
	/**
	 * Four-byte frame laid out like the first four bytes of a MonitorPID frame, but carrying the
	 * RemovePID command.
	 */
	public final void RemovePID(MIDs MID, PIDs PID) 
	{
		byte[] DataBuffer = new byte[4];  
    	DataBuffer[0] = (byte)Adapter.BFIDs.RemovePID.getValue(); 
        DataBuffer[1] = (byte)MID.getValue();
        
        byte[] PGNBytes = Helper.Short2Bytes((short)PID.getValue());
        DataBuffer[2] = PGNBytes[0];             
        DataBuffer[3] = PGNBytes[1];
        
    	BFComm.SendData(DataBuffer);
	}

    /**
     * The frame has no MID byte: command, two PID bytes, two interval bytes, a length byte, then
     * the payload. For example, a 3-byte payload gives a 9-byte frame with byte 5 set to 3.
     */
    public void SendPID(PIDs PID, int Interval, byte[] PidData) 
    {
        byte DataLength = (byte)PidData.length;
        byte[] PidBytes = new byte[6 + DataLength];

        PidBytes[0] = (byte)Adapter.BFIDs.SendPID.getValue(); 
        
    	byte[] TempBytes = Helper.Short2Bytes(PID.value);
        PidBytes[1] = TempBytes[0];             
        PidBytes[2] = TempBytes[1];
        
    	TempBytes = Helper.Short2Bytes(Interval);
        PidBytes[3] = TempBytes[0];             
        PidBytes[4] = TempBytes[1];
        
        PidBytes[5] = DataLength;
        
        System.arraycopy(PidData, 0, PidBytes, 6, DataLength);

    	BFComm.SendData(PidBytes);
    }
    
	/**
	 * Clears faults by sending the three bytes MID, 0x00, 0x80 as a ClearFault payload with
	 * interval 0. With SendPID's six-byte header, that is a 9-byte frame.
	 */
	public void ResetFaults(MIDs MID)
	{
    
        //Create PID byte array
        byte[] PidData = new byte[3];
        PidData[0] = (byte)MID.value;
        PidData[1] = 0x00;
        PidData[2] = (byte)0x80;
        
        //Send PID
        SendPID(PIDs.ClearFault , 0, PidData);
	}
		

	/**
	 * Expects byte 1 to be the MID, bytes 2 and 3 the PID, byte 4 the payload length and the
	 * payload from byte 5 on; byte 0 is not read. For example, an 8-byte frame with length 3
	 * passes the check (3 <= 8 - 5) and yields a 3-byte payload. A length of 4 in that frame
	 * returns false.
	 */
	public boolean GetData(byte[] MessageData)
	{
		if (MessageData == null || MessageData.length < 5)
			return false;
		
		// The MID is not checked. An unlisted value becomes null and is passed on, and none of
		// ProcessPID's cases read it.
		MIDs MID = MIDs.forValue(MessageData[1] & 0xFF);
		PIDs PID = PIDs.forValue(Helper.BytesToUInt16(MessageData, 2));     
        byte DataLength = MessageData[4];
        // The length is a signed byte, so lengths of 128 or more read as negative and are
        // rejected. A length that runs past the received bytes, or a PID not listed, is also
        // rejected.
        if (PID == null || DataLength < 0 || DataLength > MessageData.length - 5)
        	return false;
        
        byte[] PidData = new byte[DataLength];

        System.arraycopy(MessageData, 5, PidData, 0, DataLength);
       	return ProcessPID(MID, PID, PidData);  
	}
	
	/**
	 * Returns true only when a case writes a Truck field. It returns false for a PID with no case
	 * here, such as FaultLamps, FuelLevel or Diagnostics. It also returns false when a guard
	 * rejects the payload and the case breaks.
	 */
	public boolean ProcessPID(MIDs MID, PIDs PID, byte[] PIDData)
	{
		// Records which PID is being decoded in the adapter before any payload byte is read.
		BFAdapter.ExceptionLocation = "J1587.ProcessPID(" + PID.name() + ")";
		boolean PIDDataChanged = false;
		FaultDataChanged = false;
        
		switch (PID)
		{
            //Cruise switches
			case CruiseControl 		: 	PIDDataChanged = false; 
                Truck.SwitchStates Switch = Truck.SwitchStates.values()[(int)(Helper.CAN2Byte(PIDData) & 0x01)]; 
                if (Switch != Truck.SwitchStates.NA) { Truck.CruiseSwitch = Switch; PIDDataChanged = true; }
                Switch = Truck.SwitchStates.values()[(int)(Helper.CAN2Byte(PIDData) & 0x02) >> 1]; 
                if (Switch != Truck.SwitchStates.NA) { Truck.CruiseSet = Switch; PIDDataChanged = true; }
                Switch = Truck.SwitchStates.values()[(int)(Helper.CAN2Byte(PIDData) & 0x04) >> 2]; 
                if (Switch != Truck.SwitchStates.NA) { Truck.CruiseCoast = Switch; PIDDataChanged = true; }
                Switch = Truck.SwitchStates.values()[(int)(Helper.CAN2Byte(PIDData) & 0x08) >> 3]; 
                if (Switch != Truck.SwitchStates.NA) { Truck.CruiseResume = Switch; PIDDataChanged = true; }
                Switch = Truck.SwitchStates.values()[(int)(Helper.CAN2Byte(PIDData) & 0x10) >> 4]; 
                if (Switch != Truck.SwitchStates.NA) { Truck.CruiseAccel = Switch; PIDDataChanged = true; }
                Switch = Truck.SwitchStates.values()[(int)(Helper.CAN2Byte(PIDData) & 0x20) >> 5]; 
                if (Switch != Truck.SwitchStates.NA) { Truck.BrakeSwitch = Switch; PIDDataChanged = true; }
                Switch = Truck.SwitchStates.values()[(int)(Helper.CAN2Byte(PIDData) & 0x40) >> 6]; 
                if (Switch != Truck.SwitchStates.NA) { Truck.ClutchSwitch = Switch; PIDDataChanged = true; }
                Switch = Truck.SwitchStates.values()[(int)(Helper.CAN2Byte(PIDData) & 0x80) >> 7]; 
                if (Switch != Truck.SwitchStates.NA) { Truck.CruiseActive = Switch; PIDDataChanged = true; }
                return PIDDataChanged;
                
            //Types that have no 0xFF check
            case ParkingBrake 	    : Switch = Truck.SwitchStates.values()[(int)(Helper.CAN2Byte(PIDData) & 0x01)]; 
                                      if (Switch != Truck.SwitchStates.NA) { Truck.ParkBrakeSwitch = Switch; return true; }
                                      break;
            // A VIN is stored only while Truck.VIN still compares equal to the starting empty
            // string, so the first accepted VIN is kept. Later VIN messages break and return
            // false.
            case VIN                : if (Truck.VIN == "") 
                                      {   
                                          byte[] PGNData = new byte[PIDData.length - 1];
                                          System.arraycopy(PIDData, 1, PGNData, 0, PGNData.length);
                                          Truck.VIN = Helper.CAN2String(PIDData).trim();  
                                          return true;
                                      }
                                      break;

            //Types that have a one byte 0XFF check
            case PctTorque 		    : if (!Helper.IsHexFF(PIDData)) { Truck.PctTorque = (int)(Helper.CAN2Byte(PIDData) * 0.5F); return true; } break;
            case ThrottlePos	    : if (!Helper.IsHexFF(PIDData)) { Truck.ThrottlePos = (int)(Helper.CAN2Byte(PIDData) * 0.4F); return true; } break; 
            case MaxSpeed 			: if (!Helper.IsHexFF(PIDData)) { Truck.MaxSpeed = (int)(Helper.CAN2Byte(PIDData) * 0.805F); return true; } break;
            case CruiseSetSpeed     : if (!Helper.IsHexFF(PIDData)) { Truck.CruiseSetSpeed = (int)(Helper.CAN2Byte(PIDData) * 0.805F); return true; } break;
            // Raw 100 gives 80.5, which the int cast cuts to 80.
            case Speed    	        : if (!Helper.IsHexFF(PIDData)) { Truck.Speed = (int)(Helper.CAN2Byte(PIDData) * 0.805F); return true; } break;
            case AccPedPos 		    : if (!Helper.IsHexFF(PIDData)) { Truck.AccelPedal = (int)(Helper.CAN2Byte(PIDData) * 0.4F); return true; } break;
            case PctLoad 		    : if (!Helper.IsHexFF(PIDData)) { Truck.PctLoad = (int)(Helper.CAN2Byte(PIDData) * 0.5F); return true; } break;
            case OilPressure 		: if (!Helper.IsHexFF(PIDData)) { Truck.OilPressure = (int)(Helper.CAN2Byte(PIDData) * 3.45F); return true; } break;
            // Stored as a float, so the fraction is kept: raw 100 gives 86.2.
            case IntakePressure 	: if (!Helper.IsHexFF(PIDData)) { Truck.IntakePressure = Helper.CAN2Byte(PIDData) * 0.862F; return true; } break;
            // The raw byte goes straight to the temperature conversion with no scale factor.
            case IntakeTemp 		: if (!Helper.IsHexFF(PIDData)) { Truck.IntakeTemp = Helper.FarenheitToCelcius(Helper.CAN2Byte(PIDData)); return true; } break;
            case BarPressure 		: if (!Helper.IsHexFF(PIDData)) { Truck.IntakePressure = Helper.CAN2Byte(PIDData) * 0.431F; return true; } break;
            case CoolantTemp 		: if (!Helper.IsHexFF(PIDData)) { Truck.CoolantTemp = Helper.FarenheitToCelcius(Helper.CAN2Byte(PIDData)); return true; } break;
            case CoolantLevel 		: if (!Helper.IsHexFF(PIDData)) { Truck.CoolantLevel = (int)(Helper.CAN2Byte(PIDData) * 0.5F); return true; } break;
            case BrakeAppPressure 	: if (!Helper.IsHexFF(PIDData)) { Truck.BrakeAppPressure = Helper.CAN2Byte(PIDData) * 4.14F; return true; } break;
            case BrakePrimaryPressure : if (!Helper.IsHexFF(PIDData)) { Truck.Brake1AirPressure = Helper.CAN2Byte(PIDData) * 4.14F; return true; } break;
            case BrakeSecondaryPressure : if (!Helper.IsHexFF(PIDData)) { Truck.Brake2AirPressure = Helper.CAN2Byte(PIDData) * 4.14F; return true; } break;
                
            //Types that have a two byte 0XFF check 
            case RPM 			    : if (!Helper.IsHexFF16(PIDData)) { Truck.RPM = (int)(Helper.CAN2Int16(PIDData) * 0.25F); return true; }	break;
            // The quarter-step value is truncated to int before conversion, so raw 801 becomes 200
            // and its fraction is lost.
            case OilTemp 			: if (!Helper.IsHexFF16(PIDData)) { int OilTemp = (int)(Helper.CAN2Int16(PIDData) * 0.25F); Truck.OilTemp = Helper.FarenheitToCelcius(OilTemp); return true; }	break;
            case InstFuelEcon 	    : if (!Helper.IsHexFF16(PIDData)) { Truck.InstFuelEcon = (float)(Helper.CAN2Int16(PIDData) * 0.00166072F); return true; }	break;
            case AvgFuelEcon 	    : if (!Helper.IsHexFF16(PIDData)) { Truck.AvgFuelEcon = (float)(Helper.CAN2Int16(PIDData) * 0.00166072F); return true; }	break;
            case FuelRate 		    : if (!Helper.IsHexFF16(PIDData)) { Truck.FuelRate = (float)(Helper.CAN2Int16(PIDData) * 0.059F); return true; }	break;
            case Charging 	        : if (!Helper.IsHexFF16(PIDData)) { Truck.BatteryPotential = (float)(Helper.CAN2Int16(PIDData) * 0.05F); return true; } break;
                
            //Types that have a four byte 0XFF check
            case TotalHours 		: if (!Helper.IsHexFF32(PIDData)) { Truck.TotalHours = (float)(Helper.CAN2Int32((PIDData)) * 0.05F); return true; }	break;
            case IdleHours 			: if (!Helper.IsHexFF32(PIDData)) { Truck.IdleHours = (float)(Helper.CAN2Int32((PIDData)) * 0.05F); return true; }	break;
            case IdleFuelUsed 		: if (!Helper.IsHexFF32(PIDData)) { Truck.IdleFuelUsed = (float)(Helper.CAN2Int32((PIDData)) * 0.473F); return true; }	break;
            case Distance 			: if (!Helper.IsHexFF32(PIDData)) { Truck.Distance = (float)(Helper.CAN2Int32((PIDData)) * 0.161F); return true; }	break;
            case FuelUsed 			: if (!Helper.IsHexFF32(PIDData)) { Truck.FuelUsed = (float)(Helper.CAN2Int32((PIDData)) * 0.473F); return true; }	break;
		}        
        // Reached by every case that breaks after a failed guard and by every PID that has no case
        // above.
        return false;
	}
	
	/**
	 * Maps each MID to its numeric value. GetData passes the received byte, read as 0 to 255, to
	 * forValue.
	 */
	public enum MIDs
	{
		Global(0), Engine(128), Transmission(130), Brakes(136), Instruments(140), VehicleManagement(142), ClimateControl(146), DriverInfo((int)171), Body((int)249);		
		
		private MIDs(int value)
		{
			this.value = value;
		}
		
		public int getValue()
		{
			return value;
		}
		
		/**
		 * Linear search over all constants. An unknown value returns null rather than throwing.
		 */
		public static MIDs forValue(int value)
		{
			for (MIDs mid : MIDs.values())
			{
				if (mid.value == value) return mid; 
			}
			return null;
		}
		
		private int value;
	}
	
	/**
	 * Maps each PID to its numeric value. Several constants, such as CruiseSwitches, FaultLamps
	 * and TransTemp, have no decoding case in ProcessPID.
	 */
	public enum PIDs
	{
		CruiseSwitches(41), FaultLamps(44), ThrottlePos(51), PctTorque(68), ParkingBrake(70), MaxSpeed(74), Speed(84), CruiseControl(85), CruiseSetSpeed(86), AccPedPos(91), PctLoad(92), FuelLevel(96), 
		OilPressure(100), IntakePressure(102), IntakeTemp(105), BarPressure(108), CoolantTemp(110), CoolantLevel(111), BrakeAppPressure(116), BrakePrimaryPressure(117), BrakeSecondaryPressure(118), 
		Charging(168), OilTemp(175), TransTemp(177), FuelRate(183), InstFuelEcon(184), AvgFuelEcon(185), RPM(190), MultiSection(192), Diagnostics(194), ClearFault(195), ClearFaultResponse(196),
        SoftwareId(234), IdleHours(235), IdleFuelUsed(236), VIN(237), ComponentId(243), Distance(245), TotalHours(247), FuelUsed(250);
		
		private PIDs(int value)
		{ 
			this.value = value;
		}
		
		public int getValue()
		{
			return value;
		}
		
		/**
		 * Returns null for an unlisted value, and GetData rejects the frame when that happens.
		 */
		public static PIDs forValue(int value)
		{
			for (PIDs pid : PIDs.values())
			{
				if (pid.value == value) return pid; 
			}
			return null;
		}
		
		private int value;
	}
}
