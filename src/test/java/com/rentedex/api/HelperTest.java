/*
 * Checks the unsigned and packed-time conversions on values above the sign bit, and the
 * temperature conversions below zero.
 */
package com.rentedex.api;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

/**
 * The conversions that the bus decoding and the adapter's time rest on.
 */
public class HelperTest
{
	@Test
	public void unsignedValuesAndPackedTimesPastTheSignBit()
	{
		// As an unsigned 32-bit value, −2 is 0xFFFFFFFE.
		assertEquals(0xFFFFFFFEL, Helper.JavaUnsignedInt(-2));

		Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		time.set(2033, Calendar.MAY, 6, 7, 8, 9);
		long packed = Helper.TimeToUInt32(time);
		// The fields sit at bits 27, 22, 17, 12, 6 and 0, with the month stored 1-based. Year 2033
		// is stored as 17, which sets bit 31, so the packed value exceeds 2^31.
		assertEquals(17L << 27 | 5 << 22 | 6 << 17 | 7 << 12 | 8 << 6 | 9, packed);
		assertEquals(2033, Helper.UInt32ToTime(packed).get(Calendar.YEAR));
	}

	@Test
	public void subZeroTemperaturesConvert()
	{
		// −10 × 9/5 + 32 = 14, and (−4 − 32) × 5/9 = −20.
		assertEquals(14f, Helper.CelciusToFarenheit(-10), 0.001f);
		assertEquals(-20f, Helper.FarenheitToCelcius(-4), 0.001f);
	}
}
