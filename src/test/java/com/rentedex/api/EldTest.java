package com.rentedex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/**
 * ELD recording through RenteDex and the adapter stand-in's ELD store.
 */
@RunWith(RobolectricTestRunner.class)
public class EldTest extends AppUnderTest
{
	/**
	 * SetIgnoreELD(false) has to come before connect, and ELD.Connect only after IsReady. The ELD
	 * object used is the one RenteDex holds.
	 */
	ELD connectEld() throws InterruptedException
	{
		renteDex.SetIgnoreELD(false);
		connect();
		assertTrue(renteDex.ELD.Connect());
		await(ConnectionStates.ELDConnected);
		return renteDex.ELD;
	}

	@Test
	public void startupReplyAndRecordingStarts() throws Exception
	{
		// The store reports recording as already started, so connecting finds a running ELD.
		standIn.eldStarted = true;
		standIn.eldMaxRecords = 5000;
		// StartELD settings the store holds: aligned ELD and IFTA records, a 30 min ELD interval
		standIn.eldSettings = new byte[] { (byte)161, 0, 0, 3, 1, 1, 0, 1, 0, 0, 0, 0x07, 0x08, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		renteDex.SetIgnoreELD(false);
		connect();
		// Set before ELD.Connect: with recording already started, a driver-id record is written.
		// It is checked below as the single stored record.
		renteDex.ELD.DriverId = "D-1234";
		renteDex.ELD.Connect();
		await(ConnectionStates.ELDConnected);
		ELD eld = renteDex.ELD;
		assertTrue(eld.IsStarted());
		// The align and record flags and the intervals below are all read back from the stored
		// StartELD settings.
		assertTrue(eld.AlignELD && eld.AlignIFTA && !eld.AlignStats && eld.RecordIFTA && !eld.RecordStats);
		assertEquals(30f, eld.ELDInterval, 0.001f);
		assertEquals(1f, eld.IFTAInterval, 0.001f);
		assertEquals(60f, eld.StatsInterval, 0.001f);
		until("StartELD", () -> standIn.received(RenteDex.BFIDs.StartELD).size() == 1);
		until("driver id written", () -> standIn.eldRecords.size() == 1);
		// Byte 2 of a stored record holds its record id.
		assertEquals(RecordIds.DriverId.getValue(), standIn.eldRecords.get(0)[2]);

		// Connecting again with ELD started asks the adapter's time and sets it
		standIn.dropLink(true);
		// The ELD store keeps its started flag across the dropped link, which makes the new
		// handshake ask for the adapter time and set it.
		await(ConnectionStates.IsReady);
		until("GetTime and SetTime", () -> standIn.received(RenteDex.BFIDs.GetTime).size() == 1 && standIn.received(RenteDex.BFIDs.SetTime).size() == 1);
	}

	@Test
	public void writtenAndRecordedRecordsComeBackParsed() throws Exception
	{
		ELD eld = connectEld();
		assertFalse(eld.IsStarted());
		assertTrue(eld.WriteRecord(RecordIds.Custom.getValue(), "hello".getBytes()));
		// Data one byte longer than CustomDataLength is refused with false and never sent, so the
		// store holds just one record.
		assertFalse(eld.WriteRecord(RecordIds.Custom.getValue(), new byte[ELD.CustomDataLength + 1]));
		until("written", () -> standIn.eldRecords.size() == 1);
		// Under J1939 scaling the expected values are: 200000 × 5 m = 1000 km = 621.371 mi
		// distance from the engine, and 400000 gives the 1242.742 mi odometer from the
		// instruments. 20000 × 0.05 h = 1000 engine hours.
		standIn.setPgn(J1939.Sources.Engine, J1939.PGNs.HiResVehicleDist, join(le32(200000), le32(0)));
		standIn.setPgn(J1939.Sources.Instruments, J1939.PGNs.HiResVehicleDist, join(le32(400000), le32(0)));
		standIn.setPgn(J1939.Sources.Engine, J1939.PGNs.EngineHoursRevolutions, join(le32(20000), le32(0)));
		// Idle fuel 600 × 0.5 L = 300 L, and idle hours 4000 × 0.05 h = 200 h. Total fuel 3785412
		// × 0.001 L = 3785.412 L = 1000 gal.
		standIn.setPgn(J1939.Sources.Engine, J1939.PGNs.IdleOperation, join(le32(600), le32(4000)));
		standIn.setPgn(J1939.Sources.Engine, J1939.PGNs.HiResFuelConsumption, join(le32(0), le32(3785412)));
		// Latitude 2575000000 × 1e-7 − 210 = 47.5, and longitude 800000000 × 1e-7 − 210 = −130.
		standIn.setPgn(J1939.Sources.Global, J1939.PGNs.GPSCoordinates, join(le32(2_575_000_000L), le32(800_000_000L)));
		Calendar time = Helper.SetDate(2026, 3, 15, 10, 30, 45);
		standIn.record(RecordIds.Driving, time);
		standIn.record(RecordIds.Stats, time);
		until("written", () -> standIn.eldRecords.size() == 3);

		// GetRecord answers asynchronously, so the test waits for RecordNo to turn to 2 before
		// reading any field.
		eld.GetRecord(2);
		until("driving record", () -> eld.RecordNo() == 2);
		assertEquals(RecordIds.Driving.getValue(), eld.RecordId());
		assertEquals(621.371f, eld.Distance(), 0.01f);
		assertEquals(1242.742f, eld.Odometer(), 0.01f);
		assertEquals(1000f, eld.TotalHours(), 0.01f);
		assertEquals(47.5, eld.Latitude(), 0.0001);
		assertEquals(-130.0, eld.Longitude(), 0.0001);
		// Compared in whole seconds, since the record carries no milliseconds.
		assertEquals(time.getTimeInMillis() / 1000, eld.Date().getTime() / 1000);

		eld.GetRecord(3);
		until("stats record", () -> eld.RecordNo() == 3);
		assertEquals(RecordIds.Stats.getValue(), eld.RecordId());
		assertEquals(200f, eld.IdleHours(), 0.01f);
		assertEquals(1000f, eld.TotalFuel(), 0.01f);
		assertEquals(300f * 0.26417205f, eld.IdleFuel(), 0.001f);

		eld.GetRecord(1);
		until("custom record", () -> eld.RecordNo() == 1);
		assertEquals(RecordIds.Custom.getValue(), eld.RecordId());
		assertTrue(eld.IsDataRetrieved());
	}

	@Test
	public void resetAndDeleteChangeTheState() throws Exception
	{
		standIn.eldMaxRecords = 100;
		ELD eld = connectEld();
		for (int i = 0; i < 4; i++)
			standIn.record(RecordIds.Stats, Helper.GetUtcNowDate());
		eld.GetState();
		until("four records", () -> eld.CurrentRecordNo() == 4);
		// 4 records used out of a capacity of 100 leaves 96 %.
		assertEquals(96f, eld.RemainingPercent(), 0.01f);
		assertEquals(96f, eld.RemainingTime(), 0.01f);

		// Deleting 3 of the 4 records leaves 1 used, so 99 % remains. Reset then empties the store
		// back to 100 %.
		eld.DeleteRecords(3);
		eld.GetState();
		until("one left", () -> eld.RemainingPercent() == 99f);

		eld.Reset();
		eld.GetState();
		until("none left", () -> eld.RemainingPercent() == 100f);
	}

	@Test
	public void recordingStreamingSecuringAndStopping() throws Exception
	{
		ELD eld = connectEld();
		// These arguments show up in the stored settings as RecordConnected at byte 3, which is
		// checked after StartRecording.
		eld.SetRecordingMode(true, false);
		eld.SetSecured(true);
		until("secured", () -> standIn.eldSecured);
		// Securing from this app leaves IsAccessSecured false. It becomes true in the test below,
		// where the store starts out secured and started.
		assertFalse(eld.IsAccessSecured());
		eld.StartRecording();
		until("started", () -> standIn.eldStarted);
		assertEquals(RecordingModes.RecordConnected.getValue(), standIn.eldSettings[3]);
		eld.SetStreaming(true);
		until("streaming", () -> standIn.eldStreaming);

		// Disconnecting while recording waits for the adapter before closing
		long start = System.currentTimeMillis();
		renteDex.Disconnect();
		await(ConnectionStates.Disconnected, 15);
		// A disconnect while recording takes at least 7 s before Disconnected arrives, and the
		// await allows 15 s.
		assertTrue(System.currentTimeMillis() - start >= 7000);
	}

	@Test
	public void startedEldSecuredByAnotherDeviceRefusesToRecord() throws Exception
	{
		standIn.eldStarted = true;
		standIn.eldSecured = true;
		ELD eld = connectEld();
		assertTrue(eld.IsAccessSecured());
		eld.StartRecording();
		// The refused write returns false at once, without reaching the adapter.
		assertFalse(eld.WriteRecord(RecordIds.Custom.getValue(), "x".getBytes()));
		eld.Reset();
		Thread.sleep(300);
		assertEquals(0, standIn.received(RenteDex.BFIDs.StartELD).size() + standIn.received(RenteDex.BFIDs.WriteELDData).size() + standIn.received(RenteDex.BFIDs.ResetELD).size());
	}
}
