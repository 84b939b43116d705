/*
 * Drives the adapter's ELD recorder over the BFComm link. Each command is a byte array that starts
 * with a RenteDex.BFIDs code and is sent through comm. parseRecord decodes the bytes held in
 * RecordData into the fields the getters return. Most commands return early when the link is down
 * or IsAccessSecured is set; UpdateAccessSecured derives that flag from IsSecured and the stored
 * SecurityKey. Recording settings (mode, intervals, alignment, IFTA and stats flags) are plain
 * fields that only sendStart reads, so changes take effect on the next StartRecording, StartUpload
 * or StopUpload.
 */
package com.rentedex.api;

import java.util.Calendar;
import java.util.Date;

public class ELD
{

	/**
	 * Maximum payload bytes per record; WriteRecord rejects longer data, and RecordData is sized
	 * as a 5-byte header plus this many bytes.
	 */
	public static final byte CustomDataLength = 22;

	public int RecordNo()
	{
		return RecordNo;
	}

	public int RecordId()
	{
		return RecordId;
	}

	public Date Date()
	{
		return RecordDate.getTime();
	}

	public Date LocalDate()
	{
		return Helper.GetLocalDate(RecordDate);
	}

	public String VIN()
	{
		return VIN;
	}

	public float Distance()
	{
		return Distance;
	}

	public float Odometer()
	{
		return Odometer;
	}

	public float TotalHours()
	{
		return TotalHours;
	}

	public float IdleHours()
	{
		return IdleHours;
	}

	public float TotalFuel()
	{
		return TotalFuel;
	}

	public float IdleFuel()
	{
		return IdleFuel;
	}

	public double Latitude()
	{
		return Latitude;
	}

	public double Longitude()
	{
		return Longitude;
	}

	public int LocalRecordNo()
	{
		return LocalRecordNo;
	}

	public void SetLocalRecordNo(int LocalRecordNo)
	{
		this.LocalRecordNo = LocalRecordNo;
	}

	public int CurrentRecordNo()
	{
		return CurrentRecordNo;
	}

	protected boolean IsDataRetrieved;

	public boolean IsDataRetrieved()
	{
		return IsDataRetrieved;
	}

	protected boolean IsStarted;

	public boolean IsStarted()
	{
		return IsStarted;
	}

	protected boolean IsSecured;

	public boolean IsSecured()
	{
		return IsSecured;
	}

	/**
	 * The flag is always stored, but only while not started does it set the key (this device's id
	 * when securing, empty otherwise), clear IsAccessSecured and send the new state; while
	 * recording, only the local flag changes.
	 */
	public void SetSecured(boolean IsSecured)
	{
		this.IsSecured = IsSecured;

		if (!IsStarted)
		{
			if (IsSecured)
			{
				SecurityKey = renteDex.DeviceId();
			}
			else
			{
				SecurityKey = "";
			}

			IsAccessSecured = false;
			sendSecuredState();
		}
	}

	protected boolean IsStreaming;

	public boolean IsStreaming()
	{
		return IsStreaming;
	}

	/**
	 * StartStreaming sends nothing when the link is down or IsAccessSecured is set, and
	 * StopStreaming sends nothing when the link is down; the flag is stored either way.
	 */
	public void SetStreaming(boolean IsStreaming)
	{
		this.IsStreaming = IsStreaming;

		if (IsStreaming)
		{
			StartStreaming();
		}
		else
		{
			StopStreaming();
		}
	}

	protected RecordingModes RecordingMode = RecordingModes.RecordNever;

	public RecordingModes RecordingMode()
	{
		return RecordingMode;
	}

	public void SetRecordingMode(RecordingModes RecordingMode)
	{
		this.RecordingMode = RecordingMode;
	}

	/**
	 * Both true gives RecordAlways, neither gives RecordNever, and one alone gives the matching
	 * single mode.
	 */
	public void SetRecordingMode(boolean IsRecordingConnected, boolean
		IsRecordingDisconnected)
	{
		if (IsRecordingConnected && IsRecordingDisconnected)
		{
			RecordingMode = RecordingModes.RecordAlways;
		}
		else if (IsRecordingConnected)
		{
			RecordingMode = RecordingModes.RecordConnected;
		}
		else if (IsRecordingDisconnected)
		{
			RecordingMode = RecordingModes.RecordDisconnected;
		}
		else
		{
			RecordingMode = RecordingModes.RecordNever;
		}
	}

	/**
	 * True only when streaming and the mode does not record while connected, that is
	 * RecordDisconnected or RecordNever.
	 */
	public boolean IsRecordingLocally()
	{
		return !(IsRecordingConnected() || !IsStreaming);
	}

	public boolean IsRecordingConnected()
	{
		return RecordingMode == RecordingModes.RecordAlways || RecordingMode ==
			RecordingModes.RecordConnected;
	}

	public boolean IsRecordingDisconnected()
	{
		return RecordingMode == RecordingModes.RecordAlways || RecordingMode ==
			RecordingModes.RecordDisconnected;
	}

	public boolean IsAccessSecured()
	{
		return IsAccessSecured;
	}

	/**
	 * Access counts as secured when the ELD is marked secured and this device's id differs from
	 * the SecurityKey stored by SetSecured, so the device that secured it keeps access.
	 */
	protected void UpdateAccessSecured()
	{
		if (IsSecured && !(renteDex.DeviceId().equals(SecurityKey)))
		{
			IsAccessSecured = true;
		}
		else
		{
			IsAccessSecured = false;
		}
	}

	public String DriverId = "";

	public boolean RecordIFTA;

	public boolean RecordStats;

	public boolean AlignELD;

	public boolean AlignIFTA;

	public boolean AlignStats;

	/**
	 * RemainingTime treats these intervals as 60 / interval records per hour; sendStart sends them
	 * multiplied by 60 and puts these defaults back when a value is zero.
	 */
	public float ELDInterval = 60f;

	public float IFTAInterval = 1f;

	public float StatsInterval = 60f;

	/**
	 * Divides remaining records by records per hour: ELDInterval 60, IFTA on at 1 and stats on at
	 * 60 give 1 + 60 + 1 = 62 per hour, so 6200 remaining records last 100 hours; negative results
	 * clamp to 0.
	 */
	public float RemainingTime()
	{
		float ELDPerHour = 60f / ELDInterval;
		float IFTAPerHour = 0f;

		if (RecordIFTA)
		{
			IFTAPerHour = 60f / IFTAInterval;
		}

		float StatsPerHour = 0f;

		if (RecordStats)
		{
			StatsPerHour = 60f / StatsInterval;
		}

		float Hours = remainingRecordCount / (ELDPerHour + IFTAPerHour +
			StatsPerHour);

		if (Hours < 0)
		{
			Hours = 0;
		}

		return Hours;
	}

	/**
	 * A zero capacity yields 0 instead of dividing by zero; 250 remaining of 1000 gives 25.
	 */
	public float RemainingPercent()
	{
		if (maxRecordCount == 0)
		{
			return 0f;
		}

		float Result = remainingRecordCount /
			(float)maxRecordCount * 100f;

		if (Result < 0)
		{
			Result = 0;
		}

		return Result;
	}

	/**
	 * Ends any upload first, then waits 7 seconds when connected and recording before the caller
	 * goes on.
	 */
	protected void prepareDisconnect()
	{
		StopUpload();

		if (comm.IsConnected && IsStarted)
		{
			Helper.Sleep(7000);
		}
	}

	/**
	 * Returns false only when the link is down; true means the startup command was sent, not that
	 * the adapter answered.
	 */
	public boolean Connect()
	{
		if (!(comm.IsConnected))
		{
			return false;
		}

		renteDex.sendCommand(RenteDex.BFIDs.ELDStartup);

		return true;
	}

	/**
	 * Clears the position, distance, odometer, hours and streaming flag and allocates a fresh
	 * zeroed 27-byte RecordData.
	 */
	protected void resetRecord()
	{
		RecordNo = 0;
		RecordId = RecordIds.NA.getValue();
		RecordDate = Const.ExpiryDate;
		Latitude = 0;
		Longitude = 0;
		Distance = 0;
		Odometer = 0;
		TotalHours = 0;
		IsStreaming = false;

		RecordData = new byte[CustomDataLength + 5];
	}

	/**
	 * Marks the recorder started before anything is sent, resets the local record when the
	 * adapter's current record number is 0, then writes the DriverId record so it goes out before
	 * the start packet.
	 */
	public void StartRecording()
	{
		if (!(comm.IsConnected))
		{
			return;
		}
		if (IsAccessSecured)
		{
			return;
		}

		IsStarted = true;

		if (isCurrentRecordZero())
		{
			resetRecord();
		}

		writeDriverId();
		sendStart();
	}

	public void StopRecording()
	{
		IsStarted = false;
		sendStop();
	}

	public void Reset()
	{
		if (!(comm.IsConnected))
		{
			return;
		}
		if (IsAccessSecured)
		{
			return;
		}

		renteDex.sendCommand(RenteDex.BFIDs.ResetELD);
	}

	/**
	 * Packet is the DeleteELD code followed by the 4 bytes Helper.Int2Bytes gives for the count.
	 */
	public void DeleteRecords(int RecordCount)
	{
		if (!(comm.IsConnected))
		{
			return;
		}
		if (IsAccessSecured)
		{
			return;
		}

		byte[] RecordCountBytes = Helper.Int2Bytes(RecordCount);
		byte[] Data = new byte[5];
		Data[0] = (byte)RenteDex.BFIDs.DeleteELD.getValue();
		Data[1] = RecordCountBytes[0];
		Data[2] = RecordCountBytes[1];
		Data[3] = RecordCountBytes[2];
		Data[4] = RecordCountBytes[3];
		comm.SendData(Data);
	}

	public void GetState()
	{
		if (!(comm.IsConnected))
		{
			return;
		}

		renteDex.sendCommand(RenteDex.BFIDs.GetELDState);
	}

	public void StartStreaming()
	{
		if (!(comm.IsConnected))
		{
			return;
		}
		if (IsAccessSecured)
		{
			return;
		}

		byte[] Data = new byte[2];
		Data[0] = (byte)RenteDex.BFIDs.StreamELDData.getValue();
		Data[1] = Helper.Bool2CAN(true);
		comm.SendData(Data);
	}

	public void StopStreaming()
	{
		if (!(comm.IsConnected))
		{
			return;
		}

		byte[] Data = new byte[2];
		Data[0] = (byte)RenteDex.BFIDs.StreamELDData.getValue();
		Data[1] = Helper.Bool2CAN(false);
		comm.SendData(Data);
	}

	/**
	 * Runs only on adapters that support upload, with upload enabled and the mode at
	 * RecordDisconnected. The mode becomes RecordAlways just long enough for sendStart to write it
	 * into the start packet, a stop follows when recording is not started, and the mode is then
	 * restored.
	 */
	public void StartUpload()
	{
		if (!(Adapter.IsUploadSupported))
		{
			return;
		}
		if (Adapter.IsUploadDisabled)
		{
			return;
		}
		if (RecordingMode != RecordingModes.RecordDisconnected)
		{
			return;
		}

		IsUploading = true;

		RecordingMode = RecordingModes.RecordAlways;
		sendStart();

		if (!(IsStarted))
		{
			sendStop();
		}

		RecordingMode = RecordingModes.RecordDisconnected;
	}

	/**
	 * Resends the start packet with the current mode, which StartUpload left at
	 * RecordDisconnected, then stops again when recording is not started.
	 */
	public void StopUpload()
	{
		if (!(IsUploading))
		{
			return;
		}

		IsUploading = false;

		sendStart();

		if (!(IsStarted))
		{
			sendStop();
		}
	}

	/**
	 * Record number 0 is ignored. Before the request, the local number is cleared and the id byte
	 * in RecordData is set to NA, so parseRecord rejects the buffer until the requested bytes
	 * replace it; a state request follows.
	 */
	public void GetRecord(int RecordNo)
	{
		if (!(comm.IsConnected))
		{
			return;
		}
		if (RecordNo == 0)
		{
			return;
		}

		this.RecordNo = 0;

		RecordData[2] = (byte)RecordIds.NA.getValue();

		byte[] RecordNoArray = Helper.Int2Bytes(RecordNo);
		byte[] Data = new byte[5];

		Data[0] = (byte)RenteDex.BFIDs.GetELDData.getValue();
		Data[1] = RecordNoArray[0];
		Data[2] = RecordNoArray[1];
		Data[3] = RecordNoArray[2];
		Data[4] = RecordNoArray[3];

		comm.SendData(Data);

		GetState();
	}

	/**
	 * Sends code, record id, payload length and payload, so a 5-byte payload makes an 8-byte
	 * packet; a down link, secured access or more than 22 bytes return false and send nothing.
	 * RecordId is cut to its low byte.
	 */
	public boolean WriteRecord(int RecordId, byte[] Data)
	{
		if (!(comm.IsConnected))
		{
			return false;
		}
		if (IsAccessSecured)
		{
			return false;
		}
		if (Data.length > CustomDataLength)
		{
			return false;
		}

		byte[] Packet = new byte[Data.length + 3];

		Packet[0] = (byte)RenteDex.BFIDs.WriteELDData.getValue();
		Packet[1] = (byte)RecordId;
		Packet[2] = (byte)Data.length;

		System.arraycopy(Data, 0, Packet, 3, Data.length);

		comm.SendData(Packet);

		return true;
	}

	public static boolean IsCompatible()
	{
		return Adapter.IsELDAdapter || Adapter.IsELDCompatibleAdapter;
	}

	/**
	 * 15 gives a remainder of 15 against 60, and 60 against 15 leaves 0, so true; 45 gives -15,
	 * which is kept, so false; 90 gives -30, and 60 against -30 leaves 0, so true; below 1 is
	 * always false.
	 */
	public static boolean IsHourAligned(float Interval)
	{
		if (Interval < 1)
		{
			return false;
		}

		Double Value = Math.IEEEremainder(Interval, 60);

		if (Value > 0 || Value == -30)
		{
			Value = Math.IEEEremainder(60, Value);
		}

		return Value == 0;
	}

	private boolean isCurrentRecordZero()
	{
		return CurrentRecordNo() == 0;
	}

	private RenteDex renteDex;

	private BFComm comm;

	/**
	 * All sends go through the RenteDex instance's Comm link.
	 */
	public ELD(RenteDex renteDex)
	{
		this.renteDex = renteDex;
		this.comm = renteDex.Comm;
	}

	/**
	 * Puts back any zero interval, then builds the start packet: bytes 1-8 hold the
	 * current-record-zero flag, secured flag, mode, three align flags and the IFTA and stats
	 * flags. Bytes 9-20 hold the intervals times 60 as ints (60 becomes 3600), 21-24 the current
	 * UTC time and, when the adapter supports it, byte 25 the start flag.
	 */
	private void sendStart()
	{
		if (!(comm.IsConnected))
		{
			return;
		}
		if (IsAccessSecured)
		{
			return;
		}

		if (ELDInterval == 0.0f)
		{
			ELDInterval = 60f;
		}

		if (IFTAInterval == 0.0f)
		{
			IFTAInterval = 1f;
		}

		if (StatsInterval == 0.0f)
		{
			StatsInterval = 60f;
		}

		byte[] Data;

		if (Adapter.SupportsELDStartFlag)
		{
			Data = new byte[26];
		}
		else
		{
			Data = new byte[25];
		}

		Data[0] = (byte)RenteDex.BFIDs.StartELD.getValue();
		Data[1] = Helper.Bool2CAN(isCurrentRecordZero());
		Data[2] = Helper.Bool2CAN(IsSecured);
		Data[3] = (byte)RecordingMode.getValue();
		Data[4] = Helper.Bool2CAN(AlignELD);
		Data[5] = Helper.Bool2CAN(AlignIFTA);
		Data[6] = Helper.Bool2CAN(AlignStats);
		Data[7] = Helper.Bool2CAN(RecordIFTA);
		Data[8] = Helper.Bool2CAN(RecordStats);

		byte[] ELDIntervalArray = Helper.Int2Bytes((int)(ELDInterval * 60f));

		Data[9] = ELDIntervalArray[0];
		Data[10] = ELDIntervalArray[1];
		Data[11] = ELDIntervalArray[2];
		Data[12] = ELDIntervalArray[3];

		byte[] IFTAIntervalArray = Helper.Int2Bytes((int)(IFTAInterval *
			60f));

		Data[13] = IFTAIntervalArray[0];
		Data[14] = IFTAIntervalArray[1];
		Data[15] = IFTAIntervalArray[2];
		Data[16] = IFTAIntervalArray[3];

		byte[] StatsIntervalArray = Helper.Int2Bytes((int)(StatsInterval *
			60f));

		Data[17] = StatsIntervalArray[0];
		Data[18] = StatsIntervalArray[1];
		Data[19] = StatsIntervalArray[2];
		Data[20] = StatsIntervalArray[3];

		byte[] UtcTimeArray = Helper.TimeToBytes(Helper.GetUtcNowDate());

		Data[21] = UtcTimeArray[0];
		Data[22] = UtcTimeArray[1];
		Data[23] = UtcTimeArray[2];
		Data[24] = UtcTimeArray[3];

		if (Adapter.SupportsELDStartFlag)
		{
			Data[25] = Helper.Bool2CAN(RenteDex.ELDStartFlag);
		}

		comm.SendData(Data);
	}

	private void sendStop()
	{
		if (!(comm.IsConnected))
		{
			return;
		}
		if (IsAccessSecured)
		{
			return;
		}

		renteDex.sendCommand(RenteDex.BFIDs.StopELD);
	}

	private void sendSecuredState()
	{
		byte[] Data = new byte[2];
		Data[0] = (byte)RenteDex.BFIDs.SecureELD.getValue();
		Data[1] = Helper.Bool2CAN(IsSecured);
		comm.SendData(Data);
	}

	/**
	 * Skipped when DriverId is empty or longer than 22 characters; getBytes uses the platform
	 * charset, so multi-byte characters can still exceed 22 bytes, and WriteRecord then returns
	 * false.
	 */
	private boolean writeDriverId()
	{
		if (DriverId.equals(""))
		{
			return false;
		}
		if (DriverId.length() > CustomDataLength)
		{
			return false;
		}

		return WriteRecord((byte)RecordIds.DriverId.getValue(),
			DriverId.getBytes());
	}

	/**
	 * Reads the 22-byte text field at Index and trims surrounding whitespace; readVin below does
	 * the same.
	 */
	private String readDriverId(byte[] Data, int Index)
	{
		return Helper.CAN2String(Data, Index,
			CustomDataLength).trim();
	}

	private String readVin(byte[] Data, int Index)
	{
		return Helper.CAN2String(Data, Index,
			CustomDataLength).trim();
	}

	/**
	 * Raw value divided by 10,000,000 minus 210: a raw 2,000,000,000 gives 200 - 210 = -10.0.
	 */
	private double parseCoordinate(byte[] Data, int Index)
	{
		return Helper.CAN2Int32(Data, Index) /
			10000000.0 - 210.0;
	}

	/**
	 * An all-0xFF field reads as 0; otherwise the raw count is multiplied by 5, then by
	 * Const.MetersToKm and Const.KmToMiles.
	 */
	private float parseDistance(byte[] Data, int Index)
	{
		if (Helper.IsHexFF32(Data, Index))
		{
			return 0f;
		}

		return (Helper.CAN2Int32(Data, Index) * 5f *
			Const.MetersToKm) * Const.KmToMiles;
	}

	private float parseOdometer(byte[] Data, int Index)
	{
		return parseDistance(Data, Index);
	}

	/**
	 * Each raw unit is 0.05, so 200 becomes 10; all-0xFF reads as 0, and parseIdleHours uses the
	 * same scale.
	 */
	private float parseHours(byte[] Data, int Index)
	{
		if (Helper.IsHexFF32(Data, Index))
		{
			return 0f;
		}

		return Helper.CAN2Int32(Data, Index) * 0.05f;
	}

	private float parseIdleHours(byte[] Data, int Index)
	{
		if (Helper.IsHexFF32(Data, Index))
		{
			return 0f;
		}

		return Helper.CAN2Int32(Data, Index) * 0.05f;
	}

	/**
	 * Raw value times 0.001, then times Const.LitersToGal; all-0xFF reads as 0.
	 */
	private float parseTotalFuel(byte[] Data, int Index)
	{
		if (Helper.IsHexFF32(Data, Index))
		{
			return 0f;
		}

		return (Helper.CAN2Int32(Data, Index) * 0.001f) *
			Const.LitersToGal;
	}

	/**
	 * Same as total fuel but at 0.5 per raw unit.
	 */
	private float parseIdleFuel(byte[] Data, int Index)
	{
		if (Helper.IsHexFF32(Data, Index))
		{
			return 0f;
		}

		return (Helper.CAN2Int32(Data, Index) * 0.5f) *
			Const.LitersToGal;
	}

	protected int RecordNo;

	protected int RecordId = RecordIds.NA.getValue();

	protected Calendar RecordDate = Const.ExpiryDate;

	protected String VIN = "";

	protected float Distance;

	protected float Odometer;

	protected float TotalHours;

	protected float IdleHours;

	protected float TotalFuel;

	protected float IdleFuel;

	protected double Latitude;

	protected double Longitude;

	protected int LocalRecordNo;

	/**
	 * Adapter's current record number; at 0, StartRecording resets the local record and sendStart
	 * sets byte 1 of the start packet.
	 */
	protected int CurrentRecordNo;

	/**
	 * Capacity and remaining record counts used by RemainingTime and RemainingPercent.
	 */
	protected int maxRecordCount;

	protected int remainingRecordCount;

	/**
	 * Raw record buffer: bytes 0-1 record number, 2 record id, 3-6 timestamp, 7-26 payload.
	 */
	protected byte[] RecordData = new byte[CustomDataLength + 5];

	/**
	 * RecordId is updated first, and an NA or Max id returns false with the other fields
	 * unchanged. Otherwise it takes the number and timestamp, clears DriverId and the
	 * measurements, and decodes the payload from offset 7 by record id. VIN is kept across record
	 * types and cleared only by Custom and by ids without a case.
	 */
	protected boolean parseRecord()
	{
		int Number = Helper.BytesToUInt16(RecordData, 0);
		RecordId = Helper.JavaUnsignedByte(RecordData[2]);

		if (RecordId == RecordIds.NA.getValue() || RecordId ==
			RecordIds.Max.getValue())
		{
			return false;
		}

		RecordNo = Number;

		RecordDate = Helper.BytesToTime(RecordData, 3);

		int DataIndex = 7;

		DriverId = "";
		Distance = 0;
		Odometer = 0;
		TotalHours = 0;
		IdleHours = 0;
		TotalFuel = 0;
		IdleFuel = 0;
		Latitude = 0;
		Longitude = 0;

		switch (RecordIds.forValue(RecordId))
		{
			case DriverId: //	DriverId
            {
				DriverId = readDriverId(RecordData, DataIndex);
				break;
            }

            case VIN: //	VIN
			{
				VIN = readVin(RecordData, DataIndex);
				break;
            }

			// Distance at 7, odometer at 11, total fuel (IFTA) or engine hours (others) at 15,
			// latitude at 19, longitude at 23; a coordinate outside ±90 or ±180 becomes 0.
			case StartEngine:
			case StartDriving:
			case Driving:
			case StopDriving:
			case StopEngine:
			case IFTA:
            {
				Distance = parseDistance(RecordData, DataIndex);
				Odometer = parseOdometer(RecordData, DataIndex + 4);

				if (RecordId == RecordIds.IFTA.getValue())
				{
					TotalFuel = parseTotalFuel(RecordData, DataIndex + 8);
				}
				else
				{
					TotalHours = parseHours(RecordData, DataIndex + 8);
				}

				Latitude = parseCoordinate(RecordData, DataIndex + 12);

				if (Latitude < -90 || Latitude > 90)
				{
					Latitude = 0;
				}

				Longitude = parseCoordinate(RecordData, DataIndex + 16);

				if (Longitude < -180 || Longitude > 180)
				{
					Longitude = 0;
				}

				break;
            }

            // Five consecutive 4-byte values from offset 7 through 26.
            case Stats: //	Stats
			{
				Distance = parseDistance(RecordData, DataIndex);
				TotalHours = parseHours(RecordData, DataIndex + 4);
				IdleHours = parseIdleHours(RecordData, DataIndex + 8);
				TotalFuel = parseTotalFuel(RecordData, DataIndex + 12);
				IdleFuel = parseIdleFuel(RecordData, DataIndex + 16);
				break;
            }

            case Custom: //	Custom
			{
				VIN = "";
				break;
            }

            default:
			{
				VIN = "";
				IsDataRetrieved = false;
				break;
            }

		}

		IsDataRetrieved = true;

		return true;
	}

	/**
	 * This device's id, stored when SetSecured secures while stopped; empty otherwise.
	 */
	private String SecurityKey = "";

	protected boolean IsAccessSecured;

	/**
	 * Set by StartUpload and cleared by StopUpload, which does nothing while it is false.
	 */
	private boolean IsUploading;

}
