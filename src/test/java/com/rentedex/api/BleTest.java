package com.rentedex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/**
 * Connecting over BLE through BFCommBLE and the adapter stand-in playing the BLE adapter.
 */
@RunWith(RobolectricTestRunner.class)
public class BleTest extends AppUnderTest
{
	@Before
	public void useBle()
	{
		standIn.stop();
		standIn = new AdapterStandIn(context, true);
		renteDex.UseBLE = true;
		// The short advertisement, discovery and disconnect-wait times keep the failing-discovery
		// path within the await limit.
		renteDex.SetAdvertisementTimeout(500);
		renteDex.SetDiscoveryTimeout(1000);
		renteDex.SetBleDisconnectWaitTime(200);
	}

	@Test
	public void connectsOverBleAndGetsEngineData() throws Exception
	{
		standIn.setPgn(J1939.Sources.Engine, J1939.PGNs.EEC1, bytes(0xF1, 135, 165, 0x80, 0x25, 0, 0xFF, 0xFF));
		renteDex.Connect();
		await(ConnectionStates.Discovering);
		await(ConnectionStates.Connected);
		await(ConnectionStates.IsReady);
		assertTrue(renteDex.Comm instanceof BFCommBLE);
		assertEquals(AdapterStandIn.Address, renteDex.AdapterId());
		assertTrue(renteDex.GetEngineData1(RetrievalMethods.OnChange));
		until("RPM", () -> Vehicle.RPM == 1200);
		renteDex.Disconnect();
		await(ConnectionStates.Disconnected);
	}

	@Test
	public void noAdvertisementEndsInNotConnected() throws Exception
	{
		standIn.stop();
		renteDex.Connect();
		await(ConnectionStates.NotConnected);
		assertFalse(seen.contains(ConnectionStates.Connected));
	}

	@Test
	public void droppedBleLinkReconnectsToIsReady() throws Exception
	{
		connect();
		standIn.dropLink(true);
		await(ConnectionStates.Reconnecting);
		await(ConnectionStates.Reconnected);
		await(ConnectionStates.IsReady);
		// Two GetVariables means the handshake ran once on the first connect and again after the
		// reconnect.
		assertEquals(2, standIn.received(RenteDex.BFIDs.GetVariables).size());
	}

	@Test
	public void eachMessageGoesOnTheSmallestPacketThatHoldsIt() throws Exception
	{
		connect();
		// Cleared so the three writes below sit at indexes 0, 1 and 2.
		standIn.writtenOn.clear();
		// 16 bytes must go on packet 1 and 17 on packet 2, which bounds packet 1 at 16 bytes. One
		// byte past ClientPacket2Length needs packet 3.
		renteDex.Comm.SendData(new byte[16]);
		renteDex.Comm.SendData(new byte[17]);
		renteDex.Comm.SendData(new byte[BFCommBLE.ClientPacket2Length + 1]);
		assertEquals(UUID.fromString(BFCommBLE.ClientPacket1CharacteristicUUID), standIn.writtenOn.get(0));
		assertEquals(UUID.fromString(BFCommBLE.ClientPacket2CharacteristicUUID), standIn.writtenOn.get(1));
		assertEquals(UUID.fromString(BFCommBLE.ClientPacket3CharacteristicUUID), standIn.writtenOn.get(2));
	}
}
