package com.rentedex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The adapter handshake for each firmware range, the adapter settings, what the adapter tells the
 * app, and security, through RenteDex and the adapter stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HandshakeTest extends AppUnderTest
{
	void firmware(int major, int minor)
	{
		standIn.firmwareMajor = major;
		standIn.firmwareMinor = minor;
	}

	/**
	 * Waits until at least one command with this id has arrived, then returns the newest.
	 */
	byte[] last(RenteDex.BFIDs id) throws InterruptedException
	{
		until("no " + id, () -> !standIn.received(id).isEmpty());
		java.util.List<byte[]> commands = standIn.received(id);
		return commands.get(commands.size() - 1);
	}

	/**
	 * expected[0] is taken as the command id. The wait ends when one received command of that id
	 * matches all the bytes exactly.
	 */
	void sent(int... expected) throws InterruptedException
	{
		byte[] command = bytes(expected);
		RenteDex.BFIDs id = RenteDex.BFIDs.forValue(expected[0]);
		until("no " + java.util.Arrays.toString(command), () -> standIn.received(id).stream().anyMatch(c -> java.util.Arrays.equals(c, command)));
	}

	int count(RenteDex.BFIDs id)
	{
		return standIn.received(id).size();
	}

	@Test
	public void standardSecurityFirmwareSendsPlainCredentialsAndShortLayouts() throws Exception
	{
		firmware(3, 7);
		renteDex.SetDisconnectedReboot(true, 0);
		connect();
		assertEquals("3.7", renteDex.FirmwareVersion());
		sent(130, 0, 0);
		// SetVariables is 12 bytes at 3.7 and 15 bytes at 3.12.
		assertEquals(12, last(RenteDex.BFIDs.SetVariables).length);
		sent(209, 1);
		// None of these commands is sent at 3.7 firmware.
		assertEquals(0, count(RenteDex.BFIDs.SetCANBus) + count(RenteDex.BFIDs.SetPerformanceMode) + count(RenteDex.BFIDs.SetDisconnectedReboot) + count(RenteDex.BFIDs.AppIsConnected));
		renteDex.ResetAdapter();
		await(ConnectionStates.Disconnected);
		// At 3.7 and 3.15 ResetAdapter uses AssemblyTest, while 3.18 and 4.0 use
		// ResetFactorySettings.
		assertEquals(1, count(RenteDex.BFIDs.AssemblyTest));
	}

	@Test
	public void enhancedSecurityFirmwareDecidesLocally() throws Exception
	{
		firmware(3, 12);
		standIn.beta = 2;
		renteDex.SetDisconnectedReboot(true, 90);
		connect();
		// A nonzero beta is appended to the version string.
		assertEquals("3.12 Beta 2", renteDex.FirmwareVersion());
		// With enhanced-security firmware no Authenticate1 goes to the adapter.
		assertEquals(0, count(RenteDex.BFIDs.Authenticate1) + count(RenteDex.BFIDs.SetCANBus));
		assertEquals(15, last(RenteDex.BFIDs.SetVariables).length);
		sent(209, 0, 1);
		sent(224, 1);
		assertEquals(2, last(RenteDex.BFIDs.SetPerformanceMode).length);
	}

	@Test
	public void firmware315SendsCanBusAndLongLayouts() throws Exception
	{
		firmware(3, 15);
		// canSpeedBits 2 reads as K500 here, 1 reads as K250 below, and a CANStarting of 3 reads
		// as Error.
		standIn.canSpeedBits = 2;
		renteDex.SetDisconnectedReboot(true, 90);
		connect();
		assertEquals(CANBusSpeeds.K500, renteDex.CANBusSpeed());
		assertEquals(1, count(RenteDex.BFIDs.AppIsConnected));
		assertEquals(1, count(RenteDex.BFIDs.Authenticate2));
		sent(176, 0);
		sent(209, 0, 1, 1);
		sent(224, 1, 0, 90);
		renteDex.ResetAdapter();
		await(ConnectionStates.Disconnected);
		assertEquals(0, count(RenteDex.BFIDs.ResetFactorySettings));
		assertEquals(1, count(RenteDex.BFIDs.AssemblyTest));
	}

	@Test
	public void firmware318And4ResetToFactorySettings() throws Exception
	{
		for (int[] version : new int[][] { { 3, 18 }, { 4, 0 } })
		{
			firmware(version[0], version[1]);
			standIn.start();
			connect();
			assertEquals(version[0] + "." + version[1], renteDex.FirmwareVersion());
			renteDex.ResetAdapter();
			await(ConnectionStates.Disconnected);
		}
		assertEquals(2, count(RenteDex.BFIDs.ResetFactorySettings));
	}

	@Test
	public void firmwareBelow37IsNotCompatible() throws Exception
	{
		firmware(3, 6);
		renteDex.Connect();
		until("GetVersion reply", () -> renteDex.FirmwareVersion().equals("3.6"));
		// The pause gives any wrongly sent Authenticate1 or GetVariables time to arrive before
		// they are counted as zero.
		Thread.sleep(500);
		assertFalse(renteDex.IsCompatible());
		assertEquals(0, count(RenteDex.BFIDs.Authenticate1) + count(RenteDex.BFIDs.GetVariables));
		assertFalse(renteDex.IsConnected());
	}

	@Test
	public void zeroSerialGetsANewOneWrittenToTheAdapter() throws Exception
	{
		// A zero serial makes the library write a new one. The serial it then reports is that
		// value in upper-case hex.
		standIn.serial = 0;
		connect();
		assertEquals(6, last(RenteDex.BFIDs.SetSerialNo).length);
		assertNotEquals(0, standIn.serial);
		assertEquals(Long.toHexString(standIn.serial).toUpperCase(), renteDex.SerialNo());
	}

	@Test
	public void busyWaitHoldsTheHandshakeAndHeartbeatsCount() throws Exception
	{
		standIn.busyTime = 5;
		renteDex.Connect();
		until("busy", () -> renteDex.BusyWaitTime == 5);
		// While busy-wait holds, no GetVersion may go out for 2.5 s. The BusyWait 0,0 sent below
		// releases the handshake.
		Thread.sleep(2500);
		assertEquals(0, count(RenteDex.BFIDs.GetVersion));
		standIn.busyTime = 0;
		standIn.send(RenteDex.BFIDs.BusyWait, 0, 0);
		await(ConnectionStates.IsReady);
		await(ConnectionStates.Heartbeat);
		until("heartbeat count", () -> renteDex.HeartbeatCount() >= 2);
	}

	@Test
	public void heartbeatsBeforeIsConnectedAskForTheVersionOnce() throws Exception
	{
		// With answers off nothing else moves the handshake on, so only the heartbeats below can
		// cause GetVersion.
		standIn.answers = false;
		renteDex.Connect();
		await(ConnectionStates.Connected);
		standIn.send(RenteDex.BFIDs.Heartbeat);
		standIn.send(RenteDex.BFIDs.Heartbeat);
		until("GetVersion", () -> count(RenteDex.BFIDs.GetVersion) == 1);
		// Two heartbeats may still trigger only one GetVersion. The pause lets a second one show
		// up before the count is checked.
		Thread.sleep(500);
		assertEquals(1, count(RenteDex.BFIDs.GetVersion));
	}

	@Test
	public void settingsReachTheAdapter() throws Exception
	{
		renteDex.SetForce500kBus(true);
		renteDex.SetJ1708KeepPortOpen(true);
		connect();
		// Force500kBus and J1708KeepPortOpen reach the adapter as these exact commands during the
		// handshake.
		sent(218, 1);
		sent(221, 1);

		renteDex.SetSleepMode(SleepModes.WakeOnApp);
		renteDex.SetLedBrightness(2);
		renteDex.SetPerformanceInterval(800);
		renteDex.SetPerformanceModeOn(true);
		renteDex.SetHeartbeatOn(false);
		renteDex.SetNotificationsOn(true);
		renteDex.SetTime();
		sent(140, 2);
		sent(141, 5);
		sent(135, 1);
		sent(198, 0);
		sent(200, 1);
		// NotificationsOn turns true only when the adapter's echo arrives, so it is polled.
		until("notifications echoed", () -> renteDex.NotificationsOn());
		assertEquals(5, last(RenteDex.BFIDs.SetTime).length);
		assertEquals(800, renteDex.PerformanceInterval());

		// The adapter asks for the time: the app sets it
		int setTimes = count(RenteDex.BFIDs.SetTime);
		standIn.send(RenteDex.BFIDs.GetTime, 0x40, 0xDE, 0xA7, 0xAD);
		until("SetTime", () -> count(RenteDex.BFIDs.SetTime) == setTimes + 1);

		renteDex.RebootAdapter();
		String reboot = await(ConnectionStates.AdapterReboot);
		// A reboot asked for by the app reports text containing "User".
		assertTrue(reboot, reboot.contains("User"));
	}

	@Test
	public void adapterNoticesReachTheHandler() throws Exception
	{
		firmware(3, 12);
		standIn.canStartingOnConnect = true;
		standIn.canSpeedBits = 1;
		// A filter size of 0 makes the engine-data request below report CANFilterFull.
		standIn.canFilterSize = 0;
		connect();
		await(ConnectionStates.CANStarting);
		assertEquals(CANBusSpeeds.K250, renteDex.CANBusSpeed());

		standIn.queueMessage(RenteDex.MessageIds.Notification, "Low voltage");
		renteDex.GetMessages();
		// Notification messages reach the handler with the prefix "Adapter Notification. ".
		assertEquals("Adapter Notification. Low voltage", await(ConnectionStates.AdapterMessage));

		standIn.send(RenteDex.BFIDs.J1708Restarting);
		await(ConnectionStates.J1708Restarting);

		renteDex.GetEngineData1(RetrievalMethods.OnChange);
		await(ConnectionStates.CANFilterFull);

		standIn.send(RenteDex.BFIDs.CANStarting, 3, 0);
		await(ConnectionStates.CANStarting);
		assertEquals(CANBusSpeeds.Error, renteDex.CANBusSpeed());
	}

	@Test
	public void firmware315MessagesComeInPiecesAndCarryTheObd2Flag() throws Exception
	{
		firmware(3, 15);
		connect();
		standIn.queueMessage(RenteDex.MessageIds.Reboot, "Watchdog after CAN overflow");
		renteDex.GetMessages();
		assertEquals("Adapter Rebooted - Watchdog after CAN overflow", await(ConnectionStates.AdapterMessage));
		// A second byte of 1 in CANStarting sets the OBD2 flag.
		standIn.send(RenteDex.BFIDs.CANStarting, 2, 1);
		await(ConnectionStates.CANStarting);
		assertTrue(renteDex.IsOBD2());
	}

	@Test
	public void credentialsDecideAuthentication() throws Exception
	{
		firmware(3, 9);
		standIn.userName = "driver";
		standIn.password = "s3cret";
		renteDex.SetSecurity(false, false, "driver", "wrong");
		renteDex.Connect();
		await(ConnectionStates.Disconnected);
		await(ConnectionStates.NotAuthenticated);
		assertFalse(renteDex.IsConnected());

		standIn.start();
		renteDex.SetSecurity(false, false, "driver", "s3cret");
		connect();
	}

	@Test
	public void encryptedCredentialsFrom314() throws Exception
	{
		firmware(3, 14);
		standIn.userName = "fleet.manager@example.org";
		standIn.password = "a much longer password";
		renteDex.SetSecurity(true, false, "fleet.manager@example.org", "a much longer password");
		connect();
		// At 3.14 with encryption on, Authenticate1 carries 28 bytes.
		assertEquals(28, last(RenteDex.BFIDs.Authenticate1).length);

		renteDex.SetSecurity(true, false, "new.user", "pw");
		// New credentials set while connected are sent to the adapter as a single SetSecurity1.
		// The reconnect then succeeds with them.
		until("new credentials", () -> count(RenteDex.BFIDs.SetSecurity1) == 1);
		renteDex.Disconnect();
		await(ConnectionStates.Disconnected);
		standIn.start();
		connect();
	}

	@Test
	public void enhancedSecurityFirmwareRefusesCredentialsAndForeignSecuredAdapters() throws Exception
	{
		firmware(3, 11);
		renteDex.SetSecurity(false, false, "driver", "s3cret");
		renteDex.Connect();
		String error = await(ConnectionStates.SystemError);
		// Credentials given to 3.11 firmware are refused with a SystemError naming security.
		assertTrue(error, error.contains("not compatible with Security"));

		renteDex.Disconnect();
		renteDex.SetSecurity(false, false, "", "");
		standIn.secured = true;
		standIn.start();
		renteDex.Connect();
		await(ConnectionStates.NotAuthenticated);
	}
}
