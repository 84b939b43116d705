package com.rentedex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each data request of RenteDex through the adapter stand-in: the raw frame given comes back
 * decoded in Vehicle.
 */
@RunWith(RobolectricTestRunner.class)
public class VehicleDataTest extends AppUnderTest
{
	/**
	 * Counts the commands of one id whose PGN or PID field equals pgnOrPid. That field starts at
	 * byte 4 for AddOBD and RemoveOBD, whose layout puts a two-byte source and a mode byte first,
	 * and at byte 2 for every other id.
	 */
	int requests(RenteDex.BFIDs id, int pgnOrPid)
	{
		int count = 0;
		for (byte[] command : standIn.received(id))
			if (Helper.BytesToUInt16(command, id == RenteDex.BFIDs.AddOBD || id == RenteDex.BFIDs.RemoveOBD ? 4 : 2) == pgnOrPid)
				count++;
		return count;
	}

	@Test
	public void engineData1OnEachBus() throws Exception
	{
		// EEC1: bytes 1 and 2 (135 and 165) give 10 and 40 after the J1939 −125 % offset. Bytes
		// 3–4 are 0x2580 = 9600, which at 0.125 rpm per bit is 1200. The low nibble 1 of byte 0 is
		// expected to read as the AccelPedal torque mode.
		standIn.setPgn(J1939.Sources.Engine, J1939.PGNs.EEC1, bytes(0xF1, 135, 165, 0x80, 0x25, 0, 0xFF, 0xFF));
		// J1587 RPM 0x12C0 = 4800 at 0.25 rpm per bit is also 1200, and torque 60 is expected to
		// give 30.
		standIn.setPid(J1587.MIDs.Engine, J1587.PIDs.RPM, bytes(0xC0, 0x12));
		standIn.setPid(J1587.MIDs.Engine, J1587.PIDs.PctTorque, bytes(60));
		// OBD2 data is one CAN frame: length 4, response mode 0x41, the PID, then the value.
		// 0x1F40 = 8000 divided by 4 gives 2000 rpm, and torque 145 − 125 gives 20.
		standIn.setObd(OBD2.OBD2Sources.Engine, OBD2.OBD2Modes.CurrentData, OBD2.OBD2PIDs.RPM, bytes(4, 0x41, 0x0C, 0x1F, 0x40));
		standIn.setObd(OBD2.OBD2Sources.Engine, OBD2.OBD2Modes.CurrentData, OBD2.OBD2PIDs.PctTorque, bytes(3, 0x41, 0x62, 145));
		connect();

		assertTrue(renteDex.GetEngineData1(RetrievalMethods.OnChange));
		until("J1939 RPM", () -> Vehicle.RPM == 1200);
		assertEquals(40, Vehicle.PctTorque);
		assertEquals(10, Vehicle.DrvPctTorque);
		assertEquals(Vehicle.TorqueModes.AccelPedal, Vehicle.TorqueMode);

		// J1708 on, J1939 off, after connecting
		renteDex.SetIgnoreJ1939(true);
		renteDex.SetIgnoreJ1708(false);
		// The J1939 readings are reset because otherwise they take precedence over J1587 values.
		// Vehicle is cleared so that until() sees only the new readings.
		J1939.vehicleData.reset();
		Vehicle.reset();
		assertTrue(renteDex.GetEngineData1(RetrievalMethods.OnChange));
		until("J1587 RPM", () -> Vehicle.RPM == 1200 && Vehicle.PctTorque == 30);

		// OBD2 on, which turns off the others
		renteDex.SetIgnoreOBD2(false);
		Vehicle.reset();
		assertTrue(renteDex.GetEngineData1(RetrievalMethods.OnChange));
		until("OBD2 RPM", () -> Vehicle.RPM == 2000 && Vehicle.PctTorque == 20);
		assertTrue(standIn.ignoreJ1939 && standIn.ignoreJ1708 && !standIn.ignoreOBD2);
	}

	@Test
	public void engineData2And3() throws Exception
	{
		// EEC2: byte 1 (125) at 0.4 % per bit gives a 50 % pedal, and byte 2 gives a load of 60.
		standIn.setPgn(J1939.Sources.Engine, J1939.PGNs.EEC2, bytes(0, 125, 60, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF));
		// Byte 0 (0x04) puts 01 in bits 2–3, so the park brake is On. Bytes 1–2 are 0x6400 =
		// 25600, which at 1/256 km/h is 100. Byte 3 (0x01) sets cruise active, and byte 5 is the
		// set speed 90. Byte 6 (0x20) puts 001 in the top three bits, which is expected to read as
		// Hold.
		standIn.setPgn(J1939.Sources.Engine, J1939.PGNs.CruiseControlVehSpeed, bytes(0x04, 0x00, 0x64, 0x01, 0x00, 90, 0x20, 0xFF));
		standIn.setPgn(J1939.Sources.Engine, J1939.PGNs.CruiseControlSpeedSetup, bytes(105, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF));
		connect();

		assertTrue(renteDex.GetEngineData2(RetrievalMethods.OnChange));
		until("pedal and load", () -> Vehicle.AccelPedal == 50f && Vehicle.PctLoad == 60);
		assertTrue(renteDex.GetEngineData3(RetrievalMethods.OnInterval, 500));
		until("speed", () -> Vehicle.Speed == 100f && Vehicle.MaxSpeed == 105);
		assertEquals(Vehicle.SwitchStates.On, Vehicle.ParkBrakeSwitch);
		assertEquals(Vehicle.SwitchStates.On, Vehicle.CruiseActive);
		assertEquals(90, Vehicle.CruiseSetSpeed);
		assertEquals(Vehicle.CruiseControlStates.Hold, Vehicle.CruiseState);
	}

	@Test
	public void unlistedObdPidLeavesReadingOn() throws Exception
	{
		standIn.setObd(OBD2.OBD2Sources.Engine, OBD2.OBD2Modes.CurrentData, OBD2.OBD2PIDs.RPM, bytes(4, 0x41, 0x0C, 0x1F, 0x40));
		renteDex.SetIgnoreOBD2(false);
		connect();
		// The first reply since the app started is for a PID that OBD2 does not list
		OBD2.PID = null;
		standIn.sendObd(OBD2.OBD2Sources.Engine.getValue(), OBD2.OBD2Modes.CurrentData.getValue() << 16 | 0x1F, bytes(4, 0x41, 0x1F, 0, 10));
		// The unlisted PID is expected to bring the connection state to SystemError. The request
		// after it must still succeed and decode RPM.
		await(ConnectionStates.SystemError);
		assertTrue(renteDex.GetEngineData1(RetrievalMethods.OnChange));
		until("OBD2 RPM", () -> Vehicle.RPM == 2000);
	}

	@Test
	public void vinsOverBamMultiSectionAndMultiFrame() throws Exception
	{
		standIn.setPgn(J1939.Sources.Engine, J1939.PGNs.VehicleId, "1XKAD49X0DJ123456*".getBytes());
		// This is a second source for the same PGN, and GetVehicleVIN is expected to take this
		// one.
		standIn.setPgn(J1939.Sources.Cab, J1939.PGNs.VehicleId, "3AKJGLDR5HSHX1234*".getBytes());
		connect();

		assertTrue(renteDex.GetEngineVIN(RetrievalMethods.OnChange, 0));
		until("engine VIN", () -> "1XKAD49X0DJ123456".equals(Vehicle.EngineVIN));
		assertTrue(renteDex.GetVehicleVIN(RetrievalMethods.OnChange, 0));
		until("vehicle VIN", () -> "3AKJGLDR5HSHX1234".equals(Vehicle.VIN));

		renteDex.SetIgnoreJ1939(true);
		renteDex.SetIgnoreJ1708(false);
		standIn.setPid(J1587.MIDs.Engine, J1587.PIDs.VIN, "1FUJGLDR12LM12345".getBytes());
		assertTrue(renteDex.GetEngineVIN(RetrievalMethods.OnChange, 0));
		until("J1587 VIN", () -> "1FUJGLDR12LM12345".equals(Vehicle.EngineVIN));

		renteDex.SetIgnoreOBD2(false);
		standIn.setObd(OBD2.OBD2Sources.Engine, OBD2.OBD2Modes.VIN, OBD2.OBD2PIDs.FreezeFault_VIN, join(bytes(0x49, 0x02, 0x01), "2HGFG12878H500000".getBytes()));
		assertTrue(renteDex.GetEngineVIN(RetrievalMethods.OnChange, 0));
		until("OBD2 VIN", () -> "2HGFG12878H500000".equals(Vehicle.EngineVIN));
		// With OBD2 on, the vehicle VIN request is expected to fail while the engine one succeeds.
		assertFalse(renteDex.GetVehicleVIN(RetrievalMethods.OnChange));
	}

	@Test
	public void synchronizedVinReturnsOnlyAfterTheReply() throws Exception
	{
		standIn.setPgn(J1939.Sources.Engine, J1939.PGNs.VehicleId, "1XKAD49X0DJ123456*".getBytes());
		connect();
		// No until() is needed: the call returns only once the reply has been decoded, so the
		// value is already set.
		assertTrue(renteDex.GetEngineVIN(RetrievalMethods.Synchronized));
		assertEquals("1XKAD49X0DJ123456", Vehicle.EngineVIN);

		// No reply: the synchronized request gives up with false
		standIn.answers = false;
		assertFalse(renteDex.GetEngineVIN(RetrievalMethods.Synchronized, 500));
	}

	@Test
	public void engineAndVehicleIds() throws Exception
	{
		// The fields are split at '*' as make, model, serial number and unit number, and the text
		// ends in a '*'.
		standIn.setPgn(J1939.Sources.Engine, J1939.PGNs.ComponentId, "CMMNS*ISX15*79512345*U1*".getBytes());
		// The last field is empty, and only make, model and serial number are checked.
		standIn.setPgn(J1939.Sources.Cab, J1939.PGNs.ComponentId, "FRHT*CASCADIA*SN42**".getBytes());
		// A zero byte comes before the '*' fields, and make and model are expected from the text
		// after it.
		standIn.setPid(J1587.MIDs.Engine, J1587.PIDs.ComponentId, join(bytes(0), "DDC*S60*06R0812345*".getBytes()));
		connect();

		assertTrue(renteDex.GetEngineId(RetrievalMethods.OnChange, 0));
		until("engine make", () -> "CMMNS".equals(Vehicle.EngineMake));
		assertEquals("ISX15", Vehicle.EngineModel);
		assertEquals("79512345", Vehicle.EngineSerialNo);
		assertEquals("U1", Vehicle.EngineUnitNo);
		assertTrue(renteDex.GetVehicleId(RetrievalMethods.OnChange, 0));
		until("vehicle make", () -> "FRHT".equals(Vehicle.Make));
		assertEquals("CASCADIA", Vehicle.Model);
		assertEquals("SN42", Vehicle.SerialNo);

		renteDex.SetIgnoreJ1939(true);
		renteDex.SetIgnoreJ1708(false);
		assertTrue(renteDex.GetEngineId(RetrievalMethods.OnChange, 0));
		until("J1587 engine make", () -> "DDC".equals(Vehicle.EngineMake) && "S60".equals(Vehicle.EngineModel));
	}

	@Test
	public void distanceAndOdometer() throws Exception
	{
		// Bytes 4–7 hold 8000, which at 0.125 km per bit is 1000 km: LoResDistance is expected as
		// 1000 and Distance as 1000000. The instruments' hi-res first word, 400 at 5 m per bit,
		// gives 2000 for both Odometer and HiResOdometer.
		standIn.setPgn(J1939.Sources.Engine, J1939.PGNs.VehicleDist, join(le32(0), le32(8000)));
		standIn.setPgn(J1939.Sources.Instruments, J1939.PGNs.HiResVehicleDist, join(le32(400), le32(0)));
		connect();
		assertTrue(renteDex.GetOdometer(RetrievalMethods.OnChange, 0));
		until("distance", () -> Vehicle.LoResDistance == 1000f && Vehicle.Odometer == 2000f);
		assertEquals(1000000f, Vehicle.Distance, 0.1f);
		assertEquals(2000f, Vehicle.HiResOdometer, 0.1f);
	}

	@Test
	public void tempsPressuresAndCoolantLevel() throws Exception
	{
		// Byte 0 (130) minus 40 gives coolant 90. Bytes 2–3 are 0x2EE0 = 12000, which at 0.03125
		// per bit, less 273, gives oil 102.
		standIn.setPgn(J1939.Sources.Engine, J1939.PGNs.EngineTemp, bytes(130, 0xFF, 0xE0, 0x2E, 0xFF, 0xFF, 0xFF, 0xFF));
		// Byte 1 (50) at 2 kPa per bit gives intake pressure 100, and byte 2 (80) minus 40 gives
		// intake temperature 40.
		standIn.setPgn(J1939.Sources.Engine, J1939.PGNs.InletExhaustCond, bytes(0xFF, 50, 80, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF));
		// Bytes 4–5 are 0x2AE0 = 10976, and 10976 × 0.03125 − 273 = 70.
		standIn.setPgn(J1939.Sources.Transmission, J1939.PGNs.TransmissionFluids, bytes(0xFF, 0xFF, 0xFF, 0xFF, 0xE0, 0x2A, 0xFF, 0xFF));
		// Byte 3: 100 × 4 kPa gives oil pressure 400. Byte 6: 50 × 2 kPa gives coolant pressure
		// 100. Byte 7: 250 × 0.4 % gives coolant level 100.
		standIn.setPgn(J1939.Sources.Engine, J1939.PGNs.EngineFluidLevPres, bytes(0xFF, 0xFF, 0xFF, 100, 0xFF, 0xFF, 50, 250));
		connect();
		assertTrue(renteDex.GetTemps(RetrievalMethods.OnChange));
		until("temps", () -> Vehicle.CoolantTemp == 90f && Vehicle.OilTemp == 102f && Vehicle.IntakeTemp == 40f && Vehicle.TransTemp == 70f);
		assertTrue(renteDex.GetPressures(RetrievalMethods.OnChange));
		until("pressures", () -> Vehicle.OilPressure == 400 && Vehicle.IntakePressure == 100f && Vehicle.CoolantPressure == 100);
		assertTrue(renteDex.GetCoolantLevel(RetrievalMethods.OnChange));
		until("coolant level", () -> Vehicle.CoolantLevel == 100f);
	}

	@Test
	public void fuelDataAndEngineHours() throws Exception
	{
		// 0x012C = 300, and 300 × 0.05 gives a rate of 15. 0x0E00 = 3584 and 0x0C00 = 3072, each
		// divided by 512, give economies of 7 and 6. Byte 6: 100 × 0.4 % gives throttle 40.
		standIn.setPgn(J1939.Sources.Engine, J1939.PGNs.FuelEconomy, bytes(0x2C, 0x01, 0x00, 0x0E, 0x00, 0x0C, 100, 0xFF));
		// Byte 1: 200 × 0.4 % gives a fuel level of 80.
		standIn.setPgn(J1939.Sources.Engine, J1939.PGNs.DashDisplay, bytes(0xFF, 200, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF));
		// Both fuel totals come to 2500: 5000 × 0.5 and 2500000 × 0.001.
		standIn.setPgn(J1939.Sources.Engine, J1939.PGNs.FuelConsumption, join(le32(0), le32(5000)));
		standIn.setPgn(J1939.Sources.Engine, J1939.PGNs.HiResFuelConsumption, join(le32(0), le32(2500000)));
		// 600 × 0.5 gives idle fuel 300 and 4000 × 0.05 gives idle hours 200, while 20000 × 0.05
		// below gives total hours 1000.
		standIn.setPgn(J1939.Sources.Engine, J1939.PGNs.IdleOperation, join(le32(600), le32(4000)));
		standIn.setPgn(J1939.Sources.Engine, J1939.PGNs.EngineHoursRevolutions, join(le32(20000), le32(0)));
		connect();
		assertTrue(renteDex.GetFuelData(RetrievalMethods.OnChange));
		until("fuel", () -> Vehicle.FuelRate == 15f && Vehicle.InstFuelEcon == 7f && Vehicle.AvgFuelEcon == 6f && Vehicle.ThrottlePos == 40f);
		until("fuel level and used", () -> Vehicle.PrimaryFuelLevel == 80f && Vehicle.FuelUsed == 2500f && Vehicle.HiResFuelUsed == 2500f);
		assertTrue(renteDex.GetEngineHours(RetrievalMethods.OnChange));
		until("hours", () -> Vehicle.TotalHours == 1000f && Vehicle.IdleHours == 200f && Vehicle.IdleFuelUsed == 300f);
	}

	@Test
	public void gearsBrakesAndBattery() throws Exception
	{
		// Bytes 0 and 3 (130 and 129), less 125, give selected gear 5 and current gear 4.
		standIn.setPgn(J1939.Sources.Transmission, J1939.PGNs.ETC2, bytes(130, 0xFF, 0xFF, 129, 0xFF, 0xFF, 0xFF, 0xFF));
		// At 4 kPa per bit, bytes 25, 30 and 35 give 100, 120 and 140.
		standIn.setPgn(J1939.Sources.Brakes, J1939.PGNs.Brakes, bytes(25, 30, 35, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF));
		// Bytes 4–5 are 0x0118 = 280, which at 0.05 V per bit gives 14. The float is compared
		// within 0.01.
		standIn.setPgn(J1939.Sources.Engine, J1939.PGNs.VehicleElectricalPower, bytes(0xFF, 0xFF, 0xFF, 0xFF, 0x18, 0x01, 0xFF, 0xFF));
		connect();
		assertTrue(renteDex.GetTransmissionGears(RetrievalMethods.OnChange));
		until("gears", () -> Vehicle.SelectedGear == 5 && Vehicle.CurrentGear == 4);
		assertTrue(renteDex.GetBrakeData(RetrievalMethods.OnChange));
		until("brakes", () -> Vehicle.BrakeAppPressure == 100f && Vehicle.Brake1AirPressure == 120f && Vehicle.Brake2AirPressure == 140f);
		assertTrue(renteDex.GetBatteryVoltage(RetrievalMethods.OnChange));
		until("battery", () -> Math.abs(Vehicle.BatteryPotential - 14f) < 0.01f);
	}

	@Test
	public void eldDataRequestSet() throws Exception
	{
		connect();
		assertTrue(renteDex.GetELDData());
		// Waits for the engine-hours request to appear, then checks the other requests directly.
		until("ELD requests", () -> requests(RenteDex.BFIDs.AddPGN, J1939.PGNs.EngineHoursRevolutions.getValue()) == 1);
		// The count less one must equal one, so two ClearData commands have been received by this
		// point.
		assertEquals(1, standIn.received(RenteDex.BFIDs.ClearData).size() - 1);
		for (J1939.PGNs pgn : new J1939.PGNs[] { J1939.PGNs.EEC1, J1939.PGNs.CruiseControlVehSpeed, J1939.PGNs.VehicleDist, J1939.PGNs.HiResVehicleDist })
			assertEquals(pgn.toString(), 1, requests(RenteDex.BFIDs.AddPGN, pgn.getValue()));
		assertTrue(renteDex.OptimizeDataRetrieval());
	}

	@Test
	public void intervalAndChangeRequestsAndStopping() throws Exception
	{
		standIn.setPgn(J1939.Sources.Engine, J1939.PGNs.EEC1, bytes(0xF1, 135, 165, 0x80, 0x25, 0, 0xFF, 0xFF));
		standIn.setPgn(J1939.Sources.Engine, J1939.PGNs.EEC2, bytes(0, 125, 60, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF));
		connect();
		// Both frames are served once at the request. After that, EEC1 goes out every 500 ms and
		// EEC2 whenever setPgn changes it.
		assertTrue(renteDex.GetEngineData1(RetrievalMethods.OnInterval, 500));
		assertTrue(renteDex.GetEngineData2(RetrievalMethods.OnChange));
		until("first values", () -> Vehicle.RPM == 1200 && Vehicle.PctLoad == 60);
		// Each sends its new value: OnChange at once, OnInterval on its next interval
		standIn.setPgn(J1939.Sources.Engine, J1939.PGNs.EEC1, bytes(0xF1, 135, 165, 0x00, 0x32, 0, 0xFF, 0xFF));
		standIn.setPgn(J1939.Sources.Engine, J1939.PGNs.EEC2, bytes(0, 125, 70, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF));
		until("new values", () -> Vehicle.RPM == 1600 && Vehicle.PctLoad == 70);

		renteDex.StopDataRetrieval();
		until("ClearData", () -> standIn.received(RenteDex.BFIDs.ClearData).size() == 2);
		standIn.setPgn(J1939.Sources.Engine, J1939.PGNs.EEC1, bytes(0xF1, 135, 165, 0x80, 0x3E, 0, 0xFF, 0xFF));
		Thread.sleep(1000);
		assertEquals(1600, Vehicle.RPM);

		renteDex.StopRetrievingEngineVIN();
		renteDex.StopRetrievingVehicleVIN();
		renteDex.StopRetrievingEngineId();
		renteDex.StopRetrievingVehicleId();
		// Across these four stop calls, each PGN's RemovePGN count must reach four.
		until("RemovePGN", () -> requests(RenteDex.BFIDs.RemovePGN, J1939.PGNs.VehicleId.getValue()) == 4 && requests(RenteDex.BFIDs.RemovePGN, J1939.PGNs.ComponentId.getValue()) == 4);
	}

	@Test
	public void keyState() throws Exception
	{
		standIn.setPgn(J1939.Sources.Engine, J1939.PGNs.EEC1, bytes(0xF1, 135, 165, 0x80, 0x25, 0, 0xFF, 0xFF));
		connect();
		// The 1200 rpm EEC1 frame shows that data flows while the key is on.
		assertTrue(renteDex.IsKeyOn());
		renteDex.GetEngineData1();
		until("RPM", () -> Vehicle.RPM == 1200);

		standIn.canAvailable = false;
		standIn.j1708Available = false;
		renteDex.GetKeyState();
		until("key off", () -> !renteDex.IsCANAvailable());
		assertFalse(renteDex.IsKeyOn());
		assertEquals(0, Vehicle.RPM);
	}

	@Test
	public void optimizationDropsJ1587RequestsThatJ1939Answers() throws Exception
	{
		standIn.setPgn(J1939.Sources.Engine, J1939.PGNs.EEC1, bytes(0xF1, 135, 165, 0x80, 0x25, 0, 0xFF, 0xFF));
		// With J1708 and optimization both on before connecting, GetEngineData1 also requests
		// J1587 RPM and torque, which are removed once J1939 answers.
		renteDex.SetIgnoreJ1708(false);
		renteDex.SetOptimizeDataRetrieval(true);
		connect();
		assertTrue(renteDex.GetEngineData1(RetrievalMethods.OnChange));
		// One RemovePID each for RPM and torque is expected, and then a SuspendJ1708 whose byte 1
		// is 1.
		until("J1587 RPM removed", () -> requests(RenteDex.BFIDs.RemovePID, J1587.PIDs.RPM.getValue()) == 1);
		assertEquals(1, requests(RenteDex.BFIDs.RemovePID, J1587.PIDs.PctTorque.getValue()));
		until("J1708 suspended", () -> standIn.received(RenteDex.BFIDs.SuspendJ1708).size() == 1);
		assertEquals(1, standIn.received(RenteDex.BFIDs.SuspendJ1708).get(0)[1]);
	}

	@Test
	public void requestsWhileDisconnectedReturnFalse()
	{
		// connect() is never called here, so each request is expected to return false.
		assertFalse(renteDex.GetEngineData1(RetrievalMethods.OnChange));
		assertFalse(renteDex.GetEngineVIN(RetrievalMethods.OnChange));
		assertFalse(renteDex.GetFuelData(RetrievalMethods.OnInterval));
		assertFalse(renteDex.GetELDData());
	}
}
