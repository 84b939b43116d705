package com.rentedex.api;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * STAND-IN for the RenteDex vehicle adapter, which can't be had here. It plays the adapter's side of
 * the classic Bluetooth link through Robolectric's Bluetooth shadows (a bonded device named
 * RenteDex, its RFCOMM socket's input feeder and output sink), or the BLE link (a scan result for
 * RenteDex LE, the device's GATT with the adapter and client services, notifications through the
 * app's GATT callback and the writes it receives): it decodes each command that RenteDex sends and answers from the state it is given, and serves the raw bus frames a test or
 * the example gives it for the data requests it receives. It is not the adapter's firmware.
 */
public class AdapterStandIn
{
	public static final String Address = "00:11:22:33:44:55";

	//  Adapter state a test or the example gives
	public int firmwareMajor = 3, firmwareMinor = 18, beta = 0, hardwareMajor = 2, hardwareMinor = 1;
	public long serial = 0x1234567890L;
	public HardwareTypes hardwareType = HardwareTypes.HW_9_Pin;
	public int canSpeedBits = 1;
	public boolean secured, canAvailable = true, j1708Available = true, answers = true;
	//  A busy adapter sends BusyWait with this time on connecting and leaves AppVersion unanswered
	public int busyTime;
	//  CANStarting goes out right after IsConnected, before the handshake completes
	public boolean canStartingOnConnect;
	public int canFilterSize = 100;
	//  The last Set packet of each setting the app sent, by id
	public final Map<Integer, byte[]> settings = Collections.synchronizedMap(new HashMap<Integer, byte[]>());
	private final List<Object[]> messages = new ArrayList<Object[]>();
	//  The open RTS session: source, PGN and message; a packet number to leave out once; and
	//  whether the app acknowledged the end of the message
	private int rtsSource, rtsPgn;
	private byte[] rtsData;
	public int rtsSkipPacket;
	public volatile boolean rtsAcknowledged;
	private byte[] credentials;
	//  The ELD store: started and secured flags, the StartELD settings, and its 27-byte records
	//  [record number (2), record id, time (4), data (20)]
	public boolean eldStarted, eldSecured, eldStreaming;
	public int eldMaxRecords = 1000;
	public byte[] eldSettings = new byte[25];
	public final List<byte[]> eldRecords = Collections.synchronizedList(new ArrayList<byte[]>());
	private int eldRecordNo;
	//  The buses the app told the adapter to ignore
	public volatile boolean ignoreJ1939, ignoreJ1708 = true, ignoreOBD2 = true;
	public String userName = "", password = "";
	//  Every command received, unframed, in order
	public final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());

	private final BluetoothAdapter adapter;
	private final BluetoothDevice device;
	private final Map<String, byte[]> frames = new HashMap<String, byte[]>();
	private final List<long[]> requests = new ArrayList<long[]>();
	private volatile Link link;
	//  BLE: whether the adapter advertises and takes connections, its current GATT, the app's callback
	//  and the characteristic each write came on
	private final boolean ble;
	private volatile boolean advertising = true;
	private volatile BluetoothGatt gatt;
	private volatile BluetoothGattCallback appCallback;
	private BluetoothGattCharacteristic j1939Data, j1708Data;
	public final List<UUID> writtenOn = Collections.synchronizedList(new ArrayList<UUID>());

	public AdapterStandIn(Context context)
	{
		this(context, false);
	}

	public AdapterStandIn(Context context, boolean ble)
	{
		this.ble = ble;
		shadowOf((Application)context.getApplicationContext()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		adapter = ((BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(Address);
		shadowOf(device).setName(ble ? BFCommBLE.AdapterName : BFCommBT2.AdapterName);
		if (ble)
		{
			shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
			shadowOf(device).setGattConnectionInterceptor(this::acceptGatt);
		}
		else
			shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Collections.singletonList(device)));
		start();
	}

	/**
	 * Makes the adapter reachable: the next RFCOMM connect to it succeeds and the adapter then
	 * sends IsConnected.
	 */
	public void start()
	{
		ShadowBluetoothDevice.reset();
		advertising = true;
		link = new Link(ble ? null : newSocket());
	}

	/**
	 * Drops the link. When comeBack is false, every later connect to the adapter fails.
	 */
	public void dropLink(boolean comeBack)
	{
		Link old = link;
		if (ble)
		{
			BluetoothGatt lost = gatt;
			gatt = null;
			advertising = comeBack;
			link = comeBack ? new Link(null) : null;
			if (old != null)
				old.close();
			if (lost != null)
				shadowOf(lost).notifyDisconnection(Address);
			return;
		}
		ShadowBluetoothDevice.reset();
		if (comeBack)
			link = new Link(newSocket());
		else
		{
			link = null;
			try
			{
				newSocket().close();
			}
			catch (IOException e) { }
		}
		if (old != null)
			old.close();
	}

	public void stop()
	{
		advertising = false;
		Link old = link;
		link = null;
		if (old != null)
			old.close();
		ShadowBluetoothDevice.reset();
	}

	/**
	 * Sends one adapter message (its first byte the id) to the app.
	 */
	public void send(byte... message)
	{
		Link current = link;
		if (current != null)
			current.outgoing.add(message);
	}

	public void send(RenteDex.BFIDs id, int... values)
	{
		byte[] message = new byte[values.length + 1];
		message[0] = (byte)id.getValue();
		for (int i = 0; i < values.length; i++)
			message[i + 1] = (byte)values[i];
		send(message);
	}

	/**
	 * The commands received with this id.
	 */
	public List<byte[]> received(RenteDex.BFIDs id)
	{
		List<byte[]> result = new ArrayList<byte[]>();
		synchronized (received)
		{
			for (byte[] command : received)
				if (Helper.JavaUnsignedByte(command[0]) == id.getValue())
					result.add(command);
		}
		return result;
	}

	/**
	 * Holds a message for the app's next GetMessage; from 3.15 it goes in pieces, the last ending
	 * in a carriage return.
	 */
	public synchronized void queueMessage(RenteDex.MessageIds id, String text)
	{
		messages.add(new Object[] { id, text });
	}

	private synchronized void sendMessage()
	{
		if (messages.isEmpty())
		{
			send(RenteDex.BFIDs.GetMessage, 0, 0);
			return;
		}
		Object[] message = messages.remove(0);
		String text = (String)message[1];
		int piece = firmwareMajor > 3 || firmwareMinor >= 15 ? 8 : Math.max(1, text.length());
		if (piece == 8)
			text += "\r";
		for (int i = 0; i < text.length(); i += piece)
		{
			byte[] part = text.substring(i, Math.min(text.length(), i + piece)).getBytes();
			send(join(new byte[] { (byte)RenteDex.BFIDs.GetMessage.getValue(), (byte)((RenteDex.MessageIds)message[0]).ordinal(), (byte)part.length }, part));
		}
	}

	/**
	 * Adds the record the adapter makes at this time from the bus frames it holds: distance from the
	 * engine's hi-res vehicle distance, odometer from any other source's, hours, fuel, idle
	 * operation and GPS position, in their J1939 units.
	 */
	public void record(RecordIds id, java.util.Calendar time)
	{
		byte[] distance = raw(J1939.Sources.Engine, J1939.PGNs.HiResVehicleDist, 0);
		byte[] data;
		if (id == RecordIds.Stats)
			data = join(join(distance, raw(J1939.Sources.Engine, J1939.PGNs.EngineHoursRevolutions, 0)), join(join(raw(J1939.Sources.Engine, J1939.PGNs.IdleOperation, 4), raw(J1939.Sources.Engine, J1939.PGNs.HiResFuelConsumption, 4)), raw(J1939.Sources.Engine, J1939.PGNs.IdleOperation, 0)));
		else
			data = join(join(distance, raw(J1939.Sources.Instruments, J1939.PGNs.HiResVehicleDist, 0)), join(raw(J1939.Sources.Engine, id == RecordIds.IFTA ? J1939.PGNs.HiResFuelConsumption : J1939.PGNs.EngineHoursRevolutions, id == RecordIds.IFTA ? 4 : 0), join(raw(J1939.Sources.Global, J1939.PGNs.GPSCoordinates, 0), raw(J1939.Sources.Global, J1939.PGNs.GPSCoordinates, 4))));
		addRecord(id.getValue(), time, data);
	}

	private byte[] raw(J1939.Sources source, J1939.PGNs pgn, int offset)
	{
		byte[] frame;
		synchronized (frames)
		{
			frame = frames.get(RenteDex.BFIDs.AddPGN + ":" + source.getValue() + ":" + pgn.getValue());
		}
		return frame == null ? new byte[] { -1, -1, -1, -1 } : Arrays.copyOfRange(frame, offset, offset + 4);
	}

	private void addRecord(int id, java.util.Calendar time, byte[] data)
	{
		byte[] record = new byte[27];
		System.arraycopy(Helper.Short2Bytes(++eldRecordNo), 0, record, 0, 2);
		record[2] = (byte)id;
		System.arraycopy(Helper.TimeToBytes(time), 0, record, 3, 4);
		System.arraycopy(data, 0, record, 7, Math.min(20, data.length));
		eldRecords.add(record);
	}

	//
	//  Bus frames that the adapter serves for AddPGN, AddPID and AddOBD requests
	//
	public void setPgn(J1939.Sources source, J1939.PGNs pgn, byte... data)	{	setFrame(RenteDex.BFIDs.AddPGN, source.getValue(), pgn.getValue(), data);	}
	public void setPid(J1587.MIDs mid, J1587.PIDs pid, byte... data)	{	setFrame(RenteDex.BFIDs.AddPID, mid.getValue(), pid.getValue(), data);	}
	public void setObd(OBD2.OBD2Sources source, OBD2.OBD2Modes mode, OBD2.OBD2PIDs pid, byte... data)	{	setFrame(RenteDex.BFIDs.AddOBD, source.getValue(), mode.getValue() << 16 | pid.getValue(), data);	}

	private void setFrame(RenteDex.BFIDs kind, int source, int id, byte[] data)
	{
		synchronized (frames)
		{
			byte[] old = frames.put(kind + ":" + source + ":" + id, data);
			if (Arrays.equals(old, data))
				return;
			// An OnChange request gets each new value
			for (long[] request : requests)
				if (request[0] == kind.getValue() && request[1] == source && request[2] == id && request[3] == RequestTypes.OnChange.getValue())
					serve(request);
		}
	}

	/**
	 * A new GATT connection from the app: while advertising, the adapter offers its services,
	 * allows notifications, takes the app's writes through its callback and connects.
	 */
	private void acceptGatt(BluetoothGatt newGatt)
	{
		if (!advertising)
			return;
		ShadowBluetoothGatt shadow = shadowOf(newGatt);
		BluetoothGattService adapterService = new BluetoothGattService(UUID.fromString(BFCommBLE.AdapterServiceUUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattService clientService = new BluetoothGattService(UUID.fromString(BFCommBLE.ClientServiceUUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		String[] uuids = { BFCommBLE.J1939DataCharacteristicUUID, BFCommBLE.J1708DataCharacteristicUUID, BFCommBLE.ClientPacket1CharacteristicUUID, BFCommBLE.ClientPacket2CharacteristicUUID, BFCommBLE.ClientPacket3CharacteristicUUID };
		for (int i = 0; i < uuids.length; i++)
		{
			BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuids[i]), BluetoothGattCharacteristic.PROPERTY_NOTIFY | (i < 2 ? 0 : BluetoothGattCharacteristic.PROPERTY_WRITE), BluetoothGattCharacteristic.PERMISSION_WRITE);
			characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BFCommBLE.ClientCharacteristicConfigUUID), BluetoothGattDescriptor.PERMISSION_WRITE));
			(i < 2 ? adapterService : clientService).addCharacteristic(characteristic);
			shadow.allowCharacteristicNotification(characteristic);
		}
		j1939Data = adapterService.getCharacteristics().get(0);
		j1708Data = adapterService.getCharacteristics().get(1);
		shadow.addDiscoverableService(adapterService);
		shadow.addDiscoverableService(clientService);
		final BluetoothGattCallback app = shadow.getGattCallback();
		appCallback = app;
		shadow.setGattCallback(new BluetoothGattCallback()
		{
			@Override
			public void onConnectionStateChange(BluetoothGatt changed, int status, int newState)	{	app.onConnectionStateChange(changed, status, newState);	}
			@Override
			public void onServicesDiscovered(BluetoothGatt discovered, int status)	{	app.onServicesDiscovered(discovered, status);	}
			@Override
			public void onDescriptorWrite(BluetoothGatt written, BluetoothGattDescriptor descriptor, int status)	{	app.onDescriptorWrite(written, descriptor, status);	}
			@Override
			@SuppressWarnings("deprecation")
			public void onCharacteristicWrite(BluetoothGatt written, BluetoothGattCharacteristic characteristic, int status)
			{
				writtenOn.add(characteristic.getUuid());
				handle(characteristic.getValue());
				app.onCharacteristicWrite(written, characteristic, status);
			}
		});
		gatt = newGatt;
		shadow.notifyConnection(Address);
	}

	private static byte[] join(byte[] first, byte[] second)
	{
		byte[] joined = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, joined, first.length, second.length);
		return joined;
	}

	private BluetoothSocket newSocket()
	{
		try
		{
			return device.createRfcommSocketToServiceRecord(BFCommBT2.BT_UUID);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static byte[] frame(byte[] data)
	{
		byte[] message = new byte[data.length + 13];
		System.arraycopy(BFCommBT2.MessagePrefix, 0, message, 0, 5);
		System.arraycopy(String.format("%03d", data.length).getBytes(), 0, message, 5, 3);
		System.arraycopy(data, 0, message, 8, data.length);
		System.arraycopy(BFCommBT2.MessageSuffix, 0, message, data.length + 8, 5);
		return message;
	}

	//
	//  Commands
	//
	private void handle(byte[] command)
	{
		received.add(command);
		if (!answers)
			return;
		RenteDex.BFIDs id = RenteDex.BFIDs.forValue(Helper.JavaUnsignedByte(command[0]));
		if (id == null)
			return;
		switch (id)
		{
			case AppVersion:
				if (busyTime == 0)
					send(id, 1, secured ? 1 : 0);
				break;
			case GetVersion:
				sendVersion();
				break;
			case Authenticate1:
				send(id, credentialsMatch(command) ? 1 : 0);
				break;
			case Authenticate2:
				send(id, 1);
				break;
			case GetVariables:
				byte[] variables = new byte[16];
				variables[0] = (byte)id.getValue();
				variables[7] = (byte)hardwareType.getValue();
				variables[15] = (byte)canSpeedBits;
				send(variables);
				break;
			case Heartbeat:
				send(id);
				break;
			case GetCANAvailable:
				send(id, canAvailable ? 1 : 0);
				break;
			case GetJ1708Available:
				send(id, j1708Available ? 1 : 0);
				break;
			case GetMessage:
				sendMessage();
				break;
			case AddPGN:
				request(id, Helper.JavaUnsignedByte(command[1]), Helper.BytesToUInt16(command, 2), command[7], Helper.BytesToUInt16(command, 8));
				if (firmwareMajor > 3 || firmwareMinor >= 10)
					send(id, requests.size() <= canFilterSize ? 1 : 0);
				break;
			case SetSerialNo:
				serial = Helper.BitConverter64(Arrays.copyOf(Arrays.copyOfRange(command, 1, 6), 8), 0);
				break;
			case SetSecurity1:
				credentials = Arrays.copyOfRange(command, firmwareMajor == 3 && firmwareMinor >= 10 && firmwareMinor < 14 ? 2 : 1, command.length);
				break;
			case GetTime:
				send(join(new byte[] { (byte)id.getValue() }, Helper.TimeToBytes(Helper.GetUtcNowDate())));
				break;
			case Reboot:
				send(RenteDex.BFIDs.IsRebooting, 0, 0);
				break;
			case SetSleepMode:
			case SetLedBrightness:
			case SetPerformanceMode:
			case SetHeartbeatOnOff:
			case Set500kBus:
			case SetKeepJ1708PortOpen:
			case SetTime:
			case SetVariables:
			case SetCANBus:
				settings.put(id.getValue(), command);
				break;
			case SetNotificationsOnOff:
			case SetDisconnectedReboot:
				settings.put(id.getValue(), command);
				send(command);
				break;
			case RemovePGN:
				remove(RenteDex.BFIDs.AddPGN, Helper.JavaUnsignedByte(command[1]), Helper.BytesToUInt16(command, 2));
				break;
			case AddPID:
				request(id, Helper.JavaUnsignedByte(command[1]), Helper.BytesToUInt16(command, 2), command[5], Helper.BytesToUInt16(command, 6));
				break;
			case RemovePID:
				remove(RenteDex.BFIDs.AddPID, Helper.JavaUnsignedByte(command[1]), Helper.BytesToUInt16(command, 2));
				break;
			case AddOBD:
				request(id, Helper.BytesToUInt16(command, 1), command[3] << 16 | Helper.BytesToUInt16(command, 4), command[6], Helper.BytesToUInt16(command, 7));
				break;
			case RemoveOBD:
				remove(RenteDex.BFIDs.AddOBD, Helper.BytesToUInt16(command, 1), command[3] << 16 | Helper.BytesToUInt16(command, 4));
				break;
			case SetIgnoreDatabus:
				if (command.length == 2)
				{
					ignoreJ1708 = (command[1] & 1) != 0;
					ignoreJ1939 = (command[1] & 2) != 0;
				}
				else
				{
					ignoreJ1939 = command[1] != 0;
					ignoreJ1708 = command[2] != 0;
					ignoreOBD2 = command.length < 4 || command[3] != 0;
				}
				break;
			case SendPGN:
				int pgn = Helper.BytesToUInt16(command, 2);
				byte[] data = Arrays.copyOfRange(command, 9, command.length);
				if (rtsData != null && pgn == J1939.PGNs.TP_CM.getValue() + rtsSource)
					transport(data);
				else if (pgn == J1939.PGNs.TP_REQ.getValue() + rtsSource && (Helper.JavaUnsignedByte(data[0]) | Helper.JavaUnsignedByte(data[1]) << 8) == rtsPgn && rtsData == null)
					sendRts(rtsSource, rtsPgn, rtsLast);
				break;
			case ELDStartup:
				byte[] startup = new byte[24];
				startup[0] = (byte)id.getValue();
				startup[1] = Helper.Bool2CAN(eldStarted);
				startup[2] = Helper.Bool2CAN(eldSecured);
				System.arraycopy(eldSettings, 4, startup, 3, 17);
				System.arraycopy(Helper.Int2Bytes(eldMaxRecords), 0, startup, 20, 4);
				send(startup);
				break;
			case StartELD:
				eldStarted = true;
				eldSettings = command;
				break;
			case StopELD:
				eldStarted = false;
				break;
			case ResetELD:
				eldRecords.clear();
				break;
			case DeleteELD:
				for (long n = Helper.BytesToUInt32(command, 1); n > 0 && !eldRecords.isEmpty(); n--)
					eldRecords.remove(0);
				break;
			case SecureELD:
				eldSecured = command[1] != 0;
				break;
			case StreamELDData:
				eldStreaming = command[1] != 0;
				break;
			case WriteELDData:
				addRecord(command[1], Helper.GetUtcNowDate(), Arrays.copyOfRange(command, 3, 3 + command[2]));
				break;
			case GetELDState:
				send(join(new byte[] { (byte)id.getValue() }, join(Helper.Int2Bytes(eldRecordNo), Helper.Int2Bytes(eldMaxRecords - eldRecords.size()))));
				break;
			case GetELDData:
				long wanted = Helper.BytesToUInt32(command, 1);
				byte[] found = new byte[27];
				found[2] = (byte)RecordIds.Max.getValue();
				synchronized (eldRecords)
				{
					for (byte[] record : eldRecords)
						if (Helper.BytesToUInt16(record, 0) == wanted)
							found = record;
				}
				send(join(new byte[] { (byte)id.getValue() }, found));
				break;
			case ClearData:
				synchronized (frames)
				{
					requests.clear();
				}
				break;
			default:
		}
	}

	/**
	 * [id, major, minor, hw major, hw minor, (beta from 3.10), 5 serial bytes]
	 */
	private void sendVersion()
	{
		boolean hasBeta = firmwareMajor > 3 || (firmwareMajor == 3 && firmwareMinor >= 10);
		byte[] version = new byte[hasBeta ? 11 : 10];
		version[0] = (byte)RenteDex.BFIDs.GetVersion.getValue();
		version[1] = (byte)firmwareMajor;
		version[2] = (byte)firmwareMinor;
		version[3] = (byte)hardwareMajor;
		version[4] = (byte)hardwareMinor;
		if (hasBeta)
			version[5] = (byte)beta;
		System.arraycopy(Helper.BitConverter64(serial), 0, version, hasBeta ? 6 : 5, 5);
		send(version);
	}

	/**
	 * Below 3.14 the credentials come as plain length-prefixed strings (after a secure-adapter flag
	 * from 3.10); from 3.14 as the AES-encrypted "user TAB password", folded into 26 bytes, or
	 * nothing when there are none.
	 */
	private boolean credentialsMatch(byte[] command)
	{
		byte[] expected = credentials;
		if (expected == null && firmwareMajor == 3 && firmwareMinor < 14)
			expected = join(join(new byte[] { (byte)userName.length() }, userName.getBytes()), join(new byte[] { (byte)password.length() }, password.getBytes()));
		else if (expected == null)
		{
			expected = Encryption.encryptString(Encryption.joinFields(userName, password));
			if (expected.length > 26)
			{
				byte[] folded = Arrays.copyOf(expected, 26);
				for (int i = 26; i < expected.length; i++)
					folded[(i - 26) % 26] += expected[i];
				expected = folded;
			}
			expected = join(new byte[] { (byte)expected.length }, expected);
		}
		return Arrays.equals(expected, Arrays.copyOfRange(command, firmwareMajor == 3 && firmwareMinor >= 10 && firmwareMinor < 14 ? 2 : 1, command.length));
	}

	//
	//  Data requests: [kind, source, id, request type, interval, last sent]
	//
	private void request(RenteDex.BFIDs kind, int source, int id, int type, int interval)
	{
		long[] request = new long[] { kind.getValue(), source, id, type, interval, System.currentTimeMillis() };
		synchronized (frames)
		{
			remove(kind, source, id);
			if (type == RequestTypes.OnInterval.getValue() || type == RequestTypes.OnChange.getValue())
				requests.add(request);
			serve(request);
		}
	}

	private void remove(RenteDex.BFIDs kind, int source, int id)
	{
		synchronized (frames)
		{
			for (int i = requests.size() - 1; i >= 0; i--)
				if (requests.get(i)[0] == kind.getValue() && requests.get(i)[1] == source && requests.get(i)[2] == id)
					requests.remove(i);
		}
	}

	private void tick()
	{
		long now = System.currentTimeMillis();
		synchronized (frames)
		{
			for (long[] request : requests)
				if (request[3] == RequestTypes.OnInterval.getValue() && request[4] > 0 && now - request[5] >= request[4])
				{
					request[5] = now;
					serve(request);
				}
		}
	}

	/**
	 * Sends every frame that answers the request: a global source or MID takes the frames of all
	 * sources.
	 */
	private void serve(long[] request)
	{
		int kind = (int)request[0];
		for (Map.Entry<String, byte[]> entry : frames.entrySet())
		{
			String[] key = entry.getKey().split(":");
			int source = Integer.parseInt(key[1]);
			if (RenteDex.BFIDs.valueOf(key[0]).getValue() != kind || Integer.parseInt(key[2]) != request[2])
				continue;
			if (kind == RenteDex.BFIDs.AddPGN.getValue() && !ignoreJ1939 && (request[1] == source || request[1] == J1939.Sources.Global.getValue()))
				sendPgn(source, (int)request[2], entry.getValue());
			else if (kind == RenteDex.BFIDs.AddPID.getValue() && !ignoreJ1708 && (request[1] == source || request[1] == J1587.MIDs.Global.getValue()))
				sendPid(source, (int)request[2], entry.getValue());
			else if (kind == RenteDex.BFIDs.AddOBD.getValue() && !ignoreOBD2 && request[1] == source)
				sendObd(source, (int)request[2], entry.getValue());
		}
	}

	/**
	 * PGNData [id, source, PGN (2), priority, offset, length, data]; longer than 8 bytes goes as a
	 * BAM announcement and its numbered 7-byte packets.
	 */
	public void sendPgn(int source, int pgn, byte[] data)
	{
		if (data.length <= 8)
		{
			byte[] packet = new byte[data.length + 7];
			packet[0] = (byte)RenteDex.BFIDs.PGNData.getValue();
			packet[1] = (byte)source;
			System.arraycopy(Helper.Short2Bytes(pgn), 0, packet, 2, 2);
			packet[4] = 6;
			packet[6] = (byte)data.length;
			System.arraycopy(data, 0, packet, 7, data.length);
			send(packet);
			return;
		}
		int packets = (data.length + 6) / 7;
		sendPgn(source, J1939.PGNs.TP_CM_BAM.getValue(), new byte[] { 0x20, (byte)data.length, (byte)(data.length >> 8), (byte)packets, (byte)0xFF, (byte)pgn, (byte)(pgn >> 8), (byte)(pgn >> 16) });
		for (int i = 0; i < packets; i++)
		{
			byte[] packet = new byte[8];
			Arrays.fill(packet, (byte)0xFF);
			packet[0] = (byte)(i + 1);
			System.arraycopy(data, i * 7, packet, 1, Math.min(7, data.length - i * 7));
			sendPgn(source, J1939.PGNs.TP_DT_BAM.getValue(), packet);
		}
	}

	private byte[] rtsLast;

	/**
	 * Announces a long message to the app with a TP RTS; the packets follow each CTS the app sends.
	 */
	public synchronized void sendRts(int source, int pgn, byte[] data)
	{
		rtsSource = source;
		rtsPgn = pgn;
		rtsData = data;
		rtsLast = data;
		rtsAcknowledged = false;
		sendPgn(source, J1939.PGNs.TP_CM_RTS.getValue(), new byte[] { 0x10, (byte)data.length, (byte)(data.length >> 8), (byte)((data.length + 6) / 7), (byte)0xFF, (byte)pgn, (byte)(pgn >> 8), (byte)(pgn >> 16) });
	}

	/**
	 * CTS (0x11): the packets asked for; end of message acknowledge (0x13) or abort (0xFF): the
	 * session ends.
	 */
	private synchronized void transport(byte[] control)
	{
		int code = Helper.JavaUnsignedByte(control[0]);
		if (code == 0x11)
		{
			for (int number = control[2]; number < control[2] + control[1]; number++)
			{
				if (number == rtsSkipPacket)
				{
					rtsSkipPacket = 0;
					continue;
				}
				byte[] packet = new byte[8];
				Arrays.fill(packet, (byte)0xFF);
				packet[0] = (byte)number;
				System.arraycopy(rtsData, (number - 1) * 7, packet, 1, Math.min(7, rtsData.length - (number - 1) * 7));
				sendPgn(rtsSource, J1939.PGNs.TP_DT_RTS.getValue(), packet);
			}
		}
		else if (code == 0x13 || code == 0xFF)
		{
			rtsAcknowledged = code == 0x13;
			rtsData = null;
		}
	}

	/**
	 * PIDData [id, MID, PID (2), length, data]; longer than 15 bytes goes as multi-section PID 192
	 * packets.
	 */
	public void sendPid(int mid, int pid, byte[] data)
	{
		if (data.length > 15)
		{
			int sections = (data.length + 14) / 15;
			for (int i = 0; i < sections; i++)
			{
				byte[] part = Arrays.copyOfRange(data, i * 15, Math.min(data.length, i * 15 + 15));
				byte[] section = new byte[part.length + (i == 0 ? 3 : 2)];
				section[0] = (byte)pid;
				section[1] = (byte)((sections - 1) << 4 | i);
				if (i == 0)
					section[2] = (byte)data.length;
				System.arraycopy(part, 0, section, section.length - part.length, part.length);
				sendPidPacket(mid, J1587.PIDs.MultiSection.getValue(), section);
			}
		}
		else
			sendPidPacket(mid, pid, data);
	}

	private void sendPidPacket(int mid, int pid, byte[] data)
	{
		byte[] packet = new byte[data.length + 5];
		packet[0] = (byte)RenteDex.BFIDs.PIDData.getValue();
		packet[1] = (byte)mid;
		System.arraycopy(Helper.Short2Bytes(pid), 0, packet, 2, 2);
		packet[4] = (byte)data.length;
		System.arraycopy(data, 0, packet, 5, data.length);
		send(packet);
	}

	/**
	 * OBDData [id, source (2), mode, PID (2), length, data], data being one CAN frame; a reply longer
	 * than 8 bytes is its message, which goes as a first frame and numbered consecutive frames.
	 */
	public void sendObd(int source, int modePid, byte[] data)
	{
		if (data.length > 8)
		{
			sendObd(source, modePid, join(new byte[] { 0x10, (byte)data.length }, Arrays.copyOf(data, 6)));
			for (int i = 6, frame = 0x21; i < data.length; i += 7, frame++)
				sendObd(source, modePid, join(new byte[] { (byte)frame }, Arrays.copyOfRange(data, i, Math.min(data.length, i + 7))));
			return;
		}
		byte[] packet = new byte[data.length + 7];
		packet[0] = (byte)RenteDex.BFIDs.OBDData.getValue();
		System.arraycopy(Helper.Short2Bytes(source), 0, packet, 1, 2);
		packet[3] = (byte)(modePid >> 16);
		System.arraycopy(Helper.Short2Bytes(modePid & 0xFFFF), 0, packet, 4, 2);
		packet[6] = (byte)data.length;
		System.arraycopy(data, 0, packet, 7, data.length);
		send(packet);
	}

	/**
	 * One link: a writer thread feeds the app's input stream and a reader thread unframes what
	 * the app writes. IsConnected goes out once the app's socket has connected.
	 */
	private class Link
	{
		final BluetoothSocket socket;
		final LinkedBlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<byte[]>();
		volatile boolean open = true;

		Link(BluetoothSocket socket)
		{
			this.socket = socket;
			if (socket == null)
			{
				startBle();
				return;
			}
			final ShadowBluetoothSocket shadow = shadowOf(socket);
			Thread writer = new Thread(() -> {
				OutputStream feeder = shadow.getInputStreamFeeder();
				while (open && !socket.isConnected())
					Helper.Sleep(10);
				if (answers)
					send(RenteDex.BFIDs.IsConnected);
				if (busyTime > 0)
					send(RenteDex.BFIDs.BusyWait, busyTime >> 8, busyTime);
				if (canStartingOnConnect)
					send(RenteDex.BFIDs.CANStarting, canSpeedBits, 0);
				try
				{
					while (open)
					{
						byte[] message = outgoing.poll(20, java.util.concurrent.TimeUnit.MILLISECONDS);
						if (message != null)
						{
							feeder.write(frame(message));
							feeder.flush();
						}
						tick();
					}
					feeder.close();
				}
				catch (Exception e) { }
			}, "AdapterStandIn-writer");
			Thread reader = new Thread(() -> {
				InputStream sink = shadow.getOutputStreamSink();
				byte[] pending = new byte[0];
				byte[] chunk = new byte[512];
				while (open)
				{
					try
					{
						int count = sink.read(chunk);
						if (count < 0)
							break;
						pending = Arrays.copyOf(pending, pending.length + count);
						System.arraycopy(chunk, 0, pending, pending.length - count, count);
						while (pending.length >= 8)
						{
							int length = Integer.parseInt(new String(pending, 5, 3));
							if (pending.length < length + 13)
								break;
							handle(Arrays.copyOfRange(pending, 8, 8 + length));
							pending = Arrays.copyOfRange(pending, length + 13, pending.length);
						}
					}
					catch (IOException e)
					{
						// The app's last writing thread has ended; another may write later
						Helper.Sleep(20);
					}
				}
			}, "AdapterStandIn-reader");
			writer.setDaemon(true);
			reader.setDaemon(true);
			writer.start();
			reader.start();
		}

		/**
		 * BLE: each message goes to the app as one notification, on the J1708 data characteristic
		 * for PIDData and on the J1939 one for the rest. The app's heartbeat starts the handshake.
		 */
		private void startBle()
		{
			Thread writer = new Thread(() -> {
				while (open && gatt == null)
					Helper.Sleep(10);
				if (busyTime > 0)
					send(RenteDex.BFIDs.BusyWait, busyTime >> 8, busyTime);
				try
				{
					while (open)
					{
						byte[] message = outgoing.poll(20, java.util.concurrent.TimeUnit.MILLISECONDS);
						BluetoothGatt current = gatt;
						if (message != null && current != null)
							appCallback.onCharacteristicChanged(current, Helper.JavaUnsignedByte(message[0]) == RenteDex.BFIDs.PIDData.getValue() ? j1708Data : j1939Data, message);
						tick();
					}
				}
				catch (InterruptedException e) { }
			}, "AdapterStandIn-ble");
			writer.setDaemon(true);
			writer.start();
		}

		void close()
		{
			open = false;
		}
	}
}
