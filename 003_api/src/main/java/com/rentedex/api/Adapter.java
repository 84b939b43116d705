/*
 * Connects to a vehicle data adapter through Comm, reads its replies, and reports every change to
 * the caller's Handler as an empty message; the caller then reads the public fields and the static
 * ConnectionState. Comm's connection events reach ConnectionHandler, while a background
 * GetDataThread polls Comm, decodes each message by its first byte in GetData, and enforces the
 * connection wait limits. Reconnection, periodic restarts and heartbeats run on java.util.Timer
 * tasks that call back into Connect and Comm.SendData. Connect must come first: it starts the
 * adapter session and lets the data thread begin processing. The Get… data methods ask the J1939
 * and J1587 objects to monitor parameters, skipping a bus according to IgnoreDatabus.
 */
package com.rentedex.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class Adapter
{
    public final static String DefaultName = "RenteDex";

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Constants and enums
    //////////////////////////////////////////////////////////////////////////////////////////////
    private final long CommWaitTime = 60000;
    /**
     * CommWaitTime (60 s) bounds a connection attempt and DataWaitTime (10 s) bounds the wait for
     * the Version reply after Comm connects. The data thread tells the two apart by checking
     * whether MaxWaitTime equals CommWaitTime.
     */
    private final long DataWaitTime = 10000;

    /**
     * Values are written to the static ConnectionState by this class and, going by
     * ConnectionHandler's switch, also by Comm. Each change is followed by a message to the
     * caller's Handler.
     */
    public enum ConnectionStates
    {    	
    	NotConnected,	
    	Connecting,	
    	Connected,	
    	Disconnecting,	
    	Disconnected,	
    	Reconnecting,	
    	Reconnected,	
    	NotReconnected,	
    	DataError,	
    	CommTimeout,	
    	ConnectTimeout,	
    	AdapterTimeout,
    	SystemError
    }

    public enum RebootReasons
    {
        User,
        LowMemory,
        Heartbeat,
        None;

        /**
         * Indexes by ordinal, so 0 gives User and 3 gives None. Any other value, including a
         * negative byte, throws ArrayIndexOutOfBoundsException, which GetData catches and reports
         * through RaiseException.
         */
        public static RebootReasons forValue(int Value)
        {
            return values()[Value];
        }
    }

    /**
     * Message IDs sent as the first byte of outgoing data and matched against the first byte of
     * incoming data; several, such as GetSleepMode, serve as both request and reply. When sent,
     * values above 0x7F are cast to a negative byte with the same bits, for example 0xD1 becomes
     * -47.
     */
    public enum BFIDs
    {
        Version(0),
        IsConnected(0x81),
        IsSleeping(0x82),
        BusyWait(0x83),
        Disconnect(0x84),
        SendSyncMessage(0xD5),
        
        CANAvailable(0x01),
        J1708Available(0x07),
        GetAdapterName(0x04),
        GetPassword(0x05),
        SetSecurity(0x8B),
        AddPGN(0x94),
        RemovePGN(0x95),
        SendPGN(0x85),
        PGNData(0x97),
        AddPID(0x9B),
        RemovePID(0x9C),
        SendPID(0x98),
        PIDData(0x9A),
        J1708Restarting(0xD6),
        ClearData(0x86),
        GetSleepMode(0x02),
        SetSleepMode(0x8C),
        GetLedBrightness(0x03),
        SetLedBrightness(0x8D),
        GetIgnoreDatabus(0xD0),
        SetIgnoreDatabus(0xD1),
        GetUserData(0x91),
        GetNextData(0x92),
        SaveUserData(0x93),
        ErrorMessage(0x06),
        ClearErrorMessage(0x8E),
        Reboot(0xD7),
        IsRebooting(0xD8),
        Heartbeat(0xFF);

        private int value;

        private BFIDs(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        /**
         * Linear search over all constants that returns the first match, or null for an unknown
         * ID, which GetData then ignores.
         */
        public static BFIDs forValue(int BFID)
        {
            for (BFIDs id : values())
            {
                if (id.getValue() == BFID)
                    return id;
            }

            return null;
        }
    }

    public enum SleepModes
    {
    	NoSleep,
    	WakeOnKey,
    	WakeOnApp;

        /**
         * Same ordinal indexing as RebootReasons.forValue: 0 is NoSleep and 2 is WakeOnApp, and
         * out-of-range values throw.
         */
        public static SleepModes forValue(int Value)
        {
            return values()[Value];
        }
    }

    public enum IgnoreDatabuses
    {
    	None,
    	J1708,
    	J1939,
    	Both;

        public static IgnoreDatabuses forValue(int Value)
        {
            return values()[Value];
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Callbacks variables
    //////////////////////////////////////////////////////////////////////////////////////////////
    private Handler AdapterHandler;
    public int Version = 1;

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Public variables
    //////////////////////////////////////////////////////////////////////////////////////////////
	//Communication objects
	public Comm Comm;
	public J1939 J1939_2;
    public GetDataThread GetData;
    public J1587 J1587_2;
	
	/**
	 * Filled from the Version reply as "major.minor" strings of signed byte values.
	 */
	public String FWVersion = "";
	public String HWVersion = "";
	public String SerialNo = "";
	public Long SerialNumber;
	public boolean IsCANAvailable = false;
	public boolean IsConnected = false;
	/**
	 * Reset at the start of each GetData call and set only when a PGN or PID message actually
	 * changed data. The caller therefore sees true only in the notification that follows that
	 * message.
	 */
	public boolean IsTruckDataChanged = false;
	public boolean IsFaultDataChanged = false;
	public int LedBrightness;
	public boolean IgnoreJ1939;
	public boolean IgnoreJ1708;
	public byte ErrorNo;
	public String ErrorMessage = "";
	/**
	 * Static, so every Adapter instance shares and overwrites one state value.
	 */
	public static ConnectionStates ConnectionState = ConnectionStates.NotConnected;
	/**
	 * Counts received heartbeats and wraps from 999 back to 0, so it stays within 0 to 999.
	 */
	public int HeartbeatCount;

	// Threading variables
	private volatile boolean GetDataThreadRunning = false;	
	/**
	 * Running keeps the thread alive, Started lets its inner polling loop run, and Stopped is set
	 * by the thread once that inner loop has exited. StopDataThread waits for Stopped.
	 */
	private volatile boolean GetDataThreadStarted = false;
    private volatile boolean GetDataThreadStopped = true;

    // Connection variables
    private long WaitTime = com.rentedex.api.Helper.GetDateTimeNow();
    /**
     * Set together with WaitTime and IsWaitingForConnection by SetWaitForConnection; the data
     * thread compares elapsed time against it.
     */
    private long MaxWaitTime;
    private boolean IsWaitingForConnection;
    public String ReconnectReason = "";
    private Timer ReconnectBootTimer = null;
    private Timer ReconnectFailTimer = null;
    public Boolean IsReconnecting = false;
    /**
     * Reconnect waits 10 s before reconnecting, and each reconnect attempt is then given 30 s
     * before ReconnectTimeout checks its outcome.
     */
    private final long ReconnectAdapterValue = 10000;
    private final long ReconnectTimeoutValue = 30000;
    /**
     * Repeats Connect every RestartInterval ms after a disconnect, until a Version reply cancels
     * it. An interval of 0 disables it.
     */
    private Timer RestartTimer;
    public boolean IsRestarting;
    public long RestartInterval;

    private Timer HeartbeatTimer;
    /**
     * Milliseconds both before the first heartbeat and between heartbeats.
     */
    private int HeartbeatTime = 5000;

    // Exception variables
    public String ExceptionLocation = "";
    public String ExceptionMessage = "";
    public Exception Exception = null;
    
    // Public static variables
    public static IgnoreDatabuses IgnoreDatabus;
    /**
     * Static like ConnectionState. IgnoreDatabus is written by SetIgnoreDatabus and the
     * GetIgnoreDatabus reply, and is read by every Get… data method.
     */
    public static SleepModes SleepMode;

    //Background thread that polls Comm for data and checks connection timeouts
    public class GetDataThread extends Thread
    {
    	public GetDataThread() { }


        /**
         * Started once by the constructor and runs until an exception ends it. While
         * GetDataThreadStarted is false it idles in 10 ms sleeps, which lets Connect and
         * Disconnect pause and resume polling without creating a new thread.
         */
        public void run()
        {
        	try
        	{
        		GetDataThreadRunning = true;
    
        		while (GetDataThreadRunning)
        		{
        			 while (GetDataThreadStarted)
            		 {
                		//Check waittimes
                		if (IsWaitingForConnection)
                		{
                			// Example: after Connect sets MaxWaitTime to 60000, the first pass
                			// more than 60000 ms later clears the wait. It then either extends it
                			// for another 60 s while Comm is still connecting, or reports
                			// ConnectTimeout.
                			if (Helper.TimeDiff(WaitTime) > MaxWaitTime)
                			{
                				IsWaitingForConnection = false;
                				// Any other limit can only be DataWaitTime, so an expiry means
                				// Comm connected but no Version reply arrived within 10 s.
                				if (MaxWaitTime == CommWaitTime)
                				{
	                				if (Comm.IsConnecting)          					
	                					SetWaitForConnection(CommWaitTime);
	                				else
	                				{
	                					ConnectionState = ConnectionStates.ConnectTimeout;               					
		                				AdapterHandler.obtainMessage().sendToTarget();
	                				}
                				}
                				else
                				{
	                				ConnectionState = ConnectionStates.AdapterTimeout;
                					AdapterHandler.obtainMessage().sendToTarget();
                				}
                			}
                		}
	        			
	                	//Check for data or timeouts
	                	if (Comm != null)
	                	{
	                		//Received data should be immediately processed until none is left
	                		if (Comm.IsDataAvailable())
	                		{
	                			// A false result (no data or an exception) stops the inner loop
	                			// until StartDataThread sets the flag again.
	                			if (!GetData())
                                    GetDataThreadStarted = false;
	                		}
	                		else if (IsConnected && Comm.IsTimedOut())
	                		{
	                			// The timeout is only checked while no data is waiting and the
	                			// adapter has already sent its Version reply.
	                			AdapterDataError("Timeout");
	                			// Leaves the inner loop for this pass only. GetDataThreadStarted
	                			// stays true, so polling resumes after the outer loop's 10 ms
	                			// sleep.
	                			break;
	                		}
	                		
	                		// Runs on every pass, after any received data has been handled.
	                		Comm.CheckSendBuffer();
	                	}
	                	
	                	Thread.sleep(10);

            		 }
        			 
        			// Signals StopDataThread, which sleeps until it sees this flag.
        			GetDataThreadStopped = true;

        			Thread.sleep(10);
        		}
    		}
        	catch (Exception ex)
        	{
        		// An exception ends the thread for good, because the finally block clears
        		// GetDataThreadRunning and nothing starts a new thread. StopDataThread then stops
        		// waiting because Running is false.
        		if (GetDataThreadRunning)
        			RaiseException("BFAdapter.GetDataThread", ex);
        	}
        	finally
        	{
                GetDataThreadStopped = true;
        		GetDataThreadRunning = false;
        	}
        }        
    }
    
    /**
     * Receives Comm's connection callbacks via the Handler's no-argument constructor. That binds
     * it to the Looper of the thread that constructs the Adapter, so the cases below run there and
     * not on the data thread.
     */
    private final Handler ConnectionHandler = new Handler()
    {
    	@SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg)
    	{
    		try
    		{    
	            // States without a case, such as Connecting, are just forwarded to the caller's
	            // Handler at the end.
	            switch (ConnectionState)
	            {
	                case Connected:

	                	// IsConnected only becomes true on the Version reply, so a plain Comm
	                	// connection first gets the 10 s data wait.
	                	if (!IsConnected)
	                    {
	                		//Comm has connected - wait another 10 secs for the adapter data
	                		SetWaitForConnection(DataWaitTime);
	                    }
	                	else
		                	IsWaitingForConnection = false;
	                	
	                	// Restarts Comm's idle timer so the data thread's IsTimedOut check counts
	                	// from this connection.
	                	Comm.ResetTimeOut();

	                	// Returns early because AdapterReconnected already posts its own
	                	// Reconnected notification.
	                	if (IsReconnecting)
	                	{
	                		AdapterReconnected();
	                		return;
	                	}
	
	                    break;
	
	                case Disconnecting:	
	                	IsWaitingForConnection = false;
	                    break;
	
	                // Both cases clear the wait so the data thread raises no timeout, then may
	                // start the restart timer.
	                case Disconnected:	
	                case CommTimeout:
	                	IsConnected = false;
	                	IsWaitingForConnection = false;

	                    AdapterNotConnected();
	                    break;
	                
	                // Reboots the adapter and schedules a reconnect, exactly as the data thread
	                // does on a receive timeout.
	                case DataError:
	                	IsConnected = false;
	                	AdapterDataError("Error");	                	
		    			break;
	
	                // Copies Comm's exception details into this object's exception fields and
	                // reports SystemError.
	                case SystemError:
	                	IsConnected = false;
	                	IsWaitingForConnection = false;
	                	RaiseException(Comm.ExceptionLocation, Comm.ExceptionMessage, Comm.Exception);
	                	break;
	            }
	        
	            // Forwards the current state to the caller. An exception above skips this, so that
	            // message is silently dropped.
	            AdapterHandler.obtainMessage().sendToTarget();
    		}
    	    catch (Exception e)
    	    {
    	        return;
    	    }
         }      
    };

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Public methods
    //////////////////////////////////////////////////////////////////////////////////////////////

    public Adapter(Context context, Handler AdapterHandler)
    {
    	//Set up handlers - one for Adapter callback and one for Comm callback
    	this.AdapterHandler = AdapterHandler;
    	// Comm reports connection events to ConnectionHandler; the caller's Handler only ever
    	// receives messages posted by this class.
    	Comm = new Comm(context, 
    			ConnectionHandler); //Connection's callback goes back to this class, and not to the user's main class
    	
    	if (GetData == null)
    	{
    		GetData = new GetDataThread();
    		// The thread starts idle and begins polling only when Connect calls StartDataThread.
    		GetData.start();
    	}
    	
    	// Both protocol objects share the same Comm and receive this Adapter, so their data
    	// arrives through GetData's PGNData and PIDData cases.
    	J1939_2 = new J1939(context, this, Comm); //J1939's callback goes back to this class, and not to the user's main class
    	J1587_2 = new J1587(context, this, Comm);
    }
    
    /**
     * Also called by the restart and reconnect timer tasks, so it can run on a Timer thread.
     */
    public void Connect()
    {
    	IsConnected = false;
		SetWaitForConnection(CommWaitTime); //Have max 60 secs for connection
    
    	// On failure the data thread stays paused, and the caller is told only through whatever
    	// states Comm itself reports.
    	if (!Comm.Connect())
    		return;
    
    	// The bus filter is sent to the adapter on every connection.
    	SetIgnoreDatabus();
    	StartDataThread();  //The data thread now starts processing received data
    }

	/**
	 * Records the limit and the start time and then raises the flag the data thread checks. The
	 * value passed also decides which timeout state an expiry produces.
	 */
	private void SetWaitForConnection(long MaxWaitTime)
	{
	    try
		{
            Thread.sleep(1);
            this.MaxWaitTime = MaxWaitTime;
            WaitTime = com.rentedex.api.Helper.GetDateTimeNow();
            IsWaitingForConnection = true;
		}
		catch (Exception e) {}
	}
    
    /**
     * Runs on the data thread when the first Version reply after a connect arrives.
     */
    private void AdapterConnected()
    {
    	IsConnected = true;
    	IsWaitingForConnection = false;
    	Comm.ClearData();
    	
    	// A successful connection ends the periodic restart. Passing false cancels the timer
    	// whatever RestartInterval is.
    	if (IsRestarting)
    	{
	    	IsRestarting = false;
	    	CancelRestartTimer(false);
    	}
    	
    	//Start the heartbeat process, after stopping one that a reconnect left running
    	if (HeartbeatTimer != null)
    		HeartbeatTimer.cancel();
    	// First heartbeat 5000 ms after connecting, then every 5000 ms.
    	HeartbeatTimer = new Timer();
    	HeartbeatTimer.schedule(new HeartbeatTick(), HeartbeatTime, HeartbeatTime);
    }
    
    /**
     * Starts at most one restart cycle: IsRestarting blocks another until AdapterConnected clears
     * it. Example: RestartInterval 30000 calls Connect at 30 s, 60 s and so on.
     */
    private void AdapterNotConnected()
    {
    	if (RestartInterval > 0 && !IsRestarting)
    	{
    		IsRestarting = true;
	    	CancelRestartTimer(false); // Safety
            RestartTimer = new Timer();
            RestartTimer.schedule(new RestartAdapter(), RestartInterval, RestartInterval);
    	}
    }
       
    public void Disconnect()
    {
        Disconnect(false);
    }

    /**
     * Stops timers before stopping the data thread and closing Comm, so no timer task calls
     * Connect or sends data partway through. With WaitForDisconnect the value is passed on to
     * Comm.Disconnect.
     */
    public void Disconnect(boolean WaitForDisconnect)
    {
        try
        {
        	// Passing true keeps a scheduled restart alive when RestartInterval is non-zero.
        	CancelRestartTimer(true);	
            CancelReconnectTimers();

            if (HeartbeatTimer != null)
            {
                HeartbeatTimer.cancel();
                HeartbeatTimer = null;
            }

            // Called from the data thread (through ReconnectAdapter), this does not wait for the
            // loop to exit.
            StopDataThread();
            Comm.Disconnect(WaitForDisconnect);
        }
        catch (Exception ex)
        {
            RaiseException("BFAdapter.Disconnect", ex);
        }
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////
	// Private methods
	//////////////////////////////////////////////////////////////////////////////////////////////
	
    private void AdapterDataError(String DataError)
    {
    	// Reached from the data thread on a receive timeout and from ConnectionHandler on
    	// DataError. The reboot request is sent before Comm is disconnected.
    	RebootAdapter(); // Reboot the adapter and reconnect
    	Reconnect("Adapter Data " + DataError);
    }

	/**
	 * Runs on the data thread from the IsRebooting message. Disconnect clears
	 * GetDataThreadStarted, so polling pauses once GetData returns and resumes when
	 * StartReconnecting calls Connect.
	 */
	private void ReconnectAdapter(String Reason)
	{
		Disconnect(); //Unused timers and threads must be stopped, and resources freed
		Reconnect(Reason); //Triggered by a message to say the adapter is rebooting
	}
	
    /**
     * Shared by the data-error and reboot paths. It leaves the previous session closed and hands
     * the retry to two chained Timer tasks.
     */
    private void Reconnect(String Reason)
    {
    	ReconnectReason = Reason;
    	Comm.Disconnect();
    	IsConnected = false;
    	IsReconnecting = true;
    	CancelReconnectTimers();
    	ReconnectBootTimer = new Timer();
    	// A period of Long.MAX_VALUE means the task effectively runs once, 10 s from now.
    	ReconnectBootTimer.schedule(new StartReconnecting(), ReconnectAdapterValue, Long.MAX_VALUE); //Wait x secs then reconnect
    	ConnectionState = ConnectionStates.Reconnecting;
    	// ReconnectReason is readable by the caller when this Reconnecting notification arrives.
    	AdapterHandler.obtainMessage().sendToTarget();
    }
    
    /**
     * Called from ConnectionHandler when Comm reports Connected while IsReconnecting is set.
     */
    private void AdapterReconnected()
    {
    	IsReconnecting = false;
    	CancelReconnectTimers();

        ConnectionState = ConnectionStates.Reconnected;
    	AdapterHandler.obtainMessage().sendToTarget();
    }
    
    private void AdapterNotReconnected()
    {
    	IsReconnecting = false;
    	CancelReconnectTimers();
    	    
    	// A failed reconnect falls back to the periodic restart when RestartInterval is above
    	// zero.
    	AdapterNotConnected();
    	ConnectionState = ConnectionStates.NotReconnected;
    	AdapterHandler.obtainMessage().sendToTarget();
    }
       
	/**
	 * Exceptions, including an interrupted sleep, are swallowed, and a timer that was not reached
	 * by then stays scheduled. Setting the fields to null lets repeated calls skip them.
	 */
	private void CancelReconnectTimers()
	{
	    try
		{
			if (ReconnectBootTimer != null)
			{
				// Each cancel is preceded by a 10 ms pause; cancel stops further runs, and purge
				// drops the cancelled tasks from the timer's queue.
				Thread.sleep(10);
                ReconnectBootTimer.cancel();
                ReconnectBootTimer.purge();
				ReconnectBootTimer = null;
			}
			
			if (ReconnectFailTimer != null)
			{
				Thread.sleep(10);
                ReconnectFailTimer.cancel();
                ReconnectFailTimer.purge();
				ReconnectFailTimer = null;
			}
		}
		catch (Exception ex) {}
	}

    
	/**
	 * The timer is cancelled when CheckInterval is false, or when it is true and RestartInterval
	 * is 0.
	 */
	private void CancelRestartTimer(boolean CheckInterval) //The option to check the interval value allows it to be turned off for scheduled reboots
	{
	    try
		{
			if (RestartTimer != null 
					&& (!CheckInterval 
							|| (CheckInterval && RestartInterval == 0)))
			{
				Thread.sleep(10);
                RestartTimer.cancel();
                RestartTimer.purge();
				RestartTimer = null;
			}
		}
		catch (Exception ex) {}
	}

	/**
	 * Only sets the flag; the data thread enters its inner loop within about 10 ms.
	 */
	private void StartDataThread()
    {
		try
		{
			GetDataThreadStarted = true;
			Thread.sleep(1);		
		}
		catch (Exception ex)
		{
		    return;
		}
    }
  
    private void StopDataThread()
    {
        try
    	{
            // Waits in 100 ms steps until the data thread confirms its inner loop has exited. It
            // does not wait when called from the data thread itself, or when that thread has
            // died.
            if (GetDataThreadStarted)
        	{
                // Clearing the wait first keeps a pending connection timeout from firing once
                // polling is stopped.
                this.IsWaitingForConnection = false;
                this.GetDataThreadStarted = false;
                this.GetDataThreadStopped = false;

                while (!this.GetDataThreadStopped && this.GetDataThreadRunning && Thread.currentThread() != GetData)
                	Thread.sleep(100);
        	}
    	}
    	catch (Exception ex)
    	{
    	    return;
    	}
	}

    /**
     * Called by the data thread for each available message. It returns false only when Comm yields
     * null or an exception occurs, and true otherwise, including for empty, unknown or unhandled
     * IDs such as GetAdapterName.
     */
    public boolean GetData()
    {
    	try
    	{
    		ExceptionLocation = "BFAdapter.GetData";
    		
        	IsTruckDataChanged = false;
        	
        	byte[] MessageData = Comm.GetData();
        	
        	//Check for special conditions
        	if (Comm.WaitingForSyncMessage)
        	{
        		// While Comm expects a sync, the fetched data is not decoded and only the sync
        		// reply is sent.
        		Comm.SendData(BFIDs.SendSyncMessage);
        		return true;
        	}
        	if (MessageData == null)
        		return false;

        	if (MessageData.length == 0)
        		return true;
			
        	// An unknown first byte returns true, so the message is dropped and polling continues.
        	BFIDs PID = BFIDs.forValue(com.rentedex.api.Helper.JavaUnsignedByte(MessageData[0]));
        	
        	if (PID == null)
        		return true;
        	
        	switch (PID)
        	{
        		case Version:
                {
                    // Requires at least 10 bytes. A shorter message throws
                    // ArrayIndexOutOfBoundsException, which the catch reports and which stops
                    // polling.
                    FWVersion = MessageData[1] + "." + MessageData[2];
                    HWVersion = MessageData[3] + "." + MessageData[4];
                    // Bytes 5 to 9 fill the first five slots of an 8-byte buffer, and the last
                    // three stay zero before Helper.BitConverter64 reads it. SerialNo is the
                    // upper-case hex text of that number.
                    byte[] SerialNoBytes = new byte[8];
                    System.arraycopy(MessageData, 5, SerialNoBytes, 0, 5);
                    SerialNumber = com.rentedex.api.Helper.BitConverter64(SerialNoBytes, 0);
                    SerialNo = Long.toHexString(SerialNumber).toUpperCase();
                    
                    if (!IsConnected) //Only do this on connect as there's no separate connection / disconnection message
                    	AdapterConnected();
                    
                    // Sent for every Version reply, not just the first.
                    AdapterHandler.obtainMessage().sendToTarget();
                    break;
                }

                case IsConnected:
                	// Replies to the adapter's IsConnected message by requesting the Version,
                	// whose reply completes the connection.
                	GetVersion();
                    break;

                case IsSleeping:
                	Comm.IsSleeping = true; //Adapter has gone to sleep
                	AdapterHandler.obtainMessage().sendToTarget();
                    break;

                case BusyWait:
                    // A non-zero value pauses HeartbeatTick's sends.
                    Comm.BusyWaitTime = com.rentedex.api.Helper.BytesToUInt16(MessageData, 1);
                    break;
		
                case CANAvailable:
                    IsCANAvailable = com.rentedex.api.Helper.CAN2Bool(MessageData[1]);
                    AdapterHandler.obtainMessage().sendToTarget();
                    break;
			
                case PGNData:
                	// FaultDataChanged is copied only when the protocol object reports a change;
                	// otherwise the previous value remains.
                	if (J1939_2.GetData(MessageData))
                	{
                		IsTruckDataChanged = true;
                        IsFaultDataChanged = J1939_2.FaultDataChanged;
                		AdapterHandler.obtainMessage().sendToTarget();
                	}
                    break;
			
                case PIDData:
                	if (J1587_2.GetData(MessageData))
                	{
                		IsTruckDataChanged = true;
                        IsFaultDataChanged = J1587_2.FaultDataChanged;
                		AdapterHandler.obtainMessage().sendToTarget();
                	}
                    break;
			
                case GetSleepMode:
                    // The raw byte is passed to forValue, so bytes 0x80 to 0xFF arrive as negative
                    // indexes and throw.
                    SleepMode = SleepModes.forValue(MessageData[1]);
                    AdapterHandler.obtainMessage().sendToTarget();
                    break;
			
                case GetLedBrightness:
                    // Signed cast: a byte of 0xC8 gives -56, not 200.
                    LedBrightness = (int)MessageData[1];
                    AdapterHandler.obtainMessage().sendToTarget();
                    break;
			
                case GetIgnoreDatabus:
                    IgnoreDatabus = IgnoreDatabuses.forValue(MessageData[1]);
                    AdapterHandler.obtainMessage().sendToTarget();
                    break;
			
                case ErrorMessage:
                    ErrorNo = MessageData[1];
                    // Text is read from offset 2 by Helper.GetAdapterString.
                    ErrorMessage = Helper.GetAdapterString(MessageData, 2);
                    AdapterHandler.obtainMessage().sendToTarget();
                    break;
			
                case IsRebooting:
                    // Decoded before the flag is set, so a bad reason byte throws before any
                    // reconnect starts.
                    RebootReasons RebootReason = RebootReasons.forValue(MessageData[1]);
                    Comm.IsRebooting = true; //The adapter is rebooting, so the reboot message need not be sent
                    // The flag is set only while ReconnectAdapter runs, because its Comm calls
                    // happen synchronously inside it.
                    ReconnectAdapter(RebootReason.toString());
                    Comm.IsRebooting = false;
                    break;

                case Heartbeat:
                	HeartbeatCount++;
                	// Example: 999 becomes 1000, which exceeds 999, so the count resets to 0.
                	if (HeartbeatCount > 999)
                		HeartbeatCount = 0;
                	AdapterHandler.obtainMessage().sendToTarget();
                	break;
        	}
        	
        	return true;
    	}
    	catch (Exception ex)
    	{
    		// Uses the ExceptionLocation set at the top of this method.
    		RaiseException(ex);
    		return false;
    	}
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //Timed reconnection classes
    ////////////////////////////////////////////////////////////////////////////////////////////////
	
  	private class StartReconnecting extends TimerTask
  	{
  		/**
  		 * Runs once on the boot timer's thread. It starts the 30 s fail timer after Connect
  		 * returns, whether Connect succeeded or not.
  		 */
  		public void run()
  		{
  			Connect();
  			ReconnectFailTimer = new Timer();
  			ReconnectFailTimer.schedule(new ReconnectTimeout(), ReconnectTimeoutValue, Long.MAX_VALUE);
  		}

  	}
  	
	/**
	 * Checks the outcome 30 s after each reconnect attempt: a connection still in progress earns
	 * another 30 s, and anything else reports NotReconnected. A success before then cancels this
	 * timer through AdapterReconnected.
	 */
	private class ReconnectTimeout extends TimerTask
  	{
  		public void run()
  		{
  			if (Comm.IsConnecting)
  			{
  				CancelReconnectTimers();
  				// CancelReconnectTimers above cancelled the timer running this task; the running
  				// task still completes, and a fresh timer carries the next check.
  				ReconnectFailTimer = new Timer();
  	  			ReconnectFailTimer.schedule(new ReconnectTimeout(), ReconnectTimeoutValue, Long.MAX_VALUE);
  			}
  			else
  				AdapterNotReconnected();
  		}
  	}
  		
	private class RestartAdapter extends TimerTask
  	{
  		public void run()
  		{
  			// Repeats on RestartTimer's thread at each interval until AdapterConnected cancels it.
  			Connect();
  		}
  	}

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //Timed heartbeat class
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private class HeartbeatTick extends TimerTask
    {
        public void run()
        {
            try
            {
            	// Sends a heartbeat only when Comm reports no busy wait; exceptions are ignored so
            	// the timer keeps running.
            	if (Comm.BusyWaitTime == 0)	
            		Comm.SendData(BFIDs.Heartbeat);
            }
            catch (Exception ex) {}
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // RenteDex Adapter functions
    //////////////////////////////////////////////////////////////////////////////////////////////
    public void RebootAdapter()
    {
    	// The adapter is expected to report back with IsRebooting, which GetData turns into a
    	// reconnect.
    	Comm.SendData(BFIDs.Reboot);
    }
    public void GetVersion()
    {
        Comm.SendData(BFIDs.Version);
    }

    public void GetSleepMode()
    {
        Comm.SendData(BFIDs.GetSleepMode);
    }

    public void SetSleepMode(SleepModes SleepMode)
    {
    	Adapter.SleepMode = SleepMode;

        byte[] DataBuffer = new byte[2];
        DataBuffer[0] = (byte)BFIDs.SetSleepMode.getValue();
        // Sent as the ordinal, for example WakeOnApp gives [0x8C, 2]. The static SleepMode is
        // updated before the adapter confirms.
        DataBuffer[1] = (byte)SleepMode.ordinal();

        Comm.SendData(DataBuffer);
    }

    public void GetLedBrightness()
    {
        Comm.SendData(BFIDs.GetLedBrightness);
    }

    public void SetLedBrightness(int LedBrightness)
    {
        byte[] DataBuffer = new byte[2];
        DataBuffer[0] = (byte)BFIDs.SetLedBrightness.getValue();
        // Truncated to the low 8 bits, so 300 is sent as 44.
        DataBuffer[1] = (byte)LedBrightness;

        Comm.SendData(DataBuffer);
    }

    public void GetIgnoreDatabus()
    {
        Comm.SendData(BFIDs.GetIgnoreDatabus);
    }
    
    private void SetIgnoreDatabus()
    {
    	IgnoreDatabus = IgnoreDatabuses.None;
    	
    	// Example: IgnoreJ1939 true and IgnoreJ1708 false select J1939, which sends [0xD1, 2];
    	// neither flag gives None (0) and both give Both (3).
    	if (IgnoreJ1939 && IgnoreJ1708)
    		IgnoreDatabus = IgnoreDatabuses.Both;
    	else if (IgnoreJ1939)
    		IgnoreDatabus = IgnoreDatabuses.J1939;
    	else if (IgnoreJ1708)
    		IgnoreDatabus = IgnoreDatabuses.J1708;
    	
    	byte[] DataBuffer = new byte[2];
        DataBuffer[0] = (byte)BFIDs.SetIgnoreDatabus.getValue();
        DataBuffer[1] = (byte)IgnoreDatabus.ordinal();

        Comm.SendData(DataBuffer);
    }

    public void GetErrorMessage()
    {
        Comm.SendData(BFIDs.ErrorMessage);
    }

    public void ClearErrorMessage()
    {
        // Local fields are cleared immediately, without waiting for the adapter to acknowledge.
        ErrorNo = 0;
        ErrorMessage = "";
        Comm.SendData(BFIDs.ClearErrorMessage);
    }
      
    //////////////////////////////////////////////////////////////////////////////////////////////
    // J1939/J1587 Functions
    //////////////////////////////////////////////////////////////////////////////////////////////

    public void GetVIN()
    {
        // Only the exact J1939 or J1708 value skips a bus here and in the other Get… and Remove
        // methods; None or Both lets both requests through.
        if (IgnoreDatabus != IgnoreDatabuses.J1939)
        {
	    	J1939_2.AddReqPGNs();
	        // The extra arguments are passed to J1939.MonitorPGN as given; the J1587 request below
	        // uses 2000 where this uses 5000.
	        J1939_2.MonitorPGN(J1939.Sources.Global, J1939.PGNs.VehicleId, (long)5000, true);
        }
        
        if (IgnoreDatabus != IgnoreDatabuses.J1708)
	        J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.VIN, 2000, true);
    }

    public void RemoveVIN()
    {
        if (IgnoreDatabus != IgnoreDatabuses.J1939)
            J1939_2.RemovePGN(J1939.Sources.Global, J1939.PGNs.VehicleId);
        
        if (IgnoreDatabus != IgnoreDatabuses.J1708)
            J1587_2.RemovePID(J1587.MIDs.Engine, J1587.PIDs.VIN);
    }

    public void GetOdometer()
    {
        if (IgnoreDatabus != IgnoreDatabuses.J1939)
        {
        	J1939_2.MonitorPGN(J1939.Sources.Engine, J1939.PGNs.VehicleDist);
        	J1939_2.MonitorPGN(J1939.Sources.Engine, J1939.PGNs.HiResVehicleDist);
        }
        if (IgnoreDatabus != IgnoreDatabuses.J1708)
        	J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.Distance);
    }

    public void GetEngineData()
    {
        if (IgnoreDatabus != IgnoreDatabuses.J1939)
        {
            J1939_2.MonitorPGN(J1939.Sources.Engine, J1939.PGNs.EEC1);
            J1939_2.MonitorPGN(J1939.Sources.Engine, J1939.PGNs.EEC2);
            J1939_2.MonitorPGN(J1939.Sources.Engine, J1939.PGNs.InletExhaustCond);
            J1939_2.MonitorPGN(J1939.Sources.Engine, J1939.PGNs.InletExhaustCond);
        }
        if (IgnoreDatabus != IgnoreDatabuses.J1708)
        {
            J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.RPM);
            J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.Speed);
            J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.PctLoad);
            J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.PctTorque);
            J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.AccPedPos);
            J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.ThrottlePos);
            J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.IntakeTemp);
            J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.IntakePressure);
        }
    }

    public void GetCruiseControlData()
    {
        if (IgnoreDatabus != IgnoreDatabuses.J1939)
        {
            J1939_2.MonitorPGN(J1939.Sources.Global, J1939.PGNs.CruiseControlVehSpeed);
            J1939_2.MonitorPGN(J1939.Sources.Engine, J1939.PGNs.CruiseControlSpeedSetup, 1000, true);
        }
        if (IgnoreDatabus != IgnoreDatabuses.J1708)
        {
            J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.CruiseControl);
            J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.CruiseSetSpeed);
            J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.CruiseSwitches);
            J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.ParkingBrake);
        }
    }

    public void GetEngineTemps()
    {
        if (IgnoreDatabus != IgnoreDatabuses.J1939)
        	J1939_2.MonitorPGN(J1939.Sources.Engine, J1939.PGNs.EngineTemp);
        if (IgnoreDatabus != IgnoreDatabuses.J1708)
        {
            J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.OilTemp);
            J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.CoolantTemp);
        }
    }

    public void GetEngineFluidData()
    {
        if (IgnoreDatabus != IgnoreDatabuses.J1939)
        	J1939_2.MonitorPGN(J1939.Sources.Engine, J1939.PGNs.EngineFluidLevPres);
        if (IgnoreDatabus != IgnoreDatabuses.J1708)
        {
            J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.OilPressure);
            J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.CoolantLevel);
        }
    }

    public void GetFuelData()
    {
        if (IgnoreDatabus != IgnoreDatabuses.J1939) {
            J1939_2.MonitorPGN(J1939.Sources.Engine, J1939.PGNs.HiResFuelConsumption);
            J1939_2.MonitorPGN(J1939.Sources.Engine, J1939.PGNs.FuelConsumption, 1000, true);
            J1939_2.MonitorPGN(J1939.Sources.Engine, J1939.PGNs.FuelEconomy);
        }
        if (IgnoreDatabus != IgnoreDatabuses.J1708)
        {
            J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.FuelRate);
            J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.InstFuelEcon);
            J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.AvgFuelEcon);
            J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.FuelUsed, 1000, true);
            J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.IdleFuelUsed, 1000, true);
        }
    }

    public void GetEngineHours()
    {
        if (IgnoreDatabus != IgnoreDatabuses.J1939)
        {
            J1939_2.MonitorPGN(J1939.Sources.Engine, J1939.PGNs.EngineHoursRevolutions, 1000, true);
            J1939_2.MonitorPGN(J1939.Sources.Engine, J1939.PGNs.IdleOperation, 1000, true);
        }
        if (IgnoreDatabus != IgnoreDatabuses.J1708)
        {
            J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.TotalHours, 1000, true);
            J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.IdleHours, 1000, true);
        }
    }

    public void GetBrakeData()
    {
        if (IgnoreDatabus != IgnoreDatabuses.J1939)
        	J1939_2.MonitorPGN(J1939.Sources.Global, J1939.PGNs.Brakes);
        if (IgnoreDatabus != IgnoreDatabuses.J1708)
        {
            J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.BrakeAppPressure);
            J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.BrakePrimaryPressure);
            J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.BrakeSecondaryPressure);
        }
    }

    public void GetBatteryVoltage() 
    {
        if (IgnoreDatabus != IgnoreDatabuses.J1939)
        	J1939_2.MonitorPGN(J1939.Sources.Engine, J1939.PGNs.VehicleElectricalPower);
        if (IgnoreDatabus != IgnoreDatabuses.J1708)
        	J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.Charging);
    }

    /**
     * Fault data arrives through the same PGNData and PIDData paths and sets IsFaultDataChanged
     * from the protocol objects.
     */
    public void GetFaults() {
        if (IgnoreDatabus != IgnoreDatabuses.J1939) {
            J1939_2.MonitorPGN(J1939.Sources.Engine, J1939.PGNs.DM1);
        }
        if (IgnoreDatabus != IgnoreDatabuses.J1708) {
            J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.Diagnostics);
        }
    }

	private void RaiseException(String Location, String Message)
	{
		RaiseException(Location, Message, null);
	}
    
	private void RaiseException(String Location, Exception ex)
	{
		RaiseException(Location, "", ex);
	}
	
	private void RaiseException(Exception ex)
	{
		RaiseException(ExceptionLocation, "", ex);
	}
    
	/**
	 * Every overload ends here. It stores the details in the public exception fields and posts
	 * SystemError to the caller's Handler without throwing.
	 */
	private void RaiseException(String Location, String Message, Exception ex)
	{
		ExceptionLocation = Location;
		ExceptionMessage = Message;
		Exception = ex;

        ConnectionState = ConnectionStates.SystemError;
		AdapterHandler.obtainMessage().sendToTarget();
	}
}
