/*
 * Feeds hand-built adapter packets straight to the J1939 and J1587 decoders, with no adapter
 * traffic, and reads the results in the static Vehicle fields. The J1587 packets are taken alone
 * first. After J1939 readings for the same quantities arrive, processReceived returns false and
 * Vehicle keeps the J1939 figures. Then InitializeComm lets a J1587 switch through again. Each
 * step rests on what the step before left in Vehicle, so the order matters.
 */
package com.rentedex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A J1939 value takes precedence over the J1587 one; a J1587 value alone is taken.
 */
@RunWith(RobolectricTestRunner.class)
public class PrecedenceTest extends AppUnderTest
{
	/**
	 * Builds a 15-byte PGNData packet: id, source, PGN in bytes 2–3, length 8 at byte 6 and the
	 * data from byte 7. Bytes 4–5 stay zero, and data shorter than 8 leaves zero bytes after it.
	 */
	static byte[] pgnPacket(J1939.Sources source, J1939.PGNs pgn, byte... data)
	{
		byte[] packet = new byte[15];
		packet[0] = (byte)RenteDex.BFIDs.PGNData.getValue();
		packet[1] = (byte)source.getValue();
		System.arraycopy(Helper.Short2Bytes(pgn.getValue()), 0, packet, 2, 2);
		packet[6] = 8;
		System.arraycopy(data, 0, packet, 7, data.length);
		return packet;
	}

	/**
	 * Builds a PIDData packet: id, MID, PID in bytes 2–3, data length at byte 4 and the data from
	 * byte 5.
	 */
	static byte[] pidPacket(J1587.MIDs mid, J1587.PIDs pid, byte... data)
	{
		byte[] packet = new byte[data.length + 5];
		packet[0] = (byte)RenteDex.BFIDs.PIDData.getValue();
		packet[1] = (byte)mid.getValue();
		System.arraycopy(Helper.Short2Bytes(pid.getValue()), 0, packet, 2, 2);
		packet[4] = (byte)data.length;
		System.arraycopy(data, 0, packet, 5, data.length);
		return packet;
	}

	@Test
	public void j1939ValuesTakePrecedenceOverJ1587Ones() throws Exception
	{
		// This is set before connect(), so the connection starts with J1708 not ignored.
		renteDex.SetIgnoreJ1708(false);
		connect();

		// J1587 alone is taken
		assertTrue(renteDex.j1587.processReceived(pidPacket(J1587.MIDs.Engine, J1587.PIDs.TotalHours, le32(100000))));
		assertTrue(renteDex.j1587.processReceived(pidPacket(J1587.MIDs.Engine, J1587.PIDs.IdleHours, le32(20000))));
		assertTrue(renteDex.j1587.processReceived(pidPacket(J1587.MIDs.Engine, J1587.PIDs.IdleFuelUsed, le32(1000))));
		assertTrue(renteDex.j1587.processReceived(pidPacket(J1587.MIDs.Instruments, J1587.PIDs.Distance, le32(10000))));
		assertTrue(renteDex.j1587.processReceived(pidPacket(J1587.MIDs.Instruments, J1587.PIDs.FuelLevel, (byte)150)));
		// The asserted J1587 values imply these scales: hours × 0.05 (100000 → 5000), idle fuel ×
		// 0.473 (1000 → 473), distance × 161 (10000 → 1610000) and fuel level × 0.5 (150 → 75).
		assertEquals(5000f, Vehicle.TotalHours, 0.01f);
		assertEquals(1000f, Vehicle.IdleHours, 0.01f);
		assertEquals(473f, Vehicle.IdleFuelUsed, 0.01f);
		assertEquals(1610000f, Vehicle.Odometer, 1f);
		assertEquals(75f, Vehicle.PrimaryFuelLevel, 0.01f);

		// J1939 readings, then J1587 ones that are held back
		renteDex.j1939.getData(pgnPacket(J1939.Sources.Engine, J1939.PGNs.EngineHoursRevolutions, le32(20000)));
		renteDex.j1939.getData(pgnPacket(J1939.Sources.Engine, J1939.PGNs.IdleOperation, join(le32(3000), le32(4000))));
		renteDex.j1939.getData(pgnPacket(J1939.Sources.Instruments, J1939.PGNs.VehicleDist, join(le32(0), le32(8000))));
		renteDex.j1939.getData(pgnPacket(J1939.Sources.Global, J1939.PGNs.DashDisplay, (byte)0, (byte)200));
		assertFalse(renteDex.j1587.processReceived(pidPacket(J1587.MIDs.Engine, J1587.PIDs.TotalHours, le32(100100))));
		assertFalse(renteDex.j1587.processReceived(pidPacket(J1587.MIDs.Engine, J1587.PIDs.IdleHours, le32(20010))));
		assertFalse(renteDex.j1587.processReceived(pidPacket(J1587.MIDs.Engine, J1587.PIDs.IdleFuelUsed, le32(1001))));
		assertFalse(renteDex.j1587.processReceived(pidPacket(J1587.MIDs.Instruments, J1587.PIDs.Distance, le32(10001))));
		assertFalse(renteDex.j1587.processReceived(pidPacket(J1587.MIDs.Instruments, J1587.PIDs.FuelLevel, (byte)151)));
		// Traced J1939 scales: 20000 × 0.05 h = 1000 h; the idle words give 3000 × 0.5 L = 1500
		// and 4000 × 0.05 h = 200; distance 8000 × 0.125 km = 1000 km, held as 1000000 m;
		// DashDisplay byte 1 gives 200 × 0.4 % = 80.
		assertEquals(1000f, Vehicle.TotalHours, 0.01f);
		assertEquals(200f, Vehicle.IdleHours, 0.01f);
		assertEquals(1500f, Vehicle.IdleFuelUsed, 0.01f);
		assertEquals(1000000f, Vehicle.Odometer, 1f);
		assertEquals(80f, Vehicle.PrimaryFuelLevel, 0.01f);

		// A new connection resets the J1939 readings, and J1587 switches are taken again
		renteDex.j1939.getData(pgnPacket(J1939.Sources.Engine, J1939.PGNs.CruiseControlVehSpeed, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0x04));
		assertEquals(Vehicle.SwitchStates.On, Vehicle.CruiseOnOff);
		renteDex.InitializeComm();
		assertTrue(renteDex.j1587.processReceived(pidPacket(J1587.MIDs.Engine, J1587.PIDs.CruiseControl, (byte)0)));
		assertEquals(Vehicle.SwitchStates.Off, Vehicle.CruiseOnOff);
	}
}
