package com.rentedex.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Faults, raw PGNs and PIDs, and the J1939 RTS/CTS transport, through RenteDex and the adapter
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FaultsAndRawDataTest extends AppUnderTest
{
	/**
	 * The data of each SendPGN the app put on the bus with this PGN.
	 */
	java.util.List<byte[]> onBus(int pgn)
	{
		// In a SendPGN command the PGN is a 16-bit value at offset 2 and the frame data starts at
		// offset 9.
		java.util.List<byte[]> result = new java.util.ArrayList<byte[]>();
		for (byte[] command : standIn.received(RenteDex.BFIDs.SendPGN))
			if (Helper.BytesToUInt16(command, 2) == pgn)
				result.add(Arrays.copyOfRange(command, 9, command.length));
		return result;
	}

	@Test
	public void faultsFromDm1AndJ1587Diagnostics() throws Exception
	{
		// One DM1 frame: SPN 65552 (0x10000 + 0x10), FMI 3, occurrence 5
		standIn.setPgn(J1939.Sources.Engine, J1939.PGNs.DM1, bytes(0x04, 0xFF, 0x10, 0x00, 0x23, 0x05, 0xFF, 0xFF));
		// The asserts below read this J1587 diagnostic as PID 100, FMI 1 and occurrence 3,
		// reported with source 128.
		standIn.setPid(J1587.MIDs.Engine, J1587.PIDs.Diagnostics, bytes(100, 0xA1, 3));
		// The base class ignores J1708, so it is enabled before connecting for the J1587 fault to
		// be collected.
		renteDex.SetIgnoreJ1708(false);
		connect();

		renteDex.GetFaults();
		// The two buses answer in no fixed order, so the wait also requires index 0 to be the
		// J1939 fault.
		until("J1939 fault", () -> Vehicle.GetFaultCount() > 0 && !Vehicle.IsJ1587Fault(0));
		assertEquals(0, Vehicle.GetFaultSource(0));
		// DM1 layout: SPN low bits 0x0010 plus the top three bits of 0x23 (001) as bit 16 give
		// 65552. FMI is the low five bits of 0x23 = 3, and occurrence is the low seven bits of
		// 0x05 = 5.
		assertEquals(65552, Vehicle.GetFaultSPN(0));
		assertEquals(3, Vehicle.GetFaultFMI(0));
		assertEquals(5, Vehicle.GetFaultOccurrence(0));
		assertFalse(Vehicle.GetFaultConversion(0));
		until("J1587 fault", () -> Vehicle.GetFaultCount() == 2);
		assertTrue(Vehicle.IsJ1587Fault(1));
		assertEquals(128, Vehicle.GetFaultSource(1));
		assertEquals(100, Vehicle.GetFaultSPN(1));
		assertEquals(1, Vehicle.GetFaultFMI(1));
		assertEquals(3, Vehicle.GetFaultOccurrence(1));
		// An index past the last fault returns −1 instead of throwing.
		assertEquals(-1, Vehicle.GetFaultSPN(2));

		// The BAM filters for the fault PGNs and sources
		assertEquals(12, standIn.received(RenteDex.BFIDs.FilterBAMPGNs).get(0).length);
		assertArrayEquals(bytes(159, 2, 61, 15), standIn.received(RenteDex.BFIDs.FilterBAMSources).get(0));

		// A DM1 of three faults over BAM replaces the engine's faults
		standIn.setPgn(J1939.Sources.Engine, J1939.PGNs.DM1, bytes(0x04, 0xFF, 0x64, 0x00, 0x01, 0x01, 0x6E, 0x00, 0x02, 0x01, 0xBE, 0x00, 0x04, 0x02));
		renteDex.GetFaults();
		until("three faults", () -> Vehicle.GetFaultCount() == 3);
		assertEquals(190, Vehicle.GetFaultSPN(2));
		assertEquals(4, Vehicle.GetFaultFMI(2));
	}

	@Test
	public void resetFaultsPutsDm11AndClearFaultsOnTheBus() throws Exception
	{
		renteDex.SetIgnoreJ1708(false);
		connect();
		renteDex.ResetFaults();
		until("DM11 request", () -> onBus(J1939.PGNs.TP_REQ_Global.getValue()).size() == 1);
		// The request data holds PGN 0xFED3 little-endian, which is DM11, asked of every node.
		assertArrayEquals(bytes(0xD3, 0xFE, 0, 0, 0, 0, 0, 0), onBus(J1939.PGNs.TP_REQ_Global.getValue()).get(0));
		// One ClearFault SendPID goes out per J1587 MID value.
		until("ClearFault to every MID", () -> standIn.received(RenteDex.BFIDs.SendPID).size() == J1587.MIDs.values().length);
		// In a SendPID command the PID is a 16-bit value at offset 1, and the bytes checked start
		// at offset 5.
		byte[] clear = standIn.received(RenteDex.BFIDs.SendPID).get(1);
		assertEquals(J1587.PIDs.ClearFault.getValue(), Helper.BytesToUInt16(clear, 1));
		assertArrayEquals(bytes(3, 128, 0, 0x80), Arrays.copyOfRange(clear, 5, 9));
	}

	@Test
	public void monitoredAndRequestedPgnsAndPids() throws Exception
	{
		standIn.setPgn(J1939.Sources.Engine, J1939.PGNs.AmbientConditions, bytes(1, 2, 3, 4, 5, 6, 7, 8));
		standIn.setPid(J1587.MIDs.Engine, J1587.PIDs.RPM, bytes(0xC0, 0x12));
		renteDex.SetIgnoreJ1708(false);
		connect();

		renteDex.StartMonitoringPGN(0, J1939.PGNs.AmbientConditions.getValue());
		// PGNData is static and filled asynchronously, so the test polls its PGN.
		until("PGNData", () -> RenteDex.PGNData.PGN == J1939.PGNs.AmbientConditions.getValue());
		assertArrayEquals(bytes(1, 2, 3, 4, 5, 6, 7, 8), RenteDex.PGNData.Data);
		// A monitored PGN brings each change
		standIn.setPgn(J1939.Sources.Engine, J1939.PGNs.AmbientConditions, bytes(9, 9, 9, 9, 9, 9, 9, 9));
		until("changed PGNData", () -> RenteDex.PGNData.Data[0] == 9);
		renteDex.StopMonitoringPGN(0, J1939.PGNs.AmbientConditions.getValue(), false);
		until("RemovePGN", () -> standIn.received(RenteDex.BFIDs.RemovePGN).size() == 1);

		// Reset so the wait below can only be met by the requested reply and not by the earlier
		// monitored one.
		RenteDex.PGNData.PGN = -1;
		renteDex.RequestPGN(0, J1939.PGNs.AmbientConditions.getValue(), false, false);
		until("requested PGNData", () -> RenteDex.PGNData.PGN == J1939.PGNs.AmbientConditions.getValue());
		// Byte 7 of the latest AddPGN holds the request type, and here it is OnceOnly.
		assertEquals(RequestTypes.OnceOnly.getValue(), standIn.received(RenteDex.BFIDs.AddPGN).get(standIn.received(RenteDex.BFIDs.AddPGN).size() - 1)[7]);

		renteDex.MonitorPID(128, J1587.PIDs.RPM.getValue());
		until("PIDData", () -> RenteDex.PIDData.PID == J1587.PIDs.RPM.getValue());
		assertEquals(128, RenteDex.PIDData.MID);
		assertArrayEquals(bytes(0xC0, 0x12), RenteDex.PIDData.Data);
		// Reset for the same reason as PGNData above.
		RenteDex.PIDData.PID = 0;
		renteDex.RequestPID(128, J1587.PIDs.RPM.getValue(), false);
		until("requested PIDData", () -> RenteDex.PIDData.PID == J1587.PIDs.RPM.getValue());
		renteDex.StopMonitoringPID(128, J1587.PIDs.RPM.getValue());
		until("RemovePID", () -> standIn.received(RenteDex.BFIDs.RemovePID).size() == 1);

		renteDex.SendPGN(0xFF00, bytes(0xAA, 1, 2, 3, 4, 5, 6, 7));
		until("SendPGN", () -> onBus(0xFF00).size() == 1);
		assertArrayEquals(bytes(0xAA, 1, 2, 3, 4, 5, 6, 7), onBus(0xFF00).get(0));
		// Byte 1 of the SendPGN command is the source address, which is RenteDex's own.
		assertEquals(J1939.Sources.RenteDex.getValue(), standIn.received(RenteDex.BFIDs.SendPGN).get(0)[1]);
	}

	@Test
	public void rtsMessageIsReassembledAfterCtsAndAcknowledged() throws Exception
	{
		connect();
		// Monitoring starts before the RTS arrives, so the reassembled message has a listener.
		renteDex.StartMonitoringPGN(3, J1939.PGNs.SoftwareId.getValue(), 0, false, true);
		// 21 bytes need three transport packets of 7 data bytes each.
		byte[] message = "1*ALLISON 4000 V12.3*".getBytes();
		standIn.sendRts(3, J1939.PGNs.SoftwareId.getValue(), message);
		until("acknowledged", () -> standIn.rtsAcknowledged);
		until("PGNData", () -> RenteDex.PGNData.PGN == J1939.PGNs.SoftwareId.getValue());
		assertArrayEquals(message, RenteDex.PGNData.Data);
		// One CTS a packet: three packets, three CTS
		int cmPgn = J1939.PGNs.TP_CM.getValue() + 3;
		// Three CTS plus the end-of-message acknowledgement make 4 TP_CM frames. In J1939, byte 2
		// of the third CTS is the next packet number, 3.
		assertEquals(4, onBus(cmPgn).size());
		assertEquals(3, onBus(cmPgn).get(2)[2]);
	}

	@Test
	public void aGapAbortsAndAsksAgainWhenAllPacketsAreSentAtOnce() throws Exception
	{
		// The flag is static, so finally clears it for the other tests.
		renteDex.SetSendAllPackets(true);
		try
		{
			connect();
			renteDex.StartMonitoringPGN(3, J1939.PGNs.SoftwareId.getValue(), 0, false, true);
			byte[] message = "1*ALLISON 4000 V12.3*".getBytes();
			standIn.rtsSkipPacket = 2;
			standIn.sendRts(3, J1939.PGNs.SoftwareId.getValue(), message);
			until("acknowledged", () -> standIn.rtsAcknowledged);
			int cmPgn = J1939.PGNs.TP_CM.getValue() + 3;
			// Control byte 0xFF makes the second TP_CM a connection abort.
			assertEquals(0xFF, onBus(cmPgn).get(1)[0] & 0xFF);
			// After the abort, a single TP request addressed to source 3 asks for the message
			// again.
			assertEquals(1, onBus(J1939.PGNs.TP_REQ.getValue() + 3).size());
			// Byte 1 of the first CTS asks for all three packets at once.
			assertEquals(3, onBus(cmPgn).get(0)[1]);
			until("PGNData", () -> RenteDex.PGNData.PGN == J1939.PGNs.SoftwareId.getValue());
			assertArrayEquals(message, RenteDex.PGNData.Data);
		}
		finally
		{
			renteDex.SetSendAllPackets(false);
		}
	}

	@Test
	public void faultRequestsWhileDisconnectedSendNothing()
	{
		renteDex.GetFaults();
		renteDex.ResetFaults();
		assertFalse(renteDex.IsConnected());
		assertTrue(standIn.received.isEmpty());
	}
}
