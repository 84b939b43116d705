/*
 * Holds shared constants for the adapter code: line-ending and end-of-data markers, millisecond
 * and second durations, single-byte input message codes, unit conversion factors, and numeric
 * adapter error codes that Helper.FormatErrorMessage turns into text. Every member is a static
 * final, so the class only serves as a namespace.
 */
package com.rentedex.api;

public final class Const {
	
	public static final String CrLf = "\r\n";
	
	/**
	 * The byte 42 is the ASCII code of the "*" held in EODString, so both mark end of data, one in
	 * byte form and one in text form.
	 */
	public static final byte EOD = 42;                          //End of Data
	private static final String EODString = "*";                 //End of Data

	public static final short OneSecond = 1000;
	/**
	 * Milliseconds in a minute, 1000 * 60 = 60000, kept as a long so it can be added to
	 * millisecond timestamps.
	 */
	public static final long OneMinute = 1000 * 60;
	
	public static final short SecondsPerHour = 3600;
	
	//**************************************
	//CAPI Adapter Input Message Constants
	//**************************************
	public static final int CTS = 0x11;
	public static final int EOM = 0x13;	
	public static final int BAM = 0x20;
	public static final int Abort = 0xFF;
	
	//Unit Conversion Constants
	public static final float GallonToCubicInches = 231;
	public static final short GramsPerPound = 454;
	public static final float KgToLbs = 2.2046225f;
	public static final float KphToMph = 0.621371f;
	public static final float KmToMiles = 0.621371f;	
	public static final float MilesToKm = 1.609344f;
	public static final float MetersToKm = 0.001f;
	public static final float MetersToMiles = 0.000621371f;
	public static final float MmToInches = 0.03937008f;
	public static final float KplToMpg = 2.352146f;
	public static final float LphToGalPHr = 0.26417205f;
	public static final float GalToLiters = 3.7854118f;
	public static final float LitersToGal = 0.26417205f;
	public static final float KPHStoMPHS = 0.6213712f;
	public static final float KPHStoGs = 0.02832545f;
	public static final float kPaToPSI = 0.14503774f;
	public static final float StoichiometricRatio = 14.75f;
	public static final float KgKplToTonMpg = 2.591f;

	//Adapter error message constants
	public static final byte ExceptionError = 1;
	public static final byte InputBufferFull = 2;
	public static final byte InputChecksumError = 3;
	public static final byte ReplyBufferFull = 4;
	public static final byte J1708BufferFull = 5;
	public static final byte CANSendTimeout = 6;
	public static final byte CANFilterOverflow = 7;
	public static final byte J1708MessageBufferFull = 8;
	public static final byte Not_Used_1 = 9;
	public static final byte NotificationMessage = 10;
	public static final byte CommError = 11;
	public static final byte MemoryLow = 12;
	public static final byte MemoryCritical = 13;
}
