/*
 * Drives one vehicle-data adapter through a Comm link, a background GetDataThread that polls it,
 * and J1939 and J1587 decoders that turn incoming data into truck values. Connect marks a wait,
 * sends the databus-ignore setting and starts the polling loop; each message read is dispatched by
 * its first byte in GetData, which updates public fields and posts an empty message to the
 * caller's AdapterHandler. Comm reports link changes through ConnectionHandler, which, together
 * with java.util.Timer tasks, drives connect timeouts, the periodic restart cycle, reconnects and
 * the heartbeat. The caller learns what changed by reading the static ConnectionState and the
 * public fields after each notification.
 */
package com.rentedex.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class Adapter{
	public int Version = 2;
	private Handler AdapterHandler;
	/**
	 * Static, so it is shared by every Adapter; written by SetSleepMode and by the adapter's
	 * GetSleepMode reply.
	 */
	public static SleepModes SleepMode;
	/**
	 * Static; set from IgnoreJ1939 and IgnoreJ1708 on each Connect and overwritten by the
	 * adapter's GetIgnoreDatabus reply. The Get* request methods read it to decide which bus to
	 * ask.
	 */
	public static IgnoreDatabuses IgnoreDatabus;
	public static final String DefaultName = "RenteDex";
    public String FWVersion = "", HWVersion = "", SerialNo = ""; 
    /**
     * Built from five bytes of the Version reply; SerialNo is its upper-case hex text.
     */
    public Long SerialNumber;
    /**
     * IsTruckDataChanged is cleared at the start of every GetData call, so it only describes the
     * message that raised the latest notification.
     */
    public boolean IsCANAvailable = false, IsTruckDataChanged = false, IsFaultDataChanged = false;
    public byte ErrorNo;
    public String ErrorMessage = "";
    private Timer RestartTimer;
    public boolean IsRestarting;
    /**
     * In milliseconds; 0 turns off the automatic restart cycle and also lets Disconnect cancel a
     * running restart timer.
     */
    public long RestartInterval;
    
    public int LedBrightness;
    
    public J1939 J1939_2;
    public J1587 J1587_2;
    
    //Misc
    public boolean IgnoreJ1939, IgnoreJ1708;
    public int HeartbeatCount;
    
    public Comm Comm;
    
    //Connection Status
    public boolean IsConnected = false;
    /**
     * Static. ConnectionHandler switches on this value rather than on the message it receives, so
     * it must be set before ConnectionHandler is posted to; this class writes it on reconnect,
     * timeout and exception paths.
     */
    public static ConnectionStates ConnectionState = ConnectionStates.NotConnected;
    
    /**
     * ConnectionHandler is a field initializer, so it exists before Comm receives it here. The
     * polling thread starts before the decoders are built, but it idles until Connect sets
     * GetDataThreadStarted.
     */
    public Adapter(Context context, Handler AdapterHandler){
    	this.AdapterHandler = AdapterHandler;
    	Comm = new Comm(context, ConnectionHandler);
    	// The GetData field is null on every new instance, so each Adapter starts its own polling
    	// thread.
    	if(GetData == null){
			GetData = new GetDataThread();
			GetData.start();
    	}
    	
		//Databus data
		J1939_2 = new J1939(context, this, Comm);
		J1587_2 = new J1587(context, this, Comm);
    }

    /**
     * Connect to the adapter.
     */
    public void Connect(){
    	IsConnected = false;
    	// The 60 s connect wait is marked before Comm.Connect is tried; if Comm.Connect returns
    	// false, neither the bus setting is sent nor the polling loop started.
    	SetWaitForConnection(CommWaitTime);
    	if (!Comm.Connect()) return;
    	
    	SetIgnoreDatabus();
    	
    	StartDataThread();
    }
    
    /**
     * Reached from GetData on the first Version reply while IsConnected is false; ends any restart
     * cycle and starts a heartbeat every HeartbeatTime ms.
     */
    private void AdapterConnected(){
    	IsConnected = true;
    	IsWaitingForConnection = false;
    	
    	Comm.ClearData();
    	
    	if(IsRestarting){
    		IsRestarting = false;
    		// Passing false cancels the restart timer whatever RestartInterval is.
    		CancelRestartTimer(false);
    	}
    	
    	// A new heartbeat timer is created on each connect, and an earlier one, left by a
    	// reconnect, is cancelled first.
    	if(HeartbeatTimer != null){
    		HeartbeatTimer.cancel();
    	}
    	HeartbeatTimer = new Timer();
    	HeartbeatTimer.schedule(new HeartbeatTick(), HeartbeatTime, HeartbeatTime);
    }
    
    /**
     * With RestartInterval of 30000, Connect is retried after 30 s and then every 30 s until
     * AdapterConnected cancels the timer; IsRestarting stops a second timer being stacked on the
     * first.
     */
    private void AdapterNotConnected() {   	
    	if(RestartInterval > 0 && !IsRestarting){
    		IsRestarting = true;
    		CancelRestartTimer(false);
    		RestartTimer = new Timer();
    		RestartTimer.schedule(new RestartAdapter(), RestartInterval, RestartInterval);
    	}
    }
    
    /**
     * Disconnect from the adapter.
     */
    public void Disconnect(){
    	Disconnect(false);
    }
    /**
     * Disconnect from the adapter.
     * @param WaitForDisconnect - If true, wait till bluetooth disconnects before returning.
     */
    public void Disconnect(boolean WaitForDisconnect){
    	try{
	    	CancelRestartTimer(true);
	    	CancelReconnectTimers();
	    	if(HeartbeatTimer != null){
	    		HeartbeatTimer.cancel();
	    		HeartbeatTimer = null;
	    	}
	    	
	    	StopDataThread();
	    	
	    	Comm.Disconnect(WaitForDisconnect);
	    	
    	}catch(Exception ex){
    		RaiseException("BFAdapter.Disconnect", ex);
    	}
    }
    
    /**
     * Handles when the adapter has a data error
     */
    private void AdapterDataError(String DataError){
    	RebootAdapter();
    	Reconnect("Adapter Data " + DataError);
    }
    
    /**
     * Disconnect runs first, so the boot timer that Reconnect schedules after it stays.
     */
    private void ReconnectAdapter(String Reason){
    	// Reached from GetData on the polling thread itself, where StopDataThread does not wait
    	// for the loop to stop.
    	Disconnect();
    	Reconnect(Reason);
    }

    public String ReconnectReason = "";
    private Timer ReconnectBootTimer = null, ReconnectFailTimer = null;
    public Boolean IsReconnecting = false;
    /**
     * ReconnectAdapterValue is the 10 s pause before a reconnect attempt; ReconnectTimeoutValue is
     * the 30 s allowed for that attempt.
     */
    private final long ReconnectAdapterValue = 10000, ReconnectTimeoutValue = 30000;
    /**
     * Drops the link and, after ReconnectAdapterValue, StartReconnecting calls Connect; the
     * outcome arrives later as AdapterReconnected or AdapterNotReconnected.
     */
    private void Reconnect(String Reason){
    	ReconnectReason = Reason;
    	Comm.Disconnect();
    	IsConnected = false;
    	IsReconnecting = true;
    	CancelReconnectTimers();
    	ReconnectBootTimer = new Timer();
		// A period of Long.MAX_VALUE ms means the task runs once in practice.
		ReconnectBootTimer.schedule(new StartReconnecting(), ReconnectAdapterValue, Long.MAX_VALUE);
		ConnectionState = ConnectionStates.Reconnecting;
		AdapterHandler.obtainMessage().sendToTarget();
    }
    
    /**
     * Called by ConnectionHandler when Comm reports Connected while IsReconnecting is set; this
     * notification replaces the handler's usual one.
     */
    private void AdapterReconnected(){
    	IsReconnecting = false;
    	CancelReconnectTimers();
    	ConnectionState = ConnectionStates.Reconnected;
    	AdapterHandler.obtainMessage().sendToTarget();
    }
    
    /**
     * Called by ReconnectTimeout once Comm has stopped connecting; hands over to the restart cycle
     * when RestartInterval is nonzero.
     */
    private void AdapterNotReconnected(){
    	IsReconnecting = false;
    	CancelReconnectTimers();
    	AdapterNotConnected();
    	ConnectionState = ConnectionStates.NotReconnected;
    	AdapterHandler.obtainMessage().sendToTarget();
    }
    
    /**
     * Can run inside a task on one of these timers; Timer.cancel from its own task lets that task
     * finish and runs nothing more. Exceptions, including an interrupted sleep, are discarded.
     */
    private void CancelReconnectTimers(){
    	try{
			if(ReconnectBootTimer != null){
				Thread.sleep(10);
				ReconnectBootTimer.cancel();
				ReconnectBootTimer.purge();
				ReconnectBootTimer = null;
			}
			if(ReconnectFailTimer != null){
				Thread.sleep(10);
				ReconnectFailTimer.cancel();
				ReconnectFailTimer.purge();
				ReconnectFailTimer = null;
			}
		}catch(Exception e){}
	}
    
    /**
     * The test reduces to: cancel when CheckInterval is false, or when RestartInterval is 0.
     */
    private void CancelRestartTimer(boolean CheckInterval){  	
    	try{
	    	if(RestartTimer != null){
	    		if(!CheckInterval || (CheckInterval && RestartInterval == 0)){
		    		Thread.sleep(10);
		    		RestartTimer.cancel();
		    		RestartTimer.purge();
		    		RestartTimer = null;
	    		}
	    	}
    	}catch(Exception e){}
    }
    
    /**
     * The polling thread notices the flag within its 10 ms idle sleep.
     */
    private void StartDataThread(){
    	try{
	    	GetDataThreadStarted = true;
	    	Thread.sleep(1);
    	}catch(Exception e){}
    }
    
    /**
     * Clearing IsWaitingForConnection keeps a pending wait from reporting a timeout after the
     * stop; GetDataThreadStopped is reset so the loop below waits for a fresh acknowledgement.
     */
    private void StopDataThread(){
    	try{
	    	if(GetDataThreadStarted){
	    		IsWaitingForConnection = false;
	    		GetDataThreadStarted = false;
	    		GetDataThreadStopped = false;
	    		// Blocks until the data thread finishes its current pass and sets
	    		// GetDataThreadStopped. It does not wait when called from the data thread itself, or
	    		// when that thread has ended.
	    		while(!GetDataThreadStopped && GetDataThreadRunning && Thread.currentThread() != GetData){
	    			Thread.sleep(100);
	    		}
	    	}
    		
    	}catch(Exception e){}
    }
    
    /**
     * Gets latest data from the Rentedex adapter.
     * @return - True if it needs to be called again.
     */
    public boolean GetData(){
    	try{
    		ExceptionLocation = "BFAdapter.GetData";
    		IsTruckDataChanged = false;;
    		byte[] MessageData = Comm.GetData();
    		
    		// While Comm waits for a sync message, the sync request is sent and the message just
    		// read is not processed.
    		if(Comm.WaitingForSyncMessage){
    			Comm.SendData(BFIDs.SendSyncMessage);
    			return true;
    		}
    		if(MessageData == null){return false;}
    		if(MessageData.length == 0){return true;}
	    	
			// The id byte is read unsigned, so 0xFF maps to 255, Heartbeat, and not to -1.
			BFIDs PID = BFIDs.forValue(Helper.JavaUnsignedByte(MessageData[0]));
	    
			//Unknown message ids are ignored.
			if(PID == null){return true;}
			switch(PID){
			case Version:
				// Version bytes are read signed; bytes 1 and 4 give "1.4".
				FWVersion = MessageData[1] + "." + MessageData[2];
				HWVersion = MessageData[3] + "." + MessageData[4];
	        	byte[] SerialNoBytes = new byte[8];
	        	// Bytes 5 to 9 fill positions 0 to 4 of the buffer and positions 5 to 7 stay zero,
	        	// so the serial number comes from five bytes.
	        	System.arraycopy(MessageData, 5, SerialNoBytes, 0, 5);
		        SerialNumber = Helper.BitConverter64(SerialNoBytes, 0);
		        SerialNo = Long.toHexString(SerialNumber).toUpperCase();
		        // The first Version reply is what marks the adapter connected; an IsConnected
		        // message only asks for that reply.
		        if(!IsConnected){AdapterConnected();}
		        AdapterHandler.obtainMessage().sendToTarget();
				break;
			case IsConnected:
	        	GetVersion();
	        	break;
			case IsSleeping:
	        	Comm.IsSleeping = true;
	        	AdapterHandler.obtainMessage().sendToTarget();
	        	break;
			case BusyWait:
				// While BusyWaitTime is nonzero, HeartbeatTick sends no heartbeat.
				Comm.BusyWaitTime = Helper.BytesToUInt16(MessageData, 1);
				break;
		    case CANAvailable:
		    	IsCANAvailable = Helper.CAN2Bool(MessageData[1]);
		    	AdapterHandler.obtainMessage().sendToTarget();
                break;
		    case PGNData:
		    	// The decoder returns true only when its values changed; the fault flag is copied
		    	// from the decoder that handled the message.
		    	if(J1939_2.GetData(MessageData)){
		    		IsTruckDataChanged = true;
		    		IsFaultDataChanged = J1939_2.FaultDataChanged;
		    		AdapterHandler.obtainMessage().sendToTarget();		    		
		    	}
		    	break;
		    case PIDData:
		    	if(J1587_2.GetData(MessageData)){
		    		IsTruckDataChanged = true;
		    		IsFaultDataChanged = J1587_2.FaultDataChanged;
		    		AdapterHandler.obtainMessage().sendToTarget();
		    	}
		    	break;
			case GetSleepMode:
				// forValue indexes values() by the byte, so a byte outside 0 to 2 throws, which
				// lands in the catch below, publishes SystemError and stops the polling loop.
				SleepMode = SleepModes.forValue(MessageData[1]);
				AdapterHandler.obtainMessage().sendToTarget();
                break;
			case GetLedBrightness:
				// The byte is read signed, so a stored brightness of 200 reads back as -56.
				LedBrightness = MessageData[1];
				AdapterHandler.obtainMessage().sendToTarget();
				break;
			case GetIgnoreDatabus:
				IgnoreDatabus = IgnoreDatabuses.forValue(MessageData[1]);
				AdapterHandler.obtainMessage().sendToTarget();
				break;
			case ErrorMessage:
				ErrorNo = MessageData[1];
				ErrorMessage = Helper.GetAdapterString(MessageData, 2);
				AdapterHandler.obtainMessage().sendToTarget();
				break;
		    case IsRebooting:
		    	// Comm.IsRebooting stays true only for the disconnect and reconnect scheduling in
		    	// ReconnectAdapter; the reason's name, such as "LowMemory", becomes
		    	// ReconnectReason.
		    	RebootReasons RebootReason = RebootReasons.forValue(MessageData[1]);
		    	Comm.IsRebooting = true;
		    	ReconnectAdapter(RebootReason.toString());
		    	Comm.IsRebooting = false;
                break;
			case Heartbeat:
				HeartbeatCount++;
				// Keeps HeartbeatCount in 0 to 999.
				if(HeartbeatCount > 999){HeartbeatCount = 0;}
				AdapterHandler.obtainMessage().sendToTarget();
				break;
			}
			
			return true;
    	}catch(Exception ex){
    		RaiseException(ex); 
    		return false;
    	}
    }
    
    
    /**
     * Reboot the adapter.
     */
    public void RebootAdapter(){
        Comm.SendData(BFIDs.Reboot);
    }
    /**
     * Request the adapter version info see GetData for response.
     */
    public void GetVersion(){
        Comm.SendData(BFIDs.Version);
    }

    

    /**
     * Request the adapter sleep mode setting see GetData for SleepModes response.
     */
    public void GetSleepMode(){
        Comm.SendData(BFIDs.GetSleepMode);
    }

    /**
     * Set the sleep mode setting.
     * @param SleepMode - Set's the desired sleep mode setting.
     */
    public void SetSleepMode(SleepModes SleepMode){
    	// The shared value is set before the adapter confirms it. The ordinal is the wire value:
    	// NoSleep 0, WakeOnKey 1, WakeOnApp 2.
    	Adapter.SleepMode = SleepMode;
        byte[] DataBuffer = new byte[2];
        DataBuffer[0] = (byte)BFIDs.SetSleepMode.getValue();
        DataBuffer[1] = (byte)SleepMode.ordinal();
        Comm.SendData(DataBuffer);
    }

    /**
     * Request the adapter LED Brightness setting.
     */
    public void GetLedBrightness(){
        Comm.SendData(BFIDs.GetLedBrightness);
    }
    
    /**
     * Set the led brightness setting.
     * @param LedBrightness - Set's how bright the LED flash is.
     */
    public void SetLedBrightness(int LedBrightness){
        byte[] DataBuffer = new byte[2];
        DataBuffer[0] = (byte)BFIDs.SetLedBrightness.getValue();
        // Only the low 8 bits are sent, so 300 goes out as 44.
        DataBuffer[1] = (byte)LedBrightness;
        Comm.SendData(DataBuffer);
    }

    /**
     * Request the ignore databus setting see GetData for IgnoreDatabuses response.
     */
    public void GetIgnoreDatabus(){
        Comm.SendData(BFIDs.GetIgnoreDatabus);
    }
    
    /**
     * Set whether the adapter should ignore J1939, J1708, or both, based on IgnoreJ1939 and IgnoreJ1708.
     */
    private void SetIgnoreDatabus(){
    	IgnoreDatabus = IgnoreDatabuses.None;
    	if (IgnoreJ1939 && IgnoreJ1708) { IgnoreDatabus = IgnoreDatabuses.Both; }
		else if (IgnoreJ1939) {IgnoreDatabus = IgnoreDatabuses.J1939;}
		else if (IgnoreJ1708) {IgnoreDatabus = IgnoreDatabuses.J1708;}
    	
        byte[] DataBuffer = new byte[2];
        DataBuffer[0] = (byte)BFIDs.SetIgnoreDatabus.getValue();
        DataBuffer[1] = (byte)IgnoreDatabus.ordinal();
        Comm.SendData(DataBuffer);
    }

    /**
     * Request the adapter's error messages see GetData for ErrorMessage response.
     */
    public void GetErrorMessage(){
        Comm.SendData(BFIDs.ErrorMessage);
    }

    /**
     * Clear the adapter's error messages.
     */
    public void ClearErrorMessage(){
    	// The local copies are cleared before the adapter is asked to clear its own.
    	ErrorNo = 0;
    	ErrorMessage = "";
        Comm.SendData(BFIDs.ClearErrorMessage);
    }
    
    /**
     * Gets the VIN from the truck.
     */
    public void GetVIN(){
    	// Each branch is skipped only when IgnoreDatabus names exactly that bus; with Both,
    	// neither branch is skipped. The same test guards every request method below.
    	if (IgnoreDatabus != IgnoreDatabuses.J1939){
    		J1939_2.AddReqPGNs();
    		try {
				J1939_2.MonitorPGN(J1939.Sources.Engine, J1939.PGNs.VehicleId, 5000, true);
				// The J1587 request follows the J1939 one only after 500 ms.
				Thread.sleep(500);
			} catch (Exception e) {}
    	}
    	if (IgnoreDatabus != IgnoreDatabuses.J1708){
    		J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.VIN, 2000, true);
    	}
    }
    
    /**
     * Removes the VIN PG from the adapter request list.
     */
    public void RemoveVIN(){
    	if (IgnoreDatabus != IgnoreDatabuses.J1939){
    		// Uses the same bus tests as GetVIN.
    		J1939_2.RemovePGN(J1939.Sources.Engine, J1939.PGNs.VehicleId);
    	}
    	if (IgnoreDatabus != IgnoreDatabuses.J1708){
    		J1587_2.RemovePID(J1587.MIDs.Engine, J1587.PIDs.VIN);
    	}
    }
    
    /**
     * Gets the odometer data from the truck.
     */
    public void GetOdometer(){
    	if (IgnoreDatabus != IgnoreDatabuses.J1939){
    		J1939_2.MonitorPGN(J1939.Sources.Engine, J1939.PGNs.VehicleDist);
    		J1939_2.MonitorPGN(J1939.Sources.Engine, J1939.PGNs.HiResVehicleDist);
    	}
    	if (IgnoreDatabus != IgnoreDatabuses.J1708){
    		J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.Distance);
    	}
    }
    
    public void GetEngineData(){
    	if (IgnoreDatabus != IgnoreDatabuses.J1939){
    		J1939_2.MonitorPGN(J1939.Sources.Engine, J1939.PGNs.EEC1);
    		J1939_2.MonitorPGN(J1939.Sources.Engine, J1939.PGNs.EEC2);
    		J1939_2.MonitorPGN(J1939.Sources.Engine, J1939.PGNs.InletExhaustCond);
    		J1939_2.MonitorPGN(J1939.Sources.Engine, J1939.PGNs.InletExhaustCond);
    	}
    	if (IgnoreDatabus != IgnoreDatabuses.J1708){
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
    
    public void GetCruiseControlData(){
    	if (IgnoreDatabus != IgnoreDatabuses.J1939){
    		J1939_2.MonitorPGN(J1939.Sources.Global, J1939.PGNs.CruiseControlVehSpeed);
    		J1939_2.MonitorPGN(J1939.Sources.Engine, J1939.PGNs.CruiseControlSpeedSetup, 1000, true);
    	}
    	if (IgnoreDatabus != IgnoreDatabuses.J1708){    		
    		J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.CruiseControl);
    		J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.CruiseSetSpeed);
    		J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.CruiseSwitches);
    		J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.ParkingBrake);
    	}
    }
    
    public void GetEngineTemps(){
    	if (IgnoreDatabus != IgnoreDatabuses.J1939){
    		J1939_2.MonitorPGN(J1939.Sources.Engine, J1939.PGNs.EngineTemp);
    	}
    	if (IgnoreDatabus != IgnoreDatabuses.J1708){    		
    		J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.OilTemp);
    		J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.CoolantTemp);
    	}
    }
    
    public void GetEngineFluidData(){
    	if (IgnoreDatabus != IgnoreDatabuses.J1939){
    		J1939_2.MonitorPGN(J1939.Sources.Engine, J1939.PGNs.EngineFluidLevPres);
    	}
    	if (IgnoreDatabus != IgnoreDatabuses.J1708){
    		J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.OilPressure);
    		J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.CoolantLevel);
    	}
    }
    
    public void GetFuelData(){
    	if (IgnoreDatabus != IgnoreDatabuses.J1939){
    		J1939_2.MonitorPGN(J1939.Sources.Engine, J1939.PGNs.HiResFuelConsumption);
    		J1939_2.MonitorPGN(J1939.Sources.Engine, J1939.PGNs.FuelConsumption, 1000, true);
    		J1939_2.MonitorPGN(J1939.Sources.Engine, J1939.PGNs.FuelEconomy);
    	}
    	if (IgnoreDatabus != IgnoreDatabuses.J1708){    		
    		J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.FuelRate);
    		J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.InstFuelEcon);
    		J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.AvgFuelEcon);
    		J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.FuelUsed, 1000, true);
    		J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.IdleFuelUsed, 1000, true);
    	}
    }
    
    public void GetEngineHours(){
    	if (IgnoreDatabus != IgnoreDatabuses.J1939){
    		J1939_2.MonitorPGN(J1939.Sources.Engine, J1939.PGNs.EngineHoursRevolutions, 1000, true);
    		J1939_2.MonitorPGN(J1939.Sources.Engine, J1939.PGNs.IdleOperation, 1000, true);
    	}
    	if (IgnoreDatabus != IgnoreDatabuses.J1708){    		
    		J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.TotalHours, 1000, true);
    		J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.IdleHours, 1000, true);
    	}
    }

    public void GetBrakeData(){
    	if (IgnoreDatabus != IgnoreDatabuses.J1939){    		
    		J1939_2.MonitorPGN(J1939.Sources.Global, J1939.PGNs.Brakes);
    	}
    	if (IgnoreDatabus != IgnoreDatabuses.J1708){    		
    		J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.BrakeAppPressure);
    		J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.BrakePrimaryPressure);
    		J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.BrakeSecondaryPressure);
    	}
    }
    
    public void GetBatteryVoltage(){
    	if(IgnoreDatabus != IgnoreDatabuses.J1939){
    		J1939_2.MonitorPGN(J1939.Sources.Engine, J1939.PGNs.VehicleElectricalPower);
    	}
    	if(IgnoreDatabus != IgnoreDatabuses.J1708){
    		J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.Charging);
    	}
    }
    
    /**
     * Fault results reach the caller through IsFaultDataChanged in GetData.
     */
    public void GetFaults(){
    	if(IgnoreDatabus != IgnoreDatabuses.J1939){
    		J1939_2.MonitorPGN(J1939.Sources.Engine, J1939.PGNs.DM1);
    	}
    	if(IgnoreDatabus != IgnoreDatabuses.J1708){
    		J1587_2.MonitorPID(J1587.MIDs.Engine, J1587.PIDs.Diagnostics);
    	}
    }
    
    
    private Timer HeartbeatTimer;
    /**
     * Heartbeat period in milliseconds, used as both the first delay and the repeat.
     */
    private int HeartbeatTime = 5000;
    /**
     * Runs on HeartbeatTimer's thread. The catch keeps an exception from escaping run, which would
     * otherwise cancel the whole Timer.
     */
    private class HeartbeatTick extends TimerTask{
  	  @Override
  	  public void run() {
  		  try{
  			  if(Comm.BusyWaitTime == 0){
  				  Comm.SendData(BFIDs.Heartbeat);
  			  }
  		  }catch(Exception ex){}
  	  }
  	}
    
  //Threads
    public GetDataThread GetData;
    /**
     * Volatile because the polling thread and callers share them: Running means the thread is
     * alive, Started means its loop should poll, Stopped acknowledges a stop request.
     */
    private volatile boolean GetDataThreadRunning = false, GetDataThreadStarted = false, GetDataThreadStopped = true;
    /**
     * WaitTime is the start of the current connection wait and MaxWaitTime its limit, in
     * milliseconds.
     */
    private long WaitTime = Helper.GetDateTimeNow();
    private long MaxWaitTime;
    /**
     * CommWaitTime (60 s) limits link setup; DataWaitTime (10 s) limits the wait for the first
     * Version reply after the link is up. The polling thread tells them apart by comparing
     * MaxWaitTime with CommWaitTime.
     */
    private final long CommWaitTime = 60000, DataWaitTime = 10000;
    private boolean IsWaitingForConnection;
    
    private void SetWaitForConnection(long maxWaitTime){
		try{
			Thread.sleep(1);
			MaxWaitTime = maxWaitTime;
			WaitTime = Helper.GetDateTimeNow();
			IsWaitingForConnection = true;
		}catch(Exception e){}

    }
    
	/**
	 * Each pass checks the connection wait, reads one message if Comm has data or else checks for
	 * a data timeout, flushes Comm's send buffer and sleeps 10 ms. The outer loop ends only
	 * through an exception, since GetDataThreadRunning is cleared only in the finally block.
	 */
	public class GetDataThread extends Thread{
		@Override
		public void run() {
			try {
				GetDataThreadRunning = true;
				while(GetDataThreadRunning){
					while(GetDataThreadStarted){
						if(IsWaitingForConnection){
							// After 60 s of a connect wait, the wait restarts if Comm is still
							// connecting, otherwise ConnectTimeout is published; a 10 s data wait
							// that runs out publishes AdapterTimeout.
							if(Helper.TimeDiff(WaitTime) > MaxWaitTime){
								IsWaitingForConnection = false;
								// A connect wait is extended while the comm layer is still connecting
								if(MaxWaitTime == CommWaitTime){
									if(Comm.IsConnecting){
										SetWaitForConnection(CommWaitTime);
									}else{
										ConnectionState = ConnectionStates.ConnectTimeout;
										AdapterHandler.obtainMessage().sendToTarget();
									}
									
								}else{
									ConnectionState = ConnectionStates.AdapterTimeout;
									AdapterHandler.obtainMessage().sendToTarget();
								}
							}
						}
						
				    	if(Comm != null){
					    	if (Comm.IsDataAvailable()){
					    		if (!GetData()){
					    			// A false result ends the inner loop until StartDataThread
					    			// runs again.
					    			GetDataThreadStarted = false;
					    		}
					    	}else{
					    		// A data timeout is checked only after the first Version reply set
					    		// IsConnected.
					    		if (IsConnected && Comm.IsTimedOut()){
					    			AdapterDataError("Timeout");
					    			// The break leaves the inner loop, but GetDataThreadStarted is
					    			// still set, so the outer loop re-enters it 10 ms later.
					    			break;
					    		}
					    	}
					    	
					    	Comm.CheckSendBuffer();
				    	}
						Thread.sleep(10);
					}     	
					
					GetDataThreadStopped = true;
					Thread.sleep(10);
				}    
			} catch (Exception ex) {
				// An exception after the thread is told to stop is not reported; the finally block
				// marks the loop stopped so StopDataThread's wait ends.
				if(GetDataThreadRunning){RaiseException("BFAdapter.GetDataThread", ex);}
			}finally{
				GetDataThreadStopped = true;
				GetDataThreadRunning = false;
			}
		}
	}  
	
	/**
	 * Created with no Looper argument, so it runs on the Looper of the thread that built the
	 * Adapter. Every case except a reconnect success forwards one notification to AdapterHandler.
	 */
	private final Handler ConnectionHandler = new Handler(){
	    @SuppressLint("HandlerLeak")
		@Override
	    public void handleMessage(Message msg){ 
	    	try{
		    	switch(ConnectionState) {
			    case Connected:
			    	// A link that is up without a Version reply yet gets 10 s to answer; once
			    	// connected, no wait is pending.
			    	if(!IsConnected){
			    		SetWaitForConnection(DataWaitTime);
					}else{
						IsWaitingForConnection = false;
					}
			    	Comm.ResetTimeOut();
			    	if(IsReconnecting){AdapterReconnected();return;}
			        break;
			    case Disconnecting:
					IsWaitingForConnection = false;
			    	break;
			    // A lost link starts the restart cycle when RestartInterval is nonzero.
			    case Disconnected:
			    case CommTimeout:
			    	IsConnected = false;
			    	IsWaitingForConnection = false;
					AdapterNotConnected();
					break;
			    // A data error reboots the adapter and schedules a reconnect.
			    case DataError:
			    	IsConnected = false;
			    	AdapterDataError("Error");
			        break;
			    case SystemError:
			    	IsConnected = false;
			    	IsWaitingForConnection = false;
			    	RaiseException(Comm.ExceptionLocation, Comm.ExceptionMessage, Comm.Exception);
			    }     
		    	AdapterHandler.obtainMessage().sendToTarget();
	    	}catch(Exception ignored){}
	    }
	};
	
    
	
	/**
	 * Runs once on ReconnectBootTimer's thread 10 s after Reconnect; Connect also marks a 60 s
	 * connect wait while the 30 s fail timer runs.
	 */
	private class StartReconnecting extends TimerTask {
		@Override
        public void run() {
			Connect();
			ReconnectFailTimer = new Timer();
			ReconnectFailTimer.schedule(new ReconnectTimeout(), ReconnectTimeoutValue, Long.MAX_VALUE);
        }
    }
	
	/**
	 * While Comm is still connecting, the 30 s check is re-armed; otherwise the reconnect is
	 * reported as failed. A success cancels this timer through AdapterReconnected.
	 */
	private class ReconnectTimeout extends TimerTask {
		@Override
        public void run() {
			if(Comm.IsConnecting){
				CancelReconnectTimers();
				ReconnectFailTimer = new Timer();
				ReconnectFailTimer.schedule(new ReconnectTimeout(), ReconnectTimeoutValue, Long.MAX_VALUE);
			}else{
				AdapterNotReconnected();
			}
        }
    }
	
	/**
	 * Runs every RestartInterval ms until AdapterConnected, or a Disconnect with RestartInterval
	 * 0, cancels its timer.
	 */
	private class RestartAdapter extends TimerTask {
		 @Override
         public void run() {
 			Connect();
         }
     }
	 
	 /**
	  * forValue indexes values() by ordinal, so declaration order is the wire order and a value
	  * outside 0 to 3 throws ArrayIndexOutOfBoundsException.
	  */
	 public enum IgnoreDatabuses {
		    None,
		    J1708,
		    J1939,
		    Both;
		    
		 public static IgnoreDatabuses forValue(int value) {
            return values()[value];
		 }
	 }
    
	 /**
	  * The reason byte indexes this order; 1 gives LowMemory, and a value outside 0 to 3 throws.
	  */
	 public enum RebootReasons {
		    User,
		    LowMemory,
		    Heartbeat,
		    None;
		    
		 public static RebootReasons forValue(int value) {
            return values()[value];
		 }
	 }
	 
    /**
     * Order matches the ordinal SetSleepMode sends and the byte GetData reads.
     */
    public enum SleepModes {
        NoSleep,
        WakeOnKey,
        WakeOnApp;
        
		 public static SleepModes forValue(int value) {
          return values()[value];
		 }
    }
    
    public enum ConnectionStates{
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
    
    /**
     * Message ids used as the first byte of every message in both directions; ids above 127 are
     * sent through a byte cast, so 216 goes out as -40.
     */
    public enum BFIDs {

        Version(0),
        IsConnected(129),
        IsSleeping(130),
        BusyWait(131),
        Disconnect(132),
        SendSyncMessage(213),

        CANAvailable(1),
        J1708Available(7),

        GetAdapterName(4),
        GetPassword(5),
        SetSecurity(139),

        AddPGN(148),
        RemovePGN(149),
        
        SendPGN(133),
        PGNData(151),

        AddPID(155),
        RemovePID(156),
        
        SendPID(152),
        PIDData(154),
        
        J1708Restarting(214),

        ClearData(134),

        GetSleepMode(2),
        SetSleepMode(140),

        GetLedBrightness(3),
        SetLedBrightness(141),

        GetIgnoreDatabus(208),
        SetIgnoreDatabus(209),

        GetUserData(145),
        GetNextData(146),
        SaveUserData(147),

        ErrorMessage(6),
        ClearErrorMessage(142),
        Reboot(215),
        IsRebooting(216),

        Heartbeat(255);
        
        private int value;
        
        private BFIDs(int value) {
            this.value = value;
        }
        
        public int getValue() {
            return value;
        }
        
        /**
         * Linear search; an id not listed returns null, which GetData skips.
         */
        public static BFIDs forValue(int value) {
            for (BFIDs pid : BFIDs.values()) {
            	if (pid.value == value) { return pid; }
            }
            return null;
        }
    }
	
    
    //Exception Handling
    public String ExceptionLocation = "";
    public String ExceptionMessage = "";
    public Exception Exception = null;
    
    private void RaiseException(String Location, String Message){RaiseException(Location, Message, null);}
    private void RaiseException(String Location, Exception ex){RaiseException(Location, "", ex);}
    private void RaiseException(Exception ex){RaiseException(ExceptionLocation, "", ex);}
    /**
     * Stores the details and publishes SystemError, so the caller reads these fields after the
     * notification; ConnectionHandler also routes Comm's own exception details here.
     */
    private void RaiseException(String Location, String Message, Exception ex){
    	ExceptionLocation = Location;
    	ExceptionMessage = Message;
    	Exception = ex;
    	ConnectionState = ConnectionStates.SystemError;
    	AdapterHandler.obtainMessage().sendToTarget();
    }
}
