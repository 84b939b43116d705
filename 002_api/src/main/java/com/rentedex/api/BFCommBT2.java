package com.rentedex.api;

import java.util.UUID;

/**
 Classic Bluetooth Communications class
 */
public class BFCommBT2
{
    //
    //  Constants
    //
    public static final String AdapterName = "RenteDex";
    //
    //  Classic Bluetooth UUID
    //
    public static final UUID BT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    //
    //  Message prefix and suffix
    //
    public static final String dbeg = "+DBEG";
    /**
     * getBytes uses the default charset, but the ASCII text gives the same 5 bytes under UTF-8.
     */
    public static byte[] MessagePrefix = dbeg.getBytes();
    public static byte[] MessageSuffix = "+DEND".getBytes();
    public static final int NofLengthBytes = 3;
    public static final int MaxMessageData = 259;
    /**
     * 264 is MaxMessageData 259 plus 5, the length of one marker.
     */
    public static final int MaxMessageSize = 264;

    public BFCommBT2()
    {
    }
}
