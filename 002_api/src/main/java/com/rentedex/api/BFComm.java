package com.rentedex.api;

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
    //  Constructor
    //
    public BFComm()
    {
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
    }
    /**
     * Returns an empty array rather than null, so callers can check the length without a null
     * test.
     */
    public byte[] GetData()
    {
        //  Get data from read buffer
        return new byte[0];
    }
    /**
     * Always false here, so a poll loop on the base class never reads data.
     */
    public boolean IsDataAvailable()
    {
        //  Is data available now?
        return false;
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
    }

}
