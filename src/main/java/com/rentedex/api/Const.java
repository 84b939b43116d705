/*
 * Holds shared text, time and unit conversion constants; each conversion is a multiplier applied
 * to a value in the first unit to get the second.
 */
package com.rentedex.api;

import java.util.Calendar;

/**
 *  Constants
 */
public final class Const 
{
	public static final String Cr = "\r";
	public static final String CrLf = "\r\n";
	public static final String Tab = "\t";
	public static final String NA = "NA";
	//
	//  Time Constants
	//
	public static final int OneSecond = 1000;
	public static final int OneMinute = 60000;
	public static final int OneHour = 3600000;
	/**
	 * 86,400,000 milliseconds, which still fits in an int.
	 */
	public static final int OneDay = 24 * OneHour;
	public static final int HoursPerDay = 24;
	/**
	 * 168 hours.
	 */
	public static final int HoursPerWeek = 7 * HoursPerDay;
	public static final int SecondsPerMinute = 60;
	public static final int SecondsPerHour = 3600;
	public static final int SecondsPerDay = HoursPerDay * SecondsPerHour;
	public static final int MinutesPerHour = 60;
	public static final int MinutesPerDay = HoursPerDay * MinutesPerHour;
	protected static Calendar ExpiryDate = Helper.SetDate(2042, 12, 31);

	public static final float GallonToCubicInches = 231f;
	public static final short GramsPerPound = 454;
	public static final float KgToLbs = 2.2046225f;
	/**
	 * 100 kph times 0.621371 gives about 62.1 mph.
	 */
	public static final float KphToMph = 0.621371f;
	public static final float KmToMiles = 0.621371f;
	/**
	 * Inverse of KmToMiles: 0.621371 times 1.609344 is about 1.
	 */
	public static final float MilesToKm = 1.609344f;
	public static final float MetersToKm = 0.001f;
	public static final float KmToMeters = 1000f;
	public static final float MetersToMiles = 0.000621371f;
	public static final float MmToInches = 3.937008e-2f;
	/**
	 * 10 km per liter times 2.352146 gives about 23.5 mpg.
	 */
	public static final float KplToMpg = 2.352146f;
	public static final float LphToGalPHr = 0.26417205f;
	public static final float GalToLiters = 3.7854118f;
	/**
	 * Same value as LphToGalPHr and the inverse of GalToLiters.
	 */
	public static final float LitersToGal = 0.26417205f;
	public static final float KPHStoMPHS = 0.6213712f;
	public static final float KPHStoGs = 0.02832545f;
	public static final float kPaToPSI = 0.14503774f;
	public static final float StoichiometricRatio = 14.75f;
	public static final float KgKplToTonMpg = 2.591f;
	public Const() 
	{
	}

}
