/*
 * States that raiseState hands to RenteDex.setConnectionState; the Bluetooth comm classes raise
 * Discovering, Connecting, Connected, Disconnecting, Disconnected and the three reconnect states.
 */
package com.rentedex.api;

/**
    RenteDex Connection states
 */
public enum ConnectionStates 
{
	//  Connection states
	NA, NotConnected, Initializing, Initialized, Discovering, Connecting, Disconnecting, Disconnected, Reconnecting, 
	Reconnected, NotReconnected, NotAuthenticated, Connected, IsReady, Heartbeat, DataChanged, CANFilterFull,
	DataError, DataTimeout, BluetoothTimeout, AdapterTimeout, AdapterReboot, SystemError, Notification, AdapterMessage,
	CANStarting, J1708Restarting, ELDConnected
}
