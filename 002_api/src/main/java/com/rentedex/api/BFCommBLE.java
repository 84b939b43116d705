package com.rentedex.api;

/**
 Bluetooth LE Communications class
 */
public class BFCommBLE
{
    //
    //  Public members
    //
    public static final String AdapterName = "RenteDex LE";
    //
    //  Client packet constants
    //
    public static final byte ClientPacket1 = 3;
    /**
     * Packet codes run 3, 4, 5 in step with the three packet characteristics below.
     */
    public static final byte ClientPacket2 = 4;
    public static final byte ClientPacket3 = 5;
    public static final int ClientPacket1Length = 16;
    public static final int ClientPacket2Length = 32;
    /**
     * 264 matches BFCommBT2.MaxMessageSize, so the largest packet carries a full message.
     */
    public static final int ClientPacket3Length = 264;
    //
    //  UUIDs
    //
    public static final String GenericAccessServiceUUID = "00001800-0000-1000-8000-00805F9B34FB";
    /**
     * The two Generic services use the standard short IDs 0x1800 and 0x1801 on the Bluetooth base
     * UUID.
     */
    public static final String GenericAttributeServiceUUID = "00001801-0000-1000-8000-00805F9B34FB";
    /**
     * This one is lower case, unlike the rest; compare these as parsed UUIDs, not as strings, or
     * the match fails.
     */
    public static final String ClientCharacteristicConfigUUID = "00002902-0000-1000-8000-00805f9b34fb";
    public static final String AdapterServiceUUID = "B65D50EF-DB0A-4F24-9E32-189BF1D5F6D5";
    public static final String ClientServiceUUID = "1D7F10C5-A793-43D5-82B2-464A74E795BE";
    public static final String J1939DataCharacteristicUUID = "C5A7757D-04E7-410A-AA0F-2614427FB1F6";
    public static final String J1708DataCharacteristicUUID = "B972D4E5-238C-43A3-8DAB-C3265268B978";
    public static final String ClientPacket1CharacteristicUUID = "4526E59B-A6E6-40EA-A842-972883E7FB3C";
    public static final String ClientPacket2CharacteristicUUID = "DE106755-294C-4B02-8103-06BE37461300";
    public static final String ClientPacket3CharacteristicUUID = "17E7A79A-9BCC-4F15-9508-C84CC9179101";

}
