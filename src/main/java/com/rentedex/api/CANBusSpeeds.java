package com.rentedex.api;

/**
 CAN bus speeds reported by the adapter
 */
public enum CANBusSpeeds
{
	/**
	 * ordinal() follows this order: NA 0, K250 1, K500 2, Error 3.
	 */
	NA, K250, K500, Error
}
