package com.rentedex.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 The BFComm class is a base communications class
 */
public class BFComm
{
    //
    //  Message constants
    //
    public final int StartIndex = 3;
    //
    //  Common members
    //
    public boolean IsConnected;
    /**
     * Both start false; a subclass is expected to keep at most one of IsConnecting or
     * IsReconnecting set while IsConnected is false.
     */
    public boolean IsConnecting;
    public boolean IsReconnecting;
    public int ReconnectAttempt;
    public String AdapterId = "";
    public String PreviousId = "";
    //
    //  Members shared by the Bluetooth comm classes
    //
    public static final int ReconnectWait = 500;
    protected Context context;
    protected RenteDex renteDex;
    protected BluetoothAdapter bluetoothAdapter;
    protected final Queue<byte[]> readBuffer = new ConcurrentLinkedQueue<byte[]>();
    protected volatile boolean disconnectRequested, reconnectStopped;

    //
    //  Constructor
    //
    public BFComm()
    {
    }
    protected BFComm(Context context, RenteDex renteDex)
    {
        this.context = context;
        this.renteDex = renteDex;
        bluetoothAdapter = ((BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }
    //
    //  Link methods of the Bluetooth comm classes
    //
    protected boolean openLink()
    {
        //  Open the link to the RenteDex Adapter, true when it is connected
        return false;
    }
    protected void closeLink()
    {
        //  Close the link without raising a state
    }
    protected void raiseState(ConnectionStates state)
    {
        renteDex.setConnectionState(state);
    }
    /**
     * Opens the link, raising Connecting, then Connected when it is up.
     */
    protected boolean connectLink()
    {
        disconnectRequested = false;
        IsConnecting = true;
        raiseState(ConnectionStates.Connecting);
        boolean result = openLink();
        IsConnecting = false;
        if (result)
            raiseState(ConnectionStates.Connected);
        return result;
    }
    /**
     * Closes the link, raising Disconnecting and then Disconnected.
     */
    protected boolean disconnectLink(Thread linkThread, boolean WaitForDisconnect)
    {
        // A second Disconnect, such as the one in RenteDex.Dispose, raises nothing again
        if (disconnectRequested && !IsConnected)
            return true;
        disconnectRequested = true;
        reconnectStopped = true;
        raiseState(ConnectionStates.Disconnecting);
        IsConnected = false;
        closeLink();
        try
        {
            if (WaitForDisconnect && linkThread != null && linkThread != Thread.currentThread())
                linkThread.join(RenteDex.bleDisconnectWaitTime);
        }
        catch (InterruptedException e) { }
        readBuffer.clear();
        raiseState(ConnectionStates.Disconnected);
        return true;
    }
    /**
     * Called when a connected link drops. Tries MaxReconnectAttempts times, turning Bluetooth off
     * and on after every BluetoothRecycleAttempt failed tries, and raises Reconnected or
     * NotReconnected.
     */
    protected boolean reconnectLink()
    {
        IsConnected = false;
        IsReconnecting = true;
        reconnectStopped = false;
        raiseState(ConnectionStates.Reconnecting);
        for (ReconnectAttempt = 1; ReconnectAttempt <= RenteDex.maxReconnectAttempts && !reconnectStopped; ReconnectAttempt++)
        {
            closeLink();
            if (openLink())
            {
                IsReconnecting = false;
                raiseState(ConnectionStates.Reconnected);
                return true;
            }
            if (RenteDex.bluetoothRecycleAttempts > 0 && ReconnectAttempt % RenteDex.bluetoothRecycleAttempts == 0)
            {
                bluetoothAdapter.disable();
                Helper.Sleep(ReconnectWait);
                bluetoothAdapter.enable();
            }
            Helper.Sleep(ReconnectWait);
        }
        IsReconnecting = false;
        if (!reconnectStopped)
            raiseState(ConnectionStates.NotReconnected);
        return false;
    }
    //
    //  Public methods
    //
    public boolean Connect()
    {
        //  Connect to the RenteDex Adapter
        return true;
    }
    /**
     * The base version always reports success and does nothing, whatever WaitForDisconnect is.
     */
    public boolean Disconnect(boolean WaitForDisconnect)
    {
        //  Disconnect from the RenteDex Adapter
        return true;
    }
    public boolean Reconnect()
    {
        //  Reconnect adapter
        return true;
    }
    public void StopReconnection(boolean DisconnectAdapter)
    {
        //  Stop reconnection to the Rentedex Adapter, disconnect if DisconnectAdapter flag is true
        reconnectStopped = true;
        if (DisconnectAdapter)
            Disconnect(false);
    }
    /**
     * Returns an empty array rather than null, so callers can check the length without a null
     * test.
     */
    public byte[] GetData()
    {
        //  Get data from read buffer
        byte[] data = readBuffer.poll();
        return data == null ? new byte[0] : data;
    }
    /**
     * False while the read buffer is empty, so a poll loop on the base class never reads data.
     */
    public boolean IsDataAvailable()
    {
        //  Is data available now?
        return !readBuffer.isEmpty();
    }
    public void CheckSendBuffer()
    {
        //  Check for the send buffer being empty
    }
    public void SendData(byte[] DataBuffer)
    {
        //  Send the data to the RenteDex Adapter
    }
    public void Dispose()
    {
        //
        //  Dispose of comm resources
        //
        closeLink();
        readBuffer.clear();
    }

}
