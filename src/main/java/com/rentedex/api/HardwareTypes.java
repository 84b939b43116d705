/*
 * Maps each hardware variant to its numeric code; forValue scans values() in order and returns
 * HW_Unknown (255) for any code without a match.
 */
package com.rentedex.api;

public enum HardwareTypes
{
	HW_1_1(0),
	HW_6_Pin(1),
	HW_9_Pin(2),
	HW_Unknown(255);

	private int value;

	private HardwareTypes(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return this.value;
	}

	public static HardwareTypes forValue(int value)
	{
		HardwareTypes[] types;

		int length = (types = values()).length;

		for (int i = 0; i < length; i++)
		{
			HardwareTypes type = types[i];

			if (type.getValue() == value)
			{
				return type;
			}
		}

		return HW_Unknown;
	}
}
