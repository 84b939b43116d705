package com.rentedex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends AppUnderTest
{
	@Test
	public void connectsToIsReady() throws Exception
	{
		renteDex.Connect();
		await(ConnectionStates.Connecting);
		await(ConnectionStates.Connected);
		await(ConnectionStates.IsReady);
		assertTrue(renteDex.IsConnected());
		assertEquals("3.18", renteDex.FirmwareVersion());
		assertEquals("1234567890", renteDex.SerialNo());
		assertEquals(HardwareTypes.HW_9_Pin, renteDex.HardwareType());
		assertEquals(AdapterStandIn.Address, renteDex.AdapterId());
	}

	@Test
	public void noAdapterFoundEndsInNotConnected() throws Exception
	{
		standIn.stop();
		org.robolectric.Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new java.util.HashSet<android.bluetooth.BluetoothDevice>());
		renteDex.Connect();
		await(ConnectionStates.NotConnected);
		// With the base limit of 2 connect attempts, the counter ends one past the limit at 3 when
		// the library gives up.
		assertEquals(2, renteDex.ConnectAttempts() - 1);
		assertFalse(renteDex.IsConnected());
	}

	@Test
	public void disconnectEndsInDisconnected() throws Exception
	{
		connect();
		renteDex.Disconnect();
		await(ConnectionStates.Disconnecting);
		await(ConnectionStates.Disconnected);
		assertFalse(renteDex.IsConnected());
		assertEquals(1, standIn.received(RenteDex.BFIDs.Disconnect).size());
	}

	@Test
	public void droppedLinkReconnectsToIsReady() throws Exception
	{
		connect();
		standIn.dropLink(true);
		await(ConnectionStates.Reconnecting);
		await(ConnectionStates.Reconnected);
		await(ConnectionStates.IsReady);
		assertTrue(renteDex.IsConnected());
		// One GetVariables comes from the first handshake and one from the handshake after
		// reconnecting.
		assertEquals(2, standIn.received(RenteDex.BFIDs.GetVariables).size());
	}

	@Test
	public void adapterThatNeverComesBackEndsInNotReconnected() throws Exception
	{
		connect();
		standIn.dropLink(false);
		await(ConnectionStates.Reconnecting);
		// 20 s leaves room for all three reconnect attempts from the base settings to fail.
		await(ConnectionStates.NotReconnected, 20);
		assertFalse(seen.contains(ConnectionStates.Reconnected));
	}

	@Test
	public void silentLinkEndsInAdapterTimeout() throws Exception
	{
		// The link opens but the adapter never replies, so Connected arrives and the handshake
		// then runs out of time. The 30 s wait covers that timeout.
		standIn.answers = false;
		renteDex.Connect();
		await(ConnectionStates.Connected);
		await(ConnectionStates.AdapterTimeout, 30);
		assertFalse(seen.contains(ConnectionStates.IsReady));
	}
}
