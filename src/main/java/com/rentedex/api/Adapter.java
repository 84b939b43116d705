package com.rentedex.api;

/**
 Adapter state flags, set by RenteDex from the adapter's handshake replies and read by the bus classes
 */
public class Adapter
{
	//  Connection and security
	public static boolean IsAdapterConnected, IsAdapterSecured, IsAuthenticated;
	/**
	 * Every flag here is static and starts false, so all RenteDex objects in the process share a
	 * single adapter state.
	 */
	public static boolean StandardSecurity, EnhancedSecurity;
	//  Cumulative minimum firmware versions
	public static boolean Firmware37, Firmware38, Firmware310, Firmware311, Firmware312, Firmware314, Firmware315, Firmware318, Firmware4;
	//  Protocol options
	public static boolean sendsSupportedFlag, sendsRequestType, extendedProtocol;
	//  ELD support
	public static boolean IsUploadSupported, IsUploadDisabled, IsELDAdapter, IsELDCompatibleAdapter, SupportsELDStartFlag;
}
