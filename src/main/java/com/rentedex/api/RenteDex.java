/*
 * Controls a Bluetooth vehicle-bus adapter over a BFComm link, either BLE or classic, and exposes
 * its settings and its J1939, J1587, OBD2 and ELD data requests. Each packet starts with a BFIDs
 * byte. DataThread polls Comm and hands each packet to processAdapterData, which drives the
 * handshake: IsConnected, AppVersion, GetVersion, optional authentication, initializeAdapter,
 * GetVariables and finally completeConnection. Connect must run first, and request methods do
 * nothing until completeConnection sets connected. Each state is queued by
 * setConnectionStateMessage, and StateUpdateThread delivers the states one at a time to the
 * Handler given to the constructor.
 */
package com.rentedex.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.util.Calendar;
import java.util.Queue;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Much of the configuration is static, so every instance in a process shares it: adapterId,
 * deviceId, the connect limits, the security credentials, synchronizedInterval and the fault and
 * BAM flags. The bus ignore flags are also statics, held in J1939, J1587 and OBD2.
 */
public class RenteDex
{
	/**
	 * Connect creates this on first use, as BFCommBLE when UseBLE is set and BFCommBT2 otherwise,
	 * and keeps it for later connects. Many send helpers return early when it is null, so setters
	 * called before Connect only store their value.
	 */
	public BFComm Comm;
	/**
	 * The adapter reports this in a BusyWait packet, as two bytes from offset 1. While it is above
	 * zero, HeartbeatTask skips its send and BusyWaitTask re-arms instead of sending GetVersion.
	 */
	public int BusyWaitTime;
	/**
	 * Connect reads this only while Comm is still null, so changing it after the first Connect
	 * keeps the old link type. With BLE, tryConnect also raises minInterval to at least 500 and
	 * sends a Heartbeat once reading starts.
	 */
	public boolean UseBLE = false;
	public boolean UseBT21 = false;
	
	/**
	 * StateUpdateThread waits this many milliseconds, in 10 ms steps, for the Handler to take a
	 * posted state before it withdraws the post and sends it again.
	 */
	public static final int EventHandlerDelay = 500;
	/**
	 * This is the total wait budget for an untaken state. Each failed 500 ms wait subtracts
	 * EventHandlerDelay, so after four failures (2000 / 500) the state is dropped and the budget
	 * is refilled.
	 */
	public static final int EventHandlerRetry = 2000;

	/**
	 * APIVersion turns a third dot-separated part into a Beta suffix; a value with two parts is
	 * returned unchanged.
	 */
	private String apiVersion = "26.0";
	/**
	 * Sent as bytes 1 and 2 of the AppVersion packet that answers the adapter's IsConnected.
	 */
	private byte[] appVersionBytes = {4, 12};
	/**
	 * Built from the GetVersion reply as major.minor. On 3.10+ firmware " Beta n" is appended when
	 * the beta byte is non-zero.
	 */
	private String firmwareVersion = "";
	private String hardwareVersion = "";
	private HardwareTypes hardwareType = HardwareTypes.HW_Unknown;
	/**
	 * Adapter serial built from the five serial bytes. Zero triggers CreateSerialNo and
	 * sendSerialNo, and serialNo holds the upper-case hex form.
	 */
	protected Long serialNumber;
	private byte[] serialBytes = new byte[5];
	private String serialNo = "";
	/**
	 * adapterCompatible comes from the firmware major and minor. connecting is set by Connect and
	 * cleared once the link is up, has failed or authentication is rejected. connected is set only
	 * by completeConnection and is cleared on every connect attempt, disconnect and reconnect.
	 */
	private boolean adapterCompatible, connecting = false, connected = false;
	/**
	 * Counts the tries of the current Connect call, starting at 1.
	 */
	private int connectAttempts = 0;

	/**
	 * Static, so every instance shares these. adapterId is taken from Comm.AdapterId in
	 * initializeAdapter and compared with the connected adapter when secureAdapter is set.
	 */
	protected static String adapterId = "", deviceId = "";
	protected static boolean connectToLastAdapter = false;
	/**
	 * Only maxConnectAttempts is read in this class, as the bound of the Connect loop; the others
	 * are only stored and returned by their getters and setters.
	 */
	protected static int maxConnectAttempts = 5, maxReconnectAttempts = 5, bluetoothRecycleAttempts = 2, bleDisconnectWaitTime = 2000;
	protected static int maxCommBuffer = 300;
	protected static int advertisementTimeout = 5000, discoveryTimeout = 10000;
	/**
	 * Instance constants used as fallbacks: the comm-buffer and timeout setters replace
	 * non-positive values with the matching default.
	 */
	public final int MaxConnectAttemptsDefault = 5;
	public final int MaxReconnectAttemptsDefault = 5;
	public final int BluetoothRecycleAttemptDefault = 2;
	public final int BleDisconnectWaitTimeDefault = 2000;
	public final int MaxCommBufferDefault = 300;
	public final int AdvertisementTimeoutDefault = 5000;
	public final int DiscoveryTimeoutDefault = 10000;

	protected boolean useInsecureConnection;
	/**
	 * The bus handlers are created lazily, by InitializeComm or the ignore setters, and only for
	 * buses that are not ignored, so each may be null while its bus is ignored.
	 */
	protected J1939 j1939;
	protected J1587 j1587;
	protected OBD2 obd2;
	/**
	 * These reach the adapter only in initializeAdapter. Their setters only store the value, so a
	 * change applies from the next connection.
	 */
	protected static boolean keepJ1708PortOpen = false, force500kBus = false;
	
	/**
	 * Filled by the constructor from Build.VERSION.RELEASE, one byte per dot-separated part.
	 */
	protected static byte[] androidVersionParts;
	/**
	 * canStartPending remembers a CANStarting packet that arrived before completeConnection.
	 * canAvailable and j1708Available hold the latest GetCANAvailable and GetJ1708Available
	 * replies, which IsKeyOn reads.
	 */
	private boolean canStartPending = false, canAvailable = false, j1708Available = false;

	public Boolean PreviousKeyOn = false;
	/**
	 * A bit set kept in the enum ordinal: bit 0 ignores J1708 and bit 1 ignores J1939. The
	 * default, J1708 (1), therefore starts with J1708 ignored.
	 */
	protected IgnoreDatabuses ignoreDatabuses = IgnoreDatabuses.J1708;
	private boolean obd2Active = false;
	/**
	 * Decoded from the low two bits of a CANStarting packet or, on 3.15+ firmware, from byte 15 of
	 * the GetVariables reply.
	 */
	private CANBusSpeeds canBusSpeed = CANBusSpeeds.NA;
	private SleepModes sleepMode = SleepModes.NoSleep;
	private int ledBrightness;
	/**
	 * Sent as two bytes at offsets 4 and 5 of SetVariables; the setter replaces a non-positive
	 * value with 500.
	 */
	private int defaultPerformanceInterval = 500, performanceInterval = defaultPerformanceInterval;
	public final int MinIntervalDefault = 500;
	/**
	 * The floor that adjustInterval applies to OnInterval and OnChange intervals; with BLE,
	 * tryConnect raises it to 500.
	 */
	private int minInterval = MinIntervalDefault;
	public final int DataTimeoutInterval = 5000;
	/**
	 * Incremented for each Heartbeat packet and reset to 0 when it reaches Integer.MAX_VALUE.
	 */
	private int heartbeatCount;
	/**
	 * optimizeDataRetrieval lets removeAllJ1587Pids drop J1587 requests that J1939 data already
	 * covers.
	 */
	private boolean performanceModeOn, optimizeDataRetrieval;
	private boolean heartbeatOn = true;
	/**
	 * HeartbeatTimer sends Heartbeat each second from initializeAdapter on. BusyWaitTimer retries
	 * GetVersion 2 s after IsConnected or after a heartbeat that arrives early.
	 */
	private Timer BusyWaitTimer, HeartbeatTimer;
	private boolean heartbeatBusy;

	protected static boolean longRetrievalInterval = false;
	private static String securityUserName = "", securityPassword = "";
	public final int DisconnectedRebootIntervalDefault = 60;
	/**
	 * The encrypted user name and password set by SetSecurity. When non-empty, initializeAdapter
	 * refuses firmware that needs enhanced security.
	 */
	protected static byte[] securityCredentials = new byte[0];
	protected static boolean UseCustomSalt = false, ELDStartFlag = false;
	protected static String CustomSalt = "";
	/**
	 * secureDevice makes 3.14+ authentication send the encrypted deviceId when the signature has
	 * no credentials. disconnectedReboot and its interval mirror the adapter setting.
	 */
	protected static boolean secureDevice, disconnectedReboot;
	protected static int disconnectedRebootInterval;
	/**
	 * When set, a secured 3.10 to 3.13 adapter is accepted only if it matches the stored
	 * adapterId. On 3.10+ the packets from sendStringCommand also carry this flag.
	 */
	private boolean secureAdapter;

	/**
	 * The kind of the latest adapter message, from byte 1 of a GetMessage packet; it selects the
	 * prefix that notifyAdapterMessage adds.
	 */
	protected MessageIds messageId = MessageIds.None;
	/**
	 * adapterMessage collects text pieces on 3.15+ firmware until one ends in a carriage return.
	 * connectionMessage is the text of the last state handed to the Handler.
	 */
	private String adapterMessage = "", connectionMessage = "";
	/**
	 * Name of the operation in progress, used as the source of reports from reportDataException
	 * and processAdapterData.
	 */
	protected String currentOperation = "";
	
	/**
	 * Only StateUpdateThread writes this, from the message it is delivering, so ConnectionState()
	 * lags behind setConnectionState calls.
	 */
	private ConnectionStates connectionState = ConnectionStates.NA;
	private Handler stateHandler;
	/**
	 * Lock-free queue between any thread that calls setConnectionStateMessage and the single
	 * StateUpdateThread, which peeks, delivers and polls it in order.
	 */
	private Queue<Message> stateQueue = new ConcurrentLinkedQueue<Message>();
	/**
	 * StateUpdateThread runs only while this field refers to it, so replacing it, or setting it to
	 * null in Dispose, ends the loop.
	 */
	private volatile StateUpdateThread stateThread;
	
	protected boolean notificationsOn = false;
	/**
	 * Static interval for synchronized requests. adjustInterval sets it from the caller, using
	 * 1000 when the value is not positive, and requestVin and requestComponentId put it back to
	 * 1000 after queuing.
	 */
	protected static int synchronizedInterval = 1000;
	/**
	 * Either flag widens J1939 monitoring to the BAM transport PGNs, and bamFiltersActive also
	 * adds the VehicleId and ComponentId PGNs to the BAM PGN filter. StopDataRetrieval clears both
	 * on 3.11+.
	 */
	private static boolean faultRetrievalActive = false, bamFiltersActive = false;
	protected static boolean sendAllPackets = false;

	private Context context;

	/**
	 * ELD handling is off by default; SetIgnoreELD(false) or InitializeComm creates the ELD
	 * object.
	 */
	private boolean ignoreEld = true;
	public ELD ELD;
	/**
	 * startTimeout sets retrievalStartTime and timeoutDuration, and DataThread reads them, storing
	 * the latest elapsed time in elapsedTime.
	 */
	private long retrievalStartTime = Helper.GetDateTimeNowMs(), timeoutDuration, elapsedTime;
	/**
	 * Armed by startTimeout. Many state changes clear it, as do waitForDataThread and DataThread
	 * when the timeout fires.
	 */
	private boolean timeoutActive;

	private DataThread dataThread;
	/**
	 * Cross-thread flags. dataThreadRunning keeps DataThread's outer loop alive, dataReadActive
	 * gates the inner read loop, and dataReadIdle is true while the thread is outside that inner
	 * loop.
	 */
	private volatile boolean dataThreadRunning = false, dataReadActive = false, dataReadIdle = true;
	/**
	 * Set when a packet changed vehicle values or clearVehicleData zeroed one; processAdapterData
	 * resets it at the start of each packet.
	 */
	private boolean vehicleDataChanged = false;
	/**
	 * Set by Disconnect so that a Connect loop running on another thread stops retrying.
	 */
	private boolean disconnectRequested;
	/**
	 * Remembers the last SuspendJ1708 value sent, so removeJ1587Pid sends only when the state
	 * changes.
	 */
	private boolean j1708Suspended;
	/**
	 * Static holders replaced by each constructor. ReceivedPGN and ReceivedPID are inner classes,
	 * so an instance is needed to create them.
	 */
	public static ReceivedPGN PGNData;
	public static ReceivedPID PIDData;
	/**
	 * CreateSerialNo uses its value as the final decimal digit of a new serial.
	 */
	private DeviceIdSource deviceIdSource = DeviceIdSource.API;
	
	/**
	 * Stores the context and Handler, records the platform version and starts DataThread, which
	 * stays idle, and StateUpdateThread. Nothing is sent to the adapter until Connect.
	 */
	public RenteDex(Context appContext, Handler AdapterHandler)
	{
		String[] androidVersion;

		context = appContext;
		stateHandler = AdapterHandler;
		// Example: release "9" gives {9} and "8.1.0" gives {8, 1, 0}; each part must parse as a
		// byte.
		androidVersion = Build.VERSION.RELEASE.split("\\.");
		androidVersionParts = new byte[androidVersion.length];
		for (int x = 0; x < androidVersion.length; x++)
			androidVersionParts[x] = Byte.parseByte(androidVersion[x]);
		PGNData = new ReceivedPGN();
		PIDData = new ReceivedPID();
		if (dataThread == null)
		{
			// The data thread starts now but does not touch Comm until enableDataRead sets
			// dataReadActive.
			dataThread = new DataThread();
			dataThread.start();
		}
		Vehicle.reset();
		stateQueue.clear();
		// stateThread is assigned before start because the thread's loop runs only while
		// stateThread is that thread.
		stateThread = new StateUpdateThread();
		stateThread.start();
	}

	/**
	 * Makes one connection attempt for Connect. It clears the connected flags, arms the one-minute
	 * link timeout and opens the link; on success it prepares the bus handlers and starts reading,
	 * and the handshake continues on DataThread. It returns what Comm.Connect returned. An
	 * exception is reported as a system error and leaves the result as it was, false if Connect
	 * itself threw.
	 */
	private boolean tryConnect()
	{
		boolean result = false;

		try
		{
			connected = false;
			heartbeatBusy = false;
			Adapter.IsAdapterConnected = false;
			
			// A duration equal to Const.OneMinute marks the link phase for DataThread: the timeout
			// is re-armed while Comm.IsConnecting holds, and BluetoothTimeout is raised otherwise.
			startTimeout(Const.OneMinute);
			result = Comm.Connect();
			if (result)
			{
				if (UseBLE && minInterval < 500)
					minInterval = 500;
				// Handlers are created before enableDataRead so the first incoming packets have
				// objects to update.
				InitializeComm();
				Vehicle.reset();
				
				enableDataRead();
				
				// With BLE a Heartbeat command goes out as soon as reading starts; over the
				// classic link nothing is sent here.
				if (UseBLE)
					sendCommand(BFIDs.Heartbeat);
			}
		}
		catch (Exception e)
		{
			reportDataException(e);
		}
		return result;
	}

	/**
	 * Runs for the Connected and Reconnected states: the link is up, so connecting ends. The 21000
	 * ms duration differs from Const.OneMinute, so DataThread reports its expiry as AdapterTimeout
	 * rather than BluetoothTimeout.
	 */
	private void handleConnectTimeout()
	{
		connecting = false;
		if (!connected)
			startTimeout(21000L);
		else
			timeoutActive = false;
	}

	private void clearConnecting()
	{
		connecting = false;
	}

	/**
	 * Sends the session settings once the adapter has been version-checked and, where needed,
	 * authenticated. Heartbeat and notification settings go first, and StopDataRetrieval clears
	 * old requests before the bus settings. GetVariables goes last because its reply calls
	 * completeConnection, so that step runs only after the adapter has received every setting.
	 */
	private void initializeAdapter()
	{
		// Firmware that needs enhanced security (3.10 to 3.13) cannot take credentials. With
		// credentials set, the handshake stops here with a SystemError and no further packets.
		if (Adapter.EnhancedSecurity && securityCredentials.length > 0)
		{
			raiseError("Adapter Connected", "The Adapter Firmware is not compatible with Security UserName and Password.");
			return;
		}

		// Remembered so that a later secure-adapter check can compare Comm.AdapterId against this
		// adapter.
		adapterId = Comm.AdapterId;
		Comm.PreviousId = adapterId;
		sendHeartbeatOnOff();
		startHeartbeat();
		sendNotificationsOnOff();
		StopDataRetrieval();
		sendIgnoreDatabuses();
		sendSet500kBus();
		sendKeepJ1708PortOpen();
		// The CAN bus setting exists only from firmware 3.15.
		if (Adapter.Firmware315)
			sendCanBus();
		sendSetVariables();
		// The adapter clock is read only when ELD is used, the firmware is 3.10+ and ELD recording
		// was started. The GetTime reply makes SetTime push the phone's UTC time.
		if (!IgnoreELD() && Adapter.Firmware310 && ELD.IsStarted)
			sendCommand(BFIDs.GetTime);

		// Three one-byte queries sent as three separate packets; their replies update
		// canAvailable, j1708Available and the adapter message.
		byte[] buffer = new byte[3];
		buffer[0] = (byte)BFIDs.GetCANAvailable.getValue();
		buffer[1] = (byte)BFIDs.GetJ1708Available.getValue();
		buffer[2] = (byte)BFIDs.GetMessage.getValue();
		sendBytesOneByOne(buffer);
		sendCommand(BFIDs.GetVariables);
	}

	/**
	 * Final handshake step, run for the GetVariables reply. It fixes the bus choice for the
	 * hardware, resets the bus handlers and sends the LED, sleep, performance and reboot settings.
	 * It then marks the session connected and queues IsReady.
	 */
	private void completeConnection()
	{
		if (Adapter.Firmware314)
			sendCommand(BFIDs.AppIsConnected);
		// 6-pin hardware is limited to J1708. connected is still false here, so these setters
		// change local flags without sending SetIgnoreDatabus.
		if (hardwareType == HardwareTypes.HW_6_Pin)
		{
			SetIgnoreJ1939(true);
			SetIgnoreJ1708(false);
			SetIgnoreOBD2(true);
		}
		// Only the handlers of buses in use are reset; ignored buses may have null handlers.
		if (!IgnoreOBD2())
			obd2.resetVehicle();
		if (!IgnoreJ1939())
			j1939.reset();
		if (!IgnoreJ1708())
			j1587.resetFlags();
		
		sendLedBrightness();
		sendSleepMode();
		if (Adapter.Firmware38)
			SendPerformanceModeOn();
		if (Adapter.Firmware312)
			sendDisconnectedReboot();
		
		// connected is set only after the settings are sent, so DataChanged events and the request
		// methods stay off during the handshake.
		connected = true;
		connecting = false;
		timeoutActive = false;
		setConnectionState(ConnectionStates.IsReady);

		// A CANStarting that arrived earlier is raised now, right after IsReady; on 3.14+ firmware
		// a pending one is not raised here.
		if (canStartPending && !Adapter.Firmware314)
		{
			canStartPending = false;
			setConnectionState(ConnectionStates.CANStarting);
		}
	}

	/**
	 * Ends the handshake after credentials are rejected or do not match. NotAuthenticated is
	 * queued after Disconnect, so it follows any state that Disconnect queues.
	 */
	private void failAuthentication()
	{
		connecting = false;
		timeoutActive = false;
		Disconnect();
		setConnectionState(ConnectionStates.NotAuthenticated);
	}

	/**
	 * Teardown used by Disconnect. connected is cleared first so the heartbeat task and the
	 * request methods stop. The Disconnect command gets 200 ms before reading stops and the link
	 * closes. Errors are reported, not rethrown.
	 */
	private void disconnectComm(boolean waitForDisconnect)
	{
		try
		{
			connected = false;
			stopBusyWait();
			// ELD prepares before the link goes away.
			if (!IgnoreELD())
				ELD.prepareDisconnect();
			if (Comm != null)
			{
				sendCommand(BFIDs.Disconnect);
				Helper.Sleep(200);
			}
			if (HeartbeatTimer != null)
			{
				HeartbeatTimer.cancel();
				HeartbeatTimer = null;
			}
			// Reading stops before Comm.Disconnect so that DataThread is not polling the link
			// while it closes.
			waitForDataThread();
			// With no Comm there is nothing to close, so Disconnected is queued here directly.
			if (Comm != null)
				Comm.Disconnect(waitForDisconnect);
			else
				setConnectionState(ConnectionStates.Disconnected);
		}
		catch (Exception e)
		{
			reportException("RenteDex.Disconnect", e);
		}
	}

	/**
	 * Does the same teardown as disconnectComm but sends no Disconnect command and does not close
	 * the link. A later Reconnected state turns reading back on.
	 */
	private void handleReconnecting()
	{
		try
		{
			connected = false;
			stopBusyWait();
			if (HeartbeatTimer != null)
			{
				HeartbeatTimer.cancel();
				HeartbeatTimer = null;
			}
			waitForDataThread();
		}
		catch (Exception e)
		{
			reportException("RenteDex.ReconnectingAdapter", e);
		}
	}

	/**
	 * Lets DataThread enter its read loop, which it does within one 10 ms sleep.
	 */
	private void enableDataRead()
	{
		dataReadActive = true;
		Helper.Sleep(1);
	}

	/**
	 * Disarms the timeout before stopping reads so that no timeout state fires during shutdown.
	 * Called from the data thread itself, for a packet that disconnects, it only stops reading.
	 */
	private void waitForDataThread()
	{
		if (dataReadActive)
		{
			timeoutActive = false;
			dataReadActive = false;
			// Polls every 100 ms until DataThread has left its inner loop, so no packet is being
			// handled when this returns.
			while (!dataReadIdle && Thread.currentThread() != dataThread)
				Helper.Sleep(100);
		}
	}

	/**
	 * Reads one packet and acts on it according to its first byte. It returns false when
	 * Comm.GetData gives null or handling throws, and DataThread then stops reading. Empty packets
	 * and unknown ids return true and are ignored. Replies to handshake commands send the next
	 * command from here, so the whole handshake runs on DataThread.
	 */
	private boolean processAdapterData()
	{
		boolean result = false;
		byte[] data;
		BFIDs id = BFIDs.Test;

		try
		{
			currentOperation = "RenteDex.GetData";
			// Cleared for each packet, so IsVehicleDataChanged reflects the packet just handled.
			vehicleDataChanged = false;

			data = Comm.GetData();
			if (data == null)
				return false;

			if (data.length == 0)
				return true;
				
			// id starts as Test so the error report in the catch block still has a value when
			// GetData itself throws.
			id = BFIDs.forValue(Helper.JavaUnsignedByte(data[0]));
			// forValue returns null for an unlisted id.
			if (id == null)
				return true;
				
			switch (id)
			{
				// The adapter has announced itself. The reply is AppVersion, and the busy-wait
				// timer is armed so that GetVersion is sent 2 s later unless the AppVersion reply
				// stops the timer first.
				case IsConnected:
					Adapter.IsAdapterConnected = true;
					startBusyWait();
					sendAppVersion();
					result = true;
					break;
				case AppVersion:
					// The AppVersion reply cancels the fallback timer and the handshake moves on
					// to GetVersion. Byte 2, when present, says whether the adapter is secured.
					stopBusyWait();
					Helper.CAN2Bool(data[1]);
					if (data.length > 2)
						Adapter.IsAdapterSecured = Helper.CAN2Bool(data[2]);
					sendGetVersion();
					result = true;
					break;
				case GetVersion:
					// Example: bytes 3 and 12 give "3.12" and a compatible adapter, with flags 3.7
					// to 3.12 set and 3.14 and later clear. StandardSecurity is then false and
					// EnhancedSecurity true.
					firmwareVersion = data[1] + "." + data[2];
					hardwareVersion = data[3] + "." + data[4];
					adapterCompatible = true;

					// Not compatible below version 3
					if (data[1] < 3)
						adapterCompatible = false;
					
					// All feature flags are cleared first so that a reconnect to older firmware
					// does not keep flags from a newer adapter.
					Adapter.Firmware37 = false;
					Adapter.Firmware38 = false;
					Adapter.Firmware310 = false;
					Adapter.Firmware311 = false;
					Adapter.Firmware312 = false;
					Adapter.Firmware314 = false;
					Adapter.Firmware315 = false;
					Adapter.Firmware318 = false;
					Adapter.Firmware4 = false;
					// For major 3, each flag turns on at its minor threshold. A major above 4
					// passes the compatibility check but gets no flags.
					if (data[1] == 3)
					{
						// Not compatible below 3.7
						if (data[2] < 7)
							adapterCompatible = false;
						// Compatible from 3.7
						if (data[2] >= 7)
						{
							Adapter.Firmware37 = true;
						}
						if (data[2] >= 8)
							Adapter.Firmware38 = true;
						if (data[2] >= 10)
						{
							Adapter.Firmware310 = true;
						}
						if (data[2] >= 11)
							Adapter.Firmware311 = true;
						if (data[2] >= 12)
							Adapter.Firmware312 = true;
						if (data[2] >= 14)
							Adapter.Firmware314 = true;
						if (data[2] >= 15)
							Adapter.Firmware315 = true;
						if (data[2] >= 18)
							Adapter.Firmware318 = true;
					}

					// An incompatible adapter gets no further commands, so the handshake stops
					// here; IsCompatible reports the result.
					if (!adapterCompatible)
						break;

					// Version 4
					if (data[1] == 4)
					{
						Adapter.Firmware37 = true;
						Adapter.Firmware38 = true;
						Adapter.Firmware310 = true;
						Adapter.Firmware311 = true;
						Adapter.Firmware312 = true;
						Adapter.Firmware314 = true;
						Adapter.Firmware315 = true;
						Adapter.Firmware318 = true;
						Adapter.Firmware4 = true;
					}

					// Three security regimes follow. Below 3.10 the adapter checks plain-string
					// credentials. From 3.10 to 3.13 the check is local, with no exchange. From
					// 3.14 there is a two-packet exchange.
					Adapter.StandardSecurity = !Adapter.Firmware310; // Required Standard Security
					Adapter.EnhancedSecurity = Adapter.Firmware310 && !Adapter.Firmware314; // Required Enhanced Security

					// The serial starts right after the version bytes, at offset 5, or at 6 when
					// 3.10+ firmware inserts a beta byte.
					int index = 5;
					if (Adapter.Firmware310) // Add Beta
					{
						byte beta = data[5];
						if (beta > 0)
							firmwareVersion += " Beta " + beta;
						index = 6;
					}

					// The five serial bytes fill the start of an 8-byte array, which
					// Helper.BitConverter64 turns into a long. An all-zero serial makes the app
					// create one and write it to the adapter.
					System.arraycopy(data, index, serialBytes, 0, 5);
					byte[] byteSerial = new byte[8];
					System.arraycopy(serialBytes, 0, byteSerial, 0, 5);
					serialNumber = Helper.BitConverter64(byteSerial, 0);
					if (serialNumber == 0)
					{
						CreateSerialNo();
						sendSerialNo();
					}
					serialNo = Long.toHexString(serialNumber).toUpperCase();

					// Below 3.10 and from 3.14 the adapter checks credentials through
					// authenticateIfNeeded; for 3.10 to 3.13 the decision is made locally below.
					if (Adapter.StandardSecurity || Adapter.Firmware314)
						authenticateIfNeeded();
					else if (!Adapter.Firmware314 && Adapter.Firmware310)
					{
						Adapter.IsAuthenticated = true;

						// A secured adapter is accepted only when secureAdapter is set and either
						// no adapterId is stored or the stored id equals the connected adapter's
						// id.
						if (Adapter.IsAdapterSecured)
						{
							if (secureAdapter)
							{
								if (!AdapterId().equals("") && !Comm.AdapterId.equals(AdapterId()))
									Adapter.IsAuthenticated = false;
							}
							else
								Adapter.IsAuthenticated = false;
						}
						
						if (Adapter.IsAuthenticated)
							initializeAdapter();
						else
							failAuthentication();
					}
					result = true;
					break;
				// Under standard security this reply completes authentication. On 3.14+ a success
				// here waits for Authenticate2 before initializing.
				case Authenticate1:
					Adapter.IsAuthenticated = Helper.CAN2Bool(data[1]);
					if (!Adapter.IsAuthenticated)
						failAuthentication();
					else if (Adapter.StandardSecurity)
						initializeAdapter();
					result = true;
					break;
				// The second half of the 3.14+ exchange; success starts initializeAdapter.
				case Authenticate2:
					Adapter.IsAuthenticated = Helper.CAN2Bool(data[1]);
					if (Adapter.IsAuthenticated)
						initializeAdapter();
					else
						failAuthentication();
					result = true;
					break;
				case BusyWait:
					// Stored here and consumed by the heartbeat and busy-wait tasks.
					BusyWaitTime = Helper.BytesToUInt16(data, 1);
					result = true;
					break;
				case GetTime:
					// The adapter time is updated whatever the difference is
					Helper.TimeDiff(Helper.GetDateTimeMs(Helper.BytesToTime(data, 1)));
					SetTime();
					result = true;
					break;
				// J1587 data; DataChanged is queued only when j1587 reports a change.
				case PIDData:
					if (j1587.processReceived(data))
					{
						vehicleDataChanged = true;
						notifyDataChanged();
					}
					result = true;
					break;
				// Startup report: seven flag bytes from offset 1, then four 32-bit fields at
				// offsets 8, 12, 16 and 20. The intervals are divided by 60, so a raw 3600 becomes
				// 60.0, the figure the zero defaults below use for one hour.
				case ELDStartup:
					if (!IgnoreELD())
					{
						ELD.IsStarted = Helper.CAN2Bool(data[1]);
						ELD.SetSecured(Helper.CAN2Bool(data[2]));
						ELD.AlignELD = Helper.CAN2Bool(data[3]);
						ELD.AlignIFTA = Helper.CAN2Bool(data[4]);
						ELD.AlignStats = Helper.CAN2Bool(data[5]);
						ELD.RecordIFTA = Helper.CAN2Bool(data[6]);
						ELD.RecordStats = Helper.CAN2Bool(data[7]);
						ELD.ELDInterval = Helper.BytesToUInt32(data, 8) / 60f;
						ELD.IFTAInterval = Helper.BytesToUInt32(data, 12) / 60f;
						ELD.StatsInterval = Helper.BytesToUInt32(data, 16) / 60f;
						ELD.maxRecordCount = (int)Helper.BytesToUInt32(data, 20);
						if (ELD.ELDInterval == 0)
							ELD.ELDInterval = 60f;  // Default to 1 hour
						if (ELD.IFTAInterval == 0)
							ELD.IFTAInterval = 1f;	// Default to 1 minute
						if (ELD.StatsInterval == 0)
							ELD.StatsInterval = 60f;// Default to 1 hour
						ELD.UpdateAccessSecured();
						// Recording starts automatically only for a started ELD whose access is
						// not secured.
						if (ELD.IsStarted && !ELD.IsAccessSecured)
							ELD.StartRecording();
						// ELDConnected is queued whether or not recording starts.
						setConnectionState(ConnectionStates.ELDConnected);
					}
					result = true;
					break;
				case GetELDState:
					if (!IgnoreELD())
					{
						// Two 32-bit fields: the current record number from offset 1 and the
						// remaining count from offset 5.
						ELD.CurrentRecordNo = (int)Helper.BytesToUInt32(data, 1);
						ELD.remainingRecordCount = (int)Helper.BytesToUInt32(data, 5);
						notifyDataChanged();
					}
					result = true;
					break;
				case GetELDData:
					if (!IgnoreELD())
					{
						// Copies a fixed 27-byte record from offset 1; a shorter packet throws and
						// is handled by the catch below.
						System.arraycopy(data, 1, ELD.RecordData, 0, 27);
						if (ELD.parseRecord())
							notifyDataChanged();
					}
					result = true;
					break;
				// CAN start report: the speed comes from byte 1 and, from 3.15, an OBD2 flag from
				// byte 2.
				case CANStarting:
					parseCanBusSpeed(data[1]);
					if (Adapter.Firmware315)
						obd2Active = Helper.CAN2Bool(data[2]);
					else
						obd2Active = false;
					// Before completeConnection the state is deferred through canStartPending so
					// that it does not reach the app ahead of IsReady.
					if (connected)
						setConnectionState(ConnectionStates.CANStarting);
					else
						canStartPending = true;
					result = true;
					break;
				case Heartbeat:
					// When the count reaches Integer.MAX_VALUE it restarts at 0, so it never goes
					// negative.
					heartbeatCount++;
					if (heartbeatCount == Integer.MAX_VALUE)
						heartbeatCount = 0;
					// A heartbeat that arrives before IsConnected arms the busy-wait timer, so
					// GetVersion is still tried 2 s later.
					if (!connected && !Adapter.IsAdapterConnected)
						startBusyWait();
					setConnectionState(ConnectionStates.Heartbeat);
					result = true;
					break;
				// J1939 data: when it changes vehicle values, the matching J1587 requests are
				// dropped before DataChanged is queued.
				case PGNData:
					if (j1939.getData(data))
					{
						vehicleDataChanged = true;
						removeAllJ1587Pids();
						notifyDataChanged();
					}
					result = true;
					break;
				// 3.10+ firmware reports one boolean per bus, with OBD2 added from 3.15; older
				// firmware sends a single IgnoreDatabuses index. When connected, the setters send
				// the value back with SetIgnoreDatabus.
				case GetIgnoreDatabus:
					if (Adapter.Firmware310)
					{
						SetIgnoreJ1939(Helper.CAN2Bool(data[1]));
						SetIgnoreJ1708(Helper.CAN2Bool(data[2]));
						if (Adapter.Firmware315)
							SetIgnoreOBD2(Helper.CAN2Bool(data[3]));
					}
					else
						ignoreDatabuses = IgnoreDatabuses.forValue(data[1]);
					notifyDataChanged();
					result = true;
					break;
				case GetCANAvailable:
					canAvailable = Helper.CAN2Bool(data[1]);
					notifyDataChanged();
					result = true;
					break;
				case GetJ1708Available:
					j1708Available = Helper.CAN2Bool(data[1]);
					notifyDataChanged();
					result = true;
					break;
				// The reply to the last command of initializeAdapter; it ends the handshake.
				case GetVariables:
					setHardwareFromBytes(data);
					completeConnection();
					result = true;
					break;
				case OBDData:
					if (obd2.getData(data))
					{
						vehicleDataChanged = true;
						notifyDataChanged();
					}
					result = true;
					break;
				// sleepMode, ledBrightness and performanceModeOn take the values the adapter
				// reports.
				case GetSleepMode:
					sleepMode = SleepModes.forValue(data[1]);
					notifyDataChanged();
					result = true;
					break;
				case GetLedBrightness:
					ledBrightness = data[1];
					notifyDataChanged();
					result = true;
					break;
				case GetPerformanceMode:
					performanceModeOn = Helper.CAN2Bool(data[1]);
					notifyDataChanged();
					result = true;
					break;
				case AddPGN:
					// On 3.10+ a false acknowledgement is raised as CANFilterFull.
					if (Adapter.Firmware310 && !Helper.CAN2Bool(data[1]))
						setConnectionState(ConnectionStates.CANFilterFull);
					result = true;
					break;
				case J1708Restarting:
					setConnectionState(ConnectionStates.J1708Restarting);
					result = true;
					break;
				// The Get and Set replies share one layout: the enabled flag in byte 1 and, from
				// 3.15, a 16-bit interval from byte 2.
				case GetDisconnectedReboot:
				case SetDisconnectedReboot:
					disconnectedReboot = Helper.CAN2Bool(data[1]);
					if (Adapter.Firmware315)
						disconnectedRebootInterval = Helper.BytesToUInt16(data, 2);
					result = true;
					break;
				case GetNotificationsOnOff:
				case SetNotificationsOnOff:
					notificationsOn = Helper.CAN2Bool(data[1]);
					result = true;
					break;
				// The message kind is in byte 1 and the text runs from byte 2 onward.
				case GetMessage:
					messageId = MessageIds.forValue(data[1]);
					notifyAdapterMessage(Helper.BytesToString(data, 2));
					result = true;
					break;
				// Reason codes that are not listed become Unknown; any detail text is appended
				// after a colon.
				case IsRebooting:
					RebootReasons reason = RebootReasons.forValue(data[1]);
					String details = Helper.BytesToString(data, 2);
					if (!details.equals(""))
						details = ": " + details;
					// handleAdapterReboot sleeps 3 s on this thread before queuing AdapterReboot,
					// so reading pauses meanwhile.
					handleAdapterReboot(reason.toString() + details);
					result = true;
					break;
				// Other ids, including replies not handled here, are accepted and ignored.
				default:
					result = true;
			}
		}
		catch (Exception e)
		{
			// Short or malformed packets also end up here. The report names the numeric id, and
			// false stops DataThread's reading.
			reportError(currentOperation, "PID=" + id.getValue(), e);
			result = false;
		}
		return result;
	}

	/**
	 * Uses only the low two bits: 3 is an error, 2 is 500k, 1 is 250k and 0 is NA. Example: 0x06
	 * has low bits 10, giving K500, while 0x07 gives Error.
	 */
	private void parseCanBusSpeed(byte value)
	{
		if ((value & 0x3) == 3)
			canBusSpeed = CANBusSpeeds.Error;
		else if ((value & 0x2) == 2)
			canBusSpeed = CANBusSpeeds.K500;
		else if ((value & 0x1) == 1)
			canBusSpeed = CANBusSpeeds.K250;
		else
			canBusSpeed = CANBusSpeeds.NA;
	}

	/**
	 * DataChanged is suppressed until completeConnection sets connected.
	 */
	private void notifyDataChanged()
	{
		if (connected)
			setConnectionState(ConnectionStates.DataChanged);
	}

	/**
	 * Drops J1587 requests that J1939 already serves. This happens only when optimization is on
	 * and neither J1939 nor J1708 is ignored; J1939.paused and J1587.allowRequests are those
	 * ignore flags. IsRemovingJ1587PID stays true for the duration of the removals.
	 */
	private void removeAllJ1587Pids()
	{
		if (!optimizeDataRetrieval || J1939.paused || J1587.allowRequests)
			return;
		
		j1587.IsRemovingJ1587PID = true;
		removeJ1587Pid(J1587.MIDs.Engine, J1587.PIDs.VIN);
		removeJ1587Pid(J1587.MIDs.Engine, J1587.PIDs.RPM);
		removeJ1587Pid(J1587.MIDs.Engine, J1587.PIDs.PctTorque);
		removeJ1587Pid(J1587.MIDs.Engine, J1587.PIDs.PctLoad);
		removeJ1587Pid(J1587.MIDs.Engine, J1587.PIDs.AccPedPos);
		removeJ1587Pid(J1587.MIDs.Engine, J1587.PIDs.Speed);
		removeJ1587Pid(J1587.MIDs.Engine, J1587.PIDs.MaxSpeed);
		removeJ1587Pid(J1587.MIDs.Engine, J1587.PIDs.ParkingBrake);
		removeJ1587Pid(J1587.MIDs.Engine, J1587.PIDs.CruiseControl);
		removeJ1587Pid(J1587.MIDs.Engine, J1587.PIDs.CruiseSetSpeed);
		removeJ1587Pid(J1587.MIDs.Engine, J1587.PIDs.CruiseSwitches);
		removeJ1587Pid(J1587.MIDs.Engine, J1587.PIDs.Distance);
		removeJ1587Pid(J1587.MIDs.Engine, J1587.PIDs.OilTemp);
		removeJ1587Pid(J1587.MIDs.Global, J1587.PIDs.TransTemp);
		removeJ1587Pid(J1587.MIDs.Engine, J1587.PIDs.IntakeTemp);
		removeJ1587Pid(J1587.MIDs.Engine, J1587.PIDs.CoolantTemp);
		removeJ1587Pid(J1587.MIDs.Engine, J1587.PIDs.OilPressure);
		removeJ1587Pid(J1587.MIDs.Engine, J1587.PIDs.IntakePressure);
		removeJ1587Pid(J1587.MIDs.Engine, J1587.PIDs.CoolantPressure);
		removeJ1587Pid(J1587.MIDs.Engine, J1587.PIDs.CoolantLevel);
		removeJ1587Pid(J1587.MIDs.Engine, J1587.PIDs.FuelRate);
		removeJ1587Pid(J1587.MIDs.Global, J1587.PIDs.FuelLevel);
		removeJ1587Pid(J1587.MIDs.Engine, J1587.PIDs.InstFuelEcon);
		removeJ1587Pid(J1587.MIDs.Engine, J1587.PIDs.AvgFuelEcon);
		removeJ1587Pid(J1587.MIDs.Engine, J1587.PIDs.ThrottlePos);
		removeJ1587Pid(J1587.MIDs.Engine, J1587.PIDs.FuelUsed);
		removeJ1587Pid(J1587.MIDs.Engine, J1587.PIDs.IdleFuelUsed);
		removeJ1587Pid(J1587.MIDs.Engine, J1587.PIDs.TotalHours);
		removeJ1587Pid(J1587.MIDs.Engine, J1587.PIDs.IdleHours);
		removeJ1587Pid(J1587.MIDs.Engine, J1587.PIDs.BrakeAppPressure);
		removeJ1587Pid(J1587.MIDs.Engine, J1587.PIDs.BrakePrimaryPressure);
		removeJ1587Pid(J1587.MIDs.Engine, J1587.PIDs.BrakeSecondaryPressure);
		removeJ1587Pid(J1587.MIDs.Engine, J1587.PIDs.Charging);
		j1587.IsRemovingJ1587PID = false;
	}

	/**
	 * Clears both request lists that removeJ1587Pid compares, unless J1708 is ignored.
	 */
	private void clearJ1939AndJ1587Pids()
	{
		if (J1587.allowRequests)
			return;

		J1939.requestedPids.clear();
		j1587.requestedPids.clear();
	}

	/**
	 * Removes one J1587 request when the same numeric id is in both J1939.requestedPids and
	 * j1587.requestedPids. On 3.12+ with J1708 in use, it then suspends J1708 once no J1587
	 * requests remain and resumes it when some do, sending only on a change. Errors are only
	 * printed.
	 */
	private void removeJ1587Pid(J1587.MIDs mid, J1587.PIDs pid)
	{
		int pidValue = -1;

		try
		{
			pidValue =  pid.getValue();
			if (J1939.requestedPids.contains(pidValue) && j1587.requestedPids.contains(pidValue))
				j1587.removePid(mid.getValue(), pidValue);
			if (Adapter.Firmware312 && !IgnoreJ1708())
			{
				if (j1587.requestedPids.isEmpty())
				{
					if (!j1708Suspended)
						sendSuspendJ1708(true);
				}
				else if (j1708Suspended)
					sendSuspendJ1708(false);
			}
		}
		catch (Exception ex)
		{
			Helper.DebugPrint("RemoveJ1587PIDs - PID=" + J1587.PIDs.forValue(pidValue) + ", Exception=" + ex.getMessage());
		}
	}

	/**
	 * The flag is updated before sending, so later calls from removeJ1587Pid compare against the
	 * new value.
	 */
	private void sendSuspendJ1708(boolean suspend)
	{
		j1708Suspended = suspend;
		byte[] buffer = new byte[2];
		buffer[0] = (byte)BFIDs.SuspendJ1708.getValue();
		buffer[1] = Helper.Bool2CAN(suspend);
		Comm.SendData(buffer);
	}

	/**
	 * Builds a decimal stamp from month, day, two-digit year and ten times the seconds since the
	 * last 12-hour mark (Calendar.HOUR runs 0 to 11), plus a random digit from 0 to 8. Example: 5
	 * March 2024 at 01:00:00 with digit 4 gives 30000000000 + 500000000 + 24000000 + 36000 + 4 =
	 * 30524036004. Five of its eight bytes are kept and returned as upper-case hex.
	 */
	protected static String generateDeviceId()
	{
		byte[] source, newId = new byte[8];
		Calendar now;
		int secondsToday;
		long number;
		Random random = new Random();
		byte randomNumber = (byte)random.nextInt(9);
		
		now = Helper.GetUtcNowDate();
		secondsToday = now.get(Calendar.HOUR) * Const.SecondsPerHour + now.get(Calendar.MINUTE) * Const.SecondsPerMinute + now.get(Calendar.SECOND);
		number = (now.get(Calendar.MONTH) + 1) * 10000000000L + now.get(Calendar.DAY_OF_MONTH) * 100000000L + (now.get(Calendar.YEAR) - 2000) * 1000000L + secondsToday * 10 + randomNumber;
		// The long becomes bytes and is reversed; bytes 3 to 7 of the reversed array become the
		// first five of an 8-byte array, which is turned back into a long.
		source = Helper.BitConverter64(number);
		source = Helper.ArrayReverse(source);
		System.arraycopy(source, 3, newId, 0, 5);
		number = Helper.BitConverter64(newId, 0);
		return Long.toHexString(number).toUpperCase();
	}

	/**
	 * Writes the five serialBytes to the adapter after the SetSerialNo id.
	 */
	private void sendSerialNo()
	{
		byte[] buffer = new byte[6];
		buffer[0] = (byte)BFIDs.SetSerialNo.getValue();
		buffer[1] = serialBytes[0];
		buffer[2] = serialBytes[1];
		buffer[3] = serialBytes[2];
		buffer[4] = serialBytes[3];
		buffer[5] = serialBytes[4];
		Comm.SendData(buffer);
	}

	/**
	 * Turns adapter text into one AdapterMessage state, with a prefix chosen by messageId. On
	 * 3.15+ firmware text arrives in pieces: each piece is appended and the method returns until a
	 * piece ends in a carriage return. All carriage returns are then removed and the whole text is
	 * sent. adapterMessage is emptied after sending.
	 */
	private void notifyAdapterMessage(String message)
	{
		if (messageId == MessageIds.None && message == "")
			return;

		if (message == "")
			adapterMessage = messageId.toString();
		else
		{
			adapterMessage += message;
			if (Adapter.Firmware315)
			{
				if (adapterMessage.endsWith("\r"))
					adapterMessage = adapterMessage.replace("\r", "");
				else
					return;
			}
		}

		switch (messageId)
		{
			case Reboot:
				adapterMessage = "Adapter Rebooted - " + adapterMessage;
				break;
			case Notification:
				adapterMessage = "Adapter Notification. " + adapterMessage;
				break;
			case DebugNotification:
				adapterMessage = "Adapter Debug Notification. " + adapterMessage;
				break;
			default:
				adapterMessage = "Adapter Message. " + adapterMessage;
		}

		setConnectionStateMessage(ConnectionStates.AdapterMessage, adapterMessage);
		adapterMessage = "";
	}

	/**
	 * Three layouts by firmware. 3.15+ sends the J1939, J1708 and OBD2 ignore booleans, and 3.10+
	 * sends the first two. Older firmware sends the IgnoreDatabuses ordinal: 0 none, 1 J1708, 2
	 * J1939, 3 both.
	 */
	private void sendIgnoreDatabuses()
	{
		byte[] buffer;

		if (Comm == null)
			return;
		
		if (Adapter.Firmware315)
		{
			buffer = new byte[4];
			buffer[0] = (byte)BFIDs.SetIgnoreDatabus.getValue();
			buffer[1] = Helper.Bool2CAN(IgnoreJ1939());
			buffer[2] = Helper.Bool2CAN(IgnoreJ1708());
			buffer[3] = Helper.Bool2CAN(IgnoreOBD2());
		}
		else if (Adapter.Firmware310)
		{
			buffer = new byte[3];
			buffer[0] = (byte)BFIDs.SetIgnoreDatabus.getValue();
			buffer[1] = Helper.Bool2CAN(IgnoreJ1939());
			buffer[2] = Helper.Bool2CAN(IgnoreJ1708());
		}
		else
		{
			buffer = new byte[2];
			buffer[0] = (byte)BFIDs.SetIgnoreDatabus.getValue();
			buffer[1] = (byte)ignoreDatabuses.ordinal();
		}

		Comm.SendData(buffer);
	}

	/**
	 * Sends OBD2.CANSetting by ordinal; it is called only for 3.15+ firmware.
	 */
	private void sendCanBus()
	{
		byte[] buffer;

		if (Comm == null)
			return;

		buffer = new byte[2];
		buffer[0] = (byte)BFIDs.SetCANBus.getValue();
		buffer[1] = (byte)OBD2.CANSetting.ordinal();
		Comm.SendData(buffer);
	}

	private void sendSleepMode()
	{
		byte[] buffer;

		if (Comm == null)
			return;

		buffer = new byte[2];
		buffer[0] = (byte)BFIDs.SetSleepMode.getValue();
		buffer[1] = (byte)sleepMode.ordinal();
		Comm.SendData(buffer);
	}

	/**
	 * Zeroes RPM, speed, load and both torques when the key is seen off. vehicleDataChanged is
	 * flagged only for values that were positive.
	 */
	private void clearVehicleData()
	{
		if (Vehicle.RPM > 0)
		{
			Vehicle.RPM = 0;
			vehicleDataChanged = true;
		}

		if (Vehicle.Speed > 0)
		{
			Vehicle.Speed = 0;
			vehicleDataChanged = true;
		}

		if (Vehicle.PctLoad > 0)
		{
			Vehicle.PctLoad = 0;
			vehicleDataChanged = true;
		}

		if (Vehicle.PctTorque > 0)
		{
			Vehicle.PctTorque = 0;
			vehicleDataChanged = true;
		}

		if (Vehicle.DrvPctTorque > 0)
		{
			Vehicle.DrvPctTorque = 0;
			vehicleDataChanged = true;
		}
	}

	/**
	 * Like the other send helpers here, it returns without sending when there is no Comm. The
	 * stored value is sent again by completeConnection.
	 */
	private void sendLedBrightness()
	{
		byte[] buffer;

		if (Comm == null)
			return;
		
		buffer = new byte[2];
		buffer[0] = (byte)BFIDs.SetLedBrightness.getValue();
		buffer[1] = (byte)ledBrightness;
		Comm.SendData(buffer);
	}

	private void sendHeartbeatOnOff()
	{
		byte[] buffer;

		if (Comm == null)
			return;
		
		buffer = new byte[2];
		buffer[0] = (byte)BFIDs.SetHeartbeatOnOff.getValue();
		buffer[1] = Helper.Bool2CAN(heartbeatOn);
		Comm.SendData(buffer);
	}

	/**
	 * 3.15+ firmware appends the interval as two bytes from Helper.Short2Bytes, which gives a
	 * 4-byte packet instead of 2.
	 */
	private void sendDisconnectedReboot()
	{
		byte[] buffer, shortBytes;

		if (Comm == null)
			return;

		if (Adapter.Firmware315)
			buffer = new byte[4];
		else
			buffer = new byte[2];
		buffer[0] = (byte)BFIDs.SetDisconnectedReboot.getValue();
		buffer[1] = Helper.Bool2CAN(disconnectedReboot);
		if (Adapter.Firmware315)
		{
			shortBytes = Helper.Short2Bytes(disconnectedRebootInterval);
			buffer[2] = shortBytes[0];
			buffer[3] = shortBytes[1];
		}
		Comm.SendData(buffer);
	}

	private void sendNotificationsOnOff()
	{
		byte[] buffer;

		if (Comm == null)
			return;

		buffer = new byte[2];
		buffer[0] = (byte)BFIDs.SetNotificationsOnOff.getValue();
		buffer[1] = Helper.Bool2CAN(notificationsOn);
		Comm.SendData(buffer);
	}

	/**
	 * Replaces any running heartbeat timer with a new one that fires each second after a 1 s
	 * delay; cancelling first keeps a single heartbeat schedule.
	 */
	private void startHeartbeat()
	{
		try
		{
			if (HeartbeatTimer != null)
			{
				HeartbeatTimer.cancel();
				HeartbeatTimer = null;
			}
		}
		catch (Exception ex)
		{
			Helper.DebugPrint("RenteDex - StartHeartbeat Exception", true);
		}
		HeartbeatTimer = new Timer();
		HeartbeatTimer.schedule(new HeartbeatTask(), 1000, 1000);
	}

	/**
	 * A period of Long.MAX_VALUE means the task fires once, 2 s later. BusyWaitTask schedules
	 * itself again while the adapter is still busy.
	 */
	private void startBusyWait()
	{
		stopBusyWait();
		BusyWaitTimer = new Timer();
		BusyWaitTimer.schedule(new BusyWaitTask(), 2000, Long.MAX_VALUE);
	}

	/**
	 * Cancels, purges and forgets the timer; any error is ignored.
	 */
	private void stopBusyWait()
	{
		try
		{
			if (BusyWaitTimer != null)
			{
				BusyWaitTimer.cancel();
				BusyWaitTimer.purge();
				BusyWaitTimer = null;
			}
		}
		catch (Exception e) { }
	}

	private void sendAppVersion()
	{
		byte[] buffer = new byte[3];
		buffer[0] = (byte)BFIDs.AppVersion.getValue();
		buffer[1] = appVersionBytes[0];
		buffer[2] = appVersionBytes[1];
		Comm.SendData(buffer);
	}

	/**
	 * Sends credentials unless the firmware is 3.10+, secureAdapter is set and the connected
	 * adapter's id differs from the stored adapterId; in that case authentication fails at once.
	 * GetVersion handling calls this only when StandardSecurity or Firmware314 holds.
	 */
	private void authenticateIfNeeded()
	{
		if (!Adapter.Firmware310 || !secureAdapter || Comm.AdapterId.equals(adapterId))
		{
			if (Adapter.StandardSecurity || Adapter.Firmware314)
				sendAuthentication(BFIDs.Authenticate1, BFIDs.Authenticate2);
		}
		else
			failAuthentication();
	}

	/**
	 * The same exchange as authentication, but with the SetSecurity ids; it is sent when
	 * SetSecurity changes the credentials.
	 */
	private void sendSecurity()
	{
		if (Adapter.StandardSecurity || Adapter.Firmware314)
			sendAuthentication(BFIDs.SetSecurity1, BFIDs.SetSecurity2);
	}

	/**
	 * Takes the user name and password from Encryption.getDeviceSignature, split at a tab; the
	 * password is used only when there are exactly two fields. Below 3.14 one plain packet is
	 * sent. From 3.14, pid1 carries the encrypted joined credentials, or the encrypted deviceId
	 * when secureDevice is set and there are none, and is otherwise empty. pid2 carries the
	 * encrypted formatted device id only when secureAdapter is set, and is otherwise empty.
	 */
	private void sendAuthentication(BFIDs pid1, BFIDs pid2)
	{
		String newUserName, newPassword;
		String[] lines = Encryption.getDeviceSignature().split("\t");

		newUserName = lines[0].trim();
		newPassword = "";
		if (lines.length == 2)
			newPassword = lines[1].trim();

		if (!Adapter.Firmware314)
			sendStringCommand(pid1,newUserName, newPassword);
		else
		{
			boolean encrypt = false;
			String userId = Encryption.joinFields(newUserName, newPassword);
			if (!userId.equals(""))
				encrypt = true;
			if (secureDevice && userId.equals(""))
			{
				encrypt = true;
				userId = deviceId;
			}
			byte[] buffer = buildAuthPacket(pid1, userId, encrypt);
			Comm.SendData(buffer);

			buffer = buildAuthPacket(pid2, Encryption.getFormattedDeviceId(), secureAdapter);
			Comm.SendData(buffer);
		}
	}

	/**
	 * The packet layout is id, payload length, payload; without encryption the payload is empty,
	 * giving a 2-byte packet. An encrypted payload longer than 26 bytes is folded to 26 by adding
	 * each later 26-byte chunk, byte by byte and with wrapping, into the first chunk. Example: 60
	 * bytes become 26, where bytes 0 to 7 sum three values and bytes 8 to 25 sum two.
	 */
	private byte[] buildAuthPacket(BFIDs pid, String signature, Boolean encrypt)
	{
		byte[] buffer, chunkBuffer;
		int index = 0, packetLength = 16 + 10;
		
		if (encrypt)
			buffer = Encryption.encryptString(signature);
		else
			buffer = new byte[0];
		if (buffer.length > packetLength)
		{
			int bufferLength = buffer.length;
			byte[] summedBuffer = new byte[packetLength];
			System.arraycopy(buffer, index, summedBuffer, 0, summedBuffer.length);
			index += summedBuffer.length;
			while (index < bufferLength)
			{
				if (bufferLength - index >= packetLength)
					chunkBuffer = new byte[packetLength];
				else
					chunkBuffer = new byte[bufferLength - index];
				System.arraycopy(buffer, index, chunkBuffer, 0, chunkBuffer.length);
				index += chunkBuffer.length;
				for (int i = 0; i < chunkBuffer.length; i++)
					summedBuffer[i] += chunkBuffer[i];
				}
			buffer = summedBuffer;
		}

		byte[] storageBuffer = new byte[buffer.length + 2];
		storageBuffer[0] = (byte)pid.getValue();
		storageBuffer[1] = (byte)buffer.length;
		System.arraycopy(buffer, 0, storageBuffer, 2, buffer.length);
		return storageBuffer;			
	}

	/**
	 * The layout is id, user-name length, user-name bytes, password length, password bytes, all in
	 * UTF-8. The array is sized from the string lengths plus three. On 3.10+ a copy is sent with
	 * the secureAdapter flag inserted after the id. Any exception is swallowed, and nothing is
	 * sent then.
	 */
	private void sendStringCommand(BFIDs pid, String userName, String password)
	{
		int index = 1;
		int i;
		
		try
		{
			byte[] buffer = new byte[userName.length() + password.length() + 3];
			buffer[0] = (byte)pid.getValue();
			byte[] userNameBytes = userName.getBytes("UTF-8");
			buffer[1] = (byte)userNameBytes.length;
			// index starts at 1 and is pre-incremented, so the first user-name byte lands at 2,
			// right after its length at 1.
			for (i = 0; i < userNameBytes.length; i++)
				buffer[++index] = userNameBytes[i];
			byte[] passwordBytes = password.getBytes("UTF-8");
			buffer[++index] = (byte)passwordBytes.length;
			for (i = 0; i < passwordBytes.length; i++)
				buffer[++index] = passwordBytes[i];
			if (Adapter.Firmware310)
			{
				byte[] buffer2 = new byte[buffer.length + 1];
				buffer2[0] = (byte)pid.getValue();
				buffer2[1] = Helper.Bool2CAN(secureAdapter);
				System.arraycopy(buffer, 1, buffer2, 2, buffer.length - 1);
				Comm.SendData(buffer2);
			}
			else
				Comm.SendData(buffer);
		}
		catch (Exception ex)	{	}
	}

	private void clearData()
	{
		sendCommand(BFIDs.ClearData);
	}

	/**
	 * Each byte goes out as its own one-byte packet, the same as calling sendCommand for each id.
	 */
	private void sendBytesOneByOne(byte[] buffer)
	{
		byte[] smallBuffer = new byte[1];
		for (int i = 0; i < buffer.length; i++)
		{
			smallBuffer[0] = buffer[i];
			Comm.SendData(smallBuffer);
		}
	}
	
	/**
	 * Prepares the adapter for multi-packet data. With J1939 in use and 3.11+ firmware, the BAM
	 * filters are sent first and then the transport PGN requests. With J1708 in use, the engine
	 * MID is requested.
	 */
	private void setupFilters()
	{
		if (!J1939.paused)
		{
			if (Adapter.Firmware311)
			{
				sendBAMPGNFilter(J1939.faultPgnIds);
				sendBAMSourcesFilter(J1939.sourceIds);
			}
			setupJ1939Monitoring();
		}
		if (!J1587.allowRequests)
			j1587.requestMid(J1587.MIDs.Engine);
	}

	/**
	 * The layout is id, count, then two bytes per PGN. With bamFiltersActive the VehicleId and
	 * ComponentId PGNs are appended and counted; for example, three fault PGNs give a count of 5
	 * and a 12-byte packet.
	 */
	private void sendBAMPGNFilter(int[] FaultPGNs)
	{
		int arrayIndex = 2;

		int pids = FaultPGNs.length;
		if (bamFiltersActive)
			pids += 2;
		
		byte[] buffer = new byte[(pids * 2) + 2];
		buffer[0] = (byte)BFIDs.FilterBAMPGNs.getValue();
		buffer[1] = (byte)pids;
		for (int i = 0; i < FaultPGNs.length; i++)
		{
			byte[] valueBuffer = Helper.Short2Bytes(FaultPGNs[i]);
			buffer[arrayIndex] = valueBuffer[0];
			arrayIndex++;
			buffer[arrayIndex] = valueBuffer[1];
			arrayIndex++;
		}
		if (bamFiltersActive)
		{
			byte[] valueBuffer;
			valueBuffer = Helper.Short2Bytes(J1939.PGNs.VehicleId.getValue());
			buffer[arrayIndex] = valueBuffer[0];
			arrayIndex++;
			buffer[arrayIndex] = valueBuffer[1];
			arrayIndex++;
			valueBuffer = Helper.Short2Bytes(J1939.PGNs.ComponentId.getValue());
			buffer[arrayIndex] = valueBuffer[0];
			arrayIndex++;
			buffer[arrayIndex] = valueBuffer[1];
		}
		Comm.SendData(buffer);
	}

	/**
	 * The layout is id, count, then one byte per source address.
	 */
	private void sendBAMSourcesFilter(int[] Sources)
	{
		byte[] buffer = new byte[Sources.length + 2];
		buffer[0] = (byte)BFIDs.FilterBAMSources.getValue();
		buffer[1] = (byte)Sources.length;
		for (int i = 0; i < Sources.length; i++)
			buffer[i + 2] = (byte)Sources[i];
		Comm.SendData(buffer);
	}
	
	/**
	 * On 3.11+ the adapter watches either DM1, when fault retrieval is active, or the default
	 * engine PGN. The BAM transport PGNs are requested only when faults or BAM filters are active
	 * or the firmware is older than 3.11. The RTS pair is requested on every call.
	 */
	private void setupJ1939Monitoring()
	{
		if (Adapter.Firmware311)
		{
			if (faultRetrievalActive)
				setCanAvailablePgn(J1939.Sources.Engine, J1939.PGNs.DM1, true, false);
			else
				startEngineMonitoring();
		}

		if (faultRetrievalActive || bamFiltersActive || !Adapter.Firmware311)
		{
			j1939.request(J1939.Sources.Global, J1939.PGNs.TP_CM_BAM);
			j1939.request(J1939.Sources.Global, J1939.PGNs.TP_DT_BAM);
		}
		j1939.request(J1939.Sources.Global, J1939.PGNs.TP_CM_RTS);
		j1939.request(J1939.Sources.Global, J1939.PGNs.TP_DT_RTS);
	}

	/**
	 * Uses the same condition as setupJ1939Monitoring, so the flags must be unchanged in between
	 * for the same PGNs to be removed.
	 */
	private void stopJ1939Monitoring()
	{
		if (faultRetrievalActive || bamFiltersActive || !Adapter.Firmware311)
		{
			j1939.remove(J1939.Sources.Global, J1939.PGNs.TP_CM_BAM);
			j1939.remove(J1939.Sources.Global, J1939.PGNs.TP_DT_BAM);
		}
		j1939.remove(J1939.Sources.Global, J1939.PGNs.TP_CM_RTS);
		j1939.remove(J1939.Sources.Global, J1939.PGNs.TP_DT_RTS);
	}

	private void sendGetVersion()
	{
		sendCommand(BFIDs.GetVersion);
	}

	/**
	 * The hardware type is byte 7 of the GetVariables reply; on 3.15+ the CAN speed byte is byte
	 * 15.
	 */
	private void setHardwareFromBytes(byte[] data)
	{
		hardwareType = HardwareTypes.forValue(data[7]);
		if (Adapter.Firmware315)
			parseCanBusSpeed(data[15]);
	}

	/**
	 * 12 bytes, or 15 on 3.10+. The performance interval sits at offsets 4 and 5 and the other
	 * bytes are fixed values.
	 */
	private void sendSetVariables()
	{
		byte[] buffer;

		if (Adapter.Firmware310)
			buffer = new byte[15];
		else
			buffer = new byte[12];
		
		buffer[0] = (byte)BFIDs.SetVariables.getValue();
		buffer[1] = 0;
		buffer[2] = 0;
		buffer[3] = 0;
		byte[] bytes = Helper.Short2Bytes(performanceInterval);
		buffer[4] = bytes[0];
		buffer[5] = bytes[1];
		buffer[6] = 10;
		buffer[7] = 0;
		buffer[8] = 0;
		buffer[9] = 0;
		buffer[10] = 0;
		buffer[11] = 0;
		if (Adapter.Firmware310)
		{
			buffer[12] = 5;
			buffer[13] = 3;
			buffer[14] = 3;
		}
		Comm.SendData(buffer);
	}

	private void sendSet500kBus()
	{
		byte[] buffer = new byte[2];
		buffer[0] = (byte)BFIDs.Set500kBus.getValue();
		buffer[1] = Helper.Bool2CAN(force500kBus);
		Comm.SendData(buffer);
	}

	private void sendKeepJ1708PortOpen()
	{
		byte[] buffer = new byte[2];
		buffer[0] = (byte)BFIDs.SetKeepJ1708PortOpen.getValue();
		buffer[1] = Helper.Bool2CAN(keepJ1708PortOpen);
		Comm.SendData(buffer);
	}

	/**
	 * Maps a signed interval to a request type: negative gives OnceOnly, zero OnChange and
	 * positive OnInterval.
	 */
	protected RequestTypes requestTypeForInterval(long intervalDuration)
	{
		RequestTypes result;
		
		if (intervalDuration < 0)
			result = RequestTypes.OnceOnly;
		else if (intervalDuration == 0)
			result = RequestTypes.OnChange;
		else
			result = RequestTypes.OnInterval;
		return result;
	}

	/**
	 * Normalizes a caller's interval for each retrieval method. OnInterval: 0 or anything below
	 * minInterval becomes minInterval, or 1000 when minInterval is 0; 200 with 500 gives 500.
	 * OnChange: values below minInterval are raised, so the default 0 becomes 500. Synchronized:
	 * the interval goes to synchronizedInterval, 1000 if not positive, and -1 is returned. Other
	 * methods pass through unchanged.
	 */
	private int adjustInterval(RetrievalMethods retrievalMethod, int interval)
	{
		switch (retrievalMethod)
		{
			case OnInterval:
				if (interval == 0 || interval < minInterval)
				{
					interval = minInterval;
					if (interval == 0)
						interval = 1000;
				}
				break;
			case OnChange:
				if (interval < minInterval)
					interval = minInterval;
				break;
			case Synchronized:
				if (interval > 0)
					synchronizedInterval = interval;
				else
				    synchronizedInterval = 1000;
				interval = -1;
				break;
			default:
		}
		return interval;
	}

	/**
	 * Requests the VIN on each bus in use for the given source and MID. BAM filters are switched
	 * on first so that the VehicleId PGN is in the BAM filter, and longRetrievalInterval forces
	 * 15000 ms. Returns true if any bus accepted the request, and false when not connected.
	 */
	private boolean requestVin(J1939.Sources J1939Source, J1587.MIDs J1587MID, RetrievalMethods retrievalMethod, int interval)
	{
		boolean result = false, sent1939Vin = false, sentJ1587Vin = false, sentOBDVin = false;
		RequestTypes requestType;

		if (!connected)
			return result;

		bamFiltersActive = true;
		setupFilters();
		interval = adjustInterval(retrievalMethod, interval);
		
		if (longRetrievalInterval)
		{
			if (retrievalMethod == RetrievalMethods.Synchronized)
				synchronizedInterval = 15000;
			else
				interval = 15000;
		}
		if (retrievalMethod == RetrievalMethods.Synchronized)
			requestType = RequestTypes.Synchronized;
		else
			requestType = requestTypeForMethod(interval, retrievalMethod);
		if (!J1939.paused && J1939Source != J1939.Sources.NA)
			sent1939Vin = j1939.request(J1939Source, J1939.PGNs.VehicleId, interval, requestType, true);

		if (!J1587.allowRequests && J1587MID != J1587.MIDs.NA)
			sentJ1587Vin = j1587.requestPidWithType(J1587MID, J1587.PIDs.VIN, interval, requestType, true);

		// OBD2.ready being false means OBD2 is in use.
		if (!OBD2.ready)
			sentOBDVin = obd2.AddPID(OBD2.OBD2Sources.Engine, OBD2.OBD2Modes.VIN, OBD2.OBD2PIDs.FreezeFault_VIN, -1, interval, requestType);
		
		// Restores the default once the synchronized requests are queued.
		if (retrievalMethod == RetrievalMethods.Synchronized)
			synchronizedInterval = 1000;

		result = sent1939Vin || sentJ1587Vin || sentOBDVin;
		return result;
	}

	/**
	 * Same flow as requestVin, for the ComponentId PGN and PID and without an OBD2 request.
	 */
	private boolean requestComponentId(J1939.Sources J1939Source, J1587.MIDs J1587MID, RetrievalMethods retrievalMethod, int interval)
	{
		boolean result = false, sent1939ComponentId = false, sentJ1587ComponentId = false;
		RequestTypes requestType;
		
		if (!connected)
			return result;

		bamFiltersActive = true;
		setupFilters();
		interval = adjustInterval(retrievalMethod, interval);
		
		if (longRetrievalInterval)
		{
			if (retrievalMethod == RetrievalMethods.Synchronized)
				synchronizedInterval = 15000;
			else
				interval = 15000;
		}
		if (retrievalMethod == RetrievalMethods.Synchronized)
			requestType = RequestTypes.Synchronized;
		else
			requestType = requestTypeForMethod(interval, retrievalMethod);
		if (!J1939.paused && J1939Source != J1939.Sources.NA)
			sent1939ComponentId = j1939.request(J1939Source, J1939.PGNs.ComponentId, interval, requestType, true);
		if (!J1587.allowRequests && J1587MID != J1587.MIDs.NA)
			sentJ1587ComponentId = j1587.requestPidWithType(J1587MID, J1587.PIDs.ComponentId, interval, requestType, true);

		if (retrievalMethod == RetrievalMethods.Synchronized)
			synchronizedInterval = 1000;

		result = sent1939ComponentId || sentJ1587ComponentId;
		return result;
	}
	
	private void monitorPgn(int Source, int PGN, long intervalDuration, RequestTypes requestType, boolean RequestOnPGN)
	{
		monitorPgnInternal(Source, PGN, intervalDuration, requestType, RequestOnPGN, false);
	}
	
	/**
	 * With IsBAMRTS, fault retrieval and the BAM filters are switched on and sent before the PGN
	 * is requested.
	 */
	private void monitorPgnInternal(int Source, int PGN, long intervalDuration, RequestTypes requestType, boolean RequestOnPGN, boolean IsBAMRTS)
	{
		if (!connected)
			return;

		if (IsBAMRTS)
		{
			faultRetrievalActive = true;
			bamFiltersActive = true;
			setupFilters();
		}
		j1939.requestPgn(Source, PGN, intervalDuration, requestType, RequestOnPGN);
	}

	private void monitorPid(int MID, int PID, long intervalDuration, RequestTypes requestType, boolean RequestOnPGN)
	{
		if (!connected)
			return;

		j1587.requestPidWithTypeAndId(MID, PID, intervalDuration, requestType, RequestOnPGN);
	}

	/**
	 * Chooses the request type after adjustInterval. A negative interval, as returned for
	 * Synchronized, gives OnceOnly; OnChange gives OnChange; OnInterval gives OnChange for 0 and
	 * OnInterval otherwise; any other method gives OnceOnly.
	 */
	protected RequestTypes requestTypeForMethod(long interval, RetrievalMethods retrievalMethod)
	{
		RequestTypes requestType;
		
		if (interval < 0)
			requestType = RequestTypes.OnceOnly;
		else if (retrievalMethod == RetrievalMethods.OnChange)
			requestType = RequestTypes.OnChange;
		else if (retrievalMethod == RetrievalMethods.OnInterval)
		{
			if (interval == 0)
				requestType = RequestTypes.OnChange;
			else
				requestType = RequestTypes.OnInterval;
		}
		else 
			requestType = RequestTypes.OnceOnly;
		return requestType;
	}
	
	/**
	 * Queues a DataError state rather than a SystemError.
	 */
	private void reportDataError(String pid, Exception ex)
	{
		String errorMessage = Helper.GetErrorMessage("", "API Data Error. " + pid, ex);
		setConnectionStateMessage(ConnectionStates.DataError, errorMessage);
	}

	/**
	 * Builds the text from the reason and waits 3000 ms before queuing AdapterReboot.
	 */
	private void handleAdapterReboot(String reason)
	{
		String errorMessage = Helper.GetErrorMessage("Adapter Rebooting. Reason is " + reason);
		Helper.Sleep(3000);
		setConnectionStateMessage(ConnectionStates.AdapterReboot, errorMessage);
	}

	private void raiseError(String source, String errorMessage)
	{
		reportError(source, errorMessage, null);
	}

	private void reportException(String source, Exception ex)
	{
		reportError(source, "", ex);
	}

	private void reportDataException(Exception ex)
	{
		reportError(currentOperation, "", ex);
	}
	
	private void raiseSystemError(String errorMessage)
	{
		setConnectionStateMessage(ConnectionStates.SystemError, errorMessage);
	}

	/**
	 * Each state goes through setConnectionStateMessage with empty text.
	 */
	protected void setConnectionState(ConnectionStates state)
	{
		setConnectionStateMessage(state, "");
	}
	
	/**
	 * Applies each state's side effects at once, on the calling thread, then queues the state for
	 * StateUpdateThread, so the app sees it later and in queue order.
	 */
	private void setConnectionStateMessage(ConnectionStates state, String message)
	{
		switch (state)
		{
			// Connected starts the 21 s adapter timeout if the handshake has not finished yet. After
			// Reconnected reading resumes and the handshake runs again.
			case Reconnected:
				enableDataRead();
				if (UseBLE)
					sendCommand(BFIDs.Heartbeat);
			case Connected:
				timeoutActive = false;
				handleConnectTimeout();
				break;
			// Reconnecting stops reading and the timers but leaves Comm untouched, unlike
			// Disconnect.
			case Reconnecting:
				timeoutActive = false;
				handleReconnecting();
				break;
			// These states end any pending link or adapter timeout, so DataThread does not report
			// a second, stale timeout.
			case Disconnecting:
			case Disconnected:
			case NotConnected:
			case NotReconnected:
			case Notification:
			case AdapterReboot:
			case AdapterTimeout:
			case BluetoothTimeout:
			case DataTimeout:
			case DataError:
			case SystemError:
				timeoutActive = false;
				break;
		}

		// what carries the state ordinal and obj the text; StateUpdateThread maps the ordinal back
		// through ConnectionStates.values().
		Message queueMessage = new Message();
		queueMessage.what = state.ordinal();
		queueMessage.obj = message;
		stateQueue.add(queueMessage);
	}

	/**
	 * Example: "26.0" is returned as it is, while "26.1.3" would give "26.1 Beta 3".
	 */
	public String APIVersion()
	{
		String[] parts = apiVersion.split("\\.");
		if (parts.length == 2)
			return apiVersion;

		return parts[0] + "." + parts[1] + " Beta " + parts[2];
	}
	
	public String FirmwareVersion() {	return firmwareVersion;	 }
	public String HardwareVersion() {	return hardwareVersion;	}
	public HardwareTypes HardwareType() {	return hardwareType;	}
	public String SerialNo() {	return serialNo;	}
	public byte[] AndroidVersion() {	return androidVersionParts; }
	public boolean IsCompatible() {	return adapterCompatible; }
	public boolean IsConnecting() {	return connecting; }
	public boolean IsConnected() {	return connected; }

	public String AdapterId() {	return adapterId; }
	public void SetAdapterId(String AdapterId) {	adapterId = AdapterId; }
	
	/**
	 * Generated on first request and kept in a static, so every instance shares one device id
	 * until SetDeviceId replaces it.
	 */
	public String DeviceId()
	{
		if (deviceId.equals(""))
			deviceId = generateDeviceId();
		return deviceId;
	}
	/**
	 * Null or empty input generates a fresh id instead of clearing the current one.
	 */
	public void SetDeviceId(String DeviceId)
	{
		if (DeviceId == null || DeviceId.equals(""))
			deviceId = generateDeviceId();
		else
			deviceId = DeviceId;
	}
	
	public boolean ConnectToLastAdapter() {	return connectToLastAdapter; }
	public void SetConnectToLastAdapter(boolean ConnectToLastAdapter) {	connectToLastAdapter = ConnectToLastAdapter; }
	
	public int ConnectAttempts() {	return connectAttempts;	}
	public int MaxConnectAttempts() {	return maxConnectAttempts; }
	/**
	 * Read by the next Connect loop; a value below 1 makes Connect give up without trying.
	 */
	public void SetMaxConnectAttempts(int MaxConnectAttempts)
	{
		maxConnectAttempts = MaxConnectAttempts;
	}
	
	public int MaxReconnectAttempts() {	return maxReconnectAttempts;	}
	public void SetMaxReconnectAttempts(int MaxReconnectAttempts)	{	maxReconnectAttempts = MaxReconnectAttempts;	}
	
	/**
	 * Asks the package manager for the BLE system feature.
	 */
	public boolean IsBLESupported()
	{
		boolean bleSupported;
		
		bleSupported = true;
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
			bleSupported = false;

		return bleSupported;
	}

	public int BluetoothRecycleAttempt() {	return bluetoothRecycleAttempts;	}
	public void SetBluetoothRecycleAttempt(int BluetoothRecycleAttempt)	{	bluetoothRecycleAttempts = BluetoothRecycleAttempt;	}
	
	public int BleDisconnectWaitTime() {	return bleDisconnectWaitTime; }
	public void SetBleDisconnectWaitTime(int BleDisconnectWaitTime)
	{
		bleDisconnectWaitTime = BleDisconnectWaitTime;
	}

	public int MaxCommBuffer() { return maxCommBuffer; }
	public void SetMaxCommBuffer(int maxCommBuffer)
	{
		// Non-positive sizes fall back to the default, and likewise for the two timeouts below.
		if (maxCommBuffer <= 0)
			maxCommBuffer = MaxCommBufferDefault;
		RenteDex.maxCommBuffer = maxCommBuffer;
	}
	
	public int AdvertisementTimeout() { return advertisementTimeout; }
	public void SetAdvertisementTimeout(int advertisementTimeout)
	{
		if (advertisementTimeout <= 0)
			advertisementTimeout = AdvertisementTimeoutDefault;
		RenteDex.advertisementTimeout = advertisementTimeout;
	}
	
	public int DiscoveryTimeout() { return discoveryTimeout; }
	public void SetDiscoveryTimeout(int discoveryTimeout)
	{
		if (discoveryTimeout <= 0)
			discoveryTimeout = DiscoveryTimeoutDefault;
		RenteDex.discoveryTimeout = discoveryTimeout;
	}
	
	public boolean UseInsecureConnection() {	return useInsecureConnection; }
	public void SetUseInsecureConnection(boolean UseInsecureConnection)	{	useInsecureConnection = UseInsecureConnection; }

	public boolean IsCANAvailable() {	return canAvailable;	}
	public boolean IsJ1708Available() {	return j1708Available;	}

	/**
	 * A bit test on the ordinal: J1939 (2) and Both (3) have bit 1 set. Example: Both is 3, and 3
	 * & 2 = 2, so J1939 is ignored.
	 */
	public boolean IgnoreJ1939() {	return (ignoreDatabuses.ordinal() & (IgnoreDatabuses.J1939.ordinal())) > 0;	}
	public void SetIgnoreJ1939(boolean IgnoreJ1939)
	{
		// J1939.paused holds the ignore flag, and a bus turned on while connected gets its handler.
		// Turning J1939 on sets OBD2.ready, which marks OBD2 ignored.
		J1939.paused = IgnoreJ1939;
		if (!IgnoreJ1939 && j1939 == null && Comm != null)
			j1939 = new J1939(this);
		if (!IgnoreJ1939)
			OBD2.ready = true;

		// Example: J1708 (1) | 2 = 3 gives Both, and Both (3) & ~2 = 1 gives J1708, so the J1708
		// bit is kept.
		if (IgnoreJ1939)
			ignoreDatabuses = IgnoreDatabuses.forValue(ignoreDatabuses.ordinal() | IgnoreDatabuses.J1939.ordinal());
		else
			ignoreDatabuses = IgnoreDatabuses.forValue(ignoreDatabuses.ordinal() & ~IgnoreDatabuses.J1939.ordinal());
		if (connected)
			sendIgnoreDatabuses();
	}

	/**
	 * Bit 0 is set for J1708 (1) and Both (3).
	 */
	public boolean IgnoreJ1708() {	return (ignoreDatabuses.ordinal() & (IgnoreDatabuses.J1708.ordinal())) > 0;	}
	/**
	 * J1587.allowRequests holds the J1708 ignore flag. Turning J1708 on also sets OBD2.ready,
	 * which marks OBD2 ignored, and the new flags are sent when connected.
	 */
	public void SetIgnoreJ1708(boolean IgnoreJ1708)
	{
		J1587.allowRequests = IgnoreJ1708;
		if (!IgnoreJ1708 && j1587 == null && Comm != null)
			j1587 = new J1587(this);
		if (!IgnoreJ1708)
			OBD2.ready = true;

		// Example: J1939 (2) | 1 = 3 gives Both, and Both (3) & ~1 = 2 gives J1939.
		if (IgnoreJ1708)
			ignoreDatabuses = IgnoreDatabuses.forValue(ignoreDatabuses.ordinal() | IgnoreDatabuses.J1708.ordinal());
		else
			ignoreDatabuses = IgnoreDatabuses.forValue(ignoreDatabuses.ordinal() & ~IgnoreDatabuses.J1708.ordinal());
		if (connected)
			sendIgnoreDatabuses();
	}

	/**
	 * OBD2.ready is the OBD2 ignore flag, so true means OBD2 is not used.
	 */
	public boolean IgnoreOBD2()	{	return OBD2.ready;	}
	/**
	 * Uses NoEID_500K as the CAN setting.
	 */
	public void SetIgnoreOBD2(boolean IgnoreOBD2)
	{
		SetIgnoreOBD2(IgnoreOBD2, OBD2.CANSettings.NoEID_500K);
	}
	public void SetIgnoreOBD2(boolean IgnoreOBD2, OBD2.CANSettings CANSetting)
	{
		OBD2.ready = IgnoreOBD2;
		OBD2.CANSetting = CANSetting;
		if (!IgnoreOBD2 && obd2 == null && Comm != null)
			obd2 = new OBD2(this);
		// OBD2 excludes the other buses: turning it on ignores both J1939 and J1708.
		// Both setters send the bus flags when connected.
		if (!IgnoreOBD2)
		{
			SetIgnoreJ1939(true);
			SetIgnoreJ1708(true);
		}
		else if (connected)
			sendIgnoreDatabuses();
		// The CAN setting is sent to 3.15+ firmware whenever connected, whether OBD2 was turned on
		// or off.
		if (connected && Adapter.Firmware315)
			sendCanBus();
	}
	
	public boolean IsOBD2() {	return obd2Active; }

	public boolean J1708KeepPortOpen() { return keepJ1708PortOpen; }
	public void SetJ1708KeepPortOpen(boolean KeepJ1708PortOpen)	{	keepJ1708PortOpen = KeepJ1708PortOpen; }
	
	public boolean Force500kBus() { return force500kBus; }
	public void SetForce500kBus(boolean Force500kBus) { force500kBus = Force500kBus; }
	
	public CANBusSpeeds CANBusSpeed() { return canBusSpeed; }
	
	public SleepModes SleepMode() {	return sleepMode; }
	public void SetSleepMode(SleepModes SleepMode)	{	sleepMode = SleepMode; if (Comm == null) return; sendSleepMode(); }

	public boolean SecureDevice() {	return secureDevice; }
	public boolean SecureAdapter() {	return secureAdapter; }
	/**
	 * Trims both strings, stores the new flags and credentials and keeps an encrypted copy of the
	 * joined pair. When a Comm exists, it also sends them with the SetSecurity ids.
	 */
	public void SetSecurity(boolean NewSecureDevice, boolean NewSecureAdapter, String NewUserName, String NewPassword)
	{
		NewUserName = NewUserName.trim();
		NewPassword = NewPassword.trim();
		secureDevice = NewSecureDevice;
		secureAdapter = NewSecureAdapter;
		securityUserName = NewUserName;
		securityPassword = NewPassword;
		securityCredentials = Encryption.encryptString(Encryption.joinFields(securityUserName, securityPassword));
		if (Comm != null)
			sendSecurity();
	}

	/**
	 * Reports key on when the link is connected and either CAN is available with J1939 or OBD2 in
	 * use, or J1708 is available and in use. Otherwise vehicle values are zeroed and false is
	 * returned. It uses the last availability replies, which GetKeyState requests.
	 */
	public boolean IsKeyOn()
	{
		if (Comm == null || !Comm.IsConnected)
		{
			clearVehicleData();
			return false;
		}
		
		if (!canAvailable || (IgnoreJ1939() && IgnoreOBD2()))
		{
			if (!j1708Available || IgnoreJ1708())
			{
				clearVehicleData();
				return false;
			}
		}
		return true;
	}
	public boolean IsKeyOff() {	return !IsKeyOn(); }
	/**
	 * Asks for CAN availability when J1939 or OBD2 is in use, and for J1708 availability when
	 * J1708 is in use. The replies update the flags IsKeyOn reads and queue DataChanged.
	 */
	public void GetKeyState()
	{
		if (Comm == null)
			return;
		if (!J1939.paused || !OBD2.ready)
			sendCommand(BFIDs.GetCANAvailable);
		if (!J1587.allowRequests)
			sendCommand(BFIDs.GetJ1708Available);
	}

	public int LedBrightness() { return ledBrightness; }
	/**
	 * Values below 5 are raised to 5; nothing is sent when there is no Comm.
	 */
	public void SetLedBrightness(int ledBrightness)
	{
		if (ledBrightness < 5)
			ledBrightness = 5;
		this.ledBrightness = ledBrightness;
		sendLedBrightness();
	}

	public int PerformanceInterval() { return performanceInterval; }
	/**
	 * The value is only stored; the adapter receives it in SetVariables at the next connection.
	 */
	public void SetPerformanceInterval(int PerformanceInterval)	{	if (PerformanceInterval <= 0) { performanceInterval = defaultPerformanceInterval; } else { performanceInterval = PerformanceInterval; } }

	public boolean IsPerformanceModeOn() {	return performanceModeOn; }
	public void SetPerformanceModeOn(boolean PerformanceMode) { performanceModeOn = PerformanceMode; SendPerformanceModeOn(); }
	/**
	 * Sends the current performanceModeOn flag; completeConnection calls this on 3.8+ firmware.
	 */
	public void SendPerformanceModeOn()
	{
		byte[] buffer;

		if (Comm == null)
			return;

		buffer = new byte[2];
		buffer[0] = (byte)BFIDs.SetPerformanceMode.getValue();
		buffer[1] = Helper.Bool2CAN(performanceModeOn);
		Comm.SendData(buffer);
	}

	public boolean OptimizeDataRetrieval() { return optimizeDataRetrieval; }
	/**
	 * The flag is also copied into static fields of the J1939 and J1587 classes, so it affects
	 * every instance.
	 */
	public void SetOptimizeDataRetrieval(boolean OptimizeDataRetrieval)
	{
		optimizeDataRetrieval = OptimizeDataRetrieval;
		J1939.collecting = OptimizeDataRetrieval;
		J1587.trackRequestedPids = OptimizeDataRetrieval;
	}

	public int MinInterval() { return minInterval; }
	/**
	 * No lower bound is applied: 0 makes adjustInterval use 1000 for OnInterval and leaves
	 * non-negative OnChange intervals unchanged.
	 */
	public void SetMinInterval(int MinInterval)	{ minInterval = MinInterval; }

	public int HeartbeatCount() { return heartbeatCount; }

	/**
	 * Sends the heartbeat switch at once; initializeAdapter sends it again at every connection.
	 */
	public void SetHeartbeatOn(boolean HeartbeatOn)
	{
		heartbeatOn = HeartbeatOn;
		sendHeartbeatOnOff();
	}

	public boolean DisconnectedReboot() {	return disconnectedReboot; }
	/**
	 * An interval of 0 selects DisconnectedRebootIntervalDefault (60); the interval reaches the
	 * adapter only on 3.15+.
	 */
	public void SetDisconnectedReboot(boolean DisconnectedReboot, int DisconnectedRebootInterval)
	{
		disconnectedReboot = DisconnectedReboot;
		if (DisconnectedRebootInterval == 0)
			disconnectedRebootInterval = DisconnectedRebootIntervalDefault;
		else
			disconnectedRebootInterval = DisconnectedRebootInterval;
		sendDisconnectedReboot();
	}

	public void GetMessages()
	{
		if (Comm == null)
			return;
		sendCommand(BFIDs.GetMessage);
	}

	public String ConnectionMessage() { return connectionMessage; }
	public ConnectionStates ConnectionState() { return connectionState; }

	public boolean NotificationsOn() { return notificationsOn; }
	public void SetNotificationsOn(boolean NotificationsOn)
	{
		notificationsOn = NotificationsOn;
		sendNotificationsOnOff();
	}

	public boolean IgnoreELD() { return ignoreEld; }
	/**
	 * Turning ELD on creates the ELD object only when a Comm exists; otherwise InitializeComm
	 * creates it at the next connection.
	 */
	public void SetIgnoreELD(boolean IgnoreELD)
	{
		ignoreEld = IgnoreELD;
		if (!IgnoreELD && ELD == null && Comm != null)
			ELD = new ELD(this);
	}

	public boolean IsVehicleDataChanged() { return vehicleDataChanged; }

	public boolean SendAllPackets() { return sendAllPackets; }
	public void SetSendAllPackets(boolean SendAllPackets) { sendAllPackets = SendAllPackets; }
	
	/**
	 * Blocks the caller until a link opens or the attempts run out. The handshake then continues
	 * on DataThread, so IsConnected() turns true only later, with IsReady. Stale undelivered
	 * states are dropped first. Up to maxConnectAttempts tries run, ending early when Disconnect
	 * is called from another thread; on failure NotConnected is queued.
	 */
	public void Connect()
	{
		stateQueue.clear();
		connecting = true;
		disconnectRequested = false;
		if (Comm == null)
			Comm = UseBLE ? new BFCommBLE(context, this) : new BFCommBT2(context, this);
		connectAttempts = 1;
		while (connectAttempts <= maxConnectAttempts)
		{
			if (tryConnect())
				return;
			else if (disconnectRequested)
				break;
			else
				connectAttempts++;
		}
		disconnectRequested = false;
		clearConnecting();
		setConnectionState(ConnectionStates.NotConnected);
	}

	/**
	 * Creates any missing handlers and resets them for every bus in use and for ELD; tryConnect
	 * calls this after each successful link.
	 */
	public void InitializeComm()
	{
		if (!IgnoreJ1939())
		{
			if (j1939 == null)
				j1939 = new J1939(this);
			j1939.reset();
		}
		if (!IgnoreJ1708())
		{
			if (j1587 == null)
				j1587 = new J1587(this);
			j1587.resetFlags();
		}
		if (!IgnoreOBD2())
		{
			if (obd2 == null)
				obd2 = new OBD2(this);
			obd2.resetVehicle();
		}
		if (!IgnoreELD())
		{
			if (ELD == null)
				ELD = new ELD(this);
			ELD.resetRecord();
		}
	}

	public void Disconnect()
	{
		Disconnect(false);
	}

	/**
	 * disconnectRequested is set first so that a Connect loop running elsewhere stops after its
	 * current attempt.
	 */
	public void Disconnect(boolean WaitForDisconnect)
	{
		disconnectRequested = true;
		disconnectComm(WaitForDisconnect);
	}

	/**
	 * Uses the same date stamp as generateDeviceId, but with deviceIdSource's value as the last
	 * digit instead of a random one; 5 March 2024 at 01:00:00 with API (2) gives 30524036002. Five
	 * bytes go to serialBytes, and serialNumber is rebuilt from them.
	 */
	public void CreateSerialNo()
	{
		byte[] number;
		Calendar now;
		int secondsToday;
		long data;

		now = Helper.GetUtcNowDate();
		secondsToday = now.get(Calendar.HOUR) * Const.SecondsPerHour + now.get(Calendar.MINUTE) * Const.SecondsPerMinute + now.get(Calendar.SECOND);
		data = (now.get(Calendar.MONTH) + 1) * 10000000000L + now.get(Calendar.DAY_OF_MONTH) * 100000000L + (now.get(Calendar.YEAR) - 2000) * 1000000L + secondsToday * 10 + deviceIdSource.getValue();
		number = Helper.BitConverter64(data);
		number = Helper.ArrayReverse(number);
		System.arraycopy(number, 3, serialBytes, 0, 5);
		byte[] newNumber = new byte[8];
		System.arraycopy(serialBytes, 0, newNumber, 0, 5);
		serialNumber = Helper.BitConverter64(newNumber,0);		
	}

	public void RebootAdapter()
	{
		if (Comm == null)
			return;
		sendCommand(BFIDs.Reboot);
	}

	/**
	 * 3.18+ firmware gets ResetFactorySettings and older firmware AssemblyTest; after 200 ms the
	 * link is closed.
	 */
	public void ResetAdapter()
	{
		if (Comm == null)
			return;
		if (Adapter.Firmware318)
			sendCommand(BFIDs.ResetFactorySettings);
		else
			sendCommand(BFIDs.AssemblyTest);
		Helper.Sleep(200);
		Disconnect();
	}

	/**
	 * Asks the adapter to drop its requests and empties the local request lists. On 3.11+ it also
	 * clears the BAM and fault flags, so the next filters leave out the identity PGNs.
	 */
	public void StopDataRetrieval()
	{
		if (Comm == null)
			return;
		
		clearData();
		clearJ1939AndJ1587Pids();

		if (Adapter.Firmware311)
		{
			bamFiltersActive = false;
			faultRetrievalActive = false;
		}
	}
	
	/**
	 * Sends a single-byte packet. It does not check Comm, so its callers do.
	 */
	protected void sendCommand(BFIDs command)
	{
		byte[] buffer = new byte[1];
		buffer[0] = (byte)command.getValue();
		Comm.SendData(buffer);
	}

	/**
	 * Uses j1939.active as the enable flag for the default engine PGN.
	 */
	protected void startEngineMonitoring()
	{
		setCanAvailablePgn(J1939.Sources.Engine, J1939.defaultPgn, j1939.active, false);
	}

	/**
	 * The layout is id, source, enabled flag and two PGN bytes, then, on 3.15+, the
	 * OBD2.CANAvailablePID value, and last the OBD2 enable flag. That makes 6 bytes, or 7 on
	 * 3.15+.
	 */
	protected void setCanAvailablePgn(J1939.Sources J1939Source, J1939.PGNs PGN, boolean Enabled, boolean EnabledOBDPID)
	{
		byte[] buffer;
		byte[] valueBuffer;
		int arrayIndex = 5;

		if (!connected)
			return;
		
		if (Adapter.Firmware315)
		{
			buffer = new byte[7];
			arrayIndex = 6;
		}
		else
			buffer = new byte[6];

		buffer[0] = (byte)BFIDs.SetCanAvailablePGN.getValue();
		buffer[1] = (byte)J1939Source.getValue();
		buffer[2] = Helper.Bool2CAN(Enabled);
		valueBuffer = Helper.Short2Bytes(PGN.getValue());
		buffer[3] = valueBuffer[0];
		buffer[4] = valueBuffer[1];
		if (Adapter.Firmware315)
		{
			buffer[arrayIndex - 1] = (byte)OBD2.CANAvailablePID.getValue();
		}
		buffer[arrayIndex] = Helper.Bool2CAN(EnabledOBDPID);
		Comm.SendData(buffer);
	}
	
	/**
	 * Sends the phone's UTC time as four bytes from Helper.TimeToBytes, after the SetTime id.
	 */
	public void SetTime()
	{
		if (Comm == null || !Comm.IsConnected)
			return;
		byte[] time = new byte[5];
		time[0] = (byte)BFIDs.SetTime.getValue();
		byte[] buffer = Helper.TimeToBytes(Helper.GetUtcNowDate());
		time[1] = buffer[0];
		time[2] = buffer[1];
		time[3] = buffer[2];
		time[4] = buffer[3];
		Comm.SendData(time);
	}

	public void GetEngineVIN()	{	GetEngineVIN(RetrievalMethods.OnInterval); }
	public boolean GetEngineVIN(RetrievalMethods retrievalMethod) {	return GetEngineVIN(retrievalMethod, 3000); }
	/**
	 * The VIN and the received flags are reset first so that a fresh value can be told apart from
	 * the last one.
	 */
	public boolean GetEngineVIN(RetrievalMethods retrievalMethod, int interval)
	{
		Vehicle.EngineVIN = "NA";
		J1939.engineVinReceived = false;
		J1587.engineVinReceived = false;

		return requestVin(J1939.Sources.Engine, J1587.MIDs.Engine, retrievalMethod, interval);
	}

	public void GetVehicleVIN() { GetVehicleVIN(RetrievalMethods.OnInterval); }
	public boolean GetVehicleVIN(RetrievalMethods retrievalMethod) {	return GetVehicleVIN(retrievalMethod, 0); }
	/**
	 * Returns false without a request while OBD2.ready is false. Otherwise it asks the cab, body
	 * and instruments sources on J1939 and the global MID on J1587, and returns true if any call
	 * was sent.
	 */
	public boolean GetVehicleVIN(RetrievalMethods retrievalMethod, int interval)
	{
		Vehicle.VIN = "NA";

		if (!OBD2.ready)
			return false;
	
		J1939.vinReceived = false;
		J1587.vinReceived = false;

		boolean sentCab = requestVin(J1939.Sources.Cab, J1587.MIDs.Global, retrievalMethod, interval);
		boolean sentBody = requestVin(J1939.Sources.Body, J1587.MIDs.NA, retrievalMethod, interval);
		boolean sentInstruments = requestVin(J1939.Sources.Instruments, J1587.MIDs.NA, retrievalMethod, interval);
		return sentCab || sentBody || sentInstruments;
	}

	public void StopRetrievingEngineVIN()	{	StopRetrievingVIN(J1939.Sources.Engine, J1587.MIDs.Engine);	}

	public void StopRetrievingVehicleVIN()
	{
		StopRetrievingVIN(J1939.Sources.Cab, J1587.MIDs.Global);
		StopRetrievingVIN(J1939.Sources.Body, J1587.MIDs.NA);
		StopRetrievingVIN(J1939.Sources.Instruments, J1587.MIDs.NA);
	}

	/**
	 * Removes the VIN requests for each bus in use; an NA source or MID skips that bus.
	 */
	public void StopRetrievingVIN(J1939.Sources J1939Source, J1587.MIDs J1587MID)
	{
		if (!J1939.paused && J1939Source != J1939.Sources.NA)
			j1939.remove(J1939Source, J1939.PGNs.VehicleId);
		if (!J1587.allowRequests && J1587MID != J1587.MIDs.NA)
			j1587.removePid(J1587MID.getValue(), J1587.PIDs.VIN.getValue());
		if (!J1587.allowRequests && J1587MID != J1587.MIDs.NA)
			j1587.removePid(J1587MID.getValue(), J1587.PIDs.VIN.getValue());
		if (!OBD2.ready)
			obd2.RemovePID(OBD2.OBD2Sources.Engine, OBD2.OBD2Modes.VIN, OBD2.OBD2PIDs.FreezeFault_VIN);
	}

	public boolean GetEngineId() { return GetEngineId(RetrievalMethods.OnInterval); }
	/**
	 * This overload resets neither the stored ids nor the received flags, and it uses 5000 ms.
	 */
	public boolean GetEngineId(RetrievalMethods retrievalMethod) {	return requestComponentId(J1939.Sources.Engine, J1587.MIDs.Engine, retrievalMethod, 5000); }
	public boolean GetEngineId(RetrievalMethods retrievalMethod, int interval)
	{
		Vehicle.EngineMake = "NA";
		Vehicle.EngineModel = "NA";
		Vehicle.EngineSerialNo = "NA";
		Vehicle.EngineUnitNo = "NA";
		J1939.engineMakeReceived = false;
		J1587.engineComponentIdReceived = false;

		return requestComponentId(J1939.Sources.Engine, J1587.MIDs.Engine, retrievalMethod, interval);
	}

	public boolean GetVehicleId() { return GetVehicleId(RetrievalMethods.OnInterval); }
	/**
	 * Unlike the three-argument form, this asks only the Global source and does not reset the
	 * stored ids.
	 */
	public boolean GetVehicleId(RetrievalMethods retrievalMethod) {	return requestComponentId(J1939.Sources.Global, J1587.MIDs.Global, retrievalMethod, 5000); }
	public boolean GetVehicleId(RetrievalMethods retrievalMethod, int interval)
	{
		Vehicle.Make = "NA";
		Vehicle.Model = "NA";
		Vehicle.SerialNo = "NA";
		Vehicle.UnitNo = "NA";
		J1939.makeReceived = false;
		J1587.componentIdReceived = false;

		boolean sentCab = requestComponentId(J1939.Sources.Cab, J1587.MIDs.Global, retrievalMethod, interval);
		boolean sentBody = requestComponentId(J1939.Sources.Body, J1587.MIDs.NA, retrievalMethod, interval);
		boolean sentInstruments = requestComponentId(J1939.Sources.Instruments, J1587.MIDs.NA, retrievalMethod, interval);
		return sentCab || sentBody || sentInstruments;
	}

	public void StopRetrievingEngineId()	{	StopRetrievingEngineId(J1939.Sources.Engine, J1587.MIDs.Engine);	}

	public void StopRetrievingVehicleId()
	{
		StopRetrievingEngineId(J1939.Sources.Cab, J1587.MIDs.Global);
		StopRetrievingEngineId(J1939.Sources.Body, J1587.MIDs.NA);
		StopRetrievingEngineId(J1939.Sources.Instruments, J1587.MIDs.NA);
	}

	/**
	 * Removes the ComponentId requests for the given source and MID; the vehicle-id stop method
	 * uses it too.
	 */
	public void StopRetrievingEngineId(J1939.Sources J1939Source, J1587.MIDs J1587MID)
	{
		if (!J1939.paused && J1939Source != J1939.Sources.NA)
			j1939.remove(J1939Source, J1939.PGNs.ComponentId);
		if (!J1587.allowRequests && J1587MID != J1587.MIDs.NA)
			j1587.removePid(J1587MID.getValue(), J1587.PIDs.ComponentId.getValue());
	}

	public void GetEngineData1()	{	GetEngineData1(RetrievalMethods.OnChange); }
	public boolean GetEngineData1(RetrievalMethods retrievalMethod)	{	return GetEngineData1(retrievalMethod, 0); }
	/**
	 * Requests engine speed and torque: J1939 EEC1, J1587 RPM and torque, and OBD2 RPM and torque.
	 * Returns true if EEC1 was sent, or both J1587 PIDs, or both OBD2 PIDs. The default OnChange
	 * with 0 becomes 500 ms after adjustInterval.
	 */
	public boolean GetEngineData1(RetrievalMethods retrievalMethod, int interval)
	{
		boolean sent1939Data = false, sentJ1587RPM = false, sentJ1587Torque = false, sentOBDRPM = false, sentOBDTorque = false;
		long originalInterval;
		RequestTypes requestType;
		
		if (!connected)
			return false;

		originalInterval = adjustInterval(retrievalMethod, interval);
		requestType = requestTypeForMethod(originalInterval, retrievalMethod);
		if (!J1939.paused)
			sent1939Data = j1939.request(J1939.Sources.Engine, J1939.PGNs.EEC1, originalInterval, requestType, false);
		if (!J1587.allowRequests)
		{
			sentJ1587RPM = j1587.requestPidWithType(J1587.MIDs.Engine, J1587.PIDs.RPM, originalInterval, requestType, false);
			sentJ1587Torque = j1587.requestPidWithType(J1587.MIDs.Engine, J1587.PIDs.PctTorque, originalInterval, requestType, false);
		}
		if (!OBD2.ready)
		{
			// OBD2 AddPID takes the interval as an int, so the long is narrowed.
			sentOBDRPM = obd2.AddPID(OBD2.OBD2Sources.Engine, OBD2.OBD2PIDs.RPM, 100, (int)originalInterval, requestType);
			sentOBDTorque = obd2.AddPID(OBD2.OBD2Sources.Engine, OBD2.OBD2PIDs.PctTorque, 100, (int)originalInterval, requestType);
		}

		return sent1939Data || (sentJ1587RPM && sentJ1587Torque) || (sentOBDRPM && sentOBDTorque);
	}

	public void GetEngineData2() { GetEngineData2(RetrievalMethods.OnChange); }
	public boolean GetEngineData2(RetrievalMethods retrievalMethod)	{	return GetEngineData2(retrievalMethod, 0); }
	/**
	 * The same pattern with EEC2, and with load and pedal position on J1587 and OBD2.
	 */
	public boolean GetEngineData2(RetrievalMethods retrievalMethod, int interval)
	{
		boolean sent1939Engine = false, sentJ1587Load = false, sentJ1587Pedal = false, sentOBDLoad = false, sentOBDPedal = false;
		long originalInterval;
		RequestTypes requestType;
		
		if (!connected)
			return false;

		originalInterval = adjustInterval(retrievalMethod, interval);
		requestType = requestTypeForMethod(originalInterval, retrievalMethod);
		if (!J1939.paused)
			sent1939Engine = j1939.request(J1939.Sources.Engine, J1939.PGNs.EEC2, originalInterval, requestType, false);
		if (!J1587.allowRequests)
		{
			sentJ1587Load = j1587.requestPidWithType(J1587.MIDs.Engine, J1587.PIDs.PctLoad, originalInterval, requestType, false);
			sentJ1587Pedal = j1587.requestPidWithType(J1587.MIDs.Engine, J1587.PIDs.AccPedPos, originalInterval, requestType, false);
		}
		if (!OBD2.ready)
		{
			sentOBDLoad = obd2.AddPID(OBD2.OBD2Sources.Engine, OBD2.OBD2PIDs.PctLoad, 100, (int)originalInterval, requestType);
			sentOBDPedal = obd2.AddPID(OBD2.OBD2Sources.Engine, OBD2.OBD2PIDs.AccPedalPos, 100, (int)originalInterval, requestType);
		}

		return sent1939Engine || (sentJ1587Load && sentJ1587Pedal) || (sentOBDLoad && sentOBDPedal);
	}

	public void GetEngineData3()	{	GetEngineData3(RetrievalMethods.OnChange); }
	public boolean GetEngineData3(RetrievalMethods retrievalMethod)	{	return GetEngineData3(retrievalMethod, 0); }
	/**
	 * Speed and cruise data. The cruise speed setup PGN and the J1587 maximum speed are asked for
	 * once only. J1939 counts only when both of its requests went out, and J1587 only when all six
	 * did.
	 */
	public boolean GetEngineData3(RetrievalMethods retrievalMethod, int interval)
	{
		boolean sentJ1939Cruise = false, sentJ1939Setup = false;
		boolean sentJ1587Speed = false, sentJ1587Brake = false, sentJ1587Control = false, sentJ1587Switches = false, sentJ1587SetSpeed = false, sentJ1587MaxSpeed = false;
		boolean sentOBDSpeed = false;
		long originalInterval;
		RequestTypes requestType;
		
		if (!connected)
			return false;

		originalInterval = adjustInterval(retrievalMethod, interval);
		requestType = requestTypeForMethod(originalInterval, retrievalMethod);
		if (!J1939.paused)
		{
			sentJ1939Cruise = j1939.request(J1939.Sources.Global, J1939.PGNs.CruiseControlVehSpeed, originalInterval, requestType, false);
			sentJ1939Setup = j1939.request(J1939.Sources.Engine, J1939.PGNs.CruiseControlSpeedSetup, 0, RequestTypes.OnceOnly, true);
		}
		if (!J1587.allowRequests)
		{
			sentJ1587Speed = j1587.requestPidWithType(J1587.MIDs.Engine, J1587.PIDs.Speed, originalInterval, requestType, false);
			sentJ1587Brake = j1587.requestPidWithType(J1587.MIDs.Engine, J1587.PIDs.ParkingBrake, originalInterval, requestType, false);
			sentJ1587Control = j1587.requestPidWithType(J1587.MIDs.Engine, J1587.PIDs.CruiseControl, originalInterval, requestType, false);
			sentJ1587Switches = j1587.requestPidWithType(J1587.MIDs.Engine, J1587.PIDs.CruiseSwitches, originalInterval, requestType, false);
			sentJ1587SetSpeed = j1587.requestPidWithType(J1587.MIDs.Engine, J1587.PIDs.CruiseSetSpeed, originalInterval, requestType, false);
			sentJ1587MaxSpeed = j1587.requestPidWithType(J1587.MIDs.Engine, J1587.PIDs.MaxSpeed, 0, RequestTypes.OnceOnly, false);
		}
		if (!OBD2.ready)
		{
			sentOBDSpeed = obd2.AddPID(OBD2.OBD2Sources.Engine, OBD2.OBD2PIDs.Speed, 100, (int)originalInterval, requestType);
		}

		return (sentJ1939Cruise && sentJ1939Setup) || (sentJ1587Speed && sentJ1587Brake && sentJ1587Control && sentJ1587Switches && sentJ1587SetSpeed && sentJ1587MaxSpeed) || sentOBDSpeed;
	}

	/**
	 * Replaces all retrieval with a fixed ELD set: it stops current requests and turns
	 * optimization on. It then requests RPM and speed every 1000 ms, distance on change at 5000 ms
	 * and engine hours on change at 10000 ms. Returns true whenever connected, whatever each call
	 * returned.
	 */
	public boolean GetELDData()
	{
		int interval = 1000;
		RequestTypes requestType;

		if (!connected)
			return false;

		StopDataRetrieval();
		SetOptimizeDataRetrieval(true);
		
		requestType = RequestTypes.OnInterval;
		if (!J1939.paused)
			j1939.request(J1939.Sources.Engine, J1939.PGNs.EEC1, interval, requestType, false);
		if (!J1587.allowRequests)
			j1587.requestPidWithType(J1587.MIDs.Engine, J1587.PIDs.RPM, interval, requestType, false);
		if (!OBD2.ready)
			obd2.AddPID(OBD2.OBD2Sources.Engine, OBD2.OBD2PIDs.RPM, 1000, 1000, requestType);

		interval = 1000;
		requestType = RequestTypes.OnInterval;
		if (!J1939.paused)
			j1939.request(J1939.Sources.Engine, J1939.PGNs.CruiseControlVehSpeed, interval, requestType, false);
		if (!J1587.allowRequests)
			j1587.requestPidWithType(J1587.MIDs.Engine, J1587.PIDs.Speed, interval, requestType, false);
		if (!OBD2.ready)
			obd2.AddPID(OBD2.OBD2Sources.Engine, OBD2.OBD2PIDs.Speed, 1000, 1000, requestType);

		interval = 5000;
		requestType = RequestTypes.OnChange;
		if (!J1939.paused)
		{
			j1939.request(J1939.Sources.Global, J1939.PGNs.VehicleDist, interval, requestType, false);
			j1939.request(J1939.Sources.Global, J1939.PGNs.HiResVehicleDist, interval, requestType, false);
		}
		if (!J1587.allowRequests)
			j1587.requestPidWithType(J1587.MIDs.Global, J1587.PIDs.Distance, interval, requestType, false);
		if (!OBD2.ready)
			obd2.AddPID(OBD2.OBD2Sources.Engine, OBD2.OBD2PIDs.Distance, 5000, 5000, requestType);

		interval = 10000;
		requestType = RequestTypes.OnChange;
		if (!J1939.paused)
			j1939.request(J1939.Sources.Engine, J1939.PGNs.EngineHoursRevolutions, interval, requestType, true);
		if (!J1587.allowRequests)
			j1587.requestPidWithType(J1587.MIDs.Engine, J1587.PIDs.TotalHours, interval, requestType, true);
		if (!OBD2.ready)
			obd2.AddPID(OBD2.OBD2Sources.Engine, OBD2.OBD2PIDs.TotalHours, 10000, 10000, requestType);

		return true;
	}

	public void GetDistance()	{	GetDistance(RetrievalMethods.OnChange); }
	/**
	 * Routes through GetOdometer, which calls back into the three-argument GetDistance.
	 */
	public boolean GetDistance(RetrievalMethods retrievalMethod)	{	return GetOdometer(retrievalMethod, 0); }
	/**
	 * Returns true when both J1939 distance PGNs, the J1587 distance or the OBD2 distance was
	 * sent.
	 */
	public boolean GetDistance(RetrievalMethods retrievalMethod, int interval)
	{
		boolean sent1939VehicleDist = false, sent1939HiResVehicleDist = false, sentJ1587Distance = false, sentOBDDistance = false;
		long originalInterval;
		RequestTypes requestType;
		
		if (!connected)
			return false;

		originalInterval = adjustInterval(retrievalMethod, interval);
		requestType = requestTypeForMethod(originalInterval, retrievalMethod);
		if (!J1939.paused)
		{
			sent1939VehicleDist = j1939.request(J1939.Sources.Global, J1939.PGNs.VehicleDist, originalInterval, requestType, false);
			sent1939HiResVehicleDist = j1939.request(J1939.Sources.Global, J1939.PGNs.HiResVehicleDist, originalInterval, requestType, false);
		}
		if (!J1587.allowRequests)
			sentJ1587Distance = j1587.requestPidWithType(J1587.MIDs.Global, J1587.PIDs.Distance, originalInterval, requestType, false);
		if (!OBD2.ready)
			sentOBDDistance = obd2.AddPID(OBD2.OBD2Sources.Engine, OBD2.OBD2PIDs.Distance, 1000, (int)originalInterval, requestType);

		return (sent1939VehicleDist && sent1939HiResVehicleDist) || sentJ1587Distance || sentOBDDistance;
	}

	public void GetOdometer() {	GetOdometer(RetrievalMethods.OnChange); }
	public boolean GetOdometer(RetrievalMethods retrievalMethod)	{	return GetOdometer(retrievalMethod, 0); }
	public boolean GetOdometer(RetrievalMethods retrievalMethod, int interval) { return GetDistance(retrievalMethod, interval); }

	public void GetTemps() { GetTemps(RetrievalMethods.OnChange); }
	public boolean GetTemps(RetrievalMethods retrievalMethod)	{	return GetTemps(retrievalMethod, 0); }
	/**
	 * A bus counts only when J1939 sent all three PGNs, J1587 all four PIDs or OBD2 all three
	 * PIDs.
	 */
	public boolean GetTemps(RetrievalMethods retrievalMethod, int interval)
	{
		boolean sent1939OilTemp = false, sent1939InletTemp = false, sent1939TransFluids = false;
		boolean sentJ1587OilTemp = false, sentJ1587CoolantTemp = false, sentJ1587InletTemp = false, sentJ1587TransTemp = false;
		boolean sentOBDOilTemp = false, sentOBDCoolantTemp = false, sentOBDintakeTemp = false;
		long originalInterval;
		RequestTypes requestType;
		
		if (!connected)
			return false;

		originalInterval = adjustInterval(retrievalMethod, interval);
		requestType = requestTypeForMethod(originalInterval, retrievalMethod);
		if (!J1939.paused)
		{
			sent1939OilTemp = j1939.request(J1939.Sources.Engine, J1939.PGNs.EngineTemp, originalInterval, requestType, false);
			sent1939InletTemp = j1939.request(J1939.Sources.Engine, J1939.PGNs.InletExhaustCond, originalInterval, requestType, false);
			sent1939TransFluids = j1939.request(J1939.Sources.Global, J1939.PGNs.TransmissionFluids, originalInterval, requestType, false);
		}
		if (!J1587.allowRequests)
		{
			sentJ1587OilTemp = j1587.requestPidWithType(J1587.MIDs.Engine, J1587.PIDs.OilTemp, originalInterval, requestType, false);
			sentJ1587CoolantTemp = j1587.requestPidWithType(J1587.MIDs.Engine, J1587.PIDs.CoolantTemp, originalInterval, requestType, false);
			sentJ1587InletTemp = j1587.requestPidWithType(J1587.MIDs.Engine, J1587.PIDs.IntakeTemp, originalInterval, requestType, false);
			sentJ1587TransTemp = j1587.requestPidWithType(J1587.MIDs.Global, J1587.PIDs.TransTemp, originalInterval, requestType, false);
		}
		if (!OBD2.ready)
		{
			sentOBDOilTemp = obd2.AddPID(OBD2.OBD2Sources.Engine, OBD2.OBD2PIDs.OilTemp, 1000, (int)originalInterval, requestType);
			sentOBDCoolantTemp = obd2.AddPID(OBD2.OBD2Sources.Engine, OBD2.OBD2PIDs.CoolantTemp, 1000, (int)originalInterval, requestType);
			sentOBDintakeTemp = obd2.AddPID(OBD2.OBD2Sources.Engine, OBD2.OBD2PIDs.IntakeTemp, 1000, (int)originalInterval, requestType);
		}

		return (sent1939OilTemp && sent1939InletTemp && sent1939TransFluids) || (sentJ1587OilTemp && sentJ1587CoolantTemp && sentJ1587InletTemp && sentJ1587TransTemp) || (sentOBDOilTemp && sentOBDCoolantTemp && sentOBDintakeTemp);
	}

	public void GetPressures() { GetPressures(RetrievalMethods.OnChange); }
	public boolean GetPressures(RetrievalMethods retrievalMethod)	{	return GetPressures(retrievalMethod, 0); }
	/**
	 * J1939 counts when both PGNs went out, J1587 when both PIDs did, and OBD2 with its single
	 * intake-pressure PID.
	 */
	public boolean GetPressures(RetrievalMethods retrievalMethod, int interval)
	{
		boolean sent1939FluidLength = false, sent1939InletAir = false;
		boolean sentJ1587OilPressure = false, sentJ1587InletAir = false;
		boolean sentOBDIntakePressure = false;
		long originalInterval;
		RequestTypes requestType;
		
		if (!connected)
			return false;

		originalInterval = adjustInterval(retrievalMethod, interval);
		requestType = requestTypeForMethod(originalInterval, retrievalMethod);
		if (!J1939.paused)
		{
			sent1939FluidLength = j1939.request(J1939.Sources.Engine, J1939.PGNs.EngineFluidLevPres, originalInterval, requestType, false);
			sent1939InletAir = j1939.request(J1939.Sources.Engine, J1939.PGNs.InletExhaustCond, originalInterval, requestType, false);
		}
		if (!J1587.allowRequests)
		{
			sentJ1587OilPressure = j1587.requestPidWithType(J1587.MIDs.Engine, J1587.PIDs.OilPressure, originalInterval, requestType, false);
			sentJ1587InletAir = j1587.requestPidWithType(J1587.MIDs.Engine, J1587.PIDs.IntakePressure, originalInterval, requestType, false);
		}
		if (!OBD2.ready)
		{
			sentOBDIntakePressure = obd2.AddPID(OBD2.OBD2Sources.Engine, OBD2.OBD2PIDs.IntakePressure, 1000, (int)originalInterval, requestType);
		}

			return (sent1939FluidLength && sent1939InletAir) || (sentJ1587OilPressure && sentJ1587InletAir) || sentOBDIntakePressure;
	}

	public void GetCoolantLevel() { GetCoolantLevel(RetrievalMethods.OnChange); }
	public boolean GetCoolantLevel(RetrievalMethods retrievalMethod)	{	return GetCoolantLevel(retrievalMethod, 0); }
	/**
	 * There is no OBD2 request for coolant level here.
	 */
	public boolean GetCoolantLevel(RetrievalMethods retrievalMethod, int interval)
	{
		boolean sent1939FluidLength = false, sentJ1587CoolantLevel = false;
		long originalInterval;
		RequestTypes requestType;
		
		if (!connected)
			return false;

		originalInterval = adjustInterval(retrievalMethod, interval);
		requestType = requestTypeForMethod(originalInterval, retrievalMethod);
		if (!J1939.paused)
			sent1939FluidLength = j1939.request(J1939.Sources.Engine, J1939.PGNs.EngineFluidLevPres, originalInterval, requestType, false);
		if (!J1587.allowRequests)
			sentJ1587CoolantLevel = j1587.requestPidWithType(J1587.MIDs.Engine, J1587.PIDs.CoolantLevel, originalInterval, requestType, false);

		return sent1939FluidLength || sentJ1587CoolantLevel;
	}

	public void GetFuelData() { GetFuelData(RetrievalMethods.OnChange); }
	public boolean GetFuelData(RetrievalMethods retrievalMethod)	{	return GetFuelData(retrievalMethod, 0); }
	/**
	 * The cumulative fuel counters use a separate interval. Values from 1 up to minInterval are
	 * raised to minInterval, then anything from 1 to 999 becomes 1000, while 0 and negatives pass
	 * through. Example: 600 with minInterval 500 becomes 1000, and -1 from Synchronized stays -1.
	 */
	public boolean GetFuelData(RetrievalMethods retrievalMethod, int interval)
	{
		boolean sent1939HiResFuelLevel = false, sent1939Fuel2 = false, sent1939DashDisplay = false, sent1939FuelConsumption = false, sent1939IdleOperation = false;
		boolean sentJ1587FuelRate = false, sentJ1587FuelLevel = false, sentJ1587InstFuelEcon = false, sentJ1587AvgFuelEcon = false, sentJ1587Throttle = false, sentJ1587FuelUsed = false, sentJ1587IdleFuelUsed = false;
		boolean sentOBDFuelRate = false, sentOBDFuelLevel = false;
		long originalInterval, originalIntervalForFlags;
		RequestTypes requestType;
		
		if (!connected)
			return false;

		originalInterval = adjustInterval(retrievalMethod, interval);
		requestType = requestTypeForMethod(originalInterval, retrievalMethod);
		
		if (originalInterval <= 0 || originalInterval >= minInterval)
			originalIntervalForFlags = originalInterval;
		else 
			originalIntervalForFlags = minInterval;
		if (originalIntervalForFlags > 0 && originalIntervalForFlags < 1000)
			originalIntervalForFlags = 1000;
		
		if (!J1939.paused)
		{
			sent1939HiResFuelLevel = j1939.request(J1939.Sources.Engine, J1939.PGNs.HiResFuelConsumption, originalInterval, requestType, false);
			sent1939Fuel2 = j1939.request(J1939.Sources.Engine, J1939.PGNs.FuelEconomy, originalInterval, requestType, false);
			sent1939DashDisplay = j1939.request(J1939.Sources.Global, J1939.PGNs.DashDisplay, originalInterval, requestType, false);
			// These overloads take the interval and a flag without a request type.
			sent1939FuelConsumption = j1939.request(J1939.Sources.Engine, J1939.PGNs.FuelConsumption, originalIntervalForFlags, true);
			sent1939IdleOperation = j1939.request(J1939.Sources.Engine, J1939.PGNs.IdleOperation, originalIntervalForFlags, true);
		}
		if (!J1587.allowRequests)
		{
			sentJ1587FuelRate = j1587.requestPidWithType(J1587.MIDs.Engine, J1587.PIDs.FuelRate, originalInterval, requestType, false);
			sentJ1587FuelLevel = j1587.requestPidWithType(J1587.MIDs.Global, J1587.PIDs.FuelLevel, originalInterval, requestType, false);
			sentJ1587InstFuelEcon = j1587.requestPidWithType(J1587.MIDs.Engine, J1587.PIDs.InstFuelEcon, originalInterval, requestType, false);
			sentJ1587AvgFuelEcon = j1587.requestPidWithType(J1587.MIDs.Engine, J1587.PIDs.AvgFuelEcon, originalInterval, requestType, false);
			sentJ1587Throttle = j1587.requestPidWithType(J1587.MIDs.Engine, J1587.PIDs.ThrottlePos, originalInterval, requestType, false);
			sentJ1587FuelUsed = j1587.requestPidWithFlag(J1587.MIDs.Engine, J1587.PIDs.FuelUsed, originalIntervalForFlags, true);
			sentJ1587IdleFuelUsed = j1587.requestPidWithFlag(J1587.MIDs.Engine, J1587.PIDs.IdleFuelUsed, originalIntervalForFlags, true);
		}
		if (!OBD2.ready)
		{
			sentOBDFuelRate = obd2.AddPID(OBD2.OBD2Sources.Engine, OBD2.OBD2PIDs.FuelRate, 1000, (int)originalInterval, requestType);
			sentOBDFuelLevel = obd2.AddPID(OBD2.OBD2Sources.Engine, OBD2.OBD2PIDs.FuelLevel, 1000, (int)originalInterval, requestType);
		}

		return (sent1939HiResFuelLevel && sent1939Fuel2 && sent1939DashDisplay && sent1939FuelConsumption && sent1939IdleOperation) || (sentJ1587FuelRate && sentJ1587FuelLevel && sentJ1587InstFuelEcon && sentJ1587AvgFuelEcon && sentJ1587Throttle && sentJ1587FuelUsed && sentJ1587IdleFuelUsed) || (sentOBDFuelRate && sentOBDFuelLevel);
	}

	public void GetEngineHours() { GetEngineHours(RetrievalMethods.OnChange); }
	public boolean GetEngineHours(RetrievalMethods retrievalMethod)	{	return GetEngineHours(retrievalMethod, 0); }
	/**
	 * Engine hours use the counter interval for every J1939 and J1587 request and the plain
	 * interval for OBD2; the clamp is the same as in GetFuelData.
	 */
	public boolean GetEngineHours(RetrievalMethods retrievalMethod, int interval)
	{
		boolean sent1939Revolutions = false, sent1939IdleOperation = false;
		boolean sentJ1587TotalHours = false, sentJ1587IdleHours = false;
		boolean sentOBDTotalHours = false;
		long originalInterval, originalIntervalForFlags;
		RequestTypes requestType;
		
		if (!connected)
			return false;

		originalInterval = adjustInterval(retrievalMethod, interval);
		if (originalInterval <= 0 || originalInterval >= minInterval)
			originalIntervalForFlags = originalInterval;
		else 
			originalIntervalForFlags = minInterval;
		if (originalIntervalForFlags > 0 && originalIntervalForFlags < 1000)
			originalIntervalForFlags = 1000;

		requestType = requestTypeForMethod(originalInterval, retrievalMethod);
		if (!J1939.paused)
		{
			sent1939Revolutions = j1939.request(J1939.Sources.Engine, J1939.PGNs.EngineHoursRevolutions, originalIntervalForFlags, requestType, true);
			sent1939IdleOperation = j1939.request(J1939.Sources.Engine, J1939.PGNs.IdleOperation, originalIntervalForFlags, requestType, true);
		}
		if (!J1587.allowRequests)
		{
			sentJ1587TotalHours = j1587.requestPidWithType(J1587.MIDs.Engine, J1587.PIDs.TotalHours, originalIntervalForFlags, requestType, true);
			sentJ1587IdleHours = j1587.requestPidWithType(J1587.MIDs.Engine, J1587.PIDs.IdleHours, originalIntervalForFlags, requestType, true);
		}
		if (!OBD2.ready)
			sentOBDTotalHours = obd2.AddPID(OBD2.OBD2Sources.Engine, OBD2.OBD2PIDs.TotalHours, 1000, (int)originalInterval, requestType);

		return (sent1939Revolutions && sent1939IdleOperation) || (sentJ1587TotalHours && sentJ1587IdleHours) || sentOBDTotalHours;
	}

	public void GetTransmissionGears() { GetTransmissionGears(RetrievalMethods.OnChange); }
	public boolean GetTransmissionGears(RetrievalMethods retrievalMethod)	{	return GetTransmissionGears(retrievalMethod, 0); }
	/**
	 * J1939 only: ETC2 from the transmission source.
	 */
	public boolean GetTransmissionGears(RetrievalMethods retrievalMethod, int interval)
	{
		boolean sendCurrentGear1939 = false;
		long originalInterval;
		RequestTypes requestType;
		
		if (!connected)
			return false;

		originalInterval = adjustInterval(retrievalMethod, interval);
		requestType = requestTypeForMethod(originalInterval, retrievalMethod);
		if (!J1939.paused)
			sendCurrentGear1939 = j1939.request(J1939.Sources.Transmission, J1939.PGNs.ETC2, originalInterval, requestType, false);
		return sendCurrentGear1939;
	}

	public void GetBrakeData() { GetBrakeData(RetrievalMethods.OnChange); }
	public boolean GetBrakeData(RetrievalMethods retrievalMethod)	{	return GetBrakeData(retrievalMethod, 0); }
	/**
	 * True for the J1939 brake data, or when all three J1587 brake pressures were sent.
	 */
	public boolean GetBrakeData(RetrievalMethods retrievalMethod, int interval)
	{
		boolean sent1939BrakeData = false, sentJ1587BrakeAppPressure = false, sentJ1587BrakePrimaryPressure = false, sentJ1587BrakeSecondaryPressure = false;
		long originalInterval;
		RequestTypes requestType;
		
		if (!connected)
			return false;

		originalInterval = adjustInterval(retrievalMethod, interval);
		requestType = requestTypeForMethod(originalInterval, retrievalMethod);
		if (!J1939.paused)
			sent1939BrakeData = j1939.request(J1939.Sources.Global, J1939.PGNs.Brakes, originalInterval, requestType, false);
		if (!J1587.allowRequests)
		{
			sentJ1587BrakeAppPressure = j1587.requestPidWithType(J1587.MIDs.Engine, J1587.PIDs.BrakeAppPressure, originalInterval, requestType, false);
			sentJ1587BrakePrimaryPressure = j1587.requestPidWithType(J1587.MIDs.Engine, J1587.PIDs.BrakePrimaryPressure, originalInterval, requestType, false);
			sentJ1587BrakeSecondaryPressure = j1587.requestPidWithType(J1587.MIDs.Engine, J1587.PIDs.BrakeSecondaryPressure, originalInterval, requestType, false);
		}

		return sent1939BrakeData || (sentJ1587BrakeAppPressure && sentJ1587BrakePrimaryPressure && sentJ1587BrakeSecondaryPressure);
	}

	public void GetBatteryVoltage() { GetBatteryVoltage(RetrievalMethods.OnChange); }
	public boolean GetBatteryVoltage(RetrievalMethods retrievalMethod)	{	return GetBatteryVoltage(retrievalMethod, 0); }
	/**
	 * True when any one bus accepted the request.
	 */
	public boolean GetBatteryVoltage(RetrievalMethods retrievalMethod, int interval)
	{
		boolean sent1939BatteryVoltage = false, sentJ1587BatteryVoltage = false, sentOBDBatteryVoltage = false;
		long originalInterval;
		RequestTypes requestType;
		
		if (!connected)
			return false;

		originalInterval = adjustInterval(retrievalMethod, interval);
		requestType = requestTypeForMethod(originalInterval, retrievalMethod);
		if (!J1939.paused)
			sent1939BatteryVoltage = j1939.request(J1939.Sources.Engine, J1939.PGNs.VehicleElectricalPower, originalInterval, requestType, false);
		if (!J1587.allowRequests)
			sentJ1587BatteryVoltage = j1587.requestPidWithType(J1587.MIDs.Engine, J1587.PIDs.Charging, originalInterval, requestType, false);
		if (!OBD2.ready)
			sentOBDBatteryVoltage = obd2.AddPID(OBD2.OBD2Sources.Engine, OBD2.OBD2PIDs.BatteryPotential, 1000, (int)originalInterval, requestType);

		return sent1939BatteryVoltage || sentJ1587BatteryVoltage || sentOBDBatteryVoltage;
	}

	public void GetFaults()
	{
		GetFaults(J1939.Sources.Engine.getValue(), J1587.MIDs.Engine.getValue());
	}
	
	public void GetFaults(J1939.Sources J1939Source, J1587.MIDs J1587MID)
	{
		GetFaults(J1939Source.getValue(), J1587MID.getValue());
	}
	
	/**
	 * Switches fault retrieval on and sends the filters before asking for DM1 and the J1587
	 * diagnostics.
	 */
	public void GetFaults(int J1939Source, int J1587MID)
	{
		if (!connected)
			return;

		faultRetrievalActive = true;
		setupFilters();

		if (!J1939.paused)
			j1939.request(J1939Source, J1939.PGNs.DM1.getValue());
		if (!J1587.allowRequests)
			j1587.requestPid(J1587MID, J1587.PIDs.Diagnostics);
	}

	/**
	 * J1939 faults are cleared with a DM11 request and J1587 faults through clearAllFaults.
	 */
	public void ResetFaults()
	{
		if (!connected)
			return;

		if (!J1939.paused)
			j1939.requestDm11();
		if (!J1587.allowRequests)
			j1587.clearAllFaults();
	}

	/**
	 * A one-off PGN request with interval 0; isBAMRTS also sets up the BAM filters first.
	 */
	public void RequestPGN(int Source, int PGN, boolean IsOnRequestPGN, boolean isBAMRTS)
	{
		if (!connected)
			return;

		monitorPgnInternal(Source, PGN, 0, RequestTypes.OnceOnly, IsOnRequestPGN, isBAMRTS);
	}

	public void RequestPID(int MID, int PID, boolean IsOnRequestPGN)
	{
		if (!connected)
			return;
		j1587.requestPidWithTypeAndId(MID, PID, 0, RequestTypes.OnceOnly, IsOnRequestPGN);
	}

	/**
	 * Defaults: a source value from J1939.Sources, priority 6 and interval 0.
	 */
	public void SendPGN(int PGN, byte[] Data)
	{
		SendPGN(J1939.Sources.RenteDex.getValue(), PGN, (byte)6, Data);
	}

	public void SendPGN(int Source, int PGN, byte[] Data)
	{
		j1939.sendPgn(Source, PGN, 0, (byte)6, Data);
	}

	public void SendPGN(int Source, int PGN, byte Priority, byte[] Data)
	{
		j1939.sendPgn(Source, PGN, 0, Priority, Data);
	}

	public void SendPGN(int Source, int PGN, int Interval, byte[] Data)
	{
		j1939.sendPgn(Source, PGN, Interval, (byte)6, Data);
	}

	public void SendPGN(int Source, int PGN, int Interval, byte Priority, byte[] Data)
	{
		j1939.sendPgn(Source, PGN, Interval, Priority, Data);
	}
	
	/**
	 * Without an interval the PGN is watched on change; with one it is watched on that interval.
	 */
	public void StartMonitoringPGN(int Source, int PGN)
	{
		monitorPgn(Source, PGN, 0, RequestTypes.OnChange, false);
	}
	
	public void StartMonitoringPGN(int Source, int PGN, boolean IsOnRequestPGN)
	{
		monitorPgn(Source, PGN, 0, RequestTypes.OnChange, IsOnRequestPGN);
	}

	public void StartMonitoringPGN(int Source, int PGN, long intervalDuration)
	{
		monitorPgn(Source, PGN, intervalDuration, RequestTypes.OnInterval, false);
	}
	
	public void StartMonitoringPGN(int Source, int PGN, long intervalDuration, boolean IsOnRequestPGN)
	{
		monitorPgn(Source, PGN, intervalDuration, RequestTypes.OnInterval, IsOnRequestPGN);
	}
	
	public void StartMonitoringPGN(int Source, int PGN, long intervalDuration, boolean IsOnRequestPGN, boolean isBAMRTS)
	{
		monitorPgnInternal(Source, PGN, intervalDuration, RequestTypes.OnInterval, IsOnRequestPGN, isBAMRTS);
	}

	/**
	 * IsBAMRTS also removes the transport PGNs that setupJ1939Monitoring added.
	 */
	public void StopMonitoringPGN(int Source, int PGN, boolean IsBAMRTS)
	{
		if (!connected)
			return;
		
		if (IsBAMRTS)
			stopJ1939Monitoring();
		j1939.removePgn(Source, PGN);
	}
	
	public void MonitorPID(int MID, int PID)
	{
		monitorPid(MID, PID, 0, RequestTypes.OnChange, false);
	}

	public void MonitorPID(int MID, int PID, long intervalDuration)
	{
		monitorPid(MID, PID, intervalDuration, RequestTypes.OnInterval, false);
	}

	public void MonitorPID(int MID, int PID, long intervalDuration, boolean IsOnRequestPGN)
	{
		monitorPid(MID, PID, intervalDuration, RequestTypes.OnInterval, IsOnRequestPGN);
	}
	
	public void StopMonitoringPID(int MID, int PID)
	{
		if (!connected)
			return;
		
		j1587.removePid(MID, PID);
	}

	/**
	 * Every error becomes a SystemError state carrying Helper.GetErrorMessage text.
	 */
	protected void reportError(String source, String message, Exception ex)
	{
		String errorMessage = Helper.GetErrorMessage(source, message, ex);
		raiseSystemError(errorMessage);
	}

	/**
	 * Shuts down in order: reading stops, DataThread's loop is told to end and the link closes.
	 * The bus handlers are then disposed, and clearing stateThread ends StateUpdateThread, leaving
	 * any undelivered states behind.
	 */
	public void Dispose()
	{
		waitForDataThread();
		dataThreadRunning = false;
		dataThread = null;
		Disconnect();
		if (j1939 != null)
		{
			j1939.Dispose();
			j1939 = null;
		}
		if (j1587 != null)
		{
			j1587.Dispose();
			j1587 = null;
		}
		if (obd2 != null)
		{
			obd2.Dispose();
			obd2 = null;
		}
		if (ELD != null)
			ELD = null;
		stateThread = null;
	}

	/**
	 * timeoutActive is set last so that DataThread never sees an armed timeout paired with an old
	 * start time or duration.
	 */
	private void startTimeout(long duration)
	{
		Helper.Sleep(1);
		timeoutDuration = duration;
		retrievalStartTime = Helper.GetDateTimeNowMs();
		timeoutActive = true;
	}
	
	/**
	 * One-shot task. If BusyWaitTimer was cleared it does nothing; while the adapter is busy it
	 * schedules another try 2 s later on the same timer; otherwise it sends GetVersion again.
	 */
	private class BusyWaitTask extends TimerTask
	{
		@Override
		public void run()
		{
			if (BusyWaitTimer == null)
				return;
			if (BusyWaitTime > 0)
				BusyWaitTimer.schedule(new BusyWaitTask(), 2000, Long.MAX_VALUE);
			else
				sendGetVersion();
		}
	}

	/**
	 * Sends Heartbeat each second, but only while connected and while the adapter is not busy.
	 * heartbeatBusy skips a tick while a send is still marked in progress and is reset if sending
	 * throws.
	 */
	private class HeartbeatTask extends TimerTask {
		@Override
		public void run() {
			try
			{
				if (!connected)
					return;
				if (BusyWaitTime > 0)
					return;
				if (heartbeatBusy)
					return;
				heartbeatBusy = true;
				sendCommand(BFIDs.Heartbeat);
				heartbeatBusy = false;
			}
			catch (Exception e)	{ heartbeatBusy = false; }
		}
	}

	/**
	 * The reader loop. While dataReadActive is set, it checks the timeout, handles one available
	 * packet, lets Comm check its send buffer and sleeps 10 ms; otherwise it idles in 10 ms steps.
	 * Any exception ends the thread, and it is reported only if the thread was still meant to run.
	 */
	private class DataThread extends Thread
	{
		@Override
		public void run()
		{
			try
			{
				dataThreadRunning = true;
				while (dataThreadRunning)
				{
					while (dataReadActive)
					{
						dataReadIdle = false;
						if (timeoutActive)
						{
							elapsedTime = Helper.TimeDiff(retrievalStartTime);
							if (elapsedTime > timeoutDuration)
							{
								timeoutActive = false;
								// Example: if the GetVariables reply has not arrived 21 s after
								// Connected, the duration is 21000, not OneMinute, so
								// AdapterTimeout is queued.
								if (timeoutDuration == Const.OneMinute)
								{
									if (Comm.IsConnecting)
										startTimeout(Const.OneMinute);
									else
										setConnectionState(ConnectionStates.BluetoothTimeout);
								}
								else
									setConnectionState(ConnectionStates.AdapterTimeout);
							}
						}
						
						if (Comm != null)
						{
							// A failed packet stops reading until enableDataRead runs again, from
							// tryConnect or a Reconnected state.
							if (Comm.IsDataAvailable())
								if (!processAdapterData())
									dataReadActive = false;
							if (Comm != null) // Check again, Comm may have been cleared meanwhile
								Comm.CheckSendBuffer();
						}
						Helper.Sleep(10);
					}

					dataReadIdle = true;
					Helper.Sleep(10);
				}
			}
			catch (Exception e)
			{
				if (dataThreadRunning)
					reportException("RenteDex.GetDataThread", e);
			}
			finally
			{
				dataReadIdle = true;
				dataThreadRunning = false;
			}
		}
	}
	
	/**
	 * Delivers queued states to the Handler one at a time, in order. It peeks at the head, stores
	 * it as the current state, posts it and waits up to 500 ms in 10 ms steps for the Handler to
	 * take it; only then is the state removed from the queue. An untaken post is withdrawn and
	 * sent again on the next pass, and once the retry budget runs out the state is dropped.
	 */
	private class StateUpdateThread extends Thread
	{
		@Override
		public void run()
		{
			int timeoutRemaining = EventHandlerRetry;
			
			try
			{
				while (stateThread == this)
				{
					if (!stateQueue.isEmpty())
					{
						Message stateMessage;
						stateMessage = stateQueue.peek();
						if (stateMessage != null)
						{
							connectionState = ConnectionStates.values()[stateMessage.what];
							connectionMessage = (String)stateMessage.obj;
							stateHandler.obtainMessage(connectionState.ordinal(), connectionMessage).sendToTarget();
							// hasMessage becomes true once the Handler no longer holds the post,
							// which means it was taken.
							boolean hasMessage = !stateHandler.hasMessages(connectionState.ordinal(), connectionMessage);
							if (!hasMessage)
							{
								for (int i = 0; i < EventHandlerDelay; i = i + 10)
								{
									if (hasMessage)
										break;
									else
										Helper.Sleep(10);
									hasMessage = !stateHandler.hasMessages(connectionState.ordinal(), connectionMessage);
								}
								if (!hasMessage)
								{
									Helper.LogMessage("RenteDex UpdateStateThreading, ***** Missing State=" + connectionState + " *****");
									stateHandler.removeMessages(connectionState.ordinal(), connectionMessage);
									timeoutRemaining = timeoutRemaining - EventHandlerDelay;
									if (timeoutRemaining <= 0)
									{
										Helper.LogMessage("RenteDex UpdateStateThreading, ***** Ignoring State=" + connectionState + " *****");
										hasMessage = true;
										timeoutRemaining = EventHandlerRetry;
									}
								}
							}
							if (hasMessage)
								stateQueue.poll();
						}
					}
					Helper.Sleep(1);
				}
			}
			catch (Exception ex)
			{
				reportDataError("RenteDex.UpdateStateThreading", ex);
			}
		}
	}

	/**
	 * Maps each source to the code that CreateSerialNo adds as the last part of the serial stamp.
	 */
	private enum DeviceIdSource
	{
		RenteDex_App(0),
		Tate_Spokane(1),
		API(2),
		None(255);

		private int value;
		
		DeviceIdSource(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}
	
	/**
	 * Holds one received J1939 message with an 8-byte data array; each constructor creates a
	 * static instance.
	 */
	public class ReceivedPGN
	{ 
		public int PGN, Source;
		public byte[] Data = new byte[8];
	}

	public class ReceivedPID
	{ 
		public int MID, PID;
		public byte[] Data = new byte[8];
	}

	/**
	 * forValue indexes by ordinal, so the Fill entries hold positions 4 to 11, and a code above 11
	 * throws, which processAdapterData catches.
	 */
	protected enum MessageIds
	{
		None,
		Reboot,
		Notification,
		DebugNotification,
		Fill3,
		Fill4,
		Fill5,
		Fill6,
		Fill7,
		Fill8,
		Fill9,
		Fill10;
		
		public static MessageIds forValue(int value)
		{
			return values()[value];
		}
	}

	/**
	 * forValue searches by code and returns Unknown for any code that is not listed.
	 */
	protected enum RebootReasons
	{
		User(0),
		LowMemory(1),
		Heartbeat(2),
		CommError(3),
		Exception(4),
		InputChecksum(5),
		ReplyBufferFull(6),
		CANSendTimeout(7),
		CANFilterOverflow(8),
		J1708CommBufferFull(9),
		J1708MessageBufferFull(10),
		MaxNotifications(11),
		IgnoreBusChange(12),
		Unknown(99);

		private int value;

		RebootReasons(int value)
		{
			this.value = value;
		}
		
		public static RebootReasons forValue(int value)
		{
			for (RebootReasons reason : values())
				if (reason.value == value)
					return reason;
			return Unknown;
		}
	}

	/**
	 * The ordinals double as a bit set: 0 none, 1 J1708, 2 J1939, 3 both; forValue indexes
	 * values() directly.
	 */
	protected enum IgnoreDatabuses
	{
		None,
		J1708, 
		J1939,
		Both;

		public static IgnoreDatabuses forValue(int value)
		{
			return values()[value];
		}
	}

	/**
	 * Packet ids. Outgoing packets cast the value to a byte, so ids above 127 become negative
	 * bytes; 255, for example, becomes -1. Incoming ids are widened back to 0 to 255 before
	 * forValue, which returns null for unlisted values.
	 */
	protected enum BFIDs
	{
		GetVersion(0),
		GetCANAvailable(1),
		GetSleepMode(2),
		GetLedBrightness(3),
		GetPerformanceMode(4),
		CANStarting(5),
		GetMessage(6),
		GetJ1708Available(7),
		AppIsConnected(8),
		IsConnected(129),
		Authenticate1(130),
		BusyWait(131),
		Disconnect(132),
		SendPGN(133),
		ClearData(134),
		SetPerformanceMode(135),
		SetSerialNo(138),
		SetSecurity1(139),
		SetSleepMode(140),
		SetLedBrightness(141),
		SetHeartbeatTimeout(142),
		GetAdapterSource(143),
		SetAdapterSource(144),
		GetTime(145),
		SetTime(146),
		AddPGN(148),
		RemovePGN(149),
		PGNData(151),
		SendPID(152),
		PIDData(154),
		AddPID(155),
		RemovePID(156),
		AppVersion(157),
		FilterBAMPGNs(158),
		FilterBAMSources(159),
		ELDStartup(160),
		StartELD(161),
		StopELD(162),
		ResetELD(163),
		DeleteELD(164),
		SecureELD(165),
		GetELDData(166),
		GetELDState(167),
		StreamELDData(168),
		WriteELDData(169),
		SetSecurity2(170),
		Authenticate2(171),
		AddOBD(172),
		RemoveOBD(173),
		OBDData(174),
		SendOBD(175),
		SetCANBus(176),
		GetHeartbeatOnOff(197),
		SetHeartbeatOnOff(198),
		GetNotificationsOnOff(199),
		SetNotificationsOnOff(200),
		GetVariables(206),
		SetVariables(207),
		GetIgnoreDatabus(208),
		SetIgnoreDatabus(209),
		ResetFactorySettings(211),
		SetCanAvailablePGN(213),
		J1708Restarting(214),
		Reboot(215),
		IsRebooting(216),
		Set500kBus(218),
		SetKeepJ1708PortOpen(221),
		SuspendJ1708(222),
		GetDisconnectedReboot(223),
		SetDisconnectedReboot(224),
		AssemblyTest(225),
		Test(254),
		Heartbeat(255);

		private int value;

		BFIDs(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}

		public static BFIDs forValue(int value)
		{
			for (BFIDs bfid : values())
				if (bfid.value == value)
					return bfid;
			return null;
		}
	}
}
